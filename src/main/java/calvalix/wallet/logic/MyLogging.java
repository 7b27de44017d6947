/*
 * Writes app log lines to Android Log under one tag, at the debug, info, warning and error levels.
 * Each line starts with the simple class name of the passed object and a dot. A static flag gates
 * all four levels; it is true, and no shown code changes it.
 */
package calvalix.wallet.logic;

import android.util.Log;

public class MyLogging {
    public static final String APP_LOG_TAG = "Wallet";
    private static boolean toShowLogs = true;
    private static MyLogging ourInstance = new MyLogging();

    public static MyLogging getInstance() {
        return ourInstance;
    }

    public void logD(Object moduleInstance, String message) {
        if (toShowLogs) {
            Log.d(APP_LOG_TAG, composeLog(moduleInstance, message));
        }
    }

    public void logI(Object moduleInstance, String message) {
        if (toShowLogs) {
            Log.i(APP_LOG_TAG, composeLog(moduleInstance, message));
        }
    }

    public void logW(Object moduleInstance, String message) {
        if (toShowLogs) {
            Log.w(APP_LOG_TAG, composeLog(moduleInstance, message));
        }
    }

    public void logE(Object moduleInstance, String message) {
        if (toShowLogs) {
            Log.e(APP_LOG_TAG, composeLog(moduleInstance, message));
        }
    }

    /**
     * Uses the class of the argument, so a string literal such as "Info" adds the prefix
     * "String.". A null argument throws NullPointerException.
     */
    private String composeLog(Object moduleInstance, String message) {
        return moduleInstance.getClass().getSimpleName() + "." + message;
    }
}
