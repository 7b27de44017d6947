package calvalix.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import calvalix.wallet.stubs.ReplacementServer;

import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests share: a fresh start of the app's singletons for each test (Robolectric keeps
 * static fields between tests), the device's connectivity, and waiting for background work.
 */
public class AppTestSupport {
    private static ReplacementServer server;

    /**
     * The replacement of the outside services, started once; the app's service URLs point at it
     * (they are read when the app's classes load, after this).
     */
    public static synchronized ReplacementServer server() throws Exception {
        if (server == null) {
            server = ReplacementServer.start(0);
            server.applySystemProperties();
        }
        return server;
    }

    /** Forgets what the previous test left in the app's singletons. */
    public static void resetAppState() throws Exception {
        server();
        setStatic("calvalix.wallet.logic.SharedPrefHelper", "instance", null);
        setStatic("calvalix.wallet.logic.Info", "INSTANCE", newInstance("calvalix.wallet.logic.Info"));
        setStatic("calvalix.wallet.logic.ExchangeRatesHelper", "ourInstance",
                newInstance("calvalix.wallet.logic.ExchangeRatesHelper"));
        setStatic("calvalix.wallet.logic.TransactionsStorage", "ourInstance",
                newInstance("calvalix.wallet.logic.TransactionsStorage"));
        setStatic("calvalix.wallet.logic.DownloadingListenersManager", "ourInstance",
                newInstance("calvalix.wallet.logic.DownloadingListenersManager"));
        setStatic("calvalix.wallet.logic.WalletHelperFactory", "currentWalletHelper", null);
        setStatic("calvalix.wallet.logic.api.UpdateHelper", "instance", null);
        setStatic("calvalix.wallet.logic.api.CurrencyRatesDownloader", "ourInstance", null);
        setStatic("calvalix.wallet.logic.api.background.UpdateService", "instance", null);
        setStatic("calvalix.wallet.HideableActivity", "isActivityChanging", false);
        setStatic("calvalix.wallet.HideableActivity", "withoutPassword", false);
    }

    /** Puts a new wallet in memory as LoginActivity does on a first start without a password (seconds). */
    public static WalletHelper setUpWallet() {
        Info.getInstance().setContext(RuntimeEnvironment.getApplication());
        SharedPrefHelper.getInstance().setEver44Used(true); // LoginActivity.initEver44Used on a fresh install
        WalletHelper walletHelper = WalletHelperFactory.getWalletHelper();
        if (!walletHelper.setupOrCreateBitcoinWallet(null, "", null, null)) throw new AssertionError("no wallet");
        return walletHelper;
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                detailed, ConnectivityManager.TYPE_MOBILE, 0, true, state));
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /**
     * Runs the main looper, letting its clock go on as real time does, until the condition holds;
     * fails after the given seconds.
     */
    public static void waitUntil(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    private static Object newInstance(String className) throws Exception {
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
