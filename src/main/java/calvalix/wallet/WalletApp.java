package calvalix.wallet;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.Tracker;
import com.orm.SugarContext;

import calvalix.wallet.logic.SharedPrefHelper;

/**
 * The application: holds the app's context for the classes that have none, starts Sugar ORM and
 * counts the launches.
 */
public class WalletApp extends Application {
    private static Context context;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        SugarContext.init(this);
        SharedPrefHelper.getInstance().increaseAppLaunchCount();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The manifest's versionCode, or -1 when it can't be read.
     */
    public static int getAppVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return -1;
        }
    }

    public synchronized void startAnalyticsTracker() {
        if (tracker == null) tracker = new Tracker();
    }

    public synchronized Tracker getDefaultTracker() {
        startAnalyticsTracker();
        return tracker;
    }
}
