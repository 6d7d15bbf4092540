/*
 * Edits one stored password-list entry, chosen by the "listID" intent extra. onCreate fills the
 * category spinner, then loadRecord fills the fields, decrypting the account, password and
 * info-pass columns and keeping the loaded values in the saved* fields. On the modify button,
 * onClick checks the fields in turn and stops at the first failure with a toast. It then encrypts
 * the three secret fields and writes the row only if some value differs from the saved copy,
 * adding a history row when the password changed. Two timers share one Handler: an app timeout
 * that kills the process and restarts on every user interaction, and a shorter one that masks the
 * secrets again after they are shown.
 */
package com.briberel.kpnpass;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ListModify extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private CryptoUtils crypto;
	private String language;
	/**
	 * Holds the record's column 11 from loadRecord. onClick replaces it with the current time in
	 * "yyyy-MM-dd HH:mm:ss" form before writing the update.
	 */
	private String lastModified;

	private ListDao listDb;
	private ImportListStore recordDb;

	private Spinner categorySpinner;
	private Button modifyButton;
	private Switch showFlagSwitch;

	private EditText listNameEdit;
	private EditText webEdit;
	private EditText mailEdit;
	private EditText accountEdit;
	private EditText passwordEdit;
	private EditText infoPassEdit;
	private EditText infoEdit;

	/**
	 * Read from the "listID" extra, or -1 when the extra is absent. It is used both for the update
	 * and for the extra sent back to ListMain.
	 */
	private int listId;
	/**
	 * Both timeouts are kept in seconds and turned into milliseconds only when posted to the
	 * Handler.
	 */
	private int appTimeoutSeconds;
	private int secretTimeoutSeconds;
	private Handler timeoutHandler;
	private Runnable appTimeoutTask;
	private Runnable secretTimeoutTask;

	/**
	 * Snapshot of what loadRecord put on screen, with the secrets in plaintext. onClick compares
	 * the trimmed inputs against these values to decide whether an update is needed at all.
	 */
	private String savedCategory;
	private String savedName;
	private String savedAccount;
	private String savedPassword;
	private String savedInfoPass;
	private String savedWeb;
	private String savedMail;
	private String savedInfo;

	/**
	 * Category value load from table 
	 */
	private void loadCategories(){
		// The DAO is opened only for this one query and closed right after it; the other database
		// calls in this class follow the same pattern.
		listDb.open();
		List<String> labels = listDb.getCategoryNamesExceptAll(language);
		listDb.close();

		// An adapter is set only when at least one category name comes back, so with no categories
		// the spinner keeps no adapter.
		if ((labels.size()) > 0){
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.spinner_list_add_item,labels);
			categorySpinner.setAdapter(dataAdapter);
		}
	}

	/**
	 * Get value from table and set it to UI 
	 */
	private void loadRecord(){
		recordDb.open();
		// The row comes back as a list of column strings. The indices used here are 2 name, 3
		// category, 5 web, 6 mail, 7 account, 8 password, 9 info pass, 10 info and 11
		// last-modified; 7, 8 and 9 are encrypted.
		List<String> val = recordDb.getListValues(language,listId);
		recordDb.close();
		if ((val.size()) > 0){
			if ((val.get(3)).length() > 0) {
				// Selects the spinner item matching the stored category name, which only works
				// because loadCategories has already set the adapter.
				categorySpinner.setSelection(crypto.findSpinnerPosition(categorySpinner,val.get(3)));
				savedCategory = val.get(3);
			}
			if ((val.get(11)).length() > 0) {
				lastModified = val.get(11);
			}
			// An empty encrypted column gives "" instead of being decrypted, so the saved copy is
			// still a string that onClick can compare.
			String acc = "";
			if ((val.get(7)).length() > 0) {
				acc = crypto.decryptField(val.get(7));
			}
			savedAccount = acc;
			String pass = "";
			if ((val.get(8)).length() > 0) {
				pass = crypto.decryptField(val.get(8));
			}
			savedPassword = pass;
			String infoPass = "";
			if ((val.get(9)).length() > 0) {
				infoPass = crypto.decryptField(val.get(9));
			}
			savedInfoPass = infoPass;
			listNameEdit.setText(val.get(2));
			webEdit.setText(val.get(5));
			mailEdit.setText(val.get(6));
			accountEdit.setText(acc);
			passwordEdit.setText(pass);
			infoEdit.setText(val.get(10));
			infoPassEdit.setText(infoPass);
			savedName   = val.get(2);
			savedWeb    = val.get(5);
			savedMail   = val.get(6);
			savedInfo   = val.get(10);
		}
		val.clear();
	}

	private void stopAppTimer() {
		timeoutHandler.removeCallbacks(appTimeoutTask);
	}
	private void startAppTimer() {
		// Delay in milliseconds, for example a preference of 60 seconds posts appTimeoutTask 60000
		// ms ahead.
		timeoutHandler.postDelayed(appTimeoutTask, (appTimeoutSeconds *1000));
	}
	private void exitScreen(){
		// Removing the pending app timeout before finishing keeps the kill task from running after
		// this screen is gone.
		stopAppTimer();
		finish();
	}
	private void stopSecretTimer() {
		timeoutHandler.removeCallbacks(secretTimeoutTask);
	}
	private void startSecretTimer() {
		timeoutHandler.postDelayed(secretTimeoutTask, (secretTimeoutSeconds *1000));
	}

	@Override
	public void onBackPressed() {
		// Returns to ListMain with the same list id, clearing the task so this screen is not left
		// on the back stack. onClick also calls this after a successful update.
		exitScreen();

		Intent intent = new Intent(this, ListMain.class);
		intent.putExtra("listID", listId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the show switch is handled. Checking it switches the three secret fields to plain
		// text and starts the secret timer; unchecking masks them again and cancels that timer.
		switch (buttonView.getId()) {        
			case R.id.switchShowFlag:
				if (isChecked){
					//show secret
					accountEdit.setInputType(InputType.TYPE_CLASS_TEXT);
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
					infoPassEdit.setInputType(InputType.TYPE_CLASS_TEXT);
					startSecretTimer();
				}
				else{
					accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					infoPassEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					stopSecretTimer();
				}
				break;
		}
	}

	@Override
	public void onClick(View v){
		String name, webText, mailText, accountText, passText, infoPassText, infoText, category;

		// The three secret EditTexts are also registered for clicks in onCreate, but their ids
		// fall to the default branch, so only the modify button acts here.
		switch (v.getId()){
			case R.id.btnListModify:
				// validateInput returning "0" is treated as invalid input everywhere below.
				PassDbHelper inputValidator = new PassDbHelper(this);

				//Check list name
				name = listNameEdit.getText().toString().trim();
				// The list name is required, must pass validateInput, and must not already be
				// used.
				if ((name.equals(null)) || (name.trim().length() == 0)){
					Toast.makeText(this, getResources().getString(R.string.list_name) + " >> " +
							getResources().getString(R.string.no_data)+"!!!", Toast.LENGTH_SHORT).show();
					return;
				}
				else { //Check valid

					if (inputValidator.validateInput(name).equals("0")){
						Toast.makeText(this, getResources().getString(R.string.list_name) + " >> " +
								getResources().getString(R.string.not_valid)+"!!!", Toast.LENGTH_SHORT).show();
						return;
					}

					//Check list name exists
					listDb.open();
					// A result of 1 from nameExists, called with this record's id and the new
					// name, rejects the edit. The DAO is closed on both branches before going on.
					if (listDb.nameExists(listId, name) == 1){
						Toast.makeText(this, getResources().getString(R.string.list_name) + " >> " +
								getResources().getString(R.string.exist)+"!!!", Toast.LENGTH_SHORT).show();
						listDb.close();
						return;
					}
					else{
						listDb.close();
					}

				}

				//Check Web
				webText = webEdit.getText().toString().trim();
				// The web field is optional: an invalid result is reported only when the text is
				// not empty, so "" always passes.
				if (inputValidator.validateInput(webText).equals("0") && webText.trim().length() > 0){
					Toast.makeText(this, getResources().getString(R.string.web) + " >> " +
							getResources().getString(R.string.not_valid)+"!!!", Toast.LENGTH_SHORT).show();
					return;
				}

				//Check mail
				mailText = mailEdit.getText().toString().trim();
				// The mail field is optional as well, checked with isValidEmail only when it is
				// not empty.
				if (!crypto.isValidEmail(mailText) && (mailText.trim().length() > 0)) {  
					Toast.makeText(this, getResources().getString(R.string.email) + " >> " +
							getResources().getString(R.string.not_valid)+"!!!", Toast.LENGTH_SHORT).show();
					return;
				}

				//Check account
				accountText = accountEdit.getText().toString().trim();
				// Unlike web and mail, the account and password fields are required and must also
				// pass validateInput.
				if ((accountText.trim().length()) == 0){
					Toast.makeText(this, getResources().getString(R.string.account) + " >> " +
							getResources().getString(R.string.no_data)+"!!!", Toast.LENGTH_SHORT).show();
					return;
				}else{
					//Check valid
					if (inputValidator.validateInput(accountText).equals("0")){
						Toast.makeText(this, getResources().getString(R.string.account) + " >> " +
								getResources().getString(R.string.not_valid)+"!!!", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				//Check pass
				passText = passwordEdit.getText().toString().trim();
				if ((passText.trim().length()) == 0){
					Toast.makeText(this, getResources().getString(R.string.password) + " >> " +
							getResources().getString(R.string.no_data)+"!!!", Toast.LENGTH_SHORT).show();
					return;
				}else{
					if (inputValidator.validateInput(passText).equals("0")){
						Toast.makeText(this, getResources().getString(R.string.password) + " >> " +
								getResources().getString(R.string.not_valid)+"!!!", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				//Get info pass
				infoPassText = infoPassEdit.getText().toString().trim();
				//Check information
				infoText = infoEdit.getText().toString().trim();
				// The info pass text above is taken as it is, with no emptiness or validity check.
				// The info field follows the optional rule used for web.
				if (inputValidator.validateInput(infoText).equals("0") && infoText.trim().length() > 0){
					Toast.makeText(this, getResources().getString(R.string.information) + " >> " +
							getResources().getString(R.string.not_valid)+"!!!", Toast.LENGTH_SHORT).show();
					return;
				}

				// The category is taken from the spinner's selected text and mapped to its id for
				// the current language.
				category    = categorySpinner.getSelectedItem().toString();

				listDb.open();
				Integer categoryId = listDb.getCategoryId(language, category);
				listDb.close();

				//Get current date time
				lastModified = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", crypto.getDefaultLocale())).format(new Date());

				//Encrypt
				String acc = crypto.encryptField(accountText);
				String pass = crypto.encryptField(passText);
				String infoPass = crypto.encryptField(infoPassText);
				// encryptField returning "?" marks a failure. All three fields are encrypted
				// first, then the first failure in the order account, password, info pass is
				// reported and nothing is saved.
				if (acc.equals("?")){
					Toast.makeText(this, getResources().getString(R.string.account) + " >> " +
							getResources().getString(R.string.encrypyt) +" "+
							getResources().getString(R.string.error)+"!!!", Toast.LENGTH_SHORT).show();
					return;
				}
				if (pass.equals("?")){
					Toast.makeText(this, getResources().getString(R.string.password) + " >> " +
							getResources().getString(R.string.encrypyt) + " " +
							getResources().getString(R.string.error)+"!!!", Toast.LENGTH_SHORT).show();
					return;
				}
				if (infoPass.equals("?")){
					Toast.makeText(this, getResources().getString(R.string.information_pass) + " >> " +
							getResources().getString(R.string.encrypyt) + " " +
							getResources().getString(R.string.error)+"!!!", Toast.LENGTH_SHORT).show();
					return;
				}

				//Update only when something was modified
				if (!savedCategory.equals(category) || !savedAccount.equals(accountText) ||
						!savedPassword.equals(passText) || !savedInfoPass.equals(infoPassText) ||
						!savedName.equals(name)  || !savedWeb.equals(webText) ||
						!savedMail.equals(mailText)     || !savedInfo.equals(infoText)){

					// This branch runs only when some value changed. If nothing changed, there is
					// no toast and the screen stays open.
					listDb.open();
					if (listDb.updateList(listId, categoryId, name, webText, mailText, acc, pass, infoPass, infoText, lastModified) > 0){
						//If password modified, update the password record as well
						if (!savedPassword.equals(passText)){
							// The history row gets the new encrypted values and the same timestamp
							// as the update, and is written only when the plaintext password
							// differs from the loaded one.
							listDb.insertHistory(listId, categoryId, acc, pass, infoPass, infoText, lastModified);
						}
						listDb.close();
						Toast.makeText(this, getResources().getString(R.string.modify_record) + " >> " +
								getResources().getString(R.string.success)+"!!!",Toast.LENGTH_SHORT).show();
						// After a successful update the screen leaves through the same path as the
						// back key.
						onBackPressed();
					}
					else{
						Toast.makeText(this, getResources().getString(R.string.modify_record) + " >> " +
								getResources().getString(R.string.unsuccess)+"!!!",Toast.LENGTH_SHORT).show();
						// On a failed update the screen stays open with its inputs kept.
						listDb.close();
					}
				}

				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_modify);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences hold seconds, so the PassDbHelper defaults are divided by 1000, which means
		// those constants are in milliseconds.
		appTimeoutSeconds		= prefs.getInt("appOutTime", (PassDbHelper.LONG_TIMEOUT/1000));
		secretTimeoutSeconds	= prefs.getInt("secretOutTime", (PassDbHelper.SHORT_TIMEOUT/1000));

		// get passed list id
		listId = getIntent().getIntExtra("listID",-1);

		categorySpinner			= findViewById(R.id.spCategoryListModify);
		listNameEdit			= findViewById(R.id.editListNameModify);
		webEdit	    			= findViewById(R.id.editListWebModify);
		mailEdit  				= findViewById(R.id.editListMailModify);
		accountEdit	    		= findViewById(R.id.editListAccountModify);
		passwordEdit	    	= findViewById(R.id.editListPassModify);
		infoPassEdit	    	= findViewById(R.id.editListAddInformationPassModify);
		infoEdit           		= findViewById(R.id.editListAddInformationModify);
		showFlagSwitch			= findViewById(R.id.switchShowFlag);
		modifyButton			= findViewById(R.id.btnListModify);

		modifyButton.setOnClickListener(this);

		// crypto and language must be set before loadCategories and loadRecord, since both queries
		// are keyed by language and loadRecord decrypts.
		crypto = new CryptoUtils();

		//Get the language from the login table
		LoginUserStore userDb   = new LoginUserStore(this);
		userDb.open();
		language = userDb.resolveLanguage();
		userDb.close();

		recordDb = new ImportListStore(this);
		listDb	 = new ListDao(this);
		showFlagSwitch.setOnCheckedChangeListener(this);
		accountEdit.setOnClickListener(this);
		passwordEdit.setOnClickListener(this);
		infoPassEdit.setOnClickListener(this);

		loadCategories();
		// loadRecord must run after loadCategories so that the saved category can be selected in
		// an already filled spinner.
		loadRecord();

		timeoutHandler = new Handler();
		appTimeoutTask = new Runnable() {
			@Override
			public void run() {
				//Timeout reached -> application close
				android.os.Process.killProcess(android.os.Process.myPid());
				// killProcess ends the whole application process, not just this activity.
				System.exit(1);
			}
		};

		startAppTimer();

		secretTimeoutTask = new Runnable() {
			@Override
			public void run() {
				//Timeout reached -> secret hidden
				showFlagSwitch.setChecked(false);
				accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				infoPassEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				stopSecretTimer();
			}
		};

	}

	@Override
	protected void onDestroy() {
		// Cancels both timers so that neither task runs after this activity is destroyed, then
		// detaches the adapter and listeners.
		exitScreen();
		stopSecretTimer();
		timeoutHandler.removeCallbacks(null);

		categorySpinner.setAdapter(null);
		modifyButton.setOnClickListener(null);
		modifyButton.removeCallbacks(null);
		showFlagSwitch.removeCallbacks(null);
		showFlagSwitch.setOnClickListener(null);
		accountEdit.setOnClickListener(null);
		accountEdit.removeCallbacks(null);
		passwordEdit.setOnClickListener(null);
		passwordEdit.removeCallbacks(null);
		infoPassEdit.setOnClickListener(null);
		infoPassEdit.removeCallbacks(null);

		super.onDestroy();
		finish();
	}

	/**
	 * within onUserInteraction method class of Activity, stop, start timer again
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch or key press pushes the app timeout back to its full length. Removing the
		// task first keeps two posts from being queued.
		stopAppTimer();
		startAppTimer();
	}

}
