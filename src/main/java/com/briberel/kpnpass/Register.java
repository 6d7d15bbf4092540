/*
 * Lets the first stored user set a new password, a pattern entered twice, an email and a login
 * type. The onClick cases for the two pattern fields start PatternLockMain for a result, passing
 * the slot number and both current strings. onActivityResult copies the returned strings into the
 * fields. The register button runs its checks in order and stops at the first failure with a
 * toast. If all pass, it encrypts each value with encryptLegacy and writes them through
 * LoginUserStore.updateLogin. An inactivity timer, restarted on every interaction, kills the
 * process when it fires.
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
import android.widget.RadioButton;
import android.widget.Toast;

public class Register extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    private RadioButton passwordRadio;
    private RadioButton patternRadio;
    private EditText patternPass1Edit;
    private EditText patternPass2Edit;

    private String patternPass1 = "";
    private String patternPass2 = "";
    private String loginType = "";
    /**
     * Set to the slot last sent to PatternLockMain, then overwritten by the returned extra, which
     * is -1 when absent.
     */
    private Integer patternNo = 0; // valid values are 1 or 2...

    private Button registerButton;
    /**
     * Read from the "comeFrom" extra. onBackPressed returns to Remember only when this equals
     * "Remember", and to CategoryMain for any other value.
     */
    private String fromCaller;

    // appOutTime
    private int appOutTime;
    private Handler appOutHandler;
    private Runnable appOutCallback;

    private void stopTimer() {
        appOutHandler.removeCallbacks(appOutCallback);
    }

    private void startTimer() {
        appOutHandler.postDelayed(appOutCallback, 1000 * appOutTime);
    }

    /**
     * Used after a successful update and in onDestroy, so no kill stays pending once the screen
     * closes.
     */
    private void stopTimerAndFinish() {
        stopTimer();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The timer stopped when the pattern screen opened, so it starts again on return.
        startTimer();
        // PatternLockMain sends back both strings, with the undrawn slot unchanged, so both fields
        // are refreshed together. Backing out before drawing still returns RESULT_OK with both
        // strings empty, which clears both fields.
        if (resultCode == RESULT_OK) {
            patternNo = data.getIntExtra("patternNo", -1);
            patternPass1 = data.getStringExtra("patternPass1");
            patternPass2 = data.getStringExtra("patternPass2");

            patternPass1Edit.setText(patternPass1);
            patternPass2Edit.setText(patternPass2);
        }
    }

    @Override
    public void onBackPressed() {

        if (fromCaller.equals("Remember")) {
            Intent rememberIntent = new Intent(Register.this, Remember.class);
            startActivity(rememberIntent);
            finish();
        } else {
            Intent categoryIntent = new Intent(Register.this, CategoryMain.class);
            startActivity(categoryIntent);
            finish();
        }

    }

    /**
     * Reused for each field in turn: the password, then the confirmation, then the email.
     */
    private String inputText = null;

    @Override
    public void onClick(View v) {

        PassDbHelper inputValidator = null;
        CryptoUtils crypto = null;
        Intent intent = null;
        EditText passwordEdit = null;
        EditText confirmPasswordEdit = null;
        EditText emailEdit = null;
        int numUpdated = 0;

        switch (v.getId()) {

            case R.id.btnRegister:

                emailEdit = findViewById(R.id.editTextEmailToRegister);
                passwordEdit = findViewById(R.id.editTextPasswordToRegister);
                confirmPasswordEdit = findViewById(R.id.editTextComfirmPasswordToRegister);
                inputValidator = new PassDbHelper(this);
                crypto = new CryptoUtils();
                LoginUserStore userDb;
                // The user is read once before the checks. The store is opened again only for the
                // final update.
                userDb = new LoginUserStore(this);
                userDb.open();
                String user = userDb.getFirstUser();
                userDb.close();

                inputText = passwordEdit.getText().toString().trim();
                // nullText is null, so equals(nullText) is always false and only the empty check
                // rejects. Each failed check shows a toast and breaks out of the switch without saving.
                if (inputText.equals(nullText) || inputText.trim().length() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                // validateInput returning "0" counts as rejection. The 6-character minimum is
                // checked only afterwards, so a 5-character password that validateInput accepts
                // still fails on length.
                if (inputValidator.validateInput(inputText).equals("0")) {
                    Toast.makeText(this, getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.not_valid) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                } else if (inputText.trim().length() < 6) {
                    Toast.makeText(this, getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.character) + " " + getResources().getString(R.string.length) + " < 6 !!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                inputText = confirmPasswordEdit.getText().toString().trim();
                if (inputText.equals(nullText) || inputText.trim().length() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.comfirm_password) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Both sides are trimmed, so trailing spaces cause no mismatch. The trimmed
                // password is also the one encrypted.
                if (!passwordEdit.getText().toString().trim().equals(confirmPasswordEdit.getText().toString().trim())) {
                    Toast.makeText(this, getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.not_same) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                // normal password
                String passwordEncLegacy = crypto.encryptLegacy(passwordEdit.getText().toString().trim());
                // For every value encrypted here, an encryptLegacy result of "?" is treated as
                // failure and stops the save.
                if (passwordEncLegacy.equals("?")) {
                    Toast.makeText(this, getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.error) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                // patternlock password
                if (patternPass1.length() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.pattern_password) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (patternPass2.length() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.comfirm_pattern_password) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (!patternPass1.equals(patternPass2)) {
                    Toast.makeText(this, getResources().getString(R.string.pattern_password) + " >> " + getResources().getString(R.string.not_same) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }
                String patternPasswordEncLegacy = crypto.encryptLegacy(patternPass1);
                if (patternPasswordEncLegacy.equals("?")) {
                    Toast.makeText(this, getResources().getString(R.string.pattern_password) + " >> " + getResources().getString(R.string.error) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                // The finger value is always written as empty on this path.
                String fingerTemp = "";

                // email
                inputText = emailEdit.getText().toString().trim();
                // Unlike the password, the email is not checked against nullText. Only emptiness
                // and the isValidEmail result reject it.
                if (inputText.trim().length() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.email) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!crypto.isValidEmail(inputText)) {
                    Toast.makeText(this, getResources().getString(R.string.email) + " >> " + getResources().getString(R.string.not_valid) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                String emailEncLegacy = crypto.encryptLegacy(inputText);
                if (emailEncLegacy.equals("?")) {
                    Toast.makeText(this, getResources().getString(R.string.email) + " >> " + getResources().getString(R.string.error) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                // If neither radio is checked, loginType keeps its previous value, which is empty
                // on a first attempt, and that value is stored.
                if (passwordRadio.isChecked()) {
                    loginType = "PA";
                } else if (patternRadio.isChecked()) {
                    loginType = "PT";
                }

                // Update new Password
                userDb.open();
                // A count above zero means success. Zero or less keeps the screen open with the
                // timer running, so the user can retry.
                numUpdated = userDb.updateLogin(user, passwordEncLegacy, patternPasswordEncLegacy, fingerTemp, emailEncLegacy, loginType);
                userDb.close();

                if (numUpdated > 0) {
                    Toast.makeText(this, getResources().getString(R.string.new_password) + " >> " + getResources().getString(R.string.success) + "!!!", Toast.LENGTH_SHORT).show();
                    // The screen finishes before CategoryMain starts, and the flags start
                    // CategoryMain in a fresh, cleared task.
                    stopTimerAndFinish();
                    intent = new Intent(this, CategoryMain.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.new_password) + " >> " + getResources().getString(R.string.unsuccess) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }
                break;

            // Both slots use request code 1. PatternLockMain learns from patternNo which slot to
            // fill and returns both strings.
            case R.id.txtTextPasswordToPattern1:
                intent = new Intent(this, PatternLockMain.class);
                patternNo = 1;
                intent.putExtra("patternNo", patternNo);
                intent.putExtra("patternPass1", patternPass1);
                intent.putExtra("patternPass2", patternPass2);
                stopTimer();
                startActivityForResult(intent, 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            // Same as slot 1, except PatternLockMain writes the drawn key into patternPass2.
            case R.id.txtTextPasswordToPattern2:
                patternNo = 2;
                intent = new Intent(this, PatternLockMain.class);
                intent.putExtra("patternNo", patternNo);
                intent.putExtra("patternPass1", patternPass1);
                intent.putExtra("patternPass2", patternPass2);
                stopTimer();
                startActivityForResult(intent, 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;

            default:
                break;

        }

    }

    private String nullText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        // APPOUTTIME
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        appOutTime = pref.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT / 1000);

        Intent intent = getIntent();
        fromCaller = intent.getStringExtra("comeFrom");

        // These fields display the returned patterns, and their ids are the onClick cases that
        // open PatternLockMain.
        patternPass1Edit = findViewById(R.id.txtTextPasswordToPattern1);
        patternPass2Edit = findViewById(R.id.txtTextPasswordToPattern2);

        passwordRadio = findViewById(R.id.radioBtnPassword);
        patternRadio = findViewById(R.id.radioBtnPatternPassword);

        registerButton = findViewById(R.id.btnRegister);
        registerButton.setOnClickListener(this);

        // APPOUTTIME
        appOutHandler = new Handler();
        // On timeout the process is killed directly, without finishing the screen or moving the
        // task back.
        appOutCallback = new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        };

        startTimer();

    }

    @Override
    protected void onDestroy() {

        // Stops the countdown first, so the kill callback cannot fire while the screen is being
        // torn down.
        stopTimerAndFinish();

        // Removing all pending tasks
        appOutHandler.removeCallbacks(null);

        registerButton.setOnClickListener(null);
        registerButton.removeCallbacks(null);
        passwordRadio.setOnClickListener(null);
        passwordRadio.removeCallbacks(null);
        patternRadio.setOnClickListener(null);
        patternRadio.removeCallbacks(null);

        super.onDestroy();
        finish();

    }

    // User Interaction happening
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        // Stopping before starting leaves a single pending callback with the full delay.
        stopTimer();
        startTimer();
    }

}
