/*
 * Stores the wallet's settings and small data sets in one private SharedPreferences file, reached
 * through a singleton that is created on first use. Simple values go straight into typed entries,
 * while lists, maps, UTXOs, fee models and RUB bank users are turned into JSON text with org.json
 * helpers or Gson and parsed back on each read. The fiat currency and several minimum amounts are
 * also cached in fields. Every change to the saved UTXO list goes through one rewrite method: it
 * stores the list, asks the wallet helper to refresh its balance, then fires a balance-changed
 * event. Fee lookups pick the live or the default fee model by how old the live model's timestamp
 * is.
 */
package calvalix.wallet.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import calvalix.wallet.logic.models.Bank;
import calvalix.wallet.logic.models.FeeModel;
import calvalix.wallet.logic.models.FeeSize;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.RUBBankUser;
import calvalix.wallet.logic.models.TxInput;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bitcoinj.core.UTXO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The getters and setters read and write the shared settings field, so it must be set, by the
 * private constructor or by initStorage, before they run. Most setters use apply, which updates
 * the in-memory preferences at once and writes to disk in the background. The BigDecimal helpers
 * and the value-wrapped list helpers use commit, which writes synchronously.
 */
public class SharedPrefHelper {
    public static final String USER_ID = "user_id";
    public static final String UTXOS_PREFERENCE = "utxos";
    /**
     * getUserId returns this when no id is stored, and clearAllDatabase writes it back. After a
     * reset, the stored id and the missing-id default are the same value.
     */
    public static final String ERROR_USER_ID = "-1";
    public static final String MINIMUM_BTC = "minimum_plain_btc";
    public static final String MINIMUM_PRIVAT_UAH = "minimum_privat_plain_uah";
    public static final String MINIMUM_BTC_BUYING = "minimum_btc_buying";
    public static final String MINIMUM_PRIVAT_UAH_SELLING = "minimum_uah";
    public static final String MINIMUM_SBERBANK_RUB = "minimum_sberbank_rub";
    public static final String LAST_KNOWN_BLOCK = "last_known_block";
    public static final String NEED_AFTER_RESTORE_UPDATE = "need_full_download_on_start";
    public static final String IS_QUICK_ENTER = "isNoPassword";
    public static final String HAS_COPIED_MNEMONIC = "isMnemonicCopied";
    public static final String MAX_UAH_BUY_AMOUNT_AT_ONE_TIME = "max_btc_buy_amount_at_one_time";
    public static final String WALLET_RECEIVE_ADDRESSES_NUMBER = "wallet_addresses_number";
    public static final String WALLET_CHANGE_ADDRESSES_NUMBER = "wallet_change_addresses_number";
    public static final String BANK_UAH_FOR_ONE_BTC_SELLING_RATE = "BankUAHForOneBTCSellingRate";
    public static final String CUR_RECEIVE_ADDRESS_INDEX = "receiveAddressCounter";
    public static final String CUR_CHANGE_ADDRESS_INDEX = "changeAddressIndex";
    public static final String LAST_ADDRESS_INDEX = "last_address_number";
    /**
     * Has the same key string as LAST_ADDRESS_INDEX, so both constants name the one entry that the
     * last-used receive index accessors read and write.
     */
    public static final String LAST_RECEIVE_ADDRESS_INDEX = "last_address_number";
    public static final String LAST_CHANGE_ADDRESS_INDEX = "last_change_address_number";
    public static final String BANK_RUB_FOR_ONE_BTC_SELLING_RATE = "BankRUBForOneBTCSellingRate";
    public static final String SBERBANK_RUB_FOR_ONE_BTC_SELLING_RATE = "SberbankRUBForOneBTCSellingRate";
    public static final String P_24_UAH_FOR_ONE_BTC_SELLING_RATE = "UAHForOneBTCSellingRate";
    public static final String P_24_UAH_FOR_ONE_BTC_BUYING_RATE = "UAHForOneBTCBuyingRate";
    public static final String TIME_FOR_FULL_UPDATE_AFTER_BACKGROUND = "get_time_for_full_update_after_background";
    public static final String WENT_TO_BACKGROUND_TIME = "went_to_background_time";
    public static final String EXCHANGE_RECEIVERS_ADDRESSES = "exchange_addresses";
    /**
     * Has the same key string as WALLET_RECEIVE_ADDRESSES_NUMBER, so both constants name one
     * entry. The receive-address count getter and setter use this constant.
     */
    public static final String WALLET_ADDRESSES_NUMBER = "wallet_addresses_number";
    public static final String HASH_TO_OPERATION_ID_MAP_FOR_BOUGHT_TRANSACTIONS = "hash_to_operation_id_map_for_bought_transactions";
    /**
     * FEE holds the live fee model as Gson JSON and DEFAULT_FEE holds the fallback model. Both are
     * read back as FeeModel, and the freshness check chooses between them.
     */
    public static final String DEFAULT_FEE = "default_fee";
    public static final String FEE = "fee";
    public static final String PASSWORD = "password";
    private static final String RECEIVER_CARD_NUMBER_OF_TX = "receiver_card_number_of_tx";
    public static final String CURRENT_FIAT_CURRENCY = "current_fiat_currency";
    public static final String VALUE = "value";
    public static final String MINIMUM_OTHER_BANK_UAH_SELLING = "minimum_bank_uah";
    public static final String MINIMUM_EXCHANGE_RUB = "minimum_exchange_rub";
    public static final String SHOW_CONFIRMATION_DIALOG = "show_confirmation_dialog";
    public static final String BLOCK_APP_IMMEDIATELY = "block_app_immediately";
    public static final String PRIVAT_AUTO_RESERVE_UAH = "privat_auto_reserve_uah";
    public static final String AUTO_RESERVE_BTC = "privat_auto_reserve_btc";
    public static final String SBERBANK_AUTO_RESERVE_RUB = "sberbank_auto_reserve_rub";
    private static final String CRUTCH_VASILIY = "high_fee";
    private static final String IS_CURRENT_BIP44 = "is_current_bip44";
    private static final String IS_EVER_BIP44_USED = "is_ever_bip44_used";
    private static final String LAST_BANKS_AND_DEFAULT_FEE_UPDATE_TIME = "last_banks_and_default_fee_update_tyme";
    private static final String LASTNAME_AND_NAME_FOR_BANKS = "lastname_and_name_for_banks";
    private static final String CARD_OR_ACCOUNT_MAP_PREFERENCE = "cardOrAccountMap";
    private static final String BANKS_UAH_PREFERENCE = "uah_banks";
    private static final String BANKS_RUB_PREFERENCE = "rub_banks";
    private static final String EXCHANGE_ENABLED = "is_exchange_enabled_or_not";
    private static final String EXCHANGE_DATES_AND_ID_FOR_TX_MAP = "exchange_dates_and_id_for_sold_tx_map";
    private static final String LAST_EXCHANGE_TYPE = "last_exchange_type";
    private static final String RUB_BANK_USERS_LIST = "rub_bank_users_list";
    private static final String IS_APP_FOREGROUND = "is_app_foreground";
    private static final String PREFERABLE_ADDRESSES_CURRENCY_IS_BTC = "preferable_addresses_currency_is_btc";
    private static final String UAH_TO_BTC_ENABLED = "uah_to_btc_enabled";
    private static final String UAH_TO_BTC_EXCHANGE_ALERT_SHOULD_SHOWN = "uah_to_btc_exchange_alert_should_shown";
    private static final String FAVOURITE_BANK_EDRPO = "favouriteBankEDRPO";
    private static final String FAVOURITE_OTHER_BANK_EDRPO = "favouriteOtherBankEDRPO";
    private static final String FAVOURITE_OTHER_BANK_MFO = "favouriteOtherBankMFO";
    private static final String FAVOURITE_OTHER_BANK_NAME = "favouriteOtherBankName";
    private static final String FAVOURITE_RUB_BANK_NAME = "favourite_rub_bank_name";
    /**
     * Created lazily by getInstance. Because the constructor is private, this is the only
     * instance.
     */
    private static SharedPrefHelper instance;
    private final String IS_FIRST_START = "is_first_start";
    private final String LAST_SEEN_APP_VERSION = "last_seen_app_version";

    private final String IS_USER_RATED_APP = "is_user_rate_app";
    private final String APP_LAUNCH_COUNT = "app_launch_count";
    private final String LAST_RATE_DECLINE_DATE = "last_decline_date";
    private final String BAD_VERSION_CODE = "bad_version_code";
    /**
     * Backs the stored-value accessors and stays null until initSettings runs.
     */
    private SharedPreferences settings;
    /**
     * Cached minimum amounts. They start at zero, and a zero cache makes the matching getter
     * reload from preferences, so zero also means "not loaded yet".
     */
    private BigDecimal minimumBTC = BigDecimal.ZERO;
    private BigDecimal minimumUAH = BigDecimal.ZERO;
    private BigDecimal minimumBTCBuying = BigDecimal.ZERO;
    private BigDecimal minimumPrivatUAHSelling = BigDecimal.ZERO;
    private BigDecimal minimumBankUAHSelling = BigDecimal.ZERO;
    private BigDecimal minimumExchangeRUB = BigDecimal.ZERO;
    /**
     * Cache of the selected fiat currency, where null means not loaded yet. getCurrentFiatCurrency
     * fills it and setCurrentFiatCurrency replaces it.
     */
    private MyCurrency currentFiatCurrency;

    private SharedPrefHelper(Context context) {
        initSettings(context);
    }

    ////Singleton///
    public static SharedPrefHelper getInstance() {
        // The first call takes its context from Info, so Info must already hold one. initSettings
        // falls back to the same source, so a null there makes getSharedPreferences throw a
        // NullPointerException.
        if (instance == null) {
            Context context = Info.getInstance().getContext();
            instance = new SharedPrefHelper(context);
        }
        return instance;
    }

    public void initStorage(Context context) {
        // Binds the store only when settings is null. Once it is set, a later call with a
        // different context changes nothing.
        if (settings == null) {
            initSettings(context);
        }
    }

    private void initSettings(Context context) {
        if (context == null) {
            context = Info.getInstance().getContext();
        }
        // Opens the preferences file named by the PASSWORD constant in MODE_PRIVATE. That string
        // is only the file name, shared by all keys in this class.
        settings = context.getSharedPreferences(PASSWORD, Context.MODE_PRIVATE);
    }

    // Utils for Save/load
    private <T> boolean setList(List<T> dataList, String preferenceName) {
        JSONArray jsonArray = new JSONArray();

        for (T dataItem : dataList) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(VALUE, dataItem.toString());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean isResultOK = false;

        // jsonArray is given a new array above, so this branch always runs and the method returns
        // true once commit is called. The result of commit itself is not checked.
        if (jsonArray != null) {
            SharedPreferences.Editor e = settings.edit();
            e.putString(preferenceName, jsonArray.toString());
            e.commit();
            isResultOK = true;
        }
        return isResultOK;
    }

    /**
     * Reverses setList. It returns an empty list when the key is missing or its text is not a JSON
     * array, and it skips elements that are not objects with a VALUE string instead of failing. A
     * plain string array, as written by setStringList, therefore reads back as an empty list.
     */
    private List<String> getList(String preferenceName) {
        List<String> result = new ArrayList<>();

        String jsonArrayString = settings.getString(preferenceName, null);
        if (jsonArrayString != null) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(jsonArrayString);
            } catch (JSONException e) {
                e.printStackTrace();
                return result;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    String valueString = jsonArray.getJSONObject(i).getString(VALUE);
                    result.add(valueString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Stores plain strings as a JSON array, such as ["x","y"], and saves with apply. getStringList
     * expects this layout; the UTXO and bank lists use this pair.
     */
    private void setStringList(List<String> dataList, String preferenceName) {
        JSONArray jsonArray = new JSONArray();

        for (String dataItem : dataList) {
            jsonArray.put(dataItem);
        }

        SharedPreferences.Editor e = settings.edit();
        e.putString(preferenceName, jsonArray.toString());
        e.apply();
    }

    /**
     * Returns an empty list when the entry is missing or cannot be parsed, and skips elements that
     * cannot be read as strings. The order follows the stored array.
     */
    private List<String> getStringList(String preferenceName) {
        List<String> resultList = new ArrayList<>();

        String jsonArrayString = settings.getString(preferenceName, null);
        if (jsonArrayString != null) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(jsonArrayString);
            } catch (JSONException e) {
                e.printStackTrace();
                return resultList;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    String value = jsonArray.getString(i);
                    resultList.add(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return resultList;
    }

    /**
     * Saves the decimal's toString form, so 0.0005 is stored as "0.0005", and commits
     * synchronously. A null amount throws at toString before anything is written.
     */
    private boolean setBigDecimal(String preferenceName, BigDecimal amount) {
        SharedPreferences.Editor e = settings.edit();
        e.putString(preferenceName, amount.toString());
        e.commit();
        return true;
    }

    /**
     * The default is passed in as text, so a missing key gives a new value equal to defaultValue.
     * A stored string that is not a valid decimal makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    private BigDecimal getBigDecimal(String preferenceName, BigDecimal defaultValue) {
        String valueString = settings.getString(preferenceName, defaultValue.toString());
        return new BigDecimal(valueString);
    }

    /**
     * Returns the defaultValue instance itself when the key is missing or holds invalid JSON, and
     * a fresh HashMap otherwise. Either way, callers can add to the result and pass it to setMap.
     * Entries whose value cannot be read as a string are dropped.
     */
    private Map<String, String> getMap(String preferenceName, Map<String, String> defaultValue) {
        Map<String, String> result = new HashMap<>();

        String jsonObjectString = settings.getString(preferenceName, null);
        if (jsonObjectString != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonObjectString);
            } catch (JSONException e) {
                return defaultValue;
            }

            Iterator<String> keysIterator = jsonObject.keys();
            while (keysIterator.hasNext()) {
                String curKey = keysIterator.next();
                try {
                    String curValue = jsonObject.getString(curKey);
                    result.put(curKey, curValue);
                } catch (JSONException ignored) {
                }
            }
        } else {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Replaces the whole stored map with the given entries, written as one JSON object with apply.
     * Nothing is merged with what was stored before.
     */
    private void setMap(String preferenceName, Map<String, String> map) {
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, String> curEntry : map.entrySet()) {
            try {
                jsonObject.put(curEntry.getKey(), curEntry.getValue());
            } catch (JSONException ignored) {
            }
        }

        SharedPreferences.Editor e = settings.edit();
        e.putString(preferenceName, jsonObject.toString());
        e.apply();
    }

    /**
     * Rating prompt state: whether the user rated the app, how many launches were counted and when
     * the prompt was last declined. These default to false or zero.
     */
    public boolean isUserRatedApp() {
        return settings.getBoolean(IS_USER_RATED_APP, false);
    }

    public void setUserRatedApp(boolean isUserRatedApp) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(IS_USER_RATED_APP, isUserRatedApp);
        editor.apply();
    }

    public long getAppLaunchCount() {
        return settings.getLong(APP_LAUNCH_COUNT, 0);
    }

    /**
     * Reads, increments and writes the same key: a stored 4 becomes 5.
     */
    public void increaseAppLaunchCount() {
        long launchCounts = settings.getLong(APP_LAUNCH_COUNT, 0);
        SharedPreferences.Editor editor = settings.edit();
        launchCounts++;
        editor.putLong(APP_LAUNCH_COUNT, launchCounts);
        editor.apply();
    }

    public void resetAppLaunchCount() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(APP_LAUNCH_COUNT, 0);
        editor.apply();
    }

    public long getLastRatingDeclineDate() {
        return settings.getLong(LAST_RATE_DECLINE_DATE, 0);
    }

    public void setLastDeclineDate(long date) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(LAST_RATE_DECLINE_DATE, date);
        editor.apply();
    }

    /**
     * 0 is the value returned when no bad version code has been stored.
     */
    public long getBadVersionCode() {
        return settings.getLong(BAD_VERSION_CODE, 0);
    }

    public void setBadVersionCode(long versionCode) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(BAD_VERSION_CODE, versionCode);
        editor.apply();
    }

    /**
     * Resets wallet state. Three flags return to true, the address counts are removed and the
     * indices reset, the bought and sold operation maps are removed, the UTXO list is emptied and
     * the user id becomes ERROR_USER_ID. Fees, banks, rates, rating data, favourites and cached
     * minimums are left as they are.
     */
    public void clearAllDatabase() {
        setQuickEnter(true);
        setShowConfirmationDialog(true);
        setIsExchangeEnabled(true);

        // The removals queue on this editor and take effect only when it is applied at the end.
        // The setter calls in between use their own editors and apply right away.
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(WALLET_ADDRESSES_NUMBER);
        editor.remove(WALLET_ADDRESSES_NUMBER);
        editor.remove(WALLET_CHANGE_ADDRESSES_NUMBER);
        setCurrentReceiveAddressIndex(0);
        setCurrentChangeAddressIndex(0);
        setLastUsedReceiveAddressIndex(WalletHelper.UNKNOWN_LAST_ADDRESS);
        setLastUsedChangeAddressIndex(WalletHelper.UNKNOWN_LAST_ADDRESS);
        editor.remove(HASH_TO_OPERATION_ID_MAP_FOR_BOUGHT_TRANSACTIONS);
        editor.remove(EXCHANGE_DATES_AND_ID_FOR_TX_MAP);
        // Emptying the UTXO list through overrideUTXOs also refreshes the balance and fires the
        // balance-changed event.
        overrideUTXOs(new ArrayList<UTXO>());
        clearTempExchangeReceiverAddresses();
        setUserId(ERROR_USER_ID);
        editor.apply();
    }

    /**
     * True only while none of the three marker keys exist. Once saveLastSeenAppVersion has run,
     * LAST_SEEN_APP_VERSION is present and this returns false, since clearAllDatabase does not
     * remove it.
     */
    public boolean isFirstAppStart() {
        return !settings.contains(LAST_SEEN_APP_VERSION)
                && !settings.contains(IS_FIRST_START)
                && !settings.contains(CRUTCH_VASILIY);
    }

    public void saveLastSeenAppVersion(int versionCode) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(LAST_SEEN_APP_VERSION, versionCode);
        editor.apply();
    }

    public int getLastSeenAppVersion() {
        return settings.getInt(LAST_SEEN_APP_VERSION, 0);
    }

    /**
     * Defaults to true, so a store without this key counts as needing the post-restore update
     * until false is written.
     */
    public boolean getNeedAfterRestoreUpdate() {
        return settings.getBoolean(NEED_AFTER_RESTORE_UPDATE, true);
    }

    public void setNeedAfterRestoreUpdate(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(NEED_AFTER_RESTORE_UPDATE, value);
        editor.apply();
    }

    /**
     * Writes the IS_QUICK_ENTER key that isNoPassword reads, where the default is true.
     */
    public void setQuickEnter(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(IS_QUICK_ENTER, b);
        editor.apply();
    }

    public boolean isNoPassword() {
        return settings.getBoolean(IS_QUICK_ENTER, true);
    }

    /**
     * Both background timestamps are plain longs, with 0 when unset. This class does not interpret
     * their units.
     */
    public long getWentToBackgroundTime() {
        return settings.getLong(WENT_TO_BACKGROUND_TIME, 0);
    }

    public void setWentToBackgroundTime(long time) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(WENT_TO_BACKGROUND_TIME, time);
        editor.apply();
    }

    public void setTimeForFullUpdateAfterBackground(long time) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(TIME_FOR_FULL_UPDATE_AFTER_BACKGROUND, time);
        editor.apply();
    }

    public long getTimeForFullUpdateAfterBackground() {
        return settings.getLong(TIME_FOR_FULL_UPDATE_AFTER_BACKGROUND, 0);
    }

    public boolean isMnemonicCopied() {
        return settings.getBoolean(HAS_COPIED_MNEMONIC, false);
    }

    public void setMnemonicCopied(boolean b) {
        SharedPreferences.Editor e = settings.edit();
        e.putBoolean(HAS_COPIED_MNEMONIC, b);
        e.apply();
    }

    public boolean getShowConfirmationDialogOrNot() {
        return settings.getBoolean(SHOW_CONFIRMATION_DIALOG, true);
    }

    public void setShowConfirmationDialog(boolean show) {
        SharedPreferences.Editor e = settings.edit();
        e.putBoolean(SHOW_CONFIRMATION_DIALOG, show);
        e.apply();
    }

    public boolean getBlockAppImmediately() {
        return settings.getBoolean(BLOCK_APP_IMMEDIATELY, true);
    }

    public void setBlockAppImmediately(boolean blockAppImmediately) {
        SharedPreferences.Editor e = settings.edit();
        e.putBoolean(BLOCK_APP_IMMEDIATELY, blockAppImmediately);
        e.apply();
    }

    /**
     * Reads and writes the same key as the address-currency pair below, so setting one preference
     * changes the other as well.
     */
    public boolean isPreferableCurrencyForAmountBTC() {
        return settings.getBoolean(PREFERABLE_ADDRESSES_CURRENCY_IS_BTC, true);
    }

    public void setPreferableCurrencyForAmountIsBTC(boolean btcIsPreferable) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFERABLE_ADDRESSES_CURRENCY_IS_BTC, btcIsPreferable);
        editor.apply();
    }

    /**
     * true means the last exchange was a BTC purchase, and that is also the default when nothing
     * has been saved.
     */
    public void saveLastExchangeType(boolean isBuyingBTC) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(LAST_EXCHANGE_TYPE, isBuyingBTC);
        editor.apply();
    }

    public boolean isLastExchangeTypeBuyingBTC() {
        return settings.getBoolean(LAST_EXCHANGE_TYPE, true);
    }

    /**
     * The permission string itself is the key, so it shares one preferences namespace with the
     * other keys here. A missing key reads as false.
     */
    public void setPermissionShownBefore(String permission, boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(permission, value);
        editor.apply();
    }

    public boolean isPermissionShownBefore(String permission) {
        return settings.getBoolean(permission, false);
    }

    public void setIsExchangeEnabled(boolean toEnableExchange) {
        SharedPreferences.Editor e = settings.edit();
        e.putBoolean(EXCHANGE_ENABLED, toEnableExchange);
        e.apply();
    }

    public boolean isExchangeEnabled() {
        return settings.getBoolean(EXCHANGE_ENABLED, true);
    }

    public String getUserId() {
        return settings.getString(USER_ID, ERROR_USER_ID);
    }

    public void setUserId(String userId) {
        SharedPreferences.Editor e = settings.edit();
        e.putString(USER_ID, userId);
        e.apply();
    }

    public int getLatestBlock() {
        return settings.getInt(LAST_KNOWN_BLOCK, -1);
    }

    /**
     * Writes only a height above 1 that differs from the stored one, and reports whether it wrote.
     * With 500000 stored, 500000 returns false, 1 returns false, and 500001 returns true and is
     * saved. The getter's -1 default means no block is known.
     */
    public boolean setLatestBlock(int currentBlock) {
        if (currentBlock > 1 && getLatestBlock() != currentBlock) {
            SharedPreferences.Editor e = settings.edit();
            e.putInt(LAST_KNOWN_BLOCK, currentBlock);
            e.apply();
            return true;
        }
        return false;
    }

    /**
     * Loads lazily into the field, with UAH as the default. A stored name that is not a MyCurrency
     * constant makes valueOf throw IllegalArgumentException.
     */
    public MyCurrency getCurrentFiatCurrency() {
        if (currentFiatCurrency == null) {
            String curFiatCurrencyString = settings.getString(CURRENT_FIAT_CURRENCY, MyCurrency.UAH.name());
            currentFiatCurrency = MyCurrency.valueOf(curFiatCurrencyString);
        }
        return currentFiatCurrency;
    }

    /**
     * Sets the cache before the preference so getCurrentFiatCurrency returns the new value at
     * once. A value written to the key by other means is not seen while the cache is set.
     */
    public void setCurrentFiatCurrency(MyCurrency fiatCurrency) {
        currentFiatCurrency = fiatCurrency;
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CURRENT_FIAT_CURRENCY, fiatCurrency.name());
        editor.apply();
    }

    /**
     * Builds a new list on each call in a fixed order, UAH then RUB, without reading stored data.
     */
    public List<MyCurrency> getAllFiatCurrencies() {
        List<MyCurrency> result = new ArrayList<>();

        result.add(MyCurrency.UAH);
        result.add(MyCurrency.RUB);

        return result;
    }

    /**
     * Reads under WALLET_ADDRESSES_NUMBER. The caller supplies the value returned when no count
     * has been stored.
     */
    public int getReceiveAddressNumber(int defaultValue) {
        return settings.getInt(WALLET_ADDRESSES_NUMBER, defaultValue);
    }

    public void setReceiveAddressNumber(int walletAddressNumber) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(WALLET_ADDRESSES_NUMBER, walletAddressNumber);
        editor.apply();
    }

    public int getChangeAddressNumber(int defaultValue) {
        return settings.getInt(WALLET_CHANGE_ADDRESSES_NUMBER, defaultValue);
    }

    public void setChangeAddressNumber(int walletChangeAddressNumber) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(WALLET_CHANGE_ADDRESSES_NUMBER, walletChangeAddressNumber);
        editor.apply();
    }

    /**
     * The current receive and change indices default to 0, the same value clearAllDatabase writes.
     */
    public int getCurrentReceiveAddressIndex() {
        return settings.getInt(CUR_RECEIVE_ADDRESS_INDEX, 0);
    }

    public void setCurrentReceiveAddressIndex(int index) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(CUR_RECEIVE_ADDRESS_INDEX, index);
        editor.apply();
    }

    public int getCurrentChangeAddressIndex() {
        return settings.getInt(CUR_CHANGE_ADDRESS_INDEX, 0);
    }

    public void setCurrentChangeAddressIndex(int index) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(CUR_CHANGE_ADDRESS_INDEX, index);
        editor.apply();
    }

    /**
     * clearAllDatabase writes WalletHelper.UNKNOWN_LAST_ADDRESS here, so after a reset callers get
     * that value, not their own default.
     */
    public int getLastUsedReceiveAddressIndex(int defaultValue) {
        return settings.getInt(LAST_RECEIVE_ADDRESS_INDEX, defaultValue);
    }

    public void setLastUsedReceiveAddressIndex(int lastUsedReceiveAddressIndex) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(LAST_RECEIVE_ADDRESS_INDEX, lastUsedReceiveAddressIndex);
        editor.apply();
    }

    public int getLastUsedChangeAddressIndex(int defaultValue) {
        return settings.getInt(LAST_CHANGE_ADDRESS_INDEX, defaultValue);
    }

    public void setLastUsedChangeAddressIndex(int lastUsedChangeAddressIndex) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(LAST_CHANGE_ADDRESS_INDEX, lastUsedChangeAddressIndex);
        editor.apply();
    }

    public boolean isPreferableCurrencyForAddressesBTC() {
        return settings.getBoolean(PREFERABLE_ADDRESSES_CURRENCY_IS_BTC, true);
    }

    public void setPreferableCurrencyForAddressesIsBTC(boolean btcIsPreferable) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFERABLE_ADDRESSES_CURRENCY_IS_BTC, btcIsPreferable);
        editor.apply();
    }

    /**
     * Returns null when the key was never written, so there are three states. Callers must check
     * for null before unboxing to boolean, or they get a NullPointerException.
     */
    public Boolean isCurrentBIP44() {
        return settings.contains(IS_CURRENT_BIP44) ? settings.getBoolean(IS_CURRENT_BIP44, false) : null;
    }

    public void setIsCurrentBIP44(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(IS_CURRENT_BIP44, value);
        editor.apply();
    }

    /**
     * Defaults to false until setEver44Used writes the key.
     */
    public boolean is44EverUsed() {
        return settings.getBoolean(IS_EVER_BIP44_USED, false);
    }

    public void setEver44Used(boolean isEverUsed) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(IS_EVER_BIP44_USED, isEverUsed);
        editor.apply();
    }

    /**
     * Turns each stored JSON string back into a UTXO with Gson, in stored order. A missing entry
     * gives an empty list. The list is read through getInstance, which is this same object once
     * the singleton exists.
     */
    public List<UTXO> getSavedUTXOs() {
        List<String> loadedStringList = getInstance().getStringList(UTXOS_PREFERENCE);

        List<UTXO> resultList = new ArrayList<>();

        Gson gson = new Gson();
        for (String curString : loadedStringList) {
            UTXO curUTXO = gson.fromJson(curString, UTXO.class);
            resultList.add(curUTXO);
        }

        return resultList;
    }

    /**
     * Keys each UTXO by its transaction hash text followed by its output index, so hash text h
     * with index 1 gives h1. UTXOs without a hash are left out, and for a repeated key the later
     * entry wins.
     */
    private Map<String, UTXO> getSavedUTXOMap() {
        List<String> loadedStringList = getInstance().getStringList(UTXOS_PREFERENCE);

        Map<String, UTXO> resultMap = new HashMap<>();

        Gson gson = new Gson();
        for (String curString : loadedStringList) {
            UTXO curUTXO = gson.fromJson(curString, UTXO.class);
            if (curUTXO.getHash() != null) {
                resultMap.put(curUTXO.getHash().toString() + curUTXO.getIndex(), curUTXO);
            }

        }

        return resultMap;
    }

    /**
     * Converts the hex script to bytes and returns the first saved UTXO whose script program
     * matches byte for byte, or null. UTXOs locked by the same script all match, so the one
     * earliest in stored order is chosen.
     */
    private UTXO getUTXOByScript(String scriptString) {
        byte[] script = Info.hexStringToByteArray(scriptString);
        List<UTXO> utxos = getSavedUTXOs();
        for (UTXO curUTXO : utxos) {
            if (Arrays.equals(curUTXO.getScript().getProgram(), script)) {
                return curUTXO;
            }
        }

        return null;
    }

    /**
     * Adds only UTXOs whose hash-and-index key is not already stored; an existing entry is kept
     * even if the new one differs in other fields. The list is rewritten, in HashMap order, only
     * when something was added, and that is also the return value. Example: stored {h0} plus new
     * {h0, h1} writes {h0, h1} and returns true, while new {h0} alone writes nothing and returns
     * false.
     */
    public boolean mergeUTXOs(List<UTXO> newUtxos) {
        Map<String, UTXO> oldUtxos = getSavedUTXOMap();

        boolean result = false;
        for (UTXO curUtxo : newUtxos) {
            String key = curUtxo.getHash().toString() + curUtxo.getIndex();
            UTXO utxo = oldUtxos.get(key);
            if (utxo == null) {
                oldUtxos.put(key, curUtxo);
                result = true;
            }
        }

        if (result) {
            overrideUTXOs(new ArrayList<>(oldUtxos.values()));
        }

        return result;
    }

    /**
     * Replaces the stored list with the given one, then tells the wallet helper to recompute its
     * UTXO-based balance and fires a balance-changed event to listeners. The write comes first
     * because apply updates the in-memory preferences at once, so a refresh that reads saved UTXOs
     * sees the new list.
     */
    private void overrideUTXOs(List<UTXO> utxosToSave) {
        List<String> listToSave = new ArrayList<>();

        Gson gson = new Gson();
        for (UTXO curUTXO : utxosToSave) {
            String curUTXOString = gson.toJson(curUTXO);
            listToSave.add(curUTXOString);
        }

        setStringList(listToSave, UTXOS_PREFERENCE);
        WalletHelperFactory.getWalletHelper().refreshUTXOBasedBalance();
        DownloadingListenersManager.getInstance().initBalanceChangedEvent();
    }

    /**
     * Drops each stored UTXO equal to the argument and rewrites only if the size changed. When
     * nothing matched, it returns false and sends no notification.
     */
    public boolean removeUTXO(UTXO degenerateUtxo) {
        List<UTXO> oldUtxos = getSavedUTXOs();
        List<UTXO> newUtxos = new ArrayList<>();
        for (UTXO curOldUTXO : oldUtxos) {
            if (!curOldUTXO.equals(degenerateUtxo)) {
                newUtxos.add(curOldUTXO);
            }
        }

        boolean result = oldUtxos.size() != newUtxos.size();
        if (result) {
            overrideUTXOs(newUtxos);
        }
        return result;
    }

    /**
     * For each input, finds a stored UTXO by the input's script and removes it. Each removal is
     * its own rewrite and balance notification, so three matching inputs cause three writes and
     * three events. Returns true if at least one UTXO was found.
     */
    public boolean removeUTXOsByScripts(List<TxInput> txInputs) {
        boolean result = false;
        for (TxInput txInput : txInputs) {
            String script = txInput.getScriptString();
            UTXO utxo = getUTXOByScript(script);
            if (utxo != null) {
                removeUTXO(utxo);
                result = true;
            }
        }
        return result;
    }

    /**
     * Appends the UTXO only if no stored UTXO equals it. A duplicate returns false and writes
     * nothing.
     */
    public boolean addUTXO(UTXO newUTXO) {
        List<UTXO> oldUtxos = getSavedUTXOs();
        for (UTXO curOldUTXO : oldUtxos) {
            if (curOldUTXO.equals(newUTXO)) {
                return false;
            }
        }

        oldUtxos.add(newUTXO);
        overrideUTXOs(oldUtxos);
        return true;
    }

    /**
     * Temporary exchange receiver addresses use the value-wrapped layout of setList and getList.
     * This returns the most recently added address, or null when the list is empty.
     */
    public String getLastTempExchangeReceiverAddress() {
        List<String> exchangeReceiversAddresses = getExchangeReceiversAddresses();
        if (exchangeReceiversAddresses == null || exchangeReceiversAddresses.size() == 0) {
            return null;
        }

        return exchangeReceiversAddresses.get(exchangeReceiversAddresses.size() - 1);
    }

    /**
     * Rejects an address that is already present, so a list built only through here has no
     * duplicates. Otherwise it appends the address and commits.
     */
    public boolean addTempExchangeReceiverAddress(String address) {
        List<String> exchangeReceiversAddresses = getExchangeReceiversAddresses();
        if (exchangeReceiversAddresses.indexOf(address) != -1) {
            return false;
        }
        exchangeReceiversAddresses.add(address);
        return setList(exchangeReceiversAddresses, EXCHANGE_RECEIVERS_ADDRESSES);
    }

    private void clearTempExchangeReceiverAddresses() {
        setList(new ArrayList<String>(), EXCHANGE_RECEIVERS_ADDRESSES);
    }

    public boolean isTempExchangeReceiverAddress(String address) {
        return getExchangeReceiversAddresses().contains(address);
    }

    /**
     * Returns the first candidate, in the order given, that is in the stored list. The stored list
     * is loaded again for each candidate.
     */
    public String findTempExchangeReceivingAddress(List<String> addresses) {
        for (String curAddress : addresses) {
            if (isTempExchangeReceiverAddress(curAddress)) {
                return curAddress;
            }
        }
        return null;
    }

    /**
     * Removes the first match and commits. Because add refuses duplicates, that is the only match
     * in a list built by it.
     */
    public boolean removeTempExchangeReceivingAddress(String address) {
        List<String> exchangeReceiversAddresses = getExchangeReceiversAddresses();
        for (int i = 0; i < exchangeReceiversAddresses.size(); i++) {
            if (exchangeReceiversAddresses.get(i).equals(address)) {
                exchangeReceiversAddresses.remove(i);
                setList(exchangeReceiversAddresses, EXCHANGE_RECEIVERS_ADDRESSES);
                return true;
            }
        }
        return false;
    }

    private List<String> getExchangeReceiversAddresses() {
        return getList(EXCHANGE_RECEIVERS_ADDRESSES);
    }

    public void setUahToBtcEnabled(boolean enabled) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(UAH_TO_BTC_ENABLED, enabled);
        editor.apply();
    }

    public boolean isUahToBtcEnabled() {
        return settings.getBoolean(UAH_TO_BTC_ENABLED, true);
    }

    /**
     * While the cache is zero, the getter reloads from preferences. Once a nonzero value is
     * cached, later calls skip the read. compareTo is used instead of equals so a scaled zero such
     * as 0.00 also counts as unset, since BigDecimal equals treats 0.00 and 0 as different.
     */
    public BigDecimal getMinimumBTC() {
        if (minimumBTC.compareTo(BigDecimal.ZERO) == 0) {
            minimumBTC = getBigDecimal(MINIMUM_BTC, BigDecimal.ZERO);
        }

        return minimumBTC;
    }

    /**
     * Updates the cache and commits the value. Setting zero makes the next getter call read
     * preferences again; the other minimum setters below work the same way.
     */
    public void setMinimumBTC(BigDecimal minimumBTC) {
        this.minimumBTC = minimumBTC;
        setBigDecimal(MINIMUM_BTC, minimumBTC);
    }

    public BigDecimal getMinimumPrivatUAH() {
        if (minimumUAH.compareTo(BigDecimal.ZERO) == 0) {
            minimumUAH = getBigDecimal(MINIMUM_PRIVAT_UAH, BigDecimal.ZERO);
        }

        return minimumUAH;
    }

    public void setMinimumPrivatUAH(BigDecimal minimumUAH) {
        this.minimumUAH = minimumUAH;
        setBigDecimal(MINIMUM_PRIVAT_UAH, minimumUAH);
    }

    public BigDecimal getMinimumBTCBuying() {
        if (minimumBTCBuying.compareTo(BigDecimal.ZERO) == 0) {
            minimumBTCBuying = getBigDecimal(MINIMUM_BTC_BUYING, BigDecimal.ZERO);
        }

        return minimumBTCBuying;
    }

    public void setMinimumBTCBuying(BigDecimal minimumBTCBuying) {
        this.minimumBTCBuying = minimumBTCBuying;
        setBigDecimal(MINIMUM_BTC_BUYING, minimumBTCBuying);
    }

    /**
     * Not cached: each call parses the stored string.
     */
    public BigDecimal getMaxUAHBuyAtOneTime() {
        return getBigDecimal(MAX_UAH_BUY_AMOUNT_AT_ONE_TIME, BigDecimal.ZERO);
    }

    public void setMaxUAHBuyAtOneTime(BigDecimal maxUAHExchangeAmountAtOneTime) {
        setBigDecimal(MAX_UAH_BUY_AMOUNT_AT_ONE_TIME, maxUAHExchangeAmountAtOneTime);
    }

    public BigDecimal getMinimumPrivatUAHSelling() {
        if (minimumPrivatUAHSelling.compareTo(BigDecimal.ZERO) == 0) {
            minimumPrivatUAHSelling = getBigDecimal(MINIMUM_PRIVAT_UAH_SELLING, BigDecimal.ZERO);
        }

        return minimumPrivatUAHSelling;
    }

    public void setMinimumPrivatUAHSelling(BigDecimal minimumPrivatUAH) {
        minimumPrivatUAHSelling = minimumPrivatUAH;
        setBigDecimal(MINIMUM_PRIVAT_UAH_SELLING, minimumPrivatUAH);
    }

    public BigDecimal getMinimumRUBExchange() {
        if (this.minimumExchangeRUB.compareTo(BigDecimal.ZERO) == 0) {
            this.minimumExchangeRUB = getBigDecimal(MINIMUM_EXCHANGE_RUB, BigDecimal.ZERO);
        }

        return this.minimumExchangeRUB;
    }

    public void setMinimumExchangeRUB(BigDecimal minimumExchangeRUB) {
        this.minimumExchangeRUB = minimumExchangeRUB;
        setBigDecimal(MINIMUM_EXCHANGE_RUB, minimumExchangeRUB);
    }

    public BigDecimal getMinimumOtherBankUAHSelling() {
        if (minimumBankUAHSelling.compareTo(BigDecimal.ZERO) == 0) {
            minimumBankUAHSelling = getBigDecimal(MINIMUM_OTHER_BANK_UAH_SELLING, BigDecimal.ZERO);
        }

        return minimumBankUAHSelling;
    }

    public void setMinimumOtherBankUAHSelling(BigDecimal minimumBankUAH) {
        minimumBankUAHSelling = minimumBankUAH;
        setBigDecimal(MINIMUM_OTHER_BANK_UAH_SELLING, minimumBankUAH);
    }

    /**
     * Maps a transaction hash to the bought operation id. A later save for the same hash
     * overwrites the earlier id.
     */
    public void saveBoughtOperationID(String hash, String operationID) {
        Map<String, String> map = getMap(HASH_TO_OPERATION_ID_MAP_FOR_BOUGHT_TRANSACTIONS, new HashMap<String, String>());
        map.put(hash, operationID);
        setMap(HASH_TO_OPERATION_ID_MAP_FOR_BOUGHT_TRANSACTIONS, map);
    }

    public String getBoughtOperationID(String hash) {
        Map<String, String> map = getMap(HASH_TO_OPERATION_ID_MAP_FOR_BOUGHT_TRANSACTIONS, new HashMap<String, String>());
        return map.get(hash);
    }

    /**
     * Decodes the sold-transaction map with Gson into a HashMap of strings, or returns a new empty
     * map when nothing is stored.
     */
    private HashMap<String, String> getOperationIDMapForSoldTx() {
        String datesAndIDMapString = settings.getString(EXCHANGE_DATES_AND_ID_FOR_TX_MAP, null);
        HashMap map;
        if (datesAndIDMapString == null) {
            map = new HashMap<>();
        } else {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            map = gson.fromJson(datesAndIDMapString, type);
        }
        return map;
    }

    public String getSoldOperationIdByHash(String hash) {
        return getOperationIDMapForSoldTx().get(hash);
    }

    /**
     * Keeps the first id recorded for a hash: if the hash is already a key, the method returns
     * without writing. Saving (h, 7) and then (h, 9) leaves h mapped to 7. When decoding gives
     * null, nothing is written.
     */
    public void setOperationIDForSoldTransaction(String hash, String operationID) {
        HashMap<String, String> hashAndIdMap = getOperationIDMapForSoldTx();
        if (hashAndIdMap != null) {
            for (int i = 0; i < hashAndIdMap.size(); i++) {
                if (hashAndIdMap.keySet().toArray()[i].equals(hash)) {
                    return;
                }
            }
            hashAndIdMap.put(hash, operationID);
            Gson gson = new Gson();
            String hashAndIdMapString = gson.toJson(hashAndIdMap);
            SharedPreferences.Editor e = settings.edit();
            e.putString(EXCHANGE_DATES_AND_ID_FOR_TX_MAP, hashAndIdMapString);
            e.apply();
        }
    }

    /**
     * Returns the stored rate text, or null when no selling rate has been saved.
     */
    public String getP24UAHForOneBTCSellingRate() {
        String rate;
        try {
            rate = settings.getString(P_24_UAH_FOR_ONE_BTC_SELLING_RATE, null);
        } catch (ClassCastException ignored) {
            rate = String.valueOf(settings.getFloat(P_24_UAH_FOR_ONE_BTC_BUYING_RATE, 0));
        }

        return rate;
    }

    /**
     * Stores the float as text by string concatenation, so 1234.5f becomes "1234.5". Zero or
     * negative values are ignored, keeping the previous rate.
     */
    public void setP24UAHForOneBTCSellingRate(float value) {
        String valueString = value + "";

        if (value > 0) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(P_24_UAH_FOR_ONE_BTC_SELLING_RATE, valueString);
            editor.apply();
        }
    }

    /**
     * The remaining rates are stored as floats, written only when positive, widened to double on
     * read, and 0 when unset.
     */
    public double getOtherBankUAHForOneBTCSellingRate() {
        return settings.getFloat(BANK_UAH_FOR_ONE_BTC_SELLING_RATE, 0);
    }

    public void setBankUAHForOneBTCSellingRate(float value) {
        if (value > 0) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(BANK_UAH_FOR_ONE_BTC_SELLING_RATE, value);
            editor.apply();
        }
    }

    public double getUAHForOneBTCBuyingRate() {
        return settings.getFloat(P_24_UAH_FOR_ONE_BTC_BUYING_RATE, 0);
    }

    public void setP24UAHForOneBTCBuyingRate(float value) {
        if (value > 0) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(P_24_UAH_FOR_ONE_BTC_BUYING_RATE, value);
            editor.apply();
        }
    }

    public double getSberbankRUBForOneBTCSellingRate() {
        return settings.getFloat(SBERBANK_RUB_FOR_ONE_BTC_SELLING_RATE, 0);
    }

    public void setSberbankRUBForOneBTCSellingRate(float value) {
        if (value > 0) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(SBERBANK_RUB_FOR_ONE_BTC_SELLING_RATE, value);
            editor.apply();
        }
    }

    public double getOtherBankRUBForOneBTCSellingRate() {
        return settings.getFloat(BANK_RUB_FOR_ONE_BTC_SELLING_RATE, 0);
    }

    public void setBankRUBForOneBTCSellingRate(float value) {
        if (value > 0) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(BANK_RUB_FOR_ONE_BTC_SELLING_RATE, value);
            editor.apply();
        }
    }

    /**
     * Reserve amounts use the BigDecimal helpers without caching and default to zero.
     */
    public BigDecimal getAutoReserveBTC() {
        return getBigDecimal(AUTO_RESERVE_BTC, BigDecimal.ZERO);
    }

    public void setAutoReserveBTC(BigDecimal reserve) {
        setBigDecimal(AUTO_RESERVE_BTC, reserve);
    }

    public BigDecimal getPrivatAutoReserveUAH() {
        return getBigDecimal(PRIVAT_AUTO_RESERVE_UAH, BigDecimal.ZERO);
    }

    public void setPrivatAutoReserveUAH(BigDecimal privatAutoReserveUAH) {
        setBigDecimal(PRIVAT_AUTO_RESERVE_UAH, privatAutoReserveUAH);
    }

    public void setSberbankAutoReserveRUB(BigDecimal sberbankAutoReserveRUB) {
        setBigDecimal(SBERBANK_AUTO_RESERVE_RUB, sberbankAutoReserveRUB);
    }

    public BigDecimal getSberbankAutoReserveRUB() {
        return getBigDecimal(SBERBANK_AUTO_RESERVE_RUB, BigDecimal.ZERO);
    }

    /**
     * Picks the live fee model's per-byte rate for the given size. The default branch returns the
     * HIGH rate as well.
     */
    private int getSatoshiFeePerByte(FeeSize feeSize) {
        int result;
        switch (feeSize) {
            case HIGH:
                result = getHighFee();
                break;

            case MEDIUM:
                result = getMediumFee();
                break;

            case LOW:
                result = getLowFee();
                break;

            default:
                result = getHighFee();
        }

        return result;
    }

    private int getHighFee() {
        return getFee().getHigh();
    }

    private int getMediumFee() {
        return getFee().getMedium();
    }

    private int getLowFee() {
        return getFee().getLow();
    }

    private long getFeeLastUpdateTimestamp() {
        return getFee().getTimestamp();
    }

    /**
     * Parses the live FeeModel from JSON on each call. When nothing is stored, Gson returns null
     * and a new FeeModel is returned in its place.
     */
    private FeeModel getFee() {
        Gson gson = new Gson();
        FeeModel fee = gson.fromJson(settings.getString(FEE, null), FeeModel.class);
        if (fee == null) fee = new FeeModel();
        return fee;
    }

    public void setFee(FeeModel fee) {
        String jsonString = new Gson().toJson(fee);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FEE, jsonString);
        editor.apply();
    }

    /**
     * Same mapping as getSatoshiFeePerByte, but on the default fee model, which is parsed once per
     * call.
     */
    private int getSatoshiDefaultFeePerByte(FeeSize feeSize) {
        FeeModel fee = getDefaultFee();
        int result;

        switch (feeSize) {
            case HIGH:
                result = fee.getHigh();
                break;

            case MEDIUM:
                result = fee.getMedium();
                break;

            case LOW:
                result = fee.getLow();
                break;

            default:
                result = fee.getHigh();
        }

        return result;
    }

    private FeeModel getDefaultFee() {
        Gson gson = new Gson();
        FeeModel fee = gson.fromJson(settings.getString(DEFAULT_FEE, null), FeeModel.class);
        if (fee == null) fee = new FeeModel();
        return fee;
    }

    public void setDefaultFee(FeeModel fee) {
        String jsonString = new Gson().toJson(fee);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(DEFAULT_FEE, jsonString);
        editor.apply();
    }

    /**
     * Treats the model timestamp as seconds and now as milliseconds, and counts the live fee as
     * fresh when it is less than five minutes (300000 ms) old. Example: timestamp 1000 becomes
     * 1000000 ms; at now 1200000 the age is 200000, so it is fresh, and at now 1400000 it is
     * 400000, so it is stale.
     */
    private boolean isFeePerByteFresh() {
        long nowTimestamp = new Date().getTime();
        return nowTimestamp - getFeeLastUpdateTimestamp() * 1000 < (5 * 60 * 1000);
    }

    /**
     * Uses the live model when it is fresh and the default model otherwise. Freshness and the rate
     * come from separate parses of the stored JSON.
     */
    public int getActualSatoshiFeePerByte(FeeSize size) {
        return isFeePerByteFresh() ? getSatoshiFeePerByte(size) : getSatoshiDefaultFeePerByte(size);
    }

    /**
     * Makes the same live-or-default choice as getActualSatoshiFeePerByte, for one fixed size; the
     * medium and low variants below follow it.
     */
    public int getActualHighFee() {
        int result;
        if (isFeePerByteFresh()) {
            result = getHighFee();
        } else {
            result = getDefaultFee().getHigh();
        }

        return result;
    }

    public int getActualMediumFee() {
        int result;
        if (isFeePerByteFresh()) {
            result = getMediumFee();
        } else {
            result = getDefaultFee().getMedium();
        }

        return result;
    }

    public int getActualLowFee() {
        int result;
        if (isFeePerByteFresh()) {
            result = getLowFee();
        } else {
            result = getDefaultFee().getLow();
        }

        return result;
    }

    /**
     * The first element is built here, not read from storage, and the stored banks follow in
     * stored order. The result therefore has one more item than was saved.
     */
    public List<Bank> getUAHBanks() {
        List<Bank> resultBanks = new ArrayList<>();

        List<String> bankStrings = getStringList(SharedPrefHelper.BANKS_UAH_PREFERENCE);

        Bank firstBank = new Bank("ПАТ КБ \"ПРИВАТБАНК\"", "14360570", "305299");

        resultBanks.add(firstBank);
        for (String curBankString : bankStrings) {
            Bank curBank = Bank.fromJson(curBankString);
            resultBanks.add(curBank);
        }

        return resultBanks;
    }

    /**
     * Stores only the given banks as JSON strings and replaces the previous list. The fixed first
     * entry of getUAHBanks is added on read, not here.
     */
    public void setUAHBanks(List<Bank> banks) {
        List<String> bankStringList = new ArrayList<>();

        for (Bank curBank : banks) {
            bankStringList.add(curBank.toJsonString());
        }

        setStringList(bankStringList, SharedPrefHelper.BANKS_UAH_PREFERENCE);
    }

    public List<String> getRUBBankNames() {
        return getStringList(SharedPrefHelper.BANKS_RUB_PREFERENCE);
    }

    public void setRUBBanks(List<String> banks) {
        setStringList(banks, BANKS_RUB_PREFERENCE);
    }

    /**
     * Looks up by EDRPO code and returns an empty string, never null, when nothing is saved.
     */
    public String getCardOrAccountNumber(String edrpo) {
        Map<String, String> cardOrAccountNumbers = getCardOrAccountNumbers();
        String storedNumber = cardOrAccountNumbers.get(edrpo);
        if (storedNumber == null) {
            storedNumber = "";
        }
        return storedNumber;
    }

    /**
     * Reads the whole map, sets one entry, keeps the others and writes the map back.
     */
    public void setCardOrAccountNumber(String edrpo, String cardOrAccountNumber) {
        Map<String, String> cardOrAccountNumbers = getCardOrAccountNumbers();
        cardOrAccountNumbers.put(edrpo, cardOrAccountNumber);
        setCardOrAccountNumbers(cardOrAccountNumbers);
    }

    /**
     * Replaces the stored map with a single entry, the lastname mapped to the name, so only the
     * latest pair is kept.
     */
    public void setLastnameAndNameForBanks(String lastname, String name) {
        Map<String, String> lastnameAndNameMap = new HashMap<>();
        lastnameAndNameMap.put(lastname, name);
        setMap(LASTNAME_AND_NAME_FOR_BANKS, lastnameAndNameMap);
    }


    public Map<String, String> getLastnameAndNameForBanks() {
        return getMap(LASTNAME_AND_NAME_FOR_BANKS, new HashMap<String, String>());
    }

    /**
     * Defaults to the same code string used for the fixed first bank in getUAHBanks. The other
     * favourite fields default to empty strings.
     */
    public String getFavouriteBankEDRPO() {
        return settings.getString(FAVOURITE_BANK_EDRPO, "14360570");
    }

    public void setFavouriteBankEDRPO(String edrpo) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FAVOURITE_BANK_EDRPO, edrpo);
        editor.apply();
    }

    public String getFavouriteOtherBankEDRPO() {
        return settings.getString(FAVOURITE_OTHER_BANK_EDRPO, "");
    }

    public void setFavouriteOtherBankEDRPO(String edrpo) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FAVOURITE_OTHER_BANK_EDRPO, edrpo);
        editor.apply();
    }

    public String getFavouriteOtherBankMFO() {
        return settings.getString(FAVOURITE_OTHER_BANK_MFO, "");
    }

    public void setFavouriteOtherBankMFO(String mfo) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FAVOURITE_OTHER_BANK_MFO, mfo);
        editor.apply();
    }

    public String getFavouriteOtherBankName() {
        return settings.getString(FAVOURITE_OTHER_BANK_NAME, "");
    }

    public void setFavouriteOtherBankName(String bankName) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FAVOURITE_OTHER_BANK_NAME, bankName);
        editor.apply();
    }

    public void setFavouriteRUBBankName(String bankName) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FAVOURITE_RUB_BANK_NAME, bankName);
        editor.apply();
    }

    public String getFavouriteRUBBankName() {
        return settings.getString(FAVOURITE_RUB_BANK_NAME, "");
    }

    private Map<String, String> getCardOrAccountNumbers() {
        return getMap(CARD_OR_ACCOUNT_MAP_PREFERENCE, new HashMap<String, String>());
    }

    private void setCardOrAccountNumbers(Map<String, String> cardOrAccountNumbers) {
        setMap(CARD_OR_ACCOUNT_MAP_PREFERENCE, cardOrAccountNumbers);
    }

    /**
     * Maps a transaction hash to the receiving card number. A later save for the same hash
     * overwrites the earlier one.
     */
    public void saveReceiverCardNumberForTransaction(String hash, String cardNumberReceiver) {
        Map<String, String> map = getMap(RECEIVER_CARD_NUMBER_OF_TX, new HashMap<String, String>());
        map.put(hash, cardNumberReceiver);
        setMap(RECEIVER_CARD_NUMBER_OF_TX, map);
    }

    public String getReceiverCardNumberForTransactionByHash(String hash) {
        return getMap(RECEIVER_CARD_NUMBER_OF_TX, new HashMap<String, String>()).get(hash);
    }

    public Map<String, String> getReceiversCardNumberMap() {
        return getMap(RECEIVER_CARD_NUMBER_OF_TX, new HashMap<String, String>());
    }

    /**
     * Appends a new user to the Gson-encoded list without checking for an existing entry for the
     * same bank. When nothing is stored, Gson returns null and a new list is started.
     */
    public void saveUserInfoForRUBBank(String bankName, String destinationCardNumber, String fullName) {
        Gson gson = new Gson();
        RUBBankUser user = new RUBBankUser(bankName, destinationCardNumber, fullName);

        String rubUsersList = settings.getString(RUB_BANK_USERS_LIST, "");
        Type type = new TypeToken<ArrayList<RUBBankUser>>() {
        }.getType();
        List<RUBBankUser> rubUsers = gson.fromJson(rubUsersList, type);
        if (rubUsers == null) rubUsers = new ArrayList<>();
        rubUsers.add(user);
        String updatedRUBUsersString = gson.toJson(rubUsers);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(RUB_BANK_USERS_LIST, updatedRUBUsersString);
        editor.apply();
        MyLogging.getInstance().logE(this, "saveUserInfoForRUBBank==>" + bankName);
    }

    /**
     * Returns the first saved user whose bank name equals the bank's name, so after repeated saves
     * for one bank the earliest entry is returned. Returns null when nothing matches or nothing is
     * stored.
     */
    public RUBBankUser getRUBBankUser(Bank bank) {
        String rubUsersString = settings.getString(RUB_BANK_USERS_LIST, "");
        Type type = new TypeToken<ArrayList<RUBBankUser>>() {
        }.getType();
        Gson gson = new Gson();
        List<RUBBankUser> rubUsersList = gson.fromJson(rubUsersString, type);
        if (rubUsersList == null) return null;
        for (RUBBankUser rubUser : rubUsersList) {
            if (rubUser.getBankName().equals(bank.getName())) {
                MyLogging.getInstance().logE(this, "getRUBBankUser==>" + rubUser.getBankName());
                return rubUser;
            }
        }
        return null;
    }

    public long getLastBanksAndDefaultFeeUpdateTime() {
        return settings.getLong(LAST_BANKS_AND_DEFAULT_FEE_UPDATE_TIME, 0);
    }

    public void setLastBanksAndDefaultFeeUpdateTime(long updateTime) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(LAST_BANKS_AND_DEFAULT_FEE_UPDATE_TIME, updateTime);
        editor.apply();
    }

    public void setIsAppForeground(boolean isForeground) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(IS_APP_FOREGROUND, isForeground);
        editor.apply();
    }

    /**
     * Defaults to false when never written.
     */
    public boolean isAppForeground() {
        return settings.getBoolean(IS_APP_FOREGROUND, false);
    }

    /**
     * Defaults to true, so the alert counts as due until false is stored.
     */
    public boolean toShowUahToBtcExchangeAlert() {
        return settings.getBoolean(UAH_TO_BTC_EXCHANGE_ALERT_SHOULD_SHOWN, true);
    }

    public void setToShowUahToBtcExchangeAlert(boolean toShow) {
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(UAH_TO_BTC_EXCHANGE_ALERT_SHOULD_SHOWN, toShow);
        edit.apply();
    }
}
