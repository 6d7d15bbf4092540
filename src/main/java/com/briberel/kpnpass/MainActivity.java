package com.briberel.kpnpass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.google.android.vending.licensing.a_2;

/**
 * Main Activity class for a clicking buttons screen
 * 
 */
public class MainActivity extends Activity implements DialogInterface.OnClickListener, View.OnClickListener {

	/* Start of license elements */
	private com.google.android.vending.licensing.d licenseChecker;
	private com.google.android.vending.licensing.e licenseCallback;
	private Handler licenseHandler;
	
	private int licenseStatus;
	
	// Salt for the license obfuscator; replace with the app's own random bytes
	private static final byte[] obfuscatorSalt = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	/* End of license elements */

	private Button loginButton;
	private Button signupButton;
	private Button rememberButton;

	/* Start of license element functions */
	/**
     * Starts the license check while showing a progress indicator.
     */
	private void checkLicense() {

		// Show progress indicator while the check runs
		setProgressBarIndeterminateVisibility(true);
		licenseChecker.a(licenseCallback);
	}

	/**
     * Shows a dialog that lets the user buy the app, exit,
     * or check the license again.
     */
	private void showUnlicensedDialog() {
		new AlertDialog.Builder(this, R.style.kpnTheme)
			.setTitle(getResources().getString(R.string.unlicence_app))
			.setMessage(getResources().getString(R.string.unlicence_desc))
			.setPositiveButton(getResources().getString(R.string.buy), this)
			.setNegativeButton(getResources().getString(R.string.exit), this)
			.setNeutralButton(getResources().getString(R.string.recheck), this)
			.setCancelable(false)
			.create()
			.show();
	}
	private class LicenseCallback implements com.google.android.vending.licensing.e {
		@Override
		public void a(int reason) {
			if(!isFinishing()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				final SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("appLicence", 1);
				edit.apply();
			}
		}

		@Override
		public void b(int reason) {
			if(!isFinishing()) {
				showUnlicensedDialog();
			}
		}

		@Override
		public void c(int errorCode) {
			showUnlicensedDialog();
		}
	}
	/* End of license element functions */
	
	@Override
	public void onBackPressed() {
		//Close the application completely
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE: //Buy app button
				//Let's go to market so the user can purchase the app!
				startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
				android.support.v4.app.ActivityCompat.finishAffinity(this);
				finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE: //Exit button
				//Exit all running activities
				finish();
				moveTaskToBack(true);
				android.os.Process.killProcess(android.os.Process.myPid()); 
				System.exit(1);
				android.support.v4.app.ActivityCompat.finishAffinity(this);
				break;
			case DialogInterface.BUTTON_NEUTRAL: //Re check license
				//Recheck license
				checkLicense();
				break;
			}
	}

	@Override
	public void onClick(View v){
		switch (v.getId()){
			case R.id.btnLogin:
				finish();
				Intent loginIntent = new Intent(this, Login.class);
				// Without NO_HISTORY, which would keep Login from getting its results.
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(loginIntent);
				break;
			case R.id.btnRemember:
				finish();
				Intent rememberIntent = new Intent(this, Remember.class);
				// Without NO_HISTORY, which would keep Remember from getting its results.
				rememberIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(rememberIntent);
				break;
			case R.id.btnSignup:
				finish();
				Intent signupIntent = new Intent(this, Signup.class);
				// Without NO_HISTORY, which would keep Signup from getting its results.
				signupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(signupIntent);
				break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		/* Start of license verify */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		licenseStatus 			= prefs.getInt("appLicence", -1);

		if (licenseStatus == -1) {
			// Set up the license check objects
			final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			licenseHandler = new Handler();
			licenseCallback = new LicenseCallback();
			licenseChecker = new com.google.android.vending.licensing.d(
				this, 
				new com.google.android.vending.licensing.l(
					this, 
					new a_2(
						obfuscatorSalt, 
						getPackageName(), 
						deviceId)
				),
				"BASE64_PUBLIC_KEY_PLACEHOLDER"
			);
			// Check the LVL policy
			checkLicense();
		}
		/* End of license verify */
		
		loginButton = findViewById(R.id.btnLogin);
		loginButton.setOnClickListener(this);
		rememberButton = findViewById(R.id.btnRemember);
		rememberButton.setOnClickListener(this);
		signupButton = findViewById(R.id.btnSignup);
		signupButton.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		if(licenseChecker != null) {
			licenseChecker.a();
			licenseHandler.removeCallbacks(null);
		}
		loginButton.setOnClickListener(null);
		signupButton.setOnClickListener(null);
		rememberButton.setOnClickListener(null);

		super.onDestroy();
		finish();
	}
	

}
