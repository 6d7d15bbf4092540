package com.briberel.kpnpass;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.test.runner.intent.IntentCallback;
import androidx.test.runner.intent.IntentMonitorRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's screens as a user would, for the tests.
 */
final class Screens {

    /** The flags of a move to a screen that replaces the task and leaves no history. */
    static final int NO_HISTORY = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    /** The same for a screen that waits on results, which must stay in history to get them. */
    static final int KEEPS_HISTORY = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device has an id; Robolectric gives none, so the host's part is to set one. */
    static void deviceId() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a1e7b3d4c60");
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().get();
        idle();
        return activity;
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent());
    }

    /** Opens the screen that an activity started, with the extras it was given. */
    static <T extends Activity> T follow(Intent started, Class<T> screen) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return open(screen, new Intent(started));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Runs a step and returns the flags of the one intent it started, as they were at the start;
     * flags set on the intent afterwards never reach the new screen.
     */
    static int flagsAtStart(Runnable step) {
        List<Integer> flags = new ArrayList<>();
        IntentCallback callback = intent -> flags.add(intent.getFlags());
        IntentMonitorRegistry.getInstance().addIntentCallback(callback);
        try {
            step.run();
        } finally {
            IntentMonitorRegistry.getInstance().removeIntentCallback(callback);
        }
        assertEquals(1, flags.size());
        return flags.get(0);
    }

    /** The next activity the screen started, or null. */
    static Intent next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Hands a pattern back to a screen through its pattern field, as PatternLockMain does. */
    static void drawPattern(Activity screen, int field, int slot, String key) {
        click(screen, field);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(request, next(screen));
        assertEquals(PatternLockMain.class.getName(), request.getComponent().getClassName());
        Intent answer = new Intent(request);
        answer.putExtra("patternNo", slot);
        answer.putExtra("patternPass" + slot, key);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
        idle();
    }

    /** Signs up through the Signup screen; patternLogin picks the pattern login type. */
    static void signUp(String user, String password, String email, String pattern, boolean patternLogin) {
        deviceId();
        Signup signup = open(Signup.class);
        type(signup, R.id.editTextUserNameToSignup, user);
        type(signup, R.id.editTextPasswordToSignup, password);
        type(signup, R.id.editTextComfirmPasswordToSignup, password);
        drawPattern(signup, R.id.txtTextPasswordToPattern1, 1, pattern);
        drawPattern(signup, R.id.txtTextPasswordToPattern2, 2, pattern);
        if (patternLogin) {
            click(signup, R.id.radioBtnPatternPassword);
        }
        type(signup, R.id.editTextEmailToSignup, email);
        click(signup, R.id.btnSignup);
        assertEquals(CategoryMain.class.getName(), next(signup).getComponent().getClassName());
    }

    static void signUp() {
        signUp("alice", "secret1", "alice@example.com", "1235", false);
    }

    /** Adds a record through the ListAdd screen and returns the toast it showed. */
    static String addRecord(String category, String name, String web, String email, String account, String password,
                            String infoPassword, String info) {
        ListAdd add = open(ListAdd.class);
        android.widget.Spinner spinner = add.findViewById(R.id.spCategoryListAdd);
        spinner.setSelection(new CryptoUtils().findSpinnerPosition(spinner, category));
        type(add, R.id.editListNameAdd, name);
        type(add, R.id.editListWebAdd, web);
        type(add, R.id.editListMailAdd, email);
        type(add, R.id.editListAccountAdd, account);
        type(add, R.id.editListPassAdd, password);
        type(add, R.id.editListAddInformationPassAdd, infoPassword);
        type(add, R.id.editListAddInformationAdd, info);
        click(add, R.id.btnListAdd);
        return toast();
    }

    static String addRecord(String category, String name, String account, String password) {
        return addRecord(category, name, "", "", account, password, "", "");
    }

    /** The rows of a query on the app's database, each column as a string. */
    static List<List<String>> query(String sql, String... args) {
        SQLiteDatabase db = new PassDbHelper(app()).getReadableDatabase();
        List<List<String>> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.add(cursor.getString(i));
                }
                rows.add(row);
            }
        }
        db.close();
        return rows;
    }

    /** The id of the record with this name. */
    static int listId(String name) {
        return Integer.parseInt(query("SELECT LIST_ID FROM LIST WHERE NAME = ?", name).get(0).get(0));
    }
}
