/*
 * Drives both exchange screens against the replacement's exchange service through the menu's
 * sell/buy action and its confirmation dialogs, then checks what the service recorded for each
 * request and what the app's history shows afterwards. setUp gives every test a fresh app state, a
 * wallet holding 2 BTC confirmed in one block and synced, and the default fee and bank list
 * downloaded. Tests change stored preferences such as the fiat currency or last exchange type
 * before opening a screen, because the screen reads them when it is built. Helpers find the action
 * menu by walking the decor view, type into fields, read back their text and errors, and wait on
 * the main looper for dialogs and toasts.
 */
package calvalix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import calvalix.wallet.exchange_activity.RUBExchangeActivity;
import calvalix.wallet.exchange_activity.UAHExchangeActivity;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.TransactionsStorage;
import calvalix.wallet.logic.api.UpdateHelper;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.WalletTx;
import calvalix.wallet.stubs.Exchange;
import calvalix.wallet.stubs.Ledger;
import calvalix.wallet.stubs.ReplacementServer;

import com.google.gson.Gson;
import com.rey.material.widget.EditText;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.script.ScriptBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The exchange screens against the replacement's exchange service: a wallet holding 2 BTC paid on
 * the replacement and stored by the app's own sync, the banks, fees and rates downloaded as the
 * update service does.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    /**
     * A card number the card field accepts (the first test asserts no error for it), while the
     * same digits ending in 2 fail the Luhn check.
     */
    private static final String CARD = "4111111111111111";
    private ReplacementServer server;
    private Exchange exchange;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(true);
        server = AppTestSupport.server();
        exchange = server.getExchange();
        // 200000000 satoshis is 2 BTC; receive mines one block and runs the total and hot updates,
        // so the balance is stored before any screen opens.
        AppTestSupport.receive(AppTestSupport.setUpWallet(), 200000000, 1);
        // The bank spinners and the fee selector depend on this download, so a failure here would
        // make every test below misleading.
        assertTrue(UpdateHelper.getInstance().updateDefaultFeeAndBanks());
    }

    @Test
    public void sellsToPrivatCardAndShowsTheSalePaid() throws Exception {
        UAHExchangeActivity screen = open(UAHExchangeActivity.class, false);
        // The last exchange type is "buying" on a first start: the user swaps to selling.
        screen.findViewById(R.id.directions_container).performClick();
        assertEquals(screen.getString(R.string.bitcoin), title(screen, R.id.sell_direction));
        assertEquals(screen.getString(R.string.hryvnia), title(screen, R.id.buy_direction));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fee_layout).getVisibility());

        type(screen, R.id.card_number, "4111111111111112"); // fails the Luhn check
        assertEquals(screen.getString(R.string.incorrect_card_number), error(screen, R.id.card_number));
        // At the 950 000 UAH sell rate, 0.0001 BTC gives 95 UAH, below the 101 UAH lower bound of
        // one sale.
        type(screen, R.id.amount_edit_text, "0.0001"); // 95 UAH
        assertTrue(error(screen, R.id.amount_edit_text).startsWith("\n" + screen.getString(R.string.amount_too_low)));
        // 1.5 BTC at 950 000 UAH is 1 425 000 UAH, more than the exchange's fiat reserve.
        type(screen, R.id.amount_edit_text, "1.5"); // above the 1 000 000 UAH reserve
        assertTrue(error(screen, R.id.amount_edit_text).startsWith("\n" + screen.getString(R.string.balance_too_high)));
        type(screen, R.id.amount_edit_text, "2.5");
        // Unlike the range errors, this one is the bare message, with no leading newline.
        assertEquals(screen.getString(R.string.not_enough_balance), error(screen, R.id.amount_edit_text));
        type(screen, R.id.amount_edit_text, "0.002");
        // The amount is now valid, but the invalid card number still keeps the action disabled.
        assertFalse(menu(screen).findItem(R.id.action_sell_and_buy_btn).isEnabled());
        type(screen, R.id.card_number, CARD);
        // The field groups the digits in fours as they are set.
        assertEquals("4111 1111 1111 1111", text(screen, R.id.card_number));
        assertNull(error(screen, R.id.card_number));

        // The positive button accepts the confirmation; the screen then sends the coins and
        // finishes with RESULT_OK.
        confirm(press(screen, null), DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitUntil(20, screen::isFinishing);
        assertEquals(screen.getString(R.string.transactionSent), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String id = exchange.getLastOperationId();
        Map<String, String> sale = exchange.getOperation(id);
        assertEquals(CARD, sale.get("dest_card_number"));
        // 0.002 BTC is recorded by the exchange as 200000 satoshis.
        assertEquals("200000", sale.get("satoshis"));
        assertEquals(1, exchange.status(id)); // the ledger has the payment, unconfirmed

        // The history after the next sync, and the status check of the sale it opens.
        assertTrue(UpdateHelper.getInstance().makeTotalUpdate());
        WalletTx sold = null;
        // The sale is found in the synced history by its operation id.
        for (WalletTx tx : TransactionsStorage.getInstance().getTransactions()) if (id.equals(tx.getOperationID())) sold = tx;
        assertTrue(sold.isSold());
        assertEquals(screen.getString(R.string.history_sold_to_text), historyRow(screen, sold));
        // The stored amount is the 200000 satoshis sent plus the network fee.
        assertEquals(200000 + sold.getFee(), sold.getAmount());
        // The status check the screen starts answers after the screen is shown, as on a device.
        List<Runnable> held = new ArrayList<>();
        // Collects the screen's AsyncTasks instead of running them, so its first state can be
        // asserted before the status check answers.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        TransactionInfoActivity info = Robolectric.buildActivity(TransactionInfoActivity.class, new Intent()
                .putExtra("calvalix.wallet.transaction", new Gson().toJson(sold))).setup().get();
        // Restores normal scheduling; the tasks already collected stay held until the loop below.
        ShadowPausedAsyncTask.reset();
        TextView status = info.findViewById(R.id.exchange_status);
        assertEquals(info.getString(R.string.not_verified_by_web3), status.getText().toString());
        // The held status checks run on the real thread pool, and the wait lets their results
        // reach the screen.
        for (Runnable task : held) AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        AppTestSupport.waitUntil(10, () -> status.getText().toString().equals(info.getString(R.string.verified_by_web3)));
        assertEquals(id, ((TextView) info.findViewById(R.id.exchange_id)).getText().toString());
    }

    @Test
    public void sellsToAnotherUkrainianBank() throws Exception {
        // The screen opens in selling mode, so no swap of directions is needed.
        SharedPrefHelper.getInstance().saveLastExchangeType(false); // the last exchange was a sale
        UAHExchangeActivity screen = open(UAHExchangeActivity.class, false);
        Spinner banks = screen.findViewById(R.id.other_banks_drop_down_list);
        assertEquals(6, banks.getCount()); // PrivatBank, the service's four, "other bank"
        // Index 5 is the last entry, which asks for the recipient bank's details by hand.
        banks.setSelection(5);
        AppTestSupport.waitUntil(5, () -> screen.findViewById(R.id.accountNumberBlock).isShown());
        assertFalse(screen.findViewById(R.id.card_number).isShown());
        assertTrue(screen.findViewById(R.id.otherPersonalDataBlock).isShown());

        type(screen, R.id.surname_of_recipient, "Bank-1"); // only letters, digits and spaces
        // A hyphen makes the field reject the whole text, leaving it empty.
        assertEquals("", text(screen, R.id.surname_of_recipient));
        type(screen, R.id.surname_of_recipient, "Kredobank");
        type(screen, R.id.edrpo_code_edit_text, "12345670"); // fails the checksum
        assertEquals(screen.getString(R.string.edrpo_incorrect_length_error), error(screen, R.id.edrpo_code_edit_text));
        type(screen, R.id.edrpo_code_edit_text, "20000090"); // remainder 10 on both passes: digit 0
        assertNull(error(screen, R.id.edrpo_code_edit_text));
        type(screen, R.id.edrpo_code_edit_text, "12345678");
        assertNull(error(screen, R.id.edrpo_code_edit_text));
        type(screen, R.id.mfo_code_edit_text, "32531");
        // Five digits are rejected with the length error; the six-digit code below passes.
        assertEquals(screen.getString(R.string.mfo_incorrect_length_error), error(screen, R.id.mfo_code_edit_text));
        type(screen, R.id.mfo_code_edit_text, "325365");
        type(screen, R.id.account_number, "2600");
        // Four digits are too short; the eleven-digit number below passes.
        assertEquals(screen.getString(R.string.card_number_too_short_error), error(screen, R.id.account_number));
        type(screen, R.id.account_number, "26001234567");
        type(screen, R.id.paymentPurposeEditText, "За товар");
        type(screen, R.id.amount_edit_text, "0.002");
        assertFalse(menu(screen).findItem(R.id.action_sell_and_buy_btn).isEnabled()); // no names yet
        type(screen, R.id.user_last_name, "Шевченко");
        type(screen, R.id.user_first_name, "Тарас");

        // The exchange has already recorded the request when the confirmation shows, so the
        // operation is read before the dialog is answered.
        Dialog dialog = press(screen, null);
        Map<String, String> sale = exchange.getOperation(exchange.getLastOperationId());
        assertEquals("exchanges/create_sell_btc_special_bank_request", sale.get("request"));
        // The fields are joined with "|" so one assertion checks them all; the account number
        // travels as dest_card_number.
        assertEquals("Kredobank|12345678|325365|За товар|Шевченко|Тарас|26001234567", sale.get("bank_name") + "|"
                + sale.get("edrpo") + "|" + sale.get("mfo") + "|" + sale.get("details") + "|" + sale.get("last_name")
                + "|" + sale.get("first_name") + "|" + sale.get("dest_card_number"));
        // Declining keeps the screen open for the next bank.
        confirm(dialog, DialogInterface.BUTTON_NEGATIVE);

        // A listed bank fills its requisites and hides them.
        banks.setSelection(1);
        AppTestSupport.waitUntil(5, () -> text(screen, R.id.edrpo_code_edit_text).equals("00032129"));
        assertEquals("АТ \"ОЩАДБАНК\"", text(screen, R.id.surname_of_recipient));
        assertEquals("300465", text(screen, R.id.mfo_code_edit_text));
        assertFalse(screen.findViewById(R.id.otherBankBlock).isShown());
        type(screen, R.id.account_number, "26009876543");
        // The declined dialog is passed so that press waits for a new dialog instead of returning
        // that one.
        press(screen, dialog);
        sale = exchange.getOperation(exchange.getLastOperationId());
        assertEquals("АТ \"ОЩАДБАНК\"|00032129|300465|Шевченко|26009876543", sale.get("bank_name") + "|"
                + sale.get("edrpo") + "|" + sale.get("mfo") + "|" + sale.get("last_name") + "|" + sale.get("dest_card_number"));
    }

    @Test
    public void buysWithHryvniaThroughTheBankForm() throws Exception {
        UAHExchangeActivity screen = open(UAHExchangeActivity.class, true);
        // In buying mode the fee selector is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.fee_layout).getVisibility());
        type(screen, R.id.amount_edit_text, "0.0001"); // below the 0.0002 BTC minimum
        assertTrue(error(screen, R.id.amount_edit_text).startsWith("\n" + screen.getString(R.string.amount_too_low)));
        // At the 1 000 000 UAH buy rate, 0.05 BTC is 50 000 UAH, which is rejected as too high.
        type(screen, R.id.amount_edit_text, "0.05"); // the 50 000 UAH limit of one purchase
        assertTrue(error(screen, R.id.amount_edit_text).startsWith("\n" + screen.getString(R.string.balance_too_high)));
        type(screen, R.id.amount_edit_text, "0.0015");
        // Buying asks for no confirmation: the action creates the order, starts the bank form and
        // finishes the screen.
        assertTrue(menu(screen).performIdentifierAction(R.id.action_sell_and_buy_btn, 0));
        Intent[] next = new Intent[1];
        // The array carries the started intent out of the lambda.
        AppTestSupport.waitUntil(20, () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertTrue(screen.isFinishing());
        String id = exchange.getLastOperationId();
        String address = exchange.getOperation(id).get("address");
        // 0.0015 BTC at 1 000 000 UAH is 1500 UAH.
        assertEquals("1500", exchange.getOperation(id).get("fiat_amount"));

        PrivatWebViewActivity form = Robolectric.buildActivity(PrivatWebViewActivity.class, next[0]).setup().get();
        assertEquals(form.getString(R.string.receiver_address_for_web_view), ShadowToast.getTextOfLatestToast());
        // Before any payment, the app stores a pending virtual transaction of 150000 satoshis to
        // the order's address.
        WalletTx pending = TransactionsStorage.getInstance().getVirtualTransactions().get(0);
        assertEquals(id, pending.getOperationID());
        assertEquals(address, pending.getFirstReceiver());
        assertEquals(150000, pending.getAmount());
        // The bank takes the payment and sends the page to success.php, which closes the form.
        server.payOrder(id);
        WebView web = form.findViewById(R.id.web_view);
        // The web client is handed the success URL directly, as the page would load it, and the
        // form finishes.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/exchange/success.php?order=" + id);
        assertTrue(form.isFinishing());

        assertTrue(UpdateHelper.getInstance().makeTotalUpdate());
        // After the sync the pending entry is gone and the real transaction carries the order's
        // operation id.
        assertTrue(TransactionsStorage.getInstance().getVirtualTransactions().isEmpty());
        WalletTx bought = null;
        for (WalletTx tx : TransactionsStorage.getInstance().getTransactions()) if (id.equals(tx.getOperationID())) bought = tx;
        assertTrue(bought.isBought());
        assertEquals(form.getString(R.string.history_bought_from_text), historyRow(form, bought));
        assertEquals(150000, bought.getAmount());
        assertEquals(address, bought.getFirstReceiver());
    }

    @Test
    public void purchasePaidAfterAnotherOutputIsLinkedToItsOrder() throws Exception {
        UAHExchangeActivity screen = open(UAHExchangeActivity.class, true);
        type(screen, R.id.amount_edit_text, "0.0015");
        assertTrue(menu(screen).performIdentifierAction(R.id.action_sell_and_buy_btn, 0));
        Intent[] next = new Intent[1];
        AppTestSupport.waitUntil(20, () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        String id = exchange.getLastOperationId();
        Robolectric.buildActivity(PrivatWebViewActivity.class, next[0]).setup();
        // The exchange pays the order in one transaction with another payment, whose output is first.
        ECKey key = new ECKey();
        // A fresh key is funded with 300000 satoshis; the payout spends output 0 of that payment.
        String funding = server.pay(key.toAddress(Ledger.PARAMS).toBase58(), 300000);
        Transaction payout = new Transaction(Ledger.PARAMS);
        // 50000 plus 150000 satoshis are paid out of the 300000 input, leaving 100000 as the fee.
        payout.addOutput(Coin.valueOf(50000), Address.fromBase58(Ledger.PARAMS, server.getLedger().newAddress()));
        payout.addOutput(Coin.valueOf(150000), Address.fromBase58(Ledger.PARAMS, exchange.getOperation(id).get("address")));
        payout.addSignedInput(new TransactionOutPoint(Ledger.PARAMS, 0, Sha256Hash.wrap(funding)),
                ScriptBuilder.createOutputScript(key.toAddress(Ledger.PARAMS)), key);
        // The test takes a null result from submit as the ledger accepting the transaction.
        assertNull(server.getLedger().submit(payout));

        assertTrue(UpdateHelper.getInstance().makeTotalUpdate());
        // The purchase is linked to its order even though its output is the second one.
        WalletTx bought = TransactionsStorage.getInstance().getTransactionByHash(payout.getHashAsString());
        assertEquals(id, bought.getOperationID());
        assertTrue(bought.isBought());
        assertTrue(TransactionsStorage.getInstance().getVirtualTransactions().isEmpty());
    }

    @Test
    public void sellsForRoublesToSberbankAnotherBankAndAlfaBank() throws Exception {
        // Set before opening, since the screen reads the currency when it is built.
        SharedPrefHelper.getInstance().setCurrentFiatCurrency(MyCurrency.RUB);
        RUBExchangeActivity screen = open(RUBExchangeActivity.class, false);
        // Selling only: the fee selector and the empty-wallet button are there.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fee_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_wallet).getVisibility());
        assertFalse(screen.findViewById(R.id.user_full_name).isShown()); // not for Sberbank
        type(screen, R.id.card_number, CARD);
        type(screen, R.id.amount_edit_text, "0.002");
        Dialog dialog = press(screen, null);
        Map<String, String> sale = exchange.getOperation(exchange.getLastOperationId());
        // The main bank has a request type of its own.
        assertEquals("exchanges/create_sell_btc_sberbank_request", sale.get("request"));
        assertEquals(CARD, sale.get("dest_card_number"));
        confirm(dialog, DialogInterface.BUTTON_NEGATIVE);

        Spinner banks = screen.findViewById(R.id.other_banks_drop_down_list);
        banks.setSelection(2); // ВТБ24
        // The full-name field appears only after the selection is handled on the main looper.
        AppTestSupport.waitUntil(5, () -> screen.findViewById(R.id.user_full_name).isShown());
        type(screen, R.id.card_number, CARD);
        assertFalse(menu(screen).findItem(R.id.action_sell_and_buy_btn).isEnabled()); // no full name yet
        type(screen, R.id.user_full_name, "Иванов Иван");
        dialog = press(screen, dialog);
        sale = exchange.getOperation(exchange.getLastOperationId());
        // A bank other than the main one goes through the general request with RUB as the
        // destination currency.
        assertEquals("exchanges/create_request|RUB|ВТБ24|Иванов Иван|" + CARD, sale.get("request") + "|"
                + sale.get("dest_currency") + "|" + sale.get("bank_name") + "|" + sale.get("full_name") + "|"
                + sale.get("dest_card_number"));
        confirm(dialog, DialogInterface.BUTTON_NEGATIVE);

        banks.setSelection(1); // Альфабанк: an account number, whole hundreds of roubles
        AppTestSupport.waitUntil(5, () -> screen.findViewById(R.id.account_number).isShown());
        assertFalse(screen.findViewById(R.id.card_number).isShown());
        type(screen, R.id.account_number, "40817810099910004312");
        // Switches the amount's unit to roubles.
        screen.findViewById(R.id.amount_currency_button).performClick(); // the amount in RUB
        type(screen, R.id.amount_edit_text, "3950");
        // 3950 roubles are not whole hundreds, so the action stays disabled.
        assertEquals(screen.getString(R.string.alphabank_amount_is_not_divisible), error(screen, R.id.amount_edit_text));
        assertFalse(menu(screen).findItem(R.id.action_sell_and_buy_btn).isEnabled());
        type(screen, R.id.amount_edit_text, "3900");
        assertNull(error(screen, R.id.amount_edit_text));
        type(screen, R.id.user_full_name, "Иванов Иван");
        press(screen, dialog);
        sale = exchange.getOperation(exchange.getLastOperationId());
        // 3900 RUB at the 1 950 000 RUB rate is 0.002 BTC, i.e. 200000 satoshis.
        assertEquals("Альфабанк|Иванов Иван|40817810099910004312|200000", sale.get("bank_name") + "|"
                + sale.get("full_name") + "|" + sale.get("dest_card_number") + "|" + sale.get("satoshis"));
    }

    @Test
    public void roubleSaleWarnsOutsideTheProcessingHours() throws Exception {
        SharedPrefHelper.getInstance().setCurrentFiatCurrency(MyCurrency.RUB);
        // Kept so the finally block can restore it for later tests in the same JVM.
        TimeZone deviceZone = TimeZone.getDefault();
        try {
            // Zones behind UTC+3: the screen judges the hour at UTC+3 (10:00-20:00) all the same.
            for (String zone : new String[] {"Etc/GMT", "Etc/GMT+3", "Etc/GMT+6"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                RUBExchangeActivity screen = open(RUBExchangeActivity.class, false);
                // The expected result is worked out from the current hour at UTC+3: no warning
                // from 10:00 up to 20:00, the warning text otherwise.
                int hour = ZonedDateTime.now(ZoneOffset.ofHours(3)).getHour();
                // The zone is the assertion message, so a failure names the zone that broke.
                assertEquals(zone, hour >= 10 && hour < 20 ? null
                        : screen.getString(R.string.tx_time_warning_changed), screen.getTxTimeProcessingWarning());
            }
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void refusalsShowTheirToastsAndAnUnknownUserIsRegisteredOnce() throws Exception {
        // The screen opens in selling mode.
        SharedPrefHelper.getInstance().saveLastExchangeType(false);
        UAHExchangeActivity screen = open(UAHExchangeActivity.class, false);
        type(screen, R.id.card_number, CARD);
        type(screen, R.id.amount_edit_text, "0.002");
        // A new wallet has no user id: "no_user", then registration and the request again.
        assertEquals("-1", SharedPrefHelper.getInstance().getUserId());
        exchange.refuseNextRequests("failed");
        assertEquals(screen.getString(R.string.failed_response_from_server), toastAfterPress(screen));
        // After the first press the stored user id is one the exchange knows, so registration
        // happened during that attempt.
        assertTrue(exchange.getUsers().contains(SharedPrefHelper.getInstance().getUserId()));
        exchange.refuseNextRequests("server_error");
        assertEquals(screen.getString(R.string.server_error), toastAfterPress(screen));
        exchange.refuseNextRequests("maintenance"); // a reply without "bitcoin:"
        assertEquals(screen.getString(R.string.server_error), toastAfterPress(screen));
        // Each press resets the toast count first, so this checks that the last press showed
        // exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // "no_user" again after the repeat: the error, and no third request (it would be served).
        String lastOperation = exchange.getLastOperationId();
        exchange.refuseNextRequests("no_user", "no_user");
        assertEquals(screen.getString(R.string.server_error), toastAfterPress(screen));
        // No new operation was created by the refused attempts.
        assertEquals(lastOperation, exchange.getLastOperationId());
        // Errors keep the screen open.
        assertFalse(screen.isFinishing());
    }

    private String toastAfterPress(Activity screen) throws Exception {
        // Clears earlier toasts so the wait ends on this press's toast.
        ShadowToast.reset();
        assertTrue(menu(screen).performIdentifierAction(R.id.action_sell_and_buy_btn, 0));
        AppTestSupport.waitUntil(20, () -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the history's row of the transaction says it was. */
    private static String historyRow(Activity screen, WalletTx tx) {
        // The row is inflated and bound on its own, without a list or adapter.
        View row = View.inflate(screen, R.layout.item_wallet_history, null);
        new HistoryItemViewGroup(row, null).bind(tx);
        return ((TextView) row.findViewById(R.id.fromToTextView)).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> screen, boolean buy) throws Exception {
        // The buy flag travels in the "boolean_var" extra.
        T activity = Robolectric.buildActivity(screen, new Intent().putExtra("boolean_var", buy)).setup().get();
        // The menu is null until an ActionMenuView exists in the window, so the screen is only
        // returned once its action is reachable.
        AppTestSupport.waitUntil(5, () -> menu(activity) != null);
        return activity;
    }

    /** Presses the enabled sell button; returns the confirmation dialog that follows. */
    private static Dialog press(Activity screen, Dialog previous) throws Exception {
        // True means the menu handled the action.
        assertTrue(menu(screen).performIdentifierAction(R.id.action_sell_and_buy_btn, 0));
        // Waits for a showing AlertDialog that is not the previous one, so a dialog left from an
        // earlier press is not returned again.
        AppTestSupport.waitUntil(20, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
    }

    private static Menu menu(Activity screen) {
        // The action bar's menu view is found anywhere in the window's view tree.
        ActionMenuView bar = find(screen.getWindow().getDecorView());
        return bar == null ? null : bar.getMenu();
    }

    /**
     * Depth-first search that returns the first ActionMenuView found, or null when there is none.
     */
    private static ActionMenuView find(View view) {
        if (view instanceof ActionMenuView) return (ActionMenuView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        // The field's own listeners run on this change, which is why the errors and formatting can
        // be asserted right after typing.
        field.setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static String error(Activity screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        // Null when the field shows no error, so assertNull can check an accepted input.
        return error == null ? null : error.toString();
    }

    private static String title(Activity screen, int directionId) {
        // Each direction view holds a child with id title naming its currency.
        return ((TextView) screen.findViewById(directionId).findViewById(R.id.title)).getText().toString();
    }
}
