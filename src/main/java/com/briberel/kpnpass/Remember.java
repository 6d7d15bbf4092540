/*
 * Checks that the user knows the stored email and a second secret before opening Register to
 * replace the login data. onCreate reads the login type, sets how the secret field accepts input,
 * and loads the stored encrypted values through getSavedData. The button encrypts each typed value
 * with encryptLegacy and compares it with the stored one, stopping at the first mismatch with a
 * toast. For any non-PT login type, tapping the field opens PatternLockMain, and the drawn pattern
 * comes back into the field. An inactivity timer, restarted on each interaction, finishes the
 * screen and ends the process.
 */
package com.briberel.kpnpass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

public class Remember extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    /**
     * Set to 1 before PatternLockMain opens and doubles as the request code. onActivityResult then
     * overwrites it with the returned extra.
     */
    private Integer patternNo = 0;
    /**
     * The last pattern returned. It is sent back as patternPass1 so PatternLockMain starts from
     * it.
     */
    private String patternPass = "";

    private EditText passwordEdit;

    private LoginUserStore userDb;
    private Button rememberButton;
    /**
     * Always null, so the == comparisons against it match only a null reference.
     */
    private String nullText = null;
    /**
     * Hold the encrypted stored email and secret, both null until getSavedData finds credentials.
     */
    private String savedEmail = null;
    private String savedPass = null;
    /**
     * Loaded in onCreate from LoginUserStore. It controls both the field's input mode and which
     * credential is compared.
     */
    private String loginType = "";

    // appOutTime
    private int appOutTime;
    private Handler appOutHandler;
    private Runnable appOutCallback;

    /**
     * getCredentials must return at least four entries, ordered 0 password, 1 finger, 2 pattern, 3
     * email. The check asks for the other secret: the pattern from a password user and the
     * password from a pattern user. With an empty list, savedEmail and savedPass stay null.
     */
    private void getSavedData() {
        int cursorPosition = -1;
        userDb.open();
        List<String> credentials = userDb.getCredentials();
        userDb.close();

        if (credentials.size() > 0) {
            switch (loginType) {
                case "PA": //"PA" = Password
                    cursorPosition = 2;
                    break;
                case "PT": //"PT" = Patternlock
                    cursorPosition = 0;
                    break;
                case "FI": //FI = Finger
                    cursorPosition = 1;
                    break;
            }
            // Index 3 is read for every login type, so the email check does not depend on
            // loginType.
            savedEmail = credentials.get(3);
            // The index depends on loginType, which onCreate must load before this runs.
            savedPass = credentials.get(cursorPosition);

            // Empties only the local list, after both strings have been copied out.
            credentials.clear();
        }
    }

    private void stopTimer() {
        appOutHandler.removeCallbacks(appOutCallback);
    }

    private void startTimer() {
        appOutHandler.postDelayed(appOutCallback, 1000 * appOutTime);
    }

    private void stopTimerAndFinish() {
        stopTimer();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The timer stopped when the pattern screen opened, so it starts again on return.
        startTimer();
        if (resultCode == RESULT_OK) {
            patternNo = data.getIntExtra("patternNo", -1);
            // Only patternPass1 is read, because slot 1 was requested. A back press before drawing
            // returns an empty string and clears the field.
            patternPass = data.getStringExtra("patternPass1");
            passwordEdit.setText(patternPass);
        }
    }

    @Override
    public void onBackPressed() {
        // The screen finishes before MainActivity starts, and the flags start MainActivity in a
        // new, cleared task.
        stopTimerAndFinish();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        EditText emailEdit = null;
        CryptoUtils crypto = null;
        switch (v.getId()) {
            case R.id.btnRemember:
                Intent intent = null;

                emailEdit = findViewById(R.id.editTextMailToRemember);
                crypto = new CryptoUtils();

                // 要所有符合，才能進入改密碼的登錄註冊畫面
                if (savedEmail == nullText) {
                    Toast.makeText(this, getResources().getString(R.string.email) + " >> " + getResources().getString(R.string.create_account) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                String inputText = emailEdit.getText().toString().trim();
                // inputText is never null here, so only the empty check rejects.
                if (nullText == inputText || inputText.trim().length() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.email) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                // The comparison is done on encrypted text, so encryptLegacy must give the same
                // output for the same input each time.
                if (!crypto.encryptLegacy(inputText).equals(savedEmail)) {
                    Toast.makeText(this, getResources().getString(R.string.email) + " >> " + getResources().getString(R.string.not_same) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                inputText = passwordEdit.getText().toString().trim();
                if (nullText == inputText || inputText.trim().length() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }
                // For a PT login this is the typed password. For other types the field holds the
                // drawn pattern string.
                if (!crypto.encryptLegacy(inputText).equals(savedPass)) {
                    Toast.makeText(this, getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.not_same) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                stopTimerAndFinish();
                intent = new Intent(this, Register.class);
                intent.putExtra("comeFrom", "Remember");
                // Without NO_HISTORY, which would keep Register from getting its results.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                break;

                // The click listener is attached only for non-PT types, and the check here repeats
                // that condition.
                case R.id.editTextPasswordToRemember:
                    if (!loginType.equals("PT")) {
                        // stay alive so the drawn pattern comes back through onActivityResult
                        stopTimer();
                        intent = new Intent(this, PatternLockMain.class);
                        patternNo = 1;
                        intent.putExtra("patternNo", patternNo);
                        intent.putExtra("patternPass1", patternPass);
                        startActivityForResult(intent, patternNo);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remember);

        // APPOUTTIME
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        appOutTime = pref.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT / 1000);

        passwordEdit = findViewById(R.id.editTextPasswordToRemember);

        rememberButton = findViewById(R.id.btnRemember);
        rememberButton.setOnClickListener(this);

        userDb = new LoginUserStore(this);
        userDb.open();
        loginType = userDb.getLoginType();
        userDb.close();

        // For non-PT types the field cannot take focus or keyboard input, so its text can come
        // only from a drawn pattern.
        if (!loginType.equals("PT")) {
            passwordEdit.setFocusable(false);
            passwordEdit.setFocusableInTouchMode(false);
            passwordEdit.setOnClickListener(this);
        } else {
            passwordEdit.setFocusable(true);
            passwordEdit.setFocusableInTouchMode(true);
        }

        // This must run after getLoginType, because it picks the credential by loginType.
        getSavedData();

        // APPOUTTIME
        appOutHandler = new Handler();
        // On timeout the screen finishes and the process ends.
        appOutCallback = new Runnable() {
            @Override
            public void run() {
                stopTimerAndFinish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        };

        startTimer();
    }

    @Override
    protected void onDestroy() {
        stopTimerAndFinish();

        // Removing all pending tasks
        appOutHandler.removeCallbacks(null);

        rememberButton.setOnClickListener(null);
        rememberButton.removeCallbacks(null);
        passwordEdit.setOnClickListener(null);
        passwordEdit.removeCallbacks(null);

        super.onDestroy();
        finish();
    }

    // User Interaction happening
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Stopping before starting leaves one pending callback, and the countdown starts again
        // from the full limit.
        stopTimer();
        startTimer();
    }
}
