package com.briberel.kpnpass;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static com.briberel.kpnpass.Screens.NO_HISTORY;
import static com.briberel.kpnpass.Screens.click;
import static com.briberel.kpnpass.Screens.deviceId;
import static com.briberel.kpnpass.Screens.drawPattern;
import static com.briberel.kpnpass.Screens.flagsAtStart;
import static com.briberel.kpnpass.Screens.next;
import static com.briberel.kpnpass.Screens.open;
import static com.briberel.kpnpass.Screens.query;
import static com.briberel.kpnpass.Screens.signUp;
import static com.briberel.kpnpass.Screens.toast;
import static com.briberel.kpnpass.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Gives the expected stored values. The equality checks require encryptLegacy to give the same
     * text for the same input.
     */
    private final CryptoUtils crypto = new CryptoUtils();

    @Before
    public void setUp() {
        deviceId();
    }

    // ---- sign up ----

    @Test
    public void signUpStoresTheEncryptedAccountAndOpensCategories() {
        // The arguments are name, password, e-mail, pattern key and a flag. With false, LOGIN_TYPE
        // is expected to be PA.
        signUp("alice", "secret1", "alice@example.com", "1235", false);

        // The column order fixes the get(i) positions below.
        List<List<String>> users = query("SELECT USER, PASSWORD, EMAIL, PATTERN_PASSWORD, LOGIN_TYPE, AESKEY, AESIV FROM LOGIN_USER");
        assertEquals(1, users.size());
        List<String> user = users.get(0);
        assertEquals(crypto.encryptLegacy("alice"), user.get(0));
        assertEquals(crypto.encryptLegacy("secret1"), user.get(1));
        assertEquals(crypto.encryptLegacy("alice@example.com"), user.get(2));
        assertEquals(crypto.encryptLegacy("1235"), user.get(3));
        // Ensures the stored values are real ciphertexts: the name is not "?" and the password's
        // text differs from the name's.
        assertFalse(user.get(0).equals("?") || user.get(1).equals(user.get(0)));
        assertEquals("PA", user.get(4));
        // 64 hex characters hold 32 bytes for the key and 32 hold 16 bytes for the IV, both in
        // lowercase.
        assertTrue(user.get(5).matches("[0-9a-f]{64}"));
        assertTrue(user.get(6).matches("[0-9a-f]{32}"));
    }

    /** Fills a fresh Signup screen, submits it and returns its toast; nothing may open. */
    private String signUpRefused(String name, String password, String confirm, String pattern1, String pattern2, String email) {
        // A fresh screen each time stops an earlier refused entry from carrying over.
        Signup signup = open(Signup.class);
        type(signup, R.id.editTextUserNameToSignup, name);
        type(signup, R.id.editTextPasswordToSignup, password);
        type(signup, R.id.editTextComfirmPasswordToSignup, confirm);
        // A null pattern leaves that slot undrawn, which is not the same as drawing an empty one.
        if (pattern1 != null) {
            drawPattern(signup, R.id.txtTextPasswordToPattern1, 1, pattern1);
        }
        if (pattern2 != null) {
            drawPattern(signup, R.id.txtTextPasswordToPattern2, 2, pattern2);
        }
        type(signup, R.id.editTextEmailToSignup, email);
        click(signup, R.id.btnSignup);
        // A null result means the refused submit started no activity.
        assertNull(next(signup));
        return toast();
    }

    @Test
    public void signUpRefusesBadInput() {
        // Columns: name, password, confirm, pattern 1, pattern 2, e-mail, expected toast. Each row
        // is valid except in one field. "ab" has 2 characters against the minimum of 3, and
        // "12345" has 5 against 6.
        String[][] cases = {
                {"", "secret1", "secret1", "123", "123", "a@b.com", "User name >> No data!!!"},
                {"ab", "secret1", "secret1", "123", "123", "a@b.com", "User name >> Character Length < 3 !!!"},
                {"bob or eve", "secret1", "secret1", "123", "123", "a@b.com", "User name >> Not valid!!!"},
                {"alice", "", "", "123", "123", "a@b.com", "Password >> No data!!!"},
                {"alice", "12345", "12345", "123", "123", "a@b.com", "Password >> Character Length < 6 !!!"},
                {"alice", "drop table x", "drop table x", "123", "123", "a@b.com", "Password >> Not valid!!!"},
                {"alice", "secret1", "", "123", "123", "a@b.com", "Confirm password >> No data!!!"},
                {"alice", "secret1", "secret2", "123", "123", "a@b.com", "Password >> Not same!!!"},
                {"alice", "secret1", "secret1", null, "123", "a@b.com", "Pattern password >> No data!!!"},
                {"alice", "secret1", "secret1", "123", null, "a@b.com", "Confirm pattern password >> No data!!!"},
                {"alice", "secret1", "secret1", "123", "321", "a@b.com", "Pattern password >> Not same!!!"},
                {"alice", "secret1", "secret1", "123", "123", "", "E-mail >> No data!!!"},
                {"alice", "secret1", "secret1", "123", "123", "alice-at-example", "E-mail >> Not valid!!!"},
        };
        for (String[] c : cases) {
            assertEquals(c[6], signUpRefused(c[0], c[1], c[2], c[3], c[4], c[5]));
        }
        // No refused attempt may have written an account row.
        assertEquals(0, query("SELECT USER FROM LOGIN_USER").size());

        // The default account is alice, yet the name bob is still refused as Exist and the row
        // count stays at one. The expectation is that sign-up takes no second account.
        signUp();
        assertEquals("User name >> Exist!!!", signUpRefused("bob", "secret2", "secret2", "123", "123", "bob@example.com"));
        assertEquals(1, query("SELECT USER FROM LOGIN_USER").size());
    }

    // ---- draw a pattern ----

    private static void touch(PatternLock view, int action, int row, int column) {
        // Uses the same centre formula as PatternLock, so each event lands on the middle of the
        // chosen dot.
        float x = view.getWidth() * (column + 0.5f) / 3, y = view.getHeight() * (row + 0.5f) / 3;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Draws top-left, top-middle, centre, bottom-right: dots 1, 2, 5 and 9. */
    private static void drawZ(PatternLock view) {
        // The repeated centre move must not add dot 5 twice. The lift at the bottom-right adds dot
        // 9, giving the key "1259".
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_MOVE, 0, 1);
        touch(view, MotionEvent.ACTION_MOVE, 1, 1);
        touch(view, MotionEvent.ACTION_MOVE, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 2, 2);
    }

    @Test
    public void drawnPatternGoesBackInTheSlotAsked() {
        Intent request = new Intent().putExtra("patternNo", 2).putExtra("patternPass1", "357").putExtra("patternPass2", "");
        PatternLockMain screen = open(PatternLockMain.class, request);
        PatternLock view = screen.findViewById(R.id.pattern);
        // At zero size every centre and the hit radius are 0, so the touches could not pick out
        // single dots.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        drawZ(view);
        // patternNo 2 routes the key into patternPass2, while patternPass1 comes back as it was
        // passed in.
        screen.onBackPressed();

        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("1259", shadow.getResultIntent().getStringExtra("patternPass2"));
        assertEquals("357", shadow.getResultIntent().getStringExtra("patternPass1"));
        assertEquals(2, shadow.getResultIntent().getIntExtra("patternNo", -1));

        // the same drawing gives the same key, and Enter hands it back too
        PatternLockMain again = open(PatternLockMain.class, new Intent().putExtra("patternNo", 1).putExtra("patternPass1", "").putExtra("patternPass2", "1259"));
        drawZ(again.findViewById(R.id.pattern));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("1259", shadowOf(again).getResultIntent().getStringExtra("patternPass1"));
        assertEquals("1259", shadowOf(again).getResultIntent().getStringExtra("patternPass2"));
        // Enter both sets the result and finishes the screen.
        assertTrue(again.isFinishing());
    }

    // ---- log in ----

    private static String logIn(String user, String password) {
        Login login = open(Login.class);
        type(login, R.id.editTextUserNameToLogin, user);
        type(login, R.id.editTextPasswordToLogin, password);
        click(login, R.id.btnLogin);
        Intent opened = next(login);
        // Returns the short class name of the started screen, such as ".CategoryMain", or the
        // toast text when nothing opened.
        return opened != null ? opened.getComponent().getShortClassName() : toast();
    }

    @Test
    public void logInByPassword() {
        signUp();
        assertEquals(".CategoryMain", logIn("alice", "secret1"));
        // A wrong password, an unknown name and an empty password each give their own toast.
        assertEquals("Password >> Not same!!!", logIn("alice", "secret2"));
        assertEquals("User name >> No data!!!", logIn("bob", "secret1"));
        assertEquals("Password >> No data!!!", logIn("alice", ""));
    }

    @Test
    public void logInByPattern() {
        // true makes a pattern account, so the login password field takes a drawn pattern and is
        // not focusable for typing.
        signUp("alice", "secret1", "alice@example.com", "7415", true);
        Login login = open(Login.class);
        assertFalse(login.findViewById(R.id.editTextPasswordToLogin).isFocusable());
        type(login, R.id.editTextUserNameToLogin, "alice");
        drawPattern(login, R.id.editTextPasswordToLogin, 1, "7415");
        // The start of CategoryMain is expected to carry the NO_HISTORY flags.
        assertEquals(NO_HISTORY, flagsAtStart(() -> click(login, R.id.btnLogin)));
        assertEquals(CategoryMain.class.getName(), next(login).getComponent().getClassName());

        // The typed text password is refused for a pattern account.
        assertEquals("Password >> Not same!!!", logIn("alice", "secret1"));
    }

    // ---- recover ----

    @Test
    public void recoverWithEmailAndPatternOpensRegister() {
        // With no account yet, recovery is refused before any field is compared.
        Remember empty = open(Remember.class);
        type(empty, R.id.editTextMailToRemember, "alice@example.com");
        click(empty, R.id.btnRemember);
        assertEquals("E-mail >> Create account!!!", toast());

        signUp();
        // Columns: e-mail, pattern key (null leaves it undrawn), expected toast.
        String[][] cases = {
                {"bob@example.com", "1235", "E-mail >> Not same!!!"},
                {"alice@example.com", "9999", "Password >> Not same!!!"},
                {"alice@example.com", null, "Password >> No data!!!"},
        };
        for (String[] c : cases) {
            Remember remember = open(Remember.class);
            type(remember, R.id.editTextMailToRemember, c[0]);
            if (c[1] != null) {
                drawPattern(remember, R.id.editTextPasswordToRemember, 1, c[1]);
            }
            click(remember, R.id.btnRemember);
            assertNull(next(remember));
            assertEquals(c[2], toast());
        }

        // The default account's e-mail and pattern 1235 open Register, marked as coming from
        // Remember.
        Remember remember = open(Remember.class);
        type(remember, R.id.editTextMailToRemember, "alice@example.com");
        drawPattern(remember, R.id.editTextPasswordToRemember, 1, "1235");
        click(remember, R.id.btnRemember);
        Intent register = next(remember);
        assertEquals(Register.class.getName(), register.getComponent().getClassName());
        assertEquals("Remember", register.getStringExtra("comeFrom"));
    }

    @Test
    public void recoverOfPatternAccountTakesTheTypedPassword() {
        signUp("alice", "secret1", "alice@example.com", "7415", true);
        Remember remember = open(Remember.class);
        // Unlike Login, recovery for a pattern account takes a typed password, so the field stays
        // focusable.
        assertTrue(remember.findViewById(R.id.editTextPasswordToRemember).isFocusable());
        type(remember, R.id.editTextMailToRemember, "alice@example.com");
        type(remember, R.id.editTextPasswordToRemember, "secret1");
        click(remember, R.id.btnRemember);
        assertEquals(Register.class.getName(), next(remember).getComponent().getClassName());
    }

    // ---- change credentials ----

    private static Register register(String comeFrom, String password, String confirm, String pattern1, String pattern2, String email) {
        // comeFrom decides where the screen goes back to, after success or on back.
        Register register = open(Register.class, new Intent().putExtra("comeFrom", comeFrom));
        type(register, R.id.editTextPasswordToRegister, password);
        type(register, R.id.editTextComfirmPasswordToRegister, confirm);
        if (pattern1 != null) {
            drawPattern(register, R.id.txtTextPasswordToPattern1, 1, pattern1);
        }
        if (pattern2 != null) {
            drawPattern(register, R.id.txtTextPasswordToPattern2, 2, pattern2);
        }
        type(register, R.id.editTextEmailToRegister, email);
        click(register, R.id.btnRegister);
        return register;
    }

    @Test
    public void changeCredentialsUpdatesTheAccount() {
        signUp();
        // Sets a new password, pattern 963 and e-mail, then expects a return to CategoryMain.
        Register register = register("CategoryMain", "newpass1", "newpass1", "963", "963", "alice@example.org");
        assertEquals("New password >> Success!!!", toast());
        assertEquals(CategoryMain.class.getName(), next(register).getComponent().getClassName());

        List<String> user = query("SELECT PASSWORD, PATTERN_PASSWORD, EMAIL, LOGIN_TYPE FROM LOGIN_USER").get(0);
        // The new password is not compared as stored; the two logins below check it instead.
        assertEquals(crypto.encryptLegacy("963"), user.get(1));
        assertEquals(crypto.encryptLegacy("alice@example.org"), user.get(2));
        assertEquals("PA", user.get(3));
        assertEquals(".CategoryMain", logIn("alice", "newpass1"));
        assertEquals("Password >> Not same!!!", logIn("alice", "secret1"));
    }

    @Test
    public void changeCredentialsRefusesBadInput() {
        signUp();
        // Columns: password, confirm, pattern 1, pattern 2, e-mail, expected toast. "abc12" has 5
        // characters against the minimum of 6.
        String[][] cases = {
                {"", "", "1", "1", "a@b.com", "Password >> No data!!!"},
                {"drop table", "drop table", "1", "1", "a@b.com", "Password >> Not valid!!!"},
                {"abc12", "abc12", "1", "1", "a@b.com", "Password >> Character Length < 6 !!!"},
                {"newpass1", "", "1", "1", "a@b.com", "Confirm password >> No data!!!"},
                {"newpass1", "newpass2", "1", "1", "a@b.com", "Password >> Not same!!!"},
                {"newpass1", "newpass1", null, "1", "a@b.com", "Pattern password >> No data!!!"},
                {"newpass1", "newpass1", "1", null, "a@b.com", "Confirm pattern password >> No data!!!"},
                {"newpass1", "newpass1", "1", "2", "a@b.com", "Pattern password >> Not same!!!"},
                {"newpass1", "newpass1", "1", "1", "", "E-mail >> No data!!!"},
                {"newpass1", "newpass1", "1", "1", "a@b", "E-mail >> Not valid!!!"},
        };
        for (String[] c : cases) {
            Register register = register("Remember", c[0], c[1], c[2], c[3], c[4]);
            assertEquals(c[5], toast());
            assertNull(next(register));
        }
        // None of the refused changes may have replaced the original password.
        assertEquals(crypto.encryptLegacy("secret1"), query("SELECT PASSWORD FROM LOGIN_USER").get(0).get(0));

        // Back returns to the screen named in comeFrom.
        Register fromRemember = open(Register.class, new Intent().putExtra("comeFrom", "Remember"));
        fromRemember.onBackPressed();
        assertEquals(Remember.class.getName(), next(fromRemember).getComponent().getClassName());
        Register fromCategories = open(Register.class, new Intent().putExtra("comeFrom", "CategoryMain"));
        fromCategories.onBackPressed();
        assertEquals(CategoryMain.class.getName(), next(fromCategories).getComponent().getClassName());
    }
}
