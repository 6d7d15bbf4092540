/*
 * Sign-up screen that creates the local account. Pressing the button proceeds only when the user
 * store's first user is "?". It then checks user name, password, confirmation, both drawn patterns
 * and email in that order, showing a toast for the first failure. On success it encrypts the
 * fields, generates a key and IV, stores one row with the device id and a timestamp, and opens
 * CategoryMain. The pattern fields open PatternLockMain for a result, and onActivityResult copies
 * both pattern strings back. An idle timer reads its delay from the same "appOutTime" preference
 * as the settings screen, is reposted on each interaction, paused while a pattern is drawn, and
 * ends the process when it fires.
 */
package com.briberel.kpnpass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Signup extends AppCompatActivity implements View.OnClickListener {
  private EditText patternPass1Edit;
  private EditText patternPass2Edit;
  private RadioButton passwordRadio;
  private RadioButton patternRadio;
  private Button signupButton;

  /**
   * String.equals(null) is false for any string, so the emptiness checks below depend on the
   * trimmed length tests.
   */
  private String blankText = null;
  /**
   * Both patterns start empty, and empty fails the "no data" checks at sign-up; they are filled
   * only from a RESULT_OK reply.
   */
  private String patternPass1 = "";
  private String patternPass2 = "";
  /**
   * Which pattern field (1 or 2) is sent to PatternLockMain; a reply without the extra sets it to
   * -1.
   */
  private Integer patternNo = 0;
  private int appOutTime;
  private Handler timerHandler;
  private Runnable timeoutTask;
  private String fingerPassword;
  /**
   * "PA" when the password radio is checked, "PT" for the pattern radio; it stays null if neither
   * is checked.
   */
  private String accountType;

  private void stopTimer() {
    timerHandler.removeCallbacks(timeoutTask);
  }

  private void startTimer() {
    timerHandler.postDelayed(timeoutTask, appOutTime * 1000);
  }

  private void stopTimerAndFinish() {
    stopTimer();
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The timer stopped when the pattern screen opened, so it starts again on return.
    startTimer();
    // Both pattern launches use request code 1 and the code is not checked. Only RESULT_OK
    // replaces the strings, so a cancelled draw keeps the earlier values.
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
    stopTimerAndFinish();
    Intent mainActivity = new Intent(this, MainActivity.class);
    // Clears the task so MainActivity becomes its only screen.
    mainActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(mainActivity);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnSignup:
        PassDbHelper inputValidator = new PassDbHelper(Signup.this);
        CryptoUtils cryptoUtils = new CryptoUtils();

        LoginUserStore loginUserStore = new LoginUserStore(Signup.this);
        // The store is opened only around each access and closed right after, here and again for
        // the insert.
        loginUserStore.open();
        String user = loginUserStore.getFirstUser();
        loginUserStore.close();
        // Any other first-user value ends in the "exist" toast at the end of this branch.
        if (user.equals("?") && user.length() <= 2) {
          EditText userName = findViewById(R.id.editTextUserNameToSignup);
          EditText password = findViewById(R.id.editTextPasswordToSignup);
          EditText confirmPassword = findViewById(R.id.editTextComfirmPasswordToSignup);
          EditText emailText = findViewById(R.id.editTextEmailToSignup);
          String userNameString = userName.getText().toString().trim();
          if ((!userNameString.equals(blankText)) && (userNameString.trim().length() != 0)) {
            // validateInput returning "0" marks text as not valid; the name is checked before its
            // length.
            if (inputValidator.validateInput(userNameString).equals("0")) {
              Toast.makeText(Signup.this, getResources().getString(R.string.user_name) + " >> " + getResources().getString(R.string.not_valid) + "!!!", Toast.LENGTH_SHORT).show();
            } else if (userNameString.trim().length() < 3) {
              Toast.makeText(Signup.this, getResources().getString(R.string.user_name) + " >> " + getResources().getString(R.string.character) + " " + getResources().getString(R.string.length) + " < 3 !!!", Toast.LENGTH_SHORT).show();
            } else {
              String passwordString = password.getText().toString().trim();
              if ((!passwordString.equals(blankText)) && (passwordString.trim().length() != 0)) {
                if (inputValidator.validateInput(userNameString).equals("0")) {
                  Toast.makeText(Signup.this, getResources().getString(R.string.user_name) + " >> " + getResources().getString(R.string.not_valid) + "!!!", Toast.LENGTH_SHORT).show();
                } else if (passwordString.trim().length() < 6) {
                  Toast.makeText(Signup.this, getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.character) + " " + getResources().getString(R.string.length) + " < 6 !!!", Toast.LENGTH_SHORT).show();
                } else if (inputValidator.validateInput(passwordString).equals("0")) {
                  Toast.makeText(Signup.this, getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.not_valid) + "!!!", Toast.LENGTH_SHORT).show();
                } else {
                  String againPasswordString = confirmPassword.getText().toString().trim();
                  if ((!againPasswordString.equals(blankText)) && (againPasswordString.trim().length() != 0)) {
                    // The confirmation needs the same 6-character minimum and must then match the
                    // password exactly, including case.
                    if (againPasswordString.trim().length() < 6) {
                      Toast.makeText(Signup.this, getResources().getString(R.string.comfirm_password) + " >> " + getResources().getString(R.string.character) + " " + getResources().getString(R.string.length) + " < 6 !!!", Toast.LENGTH_SHORT).show();
                    } else {
                      if (!(passwordString.equals(againPasswordString))) {
                        Toast.makeText(Signup.this, getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.not_same) + "!!!", Toast.LENGTH_SHORT).show();
                      } else {
                        // The patterns are compared as strings, so the second drawing must produce
                        // the same text as the first.
                        if (patternPass1.length() == 0) {
                          Toast.makeText(Signup.this, getResources().getString(R.string.pattern_password) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
                        } else {
                          if (patternPass2.length() == 0) {
                            Toast.makeText(Signup.this, getResources().getString(R.string.comfirm_pattern_password) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
                          } else {
                            if (!(patternPass1.equals(patternPass2))) {
                              Toast.makeText(Signup.this, getResources().getString(R.string.pattern_password) + " >> " + getResources().getString(R.string.not_same) + "!!!", Toast.LENGTH_SHORT).show();
                            } else {
                              if (passwordRadio.isChecked()) {
                                accountType = "PA";
                              } else if (patternRadio.isChecked()) {
                                accountType = "PT";
                              }
                              String emailString = emailText.getText().toString().trim();
                              // Email is required and must then pass CryptoUtils.isValidEmail.
                              if (emailString.trim().length() == 0) {
                                Toast.makeText(Signup.this, getResources().getString(R.string.email) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
                              } else {
                                if (!cryptoUtils.isValidEmail(emailString)) {
                                  Toast.makeText(Signup.this, getResources().getString(R.string.email) + " >> " + getResources().getString(R.string.not_valid) + "!!!", Toast.LENGTH_SHORT).show();
                                } else {
                                  // Timestamp in the CryptoUtils default locale, e.g. "2020-01-31
                                  // 14:05:09" in that pattern.
                                  String creationDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", cryptoUtils.getDefaultLocale())).format(new Date());
                                  // User name, password, email and pattern are each encrypted with
                                  // encryptLegacy. A new AES key and random hex IV are generated
                                  // for this account and stored in the same row.
                                  String userEncLegacy = cryptoUtils.encryptLegacy(userNameString);
                                  String passwordEncLegacy = cryptoUtils.encryptLegacy(passwordString);
                                  String emailEncLegacy = cryptoUtils.encryptLegacy(emailString);
                                  String patternPasswordEncLegacy = cryptoUtils.encryptLegacy(patternPass1);
                                  String aesKey = cryptoUtils.generateAesKey();
                                  String ivHex = cryptoUtils.generateRandomHex();
                                  // ANDROID_ID is passed in two arguments of insertUser.
                                  String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                  loginUserStore.open();
                                  // The four empty strings fill the columns between email and the
                                  // pattern password.
                                  loginUserStore.insertUser(userEncLegacy, passwordEncLegacy, emailEncLegacy, "", "", "", "", patternPasswordEncLegacy, fingerPassword, accountType, deviceId, deviceId, aesKey, ivHex, creationDate);
                                  loginUserStore.close();
                                  // CALL category MAIN form after sign up
                                  stopTimerAndFinish();
                                  Intent categoryMainActivity = new Intent(this, CategoryMain.class);
                                  categoryMainActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                  startActivity(categoryMainActivity);
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  } else {
                    Toast.makeText(Signup.this, getResources().getString(R.string.comfirm_password) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
                  }
                }
              } else {
                Toast.makeText(Signup.this, getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
              }
            }
          } else {
            Toast.makeText(Signup.this, getResources().getString(R.string.user_name) + " >> " + getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(Signup.this, getResources().getString(R.string.user_name) + " >> " + getResources().getString(R.string.exist) + "!!!", Toast.LENGTH_SHORT).show();
        }
        break;
      // Both current patterns go along with the field number, so the pattern screen receives the
      // values drawn so far.
      case R.id.txtTextPasswordToPattern1:
        Intent pattern1Intent = new Intent(Signup.this, PatternLockMain.class);
        patternNo = 1;
        pattern1Intent.putExtra("patternNo", patternNo);
        pattern1Intent.putExtra("patternPass1", patternPass1);
        pattern1Intent.putExtra("patternPass2", patternPass2);
        // The drawn patterns come back through onActivityResult. The timer stops meanwhile, so it
        // cannot kill the process while a pattern is drawn.
        stopTimer();
        startActivityForResult(pattern1Intent, 1);
        pattern1Intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        break;
      // Same as the first field, but patternNo 2 tells PatternLockMain which pattern is being
      // drawn.
      case R.id.txtTextPasswordToPattern2:
        patternNo = 2;
        Intent pattern2Intent = new Intent(Signup.this, PatternLockMain.class);
        pattern2Intent.putExtra("patternNo", patternNo);
        pattern2Intent.putExtra("patternPass1", patternPass1);
        pattern2Intent.putExtra("patternPass2", patternPass2);
        stopTimer();
        startActivityForResult(pattern2Intent, 1);
        pattern2Intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        break;
      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.signup);

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    // Seconds; the same key and default as the settings screen, so a saved timeout applies here
    // too.
    appOutTime = settings.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT / 1000);

    patternPass1Edit = findViewById(R.id.txtTextPasswordToPattern1);
    patternPass2Edit = findViewById(R.id.txtTextPasswordToPattern2);
    passwordRadio = findViewById(R.id.radioBtnPassword);
    patternRadio = findViewById(R.id.radioBtnPatternPassword);
    signupButton = findViewById(R.id.btnSignup);

    signupButton.setOnClickListener(this);

    timerHandler = new Handler();
    // Kills the whole app once the idle timeout expires
    timeoutTask = new Runnable() {
      @Override
      public void run() {
        // Unlike the settings screen, the process is ended here without calling finish first.
        Process.killProcess(Process.myPid());
        System.exit(1);
      }
    };
    startTimer();
  }

  @Override
  protected void onDestroy() {
    // Stops the kill task, then detaches the click listeners set on the button and radio buttons
    // before the superclass teardown.
    stopTimerAndFinish();
    timerHandler.removeCallbacks(null);
    signupButton.removeCallbacks(null);
    signupButton.setOnClickListener(null);
    passwordRadio.removeCallbacks(null);
    passwordRadio.setOnClickListener(null);
    patternRadio.removeCallbacks(null);
    patternRadio.setOnClickListener(null);
    super.onDestroy();
    finish();
  }

  @Override
  public void onUserInteraction() {
    // Reposting on each interaction restarts the full appOutTime countdown.
    super.onUserInteraction();
    stopTimer();
    startTimer();
  }
}
