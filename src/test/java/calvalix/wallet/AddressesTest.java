/*
 * Drives the addresses list and the details of one address in Robolectric, on a wallet whose coins
 * come from the replacement server with the network on. receiveAndSpend builds the shared history:
 * payments to two receive addresses, then a spend of the first with change. Each step is followed
 * by mining and the same download the update service performs. Lists are compared as text, each
 * row being its TextViews in depth-first order joined by "|". They are waited for, because the
 * screens load in background tasks. Amounts in UAH follow from the downloaded rate of 950000 UAH
 * for 1 BTC.
 */
package calvalix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import calvalix.wallet.addresses_activity.AddressDetailsActivity;
import calvalix.wallet.addresses_activity.AddressesActivity;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.api.CurrencyRatesDownloader;
import calvalix.wallet.logic.models.WalletTx;
import calvalix.wallet.stubs.ReplacementServer;
import calvalix.wallet.ui.behavior.AnchorBottomSheetBehavior;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Base58;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.DumpedPrivateKey;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.UTXO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The addresses screen and one address's details, on coins paid by the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AddressesTest {
    private WalletHelper wallet;
    private ReplacementServer server;
    /**
     * Set by receiveAndSpend; only the tests that call it read them.
     */
    private Address receive0, receive1, change0;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(true);
        server = AppTestSupport.server();
        wallet = AppTestSupport.setUpWallet();
        // The rates are needed for the UAH amounts in the list and in the details.
        assertTrue(CurrencyRatesDownloader.getInstance().downloadAndSaveRates());
    }

    /**
     * Receives 0.03 BTC at receive address 0, then 0.005 and 0.002 BTC at receive address 1, then
     * spends address 0's coins: 0.01 BTC out and 0.0199 BTC change to change address 0 (0.0001 BTC
     * fee). Each step is mined and downloaded as the update service does.
     */
    private void receiveAndSpend() throws Exception {
        receive0 = wallet.getCurrentReceiveAddress();
        server.pay(receive0.toString(), 3000000);
        sync();
        // The test expects getCurrentReceiveAddress to give a different address once address 0 has
        // been paid and synced.
        receive1 = wallet.getCurrentReceiveAddress();
        server.pay(receive1.toString(), 500000);
        server.pay(receive1.toString(), 200000);
        sync();
        change0 = wallet.getAddressForChange();
        Transaction spend = new Transaction(wallet.getParams());
        // The 1000000 goes to a fresh address of the server's ledger, so only the change comes
        // back to the wallet.
        spend.addOutput(Coin.valueOf(1000000), Address.fromBase58(wallet.getParams(), server.getLedger().newAddress()));
        spend.addOutput(Coin.valueOf(1990000), change0);
        // Only address 0's key signs, so only the saved UTXOs paying that address are spent:
        // 3000000 in, 1000000 plus 1990000 out, 10000 fee.
        ECKey key = wallet.getBTCWallet(null).findKeyFromPubHash(receive0.getHash160());
        for (UTXO utxo : SharedPrefHelper.getInstance().getSavedUTXOs()) {
            if (utxo.getScript().getToAddress(wallet.getParams()).equals(receive0)) {
                spend.addSignedInput(new TransactionOutPoint(wallet.getParams(), utxo.getIndex(), utxo.getHash()),
                        utxo.getScript(), key);
            }
        }
        // The test expects submit to return null for this spend.
        assertNull(server.getLedger().submit(spend));
        sync();
    }

    private void sync() throws Exception {
        // Mining first puts the pending payments in a block, then the wallet downloads them.
        server.mineBlock();
        assertTrue(wallet.downloadAndSaveAllTransactionsAndUTXOsOfNew());
    }

    @Test
    public void listShowsEachAddressWithTotalsFiltersAndBothCurrencies() throws Exception {
        receiveAndSpend();
        // r2 is the fresh receive address created after the payments; every row shows its address
        // in trimmed form.
        String r0 = trimmed(receive0), r1 = trimmed(receive1), c0 = trimmed(change0);
        String r2 = trimmed(wallet.getCurrentReceiveAddress());
        // A tap on the header before the first list is loaded changes nothing.
        List<Runnable> loads = new ArrayList<>();
        // Background loads are captured instead of run, so the header tap below happens before any
        // list exists.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        AddressesActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), AddressesActivity.class));
        // Restores the normal executor; only the loads captured so far are held back.
        ShadowPausedAsyncTask.reset();
        RecyclerView list = screen.findViewById(R.id.address_items);
        CollapsingToolbarLayout header = screen.findViewById(R.id.collapsing_toolbar);
        header.performClick();
        // Releases the captured loads onto the pool, after the early tap.
        for (Runnable load : loads) AsyncTask.THREAD_POOL_EXECUTOR.execute(load);
        // Newest first, then the totals row: addresses, transactions, balance.
        waitForRows(list, " 4. " + c0 + "|1|0.0199\n 3. " + r2 + "|0|0.0\n 2. " + r1 + "|2|0.007\n 1. " + r0
                + "|2|0.0\nTotal:|4|4|0.02690000\n");
        // The totals are 4 addresses and 4 transactions (one receive at r0, two at r1, the spend);
        // the balance is 700000 at r1 plus 1990000 change, 2690000 satoshi, shown as 0.0269 BTC.
        assertEquals("0.0269 BTC", String.valueOf(header.getTitle()));
        assertEquals("BTC", text(screen, R.id.currentCurrencyTextView));

        // Used-only drops r2, which has no transaction; the transaction total stays 4.
        shadowOf(screen).clickMenuItem(R.id.show_used_only_items);
        waitForRows(list, " 4. " + c0 + "|1|0.0199\n 2. " + r1 + "|2|0.007\n 1. " + r0 + "|2|0.0\nTotal:|3|4|0.02690000\n");
        // With-BTC also drops r0, spent down to zero; the totals become 2 addresses and 2 + 1 = 3
        // transactions from r1 and c0.
        shadowOf(screen).clickMenuItem(R.id.show_with_btc_items);
        waitForRows(list, " 4. " + c0 + "|1|0.0199\n 2. " + r1 + "|2|0.007\nTotal:|2|3|0.02690000\n");

        // To UAH by the currency label (950000 UAH for 1 BTC), and back by the header.
        screen.findViewById(R.id.currentCurrencyTextView).performClick();
        // 0.0199 x 950000 = 18905 and 0.007 x 950000 = 6650, together 25555; UAH amounts group
        // thousands with a space and keep two decimals.
        waitForRows(list, " 4. " + c0 + "|1|18 905.00\n 2. " + r1 + "|2|6 650.00\nTotal:|2|3|25 555.00\n");
        assertEquals("UAH", text(screen, R.id.currentCurrencyTextView));
        assertEquals("25 555.00 UAH", String.valueOf(header.getTitle()));
        // The header tap switches back to BTC and keeps the with-BTC filter.
        header.performClick();
        waitForRows(list, " 4. " + c0 + "|1|0.0199\n 2. " + r1 + "|2|0.007\nTotal:|2|3|0.02690000\n");
        assertEquals("BTC", text(screen, R.id.currentCurrencyTextView));
        assertEquals("0.0269 BTC", String.valueOf(header.getTitle()));
    }

    @Test
    public void detailsShowQrBalanceHistoryAndTheMenu() throws Exception {
        receiveAndSpend();
        String address = receive1.toString();
        // Row 2 is receive address 1, the second address created.
        AddressDetailsActivity screen = details(2);
        AppTestSupport.waitForQr(screen.findViewById(R.id.qr), address);
        assertEquals(address, text(screen, R.id.address));
        // 700000 satoshi is 0.007 BTC, which is 6650 UAH at the downloaded rate.
        assertEquals("Balance: 0.00700000 BTC (6 650.00 UAH)", text(screen, R.id.address_balance_btc));

        // The history sheet: hidden, opened by its button, closed by Back; a second Back leaves.
        TextView historyButton = screen.findViewById(R.id.show_transaction_history);
        // The count in the button is address 1's two payments.
        assertEquals(screen.getString(R.string.transaction_history) + " (2)", historyButton.getText().toString());
        AnchorBottomSheetBehavior<View> sheet = AnchorBottomSheetBehavior.from(screen.findViewById(R.id.transaction_bottom_sheet));
        assertEquals(AnchorBottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        historyButton.performClick();
        // The sheet settles through the main looper, so its state is polled.
        AppTestSupport.waitUntil(5, () -> sheet.getState() == AnchorBottomSheetBehavior.STATE_EXPANDED);
        RecyclerView history = screen.findViewById(R.id.history_txs_list);
        AppTestSupport.waitUntil(5, () -> history.getChildCount() == 2);
        history.getChildAt(0).performClick();
        // Tapping a history row starts the transaction info screen with that transaction in Gson
        // form.
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(TransactionInfoActivity.class.getName(), info.getComponent().getClassName());
        assertTrue(new Gson().fromJson(info.getStringExtra("calvalix.wallet.transaction"), WalletTx.class)
                .getReceivers().contains(address));
        // The first Back only hides the sheet, and the screen stays open.
        screen.onBackPressed();
        AppTestSupport.waitUntil(5, () -> sheet.getState() == AnchorBottomSheetBehavior.STATE_HIDDEN);
        assertFalse(screen.isFinishing());

        shadowOf(screen).clickMenuItem(R.id.copy_address);
        assertEquals(address, AppTestSupport.clipboard());
        assertEquals(screen.getString(R.string.address_has_been_copied), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.share_address);
        // Sharing goes through a chooser, so the shared text is inside the chooser's EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(address));
        shadowOf(screen).clickMenuItem(R.id.open_in_browser);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://blockchain.info/address/" + address, browser.getDataString());

        // With the sheet hidden, Back closes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void privateKeysOfTheAddressAfterEightQuickTapsAndConfirmation() throws Exception {
        // No payments are made here, so the wallet's first receive address is row 1.
        Address address = wallet.getCurrentReceiveAddress();
        AddressDetailsActivity screen = details(1);
        View qr = screen.findViewById(R.id.qr);
        // Clears the progress dialog, so the latest dialog checked below can only be one the taps
        // open.
        ShadowAlertDialog.reset(); // the addresses screen's progress dialog
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Seven quick taps, a pause that starts the count again, then eight quick taps.
        for (int i = 0; i < 7; i++) qr.performClick();
        // A second's pause restarts the tap count, so the seven taps before it do not add to those
        // after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 7; i++) qr.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // After seven quick taps the test expects no dialog and this toast.
        assertEquals("Left 3 clicks to show private key", ShadowToast.getTextOfLatestToast());
        // The eighth quick tap opens the confirmation question.
        qr.performClick();

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.ask_to_show_private_key), shadowOf(ask).getMessage().toString());
        // Confirming opens a second dialog with the key in two encodings; the looper is idled so
        // that the dialog is shown.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog keys = ShadowAlertDialog.getLatestAlertDialog();
        String base58 = ((TextView) keys.findViewById(R.id.base58_key)).getText().toString();
        String wif = ((TextView) keys.findViewById(R.id.wif_key)).getText().toString();
        // The Base58 text decodes to raw private key bytes and the other text is WIF; each must
        // give back the tapped address.
        assertEquals(address, ECKey.fromPrivate(Base58.decode(base58)).toAddress(wallet.getParams()));
        assertEquals(address, DumpedPrivateKey.fromBase58(wallet.getParams(), wif).getKey().toAddress(wallet.getParams()));
    }

    /** Opens the addresses screen, taps the row of the n-th address and opens what it starts. */
    private AddressDetailsActivity details(int n) throws Exception {
        AddressesActivity addresses = open(new Intent(RuntimeEnvironment.getApplication(), AddressesActivity.class));
        RecyclerView list = addresses.findViewById(R.id.address_items);
        View[] row = new View[1];
        // Rows appear after a background load, so the list is polled until a row's label starts
        // with " n. ".
        AppTestSupport.waitUntil(10, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.addressTextView);
                if (label != null && label.getText().toString().startsWith(" " + n + ". ")) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        // The tap goes to the row's addressLayout, which starts the details screen; the started
        // intent is then built into an activity.
        row[0].findViewById(R.id.addressLayout).performClick();
        return open(shadowOf(addresses).getNextStartedActivity());
    }

    private static String trimmed(Address address) {
        // The list is expected to show each address as its first 8 characters followed by two
        // dots.
        return address.toString().substring(0, 8) + "..";
    }

    /** Waits until the list shows these rows: each row's texts joined by "|", one row a line. */
    private static void waitForRows(RecyclerView list, String expected) throws Exception {
        String[] shown = new String[1];
        try {
            // Keeps the last text read, so a timeout can report it.
            AppTestSupport.waitUntil(10, () -> expected.equals(shown[0] = rows(list)));
        } catch (AssertionError e) {
            // On timeout, this fails with the expected rows and the last shown rows side by side.
            assertEquals(expected, shown[0]);
        }
    }

    private static String rows(RecyclerView list) {
        StringBuilder rows = new StringBuilder();
        // Only the rows currently laid out as children are read, so the expected text must fit on
        // the screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            rows.append(String.join("|", texts)).append('\n');
        }
        return rows.toString();
    }

    private static void collectTexts(View view, List<String> texts) {
        // A TextView subclass such as a Button is also taken as a leaf; other views without
        // children add nothing.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        // The activity class comes from the intent's component, and setup() resumes the activity
        // before it is returned.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
