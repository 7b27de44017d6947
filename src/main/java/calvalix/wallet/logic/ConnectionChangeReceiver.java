/*
 * Broadcast receiver that checks connectivity each time it receives an intent and passes the
 * result as a Boolean to every subscribed listener. When the device is online it also starts
 * UpdateService with an on_connecting_to_internet flag. The listener list is static, so
 * subscriptions are shared by all receiver instances and stay until removed.
 */
package calvalix.wallet.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import calvalix.wallet.logic.api.background.UpdateService;
import calvalix.wallet.util.RunnableWithParams;

import java.util.ArrayList;
import java.util.List;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    private static List<RunnableWithParams<Boolean>> connectionChangedListeners
            = new ArrayList<RunnableWithParams<Boolean>>();

    public static boolean subscribeToConnectionChanged(
            RunnableWithParams<Boolean> listener) {
        boolean subscribed;
        // Duplicates are detected with equals, and the return value shows whether the listener was
        // added.
        if (connectionChangedListeners.indexOf(listener) == -1) {
            connectionChangedListeners.add(listener);
            subscribed = true;
        } else {
            subscribed = false;
        }
        return subscribed;
    }

    public static void unsubscribeConnectionChangedListener(
            RunnableWithParams<Boolean> listener) {
        connectionChangedListeners.remove(listener);
    }

    public void initConnectionChangeEvent(boolean isConnected) {
        for (RunnableWithParams<Boolean> listener :
                connectionChangedListeners)
            listener.run(new Boolean[]{isConnected});
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks Wi-Fi, then mobile, then the active network; the first connected one returns
        // true.
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isOnline(context)) {
            initConnectionChangeEvent(true);
            // Listeners are notified before the service starts.
            startUpdatingService(context);
        } else {
            initConnectionChangeEvent(false);
        }
    }

    private void startUpdatingService(Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("on_connecting_to_internet", true);
        context.startService(intent);
    }
}
