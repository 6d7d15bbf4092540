/*
 * Shows one stored list entry selected by the "listID" intent extra, with account, password and
 * additional password decrypted but masked as password input until the show switch is turned on.
 * Two countdowns share one Handler: the app countdown kills the process after appTimeoutSeconds
 * without interaction and is re-armed on each interaction, while the secret countdown masks the
 * revealed fields again secretTimeoutSeconds after they were shown. With the copy switch on,
 * tapping a field puts its text on the clipboard; turning copying off, tapping while it is off,
 * and leaving through back, modify, delete or history all empty the clipboard. Modify, delete and
 * history each receive listId.
 */
package com.briberel.kpnpass;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ListMain extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private int appTimeoutSeconds;
    /**
     * Seconds a revealed secret stays visible before secretTimeoutRunnable masks it again.
     */
    private int secretTimeoutSeconds;
    private Handler timeoutHandler;
    private Runnable appTimeoutRunnable;
    private Runnable secretTimeoutRunnable;
    private ClipboardManager clipboardManager;
    private ClipData clipData;
    /**
     * Id of the shown entry, -1 when the starting intent had no "listID" extra; passed on
     * unchanged to history, modify and delete.
     */
    private int listId;
    private Button histButton;
    private TextView nameView;
    private TextView webView;
    private TextView emailView;
    private TextView accountView;
    private TextView passView;
    private TextView addInfoPassView;
    private Switch showSwitch;
    private Switch copySwitch;
    /**
     * Last copied text; only the history button in copy mode resets it, so a copy-mode click on a
     * view matching no case writes this old value to the clipboard again.
     */
    private String copiedText = "";
    /**
     * Set only by the copy switch; decides whether onClick copies a field or empties the
     * clipboard.
     */
    private Boolean copyFlag = false;

    /**
     * * Fill data about list-details **
     */
    private void loadListDetails() {
        // The user's language is resolved first because getListValues takes it together with
        // listId; the returned list is read by fixed index: 2 name, 3 category, 5 web, 6 email, 7
        // to 9 encrypted account, password and additional password, 10 information, 11 creation
        // date.
        String language;
        LoginUserStore dbLoginHelper = new LoginUserStore(this);
        dbLoginHelper.open();
        language = dbLoginHelper.resolveLanguage();
        dbLoginHelper.close();
        CryptoUtils crypto = new CryptoUtils();
        ImportListStore dbListHelper = new ImportListStore(this);
        dbListHelper.open();
        List<String> listObject = dbListHelper.getListValues(language, this.listId);
        dbListHelper.close();
        // When no row is found for listId nothing is filled in and the views keep their layout
        // text.
        if (listObject.size() > 0) {
            TextView categoryView = findViewById(R.id.textListCategoryName);
            TextView addInfoView = findViewById(R.id.textListAddInformation);
            TextView creationDateView = findViewById(R.id.textListCreationDate);
            // The category label keeps its layout text when the stored category is empty.
            if (listObject.get(3).length() > 0) {
                categoryView.setText(listObject.get(3)); // Set string in label
            }
            // Empty stored secrets are not passed to decryptField; the view is simply set to
            // empty.
            if (listObject.get(7).length() > 0) {
                accountView.setText(crypto.decryptField(listObject.get(7)));
            } else {
                accountView.setText("");
            }
            if (listObject.get(8).length() > 0) {
                passView.setText(crypto.decryptField(listObject.get(8)));
            } else {
                passView.setText("");
            }
            if (listObject.get(9).length() > 0) {
                addInfoPassView.setText(crypto.decryptField(listObject.get(9)));
            } else {
                addInfoPassView.setText("");
            }
            nameView.setText(listObject.get(2));
            webView.setText(listObject.get(5));
            emailView.setText(listObject.get(6));
            addInfoView.setText(listObject.get(10));
            creationDateView.setText(listObject.get(11));
        }
        listObject.clear();
    }

    private void cancelAppTimeout() {
        timeoutHandler.removeCallbacks(appTimeoutRunnable);
    }

    private void startAppTimeout() {
        // Delay in milliseconds: a setting of 120 seconds posts the kill 120000 ms ahead.
        timeoutHandler.postDelayed(appTimeoutRunnable, appTimeoutSeconds * 1000);
    }

    private void leaveScreen() {
        cancelAppTimeout();
        finish();
    }

    private void cancelSecretTimeout() {
        timeoutHandler.removeCallbacks(secretTimeoutRunnable);
    }

    private void startSecretTimeout() {
        // Posts without cancelling first; turning the show switch off and the runnable itself are
        // what remove it.
        timeoutHandler.postDelayed(secretTimeoutRunnable, secretTimeoutSeconds * 1000);
    }

    @Override
    public void onBackPressed() {
        // Cancels the app countdown and finishes before the clipboard is emptied and CategoryMain
        // is started with the current task cleared.
        leaveScreen();
        // clear clipboard data
        clipData = ClipData.newPlainText("", "");
        clipboardManager.setPrimaryClip(clipData);
        Intent mainIntent = new Intent(ListMain.this, CategoryMain.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // based on flag disable other related actions or revoke action...
        switch (buttonView.getId()) {
            // Turning copying off both stops future copies and removes text already placed on the
            // clipboard.
            case R.id.switchCopyFlag:
                if (isChecked) {
                    copyFlag = true;
                } else {
                    // clearing clipboard
                    copyFlag = false;
                    clipData = ClipData.newPlainText("", "");
                    clipboardManager.setPrimaryClip(clipData);
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.clipboard) + " >> " + getResources().getString(R.string.clear) + " " + getResources().getString(R.string.success) + "!!!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            case R.id.switchShowFlag:
                // Revealing switches the three secret views to plain text and starts the secret
                // countdown; hiding restores the password variation and drops the countdown so it
                // cannot fire later.
                if (isChecked) {
                    accountView.setInputType(InputType.TYPE_CLASS_TEXT);
                    passView.setInputType(InputType.TYPE_CLASS_TEXT);
                    addInfoPassView.setInputType(InputType.TYPE_CLASS_TEXT);
                    startSecretTimeout();
                } else {
                    accountView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    addInfoPassView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    cancelSecretTimeout();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent histIntent;
        // With copying on, the clicked field's text becomes the primary clip, and the history
        // button empties it. With copying off, every click empties the clipboard first.
        if (copyFlag) {
            switch (v.getId()) {
                // copiedText is set to empty here, so the clip written after the switch empties
                // the clipboard on the way to the history screen.
                case R.id.btnListHist:
                    leaveScreen();
                    copiedText = "";
                    histIntent = new Intent(ListMain.this, ListHistMain.class);
                    histIntent.putExtra("listID", listId);
                    histIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(histIntent);
                    break;
                case R.id.textListAccount:
                    copiedText = accountView.getText().toString();
                    Toast toast1 = Toast.makeText(this, getResources().getString(R.string.account) + " >> " + getResources().getString(R.string.copy) + " " + getResources().getString(R.string.success) + "!!!", Toast.LENGTH_SHORT);
                    toast1.show();
                    break;
                case R.id.textListPass:
                    copiedText = passView.getText().toString();
                    Toast toast2 = Toast.makeText(this, getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.copy) + " " + getResources().getString(R.string.success) + "!!!", Toast.LENGTH_SHORT);
                    toast2.show();
                    break;
                case R.id.textListEmail:
                    copiedText = emailView.getText().toString();
                    Toast toast3 = Toast.makeText(this, getResources().getString(R.string.email) + " >> " + getResources().getString(R.string.copy) + " " + getResources().getString(R.string.success) + "!!!", Toast.LENGTH_SHORT);
                    toast3.show();
                    break;
                case R.id.textListWeb:
                    copiedText = webView.getText().toString();
                    Toast toast4 = Toast.makeText(this, getResources().getString(R.string.web) + " >> " + getResources().getString(R.string.copy) + " " + getResources().getString(R.string.success) + "!!!", Toast.LENGTH_SHORT);
                    toast4.show();
                    break;
                case R.id.textListAddInformationPass:
                    copiedText = addInfoPassView.getText().toString();
                    Toast toast5 = Toast.makeText(this, getResources().getString(R.string.information_pass) + " >> " + getResources().getString(R.string.copy) + " " + getResources().getString(R.string.success) + "!!!", Toast.LENGTH_SHORT);
                    toast5.show();
                    break;
                // Any other view leaves copiedText unchanged, so the clip written below repeats
                // the previous copy.
                default:
                    break;
            }
            // copy value
            clipData = ClipData.newPlainText("simple text", copiedText);
            clipboardManager.setPrimaryClip(clipData);
        } else {
            // clear clipboard
            clipData = ClipData.newPlainText("", "");
            clipboardManager.setPrimaryClip(clipData);
            Toast toast = Toast.makeText(this, getResources().getString(R.string.clipboard) + " >> " + getResources().getString(R.string.clear) + " " + getResources().getString(R.string.success) + "!!!", Toast.LENGTH_SHORT);
            toast.show();
            // The clipboard is already emptied above, so the history button here only needs to
            // leave the screen.
            switch (v.getId()) {
                case R.id.btnListHist:
                    leaveScreen();
                    histIntent = new Intent(ListMain.this, ListHistMain.class);
                    histIntent.putExtra("listID", listId);
                    histIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(histIntent);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Only the app countdown restarts; the secret countdown keeps running from the moment the
        // fields were revealed.
        cancelAppTimeout();
        startAppTimeout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_main);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both fallbacks are millisecond constants divided down to seconds, the unit the start
        // methods multiply back by 1000.
        appTimeoutSeconds = sharedPref.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT / 1000);
        secretTimeoutSeconds = sharedPref.getInt("secretOutTime", PassDbHelper.SHORT_TIMEOUT / 1000);
        Intent intent = getIntent();
        listId = intent.getIntExtra("listID", -1);
        nameView = findViewById(R.id.textListName);
        webView = findViewById(R.id.textListWeb);
        emailView = findViewById(R.id.textListEmail);
        accountView = findViewById(R.id.textListAccount);
        passView = findViewById(R.id.textListPass);
        addInfoPassView = findViewById(R.id.textListAddInformationPass);
        // The three secret views start masked; afterwards only the show switch and the secret
        // countdown change their input type.
        accountView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addInfoPassView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        showSwitch = findViewById(R.id.switchShowFlag);
        copySwitch = findViewById(R.id.switchCopyFlag);
        showSwitch.setOnCheckedChangeListener(this);
        copySwitch.setOnCheckedChangeListener(this);
        accountView.setOnClickListener(this);
        passView.setOnClickListener(this);
        emailView.setOnClickListener(this);
        webView.setOnClickListener(this);
        addInfoPassView.setOnClickListener(this);
        histButton = findViewById(R.id.btnListHist);
        histButton.setOnClickListener(this);
        // Replaces the primary clip with empty text on entry, so a later paste does not pick up
        // text from before this screen opened.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipData = ClipData.newPlainText("simple text", "");
        clipboardManager.setPrimaryClip(clipData);
        // Runs after the views are looked up, because it writes into them.
        loadListDetails();
        // timeout handling
        timeoutHandler = new Handler();
        // Kills the whole process when the app countdown expires, not just this screen.
        appTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                /** force close */
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        };
        startAppTimeout();
        // Created before onCreate returns, so it exists before any switch event can call
        // startSecretTimeout.
        secretTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                /** hide password fields again */
                showSwitch.setChecked(false);
                // setChecked(false) fires onCheckedChanged when the switch was on, which also
                // masks the views and cancels the countdown; these lines mask the views directly
                // as well.
                accountView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                addInfoPassView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                cancelSecretTimeout();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_main_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // complete deregister onclick listeners
        leaveScreen();
        // Together with leaveScreen above, this removes both countdowns, so neither the process
        // kill nor the re-mask runs after the screen is destroyed.
        cancelSecretTimeout();
        timeoutHandler.removeCallbacks(null);
        histButton.removeCallbacks(null);
        histButton.setOnClickListener(null);
        accountView.removeCallbacks(null);
        accountView.setOnClickListener(null);
        passView.removeCallbacks(null);
        passView.setOnClickListener(null);
        emailView.removeCallbacks(null);
        emailView.setOnClickListener(null);
        webView.removeCallbacks(null);
        webView.setOnClickListener(null);
        addInfoPassView.removeCallbacks(null);
        addInfoPassView.setOnClickListener(null);
        showSwitch.removeCallbacks(null);
        showSwitch.setOnClickListener(null);
        copySwitch.removeCallbacks(null);
        copySwitch.setOnClickListener(null);
        clipboardManager.removePrimaryClipChangedListener(null);
        super.onDestroy();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Modify and delete both finish this screen and empty the clipboard before starting the
        // next screen with listId; delete also passes the shown name under "listName". Every item,
        // handled or not, is still passed to the superclass.
        int id = item.getItemId();
        Intent menuIntent;
        if (id == R.id.list_modify) {
            leaveScreen();
            // clear clipboard data
            clipData = ClipData.newPlainText("", "");
            clipboardManager.setPrimaryClip(clipData);
            menuIntent = new Intent(ListMain.this, ListModify.class);
            menuIntent.putExtra("listID", listId);
            menuIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(menuIntent);
        } else if (id == R.id.list_delete) {
            leaveScreen();
            // clear clipboard data
            clipData = ClipData.newPlainText("", "");
            clipboardManager.setPrimaryClip(clipData);
            menuIntent = new Intent(ListMain.this, ListDelete.class);
            menuIntent.putExtra("listID", listId);
            menuIntent.putExtra("listName", nameView.getText());
            menuIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(menuIntent);
        }
        return super.onOptionsItemSelected(item);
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
