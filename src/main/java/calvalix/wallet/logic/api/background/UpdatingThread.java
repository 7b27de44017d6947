/*
 * Drives the wallet's periodic refresh with a java.util.Timer that calls executeBackgroundTask at
 * once and then every updatePeriod milliseconds. On each online tick the wallet is reloaded if it
 * is not in memory. The tick then runs a pending after-restore update, or else a hot or total
 * update chosen by hotUpdatesCount. After a total update, banks and the default fee are refreshed
 * once their period has passed. The control flags live in SharedPrefHelper, so they outlast a
 * stopped service. Period changes and forced total updates take effect by calling stop and then
 * start, which builds a new Timer and task.
 */
package calvalix.wallet.logic.api.background;

import android.content.Context;
import android.content.Intent;

import calvalix.wallet.WalletApp;
import calvalix.wallet.logic.ConnectionChangeReceiver;
import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.api.UpdateHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class UpdatingThread {
    private int updatePeriod;
    private int hotUpdateCountToMakeTotalUpdate;
    private long banksAndFeeUpdatePeriod;
    private Timer updatesScheduler;
    private TimerTask backgroundTask;

    /**
     * Counts hot updates since the last total update. A total update runs when this reaches
     * hotUpdateCountToMakeTotalUpdate.
     */
    private int hotUpdatesCount;

    private boolean isRunning;

    public UpdatingThread(int updatePeriod, int hotUpdateCountToMakeTotalUpdate, long banksAndFeeUpdatePeriod) {
        this.updatePeriod = updatePeriod;
        this.hotUpdateCountToMakeTotalUpdate = hotUpdateCountToMakeTotalUpdate;
        this.banksAndFeeUpdatePeriod = banksAndFeeUpdatePeriod;
        initBackgroundTask();
        initUpdatesScheduler();
    }

    private void initBackgroundTask() {
        backgroundTask = new TimerTask() {
            @Override
            public void run() {
                executeBackgroundTask();
            }
        };
    }

    private void initUpdatesScheduler() {
        updatesScheduler = new Timer();
    }

    public boolean start() {
        if (!isRunning) {
            // A cancelled Timer, and a TimerTask that was already scheduled, cannot be scheduled
            // again, so each start builds fresh ones. The delay of 0 makes the first run
            // immediate.
            initBackgroundTask();
            initUpdatesScheduler();
            updatesScheduler.schedule(backgroundTask, 0, updatePeriod);
            isRunning = true;
            return true;
        }

        return false;
    }

    public boolean stop() {
        if (isRunning) {
            updatesScheduler.cancel();
            updatesScheduler.purge();
            isRunning = false;
            return true;
        }

        return false;
    }

    public void makeImmediateTotalUpdate() {
        // Setting the counter to the threshold makes the restarted timer's immediate first run a
        // total update. With a threshold of 10, hotUpdatesCount becomes 10 and isNextUpdateTotal
        // returns true. Nothing happens if a total update is already due.
        if (isRunning && !isNextUpdateTotal()) {
            stop();
            hotUpdatesCount = hotUpdateCountToMakeTotalUpdate;
            start();
        }
    }

    public void changeHotUpdatesPeriod(int period) {
        if (isRunning) {
            stop();
            updatePeriod = period;
            start();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    private void executeBackgroundTask() {
        // Stopping the service cancels the service's timer. Timer.cancel does not interrupt a task
        // that is already running, so this run still completes.
        if (!SharedPrefHelper.getInstance().isAppForeground()) {
            getContext().stopService(new Intent(getContext(), UpdateService.class));
        }

        if (ConnectionChangeReceiver.isOnline(getContext())) {
            UpdateHelper updateHelper = UpdateHelper.getInstance();

            reloadWalletIfNeeded();

            // A restore update takes the place of this tick's hot or total update and leaves the
            // counter unchanged.
            if (checkRestoreUpdateNeeded()) {
                makeRestoreUpdate();
            } else {
                if (isNextUpdateTotal()) {
                    boolean isSuccessful = updateHelper.makeTotalUpdate();
                    DownloadingListenersManager.getInstance().initTotalUpdateFinishedEvent(isSuccessful);

                    updateBanksAndDefaultFeeIfNeeded();

                    // The counter is reset to 0 here and raised to 1 below. With a threshold of
                    // 10, nine hot updates therefore follow each total update before the next one.
                    hotUpdatesCount = 0;
                } else {
                    updateHelper.makeHotUpdate();
                }

                hotUpdatesCount++;
            }
        }
    }

    private boolean isNextUpdateTotal() {
        return hotUpdatesCount >= hotUpdateCountToMakeTotalUpdate;
    }

    private void reloadWalletIfNeeded() {
        WalletHelper walletHelper = WalletHelperFactory.getWalletHelper();

        if (!walletHelper.isBtcWalletInMemory()) {
            walletHelper.reloadWalletFromFile();
        }
    }

    private void updateBanksAndDefaultFeeIfNeeded() {
        long currentTimestamp = new Date().getTime();
        long lastUpdateTimestamp = SharedPrefHelper.getInstance().getLastBanksAndDefaultFeeUpdateTime();
        // Times are epoch milliseconds. With the service's period of 120960000 ms, the refresh
        // runs at most once per 33.6 hours, and this is checked only after total updates.
        if (currentTimestamp - lastUpdateTimestamp > banksAndFeeUpdatePeriod) {
            UpdateHelper.getInstance().updateDefaultFeeAndBanks();
            SharedPrefHelper.getInstance().setLastBanksAndDefaultFeeUpdateTime(currentTimestamp);
        }
    }

    private void makeRestoreUpdate() {
        boolean isSuccessful = UpdateHelper.getInstance().makeAfterRestoreUpdate();
        // A failed attempt leaves the flag set, so the restore update is retried on the next
        // online tick.
        SharedPrefHelper.getInstance().setNeedAfterRestoreUpdate(!isSuccessful);
    }

    private boolean checkRestoreUpdateNeeded() {
        boolean restoreUpdateNeeded = false;
        SharedPrefHelper sharedPrefHelper = SharedPrefHelper.getInstance();

        if (sharedPrefHelper.getNeedAfterRestoreUpdate()) {
            // On a first app start the flag is cleared without running the restore update.
            if (sharedPrefHelper.isFirstAppStart()) {
                SharedPrefHelper.getInstance().setNeedAfterRestoreUpdate(false);
            } else {
                restoreUpdateNeeded = true;
            }
        } else {
            // An upgrade across version code 75 requires an after-restore update
            int lastAppVersion = sharedPrefHelper.getLastSeenAppVersion();
            if (lastAppVersion < 75 && WalletApp.getAppVersionCode() >= 75) {
                SharedPrefHelper.getInstance().setNeedAfterRestoreUpdate(true);
                restoreUpdateNeeded = true;
            }
        }

        return restoreUpdateNeeded;
    }

    private Context getContext() {
        return WalletApp.getContext();
    }
}
