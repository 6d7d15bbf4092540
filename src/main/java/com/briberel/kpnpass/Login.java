/*
 * Checks a username and password before opening CategoryMain. Both inputs are encrypted with
 * encryptLegacy and compared to LoginUserStore values: findUser must not return "?", and
 * getPassword for the stored login mode must equal the encrypted password. In "PT" mode the
 * password field cannot be typed in; tapping it pauses the inactivity timer and opens
 * PatternLockMain for a result, whose "patternPass1" extra fills the field. An inactivity timer,
 * restarted on each user interaction, kills the process after the timeout from preferences.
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

public class Login extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
	private int timeoutSeconds;
	private Handler timeoutHandler;
	private Runnable timeoutTask;
	private EditText passwordEdit;
	private Button loginButton;
	/**
	 * Last pattern returned by PatternLockMain; it is sent back to that screen as "patternPass1"
	 * when the field is tapped again.
	 */
	private String patternPass = "";
	/**
	 * Read once in onCreate; it decides both the password field's behaviour and which stored
	 * password getPassword returns.
	 */
	private String loginMode = "";
	private LoginUserStore userDb;

	private void stopTimer() {
		timeoutHandler.removeCallbacks(timeoutTask);
	}
	private void startTimer() {
		// A preference of 60 seconds schedules timeoutTask 60000 ms ahead.
		timeoutHandler.postDelayed(timeoutTask, (timeoutSeconds *1000));
	}

	private void exitScreen(){
		stopTimer();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The timer stopped when the pattern screen opened, so it starts again on return.
		startTimer();

		if (resultCode == RESULT_OK) {
			patternPass = data.getStringExtra("patternPass1");
			passwordEdit.setText(patternPass);
		}
	}

	@Override
	public void onBackPressed() {
		// Goes back to MainActivity on a cleared task after cancelling the timeout.
		exitScreen();

		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	public void onClick(View v){
		String username, inputText, storedValue;
		EditText usernameEdit;
		switch (v.getId()){
			case R.id.btnLogin:

				usernameEdit = findViewById(R.id.editTextUserNameToLogin);

				//Get username
				CryptoUtils crypto = new CryptoUtils();
				inputText = usernameEdit.getText().toString().trim();
				if ((inputText.trim().length()) == 0){
					Toast.makeText(this, getResources().getString(R.string.user_name) + " >> " +
							getResources().getString(R.string.no_data)+"!!!", Toast.LENGTH_SHORT).show();
					return;
				}
				else{
					// The lookup uses the encrypted name, so a login works only when the same
					// input always encrypts to the same stored string.
					username = crypto.encryptLegacy(inputText);
				}

				//Check username
				userDb.open();
				storedValue = userDb.findUser(username);
				userDb.close();
				// "?" from findUser means no such user, which is reported with the same no_data
				// message as an empty field.
				if (storedValue.equals("?")){
					Toast.makeText(this, getResources().getString(R.string.user_name) + " >> " +
							getResources().getString(R.string.no_data)+"!!!", Toast.LENGTH_SHORT).show();
					return;
				}

				//Check password
				inputText = passwordEdit.getText().toString().trim();
				if ((inputText.equals(null)) || (inputText.trim().length() == 0)){
					Toast.makeText(this, getResources().getString(R.string.password) + " >> " +
							getResources().getString(R.string.no_data)+"!!!", Toast.LENGTH_SHORT).show();
					return;
				}
				else{
					//Encrypt password
					inputText = crypto.encryptLegacy(inputText);

					//Get pass from table
					userDb.open();
					// The stored password is chosen by both the encrypted username and the login
					// mode, then compared as encrypted text.
					storedValue = userDb.getPassword(username, loginMode);
					userDb.close();

					if (!inputText.equals(storedValue)){
						Toast.makeText(this, getResources().getString(R.string.password) + " >> " +
								getResources().getString(R.string.not_same)+"!!!", Toast.LENGTH_SHORT).show();
						return;
					}

				}

				//Successful login -> exit loginform
				exitScreen();

				//Go to CategoryMain activity
				Intent intent = new Intent(this, CategoryMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				break;
			// Clicks from the password field arrive here only in "PT" mode, because its listener
			// is set only then.
			case R.id.editTextPasswordToLogin:
				// The timer is paused while the pattern screen is open; onActivityResult starts it
				// again.
				stopTimer();

				Intent patternIntent = new Intent(this, PatternLockMain.class);
				patternIntent.putExtra("patternNo", 1);
				patternIntent.putExtra("patternPass1", patternPass);
				startActivityForResult(patternIntent, 1);
				//Go to PatternLockMain activity
				patternIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		timeoutSeconds 			= prefs.getInt("appOutTime", (PassDbHelper.LONG_TIMEOUT/1000));

		passwordEdit    = findViewById(R.id.editTextPasswordToLogin);
		loginButton     = findViewById(R.id.btnLogin);
		loginButton.setOnClickListener(this);

		userDb = new LoginUserStore(this);
		userDb.open();
		loginMode = userDb.getLoginType();
		userDb.close();

		// In "PT" mode the field cannot take keyboard focus, so its click opens the pattern screen
		// instead.
		if (loginMode.equals("PT")){
			passwordEdit.setFocusableInTouchMode(false);
			passwordEdit.setFocusable(false);
			passwordEdit.setOnClickListener(this);
		}

		timeoutHandler = new Handler();
		timeoutTask = new Runnable() {
			@Override
			public void run() {
				//Timeout reached -> application close
				exitScreen();
				// Ends the whole process after closing this screen.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		};

		startTimer();
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending timeout and drops the listeners so that nothing fires after
		// destruction.
		exitScreen();
		passwordEdit.setOnClickListener(null);
		loginButton.setOnClickListener(null);
		timeoutHandler.removeCallbacks(null);

		super.onDestroy();
		finish();
	}

	/**
	 * within onUserInteraction method class of Activity, stop, start timer again
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each user interaction restarts the full timeout. Removing the task first keeps a single
		// pending post.
		stopTimer();
		startTimer();
	}
}
