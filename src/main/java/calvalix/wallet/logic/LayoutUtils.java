package calvalix.wallet.logic;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Sizes of views that depend on the screen.
 */
public class LayoutUtils {
    /**
     * The side of a QR code in pixels: two thirds of the screen's shorter side.
     */
    public static int calculateMaxQrCodeSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) * 2 / 3;
    }
}
