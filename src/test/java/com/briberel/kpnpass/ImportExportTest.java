/*
 * Tests the CSV path from records out and back under Robolectric, after signing up an account
 * before each test. ListExport writes the checked columns as ';'-ended rows, either in plain text
 * or encrypted in one of two modes. FilePicker supplies the folder or file path. ListImport stages
 * the file's rows into IMPORT_LIST, each with an error flag and text. ListImportShowMain sets
 * IMPORT_FLAG per row, and the import button moves flagged rows into LIST and LIST_HIST. The last
 * test exports, deletes and re-imports in each mode and expects every record back.
 */
package com.briberel.kpnpass;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.briberel.kpnpass.Screens.KEEPS_HISTORY;
import static com.briberel.kpnpass.Screens.addRecord;
import static com.briberel.kpnpass.Screens.app;
import static com.briberel.kpnpass.Screens.click;
import static com.briberel.kpnpass.Screens.flagsAtStart;
import static com.briberel.kpnpass.Screens.listId;
import static com.briberel.kpnpass.Screens.next;
import static com.briberel.kpnpass.Screens.open;
import static com.briberel.kpnpass.Screens.query;
import static com.briberel.kpnpass.Screens.signUp;
import static com.briberel.kpnpass.Screens.text;
import static com.briberel.kpnpass.Screens.toast;
import static com.briberel.kpnpass.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    /**
     * The nine column boxes, in the same order as the header a full export writes, so re-importing
     * a full export checks each one.
     */
    private static final int[] COLUMNS = {R.id.checkBoxCategory, R.id.checkBoxListName, R.id.checkBoxWeb, R.id.checkBoxMail,
            R.id.checkBoxAccount, R.id.checkBoxPass, R.id.checkBoxInfoPass, R.id.checkBoxInfo, R.id.checkBoxCreationDate};

    private final CryptoUtils crypto = new CryptoUtils();

    @Before
    public void setUp() {
        // Export and import in device mode read this account's AESKEY and AESIV.
        signUp();
    }

    private static void check(Activity screen, int id, boolean checked) {
        ((CheckBox) screen.findViewById(id)).setChecked(checked);
    }

    private static void addTwoRecords() {
        // The arguments are category, name, web, e-mail, account, password, info password and
        // info, matching the exported columns compared below.
        addRecord("Bank", "Savings", "bank.example.com", "", "acc1", "pass11", "1234", "");
        addRecord("Social", "Chat", "", "me@chat.example.com", "acc2", "pass22", "", "chat info");
    }

    /** Exports every column in a mode ("normal", "secret", or null for neither) and returns the file. */
    private static File export(String mode, String name) {
        ListExport export = open(ListExport.class);
        check(export, R.id.checkBoxSelectAll, true);
        // A null mode clicks neither button. The encryption test shows that such a file is
        // encrypted with the account's key.
        if ("normal".equals(mode)) {
            click(export, R.id.radioBtnDataNormal);
        } else if ("secret".equals(mode)) {
            click(export, R.id.radioBtnDataSecret);
        }
        type(export, R.id.file_path, name);
        click(export, R.id.btnListExport);
        assertEquals("Export data >> Success!!!", toast());
        // The name is read back from the screen because export can change it, as with an empty
        // name or "short".
        return new File(text(export, R.id.file_folder), text(export, R.id.file_path));
    }

    private static List<String[]> cells(File file) throws IOException {
        // each row ends with ";\n"; a long encrypted cell may hold line breaks of its own
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll("(?<!;)\n", "");
        List<String[]> rows = new ArrayList<>();
        for (String line : text.split("\n")) {
            assertTrue(line.endsWith(";"));
            // The -1 keeps trailing empty cells: "Bank;Savings;pass11;" splits into four cells,
            // the last one empty.
            rows.add(line.split(";", -1));
        }
        return rows;
    }

    // ---- export ----

    @Test
    public void exportWritesCheckedColumnsInPlainText() throws IOException {
        addTwoRecords();
        // An empty name makes export generate one: kpnPassfile_, eight digits and .csv.
        File file = export("normal", "");
        assertTrue(file.getName().matches("kpnPassfile_\\d{8}\\.csv"));
        File folder = file.getParentFile();
        assertTrue(folder.equals(app().getFilesDir()) || folder.equals(app().getExternalFilesDir("")));

        List<String[]> rows = cells(file);
        // One header row plus the two records.
        assertEquals(3, rows.size());
        // Joining the split cells rebuilds the header line with its trailing ';', because the last
        // cell is empty.
        assertEquals("CATEGORY_NAME;NAME;WEB;EMAIL;ACCOUNT;PASS;INFO_PASS;INFO;CREATION_DATE;", String.join(";", rows.get(0)));
        // Only the first eight cells are compared, since CREATION_DATE is set when the record is
        // added.
        assertEquals(Arrays.asList("Bank", "Savings", "bank.example.com", "", "acc1", "pass11", "1234", ""),
                Arrays.asList(rows.get(1)).subList(0, 8));
        assertEquals(Arrays.asList("Social", "Chat", "", "me@chat.example.com", "acc2", "pass22", "", "chat info"),
                Arrays.asList(rows.get(2)).subList(0, 8));

        // only the checked columns, and a name without .csv or .txt gets .csv
        ListExport export = open(ListExport.class);
        check(export, R.id.checkBoxCategory, true);
        check(export, R.id.checkBoxListName, true);
        check(export, R.id.checkBoxPass, true);
        click(export, R.id.radioBtnDataNormal);
        type(export, R.id.file_path, "short");
        click(export, R.id.btnListExport);
        assertEquals("short.csv", text(export, R.id.file_path));
        // Unchecked columns are dropped entirely and the checked ones keep the header order.
        assertEquals("CATEGORY_NAME;NAME;PASS;\nBank;Savings;pass11;\nSocial;Chat;pass22;\n",
                new String(Files.readAllBytes(new File(folder, "short.csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportEncryptsSecretsInSecretAndDeviceModes() throws IOException {
        addTwoRecords();
        String[] secret = cells(export("secret", "secret.csv")).get(1);
        assertFalse(secret[4].equals("acc1"));
        // Secret mode encrypts the account cell so that decryptPayload recovers it without any
        // account key.
        assertEquals("acc1", crypto.decryptPayload(secret[4]));
        assertEquals("pass11", crypto.decryptPayload(secret[5]));

        // Device mode is decrypted with this account's hex AESKEY and AESIV from LOGIN_USER.
        String key = query("SELECT AESKEY, AESIV FROM LOGIN_USER").get(0).get(0);
        String iv = query("SELECT AESKEY, AESIV FROM LOGIN_USER").get(0).get(1);
        String[] device = cells(export(null, "device.csv")).get(1);
        assertEquals("acc1", crypto.decryptWithUserKey(device[4], key, iv));
        // Cell 6 is INFO_PASS, "1234" for the Bank record.
        assertEquals("1234", crypto.decryptWithUserKey(device[6], key, iv));
    }

    @Test
    public void exportRefusesMissingColumnsBadNameAndNoData() {
        // With no records, export is refused before the column or name checks.
        ListExport empty = open(ListExport.class);
        check(empty, R.id.checkBoxSelectAll, true);
        click(empty, R.id.btnListExport);
        assertEquals("Export data >> No data!!!", toast());

        addTwoRecords();
        // Category and list name are each required; unchecking either one alone refuses the export
        // and writes no file.
        int[] required = {R.id.checkBoxCategory, R.id.checkBoxListName};
        String[] toasts = {"Category >> Data required!!!", "List name >> Data required!!!"};
        for (int i = 0; i < required.length; i++) {
            ListExport export = open(ListExport.class);
            check(export, R.id.checkBoxSelectAll, true);
            check(export, required[i], false);
            type(export, R.id.file_path, "refused.csv");
            click(export, R.id.btnListExport);
            assertEquals(toasts[i], toast());
            assertFalse(new File(text(export, R.id.file_folder), "refused.csv").exists());
        }
        ListExport export = open(ListExport.class);
        check(export, R.id.checkBoxSelectAll, true);
        // A name that is only an extension is refused.
        type(export, R.id.file_path, ".txt");
        click(export, R.id.btnListExport);
        assertEquals("File >> Not valid!!!", toast());

        // a file that cannot be written is no success
        type(export, R.id.file_path, "lost.csv");
        // The folder "missing" is never created, so the write fails and must not report success.
        type(export, R.id.file_folder, new File(app().getFilesDir(), "missing").getPath());
        click(export, R.id.btnListExport);
        assertEquals("Export data >> Unsuccess!!!", toast());
    }

    @Test
    public void exportBrowseFillsNameAndFolder() {
        ListExport export = open(ListExport.class);
        click(export, R.id.browse);
        // Browse asks FilePicker for a result in EXPORT mode, starting from a non-empty folder.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(export).getNextStartedActivityForResult();
        assertEquals(FilePicker.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("EXPORT", request.intent.getStringExtra("FILE_CLASS"));
        assertTrue(request.intent.getStringExtra("MY_INITIAL_DIRECTORY").length() > 0);

        // The picked path is split at the last separator; spaces and brackets stay in the name. A
        // bare folder path clears the name and fills the folder.
        shadowOf(export).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("file_path", "/data/keys/out.txt"));
        assertEquals("out.txt", text(export, R.id.file_path));
        assertEquals("/data/keys", text(export, R.id.file_folder));
        shadowOf(export).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("file_path", "/data/keys/out (1).csv"));
        assertEquals("out (1).csv", text(export, R.id.file_path));
        assertEquals("/data/keys", text(export, R.id.file_folder));
        shadowOf(export).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("file_path", "/data/keys"));
        assertEquals("", text(export, R.id.file_path));
        assertEquals("/data/keys", text(export, R.id.file_folder));
    }

    // ---- pick a file or folder ----

    private static List<String> shown(FilePicker picker) {
        ListAdapter adapter = picker.getListView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, picker.getListView());
            int icon = shadowOf(((ImageView) row.findViewById(R.id.file_picker_image)).getDrawable()).getCreatedFromResId();
            // Appends "/" for the folder icon, nothing for the file icon and "?" for anything
            // else, so a wrong icon fails the list comparison.
            names.add(((TextView) row.findViewById(R.id.file_picker_text)).getText() + (icon == R.drawable.folder ? "/" : icon == R.drawable.file ? "" : "?"));
        }
        return names;
    }

    @Test
    public void filePickerBrowsesAndHandsBackAPath() throws IOException {
        File root = new File(app().getFilesDir(), "pick");
        File sub = new File(root, "keys");
        assertTrue(sub.mkdirs());
        // keys/inner.csv can be created only because mkdirs already made the keys folder.
        for (String name : new String[] {"b.csv", "A.txt", "photo.png", ".hidden.csv", "keys/inner.csv"}) {
            assertTrue(new File(root, name).createNewFile());
        }
        Intent start = new Intent().putExtra("MY_INITIAL_DIRECTORY", root.getPath()).putExtra("FILE_CLASS", "IMPORT");
        FilePicker picker = open(FilePicker.class, start);
        // Folders come first; photo.png and the dot-named file are not shown.
        assertEquals(Arrays.asList("keys/", "A.txt", "b.csv"), shown(picker));

        // Clicking a folder lists its contents, and back climbs to the parent.
        shadowOf(picker.getListView()).performItemClick(0);
        assertEquals(Arrays.asList("inner.csv"), shown(picker));
        picker.onBackPressed();
        assertEquals(Arrays.asList("keys/", "A.txt", "b.csv"), shown(picker));
        // Position 2 is b.csv. Picking a file returns its absolute path and finishes the picker.
        shadowOf(picker.getListView()).performItemClick(2);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(root, "b.csv").getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("file_path"));
        assertTrue(picker.isFinishing());

        // Back at the starting folder answers instead of climbing out: no file for an import
        FilePicker back = open(FilePicker.class, new Intent(start));
        back.onBackPressed();
        assertEquals("", shadowOf(back).getResultIntent().getStringExtra("file_path"));

        // in export mode, Enter hands back the folder shown
        FilePicker folder = open(FilePicker.class, new Intent(start).putExtra("FILE_CLASS", "EXPORT"));
        // In EXPORT mode, opening keys and pressing Enter returns that folder rather than a file.
        shadowOf(folder.getListView()).performItemClick(0);
        folder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(sub.getPath(), shadowOf(folder).getResultIntent().getStringExtra("file_path"));
    }

    // ---- stage, review and import ----

    private static File csv(String name, String content) throws IOException {
        File file = new File(app().getFilesDir(), name);
        // Written as UTF-8 into the app's files folder.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A ListImport screen with the file chosen through browse and these columns checked. */
    private static ListImport importScreen(File file, int... columns) {
        ListImport screen = open(ListImport.class);
        click(screen, R.id.browse);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("IMPORT", request.intent.getStringExtra("FILE_CLASS"));
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("file_path", file.getPath()));
        assertEquals(file.getName(), text(screen, R.id.file_path));
        assertEquals(file.getParent(), text(screen, R.id.file_folder));
        for (int column : columns) {
            check(screen, column, true);
        }
        return screen;
    }

    private static List<List<String>> staged() {
        // IMPORT_ID order is the file's row order.
        return query("SELECT CATEGORY_ID, NAME, INFO, ERROR_FLAG, ERROR_TEXT, IMPORT_TYPE FROM IMPORT_LIST ORDER BY IMPORT_ID");
    }

    @Test
    public void stagingStoresRowsWithTheirErrors() throws IOException {
        addRecord("Bank", "Savings", "acc1", "pass11");
        // After the header come a new record, an unknown category, a name already in Bank, a name
        // refused as not valid, and a new Web record.
        File file = csv("in.csv", "CATEGORY_NAME;NAME;INFO;\nBank;Loan;car loan;\nCars;Garage;;\nBank;Savings;;\nWeb;drop table;x;\nWeb;Shop;;\n");
        ListImport screen = importScreen(file, R.id.checkBoxCategory, R.id.checkBoxListName, R.id.checkBoxInfo);
        click(screen, R.id.btnListImportInterface);
        assertEquals("Import interface >> Completed!!!", toast());

        List<List<String>> rows = staged();
        // The header line is not staged, so six lines give five rows.
        assertEquals(5, rows.size());
        assertEquals(Arrays.asList("2", "Loan", "car loan", "N", "", "N"), rows.get(0));
        // An unknown category is stored as -1 with the row flagged Y; each error text ends in "
        // ,".
        assertEquals(Arrays.asList("-1", "Garage", "", "Y", "Category >> Not valid ,", "N"), rows.get(1));
        assertEquals(Arrays.asList("2", "Savings", "", "Y", "List name >> Exist ,", "N"), rows.get(2));
        // The refused name is stored as "***" while the rest of the row keeps its cells.
        assertEquals(Arrays.asList("6", "***", "x", "Y", "List name >> Not valid ,", "N"), rows.get(3));
        // the last row keeps its empty last cell
        assertEquals(Arrays.asList("6", "Shop", "", "N", "", "N"), rows.get(4));

        // "first row" stages the header too, and the mode is stored with each row
        screen = importScreen(csv("plain.csv", "Bank;Loan;\n"), R.id.checkBoxCategory, R.id.checkBoxListName, R.id.checkBoxFirstRow);
        click(screen, R.id.radioBtnDataSecret);
        click(screen, R.id.btnListImportInterface);
        assertEquals(Arrays.asList("2", "Loan", "", "N", "", "S"), staged().get(0));
    }

    @Test
    public void stagingRefusesWhatDoesNotMatch() throws IOException {
        ListImport none = open(ListImport.class);
        click(none, R.id.btnListImportInterface);
        // Without a chosen file nothing else is checked.
        assertEquals("No selected file!!!", toast());

        File file = csv("in.csv", "CATEGORY_NAME;NAME;INFO;\nBank;Loan;car loan;\n");
        // Each pair gives the checked boxes and the expected toast. Two and four checked columns
        // against the file's three give Less and Much.
        Object[][] cases = {
                {new int[] {R.id.checkBoxListName, R.id.checkBoxInfo, R.id.checkBoxWeb}, "Category >> Data required!!!"},
                {new int[] {R.id.checkBoxCategory, R.id.checkBoxInfo, R.id.checkBoxWeb}, "List name >> Data required!!!"},
                {new int[] {R.id.checkBoxCategory, R.id.checkBoxListName}, "Import data >> Checked data < File (Less )!!!"},
                {new int[] {R.id.checkBoxCategory, R.id.checkBoxListName, R.id.checkBoxInfo, R.id.checkBoxWeb}, "Import data >> Checked data > File (Much )!!!"},
        };
        for (Object[] c : cases) {
            click(importScreen(file, (int[]) c[0]), R.id.btnListImportInterface);
            assertEquals(c[1], toast());
            // Every refusal stages no rows at all.
            assertEquals(0, staged().size());
        }
        // a short row is refused, not filled from the next one
        click(importScreen(csv("short.csv", "CATEGORY_NAME;NAME;INFO;\nBank;Loan;car loan;\nBank;Short;\n"),
                R.id.checkBoxCategory, R.id.checkBoxListName, R.id.checkBoxInfo), R.id.btnListImportInterface);
        assertEquals("Import data >> Import data (Less )!!!", toast());
        assertEquals(0, staged().size());
    }

    @Test
    public void reviewFlagsRowsButNeverOneWithAnError() throws IOException {
        click(importScreen(csv("in.csv", "CATEGORY_NAME;NAME;ACCOUNT;\nBank;Loan;account-number-1;\nCars;Garage;x;\n"),
                R.id.checkBoxCategory, R.id.checkBoxListName, R.id.checkBoxAccount), R.id.btnListImportInterface);
        ListImportShowMain review = open(ListImportShowMain.class);
        ListView list = review.findViewById(R.id.listImportShowView);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Loan", ((TextView) first.findViewById(R.id.textListName)).getText().toString());
        // The account is shown cut to its first eight characters: "account-number-1" becomes
        // "account-".
        assertEquals("account-", ((TextView) first.findViewById(R.id.textListAccount)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Category >> Not valid ,", ((TextView) second.findViewById(R.id.textListErrorText)).getText().toString());

        ((CheckBox) first.findViewById(R.id.checkBoxImportFlag)).setChecked(true);
        ((CheckBox) second.findViewById(R.id.checkBoxImportFlag)).setChecked(true);
        // Checking a box writes IMPORT_FLAG at once, but the row carrying an error stays N.
        assertEquals(Arrays.asList(Arrays.asList("Loan", "Y"), Arrays.asList("Garage", "N")), query("SELECT NAME, IMPORT_FLAG FROM IMPORT_LIST ORDER BY IMPORT_ID"));
        ((CheckBox) first.findViewById(R.id.checkBoxImportFlag)).setChecked(false);
        // Unchecking writes N back.
        assertEquals("N", query("SELECT IMPORT_FLAG FROM IMPORT_LIST WHERE NAME = 'Loan'").get(0).get(0));
    }

    /** Flags every staged row on the review screen. */
    private static void flagAll() {
        ListImportShowMain review = open(ListImportShowMain.class);
        ListView list = review.findViewById(R.id.listImportShowView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkBoxImportFlag)).setChecked(true);
        }
    }

    @Test
    public void importMovesFlaggedRowsIntoRecords() throws IOException {
        // Two staged rows, of which only Loan is flagged below.
        File file = csv("in.csv", "CATEGORY_NAME;NAME;ACCOUNT;PASS;\nBank;Loan;acc9;pass99;\nWeb;Shop;acc8;pass88;\n");
        ListImport screen = importScreen(file, R.id.checkBoxCategory, R.id.checkBoxListName, R.id.checkBoxAccount, R.id.checkBoxPass);
        click(screen, R.id.btnListImportInterface);
        click(screen, R.id.btnListImportShow);
        assertEquals(ListImportShowMain.class.getName(), next(screen).getComponent().getClassName());
        ListImportShowMain review = open(ListImportShowMain.class);
        ListView list = review.findViewById(R.id.listImportShowView);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBoxImportFlag)).setChecked(true);
        // Going back is expected to start ListImport with the KEEPS_HISTORY flags.
        assertEquals(KEEPS_HISTORY, flagsAtStart(review::onBackPressed));
        assertEquals(ListImport.class.getName(), next(review).getComponent().getClassName());

        ListImport again = open(ListImport.class);
        click(again, R.id.btnListImport);
        assertEquals("Import data >> Completed!!!", toast());
        // The moved record must be encrypted in ACCOUNT and PASS and given a date as yyyy-MM-dd
        // HH:mm:ss.
        List<String> record = query("SELECT CATEGORY_ID, NAME, ACCOUNT, PASS, CREATION_DATE FROM LIST").get(0);
        assertEquals(Arrays.asList("2", "Loan"), record.subList(0, 2));
        assertEquals("acc9", crypto.decryptField(record.get(2)));
        assertEquals("pass99", crypto.decryptField(record.get(3)));
        assertTrue(record.get(4).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // One history row is written for the one imported record.
        assertEquals(1, query("SELECT LIST_ID FROM LIST_HIST").size());
        // Only the moved row leaves IMPORT_LIST; the unflagged Shop stays staged.
        assertEquals(Arrays.asList(Arrays.asList("Shop")), query("SELECT NAME FROM IMPORT_LIST"));

        // Clearing the staging table removes the rows that were left.
        click(again, R.id.btnListDeleteInterface);
        assertEquals("Delete interface >> Success!!!", toast());
        assertEquals(0, staged().size());
    }

    @Test
    public void exportedRecordsComeBackInEachMode() throws IOException {
        addTwoRecords();
        // Semicolons and quotes in the name and the secret fields must survive writing and reading
        // the file.
        assertEquals("Add record >> Success!!!", addRecord("Web", "Shop; \"Main\"", "", "", "acc;3", "p;ss\"33", "", "note; one"));
        // Each pair is the export mode and the matching import button. Null means the default
        // normal import for the first pair and device mode for the last.
        String[][] modes = {{"normal", null}, {"secret", "secret"}, {null, "device"}};
        for (String[] mode : modes) {
            List<List<String>> before = query("SELECT CATEGORY_ID, NAME, WEB, EMAIL, INFO, CREATION_DATE, ACCOUNT, PASS, INFO_PASS FROM LIST ORDER BY NAME");
            File file = export(mode[0], "round.csv");
            for (String name : new String[] {"Savings", "Chat", "Shop; \"Main\""}) {
                // Every record is deleted so that the import alone has to recreate all three.
                ListDelete delete = open(ListDelete.class, new Intent().putExtra("listID", listId(name)).putExtra("listName", name));
                click(delete, R.id.btnListDelete);
            }
            assertEquals(0, query("SELECT NAME FROM LIST").size());

            // All nine columns are checked, matching the full export.
            ListImport screen = importScreen(file, COLUMNS);
            if ("secret".equals(mode[1])) {
                click(screen, R.id.radioBtnDataSecret);
            } else if ("device".equals(mode[1])) {
                click(screen, R.id.radioBtnDataSecretDevice);
            }
            click(screen, R.id.btnListImportInterface);
            flagAll();
            click(open(ListImport.class), R.id.btnListImport);
            assertEquals("Import data >> Completed!!!", toast());

            List<List<String>> after = query("SELECT CATEGORY_ID, NAME, WEB, EMAIL, INFO, CREATION_DATE, ACCOUNT, PASS, INFO_PASS FROM LIST ORDER BY NAME");
            assertEquals(before.size(), after.size());
            for (int r = 0; r < before.size(); r++) {
                // The first six columns, CREATION_DATE among them, must come back exactly as
                // stored.
                assertEquals(before.get(r).subList(0, 6), after.get(r).subList(0, 6));
                for (int c = 6; c < 9; c++) {
                    String was = before.get(r).get(c);
                    // The secret fields are compared by their decrypted text. An empty stored
                    // field must come back decrypting to "".
                    assertEquals(was.isEmpty() ? "" : crypto.decryptField(was), crypto.decryptField(after.get(r).get(c)));
                }
            }
        }
    }
}
