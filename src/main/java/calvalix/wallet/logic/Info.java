/*
 * Holds static helpers for showing amounts, turning satoshis into BTC, hex encoding and Android
 * screen chores such as hiding the keyboard, keeping the screen on and restarting at the login
 * screen. The singleton instance also keeps the app Context and the current wallet password in
 * memory. getContext fills the context lazily from WalletApp, but getDirectoryPath reads the field
 * directly, so one of getContext or setContext must run first. clearAllDatabase wipes the
 * transaction store, the wallet helper's storage and the preferences, in that order.
 */
package calvalix.wallet.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import calvalix.wallet.LoginActivity;
import calvalix.wallet.WalletApp;
import calvalix.wallet.logic.models.MyCurrency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Utils;

public class Info {
    /**
     * Satoshis per bitcoin; the divisor behind every satoshi-to-BTC conversion below.
     */
    private static final long SATOSHI = 100000000;

    public static final BigDecimal MIN_BTC_SENDING_AMOUNT_BIG_DECIMAL = new BigDecimal("0.00001");

    public static final String CARD = "Card";
    public static final int WAIT_TIMEOUT = 2 * 1000;
    private static Info INSTANCE = new Info();
    public static final int MAX_BTC_AMOUNT_STRING_LENGTH = 17;
    public static final BigDecimal SATOSHI_BIG_DECIMAL = new BigDecimal(SATOSHI);

    public static Info getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Info();
        }
        return INSTANCE;
    }

    private Context context;

    private Info() {
    }

    /**
     * BTC shows up to 8 fraction digits and at least 1, while every fiat shows exactly 2. Example:
     * 0.5 BTC shows as 0.5, and 1234.5 UAH as 1 234.50.
     */
    public static String formatCurrencyAmount(BigDecimal amount, MyCurrency currency) {
        String result;
        switch (currency) {
            case BTC:
                result = formatAmount(amount, 8, 1);
                break;
            case UAH:
                result = formatAmount(amount, 2, 2);
                break;
            case RUB:
                result = formatAmount(amount, 2, 2);
                break;
            default:
                result = formatAmount(amount, 2, 2);
                break;
        }
        return result;
    }

    public static String formatAmount(BigDecimal amount, int maxZerosCount, int minZerosCount) {
        return buildDecimalFormatter(maxZerosCount, minZerosCount).format(amount);
    }

    public static String formatAmount(double amount, int maxZerosCount, int minZerosCount) {
        return buildDecimalFormatter(maxZerosCount, minZerosCount).format(amount);
    }

    /**
     * The symbols are fixed to a '.' decimal separator and a space for grouping, whatever the
     * device locale. A new formatter is built on every call, so no DecimalFormat instance is
     * shared. HALF_UP rounds 0.125 to two digits as 0.13.
     */
    private static NumberFormat buildDecimalFormatter(int maxZerosCount, int minZerosCount) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        DecimalFormat df = new DecimalFormat();
        df.setRoundingMode(RoundingMode.HALF_UP);
        df.setDecimalFormatSymbols(symbols);
        df.setMaximumFractionDigits(maxZerosCount);
        df.setMinimumFractionDigits(minZerosCount);
        df.setGroupingUsed(true);
        return df;
    }

    public static String convertSatoshiAmountIntoFormattedString(long satoshis) {
        BigDecimal bigDecimalAmount = convertSatoshiAmount(satoshis);
        return formatCurrencyAmount(bigDecimalAmount, MyCurrency.BTC);
    }

    public static BigDecimal convertSatoshiAmount(Coin coin) {
        return convertSatoshiAmount(coin.value);
    }

    /**
     * The scale of 8 matches the 8 decimal places of a satoshi count, so the division is exact and
     * HALF_UP never changes a digit. Example: 150000 gives 0.00150000.
     */
    public static BigDecimal convertSatoshiAmount(long satoshis) {
        return new BigDecimal(satoshis).divide(SATOSHI_BIG_DECIMAL, 8, RoundingMode.HALF_UP);
    }

    /**
     * If no view has focus, a new View created on the activity is used so that getWindowToken has
     * an object to be called on.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Falls back to the application context from WalletApp and caches it in the field.
     */
    public Context getContext() {
        if (context == null) {
            context = WalletApp.getContext();
        }
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static final String DEFAULT_WALLET_DIRECTORY_SUFFIX = "/storageWalletBTC";

    /**
     * Reads the field without the lazy fallback, so it throws NullPointerException if the context
     * was never set or fetched.
     */
    public String getDirectoryPath() {
        return context.getFilesDir().getPath() + DEFAULT_WALLET_DIRECTORY_SUFFIX;
    }

    public BigDecimal getWalletBalance(Activity activity) throws NullPointerException {
        return WalletHelperFactory.getWalletHelper().getUTXOBasedBalance(activity);
    }

    private String currentPassword = "";

    public String getCurrentWalletPassword() {
        return currentPassword;
    }

    /**
     * A null password turns the quick-enter preference on. Any non-null password, even an empty
     * one, turns it off.
     */
    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
        SharedPrefHelper.getInstance().setQuickEnter(currentPassword == null);
    }

    public void clearAllDatabase() {
        TransactionsStorage.getInstance().deleteAllTransactions();
        WalletHelperFactory.getWalletHelper().clearAllDatabase();
        SharedPrefHelper.getInstance().clearAllDatabase();
    }

    /**
     * The four flags clear the existing task and start LoginActivity as the root of a new one,
     * after the current activity is finished.
     */
    public static void restartApplication(Activity activity) {
        MyLogging.getInstance().logE("Info", "Restarting application!!!");
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.finish();
        activity.startActivity(intent);
    }

    /**
     * Puts a space before every fourth character except the first. "1234567890123456" becomes
     * "1234 5678 9012 3456", and an empty string stays empty.
     */
    public static String addSpacesToCardNumber(String destCardNumberWithoutSpaces) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < destCardNumberWithoutSpaces.length(); i++) {
            if (i % 4 == 0 && i != 0) {
                result.append(" ");
            }
            result.append(destCardNumberWithoutSpaces.charAt(i));
        }
        return result.toString();
    }

    public static void forbidScreenSwitchOff(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void allowScreenSwitchOff(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static final int VERSION_NEEDING_RESTORE_UPDATE = 75;
    public static final String DO_FULL_PORTIONS_REFRESH = "do_full_portions_refresh";

    /**
     * Uses the raw offset, which leaves out daylight saving, and truncates it to whole hours.
     * UTC+5:30 gives 5, and UTC−3:30 gives −3.
     */
    public static long getCurrentTimeZoneOffset() {
        return TimeUnit.HOURS.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS);
    }

    public static String byteArrayToHexString(byte[] byteArray) {
        return Utils.HEX.encode(byteArray);
    }

    public static byte[] hexStringToByteArray(String hexString) {
        return Utils.HEX.decode(hexString);
    }
}
