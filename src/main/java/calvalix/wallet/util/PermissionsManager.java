/*
 * Runs an action once a runtime permission is granted; otherwise it requests the permission and
 * records in SharedPrefHelper that the request was shown. When the system result arrives,
 * checkPermissionResultWithShowingExplanation runs the action or shows a Snackbar explanation. The
 * Snackbar's button either requests the permission again or opens the app's settings page,
 * depending on the rationale flag and that record. Callers pass the same requestCode to both calls
 * so their result handler can match it.
 */
package calvalix.wallet.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import calvalix.wallet.R;
import calvalix.wallet.logic.SharedPrefHelper;

public class PermissionsManager {

    /**
     * When granted, the runnable runs at once on the calling thread; otherwise it is not run here
     * and must be passed again to the result method.
     */
    public static void checkPermission(final Activity context, String permission, Runnable runnable, int requestCode) {
        if (ContextCompat.checkSelfPermission(context,
                permission)
                == PackageManager.PERMISSION_GRANTED) {
            runnable.run();
        } else {
            ActivityCompat.requestPermissions(context, new String[]{permission}, requestCode);
            // This flag lets the explanation dialog tell a permission never requested apart from
            // one denied permanently.
            SharedPrefHelper.getInstance().setPermissionShownBefore(permission, true);
        }
    }

    public static void checkPermissionResultWithShowingExplanation(final Activity context, String permission, int requestCode, int[] grantResults, Runnable runnable, String denyMessage) {
        // An empty result array, as in an interrupted request, does nothing; only the first entry
        // is checked, matching the single-permission requests made here.
        if (grantResults.length != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runnable.run();
            } else {
                showPermissionExplanationDialog(context, permission, requestCode, denyMessage);
            }
        }
    }

    /**
     * Show dialog with explanation why user should accept some permission
     *
     * @param context         context to show
     * @param permission      permission to check
     * @param requestCode     request code to reissue permitting
     * @param denyPermMessage Message to deny permitting
     */
    public static void showPermissionExplanationDialog(final Activity context, final String permission, final int requestCode, String denyPermMessage) {
        // Below API 23 nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Snackbar snackbar = Snackbar.make(context.findViewById(android.R.id.content), denyPermMessage, Snackbar.LENGTH_LONG);

            // Rationale is false both before the first request and after a permanent denial; the
            // stored flag separates those two cases, and only a permanent denial leads to the
            // settings button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission) || !SharedPrefHelper.getInstance().isPermissionShownBefore(permission)) {
                snackbar.setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(context, new String[]{permission}, requestCode);
                        SharedPrefHelper.getInstance().setPermissionShownBefore(permission, true);
                    }
                });
            } else {
                snackbar.setAction(R.string.open_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startAppDetailsActivity(context);
                    }
                });
            }
            // The explicit 10000 ms duration replaces the LENGTH_LONG passed to make.
            snackbar.setDuration(10000);
            snackbar.setActionTextColor(context.getResources().getColor(R.color.wallet_link_text_light));
            snackbar.show();
        }
    }

    /**
     * Opens the system details screen for this app, addressed by a "package" scheme URI built from
     * the package name.
     */
    private static void startAppDetailsActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }
}
