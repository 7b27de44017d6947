package calvalix.wallet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import calvalix.wallet.stubs.ReplacementServer;

import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.api.UpdateHelper;
import calvalix.wallet.logic.api.background.UpdateService;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rey.material.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests share: a fresh start of the app's singletons for each test (Robolectric keeps
 * static fields between tests), the device's connectivity, and waiting for background work.
 */
public class AppTestSupport {
    private static ReplacementServer server;
    private static ServiceController<UpdateService> updateService;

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
        stopUpdateService();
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
        // The FileProvider's paths hold the previous test's cache directory.
        setStatic("android.support.v4.content.FileProvider", "sCache", new HashMap<>());
    }

    /** Puts a new wallet in memory as LoginActivity does on a first start without a password (seconds). */
    public static WalletHelper setUpWallet() {
        Info.getInstance().setContext(RuntimeEnvironment.getApplication());
        SharedPrefHelper.getInstance().setEver44Used(true); // LoginActivity.initEver44Used on a fresh install
        WalletHelper walletHelper = WalletHelperFactory.getWalletHelper();
        if (!walletHelper.setupOrCreateBitcoinWallet(null, "", null, null)) throw new AssertionError("no wallet");
        return walletHelper;
    }

    /**
     * The host's part for the UpdateService the app asked for last (startService only records the
     * intent here): creates it and delivers that intent. Its timer then ticks in the background.
     */
    public static UpdateService startRequestedUpdateService() {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(UpdateService.class.getName())) last = i;
        }
        if (last == null) throw new AssertionError("the app started no UpdateService");
        stopUpdateService();
        updateService = Robolectric.buildService(UpdateService.class, last).create().startCommand(0, 1);
        return updateService.get();
    }

    /** Destroys the UpdateService a test started, which stops its timer. */
    public static void stopUpdateService() {
        if (updateService != null) {
            updateService.destroy();
            updateService = null;
        }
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

    /** Runs the main looper, as waitUntil does, for the given milliseconds of real time. */
    public static void runFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitUntil((int) (millis / 1000 + 5), () -> System.currentTimeMillis() > end);
    }

    /**
     * Coins from the replacement server to the wallet's receive address, then the given number of
     * blocks, then the app's own downloads, as the update service's ticks run them.
     */
    public static String receive(WalletHelper wallet, long satoshis, int blocks) throws Exception {
        String hash = server().pay(wallet.getCurrentReceiveAddress().toString(), satoshis);
        for (int i = 0; i < blocks; i++) server().mineBlock();
        assertTrue(UpdateHelper.getInstance().makeTotalUpdate());
        UpdateHelper.getInstance().makeHotUpdate();
        return hash;
    }

    /**
     * Sends bitcoin as a user does from the main screen: its send button, the send screen filled
     * in, its confirmation accepted; the send screen's result goes back to the main screen.
     */
    public static SendActivity sendFromMainScreen(WalletInfoActivity main, String address, String btc)
            throws Exception {
        main.findViewById(R.id.action_send).performClick();
        waitUntil(5, () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SendActivity send = Robolectric.buildActivity(SendActivity.class, intent).setup().get();
        ((EditText) send.findViewById(R.id.send_destination_address_edit_text)).setText(address);
        ((EditText) send.findViewById(R.id.amount_edit_text)).setText(btc);
        send.send();
        waitUntil(30, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(30, send::isFinishing);
        shadowOf(main).receiveResult(intent, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        return send;
    }

    /** Waits until the view shows a QR code of the text; fails after 10 s. */
    public static void waitForQr(ImageView view, String text) throws Exception {
        String[] shown = {"nothing"};
        try {
            waitUntil(10, () -> view.getVisibility() == View.VISIBLE && view.getDrawable() instanceof BitmapDrawable
                    && text.equals(shown[0] = qrOf(((BitmapDrawable) view.getDrawable()).getBitmap())));
        } catch (AssertionError e) {
            throw new AssertionError("QR code shows " + shown[0] + ", not " + text);
        }
    }

    /** The text of the QR code in the bitmap, or null if none can be read. */
    private static String qrOf(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return qrOf(width, height, pixels);
    }

    /** The text of the QR code in a PNG file. */
    public static String qrOfPng(InputStream png) throws Exception {
        BufferedImage image = ImageIO.read(png);
        int width = image.getWidth(), height = image.getHeight();
        return qrOf(width, height, image.getRGB(0, 0, width, height, null, 0, width));
    }

    private static String qrOf(int width, int height, int[] pixels) {
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                    width, height, pixels))), Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
        } catch (Exception e) {
            return null;
        }
    }

    /** The text on the clipboard. */
    public static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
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
