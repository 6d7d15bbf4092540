/*
 * Lists the rows of inputval.productRows that bp does not report for their kind, and starts bp's
 * flow when a row is tapped. onCreate builds bp and the PassDbHelper and arms an inactivity timer.
 * When bp calls b(), importPorSList checks com.b.a.a.a.c.a(this) and bp.d() before buildPorSList
 * filters the rows. buildPorSList also stores each row's status in default SharedPreferences as 1
 * or -1, and showProductList fills the ListView. Every user interaction restarts the timer, and if
 * it fires the process is ended.
 */
package com.briberel.kpnpass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ProductPurchaseMain extends android.support.v7.app.AppCompatActivity implements com.b.a.a.a.c.b {

    /**
     * Created in onCreate and used by every query and flow start. onDestroy calls c() on it when
     * it is not null.
     */
    private com.b.a.a.a.c bp;

    PassDbHelper inputval;
    /**
     * Read from the "comeFrom" extra. goBack acts only when it equals "CategoryMain", so back does
     * nothing for any other value.
     */
    private String fromCaller;

    // appOutTime
    private int appOutTime;
    private Handler appOutHandler;
    private Runnable appOutCallback;

    /**
     * Returns bp.a(id) for kind PURCHASE and bp.b(id) for any other kind. The two negations
     * through flag cancel out, leaving that value unchanged.
     */
    private boolean checkProduct(String Productid, String PorSuid) {
        boolean flag = true;
        if (PorSuid.equals("PURCHASE")) flag = !bp.a(Productid);
        else flag = !bp.b(Productid);
        if (flag) return false;
        else return true;
    }

    /**
     * Column 1 of inputval.productRows is the id and column 2 the kind. Every row whose id matches
     * starts a call, so a duplicated id starts the flow more than once.
     */
    private void purchasePorS(String Productid) {
        final int PORS_NO = 1;
        for (int i = 0; i < inputval.productRows.length; i++) {
            if (inputval.productRows[i][PORS_NO].equals(Productid)){
                // Any kind other than the exact string PURCHASE goes to bp.b.
                if (inputval.productRows[i][PORS_NO + 1].equals("PURCHASE"))
                    bp.a(this, Productid);
                else
                    bp.b(this, Productid);
            }
        }
    }

    private void importPorSList() {
        // Both checks must be true. Otherwise nothing is built, and the empty-text view keeps its
        // layout text.
        if (com.b.a.a.a.c.a(this)&&bp.d())  showProductList();
    }

    /**
     * Stores the state under "Product" plus the id; for example, id abc gives the key Productabc.
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private void savePorSStatus(String PorS, int state) {
        String PREF_PORS = "Product" + PorS;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_PORS, state);
        editor.apply();
    }

    /**
     * Row columns are 0 name, 1 id and 2 kind. Rows that checkProduct accepts are saved as 1 and
     * left out. The others are saved as -1, queried through bp, and listed only if bp returns
     * entries. Each listed item maps keys 0 to 2 to name, id and kind.
     */
    private ArrayList<SparseArray<String>> buildPorSList() {
        final int PORS_NAME = 0;
        final int PORS_NO = 1;
        final int PORS_KIND = 2;
        // Keys 3 and 4 take the b and c fields of the entry whose a field equals the id, or empty
        // strings if none does. showProductList reads these two keys.
        final int PORS_NAME_ = PORS_NO + 2;
        final int PORS_DESCRIPTION = PORS_NO + 3;

        ArrayList<SparseArray<String>> productlist = new ArrayList<>();
        for (int i = 0; i < inputval.productRows.length; i++) {
            ArrayList<String> PorS = new ArrayList<String>();
            if (!checkProduct(inputval.productRows[i][PORS_NO], inputval.productRows[i][PORS_KIND]) ) {
                savePorSStatus(inputval.productRows[i][PORS_NO], -1);
                List<com.b.a.a.a.h> purlist = null;
                if (inputval.productRows[i][PORS_KIND].equals("PURCHASE")) {
                    PorS.add(inputval.productRows[i][PORS_NO]);
                    purlist = bp.a(PorS);
                } else {
                    PorS.add(inputval.productRows[i][PORS_NO]);
                    purlist = bp.b(PorS);
                }
                // A null or empty reply skips the row, so the row is not shown and keeps only its
                // -1 status.
                if (purlist != null && purlist.size() > 0) {
                    int selectedIndex = -1;
                    // There is no break, so when several entries match, the last one wins.
                    for (int j = 0; j < purlist.size(); j++) {
                        if (inputval.productRows[i][PORS_NO].equals(purlist.get(j).a))
                            selectedIndex = j;
                    }
                    final SparseArray<String> item = new SparseArray<>();
                    item.put(PORS_NAME, inputval.productRows[i][PORS_NAME]);
                    item.put(PORS_NO, inputval.productRows[i][PORS_NO]);
                    item.put(PORS_KIND, inputval.productRows[i][PORS_KIND]);
                    if (selectedIndex != -1) {
                        item.put(PORS_NAME_, purlist.get(selectedIndex).b);
                        item.put(PORS_DESCRIPTION, purlist.get(selectedIndex).c);
                    } else {
                        item.put(PORS_NAME_, "");
                        item.put(PORS_DESCRIPTION, "");
                    }
                    productlist.add(item);
                }
            } else {
                savePorSStatus(inputval.productRows[i][PORS_NO], 1);
            }
        }
        return productlist;
    }

    /**
     * An item is shown only if its name (key 0) is non-empty. Each ProductItem gets the id (key 1)
     * plus keys 3 and 4. If every name is empty, the adapter gets an empty list and the empty-text
     * stays blank.
     */
    private void showProductList() {
        ArrayList<SparseArray<String>> productlist = new ArrayList<>();
        productlist = buildPorSList();

        TextView txtProductkind = (TextView) findViewById(R.id.product_list_empty);
        if (productlist.size() > 0) {
            txtProductkind.setText("");
            ArrayList<ProductItem> productDetails = new ArrayList<ProductItem>();
            for (int i = 0; i < productlist.size(); i++) {
                if (productlist.get(i).get(0).length() > 0) {
                    productDetails.add(new ProductItem(productlist.get(i).get(1),
                            productlist.get(i).get(3), productlist.get(i).get(4)
                    ));
                }
            }
            ProductAdapter adapter = new ProductAdapter(this, productDetails);
            ListView lv = (ListView) findViewById(R.id.product_list_details);
            lv.setAdapter(adapter);
        } else {
            txtProductkind.setText(getResources().getString(R.string.no_data));
        }
    }

    @Override
    public void b() {
        // Rebuilds the list each time bp calls this, so repeated calls recreate the adapter.
        importPorSList();
    }

    @Override
    public void a(String Productid, com.b.a.a.a.i details) {
        // Marks this id as 1 in preferences. The visible list is not rebuilt here.
        savePorSStatus(Productid, 1);
    }

    @Override
    public void b_() {

    }

    @Override
    public void a(int errorCode, Throwable error) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that bp.a reports as handled are not passed on to the superclass.
        if (!bp.a(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops the timer and finishes every activity with this affinity. It then starts CategoryMain
     * in a new, cleared task, with an extra whose key is the caller name "CategoryMain".
     */
    private void goBack() {
        if (fromCaller.equals("CategoryMain")) {
            stopTimer();
            android.support.v4.app.ActivityCompat.finishAffinity(ProductPurchaseMain.this);
            Intent objIntent = new Intent(ProductPurchaseMain.this, CategoryMain.class);
            objIntent.putExtra(fromCaller, "");
            objIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(objIntent);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_purchase_main);

        // APPOUTTIME
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored value and the default are both in seconds; for example, 60 gives a 60000 ms
        // delay.
        appOutTime = pref.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT / 1000);

        Intent intent = getIntent();
        fromCaller = intent.getStringExtra("comeFrom");

        bp = new com.b.a.a.a.c(this,
                "YOUR_LICENSE_KEY", this);
        final ListView lv = (ListView) findViewById(R.id.product_list_details);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {

                TextView txtporno = (TextView) view.findViewById(R.id.textProductid);
                // The id is taken from the textProductid view in the tapped row, so that view must
                // hold the raw product id.
                purchasePorS(txtporno.getText().toString());

            }
        });

        // Its productRows is the only source both for building the list and for resolving a tap to
        // a flow.
        inputval = new PassDbHelper(this);

        // APPOUTTIME
        appOutHandler = new Handler();
        // On timeout, the callback stops itself, moves the task to the back and ends the process.
        appOutCallback = new Runnable() {
            @Override
            public void run() {
                stopTimer();
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        };

        startTimer();

    }

    private void stopTimer() {
        appOutHandler.removeCallbacks(appOutCallback);
    }

    private void startTimer() {
        // Each call adds another post, so stopTimer must run first to keep a single pending
        // callback.
        appOutHandler.postDelayed(appOutCallback, 1000 * appOutTime);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Stopping before starting keeps only one callback pending, and the countdown starts again
        // from the full limit.
        stopTimer();
        startTimer();
    }

    @Override
    public void onDestroy() {
        stopTimer();
        appOutHandler.removeCallbacks(null);
        if (bp != null) bp.c();
        finish();
        android.support.v4.app.ActivityCompat.finishAffinity(this);
        super.onDestroy();
    }

}
