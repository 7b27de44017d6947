/*
 * Locks the app behind RequestPasswordActivity when it returns from the background, and tells
 * UpdateService whether the app is in the foreground. Two static flags, shared by every subclass,
 * carry state between screens. Starting an activity, or finishing one that is not the task root,
 * sets both flags, so the next onResume neither asks for a password nor changes the foreground
 * flag. onPause stores when the app left the foreground, and onResume compares that time with the
 * current time.
 */
package calvalix.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.api.background.UpdateService;

public class HideableActivity extends AppCompatActivity {

    private void announceActivityChanging(){
        // startPasswordRequesting in onResume clears withoutPassword again, so each announcement
        // suppresses just one password check.
        withoutPassword = true;
        isActivityChanging = true;
    }

    /**
     * Public and static, so other code can skip the next password check without holding an
     * activity.
     */
    public static void stopPasswordRequesting(){
        withoutPassword = true;
    }

    private void startPasswordRequesting(){
        withoutPassword = false;
    }

    private boolean needPasswordRequest(){
        return !withoutPassword;
    }

    protected void requestPassword(){
        Intent intent = new Intent(this, RequestPasswordActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContexts();
        WalletApp application = (WalletApp) getApplication();
        application.startAnalyticsTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isActivityChanging){
            UpdateService.setIsAppInForeground(true);
        }
        isActivityChanging = false;
        initContexts();
        SharedPrefHelper pref = SharedPrefHelper.getInstance();
        // A stored time of 0 means the app paused with the screen off or no time was recorded, and
        // it always asks for the password.
        if (!pref.isNoPassword() && needPasswordRequest()) {
            long curTime = System.currentTimeMillis();
            long goneToBackgroundTime = pref.getWentToBackgroundTime();
            if (goneToBackgroundTime == 0){
                requestPassword();
                return;
            }
            // ask for the password again after more than 60 seconds in background
            long elapsedTime = (curTime - goneToBackgroundTime)/1000;
            // Seconds are truncated by integer division: 60.9 s becomes 60 and passes without a
            // prompt, while 61 s triggers one. getBlockAppImmediately skips the wait altogether.
            if (pref.getBlockAppImmediately() || elapsedTime > 60){
                requestPassword();

            }
        }

        // Re-arms the check for the next resume, whichever branch ran above.
        startPasswordRequesting();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!SharedPrefHelper.getInstance().isNoPassword() && needPasswordRequest()){
            // Leaving 0 for a screen-off pause makes the next resume ask at once.
            long wentToBackgroundTime = 0l;
            if (isScreenOn()){
                wentToBackgroundTime = System.currentTimeMillis();
            }
            SharedPrefHelper.getInstance().setWentToBackgroundTime(wentToBackgroundTime);
        }
        if (!isActivityChanging){
            UpdateService.setIsAppInForeground(false);
        }
    }

    private boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        // isInteractive exists from KITKAT_WATCH on; older versions use the deprecated isScreenOn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            //noinspection deprecation
            isScreenOn = powerManager.isScreenOn();
        } else {
            isScreenOn = powerManager.isInteractive();
        }
        return isScreenOn;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        announceActivityChanging();
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        announceActivityChanging();
        super.startActivity(intent, options);
    }

    @Override
    public void finish() {
        // The last screen of the task leaves the app: no screen of it resumes next.
        if (!isTaskRoot()) {
            announceActivityChanging();
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r;
        int id = item.getItemId();
        // The Up arrow, enabled by subclasses such as ExchangeInfoActivity, goes back by
        // finishing, so it also passes through the transition logic in finish.
        if (id == android.R.id.home) {
            finish();
            r = true;
        } else {
            r = super.onOptionsItemSelected(item);
        }
        return r;
    }

    private void initContexts(){
        // Called from both onCreate and onResume, so the singletons hold the application context
        // before onResume reads preferences.
        Info.getInstance().setContext(getApplicationContext());
        SharedPrefHelper pref = SharedPrefHelper.getInstance();
        pref.initStorage(getApplicationContext());
    }
    private static boolean isActivityChanging = false;
    private static boolean withoutPassword;
}
