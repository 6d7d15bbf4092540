/*
 * Robolectric tests of the general settings screen, the idle timeout and the product purchase
 * screen, driven through the Screens helpers. Results are read from the default shared
 * preferences, where SetupGeneral stores both timeouts in seconds and ProductPurchaseMain stores a
 * Product<id> flag per product. The timeout test saves a value on one screen before opening
 * another, because each screen takes its timeout when it opens. The two purchase tests differ only
 * in the billing shadow used.
 */
package com.briberel.kpnpass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static com.briberel.kpnpass.Screens.app;
import static com.briberel.kpnpass.Screens.click;
import static com.briberel.kpnpass.Screens.next;
import static com.briberel.kpnpass.Screens.open;
import static com.briberel.kpnpass.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The same preferences file the app writes, so saved values can be read back without going
     * through a screen.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    // ---- settings ----

    @Test
    public void settingsKeepTheTimeoutRulesAndSave() {
        SetupGeneral setup = open(SetupGeneral.class);
        // With nothing saved, the screen shows defaults of 60 s for the app and 15 s for secrets.
        assertEquals("60 / 180 second", text(setup, R.id.textSetupAppValue));
        assertEquals("15 / 60 second", text(setup, R.id.textSetupSecretValue));
        SeekBar app = setup.findViewById(R.id.seekBarTimeOut);
        SeekBar secret = setup.findViewById(R.id.seekBarSecret);

        // the app bar's left end is 20 s, and the secret timeout stays 10 s below it
        app.setProgress(0);
        assertEquals("20 / 180 second", text(setup, R.id.textSetupAppValue));
        assertEquals("10 / 60 second", text(setup, R.id.textSetupSecretValue));
        app.setProgress(30);
        // Progress 0 still shows 10 s, so the secret timeout has a 10 s floor.
        secret.setProgress(0);
        assertEquals("10 / 60 second", text(setup, R.id.textSetupSecretValue));
        // With the app bar at 30, a secret value of 60 is cut to 30 - 10 = 20.
        secret.setProgress(60);
        assertEquals("20 / 60 second", text(setup, R.id.textSetupSecretValue));

        // the default box puts both back and unchecks itself
        CheckBox defaults = setup.findViewById(R.id.checkboxSetupDefault);
        // Checking the box resets both bars and unchecks it at once, so the box never stays
        // checked.
        defaults.setChecked(true);
        assertFalse(defaults.isChecked());
        assertEquals("60 / 180 second", text(setup, R.id.textSetupAppValue));
        assertEquals("15 / 60 second", text(setup, R.id.textSetupSecretValue));

        app.setProgress(45);
        secret.setProgress(30);
        click(setup, R.id.btnSetupGeneral);
        // The raw seconds are stored; -1 is only the fallback that shows the key was not written.
        assertEquals(45, prefs().getInt("appOutTime", -1));
        assertEquals(30, prefs().getInt("secretOutTime", -1));
        // A fresh screen reads the saved values back into both bars.
        SetupGeneral again = open(SetupGeneral.class);
        assertEquals("45 / 180 second", text(again, R.id.textSetupAppValue));
        assertEquals("30 / 60 second", text(again, R.id.textSetupSecretValue));
    }

    // ---- idle timeout ----

    /** Asserts that the next task on the main looper, the idle timeout, is due in about this time. */
    private static void assertDueIn(long millis) {
        // Time left until the next task on the main looper, against the looper's own uptime clock.
        long due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        // Allows up to 100 ms less than expected, as time can pass between posting the task and
        // this check.
        assertTrue(due + " ms", due <= millis && due > millis - 100);
    }

    @Test
    public void idleTimeoutFollowsTheSavedSeconds() {
        ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
        // Login with nothing saved falls back to PassDbHelper.LONG_TIMEOUT; destroying it drops
        // its task so the next check sees only the next screen's timeout.
        assertDueIn(PassDbHelper.LONG_TIMEOUT);
        login.destroy();

        ActivityController<SetupGeneral> setup = Robolectric.buildActivity(SetupGeneral.class).setup();
        ((SeekBar) setup.get().findViewById(R.id.seekBarTimeOut)).setProgress(35);
        // Saving 35 here is what Remember picks up when it opens next.
        click(setup.get(), R.id.btnSetupGeneral);
        setup.destroy();

        Remember remember = open(Remember.class);
        assertDueIn(35000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // After 20 s with no input, 35 - 20 = 15 s are left.
        assertDueIn(15000);
        // Any user input restarts the full 35 s.
        remember.onUserInteraction();
        assertDueIn(35000);
    }

    // ---- purchase ----

    @Test
    public void purchaseListsUnownedProductsAndBuysNothing() {
        ProductPurchaseMain purchase = open(ProductPurchaseMain.class, new Intent().putExtra("comeFrom", "CategoryMain"));
        ListView list = purchase.findViewById(R.id.product_list_details);
        // Two products come back, each with details built from its id: title "<id> product" and
        // description "Unlocks <id>".
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("standard", ((TextView) first.findViewById(R.id.textProductid)).getText().toString());
        assertEquals("standard product", ((TextView) first.findViewById(R.id.textListTitle)).getText().toString());
        assertEquals("Unlocks standard", ((TextView) first.findViewById(R.id.textDescription)).getText().toString());
        assertEquals("impexp", ((ProductItem) list.getAdapter().getItem(1)).getProductId());
        assertEquals("", text(purchase, R.id.product_list_empty));
        // -1 marks a product found not owned, unlike the 0 default for a missing key.
        assertEquals(-1, prefs().getInt("Productstandard", 0));
        assertEquals(-1, prefs().getInt("Productimpexp", 0));

        // The billing class refuses the purchase and reports a billing error, so the flag stays
        // -1.
        list.performItemClick(first, 0, 0);
        Screens.idle();
        assertEquals(-1, prefs().getInt("Productstandard", 0));

        // Back returns to the screen named in the comeFrom extra.
        purchase.onBackPressed();
        assertEquals(CategoryMain.class.getName(), next(purchase).getComponent().getClassName());
    }

    /**
     * PaidBilling replaces the billing class, and the package is instrumented so the shadow
     * applies; both products then count as owned and nothing is listed.
     */
    @Test
    @Config(shadows = PaidBilling.class, instrumentedPackages = "com.b.a.a.a")
    public void purchaseListsNothingOnceEverythingIsOwned() {
        ProductPurchaseMain purchase = open(ProductPurchaseMain.class, new Intent().putExtra("comeFrom", "CategoryMain"));
        assertEquals("No data", text(purchase, R.id.product_list_empty));
        assertEquals(1, prefs().getInt("Productstandard", 0));
        assertEquals(1, prefs().getInt("Productimpexp", 0));
    }
}
