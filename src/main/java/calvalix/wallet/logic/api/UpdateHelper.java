/*
 * Groups the wallet's network refreshes into entry points that each return one success flag. These
 * cover a post-restore download wrapped in start and finish events, and a total update of
 * transactions, UTXOs, currency rates and fee. A hot update covers chain height, unconfirmed data,
 * the hot transaction and UTXO download, and rates. Smaller calls handle fee, banks, default
 * currency and one transaction's exchange status. The work is delegated to the wallet helper, the
 * current blockchain provider, WalletAPI and CurrencyRatesDownloader. Listed checked exceptions
 * are logged or folded into false rather than rethrown.
 */
package calvalix.wallet.logic.api;

import android.os.AsyncTask;

import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.MyLogging;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.blockchainProviders.BlockchainProviderBank;
import calvalix.wallet.logic.blockchainProviders.exceptions.NoAccessToProviderException;
import calvalix.wallet.logic.blockchainProviders.exceptions.ResponseParsingException;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.WalletTx;
import calvalix.wallet.util.RunnableWithParams;

import org.bitcoinj.core.UTXOProviderException;

public class UpdateHelper {

    private static UpdateHelper instance;

    public static UpdateHelper getInstance() {
        if (instance == null) {
            instance = new UpdateHelper();
        }

        return instance;
    }

    private UpdateHelper() {}

    /**
     *
     * @return true if data downloading was success
     */
    public boolean makeAfterRestoreUpdate() {
        // The flag stays false unless the download returns, so an exception makes the finish event
        // report failure.
        boolean downloadingResult = false;
        try {
            DownloadingListenersManager.getInstance().initRestoreUpdateStartedEvent();
            downloadingResult = WalletHelperFactory.getWalletHelper().downloadAndSaveTransactionsAndUTXOAfterRestore();
        } catch (NoAccessToProviderException | ResponseParsingException e) {
            MyLogging.getInstance().logE(this, "makeAfterRestoreUpdate().caught exception==>"
                    + e.getMessage());
        } finally {
            // Running in finally means every started event is paired with a finished event, even
            // when an unchecked exception escapes.
            DownloadingListenersManager.getInstance().initRestoreUpdateFinishedEvent(downloadingResult);
        }

        return downloadingResult;
    }

    public boolean makeTotalUpdate() {
        boolean downloadResult;
        try {
            downloadResult = WalletHelperFactory.getWalletHelper().downloadAndSaveAllTransactionsAndUTXOsOfNew();
        } catch (NoAccessToProviderException | ResponseParsingException e) {
            downloadResult = false;
            MyLogging.getInstance().logE(this, "makeTotalUpdate().caught exception==>" + e.getMessage());
        }

        // Rates are fetched whether or not the transaction download succeeded, so one failure does
        // not block the other refresh.
        boolean currencyRatesDownloadingResult = CurrencyRatesDownloader.getInstance().downloadAndSaveRates();
        if (!currencyRatesDownloadingResult) {
            MyLogging.getInstance().logE(this, "makeTotalUpdate().currencyRates downloading failed.");
        }
        // Non-short-circuit & combines two results that are already computed; true only if both
        // succeeded.
        downloadResult = downloadResult & currencyRatesDownloadingResult;
        // updateFee() sits left of && so the fee is refreshed even when the earlier downloads
        // failed.
        return updateFee() && downloadResult;
    }

    public boolean makeHotUpdate() {
        WalletHelper walletHelper = WalletHelperFactory.getWalletHelper();
        boolean isDownloadingSuccessful = true;
        try {
            // Heights are refreshed first; an exception here skips the hot transaction download
            // and marks the update failed.
            makeHotHeightsUpdate();
            walletHelper.downloadAndSaveHotTransactionsAndUTXOsForNew();
        } catch (UTXOProviderException | NoAccessToProviderException | ResponseParsingException e) {
            isDownloadingSuccessful = false;
        }

        // Rates are updated regardless of the download outcome because updateRates() is evaluated
        // before the flag.
        return updateRates() && isDownloadingSuccessful;
    }

    private void makeHotHeightsUpdate() throws UTXOProviderException, NoAccessToProviderException, ResponseParsingException {
        BlockchainProviderBank.getCurrentProvider().downloadAndSaveChainHeadHeight();
        WalletHelperFactory.getWalletHelper().downloadUnconfirmedTransactionsData();
    }

    private boolean updateRates() {
        return CurrencyRatesDownloader.getInstance().downloadAndSaveRates();
    }

    private boolean updateTransactionDetails(WalletTx transaction) {
        boolean updateResult = false;
        boolean savingResult = WalletAPI.getInstance().downloadAndSaveExchangeStatus(transaction);
        if (savingResult) {
            updateResult = true;
            // Listeners are notified only after the exchange status has been saved; a failed save
            // leaves them silent.
            DownloadingListenersManager.getInstance().initTransactionInfoChangeEvent(transaction);
        }
        return updateResult;
    }

    public boolean updateDefaultFeeAndBanks() {
        WalletAPI walletAPI = WalletAPI.getInstance();
        boolean result = walletAPI.downloadAndSaveBanks();
        // With & the default fee is still downloaded when the banks download fails; the result is
        // true only if both succeed.
        return result & walletAPI.downloadAndSaveDefaultFeePerByte();
    }

    public void updateDefaultCurrency() {
        MyCurrency defCurrency = DefaultCurrencyDownloader.downloadDefaultCurrency();
        // The stored fiat currency is overwritten on every call, with UAH whenever the location
        // lookup fails.
        SharedPrefHelper.getInstance().setCurrentFiatCurrency(defCurrency);
    }

    private boolean updateFee() {
        boolean result = WalletAPI.getInstance().downloadAndSaveFeePerByte();
        if (!result) {
            MyLogging.getInstance().logE(this, "updateFee().returning fail.");
        }

        return result;
    }

    public void updateFeeAsync(Runnable updateFeeRunnable) {
        WalletAPI.getInstance().downloadAndSaveFeePerByteAsync(updateFeeRunnable);
    }

    /**
     * The download runs in doInBackground off the main thread. onPostExecute delivers the result
     * on the main thread, and the callback may be null.
     */
    public void updateTransactionDetailsAsync(final WalletTx transaction, final RunnableWithParams<Boolean> callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return updateTransactionDetails(transaction);
            }

            @Override
            protected void onPostExecute(Boolean isSuccessful) {
                super.onPostExecute(isSuccessful);

                if (callback != null) {
                    callback.run(isSuccessful);
                }
            }
        }.execute();
    }
}
