/*
 * Robolectric tests of the app's launch screen. Each test starts the activity that the package
 * manager reports as the launcher, then checks what it shows and where its buttons lead. launch()
 * finds that class from the launch intent, builds it through setup() and calls idle(), so any
 * dialog or started intent already exists when the assertions run. One test takes the licence
 * dialog through Recheck and Buy; the other presses each main button and matches the started
 * activity to the expected screen class.
 */
package com.briberel.kpnpass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.briberel.kpnpass.Screens.app;
import static com.briberel.kpnpass.Screens.click;
import static com.briberel.kpnpass.Screens.idle;
import static com.briberel.kpnpass.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches the app as Android does: the manifest's launcher activity. */
    private static Activity launch() throws ClassNotFoundException {
        // The launch intent names the launcher component. If the manifest declares no launcher,
        // getLaunchIntentForPackage returns null and the next line throws NullPointerException.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // asSubclass throws ClassCastException at once if the launcher class is not an Activity,
        // instead of failing later inside Robolectric.
        Class<? extends Activity> screen =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible.
        // Passing the launcher intent lets the activity read it from getIntent().
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        // Runs the work the activity posted while starting, so a dialog shown from such work is
        // already showing when the caller looks.
        idle();
        return activity;
    }

    /**
     * Walks the view tree depth-first and prints each Button's label in layout order; other leaf
     * views print nothing.
     */
    private static void printButtons(View view) {
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * getLatestAlertDialog returns null when no dialog was shown, so a missing dialog fails here
     * with NullPointerException rather than an assertion message.
     */
    private static AlertDialog licenceDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Unlicensed application", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void startShowsUnlicensedDialog() throws Exception {
        Activity main = launch();
        AlertDialog dialog = licenceDialog();

        System.out.println(main.getClass().getSimpleName() + " shows:");
        printButtons(main.findViewById(android.R.id.content));
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        System.out.println("  " + shadowOf(dialog).getMessage());
        // getButton returns null for a button the dialog never set, so this loop also requires all
        // three buttons to exist.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            System.out.println("  [" + dialog.getButton(which).getText() + "]");
        }
        assertEquals("Buy", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Recheck asks the licence server again, which refuses again
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Dialog button clicks reach their listener through a posted message, so idle() is needed
        // before the new dialog can be fetched.
        idle();
        AlertDialog again = licenceDialog();
        // A different instance shows that the recheck built a new dialog rather than leaving the
        // old one open.
        assertNotSame(dialog, again);

        // Buy opens the app's store page and closes
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = next(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the id query is checked, so any store address that ends with the package name
        // passes.
        assertTrue(store.getDataString().endsWith("?id=com.briberel.kpnpass"));
        assertTrue(main.isFinishing());
        // The -1 default comes back only when appLicence was never stored, so a refused licence
        // must leave no saved value.
        assertEquals(-1, android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getInt("appLicence", -1));
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        // buttons and screens are parallel arrays: index i pairs a button id with the activity
        // class that button must start.
        int[] buttons = {R.id.btnLogin, R.id.btnRemember, R.id.btnSignup};
        Class<?>[] screens = {Login.class, Remember.class, Signup.class};
        for (int i = 0; i < buttons.length; i++) {
            // Each button gets a freshly launched screen, so next() reads that click's intent and
            // not one from an earlier pass.
            Activity main = launch();
            click(main, buttons[i]);
            assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
        }
    }
}
