/*
 * Robolectric tests run the wallet's background sync against a local replacement server whose
 * ledger can pay addresses, mine blocks, change fees and fail chosen paths. Each test resets
 * state, marks the network online, and then does one of two things. It either starts UpdateService
 * and polls with waitUntil until the stored transactions, the block height or the preferences
 * reach the expected values, or it calls UpdateHelper directly. Fees changed on the server are set
 * back to 60/30/10 in finally blocks, so a failed assertion does not leave changed fees behind.
 * Events from DownloadingListenersManager are captured into one-element arrays, because the
 * lambdas cannot assign locals.
 */
package calvalix.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import calvalix.wallet.logic.CurrencyConverter;
import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.ExchangeRatesHelper;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.TransactionsStorage;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.api.UpdateHelper;
import calvalix.wallet.logic.api.background.UpdateService;
import calvalix.wallet.logic.models.FeeModel;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.WalletTx;
import calvalix.wallet.stubs.Exchange;
import calvalix.wallet.stubs.ReplacementServer;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.function.IntFunction;

import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicHierarchy;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.wallet.DeterministicSeed;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The background sync UpdateService runs against the replacement services: hot updates, total
 * updates, the restore update, and the fee refresh on coming online.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The replacement server from AppTestSupport; tests pay to addresses and mine blocks through
     * it.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(true);
        server = AppTestSupport.server();
    }

    @After
    public void tearDown() {
        // The service is stopped after every test, so a sync still running does not carry into the
        // next one.
        AppTestSupport.stopUpdateService();
    }

    /** The state after the first start and its first sync: the main screen seen, no restore update pending. */
    private static void afterFirstStart() {
        SharedPrefHelper.getInstance().saveLastSeenAppVersion(WalletApp.getAppVersionCode());
        SharedPrefHelper.getInstance().setNeedAfterRestoreUpdate(false);
    }

    private static void startUpdateService() {
        // The foreground flag is set, then the UpdateService start the app has requested is
        // actually run.
        UpdateService.setIsAppInForeground(true);
        AppTestSupport.startRequestedUpdateService();
    }

    private static long balance(WalletHelper wallet) {
        // The balance comes in BTC and is moved eight places to satoshis. For example, 0.0025 BTC
        // gives 250000. longValueExact throws if any fraction is left over.
        return wallet.getUTXOBasedBalance(null).movePointRight(8).longValueExact();
    }

    private static int confirmations(WalletTx tx) {
        int latest = SharedPrefHelper.getInstance().getLatestBlock();
        // The max keeps a reported latest block below the transaction's height from giving fewer
        // than one. A transaction at height 100 with a latest block of 101 gives 101 - 100 + 1 =
        // 2.
        return Math.max(latest, tx.getHeight()) - tx.getHeight() + 1; // as HistoryItemViewGroup counts them
    }

    @Test
    public void coinsPaidToTheReceiveAddressAreSyncedAndConfirmed() throws Exception {
        WalletHelper wallet = AppTestSupport.setUpWallet();
        afterFirstStart();
        // Pays 250000 satoshis to the wallet's current receive address; the transaction hash is
        // returned.
        String hash = server.pay(wallet.getCurrentReceiveAddress().toBase58(), 250000);
        startUpdateService();

        AppTestSupport.waitUntil(30, () -> TransactionsStorage.getInstance().getTransactionByHash(hash) != null);
        WalletTx tx = TransactionsStorage.getInstance().getTransactionByHash(hash);
        assertFalse(tx.isSent());
        assertEquals(250000, tx.getAmount());
        assertEquals(server.getLedger().getServerAddress(), tx.getFirstSender());
        // A height of -1 marks a transaction that is not yet mined, and the balance already counts
        // it.
        assertEquals(-1, tx.getHeight());
        assertEquals(250000, balance(wallet));

        // mineBlock returns the new height. The wait requires both the transaction's height and
        // the stored latest block to reach it, which gives one confirmation. The next block makes
        // it two.
        int block = server.mineBlock();
        AppTestSupport.waitUntil(30, () -> TransactionsStorage.getInstance().getTransactionByHash(hash).getHeight() == block
                && SharedPrefHelper.getInstance().getLatestBlock() == block);
        assertEquals(1, confirmations(TransactionsStorage.getInstance().getTransactionByHash(hash)));
        server.mineBlock();
        AppTestSupport.waitUntil(30, () -> SharedPrefHelper.getInstance().getLatestBlock() == block + 1);
        assertEquals(2, confirmations(TransactionsStorage.getInstance().getTransactionByHash(hash)));
        assertEquals(250000, balance(wallet));
    }

    @Test
    public void restoreUpdateFindsUsedAddressesBeyondTheFirstOnesAndExpandsTheChains() throws Exception {
        // A recovery phrase whose addresses the server pays before the restore.
        DeterministicSeed seed = new DeterministicSeed(new SecureRandom(), 128, "", 0);
        NetworkParameters params = MainNetParams.get();
        // Keys are derived here, apart from the wallet, so the addresses the server pays are known
        // before the restore.
        DeterministicHierarchy keys = new DeterministicHierarchy(HDKeyDerivation.createMasterPrivateKey(seed.getSeedBytes()));
        // m/44'/0'/0'/0/i
        IntFunction<String> receive = i -> keys.get(ImmutableList.of(new ChildNumber(44, true),
                ChildNumber.ZERO_HARDENED, ChildNumber.ZERO_HARDENED, ChildNumber.ZERO, new ChildNumber(i)), true, true)
                .toAddress(params).toBase58();
        int first = 3950, beyond = 4100; // the chain starts with 4000 receive addresses
        // One payment falls inside the first 4000 receive addresses and one falls past them, so
        // finding the second requires the chain to be extended.
        String nearEnd = server.pay(receive.apply(first), 300000);
        String afterEnd = server.pay(receive.apply(beyond), 200000);
        // The block confirms both payments before the restore starts.
        server.mineBlock();

        // As RestoreWalletActivity does it, after the first start.
        afterFirstStart();
        Info.getInstance().setContext(app);
        SharedPrefHelper.getInstance().setEver44Used(true);
        SharedPrefHelper.getInstance().setIsCurrentBIP44(true);
        WalletHelperFactory.setBIP44Helper();
        WalletHelper wallet = WalletHelperFactory.getWalletHelper();
        assertTrue(wallet.setupOrCreateBitcoinWallet(new DeterministicSeed(
                seed.getMnemonicCode(), null, "", 0), Info.getInstance().getCurrentWalletPassword(), null, null));
        // Stored data is cleared, so every transaction checked below must come from the restore
        // update.
        Info.getInstance().clearAllDatabase();
        UpdateService.planAfterRestoreUpdate();
        final Boolean[] restored = new Boolean[1];
        // The listener keeps the first element of the event's result; null means no event yet.
        DownloadingListenersManager.getInstance().subscribeToRestoreUpdateFinished(result -> restored[0] = result[0]);
        // startService only records the intent; the next call actually runs the service.
        app.startService(new Intent(app, UpdateService.class));
        AppTestSupport.startRequestedUpdateService();

        AppTestSupport.waitUntil(120, () -> restored[0] != null);
        assertTrue(restored[0]);
        // The flag is cleared just after the event.
        AppTestSupport.waitUntil(5, () -> !SharedPrefHelper.getInstance().getNeedAfterRestoreUpdate());
        assertEquals(300000, TransactionsStorage.getInstance().getTransactionByHash(nearEnd).getAmount());
        assertEquals(200000, TransactionsStorage.getInstance().getTransactionByHash(afterEnd).getAmount());
        // The highest used index, 4100, is recorded, and the current receive address becomes the
        // next one, 4101.
        assertEquals(beyond, SharedPrefHelper.getInstance().getLastUsedReceiveAddressIndex(-1));
        assertEquals(receive.apply(beyond + 1), wallet.getCurrentReceiveAddress().toBase58());
        // One unspent output for each of the two payments, totalling 300000 + 200000 satoshis.
        assertEquals(2, SharedPrefHelper.getInstance().getSavedUTXOs().size());
        assertEquals(500000, balance(wallet));
    }

    @Test
    public void totalUpdateStoresRatesFeesAndBanks() throws Exception {
        AppTestSupport.setUpWallet();
        afterFirstStart();
        SharedPrefHelper prefs = SharedPrefHelper.getInstance();
        final int[] totalUpdates = new int[1];
        // Counts total-update events; the waits below compare against this count.
        DownloadingListenersManager.getInstance().subscribeToTotalUpdateFinished(ok -> totalUpdates[0]++);
        // Coming online starts UpdateService, which downloads the fee.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent queued, and the extra marks it as the start caused by connecting.
        Intent started = shadowOf(app).peekNextStartedService();
        assertNotNull("coming online started no service", started);
        assertTrue(started.getBooleanExtra(UpdateService.ON_CONNECTING_TO_INTERNET_START, false));
        AppTestSupport.startRequestedUpdateService();
        // 30 is the server's default medium fee.
        AppTestSupport.waitUntil(20, () -> prefs.getActualMediumFee() == 30);

        UpdateService.planImmediateTotalUpdate();
        // The first total update also downloads the banks and the default fee, after its event.
        AppTestSupport.waitUntil(30, () -> totalUpdates[0] == 1 && prefs.getLastBanksAndDefaultFeeUpdateTime() > 0);
        // compareTo is used because BigDecimal.equals would also compare scale.
        assertEquals(0, new BigDecimal(Exchange.SELL_P24UAH).compareTo(
                ExchangeRatesHelper.getInstance().getFiatMainBankSellPrice(MyCurrency.UAH)));
        // 0.01 BTC giving 9500 UAH at the main bank means a rate of 950000 UAH per BTC. Likewise
        // 19500 RUB from another bank means 1950000 RUB per BTC.
        assertEquals(0, new BigDecimal("9500").compareTo(
                CurrencyConverter.convertMainBankMoney(MyCurrency.BTC, MyCurrency.UAH, new BigDecimal("0.01"))));
        assertEquals(0, new BigDecimal("19500").compareTo(
                CurrencyConverter.convertOtherBankMoney(MyCurrency.BTC, MyCurrency.RUB, new BigDecimal("0.01"))));
        assertEquals(5, prefs.getUAHBanks().size()); // Privat and the server's four
        assertEquals("АТ \"ОЩАДБАНК\"", prefs.getUAHBanks().get(1).getName());
        assertEquals(3, prefs.getRUBBankNames().size());
        // The high fee from the live download.
        assertEquals(60, prefs.getActualHighFee());
        // Five minutes later the live fee is stale and the default one is used.
        prefs.setFee(new Gson().fromJson("{\"high\":60,\"medium\":30,\"low\":10,\"timestamp\":"
                + (System.currentTimeMillis() / 1000 - 301) + "}", FeeModel.class));
        assertEquals(15, prefs.getActualMediumFee());

        // The next total update refreshes the fee; banks and the default fee wait for their long period.
        server.getExchange().setFees(80, 40, 20);
        try {
            UpdateService.planImmediateTotalUpdate();
            AppTestSupport.waitUntil(30, () -> totalUpdates[0] == 2);
            // Runs a further second after the event, so that work which would follow the event
            // completes before the checks.
            AppTestSupport.runFor(1000);
            assertEquals(40, prefs.getActualMediumFee());
            // A timestamp of 1 makes the fee stale again. The fallback is still 15, which shows
            // that the second update did not download the default fee.
            prefs.setFee(new Gson().fromJson("{\"medium\":40,\"timestamp\":1}", FeeModel.class));
            assertEquals(15, prefs.getActualMediumFee());
        } finally {
            server.getExchange().setFees(60, 30, 10);
        }

        // A connectivity change while offline starts nothing.
        AppTestSupport.setOnline(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService would return any service queued since the broadcast; here there is
        // none.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void transactionWhoseRawDownloadFailsIsTakenUpByTheNextUpdate() throws Exception {
        WalletHelper wallet = AppTestSupport.setUpWallet();
        afterFirstStart();
        String hash = server.pay(wallet.getCurrentReceiveAddress().toBase58(), 250000);
        // Requests for raw transactions fail until the flag is cleared in finally, which makes
        // this total update report failure.
        server.setUnavailable("/explorer/ru/rawtx/");
        try {
            assertFalse(UpdateHelper.getInstance().makeTotalUpdate());
        } finally {
            server.setUnavailable(null);
        }
        // The failed update stores nothing for the transaction, so the next update still has it to
        // fetch.
        assertNull(TransactionsStorage.getInstance().getTransactionByHash(hash));
        assertTrue(UpdateHelper.getInstance().makeTotalUpdate());
        assertEquals(250000, TransactionsStorage.getInstance().getTransactionByHash(hash).getAmount());
    }

    /**
     * Each byte becomes two lowercase hex digits, leading zeros included, and the parse goes back
     * the same way.
     */
    @Test
    public void scriptsKeepTheirBytesAsHex() {
        // Pay-to-script-hash scripts start with 0xa9, witness ones with 0x00.
        assertEquals("a91400", Info.byteArrayToHexString(new byte[]{(byte) 0xa9, 0x14, 0}));
        assertEquals("0014ff", Info.byteArrayToHexString(new byte[]{0, 0x14, (byte) 0xff}));
        assertArrayEquals(new byte[]{(byte) 0xa9, 0x14}, Info.hexStringToByteArray("a914"));
        assertArrayEquals(new byte[]{0, 0x14, (byte) 0xa9}, Info.hexStringToByteArray("0014a9"));
    }

    /**
     * What SwipeRefreshLayout does at the end of a pull (its spinner's animation, which ends it,
     * does not run here): it shows the spinner and calls the screen's listener.
     */
    private static void pullDown(SwipeRefreshLayout view) throws Exception {
        // The listener is private to SwipeRefreshLayout, so it is read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        view.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }

    @Test
    public void pullToRefreshRunsATotalUpdateAndStopsItsSpinner() throws Exception {
        AppTestSupport.setUpWallet();
        afterFirstStart();
        SharedPrefHelper prefs = SharedPrefHelper.getInstance();
        WalletInfoActivity main = Robolectric.buildActivity(WalletInfoActivity.class).setup().get();
        // The looper is not idled, so the update service is run here by hand.
        AppTestSupport.startRequestedUpdateService(); // the screen asked for it on resume
        AppTestSupport.waitUntil(20, () -> prefs.getActualMediumFee() == 30); // so did its fee refresh
        SwipeRefreshLayout emptyHistory = (SwipeRefreshLayout) main.findViewById(R.id.empty_layout);
        // With no history, the empty-state layout is the one on screen and receives the pull.
        assertTrue(emptyHistory.isShown());

        // Only a total update downloads the fee again.
        server.getExchange().setFees(80, 40, 20);
        try {
            pullDown(emptyHistory);
            // The screen turns the spinner off when the update ends, so its going off marks
            // completion. The refreshed fee of 40 then shows that the pull ran a total update.
            AppTestSupport.waitUntil(30, () -> !emptyHistory.isRefreshing());
            assertEquals(40, prefs.getActualMediumFee());
        } finally {
            server.getExchange().setFees(60, 30, 10);
        }

        AppTestSupport.setOnline(false);
        // Offline, the pull shows the unavailable-internet toast and the spinner is turned off
        // again.
        pullDown(emptyHistory);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.internet_unavailable_explanation), ShadowToast.getTextOfLatestToast());
        assertFalse(emptyHistory.isRefreshing());
    }
}
