/*
 * Drives the main screen under Robolectric, starting every test from a reset, online app with a
 * freshly set up wallet. The started helper clears the queue of started intents, runs an action
 * and polls until an intent appears, since menu buttons start their screens after a delay. It only
 * peeks, so the same intent can still be read with its request code afterwards. shownDialog idles
 * the main looper before reading the latest dialog. The tests cover the balance, fiat value and
 * history rows; toolbar nudges; the action menu and offline state; drawer links; the rating row
 * after a send; and the one-time notice.
 */
package calvalix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import calvalix.wallet.exchange_activity.RUBExchangeActivity;
import calvalix.wallet.exchange_activity.UAHExchangeActivity;
import calvalix.wallet.addresses_activity.AddressesActivity;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.TransactionsStorage;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.api.CurrencyRatesDownloader;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.WalletTx;
import calvalix.wallet.settings_activity.ChangePasswordActivity;
import calvalix.wallet.settings_activity.SettingsActivity;

import com.velnetix.ratingrequest.RatingRequestView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: balance, rate and history, its toolbar, action menu, drawer and notices. */
@RunWith(RobolectricTestRunner.class)
public class WalletInfoTest {
    /**
     * Replaced in setUp before each test.
     */
    private WalletHelper wallet;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts reset, online and with its own wallet.
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(true);
        wallet = AppTestSupport.setUpWallet();
    }

    private WalletInfoActivity openMainScreen() throws Exception {
        // setup() brings the screen to resumed and visible before waitUntil lets its start-up work
        // run.
        WalletInfoActivity main = Robolectric.buildActivity(WalletInfoActivity.class).setup().get();
        AppTestSupport.waitUntil(5, () -> true);
        return main;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Searches the whole window through its decor view, so the lookup also reaches views
        // outside the content area.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** A BTC amount as the app writes it (no trailing zeros), from satoshis. */
    private static String btc(long satoshis) {
        // Scale 8 turns satoshis into BTC with trailing zeros dropped: 590000 gives "0.0059",
        // 1000000 gives "0.01".
        return BigDecimal.valueOf(satoshis, 8).stripTrailingZeros().toPlainString();
    }

    /** What the screen asks the system to start when the action runs (a menu button's after 300 ms). */
    private static Intent started(Activity screen, Callable<?> action) throws Exception {
        // Clearing first means the polled intent can only come from this action.
        shadowOf(screen).clearNextStartedActivities();
        action.call();
        // A one-slot array lets the lambda hand the found intent out, since it cannot assign a
        // local variable.
        Intent[] next = new Intent[1];
        // Peek leaves the intent queued, so callers can still read
        // peekNextStartedActivityForResult for the same start.
        AppTestSupport.waitUntil(5, () -> (next[0] = shadowOf(screen).peekNextStartedActivity()) != null);
        return next[0];
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static AlertDialog shownDialog() {
        // Dialogs are shown through the main looper, so queued work must run before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A text without its spaces (the app groups thousands with a space). */
    private static String plain(String text) {
        // For example, "975 000.00 UAH" becomes "975000.00UAH".
        return text.replace(" ", "");
    }

    @Test
    public void showsBalanceRateAndHistoryNewestFirst() throws Exception {
        WalletInfoActivity main = openMainScreen();
        // Before any history exists, the screen shows the welcome text and the empty-history
        // message.
        assertEquals("Welcome to Calvalix Wallet!", text(main, R.id.textview_welcome));
        assertTrue(main.findViewById(R.id.empty_textview).isShown());

        // 0.01 BTC received and confirmed by 6 blocks; the screen redraws when the sync stores it.
        AppTestSupport.receive(wallet, 1000000, 6);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.transactions_list);
        // Waits until the sync has stored the payment and the list has replaced the empty layout
        // with one row.
        AppTestSupport.waitUntil(5, () -> list.isShown() && list.getAdapter().getItemCount() == 1);
        assertFalse(main.findViewById(R.id.empty_layout).isShown());
        String theirs = AppTestSupport.server().getLedger().newAddress();
        AppTestSupport.sendFromMainScreen(main, theirs, "0.004");
        AppTestSupport.waitUntil(5, () -> true);

        WalletTx sent = null;
        // Keeps the sent transaction; the send above is the only one in this history.
        for (WalletTx tx : TransactionsStorage.getInstance().getTransactions()) if (tx.isSent()) sent = tx;
        // The balance left after paying the amount and the fee: with a 10000-satoshi fee, 1000000
        // − 400000 − 10000 = 590000.
        long balance = 1000000 - 400000 - sent.getFee();
        assertEquals(btc(balance) + " BTC", String.valueOf(
                ((CollapsingToolbarLayout) main.findViewById(R.id.collapsing_toolbar)).getTitle()));
        // The exchange's P24 rates: selling 950 000, buying 1 000 000 UAH for 1 BTC.
        assertEquals(BigDecimal.valueOf(balance * 950000L, 8).setScale(2, RoundingMode.HALF_UP) + "UAH",
                plain(text(main, R.id.fiat_textview)));
        // The average rate is the mean of the selling and buying rates: (950000 + 1000000) / 2 =
        // 975000.
        assertEquals("1BTC=975000.00UAH", plain(text(main, R.id.average_exchange_rate_textview)));

        assertEquals(2, list.getAdapter().getItemCount());
        int orange = main.getResources().getColor(R.color.colorOrange);
        // Position 0 is the newest row, the send.
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("- " + btc(400000 + sent.getFee()) + " BTC", text(newest, R.id.amountTextView));
        assertEquals("Sent", text(newest, R.id.fromToTextView));
        // The other party's address is cut to its first 7 characters, followed by "...".
        assertEquals("to " + theirs.substring(0, 7) + "...", text(newest, R.id.senderReceiverTextView));
        // An unconfirmed send counts toward 6 and is drawn in orange.
        assertEquals("Confirmations (0/6)", text(newest, R.id.confirmationTextView));
        assertEquals(orange, ((TextView) newest.findViewById(R.id.amountTextView)).getCurrentTextColor());
        View older = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("+ 0.01 BTC", text(older, R.id.amountTextView));
        assertEquals("Received", text(older, R.id.fromToTextView));
        String payer = AppTestSupport.server().getLedger().getServerAddress();
        assertEquals("from " + payer.substring(0, 7) + "...", text(older, R.id.senderReceiverTextView));
        // A received row with 6 confirmations reads "Completed", while the detail screen says
        // "Confirmed".
        assertEquals("Completed (6)", text(older, R.id.confirmationTextView));
        assertEquals(main.getResources().getColor(R.color.colorReceived),
                ((TextView) older.findViewById(R.id.amountTextView)).getCurrentTextColor());
    }

    @Test
    public void toolbarNudgesShowRecoveryPhraseAskForPasswordAndShowAddress() throws Exception {
        WalletInfoActivity main = openMainScreen();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // On a fresh wallet, both nudges are in the toolbar.
        assertTrue(menu.findItem(R.id.menu_action_write_mnemonic).isVisible());
        assertTrue(menu.findItem(R.id.menu_action_set_password).isVisible());

        menu.performIdentifierAction(R.id.menu_action_write_mnemonic, 0);
        // The first dialog is a warning; its positive button opens the dialog with the words.
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog words = shownDialog();
        String phrase = ((TextView) words.findViewById(R.id.mnemonic_dialog_text_field)).getText().toString();
        assertEquals(wallet.getMnemonic(), phrase);
        // The phrase shown is the wallet's own mnemonic, 12 words long.
        assertEquals(12, phrase.trim().split("\\s+").length);
        assertEquals("Got it, I wrote it down", words.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        words.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // dialog buttons answer through the looper
        // Confirming stores the flag and hides the nudge from the menu.
        assertTrue(SharedPrefHelper.getInstance().isMnemonicCopied());
        assertFalse(menu.findItem(R.id.menu_action_write_mnemonic).isVisible());

        menu.performIdentifierAction(R.id.menu_action_set_password, 0);
        // The password nudge also asks first; accepting starts the password screen.
        assertEquals(ChangePasswordActivity.class.getName(), className(started(main, () ->
                shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick())));
        // The intent is still queued because started only peeks, so its request code can be
        // checked here: 2.
        assertEquals(2, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        assertEquals(MyAddressActivity.class.getName(), className(started(main, () ->
                menu.performIdentifierAction(R.id.menu_action_help_address, 0))));
    }

    @Test
    public void actionMenuOpensScreensAndOfflineDisablesSendExchangeAndBuy() throws Exception {
        WalletInfoActivity main = openMainScreen();
        // Each action button starts its own screen: send with request code 4, exchange with 5.
        assertEquals(ReceiveActivity.class.getName(), className(started(main, () ->
                main.findViewById(R.id.action_receive).performClick())));
        assertEquals(SendActivity.class.getName(), className(started(main, () ->
                main.findViewById(R.id.action_send).performClick())));
        assertEquals(4, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        Intent sell = started(main, () -> main.findViewById(R.id.action_exchange).performClick());
        assertEquals(UAHExchangeActivity.class.getName(), className(sell));
        // The exchange button passes false in boolean_var and the buy button passes true, both to
        // the same UAH screen.
        assertFalse(sell.getBooleanExtra("boolean_var", true));
        assertEquals(5, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        Intent buy = started(main, () -> main.findViewById(R.id.buy_bitcoin_button).performClick());
        assertEquals(UAHExchangeActivity.class.getName(), className(buy));
        assertTrue(buy.getBooleanExtra("boolean_var", false));
        // The fiat preference is read at click time, so the same open screen now starts the RUB
        // exchange.
        SharedPrefHelper.getInstance().setCurrentFiatCurrency(MyCurrency.RUB);
        Intent sellForRoubles = started(main, () -> main.findViewById(R.id.action_exchange).performClick());
        assertEquals(RUBExchangeActivity.class.getName(), className(sellForRoubles));
        assertFalse(sellForRoubles.getBooleanExtra("boolean_var", true));

        // The system's broadcast when the connection is lost.
        AppTestSupport.setOnline(false);
        // After the broadcast, send, exchange and buy are disabled, while receive stays enabled.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.waitUntil(5, () -> !main.findViewById(R.id.action_send).isEnabled());
        assertFalse(main.findViewById(R.id.action_exchange).isEnabled());
        assertFalse(main.findViewById(R.id.buy_bitcoin_button).isEnabled());
        assertTrue(main.findViewById(R.id.action_receive).isEnabled());
    }

    @Test
    public void drawerOpensScreensAndHandsLinksToTheSystem() throws Exception {
        WalletInfoActivity main = openMainScreen();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The drawer opens the rates, addresses and settings screens; settings uses request code
        // 2, the same as the password screen.
        assertEquals(ExchangeInfoActivity.class.getName(), className(started(main, () ->
                drawer.performIdentifierAction(R.id.nav_exchange_rates, 0))));
        assertEquals(AddressesActivity.class.getName(), className(started(main, () ->
                drawer.performIdentifierAction(R.id.nav_addresses_info, 0))));
        assertEquals(SettingsActivity.class.getName(), className(started(main, () ->
                drawer.performIdentifierAction(R.id.nav_settings, 0))));
        assertEquals(2, shadowOf(main).peekNextStartedActivityForResult().requestCode);

        // The FAQ is handed to the system as an ACTION_VIEW link.
        Intent faq = started(main, () -> drawer.performIdentifierAction(R.id.nav_faq, 0));
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://calvalix.example/faq/", faq.getDataString());
        // Email goes through a chooser wrapping an ACTION_SENDTO mailto intent with a fixed
        // subject; calling uses ACTION_DIAL with a tel: URI.
        Intent chooser = started(main, () -> drawer.performIdentifierAction(R.id.nav_email_us, 0));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@calvalix.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Calvalix Wallet feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent dial = started(main, () -> drawer.performIdentifierAction(R.id.nav_call_us, 0));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+380441234567", dial.getDataString());
    }

    /** The rating row the history shows a second after a successful send's result, or null. */
    private static RatingRequestView ratingRowAfterSend(WalletInfoActivity main, Intent send) {
        // Delivers RESULT_OK for the send intent as if the send screen had just returned, which is
        // what can add the rating row.
        shadowOf(main).receiveResult(send, Activity.RESULT_OK, send);
        // 1.5 s of looper time covers the one-second delay before the row is added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.transactions_list);
        // Scans only the list's attached children; returns null when no rating row is among them.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof RatingRequestView) return (RatingRequestView) list.getChildAt(i);
        }
        return null;
    }

    /** Answers the row's first question, then the second one, and waits until the row is gone. */
    private static Intent answer(WalletInfoActivity main, RatingRequestView row, boolean enjoying, boolean accept)
            throws Exception {
        // Answering the first question picks the second view: accepting leads to the rating
        // question, declining to the feedback question.
        row.findViewById(com.velnetix.ratingrequest.R.id.nudge)
                .findViewById(enjoying ? com.velnetix.ratingrequest.R.id.accept_btn : com.velnetix.ratingrequest.R.id.decline_btn)
                .performClick();
        View second = row.findViewById(enjoying ? com.velnetix.ratingrequest.R.id.rating : com.velnetix.ratingrequest.R.id.feedback);
        assertTrue(second.isShown());
        shadowOf(main).clearNextStartedActivities();
        second.findViewById(accept ? com.velnetix.ratingrequest.R.id.accept_btn : com.velnetix.ratingrequest.R.id.decline_btn)
                .performClick();
        // Waits for the row to detach before reading what was started; the result is null when the
        // answer starts nothing.
        AppTestSupport.waitUntil(5, () -> row.getParent() == null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void ratingRequestAfterSendingWhenLaunchedOftenEnough() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefHelper prefs = SharedPrefHelper.getInstance();
        // Ten payments to the wallet; with the send below the history holds more than 10.
        for (int i = 0; i < 9; i++) AppTestSupport.server().pay(wallet.getCurrentReceiveAddress().toString(), 100000);
        // The tenth payment is received with 1 confirmation.
        AppTestSupport.receive(wallet, 100000, 1);
        WalletInfoActivity main = openMainScreen();
        // The send screen's intent is kept so its result can be replayed for each launch count
        // below.
        Intent send = AppTestSupport.sendFromMainScreen(main, AppTestSupport.server().getLedger().newAddress(), "0.001")
                .getIntent();
        // This process's start was counted before the test's state was reset: count from a fresh install.
        prefs.resetAppLaunchCount();
        // Each call counts as one app launch.
        app.onCreate();
        assertNull(ratingRowAfterSend(main, send)); // the first launch
        app.onCreate();
        app.onCreate();
        assertNull(ratingRowAfterSend(main, send)); // three launches
        app.onCreate();
        // Three launches show no row and the fourth does, so the row first appears at four
        // launches.
        RatingRequestView row = ratingRowAfterSend(main, send);

        // Enjoying and agreeing to rate hands a store link to the system; after that the row stops
        // appearing.
        Intent market = answer(main, row, true, true);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=calvalix.wallet", market.getDataString());
        assertNull(ratingRowAfterSend(main, send)); // rated

        prefs.setUserRatedApp(false);
        // Enjoying but declining to rate starts nothing and resets the launch count to 0.
        assertNull(answer(main, ratingRowAfterSend(main, send), true, false));
        assertEquals(0, prefs.getAppLaunchCount());
        for (int i = 0; i < 4; i++) app.onCreate();
        // Four new launches are not enough while the last decline is recent; setting its date to 0
        // lifts that block.
        assertNull(ratingRowAfterSend(main, send)); // declined a moment ago
        prefs.setLastDeclineDate(0);

        // Answering "not enjoying" and agreeing opens the email chooser; after that the row is
        // held back for the current version.
        Intent chooser = answer(main, ratingRowAfterSend(main, send), false, true);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@calvalix.example", mail.getData().getSchemeSpecificPart());
        assertNull(ratingRowAfterSend(main, send)); // feedback given for this version
        prefs.setBadVersionCode(0);
        // Declining feedback starts nothing and records the current version as bad, which also
        // hides the row.
        assertNull(answer(main, ratingRowAfterSend(main, send), false, false));
        assertEquals(WalletApp.getAppVersionCode(), prefs.getBadVersionCode());
        assertNull(ratingRowAfterSend(main, send));
        // Ten received transactions plus the send; the rating row is gone.
        assertEquals(11, ((RecyclerView) main.findViewById(R.id.transactions_list)).getAdapter().getItemCount());
    }

    @Test
    public void noticeOnceWhenBuyingForHryvniaIsNotOffered() throws Exception {
        // The server is made to withhold buying only for the rates download; finally restores it
        // even if the download fails.
        AppTestSupport.server().setBuyingOffered(false);
        try {
            assertTrue(CurrencyRatesDownloader.getInstance().downloadAndSaveRates());
        } finally {
            AppTestSupport.server().setBuyingOffered(true);
        }
        WalletInfoActivity main = openMainScreen();
        // The notice appears as soon as the screen opens.
        AlertDialog notice = shownDialog();
        assertEquals("Buying BTC for hryvnias is coming soon.",
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        // Its negative button hands the news link to the system and closes the dialog.
        Intent link = started(main, () -> notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://news.example/uah-to-btc-exchange", link.getDataString());
        assertFalse(notice.isShowing());

        openMainScreen();
        // Opening the screen again shows no new dialog, so the notice appears only once.
        assertTrue(ShadowDialog.getLatestDialog() == notice);
    }
}
