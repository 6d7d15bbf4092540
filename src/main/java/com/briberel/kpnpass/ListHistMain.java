/*
 * Shows the change history of one list, chosen by the listID extra, and returns to ListMain on
 * back. onCreate reads the timeout setting and the id, calls loadHistory once, and starts an
 * inactivity timer that kills the process. Each user interaction restarts the timer.
 */
package com.briberel.kpnpass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.widget.ListView;

import java.util.ArrayList;

public class ListHistMain extends AppCompatActivity {

    private Integer listId;
    private Handler timerHandler;
    private Runnable timeoutTask;
    private int timeoutSeconds;

    /**
     * Decrypts key 0 of each history row with decryptField and pairs it with key 1 in a
     * HistoryItem. When there are no rows, no adapter is set and the ListView stays empty.
     */
    private void loadHistory() {
        // Чтение языка
        LoginUserStore dbUser = new LoginUserStore(this);
        dbUser.open();
        String language = dbUser.resolveLanguage();
        dbUser.close();
        CryptoUtils crypto = new CryptoUtils();
        // Создание списка
        ImportListStore dbHelper = new ImportListStore(this);
        dbHelper.open();
        ArrayList<SparseArray<String>> list =
                dbHelper.getListHistory(language, listId.intValue());
        dbHelper.close();
        ArrayList<HistoryItem> historyItems;
        if (list.size() > 0) {
            historyItems = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                historyItems.add(new HistoryItem(crypto.decryptField(list.get(i).get(0)), list.get(i).get(1)));
            }
            // Формируем адаптер
            HistoryAdapter historyAdapter = new HistoryAdapter(this, historyItems);
            // Формируем список
            ListView lvData = findViewById(R.id.listHistViewMaterial);
            // Связываем список с адаптером
            lvData.setAdapter(historyAdapter);
        }
        // The rows have already been copied into HistoryItem objects, so the raw list is no longer
        // needed.
        list.clear();
    }

    private void stopTimer() {
        timerHandler.removeCallbacks(timeoutTask);
    }

    private void startTimer() {
        // With timeoutSeconds at 60, the kill runs 60000 ms after the last interaction.
        timerHandler.postDelayed(timeoutTask, timeoutSeconds * 1000);
    }

    private void stopAndFinish() {
        stopTimer();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Возвращаемся на страницу списка
        stopAndFinish();
        Intent intent = new Intent(ListHistMain.this, ListMain.class);
        // listId is passed back so that ListMain reopens the same list. It is -1 when the extra
        // was missing.
        intent.putExtra("listID", listId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_hist_main);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        timeoutSeconds = prefs.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT.intValue() / 1000);
        Intent intent = getIntent();
        // -1 when the extra is absent, and loadHistory then queries the history with -1.
        listId = intent.getIntExtra("listID", -1);
        loadHistory();
        // Таймер завершения приложения по неактивности
        timerHandler = new Handler();
        timeoutTask = new Runnable() {
            public void run() {
                // Unlike in ListExport, the process is killed without calling finish first.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        };
        startTimer();
    }

    @Override
    protected void onDestroy() {
        stopAndFinish();
        timerHandler.removeCallbacks(null);
        super.onDestroy();
        finish();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // stopTimer removes the pending kill before a new one is posted, so only one stays
        // scheduled.
        stopTimer();
        startTimer();
    }

}
