/*
 * Lists import records read from ImportListStore, lets the user flip each record's checked state,
 * and kills the whole process after a period without interaction. onCreate reads the timeout from
 * the default shared preferences, turns every stored row into an ImportEntry through loadItems,
 * hands that list to an ImportListAdapter and arms the timeout; each user interaction re-arms it.
 * toggleItemState works by index on the same items list the adapter shows and writes the new state
 * back, opening and closing the store around each read or write.
 */
package com.briberel.kpnpass;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ListImportShowMain extends Activity {
    /**
     * Backs the adapter created in onCreate; toggleItemState reads entries by the same index, so
     * the list must keep its order once the adapter has it.
     */
    private ArrayList<ImportEntry> items = new ArrayList<ImportEntry>();
    /**
     * Seconds of inactivity before the process is killed; read in onCreate and multiplied by 1000
     * when posted.
     */
    private int timeoutSeconds;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    private ImportListStore dbHelper;

    /**
     * Copies each stored row into an ImportEntry, reading fields by fixed SparseArray keys: 0
     * group position, 1 list position, 2 to 5 category, name, web and email, 6 to 8 account,
     * password and additional password, 9 information, 10 creation date, 11 key, 12 error text, 14
     * checked flag. A missing key returns null and the call made on it throws, and a non-numeric
     * key 0 or 1 makes parseInt throw.
     */
    private void loadItems() {
        boolean currEntryState;
        List<SparseArray<String>> importList;
        ImportEntry e;
        int length;
        dbHelper.open();
        importList = dbHelper.getImports(-1);
        dbHelper.close();
        for (int i = 0; i < importList.size(); i++) {
            e = new ImportEntry();
            // Only the exact string "Y" counts as checked; anything else, including "y", is
            // unchecked.
            currEntryState = importList.get(i).get(14).equals("Y");
            // adjust category
            e.setCategory(importList.get(i).get(2));
            // adjust name
            e.setName(importList.get(i).get(3));
            // adjust web
            e.setWeb(importList.get(i).get(4));
            // adjust email
            e.setEmail(importList.get(i).get(5));
            // adjust account
            length = 8;
            // Caps the shown account at 8 characters: "abcdefghij" (10) uses length 8 and becomes
            // "abcdefgh", while "abc" keeps its own length 3 so substring does not run past the
            // end.
            if (importList.get(i).get(6).length() > length) {
                length = 8;
            } else {
                length = importList.get(i).get(6).length();
            }
            String account = importList.get(i).get(6);
            e.setAccount(account.substring(0, length));
            // adjust password
            length = 8;
            // Same 8-character cap for the password.
            if (importList.get(i).get(7).length() > length) {
                length = 8;
            } else {
                length = importList.get(i).get(7).length();
            }
            String password = importList.get(i).get(7);
            e.setPassword(password.substring(0, length));
            // adjust additional-info-pass
            length = 8;
            // Same 8-character cap for the additional password.
            if (importList.get(i).get(8).length() > length) {
                length = 8;
            } else {
                length = importList.get(i).get(8).length();
            }
            String addInfoPass = importList.get(i).get(8);
            e.setAddInfoPass(addInfoPass.substring(0, length));
            // adjust information
            e.setAddInfo(importList.get(i).get(9));
            // adjust creationDate
            e.setCreationDate(importList.get(i).get(10));
            // adjust error text, check flag and key
            e.setErrorText(importList.get(i).get(12));
            e.setChecked(currEntryState);
            e.setKey(importList.get(i).get(11));
            // adjust list pos
            e.setPosition(Integer.parseInt(importList.get(i).get(1)));
            // adjust data group pos
            e.setGroupPosition(Integer.parseInt(importList.get(i).get(0)));
            items.add(e);
        }
        // Only the local row list is emptied; items keeps the built entries.
        importList.clear();
    }

    private void cancelTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    private void startTimeout() {
        // The delay is in milliseconds, so 300 seconds posts the kill 300000 ms ahead;
        // onUserInteraction cancels before calling this so only one kill is pending.
        timeoutHandler.postDelayed(timeoutRunnable, timeoutSeconds * 1000);
    }

    private void leaveScreen() {
        cancelTimeout();
        finish();
    }

    /**
     * Flips the checked state of the entry at index i and persists it by the entry's group
     * position, along with its error text, key and the new "Y" or "N" flag. An entry with error
     * text is never switched on: each call stores it as "N" and sets its key to "Y".
     */
    public void toggleItemState(int i) {
        String itemState = "";
        ImportEntry e;
        e = items.get(i);
        /** check if entry is erroneous - if so, always store it unchecked */
        if (e.getErrorText().length() > 0) {
            e.setKey("Y");
            e.setChecked(false);
            itemState = "N";
        } else {
            if (e.getChecked()) {
                e.setChecked(false);
                itemState = "N";
            } else {
                e.setChecked(true);
                itemState = "Y";
            }
        }
        // store status
        dbHelper.open();
        dbHelper.updateImportStatus(e.getGroupPosition(), e.getErrorText(), e.getKey(), itemState);
        dbHelper.close();
    }

    @Override
    public void onBackPressed() {
        // Cancelling first keeps the pending kill from firing after this screen is left.
        leaveScreen();
        Intent mainIntent = new Intent(ListImportShowMain.this, ListImport.class);
        // Without NO_HISTORY, which would keep ListImport from getting its results.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        cancelTimeout();
        // Any touch or key restarts the countdown, so the process is killed only after
        // timeoutSeconds with no interaction at all.
        startTimeout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_import_show_main);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The fallback LONG_TIMEOUT constant is in milliseconds, hence the division to get
        // seconds.
        timeoutSeconds = sharedPref.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT / 1000);
        dbHelper = new ImportListStore(this);
        loadItems();
        Resources res = getResources();
        ListView listView = findViewById(R.id.listImportShowView);
        listView.setAdapter(new ImportListAdapter(ListImportShowMain.this, items, res));
        timeoutHandler = new Handler();
        // Kills the app's own process instead of just finishing this screen.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                /** force close */
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        };
        startTimeout();
    }

    @Override
    protected void onDestroy() {
        cancelTimeout();
        timeoutHandler.removeCallbacks(null);
        super.onDestroy();
        finish();
    }

    @Override
    protected void onPause() {
        System.gc();
        super.onPause();
    }

    @Override
    protected void onResume() {
        System.gc();
        super.onResume();
    }

    @Override
    protected void onStart() {
        System.gc();
        super.onStart();
    }

}
