/*
 * Lets the user set two timeouts in seconds on two seek bars and saves them to the default shared
 * preferences when the save button is pressed: an app idle timeout and a shorter secret timeout.
 * The seek bar listeners raise each value to its minimum and keep the secret value at least minGap
 * below the app value. The defaults check box resets both values to the PassDbHelper constants. A
 * Handler posts a task after appOutTime seconds that ends the process, and each user interaction
 * reposts it, so the delay counts only idle time.
 */
package com.briberel.kpnpass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class SetupGeneral extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  private SeekBar secretSeekBar;
  private SeekBar timeOutSeekBar;
  private TextView secretValueText;
  private TextView appValueText;

  /**
   * Gap in seconds that the secret timeout is kept below the app timeout, enforced only while the
   * defaults box is unchecked.
   */
  private int minGap = 10;
  /**
   * Lower bounds are checked in the listeners because a SeekBar starts at 0; the maximums become
   * the bars' max values in onCreate.
   */
  private int minSecretTime = 10;
  private int minAppTime = 20;
  private int maxSecretTime = 60;
  private int maxAppTime = 180;

  /**
   * Seconds, read from and saved under the "appOutTime" key; it is also the idle timer delay, so a
   * changed value takes effect the next time the timer is posted.
   */
  private int appOutTime;
  private int secretOutTime;
  private CheckBox defaultCheckBox;
  private Handler timerHandler;
  private Runnable timeoutTask;

  private void stopTimer() {
    timerHandler.removeCallbacks(timeoutTask);
  }

  private void startTimer() {
    // postDelayed takes milliseconds, so 180 seconds becomes a delay of 180000.
    timerHandler.postDelayed(timeoutTask, appOutTime * 1000);
  }

  private void cancelTimer() {
    stopTimer();
  }

  @Override
  public void onBackPressed() {
    // Removing the pending kill task first keeps it from ending the process after this screen is
    // left.
    cancelTimer();
    Intent categoryMainActivity = new Intent(this, CategoryMain.class);
    // NEW_TASK together with CLEAR_TASK starts CategoryMain in a cleared task, so back does not
    // return here.
    categoryMainActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(categoryMainActivity);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (buttonView == defaultCheckBox) {
      if (isChecked) {
        // Each setProgress below fires that bar's listener while the box is still checked, so the
        // minimums are applied but the gap rule is skipped. The box is then unchecked, so it works
        // as a one-shot reset.
        appOutTime = PassDbHelper.LONG_TIMEOUT / 1000;
        secretOutTime = PassDbHelper.SHORT_TIMEOUT / 1000;
        secretSeekBar.setProgress(secretOutTime);
        timeOutSeekBar.setProgress(appOutTime);
        defaultCheckBox.setChecked(false);
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnSetupGeneral:
        cancelTimer();
        // apply writes asynchronously, and both keys are written in one commit. The timer
        // cancelled above starts again on the next interaction through onUserInteraction.
        SharedPreferences.Editor setupEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        setupEditor.putInt("appOutTime", appOutTime);
        setupEditor.putInt("secretOutTime", secretOutTime);
        setupEditor.apply();
        break;
      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.setup_general);

    secretSeekBar = findViewById(R.id.seekBarSecret);
    timeOutSeekBar = findViewById(R.id.seekBarTimeOut);
    secretValueText = findViewById(R.id.textSetupSecretValue);
    appValueText = findViewById(R.id.textSetupAppValue);
    defaultCheckBox = findViewById(R.id.checkboxSetupDefault);

    Button btnSetupGeneral = findViewById(R.id.btnSetupGeneral);
    btnSetupGeneral.setOnClickListener(this);
    secretSeekBar.setMax(maxSecretTime);
    timeOutSeekBar.setMax(maxAppTime);
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    appOutTime = settings.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT / 1000);
    secretOutTime = settings.getInt("secretOutTime", PassDbHelper.SHORT_TIMEOUT / 1000);
    // Label reads as value / max followed by the localized unit, e.g. "30 / 60 " plus the second
    // string.
    String secretTxt = (String.valueOf(secretOutTime) + " / " + maxSecretTime + " " + getResources().getString(R.string.second));
    secretValueText.setText(secretTxt);
    String appTxt = (String.valueOf(appOutTime) + " / " + maxAppTime + " " + getResources().getString(R.string.second));
    appValueText.setText(appTxt);
    // Progress is set before the listeners are attached, so the clamping rules do not run on the
    // loaded values.
    secretSeekBar.setProgress(secretOutTime);
    timeOutSeekBar.setProgress(appOutTime);
    timerHandler = new Handler();
    // Kills the whole app once the idle timeout expires
    timeoutTask = new Runnable() {
      @Override
      public void run() {
        cancelTimer();
        finish();
        Process.killProcess(Process.myPid());
        System.exit(1);
      }
    };
    startTimer();
    // Clamps the secret value to its minimum, then pulls it below the app bar by minGap. Example
    // with the app bar at 40: dragging the secret bar to 35 gives 35 + 10 > 40, so the bar is set
    // to 30. That nested call stores 30 in the shared field, and the outer call then shows 30 in
    // the label.
    secretSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        cancelTimer();
        secretOutTime = progress;
        if (secretOutTime < minSecretTime) {
          secretOutTime = minSecretTime;
          secretSeekBar.setProgress(secretOutTime);
        }
        if (!defaultCheckBox.isChecked()) {
          if (secretOutTime + minGap > timeOutSeekBar.getProgress()) {
            secretSeekBar.setProgress(timeOutSeekBar.getProgress() - minGap);
          }
        }

        String secretTxt = (String.valueOf(secretOutTime) + " / " + maxSecretTime + " " + getResources().getString(R.string.second));
        secretValueText.setText(secretTxt);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    // Clamps the app value to minAppTime, then pushes the secret bar down if the gap shrinks.
    // Example with the secret at 30: moving the app bar to 35 gives 25 < 30, so the secret bar
    // becomes 25. Its own listener then sees 25 + 10 = 35, which is not greater than 35, and
    // stops.
    timeOutSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        cancelTimer();
        appOutTime = progress;
        if (appOutTime < minAppTime) {
          appOutTime = minAppTime;
          timeOutSeekBar.setProgress(appOutTime);
        }
        if (!(defaultCheckBox.isChecked())) {
          if (appOutTime - minGap < secretSeekBar.getProgress()) {
            secretSeekBar.setProgress(timeOutSeekBar.getProgress() - minGap);
          }
        }
        String appTxt = (String.valueOf(appOutTime) + " / " + maxAppTime + " " + getResources().getString(R.string.second));
        appValueText.setText(appTxt);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    defaultCheckBox.setOnCheckedChangeListener(this);
  }

  @Override
  protected void onDestroy() {
    // Cancelling here keeps the kill task from running after the activity is gone.
    cancelTimer();
    timerHandler.removeCallbacks(null);
    super.onDestroy();
    finish();
  }

  @Override
  public void onUserInteraction() {
    // Called for every touch, key or trackball event, so reposting here makes the delay measure
    // idle time.
    super.onUserInteraction();
    stopTimer();
    startTimer();
  }
}
