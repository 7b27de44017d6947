/*
 * Robolectric tests cover setting, changing and clearing the wallet password and the lock screen.
 * One test walks set, change and clear through ChangePasswordActivity; after each step it checks
 * the password kept in Info and whether the wallet file refuses a wrong password. Two tests drive
 * RequestPasswordActivity: it appears when a screen returns from the background or is reopened
 * after the last one closed, and it goes through ReloadWalletActivity when the process has lost
 * the wallet. setUp resets the app, goes offline and creates an unencrypted wallet. The helpers
 * build screens, drain the main looper, type text, press Enter and follow each started activity.
 */
package calvalix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelper.WrongPasswordException;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.settings_activity.ChangePasswordActivity;
import calvalix.wallet.settings_activity.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Setting, changing and clearing the wallet password, and the lock screen that asks for it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /**
     * Context used to build the explicit intents that open each screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp, before any password exists; the tests encrypt it and later compare its
     * receive address with that of the reloaded wallet.
     */
    private WalletHelper wallet;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(false);
        wallet = AppTestSupport.setUpWallet();
    }

    /**
     * setup() creates, starts and resumes the activity. Idling the main looper afterwards runs
     * anything the screen posted, so the views read next are up to date.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** One press of the hardware Enter key in the field: a key down and a key up. */
    private static void pressEnter(Activity screen, int id) {
        View field = screen.findViewById(id);
        // Sends both the down and the up event, so a listener that reacts to either one fires; the
        // tests count toasts to show that the press acts only once.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the wallet file refuses a wrong password, as the app's loading finds it. */
    private static boolean fileEncrypted() throws Exception {
        // Loads the file with a password the tests never set. An encrypted file throws
        // WrongPasswordException and the method returns true; an unencrypted file loads and the
        // method returns false.
        try {
            WalletHelperFactory.getWalletHelper().setupWalletFromFile("not the password", null);
            return false;
        } catch (WrongPasswordException e) {
            return true;
        }
    }

    /**
     * Like following, but returns only the class name of the next started activity.
     */
    private static String nextStarted(Activity screen) throws Exception {
        Intent[] next = new Intent[1];
        AppTestSupport.waitUntil(30, () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    /**
     * Opens the change screen from a plain intent and checks its title and the clear button's
     * visibility. For example, once a password is set, the expected values are
     * change_wallet_password and VISIBLE.
     */
    private ChangePasswordActivity changeScreen(int title, int clearButton) {
        ChangePasswordActivity change = open(ChangePasswordActivity.class, new Intent(app, ChangePasswordActivity.class));
        assertEquals(change.getString(title), String.valueOf(change.getSupportActionBar().getTitle()));
        assertEquals(clearButton, change.findViewById(R.id.clearPasswordButton).getVisibility());
        return change;
    }

    /**
     * Submits, waits until the screen finishes itself, and then expects the given text as the
     * latest toast.
     */
    private static void submitAndWait(ChangePasswordActivity change, int toast) throws Exception {
        change.findViewById(R.id.changeOrSetPasswordButton).performClick();
        AppTestSupport.waitUntil(30, change::isFinishing);
        assertEquals(change.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordIsSetChangedAndCleared() throws Exception {
        // Set, from the settings row; the next start asks for it.
        ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup();
        SettingsActivity settings = settingsScreen.get();
        // Row 2 of the settings list is the password row. The settings screen is paused while the
        // change screen is in front and resumed afterwards, which refreshes the row title.
        SettingsTest.row(settings, 2).performClick();
        settingsScreen.pause();
        Intent toChange = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), toChange.getComponent().getClassName());
        ChangePasswordActivity set = open(ChangePasswordActivity.class, toChange);
        shadowOf(set).setIsTaskRoot(false); // it lies over the settings
        assertEquals(set.getString(R.string.set_new_wallet_password), String.valueOf(set.getSupportActionBar().getTitle()));
        // No password exists yet, so there is nothing to clear and the clear button is hidden.
        assertEquals(View.GONE, set.findViewById(R.id.clearPasswordButton).getVisibility());
        type(set, R.id.editTextNewPass, "secret");
        type(set, R.id.editTextNewPassAgain, "secret");
        submitAndWait(set, R.string.wallet_password_is_changed);
        assertEquals("secret", Info.getInstance().getCurrentWalletPassword());
        // Setting the password also encrypted the wallet file.
        assertTrue(fileEncrypted());
        settingsScreen.resume();
        assertEquals(settings.getString(R.string.change_password),
                ((TextView) SettingsTest.row(settings, 2).findViewById(R.id.settings_item_title)).getText().toString());
        // Acts as a restart; the login must now show its password form, and the right password
        // opens the main screen.
        AppTestSupport.resetAppState();
        LoginActivity login = open(LoginActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, LoginActivity.class));
        assertEquals(View.VISIBLE, login.findViewById(R.id.passwordHolder).getVisibility());
        type(login, R.id.passwordEditText, "secret");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(WalletInfoActivity.class.getName(), nextStarted(login));

        // Change: different fields are refused, also by one press of Enter; equal ones re-encrypt.
        ChangePasswordActivity change = changeScreen(R.string.change_wallet_password, View.VISIBLE);
        type(change, R.id.editTextNewPass, "other");
        type(change, R.id.editTextNewPassAgain, "othre");
        // The toast count is taken before the press, so that one Enter press, which sends two key
        // events, can be shown to raise exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        pressEnter(change, R.id.editTextNewPassAgain);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(change.getString(R.string.pass_dont_match), ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
        type(change, R.id.editTextNewPassAgain, "other");
        submitAndWait(change, R.string.wallet_password_is_changed);
        assertEquals("other", Info.getInstance().getCurrentWalletPassword());
        // Throws WrongPasswordException and fails the test unless the file was re-encrypted with
        // the new password.
        WalletHelperFactory.getWalletHelper().setupWalletFromFile("other", null);

        // Clear: empty fields ask first; the file is saved unencrypted again.
        ChangePasswordActivity clear = changeScreen(R.string.change_wallet_password, View.VISIBLE);
        // Submitting with both fields empty means clearing, which asks for confirmation in a
        // dialog first.
        clear.findViewById(R.id.changeOrSetPasswordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(clear.getString(R.string.clear_password),
                ((TextView) ask.findViewById(R.id.alertTitle)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(30, clear::isFinishing);
        assertEquals(clear.getString(R.string.wallet_password_is_cleared), ShadowToast.getTextOfLatestToast());
        assertTrue(SharedPrefHelper.getInstance().isNoPassword());
        // After the clear, the preference records no password and the file loads with any
        // password.
        assertFalse(fileEncrypted());
    }

    /**
     * Waits for the next started activity, checks its class, and opens it with that same intent so
     * any extras it carries reach the new screen.
     */
    private static <T extends Activity> T following(Activity screen, Class<T> next) throws Exception {
        Intent[] intent = new Intent[1];
        AppTestSupport.waitUntil(30, () -> (intent[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(next.getName(), intent[0].getComponent().getClassName());
        return open(next, intent[0]);
    }

    @Test
    public void backFromTheLastScreenLeavesTheAppSoTheReturnAsks() throws Exception {
        wallet.setNewWalletEncryptionPassword("secret");
        Info.getInstance().setCurrentPassword("secret");
        // With immediate blocking on, leaving the app is expected to lock it.
        SharedPrefHelper.getInstance().setBlockAppImmediately(true);
        HideableActivity.stopPasswordRequesting(); // as the login does before it opens a screen
        ActivityController<MyAddressActivity> only = Robolectric.buildActivity(MyAddressActivity.class,
                new Intent(app, MyAddressActivity.class)).setup();
        // The first screen does not ask for the password, because requesting was stopped just
        // before it.
        assertNull(shadowOf(only.get()).getNextStartedActivity());
        shadowOf(only.get()).clickMenuItem(android.R.id.home); // back on a device ends in the same finish()
        assertTrue(only.get().isFinishing());
        // Runs the full teardown, so no screen of the app is left alive.
        only.pause().stop().destroy();

        // Opening a screen again now starts the lock screen.
        WalletInfoActivity reopened = open(WalletInfoActivity.class, new Intent(app, WalletInfoActivity.class));
        assertEquals(RequestPasswordActivity.class.getName(), nextStarted(reopened));
    }

    @Test
    public void lockAsksOnReturnAndReloadsALostWallet() throws Exception {
        wallet.setNewWalletEncryptionPassword("secret");
        Info.getInstance().setCurrentPassword("secret");
        HideableActivity.stopPasswordRequesting(); // as the login does before it opens the main screen
        Intent toMain = new Intent(app, WalletInfoActivity.class);
        ActivityController<WalletInfoActivity> mainScreen = Robolectric.buildActivity(WalletInfoActivity.class, toMain);
        WalletInfoActivity main = mainScreen.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Back from the background: the lock screen; a wrong password (also by one press of Enter)
        // gives one toast each and keeps it; the right one returns to the screen.
        mainScreen.pause().stop().restart().resume();
        // The pause, stop, restart and resume cycle is the return from the background, and it
        // makes the main screen start the lock.
        RequestPasswordActivity lock = following(main, RequestPasswordActivity.class);
        // The main screen is paused while the lock screen is in front.
        mainScreen.pause();
        type(lock, R.id.passwordEditText, "wrong");
        lock.findViewById(R.id.passwordSubmitBtn).performClick();
        assertEquals(lock.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        // A wrong password shows the toast and empties the field.
        assertEquals("", ((EditText) lock.findViewById(R.id.passwordEditText)).getText().toString());
        int toasts = ShadowToast.shownToastCount();
        type(lock, R.id.passwordEditText, "wrong");
        pressEnter(lock, R.id.passwordEditText);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(lock.isFinishing());
        type(lock, R.id.passwordEditText, "secret");
        lock.findViewById(R.id.passwordSubmitBtn).performClick();
        // Only the right password finishes the lock; the resumed main screen then starts nothing.
        assertTrue(lock.isFinishing());
        mainScreen.resume();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Left again, and the process lost the wallet: the recreated screen asks, and the password
        // reloads the wallet (a wrong one is refused) and opens the main screen again.
        mainScreen.pause().stop();
        // The reset after stop leaves the process without its wallet while the main screen's
        // intent is kept for the recreation.
        AppTestSupport.resetAppState();
        WalletInfoActivity recreated = open(WalletInfoActivity.class, toMain);
        lock = following(recreated, RequestPasswordActivity.class);
        type(lock, R.id.passwordEditText, "wrong");
        lock.findViewById(R.id.passwordSubmitBtn).performClick();
        // With no wallet in memory, even a wrong password goes to the reload screen. The load
        // fails there, the lock screen returns with the wrong_password_reload toast, and the
        // wallet stays unloaded.
        ReloadWalletActivity reload = following(lock, ReloadWalletActivity.class);
        lock = following(reload, RequestPasswordActivity.class);
        assertEquals(reload.getString(R.string.wrong_password_reload), ShadowToast.getTextOfLatestToast());
        assertFalse(WalletHelperFactory.getWalletHelper().isBtcWalletInMemory());
        type(lock, R.id.passwordEditText, "secret");
        lock.findViewById(R.id.passwordSubmitBtn).performClick();
        // The right password loads the wallet on the reload screen, which opens the main screen
        // and finishes itself.
        reload = following(lock, ReloadWalletActivity.class);
        WalletInfoActivity reopened = following(reload, WalletInfoActivity.class);
        assertTrue(reload.isFinishing());
        assertEquals("secret", Info.getInstance().getCurrentWalletPassword());
        // Equal receive addresses show that the same wallet file was loaded again.
        assertEquals(wallet.getCurrentReceiveAddress(), WalletHelperFactory.getWalletHelper().getCurrentReceiveAddress());
        assertEquals("0.0 BTC", String.valueOf(((android.support.design.widget.CollapsingToolbarLayout)
                reopened.findViewById(R.id.collapsing_toolbar)).getTitle()));
        // The reopened main screen does not ask for the password again.
        assertNull(shadowOf(reopened).getNextStartedActivity());
    }
}
