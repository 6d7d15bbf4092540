/*
 * Imports password list entries from a semicolon-separated text file in two stages. First, the
 * chosen file's cells are checked and written, row by row, to the ImportListStore staging table.
 * Then a separate button moves staged rows into ListDao, along with their history. The user picks
 * the file through FilePicker (request code 1, answered in onActivityResult), ticks one box per
 * file column, and picks how CryptoUtils converts the account, password and password-info cells.
 * countCheckedColumns, importFile and saveImportedRows all read the column boxes in one fixed
 * order, and that order is the column order the file must have. An inactivity timer, restarted on
 * each user interaction, finishes the activity and kills the process when it fires.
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
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as its own click listener for the five buttons and as the check-change listener, which is
 * registered only on the select-all box.
 */
public class ListImport extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button importButton;
    private Button browseButton;
    private Button showButton;
    private Button importInterfaceButton;
    private Button deleteInterfaceButton;
    private CheckBox selectAllCheckBox;
    private CheckBox categoryCheckBox;
    private CheckBox listNameCheckBox;
    private CheckBox infoPassCheckBox;
    private CheckBox infoCheckBox;
    private CheckBox creationDateCheckBox;
    private CheckBox webCheckBox;
    private CheckBox mailCheckBox;
    private CheckBox accountCheckBox;
    private CheckBox passCheckBox;
    private CheckBox firstRowCheckBox;
    private RadioButton secretDataRadio;
    private RadioButton secretDeviceDataRadio;

    /**
     * Null until onActivityResult receives a file_path extra; the import-interface button checks
     * it before importFile runs.
     */
    private File selectedFile;

    /**
     * Inactivity limit in seconds from the appOutTime preference; the default divides
     * PassDbHelper.LONG_TIMEOUT by 1000, and startTimeout multiplies back to milliseconds.
     */
    private int timeoutSeconds;
    private Handler handler;
    /**
     * Posted on handler with the timeout delay; it stays pending until an interaction,
     * stopAndFinish or the delay removes it.
     */
    private Runnable timeoutRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_import);
        firstRowCheckBox = findViewById(R.id.checkBoxFirstRow);
        selectAllCheckBox = findViewById(R.id.checkBoxSelectAll);
        categoryCheckBox = findViewById(R.id.checkBoxCategory);
        listNameCheckBox = findViewById(R.id.checkBoxListName);
        webCheckBox = findViewById(R.id.checkBoxWeb);
        mailCheckBox = findViewById(R.id.checkBoxMail);
        accountCheckBox = findViewById(R.id.checkBoxAccount);
        passCheckBox = findViewById(R.id.checkBoxPass);
        infoPassCheckBox = findViewById(R.id.checkBoxInfoPass);
        infoCheckBox = findViewById(R.id.checkBoxInfo);
        creationDateCheckBox = findViewById(R.id.checkBoxCreationDate);
        secretDataRadio = findViewById(R.id.radioBtnDataSecret);
        secretDeviceDataRadio = findViewById(R.id.radioBtnDataSecretDevice);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        timeoutSeconds = sharedPref.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT/1000);
        selectAllCheckBox.setOnCheckedChangeListener(this);
        importButton = findViewById(R.id.btnListImport);
        importButton.setOnClickListener(this);
        browseButton = findViewById(R.id.browse);
        browseButton.setOnClickListener(this);
        showButton = findViewById(R.id.btnListImportShow);
        showButton.setOnClickListener(this);
        importInterfaceButton = findViewById(R.id.btnListImportInterface);
        importInterfaceButton.setOnClickListener(this);
        deleteInterfaceButton = findViewById(R.id.btnListDeleteInterface);
        deleteInterfaceButton.setOnClickListener(this);
        // A Handler made with no arguments uses the looper of the thread that creates it, here the
        // main thread, so timeoutRunnable runs on the UI thread.
        handler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Finishes the activity first, then ends the whole process rather than only this
                // screen.
                stopAndFinish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        };
        startTimeout();
    }

    // Stops the timeout
    private void stopTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }

    // Starts the timeout
    private void startTimeout() {
        // postDelayed takes milliseconds, e.g. an appOutTime of 300 gives a 300000 ms delay.
        handler.postDelayed(timeoutRunnable, timeoutSeconds * 1000);
    }

    // Resets the timeout on user interaction
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Removing before reposting keeps at most one timeout pending, so each touch or key press
        // restarts the full period.
        stopTimeout();
        startTimeout();
    }

    // Initiates a controlled shutdown of the activity
    private void stopAndFinish() {
        // The callback is removed before finish so the timer cannot fire after the activity has
        // closed.
        stopTimeout();
        finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled pick leaves selectedFile and both labels as they were.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode) {
                // Request code 1 is the one the browse button passes when it starts FilePicker.
                case 1:
                    if (data.hasExtra("file_path"))
                    {
                        selectedFile = new File(data.getStringExtra("file_path"));
                        String selectedFileFolder = selectedFile.getPath();
                        String[] fileNameParts = selectedFileFolder.split("/");
                        TextView selectedFileName = findViewById(R.id.file_path);
                        TextView selectedFileFolderName = findViewById(R.id.file_folder);
                        // An empty last segment means the path is empty or ends in '/', so no file
                        // name is shown.
                        if(fileNameParts[fileNameParts.length-1].length() == 0)
                        {
                            // file not selected
                            selectedFileName.setText(getResources().getString(R.string.no_selected_file));
                            selectedFileFolderName.setText("");
                        }
                        else
                        {
                            selectedFileName.setText(fileNameParts[fileNameParts.length-1]);
                            // The folder is the path with "/name" removed, e.g.
                            // "/sdcard/Download/pass.csv" shows "pass.csv" and "/sdcard/Download".
                            // replace removes every occurrence of "/name".
                            selectedFileFolderName.setText(selectedFileFolder.replace("/"+fileNameParts[fileNameParts.length-1], ""));
                        }
                        // Time spent in the picker is not interaction with this activity, so the
                        // timer restarts with a full period on return.
                        stopTimeout();
                        startTimeout();
                    }
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the select-all box drives this. It gives all nine column boxes its own state and
        // leaves the first-row box unchanged.
        if (isChecked && buttonView == selectAllCheckBox) {
            categoryCheckBox.setChecked(true);
            listNameCheckBox.setChecked(true);
            webCheckBox.setChecked(true);
            mailCheckBox.setChecked(true);
            accountCheckBox.setChecked(true);
            passCheckBox.setChecked(true);
            infoPassCheckBox.setChecked(true);
            infoCheckBox.setChecked(true);
            creationDateCheckBox.setChecked(true);
        }
        if (!isChecked && buttonView == selectAllCheckBox) {
            categoryCheckBox.setChecked(false);
            listNameCheckBox.setChecked(false);
            webCheckBox.setChecked(false);
            mailCheckBox.setChecked(false);
            accountCheckBox.setChecked(false);
            passCheckBox.setChecked(false);
            infoPassCheckBox.setChecked(false);
            infoCheckBox.setChecked(false);
            creationDateCheckBox.setChecked(false);
        }
    }

    /**
     * Counts the ticked column boxes out of nine. importFile requires this count to equal the
     * file's column count, e.g. a header "a;b;c;" needs exactly three ticked boxes.
     */
    private int countCheckedColumns() {
        int count = 0;
        if (categoryCheckBox.isChecked()) {
            count++;
        }
        if (listNameCheckBox.isChecked()) {
            count++;
        }
        if (webCheckBox.isChecked()) {
            count++;
        }
        if (mailCheckBox.isChecked()) {
            count++;
        }
        if (accountCheckBox.isChecked()) {
            count++;
        }
        if (passCheckBox.isChecked()) {
            count++;
        }
        if (infoPassCheckBox.isChecked()) {
            count++;
        }
        if (infoCheckBox.isChecked()) {
            count++;
        }
        if (creationDateCheckBox.isChecked()) {
            count++;
        }

        return count;
    }

    /**
     * Called from importRows once for each account, password and password-info cell. For S and D,
     * a "?" from decryption is returned without re-encrypting, and importRows reads "?" as a
     * failed conversion.
     */
    private String convertValue(String input, String encrypt) {
        // encrypt -> N-RAW_DATA, S-SECRET_DATA, D-DEVICE_DATA; any other value is returned unchanged

        // crypto setting
        CryptoUtils cryptoUtils = new CryptoUtils();
        String convertResult = input;
        String aesKey = "", aesIV = "";

        switch(encrypt) {
            case "N":
                // RAW_DATA
                convertResult = cryptoUtils.encryptField(input);
                break;
            case "S":
                // SECRET_DATA
                convertResult = cryptoUtils.decryptPayload(input);
                if(!convertResult.equals("?"))
                    convertResult = cryptoUtils.encryptField(convertResult);
                break;
            case "D":
                // DEVICE_DATA
                // get user keys
                LoginUserStore loginUserStore = new LoginUserStore(this);
                // Key and IV are read from LoginUserStore on every D-level call, so each converted
                // cell opens and closes the store once.
                loginUserStore.open();
                aesKey = loginUserStore.getAesKey();
                aesIV = loginUserStore.getAesIv();
                loginUserStore.close();
                convertResult = cryptoUtils.decryptWithUserKey(input, aesKey, aesIV);
                if(!convertResult.equals("?"))
                    convertResult = cryptoUtils.encryptField(convertResult);
                break;
        }

        return convertResult;
    }

    /**
     * Splits the text at each ';' outside double quotes, as split(";", -1) would, so text that
     * ends with ';' gives an empty last field. A field that starts with '"' runs to its closing
     * quote, and "" inside it stands for one '"', as ListExport writes them.
     */
    private String[] splitFields(String text) {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false, started = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                // Inside quotes a ';' is kept as text, e.g. "a;b";c gives a;b and c.
                if (c != '"') {
                    field.append(c);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append(c);
                    i++;
                } else {
                    // After the closing quote started stays true, so any text before the next ';'
                    // is appended to the same field without quoting.
                    quoted = false;
                }
            } else if (c == '"' && !started) {
                // A quote opens a quoted field only as the field's first character; elsewhere it
                // is kept as text, e.g. x"y;z gives x"y and z.
                quoted = started = true;
            } else if (c == ';') {
                fields.add(field.toString());
                field.setLength(0);
                // Clearing started lets the next field open with a quote.
                started = false;
            } else {
                field.append(c);
                started = true;
            }
        }
        // The last field is always added, so the array has at least one element even for empty
        // text; importFile relies on this when it reads fields[fields.length - 1].
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    /**
     * Reads the whole file, checks that the ticked boxes match the file's column count and that
     * the cells fill whole rows, then clears the staging table and stages each row through
     * saveImportedRows. A failed check shows a toast and stops without touching the staging table.
     */
    private void importFile(File file) {
        StringBuilder fileText = new StringBuilder();
        // numberOfColumns comes from the first line only; later lines are not counted separately.
        Integer numberOfColumns=0, headerRow=0;
        Integer importError = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            DataInputStream dataInput = new DataInputStream(input);
            // InputStreamReader with no charset decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(dataInput));

            String strLine;
            while((strLine = reader.readLine()) != null) {
                if(headerRow == 0) {
                    // String.split drops trailing empty strings, so a header "a;b;c;" counts three
                    // columns, the same as its three cells.
                    String[] headerFields = strLine.split(";");
                    headerRow=1;
                    numberOfColumns=headerFields.length;
                }
                // Lines are joined with no separator, so a row's last cell is kept apart from the
                // next row's first only by a trailing ';', e.g. "a;b;" and "c;d;" join to
                // "a;b;c;d;".
                fileText.append(strLine);
            }
            String[] fields = splitFields(fileText.toString());
            fileText.setLength(0);
            // the first row is skipped unless the first row box is checked
            int startRow=0;
            // startRow is the field offset where the second row begins, e.g. 3 for a three-column
            // header.
            if (!firstRowCheckBox.isChecked()) {startRow=numberOfColumns;}
            if (countCheckedColumns() < numberOfColumns) {
                // Each count check shows a toast and throws, jumping to the catch and past the
                // completion toast; a nonzero importError tells the catch that the problem has
                // already been reported.
                importError = 1;
                Toast.makeText(this,
                        getResources().getString(R.string.import_data) + " >> " +
                                getResources().getString(R.string.checked_data) + " < " +
                                getResources().getString(R.string.file) + " (" + getResources().getString(R.string.less) + " )!!!", Toast.LENGTH_SHORT).show();
                throw new IOException();
            }
            else if (countCheckedColumns() > numberOfColumns) {
                importError = 2;
                Toast.makeText(this,
                        getResources().getString(R.string.import_data) + " >> " +
                                getResources().getString(R.string.checked_data) + " > " +
                                getResources().getString(R.string.file) + " (" + getResources().getString(R.string.much) + " )!!!", Toast.LENGTH_SHORT).show();
                throw new IOException();
            }
            // Text that ends with ';' has one empty field after it, which is no cell. The cells
            // must make whole rows, or a row is short or long.
            else if ((fields.length - (fields[fields.length - 1].isEmpty() ? 1 : 0)) % numberOfColumns != 0) {
                importError = 3;
                Toast.makeText(this,
                        getResources().getString(R.string.import_data) + " >> " +
                                getResources().getString(R.string.import_data) + " (" + getResources().getString(R.string.less) + " )!!!", Toast.LENGTH_SHORT).show();
                throw new IOException();
            }
            else {
                // delete old import data
                ImportListStore importListStore = new ImportListStore(this);
                importListStore.open();
                importListStore.deleteImports("");
                importListStore.close();

                // import new data
                Integer j=0;
                // Runs once per row, i.e. fields.length/numberOfColumns times. E.g. 10 fields (9
                // cells and the empty tail) over 3 columns give rows 0 to 2, because integer
                // division drops the empty tail.
                for (int i=0, b=0; i < fields.length/numberOfColumns; i++) {
                    // check first row (header)
                    ArrayList<SparseArray<String>> rowItems = new ArrayList<SparseArray<String>>();
                    // When the header is skipped, row 0 is passed over and b becomes startRow from
                    // row 1 on. j is never reset and grows by numberOfColumns per row, so row 1
                    // reads fields 3 to 5 and row 2 reads fields 6 to 8. Without skipping, b stays
                    // 0 and j alone walks every cell.
                    if((startRow>0 && i>0) || startRow==0) {
                        if (startRow>0 && i==1) b=startRow;
                        try {
                            SparseArray<String> list = new SparseArray<String>();
                            int k=0;
                            // Boxes are read in the same order as countCheckedColumns and
                            // saveImportedRows, and k packs the values at keys 0, 1, 2 and so on
                            // without gaps, so unticked columns take no slot.
                            if(categoryCheckBox.isChecked()) {
                                list.put(0, fields[b + j++]);
                                k++;
                            }
                            if(listNameCheckBox.isChecked()) {
                                list.put(k, fields[b + j++]);
                                k++;
                            }
                            if(webCheckBox.isChecked()) {
                                list.put(k, fields[b + j++]);
                                k++;
                            }
                            if(mailCheckBox.isChecked()) {
                                list.put(k, fields[b + j++]);
                                k++;
                            }
                            if(accountCheckBox.isChecked()) {
                                list.put(k, fields[b + j++]);
                                k++;
                            }
                            if(passCheckBox.isChecked()) {
                                list.put(k, fields[b + j++]);
                                k++;
                            }
                            if(infoPassCheckBox.isChecked()) {
                                list.put(k, fields[b + j++]);
                                k++;
                            }
                            if(infoCheckBox.isChecked()) {
                                list.put(k, fields[b + j++]);
                                k++;
                            }
                            if(creationDateCheckBox.isChecked()) {
                                list.put(k, fields[b + j++]);
                            }
                            rowItems.add(list);
                            // Each row is staged on its own. An exception in one row is printed,
                            // and the loop still tries the next row.
                            saveImportedRows(rowItems);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            dataInput.close();

            // Reached only when no check threw, even if some rows failed to stage.
            Toast.makeText(this,
                    getResources().getString(R.string.import_interface) + " >> " +
                            getResources().getString(R.string.completed) + "!!!", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            // Other IOExceptions, such as a file that cannot be opened, are only printed, with no
            // toast.
            if (importError==0) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets a list built by importFile, currently one row per call. Each value is checked, rejected
     * values get "***" and an entry in the error text, and every row is staged with a Y/N error
     * flag and the conversion level, including rows that have errors.
     */
    private void saveImportedRows(ArrayList<SparseArray<String>> rowItems) {
        String error="", category="", listName="", web="", mail="", account="", pass="", infoPass="", info="", convertLevel="N";
        boolean haveError=false;
        Integer categoryID=-1;

        // user language for the category lookup
        LoginUserStore loginUserStore = new LoginUserStore(this);
        loginUserStore.open();
        // The user's language is read once per call and used only to look up the category ID.
        String language = loginUserStore.resolveLanguage();
        loginUserStore.close();
        ListDao db = new ListDao(this);
        // A validateInput result of "0" marks a value as rejected.
        PassDbHelper inputValidator = new PassDbHelper(this);

        if (rowItems.size() > 0) {
            for (int row = 0; row < rowItems.size(); row++) {
                // Every value is reset per row so that nothing carries over from the previous row.
                error="";category="";listName="";web="";mail="";account="";pass="";infoPass="";info="";convertLevel="N";
                categoryID=-1;
                String creationDate="";
                int i=0;
                if(categoryCheckBox.isChecked()) {
                    // Keys follow the tick order used when importFile built the row, so the same
                    // boxes must still be ticked; SparseArray.get returns null for a key it does
                    // not hold.
                    category=rowItems.get(row).get(i);
                    i++;
                }
                if(listNameCheckBox.isChecked()) {
                    listName=rowItems.get(row).get(i);
                    i++;
                }
                if(webCheckBox.isChecked()) {
                    web=rowItems.get(row).get(i);
                    i++;
                }
                if(mailCheckBox.isChecked()) {
                    mail=rowItems.get(row).get(i);
                    i++;
                }
                if(accountCheckBox.isChecked()) {
                    account=rowItems.get(row).get(i);
                    i++;
                }
                if(passCheckBox.isChecked()) {
                    pass=rowItems.get(row).get(i);
                    i++;
                }
                if(infoPassCheckBox.isChecked()) {
                    infoPass=rowItems.get(row).get(i);
                    i++;
                }
                if(infoCheckBox.isChecked()) {
                    info=rowItems.get(row).get(i);
                    i++;
                }
                if(creationDateCheckBox.isChecked()) {
                    creationDate=rowItems.get(row).get(i);
                    i++;
                }
                // encrypt -> D-DEVICE_DATA, S-SECRET_DATA, N-RAW_DATA
                convertLevel = secretDataRadio.isChecked()?"S":secretDeviceDataRadio.isChecked()?"D":"N";

                // check category
                if (inputValidator.validateInput(category).equals("0") ) {
                    error+=getResources().getString(R.string.category) + " >> " + getResources().getString(R.string.not_valid)+" , ";
                    category="***";
                }
                else {
                    // is category ID number exist?
                    db.open();
                    categoryID=db.getCategoryId(language,category);
                    db.close();
                    if (categoryID == -1) {
                        error += getResources().getString(R.string.category) + " >> " + getResources().getString(R.string.not_valid)+" , ";
                    }

                }
                // check listName
                if (inputValidator.validateInput(listName).equals("0") ) {
                    listName="***";
                    error+=getResources().getString(R.string.list_name) + " >> " + getResources().getString(R.string.not_valid)+" , ";
                }
                else {
                    // is listName exist?
                    db.open();
                    Integer listID=db.nameExists(0,listName);
                    db.close();
                    // A list name that nameExists finds (any result other than -1) is recorded as
                    // an error, but the row is still staged.
                    if (listID != -1) {
                        error += getResources().getString(R.string.list_name) + " >> " + getResources().getString(R.string.exist)+" , ";
                    }

                }
                // check web
                if (inputValidator.validateInput(web).equals("0") ) {
                    web="***";
                    error+=getResources().getString(R.string.web) + " >> " + getResources().getString(R.string.not_valid)+" , ";
                }
                // check mail
                if (inputValidator.validateInput(mail).equals("0") ) {
                    mail="***";
                    error+=getResources().getString(R.string.email) + " >> " + getResources().getString(R.string.not_valid)+" , ";
                }
                // check account
                if (inputValidator.validateInput(account).equals("0") ) {
                    account="***";
                    error+=getResources().getString(R.string.account) + " >> " + getResources().getString(R.string.not_valid)+" , ";
                }
                // check pass
                if (inputValidator.validateInput(pass).equals("0") ) {
                    pass="***";
                    error+=getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.not_valid)+" , ";
                }
                // check infoPass
                if (inputValidator.validateInput(infoPass).equals("0") ) {
                    infoPass="***";
                    error+=getResources().getString(R.string.information_pass) + " >> " + getResources().getString(R.string.not_valid)+" , ";
                }
                // check info
                if (inputValidator.validateInput(info).equals("0") ) {
                    info="***";
                    error+=getResources().getString(R.string.information) + " >> " + getResources().getString(R.string.not_valid)+" , ";
                }
                // check creationDate
                if (inputValidator.validateInput(creationDate).equals("0") ) {
                    creationDate="***";
                    error+=getResources().getString(R.string.creation_date) + " >> " + getResources().getString(R.string.not_valid)+" , ";
                }
                // Any appended message makes error non-empty, and that sets the Y flag passed to
                // insertImport.
                if (error.length() > 0)
                    haveError = true;
                else
                    haveError = false;

                // save to import database
                ImportListStore importListStore = new ImportListStore(this);
                importListStore.open();
                // Every row is inserted whatever its errors, along with the error text and flag
                // for that row.
                importListStore.insertImport(category, categoryID, listName, web, mail, account, pass, infoPass, info, creationDate, error, haveError?"Y":"N", "N", convertLevel);
                importListStore.close();
            }
        }
        // Clears the caller's list after staging.
        rowItems.clear();
    }

    /**
     * Moves the rows that getFlaggedImports returns into ListDao. Account, password and
     * password-info are converted by convertValue at the row's level; a row whose conversion fails
     * stays staged with its error text. A row is deleted from staging only after insertList
     * returns an id above 0 and its history is written.
     */
    private void importRows() {
        String error="";
        String creationDate="", account="", pass="", infoPass="";
        String success = "Y";

        ImportListStore importListStore = new ImportListStore(this);
        importListStore.open();
        // Cells are read by index: 0 is the staging ID, 1 the integer passed first to insertList
        // and insertHistory, 3 to 5 and 9 are copied, 6 to 8 are converted, 10 is the creation
        // date and 13 the conversion level.
        List<SparseArray<String>> importList = importListStore.getFlaggedImports();
        importListStore.close();
        CryptoUtils converter = new CryptoUtils();

        for (int x = 0; x < importList.size(); x++) {
            creationDate = importList.get(x).get(10);
            // An empty creation date is replaced by the current time, e.g. "2000-01-31 08:05:09"
            // in yyyy-MM-dd HH:mm:ss form.
            if (creationDate.length() == 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", converter.getDefaultLocale());
                creationDate = sdf.format(new Date());
            }
            error="";

            // convert data; D-DEVICE_DATA, S-SECRET_DATA, N-RAW_DATA
            account = convertValue(importList.get(x).get(6),importList.get(x).get(13));
            if (account.equals("?"))
                error += getResources().getString(R.string.account) + " >> " + getResources().getString(R.string.encrypyt) + " " + getResources().getString(R.string.unsuccess) + " , ";
            pass = convertValue(importList.get(x).get(7),importList.get(x).get(13));
            if (pass.equals("?"))
                error += getResources().getString(R.string.password) + " >> " + getResources().getString(R.string.encrypyt) + " " + getResources().getString(R.string.unsuccess) + " , ";
            infoPass = convertValue(importList.get(x).get(8),importList.get(x).get(13));
            if (infoPass.equals("?"))
                error += getResources().getString(R.string.information_pass) + " >> " + getResources().getString(R.string.encrypyt) + " " + getResources().getString(R.string.unsuccess) + " , ";
            // Any added message is longer than one character. The row is then marked through
            // updateImportStatus and stays staged, and nothing is written to ListDao.
            if (error.length() > 1) {
                success = "N";
                importListStore.open();
                importListStore.updateImportStatus(Integer.parseInt(importList.get(x).get(0)), error, "Y", "N");
                importListStore.close();
            } else {
                ListDao listDatabase = new ListDao(this);
                listDatabase.open();
                long id = listDatabase.insertList(Integer.parseInt(importList.get(x).get(1)), importList.get(x).get(3), importList.get(x).get(4), importList.get(x).get(5), account, pass, infoPass, importList.get(x).get(9), creationDate);
                // An id above 0 means the list row was inserted, so its history entry is written
                // and the staged row is deleted by IMPORT_ID. Otherwise the staged row stays and
                // success becomes N.
                if (id > 0) {
                    // save data to history
                    listDatabase.insertHistory(Integer.parseInt(String.valueOf(id)), Integer.parseInt(importList.get(x).get(1)), account, pass, infoPass, importList.get(x).get(9), creationDate);
                    // delete import row
                    importListStore.open();
                    importListStore.deleteImports("IMPORT_ID = " + Integer.parseInt(importList.get(x).get(0)));
                    importListStore.close();
                } else {
                    success="N";
                }
                listDatabase.close();
            }
        }
        importList.clear();
        // success only ever changes from Y to N, so a single failed row shows the unsuccessful
        // toast even when the other rows went in.
        if (success.equals("Y")) {
            Toast.makeText(this,
                    getResources().getString(R.string.import_data) + " >> " +
                            getResources().getString(R.string.completed) + "!!!", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this,
                    getResources().getString(R.string.import_data) + " >> " +
                            getResources().getString(R.string.unsuccess) + "!!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Makes the same deleteImports call that importFile makes before staging a new file, then
     * reports it with a toast.
     */
    private void deleteImportedRows() {
        ImportListStore importListStore = new ImportListStore(this);
        importListStore.open();
        importListStore.deleteImports("");
        importListStore.close();

        Toast.makeText(this,
                getResources().getString(R.string.delete_interface) + " >> " +
                        getResources().getString(R.string.success) + "!!!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnListImport:
                importRows();
                break;

            case R.id.browse:
                String folder = "";
                File folderLocation;
                CryptoUtils cryptoUtils = new CryptoUtils();
                // Uses the app's external files folder when external storage is writable and not
                // read-only, otherwise the internal files folder.
                if (cryptoUtils.isExternalStorageWritable() && !cryptoUtils.isExternalStorageReadOnly()) {
                    folderLocation = getExternalFilesDir("");
                } else {
                    folderLocation = getFilesDir();
                }
                try {
                    // getParentFile can return null, and calling toString on it then throws; the
                    // catch falls back to the folder itself.
                    folder = folderLocation.getParentFile().toString();
                } catch (Exception eg) {
                    folder = folderLocation.toString();
                }

                Intent intent = new Intent(this, FilePicker.class);
                Bundle extras = new Bundle();
                extras.putString("MY_INITIAL_DIRECTORY", folder);
                extras.putString("FILE_CLASS", "IMPORT");
                intent.putExtras(extras);
                // Request code 1 is matched by onActivityResult to read the chosen file's path.
                startActivityForResult(intent, 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;

            case R.id.btnListImportInterface:
                // Check for selectedFile
                if (selectedFile == null || selectedFile.length() == 0) {
                    Toast.makeText(this,
                            getResources().getString(R.string.no_selected_file) + "!!!", Toast.LENGTH_SHORT).show();
                }
                else if (!categoryCheckBox.isChecked()) {
                    Toast.makeText(this,
                            getResources().getString(R.string.category) + " >> " +
                                    getResources().getString(R.string.data_require) + "!!!", Toast.LENGTH_SHORT).show();
                }
                else if (!listNameCheckBox.isChecked()) {
                    Toast.makeText(this,
                            getResources().getString(R.string.list_name) + " >> " +
                                    getResources().getString(R.string.data_require) + "!!!", Toast.LENGTH_SHORT).show();
                }
                else {
                    importFile(selectedFile);
                }
                break;

            case R.id.btnListImportShow:
                // The timer is stopped and this activity finished before ListImportShowMain opens
                // in a cleared task.
                stopAndFinish();
                Intent intent2 = new Intent(this, ListImportShowMain.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent2);
                break;

            case R.id.btnListDeleteInterface:
                deleteImportedRows();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back works like the show button: the timer is stopped and the activity finished, and
        // CategoryMain opens in a cleared task.
        stopAndFinish();
        Intent intent = new Intent(this, CategoryMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy()
    {
        // Removes the pending timeout so that it cannot end the process after this activity is
        // destroyed.
        stopAndFinish();
        handler.removeCallbacks(null);
        // Listeners are cleared so the views no longer refer to this activity.
        importButton.setOnClickListener(null);
        browseButton.setOnClickListener(null);
        showButton.setOnClickListener(null);
        importInterfaceButton.setOnClickListener(null);
        deleteInterfaceButton.setOnClickListener(null);
        secretDataRadio.setOnClickListener(null);
        secretDeviceDataRadio.setOnClickListener(null);
        super.onDestroy();

        ListImport.this.finish();
    }

    @Override
    protected void onStart()
    {
        // System.gc only asks the runtime for a collection; it runs on start, pause and resume.
        System.gc();
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        System.gc();
        super.onPause();

    }

    @Override
    protected void onResume()
    {
        System.gc();
        super.onResume();
    }

}
