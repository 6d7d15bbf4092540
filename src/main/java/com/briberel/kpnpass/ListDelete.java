/*
 * Confirmation screen that deletes one list record. onCreate takes the record id and name from the
 * launching Intent, shows the name and starts an inactivity timer that ends the process; each user
 * interaction restarts it. Pressing delete removes the record through ListDao, reports the outcome
 * and, like back, reopens CategoryMain as a fresh task.
 */
package com.briberel.kpnpass;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * ListDelete class: This class is for delete list information by list id
 */
public class ListDelete extends Activity implements View.OnClickListener {
	private Button deleteButton;
	/**
	 * listId is -1 when the launching Intent carries no "listID" extra.
	 */
	private int listId, appTimeoutSeconds;
	private Handler timeoutHandler;
	private Runnable timeoutTask;

	private void cancelTimeout() {
		timeoutHandler.removeCallbacks(timeoutTask);
	}

	private void startTimeout() {
		timeoutHandler.postDelayed(timeoutTask, appTimeoutSeconds * 1000);
	}

	private void cancelAndFinish() {
		cancelTimeout();
		finish();
	}

	@Override
	public void onBackPressed() {
		cancelAndFinish();
		Intent back = new Intent(ListDelete.this, CategoryMain.class);
		// NEW_TASK with CLEAR_TASK makes CategoryMain replace the existing back stack.
		back.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(back);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnListDelete:
			ListDao database = new ListDao(ListDelete.this);
			database.open();
			int del = database.deleteList(listId);
			database.close();
			// A non-zero result from deleteList is reported as success and zero as failure.
			if (del != 0) {
				Toast.makeText(
						ListDelete.this,
						getResources().getString(R.string.list_name) + " >> "
								+ getResources().getString(R.string.delete) + " "
								+ getResources().getString(R.string.success) + "!!!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						ListDelete.this,
						getResources().getString(R.string.list_name) + " >> "
								+ getResources().getString(R.string.delete) + " "
								+ getResources().getString(R.string.unsuccess) + "!!!", Toast.LENGTH_SHORT).show();
			}

			// The screen returns to CategoryMain whether or not the delete succeeded.
			cancelAndFinish();
			Intent back = new Intent(ListDelete.this, CategoryMain.class);
			back.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(back);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_delete);
		Intent intent = getIntent();
		listId = intent.getIntExtra("listID", -1);
		String listNameText = intent.getStringExtra("listName");

		TextView listNameView = findViewById(R.id.txtListNameDelete);
		listNameView.setText(listNameText);

		deleteButton = findViewById(R.id.btnListDelete);
		deleteButton.setOnClickListener(this);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Read in seconds, with the millisecond default divided by 1000; startTimeout multiplies
		// it back, so 60 becomes 60000 ms.
		appTimeoutSeconds = preferences.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT / 1000);

		timeoutHandler = new Handler();
		timeoutTask = new Runnable() {
			@Override
			public void run() {
				// Ends the whole app process once the idle window passes without interaction.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		};
		startTimeout();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelAndFinish();
		finish();
		timeoutHandler.removeCallbacks(null);
		deleteButton.setOnClickListener(null);
		deleteButton.removeCallbacks(null);
	}

	@Override
	public void onUserInteraction() {
		// Every interaction cancels the pending task before posting a new one, so only one copy is
		// ever queued.
		super.onUserInteraction();

		cancelTimeout();

		startTimeout();
	}
}
