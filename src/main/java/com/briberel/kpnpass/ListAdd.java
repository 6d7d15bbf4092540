/*
 * Screen for adding one password record to a category. It fills the category spinner from the
 * database in the user's language. On the add button it checks the fields in a fixed order and
 * encrypts the account, password and extra secret field. It then inserts the record plus a
 * matching history row and clears the form. One Handler runs two timers: an inactivity timer that
 * ends the process and is restarted on every user interaction, and a shorter timer that re-masks
 * the secret fields some time after the show switch reveals them.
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

/**
 * ListAdd class: This class is for add a new record. (Add list) information to
 * category list (by category list id)
 */
public class ListAdd extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Filled by loadCategories; the selected display name is mapped back to a category id when
	 * saving.
	 */
	private Spinner categorySpinner;
	private EditText accountInput, passwordInput, infoPassInput;
	private Switch showFlagSwitch;
	private Button addButton;
	private String defaultText = null;
	/**
	 * Shared by both timer tasks; removeCallbacks with a specific Runnable cancels only that task,
	 * so the two timers run independently.
	 */
	private Handler timeoutHandler;
	private Runnable appTimeoutTask, secretTimeoutTask;
	/**
	 * Held in seconds as read from preferences and turned into milliseconds only when posted.
	 */
	private int appTimeoutSeconds, secretTimeoutSeconds;
	/**
	 * Resolved once in onCreate and used both to list category names and to map a chosen name back
	 * to its id, so the two lookups agree.
	 */
	private String language;
	private ListDao database;

	/**
	 * Opens the database only for the read and closes it before touching the UI.
	 */
	private void loadCategories() {
		database.open();
		List<String> categories = database.getCategoryNames(language);
		database.close();

		// With no categories the spinner is left without an adapter.
		if (categories.size() <= 0) {
			return;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_list_add_item, categories);
		categorySpinner.setAdapter(adapter);
	}

	private void cancelAppTimeout() {
		timeoutHandler.removeCallbacks(appTimeoutTask);
	}

	/**
	 * Each call posts one more copy of the task, so callers cancel first; for example, a setting
	 * of 60 posts the task 60000 ms later.
	 */
	private void startAppTimeout() {
		timeoutHandler.postDelayed(appTimeoutTask, appTimeoutSeconds * 1000);
	}

	private void cancelAndFinish() {
		cancelAppTimeout();
		finish();
	}

	private void cancelSecretTimeout() {
		timeoutHandler.removeCallbacks(secretTimeoutTask);
	}

	private void startSecretTimeout() {
		timeoutHandler.postDelayed(secretTimeoutTask, secretTimeoutSeconds * 1000);
	}

	@Override
	public void onBackPressed() {
		cancelAndFinish();
		Intent back = new Intent(ListAdd.this, CategoryMain.class);
		finish();
		back.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(back);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.switchShowFlag:
			if (isChecked) {
				accountInput.setInputType(InputType.TYPE_CLASS_TEXT);
				passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
				infoPassInput.setInputType(InputType.TYPE_CLASS_TEXT);

				startSecretTimeout();
			} else {
				accountInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				infoPassInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

				cancelSecretTimeout();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnListAdd:
			PassDbHelper inputValidator = new PassDbHelper(this);
			CryptoUtils cryptoUtils = new CryptoUtils();
			EditText nameInput = findViewById(R.id.editListNameAdd);
			EditText webInput = findViewById(R.id.editListWebAdd);
			EditText mailInput = findViewById(R.id.editListMailAdd);
			EditText infoInput = findViewById(R.id.editListAddInformationAdd);
			String nameText = nameInput.getText().toString().trim();
			if (nameText.equals(defaultText) || nameText.trim().length() == 0) {
				Toast.makeText(
						ListAdd.this,
						getResources().getString(R.string.list_name) + " >> "
								+ getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT).show();
			} else if (inputValidator.validateInput(nameText).equals("0")) {
				Toast.makeText(
						ListAdd.this,
						getResources().getString(R.string.list_name) + " >> "
								+ getResources().getString(R.string.not_valid) + "!!!", Toast.LENGTH_SHORT).show();
			} else {
				database.open();
				// A result of 1 means the name is taken; the connection is closed on both branches
				// before any further work.
				int exist = database.nameExists(-1, nameText);
				if (exist == 1) {
					Toast.makeText(
							ListAdd.this,
							getResources().getString(R.string.list_name) + " >> "
									+ getResources().getString(R.string.exist) + "!!!", Toast.LENGTH_SHORT).show();
					database.close();
				} else {
					database.close();
					String webText = webInput.getText().toString().trim();
					// Web is optional, so it is rejected only when non-empty and the validator
					// returns "0".
					if (inputValidator.validateInput(webText).equals("0") && webText.trim().length() > 0) {
						Toast.makeText(
								ListAdd.this,
								getResources().getString(R.string.web) + " >> "
										+ getResources().getString(R.string.not_valid) + "!!!", Toast.LENGTH_SHORT)
								.show();
					} else {
						String mailText = mailInput.getText().toString().trim();
						// Mail is optional and is judged by isValidEmail only when something was
						// entered.
						if (!cryptoUtils.isValidEmail(mailText) && mailText.trim().length() > 0) {
							Toast.makeText(
									ListAdd.this,
									getResources().getString(R.string.email) + " >> "
											+ getResources().getString(R.string.not_valid) + "!!!", Toast.LENGTH_SHORT)
									.show();
						} else {
							String accountText = accountInput.getText().toString().trim();
							if (accountText.trim().length() == 0) {
								Toast.makeText(
										ListAdd.this,
										getResources().getString(R.string.account) + " >> "
												+ getResources().getString(R.string.no_data) + "!!!", Toast.LENGTH_SHORT)
										.show();
							} else if (inputValidator.validateInput(accountText).equals("0")) {
								Toast.makeText(
										ListAdd.this,
										getResources().getString(R.string.account) + " >> "
												+ getResources().getString(R.string.not_valid) + "!!!",
										Toast.LENGTH_SHORT).show();
							} else {
								String passText = passwordInput.getText().toString().trim();
								if (passText.trim().length() == 0) {
									Toast.makeText(
											ListAdd.this,
											getResources().getString(R.string.password) + " >> "
													+ getResources().getString(R.string.no_data) + "!!!",
											Toast.LENGTH_SHORT).show();
								} else if (inputValidator.validateInput(passText).equals("0")) {
									Toast.makeText(
											ListAdd.this,
											getResources().getString(R.string.password) + " >> "
													+ getResources().getString(R.string.not_valid) + "!!!",
											Toast.LENGTH_SHORT).show();
								} else {
									// Taken as typed (trimmed) and encrypted even when empty.
									String infoPassText = infoPassInput.getText().toString().trim();

									String infoText = infoInput.getText().toString().trim();
									if (inputValidator.validateInput(infoText).equals("0") && infoText.trim().length() > 0) {
										Toast.makeText(
												ListAdd.this,
												getResources().getString(R.string.information) + " >> "
														+ getResources().getString(R.string.not_valid) + "!!!",
												Toast.LENGTH_SHORT).show();
									} else {
										// The category id is looked up by the displayed name in
										// the same language used to fill the spinner.
										String category = categorySpinner.getSelectedItem().toString();
										database.open();
										Integer id = database.getCategoryId(language, category);
										database.close();
										// Timestamp in year-month-day, 24-hour-with-seconds form,
										// formatted with the locale from cryptoUtils; the same
										// value goes to both the record and its history row.
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
												cryptoUtils.getDefaultLocale());
										Date date = new Date();
										String currentTime = sdf.format(date);
										// All three secret fields are encrypted before any is
										// checked. A result of "?" counts as failure, and failures
										// are reported in the order account, password, then extra
										// secret field. Name, web, mail and information are stored
										// unencrypted.
										String enAccountText = cryptoUtils.encryptField(accountText),
												enPassText = cryptoUtils.encryptField(passText),
												enInfoPassText = cryptoUtils.encryptField(infoPassText);
										if (enAccountText.equals("?")) {
											Toast.makeText(
													ListAdd.this,
													getResources().getString(R.string.account)
															+ " >> "
															+ (getResources().getString(R.string.encrypyt) + " ")
															+ getResources().getString(R.string.error) + "!!!",
													Toast.LENGTH_SHORT).show();
										} else if (enPassText.equals("?")) {
											Toast.makeText(
													ListAdd.this,
													getResources().getString(R.string.password)
															+ " >> "
															+ (getResources().getString(R.string.encrypyt) + " ")
															+ getResources().getString(R.string.error) + "!!!",
													Toast.LENGTH_SHORT).show();
										} else if (enInfoPassText.equals("?")) {
											Toast.makeText(
													ListAdd.this,
													getResources().getString(R.string.information_pass)
															+ " >> "
															+ (getResources().getString(R.string.encrypyt) + " ")
															+ getResources().getString(R.string.error) + "!!!",
													Toast.LENGTH_SHORT).show();
										} else {
											database.open();
											// A returned row id above zero counts as success;
											// anything else shows the failure toast.
											long listID = database.insertList(id, nameText, webText, mailText,
													enAccountText, enPassText, enInfoPassText, infoText, currentTime);
											if (listID > 0) {
												Toast.makeText(
														ListAdd.this,
														getResources().getString(R.string.add_record)
																+ " >> "
																+ getResources().getString(R.string.success) + "!!!",
														Toast.LENGTH_SHORT).show();
												// Links the history row to the new record through
												// the row id, converted via its decimal text; an id
												// beyond the int range would make parseInt throw
												// NumberFormatException.
												database.insertHistory(Integer.parseInt(String.valueOf(listID)), id,
														enAccountText, enPassText, enInfoPassText, infoText, currentTime);
												database.close();
												// The form is cleared only after a successful
												// insert, and the spinner keeps its selection for
												// the next entry.
												nameInput.setText("");
												webInput.setText("");
												mailInput.setText("");
												accountInput.setText("");
												passwordInput.setText("");
												infoInput.setText("");
												infoPassInput.setText("");
											} else {
												Toast.makeText(
														ListAdd.this,
														getResources().getString(R.string.add_record)
																+ " >> "
																+ getResources().getString(R.string.unsuccess) + "!!!",
														Toast.LENGTH_SHORT).show();
												database.close();
											}
										}
									}
								}
							}
						}
					}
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
		setContentView(R.layout.list_add);
		categorySpinner = findViewById(R.id.spCategoryListAdd);
		accountInput = findViewById(R.id.editListAccountAdd);
		passwordInput = findViewById(R.id.editListPassAdd);
		infoPassInput = findViewById(R.id.editListAddInformationPassAdd);
		showFlagSwitch = findViewById(R.id.switchShowFlag);

		addButton = findViewById(R.id.btnListAdd);
		addButton.setOnClickListener(this);
		showFlagSwitch.setOnCheckedChangeListener(this);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The defaults are milliseconds divided by 1000 so that both stored and default values are
		// in seconds.
		appTimeoutSeconds = preferences.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT / 1000);
		secretTimeoutSeconds = preferences.getInt("secretOutTime", PassDbHelper.SHORT_TIMEOUT / 1000);

		LoginUserStore userStore = new LoginUserStore(this);
		userStore.open();
		language = userStore.resolveLanguage();
		userStore.close();

		database = new ListDao(this);
		loadCategories();

		timeoutHandler = new Handler();
		appTimeoutTask = new Runnable() {
			@Override
			public void run() {
				// Ends the whole app process, not just this screen, once the user has been idle
				// for the full window.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		};
		startAppTimeout();

		secretTimeoutTask = new Runnable() {
			@Override
			public void run() {
				// Unchecking the switch also triggers onCheckedChanged, which masks the fields and
				// cancels this task; the explicit masking below applies the same state directly.
				showFlagSwitch.setChecked(false);
				accountInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				infoPassInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

				cancelSecretTimeout();
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
		cancelAndFinish();
		cancelSecretTimeout();
		timeoutHandler.removeCallbacks(null);
		addButton.removeCallbacks(null);
		addButton.setOnClickListener(null);
		showFlagSwitch.removeCallbacks(null);
		showFlagSwitch.setOnClickListener(null);
		categorySpinner.removeCallbacks(null);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		cancelAppTimeout();

		startAppTimeout();
	}
}
