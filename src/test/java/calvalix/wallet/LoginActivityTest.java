/*
 * Robolectric tests drive the login screen through five cases: a first start offline, a first
 * start online, an unlock with a planned restore update, an unlock with a wrong then the right
 * password, and the forgot-password button. Before every test the app state is reset and the
 * network is off; after every test the update service is stopped. The login does its work in the
 * background, so most checks poll the Robolectric shadow for the next started activity.
 * opensMainScreenAfterTheRestoreUpdate is shared by the two cases that need the restore update,
 * and it checks that the main screen opens exactly once.
 */
package calvalix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.api.background.UpdateService;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.settings_activity.RestoreWalletActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(false);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopUpdateService();
    }

    /**
     * Polls until the shadow reports a started intent. The one-element array carries the value out
     * of the lambda, which can only capture effectively final locals. getNextStartedActivity
     * removes the intent it returns, so a later call sees only activities started after this one.
     */
    private static Intent nextStarted(final LoginActivity login) throws Exception {
        final Intent[] next = new Intent[1];
        AppTestSupport.waitUntil(60, () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void firstStartOfflineCreatesWalletAndOpensMainScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Offline, the login creates the wallet and its directory, then opens the main screen
        // without waiting for any sync.
        Intent next = nextStarted(login);
        assertEquals(WalletInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(Info.getInstance().getDirectoryPath()).exists());

        WalletInfoActivity main = Robolectric.buildActivity(WalletInfoActivity.class, next).setup().get();
        AppTestSupport.waitUntil(10, () -> true);
        // A freshly created wallet has no funds and no transactions, so the title reads 0.0 BTC
        // and the empty-list layout and text are shown.
        assertEquals("0.0 BTC", String.valueOf(
                ((CollapsingToolbarLayout) main.findViewById(R.id.collapsing_toolbar)).getTitle()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(main.getString(R.string.empty_list_text),
                ((TextView) main.findViewById(R.id.empty_textview)).getText().toString());
    }

    /**
     * The screen says it downloads the transactions and, its task done, has opened nothing; the
     * host then creates the UpdateService the app asked for. The main screen opens once, after the
     * restore update has finished.
     */
    private static void opensMainScreenAfterTheRestoreUpdate(LoginActivity login) throws Exception {
        TextView progress = (TextView) login.findViewById(R.id.un_appCreatingProgressTextView);
        String downloading = login.getString(R.string.ul_downloadingTransactions);
        AppTestSupport.waitUntil(60, () -> downloading.equals(progress.getText().toString()));
        // Lets queued work run for a while, so that a main screen started too early would show up
        // in the assertNull below.
        AppTestSupport.runFor(1000);
        assertNull(shadowOf(login).getNextStartedActivity());

        final Boolean[] restored = new Boolean[1];
        // Subscribes before the service is started, so that the restore-finished event cannot fire
        // before a listener exists; restored[0] keeps the first element of the result.
        DownloadingListenersManager.getInstance().subscribeToRestoreUpdateFinished(result -> restored[0] = result[0]);
        AppTestSupport.startRequestedUpdateService();
        assertEquals(WalletInfoActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(Boolean.TRUE, restored[0]);
        // A second read finding nothing proves that the main screen was started only once.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void firstStartOnlineWaitsForTheFirstSyncThenOpensMainScreen() throws Exception {
        // The server reports RU only for this test; the finally block puts UA back even when an
        // assertion fails.
        AppTestSupport.setOnline(true);
        AppTestSupport.server().setCountryCode("RU");
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            opensMainScreenAfterTheRestoreUpdate(login);
            assertTrue(new File(Info.getInstance().getDirectoryPath()).exists());
            // On a first start the fiat currency follows the location.
            assertEquals(MyCurrency.RUB, SharedPrefHelper.getInstance().getCurrentFiatCurrency());
        } finally {
            AppTestSupport.server().setCountryCode("UA");
        }
    }

    @Test
    public void unlockWithPendingRestoreUpdateOpensMainScreenOnceAfterIt() throws Exception {
        // Creates a wallet with the password secret, stores the current app version as the last
        // one seen, and plans a restore update. The reset then acts as a new process start, and
        // the test relies on only the persisted state carrying over to the login.
        WalletHelper helper = WalletHelperFactory.getWalletHelper();
        assertTrue(helper.setupOrCreateBitcoinWallet(null, "", null, null));
        helper.setNewWalletEncryptionPassword("secret");
        Info.getInstance().setCurrentPassword("secret");
        SharedPrefHelper.getInstance().saveLastSeenAppVersion(WalletApp.getAppVersionCode());
        UpdateService.planAfterRestoreUpdate();
        AppTestSupport.resetAppState(); // the next start of the process
        AppTestSupport.setOnline(true);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("secret");
        // Even with the right password, the login must wait for the planned restore update before
        // it opens the main screen.
        login.findViewById(R.id.loginButton).performClick();
        opensMainScreenAfterTheRestoreUpdate(login);
    }

    @Test
    public void unlockOpensMainScreenOnlyWithTheRightPassword() throws Exception {
        WalletHelper helper = WalletHelperFactory.getWalletHelper();
        assertTrue(helper.setupOrCreateBitcoinWallet(null, "", null, null));
        helper.setNewWalletEncryptionPassword("secret");
        Info.getInstance().setCurrentPassword("secret");
        // The reset acts as a restart, so the login finds an encrypted wallet and shows the
        // password form.
        AppTestSupport.resetAppState(); // the next start of the process

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final View form = login.findViewById(R.id.passwordHolder);
        final EditText field = (EditText) login.findViewById(R.id.passwordEditText);
        assertEquals(View.VISIBLE, form.getVisibility());
        field.setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        // A wrong password is reported as an error on the field and not by navigation, and the
        // form stays visible for a retry.
        AppTestSupport.waitUntil(60, () -> field.getError() != null);
        assertEquals(login.getString(R.string.ul_incorrectPassword), field.getError().toString());
        assertEquals(View.VISIBLE, form.getVisibility());

        field.setText("secret");
        login.findViewById(R.id.loginButton).performClick();
        // The retry with the right password on the same screen opens the main screen.
        assertEquals(WalletInfoActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordOpensRestoreScreen() throws Exception {
        // Quick enter is switched off before the screen is built. The click starts the restore
        // screen at once, so the intent is read without polling.
        SharedPrefHelper.getInstance().setQuickEnter(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotPasswordButton).performClick();
        assertEquals(RestoreWalletActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
