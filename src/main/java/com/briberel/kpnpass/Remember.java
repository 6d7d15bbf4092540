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

/**
 * Checks the stored email and current secret before opening Register with comeFrom "Remember".
 */
public class Remember extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    private Integer patternNo = 0;
    private String patternPass = "";

    private EditText passwordmail;

    private LoginUserStore ldt;
    private Button rememberButton;
    private String s_ = null;
    private String email_ = null;
    private String pass_ = null;
    private String passtype_ = "";

    // appOutTime
    private int appOutTime;
    private Handler appOutHandler;
    private Runnable appOutCallback;

    /**
     * getCredentials must return at least four entries, ordered 0 password, 1 finger, 2 pattern, 3
     * email. The check asks for the other secret: the pattern from a password user and the
     * password from a pattern user. With an empty list, email_ and pass_ stay null.
     */
    private void getSavedData() {
        int cursorPosition = -1;
        ldt.open();
        List<String> lp = ldt.getCredentials();
        ldt.close();

        if (lp.size() > 0) {
            switch (passtype_) {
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
            email_ = lp.get(3);
            // The index depends on passtype_, which onCreate must load before this runs.
            pass_ = lp.get(cursorPosition);

            lp.clear();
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
            // Only slot 1 is read, because this screen always starts PatternLockMain with
            // patternNo 1.
            patternNo = data.getIntExtra("patternNo", -1);
            patternPass = data.getStringExtra("patternPass1");
            passwordmail.setText(patternPass);
        }
    }

    @Override
    public void onBackPressed() {
        stopTimerAndFinish();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        EditText emailaddress = null;
        CryptoUtils crypt = null;
        switch (v.getId()) {
            case R.id.btnRemember:
                Intent intent = null;

                emailaddress = findViewById(R.id.editTextMailToRemember);
                crypt = new CryptoUtils();

                // 要所有符合，才能進入改密碼的登錄註冊畫面
                if (email_ == s_) {
                    Toast.makeText(this, getResources().getString(R.string.email) + " >> " + getResources().getString(R.string.create_account) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                String s = emailaddress.getText().toString().trim();
                // s is never null here, so only the empty check rejects.
                if (s_ == s || s.trim().length() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.email) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                // Stored values are encrypted, so the input is encrypted the same way before
                // comparing.
                if (!crypt.encryptLegacy(s).equals(email_)) {
                    Toast.makeText(this, getResources().getString(R.string.email) + " >> " + getResources().getString(R.string.not_same) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }

                s = passwordmail.getText().toString().trim();
                if (s_ == s || s.trim().length() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!crypt.encryptLegacy(s).equals(pass_)) {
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

                case R.id.editTextPasswordToRemember:
                    // When the type is not "PT", the field is not editable and the secret has to
                    // be drawn.
                    if (!passtype_.equals("PT")) {
                        // stay alive so the drawn pattern comes back through onActivityResult
                        stopTimer();
                        intent = new Intent(this, PatternLockMain.class);
                        patternNo = 1;
                        intent.putExtra("patternNo", patternNo);
                        intent.putExtra("patternPass1", patternPass);
                        // The request code equals patternNo, which is 1. onActivityResult does not
                        // check the code.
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

        passwordmail = findViewById(R.id.editTextPasswordToRemember);

        rememberButton = findViewById(R.id.btnRemember);
        rememberButton.setOnClickListener(this);

        ldt = new LoginUserStore(this);
        ldt.open();
        passtype_ = ldt.getLoginType();
        ldt.close();

        // This mirrors the click handler: for "PT" the field is typed, and for any other type a
        // click opens the pattern screen.
        if (!passtype_.equals("PT")) {
            passwordmail.setFocusable(false);
            passwordmail.setFocusableInTouchMode(false);
            passwordmail.setOnClickListener(this);
        } else {
            passwordmail.setFocusable(true);
            passwordmail.setFocusableInTouchMode(true);
        }

        // This must run after getLoginType, because it picks the credential by passtype_.
        getSavedData();

        // APPOUTTIME
        appOutHandler = new Handler();
        // Timeout finishes this screen and then ends the whole process.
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
        passwordmail.setOnClickListener(null);
        passwordmail.removeCallbacks(null);

        super.onDestroy();
        finish();
    }

    // User Interaction happening
    @Override
    public void onUserInteraction() {
        // Any touch or key press restarts the full countdown.
        super.onUserInteraction();
        stopTimer();
        startTimer();
    }
}
