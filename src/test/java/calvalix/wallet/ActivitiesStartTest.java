/*
 * Starts every screen of the app in Robolectric against a wallet set up in memory with the network
 * off, each from the intent and extras its real caller sends, and checks one visible sign that it
 * came up. Shared data is built first: downloaded exchange rates, a received payment and a signed
 * spend of it, serialized with Gson as the transaction screens expect. open builds, resumes and
 * idles each screen, then hands it to a check. Any throwable is added to the ErrorCollector, so
 * one broken screen does not hide the rest. The camera permission and the RUB currency are set
 * just before the screens that need them, and the two screens that reload the wallet run last.
 */
package calvalix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import calvalix.wallet.addresses_activity.AddressDetailsActivity;
import calvalix.wallet.addresses_activity.AddressesActivity;
import calvalix.wallet.exchange_activity.RUBExchangeActivity;
import calvalix.wallet.exchange_activity.UAHExchangeActivity;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.api.CurrencyRatesDownloader;
import calvalix.wallet.logic.models.FeeSize;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.WalletTx;
import calvalix.wallet.settings_activity.ChangePasswordActivity;
import calvalix.wallet.settings_activity.RestoreWalletActivity;
import calvalix.wallet.settings_activity.SettingsActivity;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Date;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.wallet.SendRequest;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each activity of the manifest starts from the intent its caller in the app sends, with the
 * wallet in memory and the device offline, and shows its main view. Every screen is tried; the
 * failures are reported together.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesStartTest {
    /**
     * Gathers the failures of every open call and fails the test once, at the end, with all of
     * them.
     */
    @Rule public final ErrorCollector errors = new ErrorCollector();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp after the app state is reset, so each test works on a new wallet.
     */
    private WalletHelper wallet;

    /**
     * A check receives the started activity and may throw; open turns any throw into a collected
     * error.
     */
    interface Check { void on(Activity screen) throws Exception; }

    @Before
    public void setUp() throws Exception {
        // Reset first, then offline, then the wallet, so setUpWallet runs on cleared state with no
        // network.
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(false);
        wallet = AppTestSupport.setUpWallet();
    }

    @Test
    public void everyScreenStartsFromItsCallersIntent() throws Exception {
        // The exchange rates, as the update service downloads them (from the replacement server).
        assertTrue(CurrencyRatesDownloader.getInstance().downloadAndSaveRates());
        NetworkParameters params = wallet.getParams();
        Address ours = wallet.getCurrentReceiveAddress();
        Address theirs = new ECKey().toAddress(params);
        // A payment of 0.01 BTC to us (a history row), and a signed spend of it (the send screen's).
        Transaction received = new Transaction(params);
        // 1000000 satoshi (0.01 BTC) to our current receive address; the WalletTx below records
        // the same amount and hash.
        received.addOutput(Coin.valueOf(1000000), ours);
        WalletTx receivedTx = new WalletTx(new Date(), Arrays.asList(ours.toString()),
                Arrays.asList(theirs.toString()), 1000000, -1, 0, received.getHashAsString(), null);
        Transaction sent = new Transaction(params);
        // 400000 out plus 590000 change leave 10000 of the 1000000 input as fee; the -410000 in
        // sentTx is the 400000 sent plus that fee.
        sent.addOutput(Coin.valueOf(400000), theirs);
        sent.addOutput(Coin.valueOf(590000), wallet.getAddressForChange());
        sent.addInput(received.getOutput(0));
        // Signing needs the wallet's key for our address, because the input spends the output that
        // pays it.
        wallet.getBTCWallet(null).signTransaction(SendRequest.forTx(sent));
        WalletTx sentTx = new WalletTx(new Date(), sent, theirs.toString(), 0, null, -410000, false);

        open(intent(WalletInfoActivity.class), a -> shown(a, R.id.empty_layout));
        // The info screen gets the Gson form of the received WalletTx and must show its hash.
        open(intent(TransactionInfoActivity.class)
                        .putExtra("calvalix.wallet.transaction", new Gson().toJson(receivedTx)),
                a -> assertEquals(received.getHashAsString(), text(a, R.id.tx_hash)));
        // Besides the spend, the details screen needs the size of the signed transaction, the
        // medium fee rate as a string and the bank flag.
        open(intent(TransactionDetailsActivity.class)
                        .putExtra("calvalix.wallet.transaction", new Gson().toJson(sentTx))
                        .putExtra("tx_size", sent.getMessageSize())
                        .putExtra("fee_per_byte", String.valueOf(
                                SharedPrefHelper.getInstance().getActualSatoshiFeePerByte(FeeSize.MEDIUM)))
                        .putExtra("bank_is_main", true),
                a -> assertEquals(sent.getHashAsString(), text(a, R.id.transaction_hash_view)));
        open(intent(AddressesActivity.class), a -> shown(a, R.id.address_items));
        // The first user address item, serialized as the details screen reads it; the address it
        // shows must be our receive address.
        String firstAddress = new Gson().toJson(wallet.getUserAddressItems().first.get(0));
        open(intent(AddressDetailsActivity.class).putExtra("address_details", firstAddress),
                a -> assertEquals(ours.toString(), text(a, R.id.address)));
        open(intent(SendActivity.class), a -> shown(a, R.id.send_destination_address_edit_text));
        open(intent(ReceiveActivity.class), a -> shown(a, R.id.receive_qr_image));
        open(intent(MyAddressActivity.class), a -> shown(a, R.id.qrCodeImageView));
        // Granted before the scanner opens; the check only looks for the SurfaceView the scanner
        // sets as its content.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        open(intent(ScanQRActivity.class), a -> assertTrue(
                ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) instanceof SurfaceView));
        open(intent(RequestPasswordActivity.class), a -> shown(a, R.id.passwordEditText));
        open(intent(SettingsActivity.class), a -> shown(a, R.id.settingsList));
        open(intent(ChangePasswordActivity.class), a -> shown(a, R.id.editTextNewPass));
        open(intent(RestoreWalletActivity.class), a -> shown(a, R.id.restoreMnemonic));
        open(intent(ExchangeInfoActivity.class), a -> shown(a, R.id.exchange_info_scrollView));

        // The exchange screens: sell and buy for UAH; sell for RUB.
        open(intent(UAHExchangeActivity.class).putExtra("boolean_var", false), a -> shown(a, R.id.amount_edit_text));
        open(intent(UAHExchangeActivity.class).putExtra("boolean_var", true), a -> shown(a, R.id.amount_edit_text));
        // The buy answer of the exchange server (one line, as DataSender reads it) for a fresh address.
        String form = "<html><body><form id=\"payment\" method=\"POST\" action=\"http://127.0.0.1/pay_order\">"
                + "<input type=\"hidden\" name=\"order\" value=\"1001\"/><p>Order 1001: pay 1500 UAH for 0.0015 BTC to "
                + wallet.getAddressForExchangeReceiving() + "</p><input type=\"submit\" value=\"Pay\"/></form></body></html>\n";
        // The form names the wallet's exchange receiving address and goes with the amount as a
        // two-decimal string.
        open(intent(PrivatWebViewActivity.class).putExtra("privatbank_form", form).putExtra("UAH_amount", "1500.00"),
                a -> shown(a, R.id.web_view));
        // The currency stays RUB for the rest of the test, so every later screen runs with RUB as
        // the fiat currency.
        SharedPrefHelper.getInstance().setCurrentFiatCurrency(MyCurrency.RUB);
        open(intent(RUBExchangeActivity.class).putExtra("boolean_var", false), a -> shown(a, R.id.amount_edit_text));

        // These two load the wallet file again in the background: wait until they move on.
        open(intent(ReloadWalletActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("name_class_to_return", AddressesActivity.class.getName()),
                a -> assertEquals(AddressesActivity.class.getName(), nextStarted(a)));
        // Started as a launcher starts it, with ACTION_MAIN; the flash view must show first, then
        // the wallet screen must be started.
        open(new Intent(Intent.ACTION_MAIN).setClass(app, LoginActivity.class), a -> {
            shown(a, R.id.flashView);
            assertEquals(WalletInfoActivity.class.getName(), nextStarted(a));
        });
    }

    private Intent intent(Class<? extends Activity> screen) {
        return new Intent(app, screen);
    }

    /** Creates the screen from the intent, runs the main looper, and checks it; a failure is collected. */
    @SuppressWarnings("unchecked")
    private void open(Intent intent, Check check) {
        // Read before the try, so a failure can be reported under the screen's short name.
        String name = intent.getComponent().getShortClassName();
        try {
            // The class comes from the intent's component, so the intent alone decides which
            // screen is built.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and visible; idling the
            // main looper then runs what the screen posted while starting.
            Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // A screen that closes itself while starting fails here, before its check runs.
            assertFalse("finished at once", screen.isFinishing());
            check.on(screen);
        } catch (Throwable t) {
            // Caught as Throwable, so errors and runtime exceptions from one screen are collected
            // and the next screen still runs.
            errors.addError(new AssertionError(name + ": " + t, t));
        }
    }

    /** The view is shown, at once or after the screen's background work (within 10 s). */
    private static void shown(Activity screen, int id) throws Exception {
        try {
            // Polls for up to 10 seconds until the view exists and it and all its parents are
            // visible.
            AppTestSupport.waitUntil(10, () -> screen.findViewById(id) != null && screen.findViewById(id).isShown());
        } catch (AssertionError e) {
            // Replaces the timeout message with the view's resource name.
            throw new AssertionError(screen.getResources().getResourceEntryName(id) + " not shown");
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String nextStarted(Activity screen) throws Exception {
        // A one-slot array holds the intent, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        // Waits up to 40 seconds, because these screens reload the wallet file before they start
        // the next screen.
        AppTestSupport.waitUntil(40, () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }
}
