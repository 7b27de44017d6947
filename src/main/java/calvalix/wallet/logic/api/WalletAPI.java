/*
 * Wraps every call the wallet makes to its exchange server, all through a fresh DataSender per
 * request and the fixed WAIT_TIMEOUT. Registration, fee and bank downloads parse the reply and
 * persist it through SharedPrefHelper, and the user ID saved there is later read back to tag
 * status checks, bug reports and statistics. Selling requests are routed by sendSellingQuery to
 * one of several endpoint-specific builders, while buying sends a single request shape. The
 * blocking methods do network I/O on the calling thread, and the *Async variants wrap them in
 * AsyncTask so the caller need not block.
 */
package calvalix.wallet.logic.api;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import calvalix.wallet.logic.DataSender;
import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.MyHttpResponse;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.TransactionsStorage;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.models.Bank;
import calvalix.wallet.logic.models.FeeModel;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.RUBBankDetails;
import calvalix.wallet.logic.models.UAHOtherBankDetails;
import calvalix.wallet.logic.models.WalletTx;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class that responsible for communication with application's server.
 * It helps to get latest transations fees, send user's statistic to server and
 * create new user's ID.
 *
 */
public class WalletAPI {

    /**
     * Timeout for connecting to server
     */
    public final static int WAIT_TIMEOUT = 2000;

    /**
     * The base address can be overridden through a JVM system property, with the built-in address
     * as the default. Every endpoint below is built by plain concatenation, so an override must
     * end with a slash.
     */
    public final static String SERVER_URL = System.getProperty("calvalix.wallet.server_url", "https://api.exchange-service.example:3002/");
    /**
     * Endpoint addresses are fixed once, when the class is initialised, so changing the system
     * property afterwards has no effect on them.
     */
    public final static String CREATE_REQUEST_URL = SERVER_URL + "exchanges/create_request/";
    public final static String CREATE_SELL_BTC_SBERBANK_REQUEST_URL = SERVER_URL + "exchanges/create_sell_btc_sberbank_request/";
    public final static String CREATE_SELL_BTC_OTHER_UAH_BANK_REQUEST_URL = SERVER_URL + "exchanges/create_sell_btc_special_bank_request/";
    public final static String FEE_PER_BYTE_SERVER_URL = SERVER_URL + "usagestat/fee_per_byte/";
    public final static String DEFAULT_FEE_PER_BYTE_SERVER_URL = SERVER_URL + "usagestat/default_fee_per_byte/";
    public final static String STATISTIC_SERVER_URL = SERVER_URL + "usagestat/save_operation/";
    public final static String BANKS_UAH_RUB_SERVER_URL = SERVER_URL + "usagestat/banks_requisites_uah_rub/";
    public final static String CREATE_USER_SERVER_URL = SERVER_URL + "usagestat/create_user/";
    public final static String LOG_BUG_SERVER_URL = SERVER_URL + "usagestat/log_bug/";
    public final static String EXCHANGE_STATUS_SERVER_URL = SERVER_URL + "exchanges/check_exchange/";

    /**
     * Keys of the form parameters sent in POST bodies; the server-side names differ from some
     * constant names, for example PAYMENT_PURPOSE is sent as "details".
     */
    public final static String USER_ID = "user_id";
    public final static String DEST_CARD_NUMBER = "dest_card_number";
    public final static String DEST_BTC_ADDRESS = "dest_btc_address";
    public final static String SOURCE_CURRENCY = "source_currency";
    public final static String DEST_CURRENCY = "dest_currency";
    public final static String AMOUNT = "amount";
    public final static String OPERATION_ID = "operation_id";
    public final static String PAYMENT_PURPOSE = "details";
    public final static String BANK_NAME = "bank_name";
    public final static String FULL_NAME = "full_name";
    public final static String FIRST_NAME = "first_name";
    public final static String LAST_NAME = "last_name";
    public final static String EDRPO = "edrpo";
    public final static String MFO = "mfo";

    /**
     * Reply body the status endpoint returns when it has no record of the operation;
     * checkExchangeStatus maps it to -1.
     */
    public final static String NO_OPERATION_ID_RESPONSE = "no_operation_id";

    /**
     * Reply bodies the create-user endpoint can send, compared only after newlines are stripped.
     */
    public final static String SUCCESS = "success";
    public final static String ALREADY_EXISTS = "already_exists";

    public final static String BUG_INFO = "bug_info";

    /**
     * Created eagerly when the class loads, so the null branch in getInstance only runs if this
     * field is later cleared.
     */
    private static WalletAPI INSTANCE = new WalletAPI();

    /**
     * Returns instance of the WalletAPI singleton class.
     */
    public static WalletAPI getInstance() {
        // No locking is done here; the instance is normally already set by the static initialiser.
        if (WalletAPI.INSTANCE == null) {
            WalletAPI.INSTANCE = new WalletAPI();
        }
        return INSTANCE;
    }

    //Download and save

    /**
     * Creates new user's ID and sends it up to application's server. In case of successful
     * response saves the ID locally.
     * It can return false in case server's error or no internet connection.
     */
    public boolean createSaveAndSendUserID(){
        DataSender dataSender = DataSender.getNewInstance();
        // The ID is generated on every call, so repeated calls register different IDs until one is
        // accepted.
        String userID = createNewUserID();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(USER_ID, userID));
        MyHttpResponse response = dataSender.apacheHttpPostQuery(CREATE_USER_SERVER_URL, params,
                WAIT_TIMEOUT);
        int errorCode = response.getErrorCode();
        String responseString = response.getResponse();
        if (responseString != null) {
            // Newlines are removed so that a body such as "success\n" still matches the exact
            // string comparison below.
            responseString = responseString.replaceAll("\n", "");
            // Only a 200 status combined with one of the two known bodies counts as success; any
            // other status or body leaves the stored ID unchanged and returns false.
            if (errorCode == 200 && responseString.equals(SUCCESS)) {
                SharedPrefHelper.getInstance().setUserId(userID);
                return true;
            } else if (errorCode == 200 && responseString.equals(ALREADY_EXISTS)) {
                SharedPrefHelper.getInstance().setUserId(userID);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Creates new user's ID for the statistics.
     */
    private String createNewUserID() {
        return WalletHelperFactory.getWalletHelper().buildUserID();
    }

    /**
     * The callback, which may be null, runs in onPostExecute, which AsyncTask calls on the main
     * thread once the download has finished. It runs whether the download succeeded or not,
     * because the result is discarded. Like any AsyncTask, this must be started from the main
     * thread.
     */
    public void downloadAndSaveFeePerByteAsync(final Runnable callback) {
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                downloadAndSaveFeePerByte();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) {
                    callback.run();
                }
            }
        }.execute();

    }

    /**
     * Downloads latest fee per byte from application's server and saves this data locally.
     * This method is blocking. Returns true if succeed.
     */
    public boolean downloadAndSaveFeePerByte() {
        DataSender dataSender = DataSender.getNewInstance();
        MyHttpResponse response = dataSender.httpGetQuery(FEE_PER_BYTE_SERVER_URL, WAIT_TIMEOUT);

        // On a non-200 reply, listeners are still notified so they can react to the previously
        // stored fee, but false is returned and nothing is saved.
        if (response.getErrorCode() != 200) {
            DownloadingListenersManager.getInstance().initFeeChangeEvent();
            return false;
        }

        String responseString = response.getResponse();

        try {
            Gson gson = new Gson();
            // Gson returns null for an empty body, which falls through to false; malformed JSON
            // throws and is swallowed by the catch below. In both cases no listener event is
            // fired.
            FeeModel feeModel = gson.fromJson(responseString, FeeModel.class);
            if(feeModel != null) {
                SharedPrefHelper prefHelper = SharedPrefHelper.getInstance();
                prefHelper.setFee(feeModel);
                DownloadingListenersManager.getInstance().initFeeChangeEvent();
                return true;
            }
        } catch (JsonIOException | JsonSyntaxException e) {
        }
        return false;
    }

    /**
     * Downloads default fee per byte from application's server and saves this data locally.
     * This method is blocking. Returns true if succeeded.
     */
    public boolean downloadAndSaveDefaultFeePerByte() {
        DataSender dataSender = DataSender.getNewInstance();
        MyHttpResponse response = dataSender.httpGetQuery(DEFAULT_FEE_PER_BYTE_SERVER_URL, WAIT_TIMEOUT);

        // Unlike the fee download above, a failed default-fee download fires no listener event.
        if (response.getErrorCode() != 200) {
            return false;
        }

        String responseString = response.getResponse();

        try {
            Gson gson = new Gson();
            FeeModel feeModel = gson.fromJson(responseString, FeeModel.class);
            if(feeModel != null) {
                SharedPrefHelper prefHelper = SharedPrefHelper.getInstance();
                prefHelper.setDefaultFee(feeModel);
                return true;
            }
        } catch (JsonIOException | JsonSyntaxException e) {
        }
        return false;
    }

    /**
     * Fire-and-forget: there is no callback and the boolean result is dropped.
     */
    public void downloadAndSaveBanksAsync() {
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                downloadAndSaveBanks();
                return null;
            }
        }.execute();

    }

    /**
     * Downloads RUB banks names and list of UAH bank names from server and saves
     * their data locally. This method is blocking. Returns true if succeeded.
     */
    public boolean downloadAndSaveBanks() {
        DataSender dataSender = DataSender.getNewInstance();
        MyHttpResponse response = dataSender.httpGetQuery(BANKS_UAH_RUB_SERVER_URL, WAIT_TIMEOUT);

        if (response.getErrorCode() != 200) {
            return false;
        }

        SharedPrefHelper prefHelper = SharedPrefHelper.getInstance();
        // Both lists are parsed from the same response body, and each is saved only if its parser
        // returned non-null. Either list can therefore be updated alone.
        List<Bank> UAHBanks = Bank.getUAHBanksFromJson(response.getResponse());
        if(UAHBanks != null) {
            prefHelper.setUAHBanks(UAHBanks);
        }

        List<String> RUBBankNames = Bank.getRUBBankNamesFromJson(response.getResponse());
        if(RUBBankNames != null) {
            prefHelper.setRUBBanks(RUBBankNames);
        }

        // Any 200 reply returns true, even when neither list could be parsed and nothing was
        // saved.
        return true;
    }

    /**
     * Checking for transaction is finished and return response code from server about it status.
     */
    public int checkExchangeStatus(String operationId) {
        // Uses the user ID already stored locally, so this is meant to run after
        // createSaveAndSendUserID has succeeded.
        DataSender dataSender = DataSender.getNewInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        SharedPrefHelper prefHelper = SharedPrefHelper.getInstance();
        params.add(new BasicNameValuePair(USER_ID, prefHelper.getUserId()));
        params.add(new BasicNameValuePair(OPERATION_ID, operationId));
        MyHttpResponse response = dataSender.apacheHttpPostQuery(EXCHANGE_STATUS_SERVER_URL, params,
                WAIT_TIMEOUT);
        String responseString = response.getResponse();
        int statusOperation = -1;
        // -1 is the sentinel for every failure: no body, an unknown operation, or a body that is
        // not a number.
        if (responseString != null && !responseString.equals(NO_OPERATION_ID_RESPONSE)) {
            try {
                // The last character of the body is dropped before parsing, so "3\n" yields 3. An
                // empty body makes substring(0, -1) throw, and that exception is caught and turned
                // into -1.
                statusOperation = Integer.parseInt(responseString.substring(0, responseString.length() - 1));
            } catch (Exception ex){
                statusOperation = -1;
            }
        }
        return statusOperation;
    }

    /**
     * Returns true only when a status was obtained; the transaction is then updated in memory and
     * written back through TransactionsStorage. On -1 the transaction is left untouched.
     */
    public boolean downloadAndSaveExchangeStatus(WalletTx transaction){
        boolean status = false;
        int statusOperation = checkExchangeStatus(transaction.getOperationID());
        if (statusOperation != -1){
            transaction.setExchangeStatus(statusOperation);
            TransactionsStorage.getInstance().updateTransaction(transaction);
            status = true;
        } else {
            status = false;
        }
        return status;
    }

    //Selling

    /**
     * Sends query to application's server. Request is defined by passed bank details.
     */
    public MyHttpResponse sendSellingQuery(String sourceUserId, BigDecimal sourceBTCAmount,
                                                 String destCardNumberWithoutSpaces, MyCurrency sourceCurrency,
                                                 MyCurrency destCurrency, UAHOtherBankDetails uahOtherBankDetails,
                                                 RUBBankDetails rubBankDetails) {

        MyHttpResponse response = null;

        // The branches are checked in order: other-UAH-bank details win over RUB details, and the
        // plain UAH card request is used only when both are null and the destination is UAH. Any
        // other combination sends nothing and returns null, which the caller must handle.
        if (uahOtherBankDetails != null) {
            response = sendOtherUAHBanksSellingQuery(sourceUserId, sourceBTCAmount, destCardNumberWithoutSpaces,
                    sourceCurrency, destCurrency,
                    uahOtherBankDetails.getBankName(), uahOtherBankDetails.getBankEDRPO(),
                    uahOtherBankDetails.getBankMFO(), uahOtherBankDetails.getPaymentPurpose(),
                    uahOtherBankDetails.getLastName(), uahOtherBankDetails.getFirstName());
        } else if (rubBankDetails != null) {
            response = sendRUBBankSellingQuery(sourceUserId, sourceBTCAmount, destCardNumberWithoutSpaces,
                    sourceCurrency, destCurrency, rubBankDetails.getBankName(), rubBankDetails.getFullName());
        } else if (destCurrency == MyCurrency.UAH) {
            response = sendMainUAHBankSellingQuery(sourceUserId, sourceBTCAmount, destCardNumberWithoutSpaces,
                    sourceCurrency, destCurrency);
        }

        return response;
    }

    /**
     * Sends query to application's server for selling (exchanging) BTC amount to UAH.
     */
    private MyHttpResponse sendMainUAHBankSellingQuery(String sourceUserId, BigDecimal sourceBTCAmount,
                                            String destCardNumberWithoutSpaces, MyCurrency sourceCurrency,
                                            MyCurrency destCurrency) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(USER_ID, sourceUserId));
        // The BTC amount is formatted by Info.formatCurrencyAmount with the BTC format, so every
        // sell request sends it in the same textual form.
        params.add(new BasicNameValuePair(AMOUNT, Info.formatCurrencyAmount(sourceBTCAmount, MyCurrency.BTC)));
        params.add(new BasicNameValuePair(DEST_CARD_NUMBER, destCardNumberWithoutSpaces));
        params.add(new BasicNameValuePair(SOURCE_CURRENCY, sourceCurrency.toString()));
        params.add(new BasicNameValuePair(DEST_CURRENCY, destCurrency.toString()));

        DataSender dataSender = DataSender.getNewInstance();
        MyHttpResponse response = dataSender.apacheHttpPostQuery(CREATE_REQUEST_URL, params, WAIT_TIMEOUT);
        return response;
    }

    /**
     * Sends query to application's server for selling (exchanging) BTC amount to UAH to specific bank.
     */
    private MyHttpResponse sendOtherUAHBanksSellingQuery(String sourceUserId, BigDecimal sourceBTCAmount,
                                                String destCardNumberWithoutSpaces, MyCurrency sourceCurrency,
                                                MyCurrency destCurrency, String bankName,
                                                String bankEDRPO, String bankMFO, String paymentPurpose,
                                                String lastName, String firstName) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(USER_ID, sourceUserId));
        params.add(new BasicNameValuePair(AMOUNT, Info.formatCurrencyAmount(sourceBTCAmount, MyCurrency.BTC)));
        params.add(new BasicNameValuePair(DEST_CARD_NUMBER, destCardNumberWithoutSpaces));
        params.add(new BasicNameValuePair(SOURCE_CURRENCY, sourceCurrency.toString()));
        params.add(new BasicNameValuePair(DEST_CURRENCY, destCurrency.toString()));
        // Free-text fields (bank name, purpose and names) go through urlEncode before being added,
        // while the EDRPO and MFO codes are sent as given.
        params.add(new BasicNameValuePair(BANK_NAME, urlEncode(bankName)));
        params.add(new BasicNameValuePair(EDRPO, bankEDRPO));
        params.add(new BasicNameValuePair(MFO, bankMFO));
        params.add(new BasicNameValuePair(PAYMENT_PURPOSE, urlEncode(paymentPurpose)));
        params.add(new BasicNameValuePair(LAST_NAME, urlEncode(lastName)));
        params.add(new BasicNameValuePair(FIRST_NAME, urlEncode(firstName)));

        DataSender dataSender = DataSender.getNewInstance();
        MyHttpResponse response = dataSender.apacheHttpPostQuery(CREATE_SELL_BTC_OTHER_UAH_BANK_REQUEST_URL,
                params, WAIT_TIMEOUT);
        return response;
    }

    /**
     * Sends query to application's server for selling (exchanging) BTC amount to RUB for specific bank.
     */
    private MyHttpResponse sendRUBBankSellingQuery(String sourceUserId, BigDecimal sourceBTCAmount,
                                                          String destCardNumberWithoutSpaces,
                                                          MyCurrency sourceCurrency, MyCurrency destCurrency,
                                                          String bankName, String fullName) {
        MyHttpResponse response = null;
        // An exact match against this one fixed bank name sends a reduced request, with only user
        // ID, amount and card, to its own endpoint. Every other RUB bank goes to the generic
        // create-request endpoint.
        if (bankName.equals("\u0421\u0431\u0435\u0440\u0431\u0430\u043d\u043a \u0420\u0423\u0411")) {
            response = sendRUBBankSberbankSellingQuery(sourceUserId, sourceBTCAmount, destCardNumberWithoutSpaces);
        } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(USER_ID, sourceUserId));
            params.add(new BasicNameValuePair(AMOUNT, Info.formatCurrencyAmount(sourceBTCAmount, MyCurrency.BTC)));
            params.add(new BasicNameValuePair(DEST_CARD_NUMBER, destCardNumberWithoutSpaces));
            params.add(new BasicNameValuePair(SOURCE_CURRENCY, sourceCurrency.toString()));
            // The destination currency is sent via the enum's name() here, while the other
            // builders use toString().
            params.add(new BasicNameValuePair(DEST_CURRENCY, destCurrency.name()));
            params.add(new BasicNameValuePair(BANK_NAME, urlEncode(bankName)));
            params.add(new BasicNameValuePair(FULL_NAME, urlEncode(fullName)));

            DataSender dataSender = DataSender.getNewInstance();
            response = dataSender.apacheHttpPostQuery(CREATE_REQUEST_URL, params,
                    WAIT_TIMEOUT);
        }

        return response;
    }

    /**
     * Sends query to application's server for selling (exchanging) BTC amount to RUB for sberbank only.
     */
    private MyHttpResponse sendRUBBankSberbankSellingQuery(String sourceUserId, BigDecimal sourceBTCAmount,
                                                           String destCardNumberWithoutSpaces) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(USER_ID, sourceUserId));
        params.add(new BasicNameValuePair(AMOUNT, Info.formatCurrencyAmount(sourceBTCAmount, MyCurrency.BTC)));
        params.add(new BasicNameValuePair(DEST_CARD_NUMBER, destCardNumberWithoutSpaces));

        DataSender dataSender = DataSender.getNewInstance();
        MyHttpResponse response = dataSender.apacheHttpPostQuery(CREATE_SELL_BTC_SBERBANK_REQUEST_URL,
                params, WAIT_TIMEOUT);
        return response;
    }


    //Buying

    /**
     * Sends query to application's server for buying BTC for UAH or RU.
     */
    public MyHttpResponse sendBuyingQuery(String sourceUserId, BigDecimal sourceUAHorRUBAmount,
                                                MyCurrency sourceCurrency, MyCurrency destCurrency,
                                                String exchangeReceivingBitcoinAddress) {
        // Builds one request shape for both UAH and RUB purchases, sent to the same endpoint as
        // the plain UAH sell.
        DataSender dataSender = DataSender.getNewInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(USER_ID, sourceUserId));
        // The fiat amount is sent with BigDecimal.toString rather than the BTC formatter, so its
        // text depends on the BigDecimal's own scale, for example "150.50".
        params.add(new BasicNameValuePair(AMOUNT, sourceUAHorRUBAmount.toString()));
        params.add(new BasicNameValuePair(SOURCE_CURRENCY, sourceCurrency.toString()));
        params.add(new BasicNameValuePair(DEST_CURRENCY, destCurrency.toString()));
        // The BTC destination is the address that should receive the bought coins; no card number
        // is sent on this path.
        params.add(new BasicNameValuePair(DEST_BTC_ADDRESS, exchangeReceivingBitcoinAddress));
        MyHttpResponse response = dataSender.apacheHttpPostQuery(CREATE_REQUEST_URL, params,
                WAIT_TIMEOUT);
        return response;
    }

    /**
     * Percent-encodes text as UTF-8, turning spaces into plus signs, so "John Doe" becomes
     * "John+Doe". Java always supports UTF-8, so the catch path, which would return the text
     * unchanged, is not expected to run. A null argument makes URLEncoder.encode throw.
     */
    public static String urlEncode(String text) {
        try {
            text = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }


    //To Statistic Server

    /**
     * Sends bug information to app logs server.
     */
    public void logBugToServerAsync(String bugInfo) {
        // Queues the report on an AsyncTask, so the call returns at once and the server reply is
        // never seen by the caller.
        new SendBugReportToServerTask(bugInfo).execute();
    }

    /**
     * Blocking; the reply is returned as-is and is not checked for success.
     */
    public MyHttpResponse logBugToServerSynchronously(String bugInfo) {
        DataSender dataSender = DataSender.getNewInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        SharedPrefHelper prefHelper = SharedPrefHelper.getInstance();
        params.add(new BasicNameValuePair(USER_ID, prefHelper.getUserId()));
        params.add(new BasicNameValuePair(BUG_INFO, bugInfo));
        MyHttpResponse response = dataSender.apacheHttpPostQuery(LOG_BUG_SERVER_URL, params,
                WAIT_TIMEOUT);
        return response;
    }

    public void sendToStatisticsServerAsync(BigDecimal sourceBTCAmount, MyCurrency sourceCurrency,
                                            MyCurrency destCurrency) {
        // Fire-and-forget statistics report; the amount and both currencies are captured by the
        // task at construction time.
        new SendToStatisticsServerTask(sourceBTCAmount, sourceCurrency, destCurrency).execute();
    }

    /**
     * Sends the stored user ID with the operation details; the amount is formatted with the BTC
     * format regardless of the source currency passed in.
     */
    private MyHttpResponse sendToStatisticsServerSynchronously(BigDecimal sourceBTCAmount, MyCurrency sourceCurrency,
                                                               MyCurrency destCurrency) {
        DataSender dataSender = DataSender.getNewInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        SharedPrefHelper prefHelper = SharedPrefHelper.getInstance();
        params.add(new BasicNameValuePair(USER_ID, prefHelper.getUserId()));
        params.add(new BasicNameValuePair(AMOUNT, Info.formatCurrencyAmount(sourceBTCAmount, MyCurrency.BTC)));
        params.add(new BasicNameValuePair(SOURCE_CURRENCY, sourceCurrency.toString()));
        params.add(new BasicNameValuePair(DEST_CURRENCY, destCurrency.toString()));
        MyHttpResponse response = dataSender.apacheHttpPostQuery(STATISTIC_SERVER_URL, params,
                WAIT_TIMEOUT);
        return response;
    }

    /**
     * A non-static inner task, so it keeps a reference to this WalletAPI while it runs and calls
     * the outer blocking method from doInBackground.
     */
    private class SendToStatisticsServerTask extends AsyncTask<Void, Void, Void> {
        private BigDecimal sourceBTCAmount;
        private MyCurrency sourceCurrency;
        private MyCurrency destCurrency;

        public SendToStatisticsServerTask(BigDecimal sourceBTCAmount, MyCurrency sourceCurrency,
                                          MyCurrency destCurrency) {
            this.sourceBTCAmount = sourceBTCAmount;
            this.sourceCurrency = sourceCurrency;
            this.destCurrency = destCurrency;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendToStatisticsServerSynchronously(sourceBTCAmount, sourceCurrency, destCurrency);
            return null;
        }
    }

    /**
     * Holds the report text until doInBackground forwards it to the blocking
     * logBugToServerSynchronously, off the main thread.
     */
    private class SendBugReportToServerTask extends AsyncTask<Void, Void, Void> {
        private String bugInfo;

        public SendBugReportToServerTask(String bugInfo) {
            this.bugInfo = bugInfo;
        }

        @Override
        protected Void doInBackground(Void... params) {
            logBugToServerSynchronously(bugInfo);
            return null;
        }
    }

}
