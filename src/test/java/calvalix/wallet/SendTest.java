/*
 * Runs the send screen against the replacement server: AppTestSupport pays the wallet there, and
 * the screen builds and signs a transaction, confirms it and broadcasts it. Results are read from
 * three places: send.signedTransaction for fee and size, TransactionsStorage and the saved UTXOs
 * for the wallet's own record, and the server ledger for what the recipient got. Amounts are in
 * satoshis: 1000000 received is 0.01 BTC, and 400000 sent is 0.004 BTC. setUp resets state and
 * goes online before the wallet is built, since the send and the rates depend on the network flag.
 */
package calvalix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.TransactionsStorage;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.models.BtcOutTransactionParams;
import calvalix.wallet.logic.models.Invoice;
import calvalix.wallet.logic.models.WalletTx;
import calvalix.wallet.stubs.ReplacementServer;

import com.rey.material.widget.EditText;

import java.math.BigDecimal;

import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.UTXO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The send screen against the replacement server: the wallet is paid on the replacement and the
 * app's own update stores the coins; the screen signs, confirms and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The replacement server's ledger gives fresh recipient addresses and their balances.
     */
    private ReplacementServer server;
    private WalletHelper wallet;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(true);
        server = AppTestSupport.server();
        wallet = AppTestSupport.setUpWallet();
    }

    @Test
    public void sendsBtcAmountWithChosenFeeAndBroadcastsOnYes() throws Exception {
        // Returns the paying transaction's hash, used later to check that its output was spent.
        String paid = AppTestSupport.receive(wallet, 1000000, 1);
        SendActivity send = openSend();
        String to = server.getLedger().newAddress();
        field(send, R.id.send_destination_address_edit_text).setText(to);
        field(send, R.id.amount_edit_text).setText("0.004");
        ((Spinner) send.findViewById(R.id.fee_spinner)).setSelection(0); // fast: 60 sat/byte
        clickSend(send);
        AlertDialog dialog = confirmationDialog();
        Transaction tx = send.signedTransaction;
        // Fee divided by size must be within 1 of 60 sat per byte.
        assertEquals(60.0, tx.getFee().value / (double) tx.getMessageSize(), 1); // bitcoinj sizes before signing

        // Yes broadcasts; the screen finishes with RESULT_OK once the broadcast is done.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(20, send::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        WalletTx sent = TransactionsStorage.getInstance().getTransactionByHash(tx.getHashAsString());
        assertNotNull(sent);
        assertTrue(sent.isSent());
        // Change is what remains after amount and fee: with a fee of 10000, 1000000 − 400000 −
        // 10000 = 590000.
        long change = 1000000 - 400000 - tx.getFee().value;
        boolean changeKept = false;
        // The paid output must be gone from the saved UTXOs, and one output of the new transaction
        // with the change value must be kept.
        for (UTXO u : SharedPrefHelper.getInstance().getSavedUTXOs()) {
            assertFalse(u.getHash().toString().equals(paid));
            changeKept |= u.getHash().equals(tx.getHash()) && u.getValue().value == change;
        }
        assertTrue(changeKept);
        assertEquals(400000, server.getLedger().balance(to));
    }

    @Test
    public void sendsFiatAmountThenEmptiesWalletWithoutTheDialogSwitchedOff() throws Exception {
        AppTestSupport.receive(wallet, 1000000, 1);
        SendActivity send = openSend();
        String to = server.getLedger().newAddress();
        field(send, R.id.send_destination_address_edit_text).setText(to);
        // The button switches input to UAH before the amount is typed.
        send.findViewById(R.id.amount_currency_button).performClick();
        assertEquals("UAH", text(send, R.id.amount_currency_button));
        field(send, R.id.amount_edit_text).setText("3800"); // at 950000 UAH for 1 BTC: 0.004 BTC
        clickSend(send);
        AlertDialog dialog = confirmationDialog();
        dialog.findViewById(R.id.checkbox_show_confirmation_dialog).performClick(); // don't show again
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(20, send::isFinishing);
        assertEquals(400000, server.getLedger().balance(to));

        // The next send starts in UAH, empties the wallet in BTC and broadcasts without asking.
        int dialogs = ShadowDialog.getShownDialogs().size();
        SendActivity next = openSend();
        // The next send keeps UAH, the unit chosen last time.
        assertEquals("UAH", text(next, R.id.amount_currency_button));
        // After the first send, all that is left is its change: 1000000 − 400000 − fee.
        long balance = 600000 - send.signedTransaction.getFee().value;
        String to2 = server.getLedger().newAddress();
        field(next, R.id.send_destination_address_edit_text).setText(to2);
        // Empty wallet switches the unit to BTC and fills in the whole balance, less the fee
        // counted below.
        next.findViewById(R.id.empty_wallet_btn).performClick();
        assertEquals("BTC", text(next, R.id.amount_currency_button));
        clickSend(next);
        AppTestSupport.waitUntil(20, next::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());
        // None of the new dialogs may be an AlertDialog, since the confirmation was switched off;
        // other dialogs are allowed.
        for (Dialog d : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
            assertFalse(d instanceof AlertDialog);
        }
        assertEquals(balance - next.signedTransaction.getFee().value, server.getLedger().balance(to2));
        // No change output, so no coins remain saved.
        assertTrue(SharedPrefHelper.getInstance().getSavedUTXOs().isEmpty());
    }

    @Test
    public void detailsShowTheSignedTransactionAndTheirPushBroadcasts() throws Exception {
        String paid = AppTestSupport.receive(wallet, 1000000, 1);
        SendActivity send = openSend();
        String to = server.getLedger().newAddress();
        field(send, R.id.send_destination_address_edit_text).setText(to);
        field(send, R.id.amount_edit_text).setText("0.004");
        clickSend(send);
        // The neutral button opens the details screen instead of broadcasting.
        confirmationDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Transaction tx = send.signedTransaction;
        ShadowActivity.IntentForResult started = shadowOf(send).getNextStartedActivityForResult();
        TransactionDetailsActivity details = Robolectric.buildActivity(TransactionDetailsActivity.class,
                started.intent).setup().get();
        long fee = tx.getFee().value;
        assertEquals(tx.getMessageSize() + " " + details.getString(R.string.bytesSB), text(details, R.id.tx_size_view));
        // The fee is shown in BTC; setScale(8) is needed because BigDecimal.equals also compares
        // scale, so 10000 sat must read as 0.00010000.
        assertEquals(BigDecimal.valueOf(fee, 8), new BigDecimal(text(details, R.id.fee_view).split(" ")[0]).setScale(8));
        assertEquals(fee / (double) tx.getMessageSize(),
                Double.parseDouble(text(details, R.id.tx_fee_per_byte_view).split(" ")[0]), 0.01);
        // 0.004 BTC at 950000 UAH is 3800, shown grouped with a space.
        assertTrue(text(details, R.id.sending_amount_view).startsWith("0.004 BTC (3 800"));

        // An exchange through another bank opens the same screen with that bank's rate (940000).
        send.showDetailsActivity(send.transactionWaitingToBePushed, tx, false);
        TransactionDetailsActivity otherBank = Robolectric.buildActivity(TransactionDetailsActivity.class,
                shadowOf(send).getNextStartedActivityForResult().intent).setup().get();
        // 0.004 × 940000 = 3760.
        assertTrue(text(otherBank, R.id.sending_amount_view).startsWith("0.004 BTC (3 760"));

        // Sent money has a minus in the title and fiat label; the received payment has none.
        assertTrue(title(details).startsWith("-0.00") && text(details, R.id.fiat_analogue_view).startsWith("-"));
        // Received money: 0.01 BTC at 950000 UAH is 9500, with no minus sign.
        send.showDetailsActivity(TransactionsStorage.getInstance().getTransactionByHash(paid), tx, true);
        TransactionDetailsActivity received = Robolectric.buildActivity(TransactionDetailsActivity.class,
                shadowOf(send).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("0.01 BTC", title(received));
        assertTrue(text(received, R.id.fiat_analogue_view).startsWith("9 500"));

        // The push button finishes the details screen with a result; handing that back to the send
        // screen makes it broadcast.
        details.findViewById(R.id.push_tx_fab).performClick();
        assertTrue(details.isFinishing());
        shadowOf(send).receiveResult(started.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        AppTestSupport.waitUntil(20, send::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        assertEquals(400000, server.getLedger().balance(to));
    }

    @Test
    public void checksShowTheirErrorsAndKeepSendDisabled() throws Exception {
        AppTestSupport.receive(wallet, 1000000, 1);
        SendActivity send = openSend();
        EditText address = field(send, R.id.send_destination_address_edit_text);
        EditText amount = field(send, R.id.amount_edit_text);
        View sendButton = send.findViewById(R.id.send_transaction_action_bar_button);
        // A bad checksum is refused as soon as it is typed.
        address.setText("1BoatSLRHtKNngkdXEeobR76b53LETtpyX"); // one letter off: a bad checksum
        assertEquals(send.getString(R.string.enter_correct_destination_address), String.valueOf(address.getError()));
        address.setText(server.getLedger().newAddress());
        assertNull(address.getError());
        // 0.02 BTC is more than the 0.01 BTC received.
        amount.setText("0.02");
        assertEquals(send.getString(R.string.not_enough_money_error), String.valueOf(amount.getError()));
        assertFalse(sendButton.isEnabled());
        // One satoshi is below the minimum, and the error text contains that minimum.
        amount.setText("0.00000001");
        assertTrue(String.valueOf(amount.getError()).contains(send.getString(R.string.min_btc_tranfer_amount)));
        assertFalse(sendButton.isEnabled());

        amount.setText("0.004");
        // Offline after the form is valid: Send shows a toast and opens no dialog.
        AppTestSupport.setOnline(false);
        clickSend(send);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(send.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Text shorter than "bitcoin:" is taken as an address.
        assertEquals("1Boat", new Invoice("1Boat").getAddress());
        assertEquals("", new Invoice("").getAddress());
        assertEquals("1Boat", new BtcOutTransactionParams("1Boat").getAddress());
    }

    private SendActivity openSend() {
        SendActivity send = Robolectric.buildActivity(SendActivity.class, new Intent(app, SendActivity.class))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return send;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String title(Activity screen) {
        return String.valueOf(((CollapsingToolbarLayout) screen.findViewById(R.id.collapsing_toolbar)).getTitle());
    }

    private static EditText field(Activity screen, int id) {
        return (EditText) screen.findViewById(id);
    }

    private static void clickSend(SendActivity send) {
        View button = send.findViewById(R.id.send_transaction_action_bar_button);
        // Asserted first, so a form the screen refuses fails here with that message instead of a
        // click going through.
        assertTrue("Send is enabled", button.isEnabled());
        button.performClick();
    }

    private static AlertDialog confirmationDialog() throws Exception {
        // Polls until the latest dialog is an AlertDialog and showing; any other latest dialog
        // keeps it waiting.
        AppTestSupport.waitUntil(20, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
