/*
 * Downloads one JSON array of currency entries from the rates URL, finds entries by their "Class"
 * value and records minimums, reserves, limits and BTC rates. Minimums, reserves and the
 * UAH-to-BTC limit go to SharedPrefHelper as soon as each is parsed, while four selling rates and
 * one buying rate are held in fields and written together by saveDownloadedDataToPreferences,
 * which then fires the rates change event. downloadAndSaveRates does this synchronously; the two
 * async methods run it on an AsyncTask, optionally toast a failure, then run a callback. One
 * lazily created instance holds the rate fields across calls.
 */
package calvalix.wallet.logic.api;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import calvalix.wallet.R;
import calvalix.wallet.logic.CurrencyConverter;
import calvalix.wallet.logic.DataSender;
import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.MyHttpResponse;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.models.MyCurrency;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a helper for managing rates downloading, it uses DataSender class
 * to download rates data from server and saves it to preferences.
 */
public class CurrencyRatesDownloader {

    /**
     * The calvalix.wallet.rates_url system property can replace the default URL; it is read once,
     * when the class is initialized.
     */
    public static final String UTBS_RATES_URL = System.getProperty("calvalix.wallet.rates_url", "https://utbs.ws/?format=json");
    /**
     * These values are matched against each entry's "Class" key by findClassObjectInArray.
     */
    public static final String BANK_UAH_CLASS = "BankUAH";
    public static final String BANK_RUB_CLASS = "BankRUB";
    public static final String BITCOIN_CLASS = "Bitcoin";
    public static final String P_24_UAH_CLASS = "P24UAH";
    public static final String SBERBANK_RUB_CLASS = "SberbankRUB";

    // rates relative to BTC
    private float p24UAHForOneBTCSellingRate;
    /**
     * Rate fields keep their last parsed values between calls, since the instance is shared; a
     * rate that a run fails to reach is written again with its earlier value, or 0 before any
     * successful parse.
     */
    private float privatUAHForOneBTCBuyingRate;
    private float sberbankRUBForOneBTCSellingRate;
    private float bankUAHForOneBTCSellingRate;
    private float bankRUBForOneBTCSellingRate;

    private static CurrencyRatesDownloader ourInstance;

    private Info info = Info.getInstance();

    public static CurrencyRatesDownloader getInstance() {
        if (ourInstance == null) {
            ourInstance = new CurrencyRatesDownloader();
        }
        return ourInstance;
    }

    private CurrencyRatesDownloader() {
    }

    /**
     * errorToastContext must be non-null: onPostExecute reads a string from it whenever the
     * download fails.
     */
    public void downloadAndSaveCurrenciesRatesWithErrorToastAsync(Context errorToastContext,
                                                                  Runnable callback) {
        new DownloadAndSaveCurrenciesRatesAsync(errorToastContext, true, callback).execute();
    }

    /**
     * @param callback Runnable which will be run after downloading finishes
     */
    public void downloadAndSaveCurrenciesRatesAsync(Runnable callback) {
        // Failures are silent here; callback may be null, in which case nothing runs afterwards.
        new DownloadAndSaveCurrenciesRatesAsync(null, false, callback).execute();
    }

    /**
     * Synchronously downloads rates from server and save parsed data.
     * @return false if downloading or parsing failed, true if success
     */
    public boolean downloadAndSaveRates() {
        try {
            // The query is given Info.WAIT_TIMEOUT; a null response body counts as failure.
            MyHttpResponse myHttpResponse = DataSender.getNewInstance().httpGetQuery(UTBS_RATES_URL, Info.WAIT_TIMEOUT);
            String response = myHttpResponse.getResponse();
            if (response == null) {
                return false;
            }

            // A response that is not a JSON array raises JSONException and returns false.
            JSONArray utbsCurrenciesJSONArray = new JSONArray(response);
            parseUTBSCurrenciesAndSaveData(utbsCurrenciesJSONArray);
        } catch (JSONException | IllegalArgumentException e) {
            return false;
        } catch (Throwable e) {
            // Any other Throwable, including runtime errors from DataSender or from parsing, also
            // gives false rather than reaching the AsyncTask.
            return false;
        } finally {
            // The finally block runs on every path, including the null-response return and both
            // catches, so the rate fields are written and listeners notified even when the
            // download fails.
            saveDownloadedDataToPreferences();
        }
        return true;
    }

    /**
     * Writes the five rate fields in one go; the buying rate was already stored during parsing and
     * is written again here with the same field value.
     */
    private void saveDownloadedDataToPreferences() {
        SharedPrefHelper sharedPrefHelper = SharedPrefHelper.getInstance();
        sharedPrefHelper.setP24UAHForOneBTCSellingRate(p24UAHForOneBTCSellingRate);
        sharedPrefHelper.setSberbankRUBForOneBTCSellingRate(sberbankRUBForOneBTCSellingRate);
        sharedPrefHelper.setBankUAHForOneBTCSellingRate(bankUAHForOneBTCSellingRate);
        sharedPrefHelper.setBankRUBForOneBTCSellingRate(bankRUBForOneBTCSellingRate);
        sharedPrefHelper.setP24UAHForOneBTCBuyingRate(privatUAHForOneBTCBuyingRate);

        // Fired after all five writes so listeners read the new rates.
        DownloadingListenersManager.getInstance().initRatesChangeEvent();
    }

    /**
     * Inner class so that doInBackground can call the enclosing instance's downloadAndSaveRates.
     */
    private class DownloadAndSaveCurrenciesRatesAsync extends AsyncTask<Void, Void, Boolean> {

        private Context errorToastContext;
        private boolean showErrorToasts;
        private Runnable callback;

        public DownloadAndSaveCurrenciesRatesAsync(Context errorToastContext,
                                                   boolean showErrorToasts,
                                                   Runnable callback) {
            this.errorToastContext = errorToastContext;
            this.showErrorToasts = showErrorToasts;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on the AsyncTask background thread; the returned Boolean is never null because
            // downloadAndSaveRates returns a primitive.
            return downloadAndSaveRates();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; the toast shows only for a failed download when toasts were
            // requested.
            if (!result && showErrorToasts) {
                String errorMessage = errorToastContext.getString(R.string.rates_download_error);
                Toast.makeText(errorToastContext, errorMessage, Toast.LENGTH_SHORT).show();
            }
            // The callback runs after success and failure alike, after any toast.
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Stores the most UAH that can be spent on BTC in one exchange: the smaller of the second
     * tariff's Volume and the BTC reserve valued in UAH. With no second tariff the cap starts at
     * Integer.MAX_VALUE, so the reserve alone decides. For example, Volume 50000 against a reserve
     * worth 40000 UAH stores 40000.
     */
    private void parseAndSaveMaxPrivatUAHExchangeAtOneTime(JSONObject secondPrivatToBTCTariffJSONObject) {
        BigDecimal maxUAHBuyAtOneTime;
        if (secondPrivatToBTCTariffJSONObject == null) {
            maxUAHBuyAtOneTime = BigDecimal.valueOf(Integer.MAX_VALUE);
        } else {
            maxUAHBuyAtOneTime = parseBigDecimalFromObject(secondPrivatToBTCTariffJSONObject, "Volume");
        }

        // max UAH for buying is count of reserve BTC which can be exchange at one time
        // multiplied by current exchange rate
        BigDecimal btcReserveBigDecimal = SharedPrefHelper.getInstance().getAutoReserveBTC();
        // getAutoReserveBTC returns the reserve stored by parseAndSavePrivatAutoReserveBTC earlier
        // in the same parse, or the older stored value if that key was missing.
        btcReserveBigDecimal = CurrencyConverter.convertPrivatMoneyLikeBuying(MyCurrency.BTC, MyCurrency.UAH, btcReserveBigDecimal);
        maxUAHBuyAtOneTime = (btcReserveBigDecimal.compareTo(maxUAHBuyAtOneTime) < 0) ? btcReserveBigDecimal : maxUAHBuyAtOneTime;
        SharedPrefHelper.getInstance().setMaxUAHBuyAtOneTime(maxUAHBuyAtOneTime);
    }

    /**
     * Each parseAndSave helper below writes its preference only when the key was found; a missing
     * key leaves the earlier stored value in place.
     */
    private void parseAndSavePrivatAutoReserveUAH(JSONObject btcToPrivatJSONObject) {
        BigDecimal privatAutoReserveUAH = parseAutoReserveFromObject(btcToPrivatJSONObject);
        if (privatAutoReserveUAH != null) {
            SharedPrefHelper.getInstance().setPrivatAutoReserveUAH(privatAutoReserveUAH);
        }
    }

    private void parseAndSaveSberbankAutoReserveRUB(JSONObject btcToSberbankJSONObject) {
        BigDecimal sberbankAutoReserveRUB = parseAutoReserveFromObject(btcToSberbankJSONObject);
        if (sberbankAutoReserveRUB != null) {
            SharedPrefHelper.getInstance().setSberbankAutoReserveRUB(sberbankAutoReserveRUB);
        }
    }


    private void parseAndSavePrivatAutoReserveBTC(JSONObject privatToBTCJSONObject) {
        BigDecimal privatAutoReserveBTC = parseAutoReserveFromObject(privatToBTCJSONObject);
        if (privatAutoReserveBTC != null) {
            SharedPrefHelper.getInstance().setAutoReserveBTC(privatAutoReserveBTC);
        }
    }

    private void parseAndSaveMinimumBTCValue (JSONObject btcJSONObject) {
        BigDecimal minimumValue = parseMinimumFromObject(btcJSONObject);
        if (minimumValue != null) {
            SharedPrefHelper.getInstance().setMinimumBTC(minimumValue);
        }
    }

    private void parseAndSaveMinimumPrivatUAHValue (JSONObject privatUahJSONObject) {
        BigDecimal minimumValue = parseMinimumFromObject(privatUahJSONObject);
        if (minimumValue != null) {
            SharedPrefHelper.getInstance().setMinimumPrivatUAH(minimumValue);
        }
    }

    private void parseAndSaveMinimumBTCBuyingValue(JSONObject privatToBTCJsonObject) {
        BigDecimal minimumValue = parseMinimumFromObject(privatToBTCJsonObject);
        if (minimumValue != null) {
            SharedPrefHelper.getInstance().setMinimumBTCBuying(minimumValue);
        }
    }

    private void parseAndSaveMinimumPrivatUAHSellingValue(JSONObject btcToPrivatJSONObject) {
        BigDecimal minimumValue = parseMinimumFromObject(btcToPrivatJSONObject);
        if (minimumValue != null) {
            SharedPrefHelper.getInstance().setMinimumPrivatUAHSelling(minimumValue);
        }
    }

    private void parseAndSaveMinimumBankUAHSellingValue(JSONObject btcToBankUAHJsonObject) {
        BigDecimal minimumValue = parseMinimumFromObject(btcToBankUAHJsonObject);
        if (minimumValue != null) {
            SharedPrefHelper.getInstance().setMinimumOtherBankUAHSelling(minimumValue);
        }
    }

    private static void parseAndSaveMinimumBankRUBSellingValue(JSONObject btcToBankRUBJsonObject) {
        BigDecimal minimumValue = parseMinimumFromObject(btcToBankRUBJsonObject);
        if (minimumValue != null) {
            SharedPrefHelper.getInstance().setMinimumExchangeRUB(minimumValue);
        }
    }

    // PARSING METHODS START

    private static JSONObject findClassObjectInArray(JSONArray jsonArray, String className) {
        // Returns the first entry whose "Class" equals className, or null if none matches;
        // elements that are not objects or lack a "Class" key are logged and skipped instead of
        // stopping the search.
        JSONObject foundJSONObject = null;
        for (int i = 0; i < jsonArray.length(); i ++) {
            try {
                JSONObject curBTCToParticularCurrencyJSONObject = jsonArray.getJSONObject(i);
                if (curBTCToParticularCurrencyJSONObject.getString("Class").equals(className)) {
                    foundJSONObject = curBTCToParticularCurrencyJSONObject;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return foundJSONObject;
    }

    private static BigDecimal parseAutoReserveFromObject(JSONObject object) {
        return parseBigDecimalFromObject(object, "AutoReserve");
    }

    private static BigDecimal parseMinimumFromObject(JSONObject object) {
        return parseBigDecimalFromObject(object, "Minimum");
    }

    private static BigDecimal parseBigDecimalFromObject(JSONObject object, String valueName) {
        // Returns null when the key is absent. A present value that is not a number makes new
        // BigDecimal throw NumberFormatException, which is an IllegalArgumentException and is not
        // caught here.
        BigDecimal bigDecimal = null;
        try {
            String valueString = object.getString(valueName);
            bigDecimal = new BigDecimal(valueString );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bigDecimal;
    }

    /**
     * Parse JSONArray of currencies returned by utbs.ws and save parsed data to preferences
     * @param utbsCurrenciesJSONArray data array from utbs.ws
     */
    private void parseUTBSCurrenciesAndSaveData(JSONArray utbsCurrenciesJSONArray) throws JSONException, IllegalArgumentException {
        // A failure in the P24UAH-to-BTC branch that surfaces as IllegalArgumentException, such as
        // a missing entry, an empty tariff list or a non-numeric value, only turns off UAH-to-BTC
        // and lets the BTC branch run; values stored before the failure stay stored. A
        // JSONException there, such as from getJSONArray or getDouble on a missing key, is not
        // caught and ends the whole parse.
        try {
            parsePrivatToBTCDataAndSave(utbsCurrenciesJSONArray);
            setUahToBtcEnabled(true);
        } catch (IllegalArgumentException e) {
            setUahToBtcEnabled(false);
        }

        // any other error should break parsing
        parseBTCToFiatDataAndSave(utbsCurrenciesJSONArray);
    }


    private void setUahToBtcEnabled(boolean enabled) {
        SharedPrefHelper.getInstance().setUahToBtcEnabled(enabled);
    }

    private void parsePrivatToBTCDataAndSave(JSONArray utbsCurrenciesJSONArray)
            throws JSONException, IllegalArgumentException {
        // The P24UAH entry supplies the minimum UAH amount; its "To" list must hold a Bitcoin
        // entry whose first "Diff" tariff gives the buying rate.
        JSONObject privatCurrencyJSONObject = findClassObjectInArray(utbsCurrenciesJSONArray, P_24_UAH_CLASS);
        if (privatCurrencyJSONObject == null) {
            throw new IllegalArgumentException("Could not find P24UAH object in currencies array.");
        }

        parseAndSaveMinimumPrivatUAHValue(privatCurrencyJSONObject);

        JSONArray privatToCurrenciesJSONArray = privatCurrencyJSONObject.getJSONArray("To");
        if (privatToCurrenciesJSONArray == null) {
            throw new IllegalArgumentException("Could not find 'To' array in P24UAH object.");
        }

        JSONObject privatToBTCJSONObject = findClassObjectInArray(privatToCurrenciesJSONArray, BITCOIN_CLASS);
        if (privatToBTCJSONObject == null) {
            throw new IllegalArgumentException("Could not find P24UAH to BTC JSON object.");
        }
        parseAndSaveMinimumBTCBuyingValue(privatToBTCJSONObject);
        // The BTC reserve is stored before the one-time limit is computed at the end, because that
        // computation reads it back from preferences.
        parseAndSavePrivatAutoReserveBTC(privatToBTCJSONObject);

        JSONArray privatToBTCTariffsJSONArray = privatToBTCJSONObject.getJSONArray("Diff");
        if (privatToBTCTariffsJSONArray == null || privatToBTCTariffsJSONArray.length() <= 0) {
            throw new IllegalArgumentException("'Diff' object(tariffs) array in P24UAH_to_BTC object is"
                    + " absent or empty.");
        }

        JSONObject firstTariffJSONObject = privatToBTCTariffsJSONArray.getJSONObject(0);
        if (firstTariffJSONObject == null) {
            throw new IllegalArgumentException("Could not find first tariff in P24UAH to BTC tariffs array.");
        }
        // getDouble is narrowed to float here, so rates carry float precision.
        privatUAHForOneBTCBuyingRate = new Float(firstTariffJSONObject.getDouble("Rate"));
        // Stored now: the one-time limit below converts the reserve at the stored buying rate.
        SharedPrefHelper.getInstance().setP24UAHForOneBTCBuyingRate(privatUAHForOneBTCBuyingRate);

        JSONObject secondPrivatToBTCTariffJSONObject = null;
        // A single tariff is allowed: the second stays null and the limit falls back to the
        // reserve.
        if (privatToBTCTariffsJSONArray.length() > 1) {
            secondPrivatToBTCTariffJSONObject = privatToBTCTariffsJSONArray.getJSONObject(1);
            if (secondPrivatToBTCTariffJSONObject == null) {
                throw new IllegalArgumentException("Could not find second tariff in P24UAH to BTC tariffs array.");
            }
        }
        parseAndSaveMaxPrivatUAHExchangeAtOneTime(secondPrivatToBTCTariffJSONObject);
    }

    /**
     * Throws all exception to callers
     * @param utbsCurrenciesJSONArray data array from utbs.ws
     * @throws JSONException
     * @throws IllegalArgumentException
     */
    private void parseBTCToFiatDataAndSave(JSONArray utbsCurrenciesJSONArray)
            throws JSONException, IllegalArgumentException {
        // Unlike the P24UAH branch, every failure here propagates to downloadAndSaveRates and the
        // download returns false.
        JSONObject btcCurrencyJSONObject = findClassObjectInArray(utbsCurrenciesJSONArray, BITCOIN_CLASS);
        if (btcCurrencyJSONObject == null) {
            throw new IllegalArgumentException("Could not find BTC object in currencies array.");
        }
        parseAndSaveMinimumBTCValue(btcCurrencyJSONObject);

        JSONArray fromBTCToCurrenciesJSONArray = btcCurrencyJSONObject.getJSONArray("To");
        if (fromBTCToCurrenciesJSONArray == null) {
            throw new IllegalArgumentException("Could not find 'To' array in BTC object.");
        }

        // The four targets are parsed in this order, and the first missing one stops the rest;
        // rate fields already set by earlier targets keep their new values and are still written
        // by the finally block.
        parseAndSaveBTCToPrivatData(fromBTCToCurrenciesJSONArray);

        parseAndSaveBTCToBankUAHRate(fromBTCToCurrenciesJSONArray);

        parseAndSaveBTCToSberbankData(fromBTCToCurrenciesJSONArray);
        parseAndSaveBTCToBankRUBRate(fromBTCToCurrenciesJSONArray);
    }

    private void parseAndSaveBTCToPrivatData(JSONArray fromBTCToCurrenciesJSONArray) throws JSONException, IllegalArgumentException {
        JSONObject btcToPrivatJSONObject = findClassObjectInArray(fromBTCToCurrenciesJSONArray, P_24_UAH_CLASS);
        if (btcToPrivatJSONObject == null) {
            throw new IllegalArgumentException("Could not find  BTC_to_P24UAH JSON object.");
        }

        parseAndSavePrivatAutoReserveUAH(btcToPrivatJSONObject);

        parseAndSaveBTCToPrivatRate(btcToPrivatJSONObject);
    }

    private void parseAndSaveBTCToPrivatRate(JSONObject btcToPrivatJSONObject)
            throws JSONException, IllegalArgumentException {
        JSONArray btcToPrivatTariffsJSONArray = btcToPrivatJSONObject.getJSONArray("Diff");
        if (btcToPrivatTariffsJSONArray == null || btcToPrivatTariffsJSONArray.length() == 0) {
            throw new IllegalArgumentException("'Diff' object(tariffs) array in BTC_to_P24UAH object is"
                    + " absent or empty.");
        }

        // The minimum selling UAH is stored only after the tariff list is found non-empty, whereas
        // BankUAH and BankRUB store their minimum before that check.
        parseAndSaveMinimumPrivatUAHSellingValue(btcToPrivatJSONObject);

        JSONObject theBTCToUAHTariffJSONObject = btcToPrivatTariffsJSONArray.getJSONObject(0);
        if (theBTCToUAHTariffJSONObject == null) {
            throw new IllegalArgumentException("Could not find first tariff in BTC to P24UAH tariffs array.");
        }

        // Held in the field only; it reaches preferences through saveDownloadedDataToPreferences.
        p24UAHForOneBTCSellingRate = new Float(theBTCToUAHTariffJSONObject.getDouble("Rate"));
    }

    private void parseAndSaveBTCToBankUAHRate(JSONArray fromBTCToCurrenciesJSONArray) throws JSONException, IllegalArgumentException {
        JSONObject btcToBankUAHJsonObject = findClassObjectInArray(fromBTCToCurrenciesJSONArray,
                BANK_UAH_CLASS);
        if (btcToBankUAHJsonObject == null) {
            throw new IllegalArgumentException("Could not find  BTC_to_BankUAH JSON object.");
        }

        parseAndSaveMinimumBankUAHSellingValue(btcToBankUAHJsonObject);

        JSONArray btcToBankUAHTariffsJSONArray = btcToBankUAHJsonObject.getJSONArray("Diff");
        if (btcToBankUAHTariffsJSONArray == null || btcToBankUAHTariffsJSONArray.length() == 0) {
            throw new IllegalArgumentException("'Diff' object(tariffs) array in BTC_to_BankUAH object is"
                    + " absent or empty.");
        }

        JSONObject btcToBankUAHTariffJSONObject = btcToBankUAHTariffsJSONArray.getJSONObject(0);
        if (btcToBankUAHTariffJSONObject == null) {
            throw new IllegalArgumentException("Could not find first tariff in BTC_to_BankUAH tariffs array.");
        }
        // Like the other selling rates, this reaches preferences only in the finally block of
        // downloadAndSaveRates.
        bankUAHForOneBTCSellingRate = new Float(btcToBankUAHTariffJSONObject.getDouble("Rate"));
    }

    private void parseAndSaveBTCToSberbankData(JSONArray fromBTCToCurrenciesJSONArray) throws JSONException, IllegalArgumentException {
        JSONObject btcToSberbankJSONObject = findClassObjectInArray(fromBTCToCurrenciesJSONArray, SBERBANK_RUB_CLASS);
        if (btcToSberbankJSONObject == null) {
            throw new IllegalArgumentException("Could not find  BTC_to_Sberbank JSON object.");
        }

        // Sberbank stores its RUB reserve but no minimum; the RUB minimum comes from the BankRUB
        // entry.
        parseAndSaveSberbankAutoReserveRUB(btcToSberbankJSONObject);

        parseAndSaveBTCToSberbankRate(btcToSberbankJSONObject);
    }

    private void parseAndSaveBTCToSberbankRate(JSONObject btcToSberbankJSONObject) throws JSONException, IllegalArgumentException {
        JSONArray btcToSberbankTariffsJSONArray = btcToSberbankJSONObject.getJSONArray("Diff");
        if (btcToSberbankTariffsJSONArray == null || btcToSberbankTariffsJSONArray.length() == 0) {
            throw new IllegalArgumentException("'Diff' object(tariffs) array in BTC_to_Sberbank object is"
                    + " absent or empty.");
        }

        JSONObject firstBTCToSberbankTariffJSONObject = btcToSberbankTariffsJSONArray.getJSONObject(0);
        if (firstBTCToSberbankTariffJSONObject == null) {
            throw new IllegalArgumentException("Could not find first tariff in BTC to Sberbank tariffs array.");
        }
        sberbankRUBForOneBTCSellingRate = new Float(firstBTCToSberbankTariffJSONObject.getDouble("Rate"));
    }

    private void parseAndSaveBTCToBankRUBRate(JSONArray fromBTCToCurrenciesJSONArray) throws JSONException, IllegalArgumentException {
        JSONObject btcToBankRUBJsonObject = findClassObjectInArray(fromBTCToCurrenciesJSONArray,
                BANK_RUB_CLASS);
        if (btcToBankRUBJsonObject == null) {
            throw new IllegalArgumentException("Could not find  BTC_to_BankRUB JSON object.");
        }

        // The BankRUB minimum is stored as the general RUB exchange minimum through
        // setMinimumExchangeRUB.
        parseAndSaveMinimumBankRUBSellingValue(btcToBankRUBJsonObject);

        JSONArray btcToBankRUBTariffsJSONArray = btcToBankRUBJsonObject.getJSONArray("Diff");
        if (btcToBankRUBTariffsJSONArray == null || btcToBankRUBTariffsJSONArray.length() == 0) {
            throw new IllegalArgumentException("'Diff' object(tariffs) array in BTC_to_BankRUB object is"
                    + " absent or empty.");
        }

        JSONObject firstBTCToBankRUBTariffJSONObject = btcToBankRUBTariffsJSONArray.getJSONObject(0);
        if (firstBTCToBankRUBTariffJSONObject == null) {
            throw new IllegalArgumentException("Could not find first tariff in BTC_to_BankRUB tariffs array.");
        }
        // The last rate set in a full parse; reaching here means all four selling rate fields came
        // from this response.
        bankRUBForOneBTCSellingRate = new Float(firstBTCToBankRUBTariffJSONObject.getDouble("Rate"));
    }

    // PARSING METHODS END
}
