/*
 * Exports the stored lists for the user's language to a semicolon-separated text file. onCreate
 * binds the checkboxes, radio buttons and fields, reads the cipher key, IV and language from
 * LoginUserStore, and starts an inactivity timer that each user interaction restarts. The export
 * button runs buildCsv, which reads the lists through ImportListStore and writes only the checked
 * columns. Account and password columns go through exportValue. onClick then settles the file name
 * and folder and passes the text to writeFile. The browse button opens FilePicker, and
 * onActivityResult splits the picked path into the name and folder fields.
 */
package com.briberel.kpnpass;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is its own click and checked-change listener. onClick dispatches on the view id,
 * and onCheckedChanged acts only when the changed button is selectAllBox.
 */
public class ListExport extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Created once in onCreate. It is used for value conversion in exportValue and for the locale,
     * date, storage and name helpers in onClick.
     */
    private CryptoUtils crypto;
    /**
     * Resolved in onCreate from LoginUserStore, and used only to pick which lists buildCsv reads.
     */
    private String language;
    /**
     * cipherKey and cipherIv are read in onCreate and used only by exportValue when neither radio
     * button is checked.
     */
    private String cipherKey;
    private String cipherIv;
    /**
     * Only constructed in onCreate. buildCsv opens it for a single read and closes it again, so no
     * connection is held between exports.
     */
    private ImportListStore dbHelper;

    private CheckBox selectAllBox;
    private CheckBox categoryBox;
    private CheckBox listNameBox;
    private CheckBox webBox;
    private CheckBox mailBox;
    private CheckBox accountBox;
    private CheckBox passBox;
    private CheckBox infoPassBox;
    private CheckBox infoBox;
    private CheckBox creationDateBox;
    private RadioButton normalRadio;
    private RadioButton secretRadio;
    private EditText filePathEdit;
    private EditText folderEdit;
    private Button exportButton;
    private Button browseButton;
    private Handler timerHandler;
    /**
     * Finishes the activity and kills the process when it fires. onUserInteraction removes it and
     * posts it again.
     */
    private Runnable timeoutTask;
    /**
     * Countdown length in seconds. startTimer multiplies it by 1000 for postDelayed, so 60
     * schedules the task 60000 ms ahead.
     */
    private int timeoutSeconds;

    /**
     * Converts one stored encrypted value into the exported form. With normalRadio checked it is
     * plain text; with secretRadio checked it is decrypted and then passed through encryptPayload;
     * with neither checked it is decrypted and encrypted again with the user's cipherKey and
     * cipherIv. Only the account, password and info-password columns come through here.
     */
    private String exportValue(String value) {
        // Определяем как расшифровывать в зависимости от выбранного радиобаттона
        if (normalRadio.isChecked()) {
            return crypto.decryptField(value);
        } else if (secretRadio.isChecked()) {
            String step1 = crypto.decryptField(value);
            return crypto.encryptPayload(step1);
        } else {
            String step1 = crypto.decryptField(value);
            return crypto.encryptWithUserKey(step1, cipherKey, cipherIv);
        }
    }

    /**
     * A value holding ';' or '"' goes in double quotes, each '"' doubled, so that ListImport reads
     * it back as one cell. Other values, line breaks and all, are written as they are.
     */
    private String quoteCell(String value) {
        if (value.contains(";") || value.contains("\"")) {
            // For 5;6 the result is "5;6" with the quotes added. For a"b it is "a""b", with the
            // inner quote doubled.
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * Returns an empty builder when there are no lists, and onClick reads that as no data.
     * Otherwise it returns a header row plus one row per list. Every cell, the last one included,
     * ends in ';', and every row ends in a newline. With only category and name checked, the
     * header is CATEGORY_NAME;NAME; and a row might be Work;Mail;.
     */
    private StringBuilder buildCsv() {
        // Создание списка
        dbHelper.open();
        // The store is closed right after this read, so the loop below works only on the returned
        // list.
        ArrayList<SparseArray<String>> list = dbHelper.getListsByLanguage(language);
        dbHelper.close();
        // Формируем строку заголовков в зависимости от выбора
        StringBuilder text = new StringBuilder();
        // With no rows even the header is skipped. If rows exist but no box is checked, the output
        // is still a bare newline per row and is non-empty, and onClick's required-column checks
        // stop it.
        if (list.size() > 0) {
            text.append("");
            if (categoryBox.isChecked()) text.append("CATEGORY_NAME").append(";");
            if (listNameBox.isChecked()) text.append("NAME").append(";");
            if (webBox.isChecked()) text.append("WEB").append(";");
            if (mailBox.isChecked()) text.append("EMAIL").append(";");
            if (accountBox.isChecked()) text.append("ACCOUNT").append(";");
            if (passBox.isChecked()) text.append("PASS").append(";");
            if (infoPassBox.isChecked()) text.append("INFO_PASS").append(";");
            if (infoBox.isChecked()) text.append("INFO").append(";");
            if (creationDateBox.isChecked()) text.append("CREATION_DATE").append(";");
            // The header keeps the trailing ';' so that its cell count matches the data rows,
            // which also end in ';'.
            text.append("\n");
            // Формируем строки данных в зависимости от выбора
            for (int i = 0; i < list.size(); i++) {
                // SparseArray keys are column positions from getLists: 3 category, 2 name, 5 web,
                // 6 email, 7 account, 8 pass, 9 info pass, 10 info, 11 creation date. Each needed
                // key must hold a non-null string, or length() throws. Category and creation date
                // come from the app and are written as they are; the other values pass quoteCell.
                if (categoryBox.isChecked()) {
                    if (list.get(i).get(3).length() > 0) {
                        text.append(list.get(i).get(3)).append(";");
                    } else {
                        // An empty value still writes its ';', so later columns stay under their
                        // headers.
                        text.append("").append(";");
                    }
                }
                if (listNameBox.isChecked()) {
                    if (list.get(i).get(2).length() > 0) {
                        text.append(quoteCell(list.get(i).get(2))).append(";");
                    } else {
                        text.append("").append(";");
                    }
                }
                if (webBox.isChecked()) {
                    if (list.get(i).get(5).length() > 0) {
                        text.append(quoteCell(list.get(i).get(5))).append(";");
                    } else {
                        text.append("").append(";");
                    }
                }
                if (mailBox.isChecked()) {
                    if (list.get(i).get(6).length() > 0) {
                        text.append(quoteCell(list.get(i).get(6))).append(";");
                    } else {
                        text.append("").append(";");
                    }
                }
                // Empty stored values become empty cells and are never passed to exportValue.
                if (accountBox.isChecked()) {
                    if (list.get(i).get(7).length() > 0) {
                        text.append(quoteCell(exportValue(list.get(i).get(7)))).append(";");
                    } else {
                        text.append("").append(";");
                    }
                }
                if (passBox.isChecked()) {
                    if (list.get(i).get(8).length() > 0) {
                        text.append(quoteCell(exportValue(list.get(i).get(8)))).append(";");
                    } else {
                        text.append("").append(";");
                    }
                }
                if (infoPassBox.isChecked()) {
                    if (list.get(i).get(9).length() > 0) {
                        text.append(quoteCell(exportValue(list.get(i).get(9)))).append(";");
                    } else {
                        text.append("").append(";");
                    }
                }
                if (infoBox.isChecked()) {
                    if (list.get(i).get(10).length() > 0) {
                        text.append(quoteCell(list.get(i).get(10))).append(";");
                    } else {
                        text.append("").append(";");
                    }
                }
                if (creationDateBox.isChecked()) {
                    if (list.get(i).get(11).length() > 0) {
                        text.append(list.get(i).get(11)).append(";");
                    } else {
                        text.append("").append(";");
                    }
                }
                // Ends the row after the last checked column.
                text.append("\n");
            }
        }
        // onClick clears this builder after writing it.
        return text;
    }

    /**
     * An existing file is deleted and recreated, so an export replaces it. If delete or
     * createNewFile returns false, nothing is written. An IOException is printed. Either way the
     * result is false, and true only once the text is written.
     */
    private boolean writeFile(String fileText, File file) {
        // Делаем запись в файл средствами ввода-вывода
        try {
            if (!file.exists()) {
                if (file.createNewFile()) {
                    try (FileOutputStream fileOut = new FileOutputStream(file)) {
                        // getBytes uses the platform default charset, so non-ASCII text is encoded
                        // by the device's setting.
                        fileOut.write(fileText.getBytes());
                    }
                    // Reached only after try-with-resources has closed the stream without an
                    // IOException.
                    return true;
                }
            } else {
                if (file.delete()) {
                    if (file.createNewFile()) {
                        try (FileOutputStream fileOut = new FileOutputStream(file)) {
                            fileOut.write(fileText.getBytes());
                        }
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void stopTimer() {
        // Removes every pending post of timeoutTask, so a following startTimer leaves exactly one
        // scheduled.
        timerHandler.removeCallbacks(timeoutTask);
    }

    private void startTimer() {
        // With timeoutSeconds at 300, the task runs 300000 ms after the last restart.
        timerHandler.postDelayed(timeoutTask, timeoutSeconds * 1000);
    }

    private void stopAndFinish() {
        // Stopping the timer before finish keeps timeoutTask from firing for an activity that is
        // already closing.
        stopTimer();
        finish();
    }

    /**
     * Only request code 1, sent by the browse button, is handled. Cancelled results and other
     * codes leave both fields as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Определяем выбор из FilePicker
        if (resultCode == RESULT_OK) {
            String opFileExt = "";
            switch (requestCode) {
                case 1:
                    if (data.hasExtra("file_path")) {
                        File file = new File(data.getStringExtra("file_path"));
                        String fileSelected = file.getPath();
                        String[] parts;
                        // A path ending in .csv or .txt, in any case, counts as a file. Anything
                        // else counts as a folder. The "^" value only serves to fail the ".csv"
                        // comparison below.
                        if (!fileSelected.toLowerCase().endsWith(".csv") && !fileSelected.toLowerCase().endsWith(".txt")) {
                            opFileExt = "^";
                        } else {
                            opFileExt = ".csv";
                        }
                        parts = fileSelected.split("/");
                        // An empty last path segment clears both fields instead of filling them.
                        if (parts[parts.length - 1].length() == 0) {
                            filePathEdit.setText("");
                            folderEdit.setText("");
                        } else if (opFileExt.equals(".csv")) {
                            // For /sdcard/x/list.txt, the name becomes list.txt and the folder
                            // /sdcard/x. The .txt extension is kept even though opFileExt was set
                            // to ".csv".
                            filePathEdit.setText(parts[parts.length - 1]);
                            // replace removes every occurrence of "/" + name, not just the last
                            // one.
                            folderEdit.setText(fileSelected.replace("/" + parts[parts.length - 1], ""));
                        } else {
                            // A folder pick puts the whole path into folderEdit and clears the
                            // name, so onClick will later default it to the timestamped mask.
                            filePathEdit.setText("");
                            folderEdit.setText(fileSelected);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Возвращаемся на страницу Категорий
        stopAndFinish();
        // The timer is already stopped and this activity finished before CategoryMain is started.
        Intent intent = new Intent(ListExport.this, CategoryMain.class);
        startActivity(intent);
    }

    /**
     * Only selectAllBox has this listener, attached in onCreate. Unchecking a single column
     * therefore never changes selectAllBox.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Управляем выбором
        if (isChecked && buttonView == selectAllBox) {
            categoryBox.setChecked(true);
            listNameBox.setChecked(true);
            webBox.setChecked(true);
            mailBox.setChecked(true);
            accountBox.setChecked(true);
            passBox.setChecked(true);
            infoPassBox.setChecked(true);
            infoBox.setChecked(true);
            creationDateBox.setChecked(true);
        }
        if (!isChecked && buttonView == selectAllBox) {
            categoryBox.setChecked(false);
            listNameBox.setChecked(false);
            webBox.setChecked(false);
            mailBox.setChecked(false);
            accountBox.setChecked(false);
            passBox.setChecked(false);
            infoPassBox.setChecked(false);
            infoBox.setChecked(false);
            creationDateBox.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The order is fixed. The name is first defaulted to a timestamped mask, then forced
            // to a .csv or .txt extension, then length-checked, and only then is the folder
            // resolved. Example: "report" becomes trimWhitespace("report") + ".csv".
            case R.id.btnListExport:
                // Создаем имя файла и список на выгрузку
                File defaultPath;
                String text = null;
                String format = "yyyy-MM-dd HH:mm:ss";
                // The pattern and locale are fixed, so the mask has the same shape whatever the
                // device's date settings are.
                SimpleDateFormat formatter = new SimpleDateFormat(format, crypto.getDefaultLocale());
                Date date = new Date();
                // The formatted time contains a space and colons, and it goes through
                // reformatDate before it becomes part of the name.
                String fileMask = "kpnPassfile_" + crypto.reformatDate(formatter.format(date)) + ".csv";
                // buildCsv runs before the name and column checks, so the lists are read and
                // secret values converted even when the export later stops on a message.
                StringBuilder fileText = buildCsv();
                // Создаем файл для сохранения данных
                if (fileText.length() > 0) {
                    // Устанавливаем наименование и путь файла, если не заполнено
                    if (filePathEdit.getText().length() == 0) {
                        text = fileMask;
                        filePathEdit.setText(fileMask);
                    }
                    if (!filePathEdit.getText().toString().toLowerCase().endsWith(".csv") &&
                            !filePathEdit.getText().toString().toLowerCase().endsWith(".txt")) {
                        text = crypto.trimWhitespace(filePathEdit.getText().toString()) + ".csv";
                        filePathEdit.setText(text);
                    }
                    if (filePathEdit.getText().toString().length() == 0) {
                        text = fileMask;
                        filePathEdit.setText(text);
                    } else {
                        // text is reloaded from the field so that it holds the name exactly as it
                        // is now shown.
                        text = filePathEdit.getText().toString();
                    }
                    // Four characters or fewer cannot hold a name plus its extension, so a field
                    // holding only .csv is rejected here.
                    if (text.length() <= 4) {
                        Toast.makeText(ListExport.this,
                                getResources().getString(R.string.file) + " " + ">>"
                                        + " " + getResources().getString(R.string.not_valid) + "!!!",
                                Toast.LENGTH_SHORT).show();
                        // break leaves the switch without writing, and whatever name was put into
                        // filePathEdit above stays there.
                        break;
                    }
                    File newFileName;
                    if (folderEdit.getText().toString().length() == 0) {
                        // App-internal storage is used when external storage is unwritable or
                        // read-only. Otherwise the app's external files directory is used.
                        if (!crypto.isExternalStorageWritable() || crypto.isExternalStorageReadOnly()) {
                            defaultPath = getFilesDir();
                            newFileName = new File(defaultPath, text);
                        } else {
                            defaultPath = getExternalFilesDir("");
                            newFileName = new File(defaultPath, text);
                        }
                        // The resolved folder is shown back in folderEdit by cutting "/" plus the
                        // name from the full path. The next export then takes the else branch with
                        // this folder.
                        folderEdit.setText(newFileName.toString().replace("/" + text, ""));
                    } else {
                        // A typed or picked folder is used as given. If it does not exist,
                        // createNewFile throws an IOException, and writeFile turns that into
                        // false.
                        newFileName = new File(folderEdit.getText().toString(), text);
                    }
                    // Проверяем обязательные поля и записываем файл
                    if (!categoryBox.isChecked()) {
                        Toast.makeText(ListExport.this,
                                getResources().getString(R.string.category) + " " + ">>"
                                        + " " + getResources().getString(R.string.data_require) + "!!!",
                                Toast.LENGTH_SHORT).show();
                        break;
                    } else if (!listNameBox.isChecked()) {
                        Toast.makeText(ListExport.this,
                                getResources().getString(R.string.list_name) + " " + ">>"
                                        + " " + getResources().getString(R.string.data_require) + "!!!",
                                Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        boolean written = writeFile(fileText.toString(), newFileName);
                        // The built text is dropped after the write attempt, whether it succeeded
                        // or not.
                        fileText.setLength(0);
                        Toast.makeText(ListExport.this,
                                getResources().getString(R.string.export_data) + " " + ">>"
                                        + " " + getResources().getString(written ? R.string.success : R.string.unsuccess) + "!!!",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Нет данных => вывод ошибки
                    Toast.makeText(ListExport.this,
                            getResources().getString(R.string.export_data) + " " + ">>"
                                    + " " + getResources().getString(R.string.no_data) + "!!!",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.browse:
                // Выбираем папку куда производить запись данных
                File initialPath;
                // The starting directory is chosen by the same storage rule as the export folder.
                if (!crypto.isExternalStorageWritable() || crypto.isExternalStorageReadOnly()) {
                    initialPath = getFilesDir();
                } else {
                    initialPath = getExternalFilesDir("");
                }
                String initialDir;
                try {
                    // The picker opens one level above the app directory. If getParentFile returns
                    // null, the exception on toString falls back to the directory itself.
                    initialDir = initialPath.getParentFile().toString();
                } catch (Exception e) {
                    initialDir = initialPath.toString();
                }
                Intent intent = new Intent(ListExport.this, FilePicker.class);
                intent.putExtra("MY_INITIAL_DIRECTORY", initialDir);
                intent.putExtra("FILE_CLASS", "EXPORT");
                // Request code 1 is the only code onActivityResult handles.
                startActivityForResult(intent, 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_export);
        // Определение полей с формы
        selectAllBox = findViewById(R.id.checkBoxSelectAll);
        categoryBox = findViewById(R.id.checkBoxCategory);
        listNameBox = findViewById(R.id.checkBoxListName);
        webBox = findViewById(R.id.checkBoxWeb);
        mailBox = findViewById(R.id.checkBoxMail);
        accountBox = findViewById(R.id.checkBoxAccount);
        passBox = findViewById(R.id.checkBoxPass);
        infoPassBox = findViewById(R.id.checkBoxInfoPass);
        infoBox = findViewById(R.id.checkBoxInfo);
        creationDateBox = findViewById(R.id.checkBoxCreationDate);
        normalRadio = findViewById(R.id.radioBtnDataNormal);
        secretRadio = findViewById(R.id.radioBtnDataSecret);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "appOutTime" is stored in seconds. The default is PassDbHelper.LONG_TIMEOUT divided by
        // 1000, matching the seconds unit that startTimer expects.
        timeoutSeconds = prefs.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT.intValue() / 1000);
        // Устанавливаем обработчик выбора пункта
        selectAllBox.setOnCheckedChangeListener(this);
        // Устанавливаем обработчик нажатия кнопки Экспорт
        exportButton = findViewById(R.id.btnListExport);
        exportButton.setOnClickListener(this);
        // Устанавливаем обработчик нажатия кнопки Обзор
        browseButton = findViewById(R.id.browse);
        browseButton.setOnClickListener(this);
        // Поля наименования и папки файла
        filePathEdit = findViewById(R.id.file_path);
        folderEdit = findViewById(R.id.file_folder);
        // Установка ключа и IV для шифра
        LoginUserStore dbUser = new LoginUserStore(this);
        dbUser.open();
        cipherKey = dbUser.getAesKey();
        cipherIv = dbUser.getAesIv();
        // Установка класса расшифровки паролей
        crypto = new CryptoUtils();
        // Чтение языка
        language = dbUser.resolveLanguage();
        dbUser.close();
        dbHelper = new ImportListStore(this);
        // Устанавливаем курсор в поле наименования файла
        filePathEdit.requestFocus();
        // Таймер завершения приложения по неактивности
        timerHandler = new Handler();
        // This runs on the main thread through timerHandler. It finishes the activity before
        // killing the process.
        timeoutTask = new Runnable() {
            public void run() {
                stopAndFinish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        };
        // The first countdown starts here. Afterwards only onUserInteraction restarts it.
        startTimer();
    }

    @Override
    protected void onDestroy() {
        // The pending timeout is removed first, before listeners are detached from the buttons and
        // radios.
        stopAndFinish();
        timerHandler.removeCallbacks(null);
        exportButton.removeCallbacks(null);
        exportButton.setOnClickListener(null);
        browseButton.removeCallbacks(null);
        browseButton.setOnClickListener(null);
        normalRadio.removeCallbacks(null);
        normalRadio.setOnClickListener(null);
        secretRadio.removeCallbacks(null);
        secretRadio.setOnClickListener(null);
        selectAllBox.setOnClickListener(null);
        super.onDestroy();
        finish();
    }

    @Override
    protected void onPause() {
        // onStart, onResume and onPause each request a garbage collection before calling the
        // superclass.
        System.gc();
        super.onPause();
    }

    @Override
    protected void onResume() {
        System.gc();
        super.onResume();
    }

    @Override
    protected void onStart() {
        System.gc();
        super.onStart();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key restarts the countdown. stopTimer drops the old post so only the new
        // one remains.
        stopTimer();
        startTimer();
    }

}
