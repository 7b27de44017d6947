/*
 * Drives the transaction detail screen under Robolectric. Each test first resets app state, goes
 * online and builds a wallet in setUp. It then creates history through AppTestSupport, opens the
 * main screen, taps a history row and starts the detail screen from the intent that tap produced.
 * Small helpers turn the title, a TextView and the rows under inputs_and_outputs into plain
 * strings for the assertions. Expected BTC amounts are rebuilt from satoshis, so they follow
 * whatever fee the wallet actually charged. The first test checks a sent and a received row; the
 * second stores a pending purchase and deletes it through the confirm dialog.
 */
package calvalix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.TransactionsStorage;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.api.CurrencyRatesDownloader;
import calvalix.wallet.logic.api.WalletAPI;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.WalletTx;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The transaction screen, opened from a history row of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TransactionInfoTest {
    /**
     * Replaced in setUp before every test, so no wallet is shared between tests.
     */
    private WalletHelper wallet;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from the same reset state, online, with a
        // freshly set up wallet.
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(true);
        wallet = AppTestSupport.setUpWallet();
    }

    /** Taps the history row and opens the transaction screen from the intent the tap sends. */
    private static TransactionInfoActivity openRow(WalletInfoActivity main, int position) throws Exception {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.transactions_list);
        // Drops intents queued by earlier clicks, such as the send screen's, so the next read
        // returns the one this tap starts.
        shadowOf(main).clearNextStartedActivities();
        // Position 0 is the newest row; the holder exists only for rows the list has laid out.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Checks that the tap targets the detail screen before building that screen from the same
        // intent and its extras.
        assertEquals(TransactionInfoActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through creation to resumed and visible, as a real start would.
        TransactionInfoActivity info = Robolectric.buildActivity(TransactionInfoActivity.class, intent).setup().get();
        AppTestSupport.waitUntil(5, () -> true);
        return info;
    }

    private static String text(TransactionInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    private static List<String> rows(TransactionInfoActivity info) {
        // Every child of the layout becomes one string; children that are not TextViews, such as
        // the divider between senders and receivers, read as "--".
        LinearLayout layout = (LinearLayout) info.findViewById(R.id.inputs_and_outputs);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View row = layout.getChildAt(i);
            texts.add(row instanceof TextView ? ((TextView) row).getText().toString() : "--");
        }
        return texts;
    }

    private static String btc(long satoshis) {
        // Scale 8 turns satoshis into BTC, and trailing zeros are dropped as the app writes them:
        // 1000000 gives "0.01", 410000 gives "0.0041".
        return BigDecimal.valueOf(satoshis, 8).stripTrailingZeros().toPlainString();
    }

    private static String title(TransactionInfoActivity info) {
        // String.valueOf keeps a null title from throwing; it then compares as "null".
        return String.valueOf(((CollapsingToolbarLayout) info.findViewById(R.id.collapsing_toolbar)).getTitle());
    }

    @Test
    public void historyRowOpensTheTransaction() throws Exception {
        // Taken before the payment arrives; it is the "To" address expected on the received row.
        String ours = wallet.getCurrentReceiveAddress().toString();
        // 0.01 BTC with 6 confirmations, so this row shows as confirmed.
        AppTestSupport.receive(wallet, 1000000, 6);
        WalletInfoActivity main = Robolectric.buildActivity(WalletInfoActivity.class).setup().get();
        String theirs = AppTestSupport.server().getLedger().newAddress();
        // 0.004 BTC to a fresh ledger address; being the latest, the send becomes row 0 and the
        // receive moves to row 1.
        AppTestSupport.sendFromMainScreen(main, theirs, "0.004");
        AppTestSupport.waitUntil(5, () -> true);

        TransactionInfoActivity sent = openRow(main, 0);
        // Looks up the stored record by the hash the screen shows, so fee, sender and receivers
        // below come from the same transaction.
        WalletTx sentTx = TransactionsStorage.getInstance().getTransactionByHash(text(sent, R.id.tx_hash));
        assertTrue(sentTx.isSent());
        // A send's title is the amount plus the fee: with a 10000-satoshi fee, 400000 + 10000
        // gives "- 0.0041 BTC".
        assertEquals("- " + btc(400000 + sentTx.getFee()) + " BTC", title(sent));
        // A fresh send has no confirmations yet and counts toward 6.
        assertEquals("Pending (0/6)", text(sent, R.id.tx_status));
        assertEquals(new SimpleDateFormat("HH:mm  MMMM dd, yyyy").format(sentTx.getTime()), text(sent, R.id.tx_time));
        // The senders come first, then the divider, then the receivers; the payee is at receivers
        // index 0 and the change is at index 1.
        assertEquals(Arrays.asList("From", sentTx.getFirstSender(), "--", "To", theirs, sentTx.getReceivers().get(1)), rows(sent));
        assertTrue(wallet.isOurAddress(sentTx.getFirstSender()));
        assertTrue(wallet.isOurAddress(sentTx.getReceivers().get(1))); // the change
        assertTrue(sent.findViewById(R.id.fee_card).isShown());
        assertEquals(btc(sentTx.getFee()) + " BTC", text(sent, R.id.fee));
        assertEquals("0.004 BTC", text(sent, R.id.sending_amount));
        // Tapping the header shows the amount in hryvnias (the exchange's P24 selling rate, 950 000), and back.
        sent.findViewById(R.id.collapsing_toolbar).performClick();
        // The BTC total times the rate, at scale 8, rounded half up to 2 places: 410000 × 950000
        // gives 3895.00 UAH. Spaces are removed because the app groups thousands with a space.
        assertEquals("-" + BigDecimal.valueOf((400000 + sentTx.getFee()) * 950000L, 8).setScale(2, RoundingMode.HALF_UP) + "UAH",
                title(sent).replace(" ", ""));
        // A second tap switches the title back to BTC.
        sent.findViewById(R.id.collapsing_toolbar).performClick();
        assertEquals("- " + btc(400000 + sentTx.getFee()) + " BTC", title(sent));

        Menu menu = ((Toolbar) sent.findViewById(R.id.toolbar)).getMenu();
        shadowOf(sent).clearNextStartedActivities();
        // The toolbar menu action hands an ACTION_VIEW intent carrying the transaction hash to the
        // system.
        menu.performIdentifierAction(R.id.action_open_tx_in_browser, 0);
        Intent browser = shadowOf(sent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://blockchain.info/tx/" + sentTx.getHash(), browser.getDataString());

        // The same main screen is reused; row 1 is the earlier payment to this wallet.
        TransactionInfoActivity received = openRow(main, 1);
        String payer = AppTestSupport.server().getLedger().getServerAddress();
        assertEquals("+ 0.01 BTC", title(received));
        assertEquals("Confirmed (6)", text(received, R.id.tx_status));
        // The payer's address also appears among the receivers, after this wallet's own address.
        assertEquals(Arrays.asList("From", payer, "--", "To", ours, payer), rows(received));
        // A received transaction shows no fee, no sending amount and no delete button.
        assertFalse(received.findViewById(R.id.fee_card).isShown());
        assertFalse(received.findViewById(R.id.sending_amount_card).isShown());
        assertFalse(received.findViewById(R.id.fab_delete_transaction).isShown());
    }

    @Test
    public void pendingPurchaseCanBeDeletedAfterConfirming() throws Exception {
        // A purchase for 1500 UAH as the buy screen makes it: the exchange's form, shown in the
        // web view screen, which stores the pending (virtual) transaction.
        assertTrue(CurrencyRatesDownloader.getInstance().downloadAndSaveRates());
        assertTrue(WalletAPI.getInstance().createSaveAndSendUserID());
        String form = WalletAPI.getInstance().sendBuyingQuery(SharedPrefHelper.getInstance().getUserId(),
                new BigDecimal("1500"), MyCurrency.UAH, MyCurrency.BTC,
                wallet.getAddressForExchangeReceiving().toString()).getResponse();
        // Opening the web view screen with the form and the UAH amount is what stores the virtual
        // transaction.
        Robolectric.buildActivity(PrivatWebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PrivatWebViewActivity.class).putExtra("privatbank_form", form).putExtra("UAH_amount", "1500")).setup();
        assertEquals(1, TransactionsStorage.getInstance().getVirtualTransactions().size());
        // Another record of the purchase is equal and hashes alike; a record may have no receivers.
        WalletTx pending = TransactionsStorage.getInstance().getVirtualTransactions().get(0);
        // A new date, no receivers and a different amount and sender still compare equal, because
        // the copy carries the same operation id.
        WalletTx copy = new WalletTx(new Date(), new ArrayList<String>(), Arrays.asList("Card"), 1, -1L,
                WalletTx.VIRTUAL_TRANSACTION_HEIGHT, null, pending.getOperationID());
        assertEquals(pending, copy);
        assertEquals(pending.hashCode(), copy.hashCode());
        // With an empty receivers list, the first receiver is an empty string rather than an
        // error.
        assertEquals("", copy.getFirstReceiver());

        WalletInfoActivity main = Robolectric.buildActivity(WalletInfoActivity.class).setup().get();
        AppTestSupport.waitUntil(5, () -> true);
        // The pending purchase is the only transaction, so it is row 0.
        TransactionInfoActivity info = openRow(main, 0);
        // A virtual transaction reads as "Processing" instead of a confirmation count.
        assertEquals("Processing", text(info, R.id.tx_status));
        View delete = info.findViewById(R.id.fab_delete_transaction);
        assertTrue(delete.isShown());
        delete.performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this transaction?",
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        // The dialog's click is answered through the main looper, hence the idle; declining keeps
        // both the screen and the transaction.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isFinishing());
        // getTransactions includes the virtual one, so 1 here means nothing was removed.
        assertEquals(1, TransactionsStorage.getInstance().getTransactions().size());

        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(info.isFinishing());
        assertTrue(TransactionsStorage.getInstance().getTransactions().isEmpty());
        // The main screen redraws on its own and swaps the list for the empty layout.
        AppTestSupport.waitUntil(5, () -> main.findViewById(R.id.empty_layout).isShown());
        assertFalse(main.findViewById(R.id.transactions_list).isShown());
    }
}
