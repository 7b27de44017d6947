/*
 * Maps an exchange status code to a localized string: -1 and 0 give "not verified", 1 and 2 give
 * "verified", and any other code gives the verifying string.
 */
package calvalix.wallet.util;

import android.content.Context;

import calvalix.wallet.R;

public class Localizer {
    public static String convertExchangeStatusToString(Context context, int statusCode) {
        switch (statusCode) {
            // Has no return or break, so the looked-up string is discarded and control falls
            // through to case 0.
            case -1:
                context.getString(R.string.not_verified_by_web3);
            case 0:
                return context.getString(R.string.not_verified_by_web3);
            case 1:
                return context.getString(R.string.verified_by_web3);
            case 2:
                return context.getString(R.string.verified_by_web3);
            default:
                return context.getString(R.string.verifiing);
        }
    }
}
