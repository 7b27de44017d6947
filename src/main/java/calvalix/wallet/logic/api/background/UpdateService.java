/*
 * Keeps a periodic update timer running while the app is in the foreground. Creating the service
 * starts an UpdatingThread, and destroy, task removal or low memory stop that timer. Static
 * helpers do the rest: they record the foreground state in SharedPrefHelper and start or stop the
 * service to match, store a flag that requests an after-restore update, and make the running
 * timer's next tick a total update.
 */
package calvalix.wallet.logic.api.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import calvalix.wallet.WalletApp;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.api.UpdateHelper;

public class UpdateService extends Service {
    public static final String ON_CONNECTING_TO_INTERNET_START = "on_connecting_to_internet";

    private static UpdateService instance;

    private final int HOT_UPDATE_PERIOD = 8000;
    private final int HOT_UPDATES_TO_MAKE_TOTAL_UPDATE = 10;

    private UpdatingThread updatingThread;
    private boolean isForeground;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        instance = this;
        isForeground = true;

        initBackgroundThread();
    }

    /**
     * Periods are in milliseconds, and onCreate sets isForeground to true just before this call.
     * The timer therefore fires every 8000 ms, and a total update replaces a hot update once 10
     * hot updates have been counted.
     */
    private void initBackgroundThread() {
        updatingThread = new UpdatingThread(
                isForeground ? HOT_UPDATE_PERIOD : HOT_UPDATE_PERIOD * BACKGROUND_UPDATE_PERIOD_MULTIPLIER,
                HOT_UPDATES_TO_MAKE_TOTAL_UPDATE,
                BANKS_AND_DEFAULT_FEE_UPDATE_PERIOD
        );
        updatingThread.start();
    }

    /**
     * The fee refresh runs only when the start intent carries the connecting flag set to true. A
     * null intent is skipped; Android passes one when it restarts a sticky service.
     */
    private void parseOnConnectingToInternetStartFlag(Intent intent) {
        if (intent != null
                && intent.getBooleanExtra(UpdateService.ON_CONNECTING_TO_INTERNET_START, false)
                && isForeground) {
            UpdateHelper.getInstance().updateFeeAsync(null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        parseOnConnectingToInternetStartFlag(intent);
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onLowMemory() {
        onServiceStop();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        onServiceStop();
    }

    @Override
    public void onDestroy() {
        onServiceStop();
    }

    private void onServiceStop() {
        cleanResources();
    }

    private void cleanResources() {
        updatingThread.stop();
    }

    /**
     * This only sets the persisted flag. On its next online tick the timer runs the after-restore
     * update instead of a hot or total update.
     */
    public static void planAfterRestoreUpdate() {
        SharedPrefHelper.getInstance().setNeedAfterRestoreUpdate(true);
    }

    public static void planImmediateTotalUpdate() {
        // Does nothing while no service instance has been created.
        if (instance != null) {
            instance.updatingThread.makeImmediateTotalUpdate();
        }
    }

    public static void setIsAppInForeground(boolean isAppInForeground) {
        SharedPrefHelper.getInstance().setIsAppForeground(isAppInForeground);

        if (isAppInForeground) {
            WalletApp.getContext().startService(new Intent(WalletApp.getContext(), UpdateService.class));
            UpdateHelper.getInstance().updateFeeAsync(null);
        } else {
            WalletApp.getContext().stopService(new Intent(WalletApp.getContext(), UpdateService.class));
        }
    }

    private final long BANKS_AND_DEFAULT_FEE_UPDATE_PERIOD = 120960000L;
    private final int BACKGROUND_UPDATE_PERIOD_MULTIPLIER = 75;
}
