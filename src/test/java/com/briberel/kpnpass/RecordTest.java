/*
 * Robolectric tests of the record screens: the category list with search, adding, viewing and
 * copying, modifying, deleting and password history, plus the purchase gate that follows the
 * trial. setUp calls signUp before every test. Most tests seed rows with addRecord, open a screen
 * with open, drive it with type and click, then check the toast, the next started intent, the
 * launch flags through flagsAtStart, or database rows through query. Encrypted columns are checked
 * with a CryptoUtils instance, so the asserts pass only if it encrypts and decrypts the same way
 * the screens do.
 */
package com.briberel.kpnpass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.briberel.kpnpass.Screens.KEEPS_HISTORY;
import static com.briberel.kpnpass.Screens.NO_HISTORY;
import static com.briberel.kpnpass.Screens.addRecord;
import static com.briberel.kpnpass.Screens.app;
import static com.briberel.kpnpass.Screens.click;
import static com.briberel.kpnpass.Screens.flagsAtStart;
import static com.briberel.kpnpass.Screens.follow;
import static com.briberel.kpnpass.Screens.idle;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * One instance per test: it compares stored ciphertext with a fresh encryption and decrypts
     * stored secrets for comparison.
     */
    private final CryptoUtils crypto = new CryptoUtils();

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from the state signUp leaves.
        signUp();
    }

    /** Each group of the category list: its label, then its entries. */
    private static List<String> groups(CategoryMain screen) {
        // Makes one string per group: the group label, then each child joined with " | ", for
        // example "Bank    ( 2 ) | Current | Savings". The label carries the record count, so one
        // string checks the count, the children and their order.
        ExpandableListAdapter adapter = ((ExpandableListView) screen.findViewById(R.id.categoryExpView)).getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // getGroup is cast to String, so a group object of another type throws
            // ClassCastException here.
            StringBuilder group = new StringBuilder((String) adapter.getGroup(g));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                group.append(" | ").append(adapter.getChild(g, c));
            }
            groups.add(group.toString());
        }
        return groups;
    }

    /**
     * Clicks a menu item and reports whether it raised the purchase dialog. reset() clears earlier
     * dialogs first, so a null latest dialog means this click showed none. A dialog that does
     * appear must be titled Buy with a "Product = " message. Its negative button closes it, so the
     * caller can then check that nothing was started.
     */
    private static boolean gated(CategoryMain screen, int item) {
        ShadowAlertDialog.reset();
        shadowOf(screen).clickMenuItem(item);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            return false;
        }
        assertTrue(dialog.isShowing());
        assertEquals("Buy", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Product = "));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return true;
    }

    // ---- browse and search ----

    @Test
    public void categoriesListRecordsAndSearchFilters() {
        // Three records in two categories: Bank holds two and Social one.
        addRecord("Bank", "Savings", "acc1", "pass11");
        addRecord("Bank", "Current", "acc2", "pass22");
        addRecord("Social", "Chat", "acc3", "pass33");

        CategoryMain screen = open(CategoryMain.class);
        List<String> groups = groups(screen);
        // Seven groups, with index 0 the All group covering every record. Children are listed by
        // name (Chat, Current, Savings), not in the order they were added.
        assertEquals(7, groups.size());
        assertEquals("All    ( 3 ) | Chat | Current | Savings", groups.get(0));
        assertEquals("Bank    ( 2 ) | Current | Savings", groups.get(1));
        assertEquals("Social    ( 1 ) | Chat", groups.get(2));
        // A category with no records is still listed, with count 0 and no children.
        assertEquals("Web    ( 0 )", groups.get(5));

        ((SearchView) screen.findViewById(R.id.searchList)).setQuery("av", false);
        assertEquals("All    ( 1 ) | Savings", groups(screen).get(0));
        assertEquals("Social    ( 0 )", groups(screen).get(2));

        ExpandableListView list = screen.findViewById(R.id.categoryExpView);
        // With the filter still applied and only group 1 expanded, flat position 0 is the All
        // header, 1 the Bank header and 2 Bank's only remaining child, Savings.
        list.expandGroup(1);
        assertEquals(NO_HISTORY, flagsAtStart(() -> list.performItemClick(null, 2, 0)));
        Intent opened = next(screen);
        assertEquals(ListMain.class.getName(), opened.getComponent().getClassName());
        // The record is passed by its database id in the listID extra, never by its name.
        assertEquals(listId("Savings"), opened.getIntExtra("listID", -1));

        // with no name, the first record of the language
        ListDao dao = new ListDao(app());
        // The DAO is opened before the lookups and closed after them. An empty name and a null
        // name must both resolve to the same positive id.
        dao.open();
        int first = dao.getListId("EN", "");
        assertTrue(first > 0);
        assertEquals(first, dao.getListId("EN", null));
        dao.close();
    }

    @Test
    public void menuOpensScreensAndBackAsksToExit() {
        CategoryMain screen = open(CategoryMain.class);
        // items and screens are parallel: menu item i must start screens[i].
        int[] items = {R.id.add_record, R.id.import_list, R.id.export_list, R.id.update_password, R.id.user_setup, R.id.purchase_list};
        Class<?>[] screens = {ListAdd.class, ListImport.class, ListExport.class, Register.class, SetupGeneral.class, ProductPurchaseMain.class};
        for (int i = 0; i < items.length; i++) {
            // A fresh CategoryMain per item keeps each click's started intent apart; the first
            // instance is kept for the Back check below.
            CategoryMain categories = open(CategoryMain.class);
            int item = items[i];
            // the screens that wait on results stay in history
            assertEquals(i == 0 || i == 4 ? NO_HISTORY : KEEPS_HISTORY, flagsAtStart(() -> shadowOf(categories).clickMenuItem(item)));
            Intent opened = next(categories);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // Only Register and ProductPurchaseMain are told through comeFrom which screen opened
            // them.
            if (items[i] == R.id.update_password || items[i] == R.id.purchase_list) {
                assertEquals("CategoryMain", opened.getStringExtra("comeFrom"));
            }
        }

        // Back asks before leaving. Answering with the negative button closes the question and
        // leaves the activity running.
        screen.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void trialEndsAfterThreeRecords() {
        // Four records, one more than the three the trial allows.
        for (int i = 1; i <= 4; i++) {
            addRecord("Web", "Site" + i, "acc" + i, "pass" + i + "x");
        }
        CategoryMain screen = open(CategoryMain.class);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // appDemoOut is 1 once the trial is used up. Productstandard reads -1, not the 0 default
        // passed here, so the app stored -1 to mark the product as not owned.
        assertEquals(1, prefs.getInt("appDemoOut", -1));
        assertEquals(-1, prefs.getInt("Productstandard", 0));

        // Each feature item except purchase_list raises the Buy dialog and starts no screen.
        for (int item : new int[] {R.id.add_record, R.id.import_list, R.id.export_list, R.id.update_password, R.id.user_setup}) {
            assertTrue(gated(screen, item));
            assertNull(next(screen));
        }
        ExpandableListView list = screen.findViewById(R.id.categoryExpView);
        // With group 0 expanded, flat position 1 is its first record. Tapping it shows a dialog
        // that names the standard product instead of opening the record.
        list.expandGroup(0);
        ShadowAlertDialog.reset();
        list.performItemClick(null, 1, 0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("standard"));
        assertNull(next(screen));
        // Buying is never gated, so the purchase screen opens even after the trial ends.
        assertFalse(gated(screen, R.id.purchase_list));
        assertEquals(ProductPurchaseMain.class.getName(), next(screen).getComponent().getClassName());

        // once the standard product is owned, its features open; import stays gated
        prefs.edit().putInt("Productstandard", 1).commit();
        assertFalse(gated(screen, R.id.add_record));
        assertEquals(ListAdd.class.getName(), next(screen).getComponent().getClassName());
        // The add item opens once standard is owned, but import still shows the dialog, so it
        // depends on something beyond that product.
        assertTrue(gated(screen, R.id.import_list));
    }

    // ---- add ----

    @Test
    public void addStoresEncryptedRecordAndHistory() {
        ListAdd add = open(ListAdd.class);
        Spinner spinner = add.findViewById(R.id.spCategoryListAdd);
        // Seven categories are offered. Selecting index 1 chooses Bank, which the row check below
        // reads back as CATEGORY_ID 2.
        assertEquals(7, spinner.getCount());
        spinner.setSelection(1);
        type(add, R.id.editListNameAdd, "Savings");
        type(add, R.id.editListWebAdd, "bank.example.com");
        type(add, R.id.editListMailAdd, "me@bank.example.com");
        type(add, R.id.editListAccountAdd, "12-34-56");
        type(add, R.id.editListPassAdd, "hunter22");
        type(add, R.id.editListAddInformationPassAdd, "4321");
        type(add, R.id.editListAddInformationAdd, "pin is the card's");
        click(add, R.id.btnListAdd);
        // A successful add clears the form, as the empty name and password fields show.
        assertEquals("Add record >> Success!!!", toast());
        assertEquals("", text(add, R.id.editListNameAdd));
        assertEquals("", text(add, R.id.editListPassAdd));

        // query returns each row as a list of strings in column order, so index 8 of this row is
        // LIST_ID.
        List<String> row = query("SELECT CATEGORY_ID, NAME, WEB, EMAIL, ACCOUNT, PASS, INFO_PASS, INFO, LIST_ID FROM LIST").get(0);
        assertEquals("2", row.get(0));
        assertEquals("Savings", row.get(1));
        assertEquals("bank.example.com", row.get(2));
        assertEquals("me@bank.example.com", row.get(3));
        // ACCOUNT matches a fresh encryption, which holds only if encryptField gives the same
        // output for the same input. PASS and INFO_PASS are decrypted instead. NAME, WEB, EMAIL
        // and INFO are stored as typed.
        assertEquals(crypto.encryptField("12-34-56"), row.get(4));
        assertEquals("hunter22", crypto.decryptField(row.get(5)));
        assertEquals("4321", crypto.decryptField(row.get(6)));
        assertEquals("pin is the card's", row.get(7));
        // The add writes exactly one history row. It holds the new record's id and the same
        // encrypted password as the record.
        List<List<String>> history = query("SELECT LIST_ID, PASS FROM LIST_HIST");
        assertEquals(1, history.size());
        assertEquals(row.get(8), history.get(0).get(0));
        assertEquals(row.get(5), history.get(0).get(1));

        assertEquals("Bank    ( 1 ) | Savings", groups(open(CategoryMain.class)).get(1));
    }

    @Test
    public void addRefusesBadInput() {
        addRecord("Bank", "Savings", "acc1", "pass11");
        // Each row gives name, web, e-mail, account, password, information and the expected toast;
        // the information password is passed empty. Each row breaks one field while the rest stay
        // valid. "Savings" fails because the seeded record already uses it. Entries such as "my or
        // mine", "select x", "x from y" and "update it" are refused as not valid.
        String[][] cases = {
                {"", "", "", "acc", "pw", "", "List name >> No data!!!"},
                {"Savings", "", "", "acc", "pw", "", "List name >> Exist!!!"},
                {"my or mine", "", "", "acc", "pw", "", "List name >> Not valid!!!"},
                {"Other", "select x", "", "acc", "pw", "", "Web >> Not valid!!!"},
                {"Other", "", "not-mail", "acc", "pw", "", "E-mail >> Not valid!!!"},
                {"Other", "", "", "", "pw", "", "Account >> No data!!!"},
                {"Other", "", "", "x from y", "pw", "", "Account >> Not valid!!!"},
                {"Other", "", "", "acc", "", "", "Password >> No data!!!"},
                {"Other", "", "", "acc", "x or y", "", "Password >> Not valid!!!"},
                {"Other", "", "", "acc", "pw", "update it", "Information >> Not valid!!!"},
        };
        for (String[] c : cases) {
            // The expected text is what addRecord returns, so every refusal must be reported as
            // that exact toast.
            assertEquals(c[6], addRecord("Bank", c[0], c[1], c[2], c[3], c[4], "", c[5]));
        }
        // None of the refused inputs reaches the database: the seeded record and its single
        // history row are still the only rows.
        assertEquals(1, query("SELECT NAME FROM LIST").size());
        assertEquals(1, query("SELECT LIST_ID FROM LIST_HIST").size());
    }

    // ---- view and copy ----

    @Test
    public void viewShowsRecordMaskedAndCopies() {
        // Eight-argument form: category, name, web, e-mail, account, password, information
        // password, information.
        addRecord("Bank", "Savings", "bank.example.com", "me@bank.example.com", "12-34-56", "hunter22", "4321", "card pin");
        ListMain view = open(ListMain.class, new Intent().putExtra("listID", listId("Savings")));
        assertEquals("Savings", text(view, R.id.textListName));
        assertEquals("Bank", text(view, R.id.textListCategoryName));
        assertEquals("bank.example.com", text(view, R.id.textListWeb));
        assertEquals("card pin", text(view, R.id.textListAddInformation));
        // The creation date is shown as a four-digit year, then two-digit month, day, hour, minute
        // and second.
        assertTrue(text(view, R.id.textListCreationDate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        TextView password = view.findViewById(R.id.textListPass);
        // The password is loaded as clear text; only the input type below hides it on screen.
        assertEquals("hunter22", password.getText().toString());
        assertEquals("12-34-56", text(view, R.id.textListAccount));
        assertEquals("4321", text(view, R.id.textListAddInformationPass));
        int masked = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(masked, password.getInputType());

        // the show switch unmasks until the secret timeout
        ((Switch) view.findViewById(R.id.switchShowFlag)).setChecked(true);
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        // SHORT_TIMEOUT is in milliseconds, hence the division by 1000. Advancing the main looper
        // that far runs the posted re-mask, which also turns the switch back off.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(PassDbHelper.SHORT_TIMEOUT / 1000));
        assertEquals(masked, password.getInputType());
        assertFalse(((Switch) view.findViewById(R.id.switchShowFlag)).isChecked());

        // copy on: a tap copies; copy off, or a tap with copy off, empties the clipboard
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        Switch copy = view.findViewById(R.id.switchCopyFlag);
        copy.setChecked(true);
        // fields and values are parallel: tapping fields[i] must put values[i] on the clipboard,
        // as decrypted text for the fields stored encrypted.
        int[] fields = {R.id.textListAccount, R.id.textListPass, R.id.textListEmail, R.id.textListWeb, R.id.textListAddInformationPass};
        String[] values = {"12-34-56", "hunter22", "me@bank.example.com", "bank.example.com", "4321"};
        for (int i = 0; i < fields.length; i++) {
            click(view, fields[i]);
            assertEquals(values[i], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
        copy.setChecked(false);
        // Turning copy off puts an empty clip in place, so getPrimaryClip stays non-null and reads
        // "".
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(view, R.id.textListPass);
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // toast() gives the latest toast, from the tap made while copy was off.
        assertEquals("Clipboard >> Clear Success!!!", toast());
    }

    @Test
    public void viewOpensHistoryModifyAndDelete() {
        addRecord("Bank", "Savings", "acc1", "pass11");
        int id = listId("Savings");
        ListMain view = open(ListMain.class, new Intent().putExtra("listID", id));
        // a secret copied before leaving for the history is not copied again
        ((Switch) view.findViewById(R.id.switchCopyFlag)).setChecked(true);
        click(view, R.id.textListPass);
        ListMain copying = view;
        // The clipboard that the password tap had filled is empty once the history screen has been
        // started.
        assertEquals(NO_HISTORY, flagsAtStart(() -> click(copying, R.id.btnListHist)));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent history = next(view);
        assertEquals(ListHistMain.class.getName(), history.getComponent().getClassName());
        assertEquals(id, history.getIntExtra("listID", -1));

        ListMain forModify = open(ListMain.class, new Intent().putExtra("listID", id));
        // Modify and delete are options-menu items. Both pass listID, and delete also passes the
        // record's name as a CharSequence extra.
        assertEquals(NO_HISTORY, flagsAtStart(() -> shadowOf(forModify).clickMenuItem(R.id.list_modify)));
        Intent modify = next(forModify);
        assertEquals(ListModify.class.getName(), modify.getComponent().getClassName());
        assertEquals(id, modify.getIntExtra("listID", -1));

        ListMain forDelete = open(ListMain.class, new Intent().putExtra("listID", id));
        assertEquals(NO_HISTORY, flagsAtStart(() -> shadowOf(forDelete).clickMenuItem(R.id.list_delete)));
        Intent delete = next(forDelete);
        assertEquals(ListDelete.class.getName(), delete.getComponent().getClassName());
        assertEquals(id, delete.getIntExtra("listID", -1));
        assertEquals("Savings", delete.getCharSequenceExtra("listName").toString());

        // Back from the record and from its deletion goes to the categories, from its history to
        // the record
        Activity[] screens = {open(ListMain.class, new Intent().putExtra("listID", id)),
                open(ListDelete.class, new Intent().putExtra("listID", id).putExtra("listName", "Savings")),
                open(ListHistMain.class, new Intent().putExtra("listID", id))};
        Class<?>[] targets = {CategoryMain.class, CategoryMain.class, ListMain.class};
        for (int i = 0; i < screens.length; i++) {
            // Each Back press starts an explicit screen instead of only finishing, so next() has
            // an intent to check.
            assertEquals(NO_HISTORY, flagsAtStart(screens[i]::onBackPressed));
            assertEquals(targets[i].getName(), next(screens[i]).getComponent().getClassName());
        }
    }

    // ---- modify ----

    private ListModify modify(int id) {
        // Builds the intent that ListMain's modify item sends: only the listID extra.
        return open(ListModify.class, new Intent().putExtra("listID", id));
    }

    @Test
    public void modifySavesChangesAndPasswordHistory() {
        addRecord("Bank", "Savings", "acc1", "pass11");
        int id = listId("Savings");
        ListModify modify = modify(id);
        // The form opens with the record's category selected and its secrets already decrypted
        // into the fields.
        assertEquals("Bank", ((Spinner) modify.findViewById(R.id.spCategoryListModify)).getSelectedItem());
        assertEquals("pass11", text(modify, R.id.editListPassModify));
        assertEquals("acc1", text(modify, R.id.editListAccountModify));

        type(modify, R.id.editListPassModify, "pass22");
        type(modify, R.id.editListWebModify, "bank.example.com");
        ListModify saving = modify;
        // Saving starts ListMain. follow opens that screen so the saved values can be read back
        // from the view.
        assertEquals(NO_HISTORY, flagsAtStart(() -> click(saving, R.id.btnListModify)));
        assertEquals("Modify record >> Success!!!", toast());
        ListMain view = follow(next(modify), ListMain.class);
        assertEquals("pass22", text(view, R.id.textListPass));
        assertEquals("bank.example.com", text(view, R.id.textListWeb));
        // Changing the password adds a second history row to the one written at add time.
        assertEquals(2, query("SELECT PASS FROM LIST_HIST WHERE LIST_ID = ?", String.valueOf(id)).size());

        // a changed web only: saved, but no history row
        modify = modify(id);
        type(modify, R.id.editListWebModify, "www.bank.example.com");
        click(modify, R.id.btnListModify);
        assertEquals("www.bank.example.com", query("SELECT WEB FROM LIST").get(0).get(0));
        assertEquals(2, query("SELECT PASS FROM LIST_HIST").size());
    }

    @Test
    public void modifyRefusesTakenNameAndSkipsUnchangedForm() {
        addRecord("Bank", "Savings", "acc1", "pass11");
        addRecord("Bank", "Current", "acc2", "pass22");
        ListModify modify = modify(listId("Current"));
        type(modify, R.id.editListNameModify, "Savings");
        // Savings already belongs to another record, so saving is refused and no screen is
        // started.
        click(modify, R.id.btnListModify);
        assertEquals("List name >> Exist!!!", toast());
        assertNull(next(modify));

        String date = query("SELECT CREATION_DATE FROM LIST WHERE NAME = 'Current'").get(0).get(0);
        modify = modify(listId("Current"));
        // Saving an unchanged form starts nothing, and the row's CREATION_DATE stays the same.
        click(modify, R.id.btnListModify);
        assertNull(next(modify));
        assertEquals(date, query("SELECT CREATION_DATE FROM LIST WHERE NAME = 'Current'").get(0).get(0));
    }

    // ---- delete ----

    @Test
    public void deleteRemovesRecordAndReturnsToCategories() {
        addRecord("Bank", "Savings", "acc1", "pass11");
        ListDelete delete = open(ListDelete.class, new Intent().putExtra("listID", listId("Savings")).putExtra("listName", "Savings"));
        assertEquals("Savings", text(delete, R.id.txtListNameDelete));
        // A successful delete reopens the categories, where the All count has fallen to 0.
        assertEquals(NO_HISTORY, flagsAtStart(() -> click(delete, R.id.btnListDelete)));
        assertEquals("List name >> Delete Success!!!", toast());
        CategoryMain categories = follow(next(delete), CategoryMain.class);
        assertEquals("All    ( 0 )", groups(categories).get(0));

        // Id 4242 matches no record seeded here, so the delete reports failure.
        ListDelete missing = open(ListDelete.class, new Intent().putExtra("listID", 4242).putExtra("listName", "Gone"));
        click(missing, R.id.btnListDelete);
        assertEquals("List name >> Delete Unsuccess!!!", toast());
    }

    // ---- password history ----

    @Test
    public void historyListsEarlierPasswordsNewestFirst() throws InterruptedException {
        addRecord("Bank", "Savings", "acc1", "first11");
        int id = listId("Savings");
        // The add and the two edits leave three history rows: first11, second22 and third33.
        for (String password : new String[] {"second22", "third33"}) {
            ListModify modify = modify(id);
            type(modify, R.id.editListPassModify, password);
            click(modify, R.id.btnListModify);
        }
        ListHistMain history = open(ListHistMain.class, new Intent().putExtra("listID", id));
        ListAdapter adapter = ((ListView) history.findViewById(R.id.listHistViewMaterial)).getAdapter();
        // Of those three, the current password third33 is not listed. The two earlier ones remain,
        // newest first.
        assertEquals(2, adapter.getCount());
        assertEquals("second22", ((HistoryItem) adapter.getItem(0)).getPass());
        assertEquals("first11", ((HistoryItem) adapter.getItem(1)).getPass());
        // Each history entry carries its date in the same form as the record's creation date.
        assertTrue(((HistoryItem) adapter.getItem(1)).getDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
