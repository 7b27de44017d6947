package calvalix.wallet.util;

import android.content.Context;
import android.content.pm.PackageManager;

import calvalix.wallet.WalletApp;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.TransactionsStorage;
import calvalix.wallet.logic.models.WalletTx;

import java.util.Date;
import java.util.List;

/**
 * Rating manager with logic to show a dialog to ask rating and feedback
 */
public class RatingManager {

    /**
     * Depends on saved params and transaction history
     *
     * @return true if showing the rating request is needed
     */
    public static boolean toShowRatingRequest() {
        SharedPrefHelper sharedPrefHelper = SharedPrefHelper.getInstance();
        // Short-circuit order puts the transaction scan last among the cheap checks.
        return !sharedPrefHelper.isUserRatedApp()  //the user has not rated the app yet
                && isEnoughAppLaunches()            //more than 3 launches condition
                && isEnoughUsingTime()              //more than 7 days from last update or rating decline condition
                && isEnoughTransactions()           //more than 10 transactions or 3 withdrawal transactions condition
                && isGoodVersion();                 //feedback was not handled for this version
    }

    /**
     * Has the user launched the app more than 3 times?
     * @return true if more than 3 launches counted
     */
    private static boolean isEnoughAppLaunches() {
        return SharedPrefHelper.getInstance().getAppLaunchCount() > 3;
    }

    /**
     * Has the user used the app 7 days after last update or last rating declination?
     * @return true if 7 days passed
     */
    private static boolean isEnoughUsingTime() {
        // 7 * 24 * 3600 * 1000L = 604,800,000 ms. The clock starts at the later of the last update
        // and the last decline.
        return new Date().getTime() - Math.max(getUpdateDate(), SharedPrefHelper.getInstance().getLastRatingDeclineDate()) > 7 * 24 * 3600 * 1000L;
    }

    /**
     * Has the user more than 10 transactions or 3 withdrawal transactions?
     * @return true if condition passed
     */
    private static boolean isEnoughTransactions() {
        List<WalletTx> transactions = TransactionsStorage.getInstance().getTransactions();
        int withdrawCount = 0;
        for (WalletTx it : transactions) {
            if (it.isSent()) {
                withdrawCount += 1;
            }
        }
        // Strictly more than 10 transactions of any kind, or more than 3 sent ones.
        return transactions.size() > 10 || withdrawCount > 3;
    }

    /**
     * Is the current version newer than the last version the feedback was handled for?
     * @return true if condition passed
     */
    private static boolean isGoodVersion() {
        // Strictly greater: once feedback is handled, the prompt waits for a higher version code.
        return getCurrentVersionCode() > SharedPrefHelper.getInstance().getBadVersionCode();
    }

    public static void trackRatingAccepted() {
        SharedPrefHelper.getInstance().setUserRatedApp(true);
    }

    public static void trackRatingDeclined() {
        // A decline restarts the 7-day wait and requires more than 3 launches again.
        SharedPrefHelper.getInstance().setLastDeclineDate((new Date().getTime()));
        SharedPrefHelper.getInstance().resetAppLaunchCount();
    }

    public static void trackFeedbackAccept() {
        // Accepting and declining feedback both suppress prompts until the next version.
        SharedPrefHelper.getInstance().setBadVersionCode(getCurrentVersionCode());
    }

    public static void trackFeedbackDeclined() {
        SharedPrefHelper.getInstance().setBadVersionCode(getCurrentVersionCode());
    }

    private static long getUpdateDate() {
        long updateDate = 0;
        // Returns 0 if the lookup fails, leaving only the decline date to count.
        try {
            long installDate = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).firstInstallTime;
            long updateTime = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).lastUpdateTime;
            updateDate = Math.max(installDate, updateTime);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return updateDate;
    }

    private static long getCurrentVersionCode() {
        long versionCode = 0;
        try {
            // Returns 0 if the lookup fails.
            versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionCode;
    }

    private static Context getContext() {
        return WalletApp.getContext();
    }
}
