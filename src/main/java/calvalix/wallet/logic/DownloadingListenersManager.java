/*
 * Keeps one process-wide registry of callbacks for data-refresh events: balance, transaction
 * count, rates, chain length, fee, a single transaction's details, restore start and finish, and
 * the end of a full update. Callers subscribe a callback and later unsubscribe it. The code that
 * finishes a download calls the matching init…Event method, which runs every callback in that
 * event's list. Callbacks run synchronously on the caller's thread in subscription order, and the
 * Boolean events pass the update's success flag along.
 */
package calvalix.wallet.logic;

import calvalix.wallet.logic.models.WalletTx;
import calvalix.wallet.util.RunnableWithParams;

import java.util.ArrayList;
import java.util.List;

///are used for asynchronous data downloadings
public class DownloadingListenersManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static DownloadingListenersManager ourInstance = new DownloadingListenersManager();

    public static DownloadingListenersManager getInstance() {
        return ourInstance;
    }

    /**
     * Each event has its own list, and list order is the order in which the callbacks run.
     */
    private List<Runnable> balanceListeners = new ArrayList<>();
    private List<Runnable> transactionsListeners = new ArrayList<>();
    private List<Runnable> ratesListeners = new ArrayList<>();
    private List<Runnable> chainLengthListeners = new ArrayList<>();
    private List<Runnable> feeChangeListeners = new ArrayList<>();
    private List<RunnableWithParams<WalletTx>> transactionInfoChangeListeners = new ArrayList<>();
    private List<Runnable> restoreUpdateStartedListeners = new ArrayList<>();
    private List<RunnableWithParams<Boolean>> restoreUpdateFinishedListeners = new ArrayList<>();
    private List<RunnableWithParams<Boolean>> totalUpdateFinishedListener = new ArrayList<>();

    //return true if this listener was successful subscribed
    public boolean subscribeToBalanceChanges(Runnable callback) {
        return subscribeListener(callback, balanceListeners);
    }

    //tx counts
    public boolean subscribeToTransactionsChanges(Runnable callback) {
        return subscribeListener(callback, transactionsListeners);
    }

    public boolean subscribeToRatesChange(Runnable callback) {
        return subscribeListener(callback, ratesListeners);
    }

    //blocks count to network
    public boolean subscribeToChainLength(Runnable callback) {
        return subscribeListener(callback, chainLengthListeners);
    }

    public boolean subscribeToFeeChange(Runnable callback) {
        return subscribeListener(callback, feeChangeListeners);
    }

    /**
     * These callbacks receive the WalletTx passed to initTransactionInfoChangeEvent.
     */
    public boolean subscribeToTransactionInfoChangeListener(RunnableWithParams<WalletTx> callback) {
        return subscribeListener(callback, transactionInfoChangeListeners);
    }

    /**
     * These callbacks receive the success flag of the finished update.
     */
    public boolean subscribeToTotalUpdateFinished(RunnableWithParams<Boolean> callback) {
        return subscribeListener(callback, totalUpdateFinishedListener);
    }

    ///RESTORE
    public boolean subscribeToRestoreUpdateStarted(Runnable callback) {
        return subscribeListener(callback, restoreUpdateStartedListeners);
    }

    public boolean subscribeToRestoreUpdateFinished(RunnableWithParams<Boolean> callback) {
        return subscribeListener(callback, restoreUpdateFinishedListeners);
    }

    /**
     * Duplicates are found with indexOf, so by equals, in a linear scan. Subscribing the same
     * callback twice leaves the list unchanged and returns false, so each callback runs at most
     * once per event.
     */
    private static <T> boolean subscribeListener(T listener, List<T> listenersList) {
        if(listenersList.indexOf(listener) == -1) {
            listenersList.add(listener);
            return true;
        }
        return false;
    }

    ///unsubscription
    public void unsubscribeBalanceChangeListener(Runnable balanceChangeListener) {
        // remove drops the first equal entry and does nothing if the callback was never
        // subscribed; because duplicates are refused, one removal clears it.
        balanceListeners.remove(balanceChangeListener);
    }

    public void unsubscribeTransactionsChangeListener(Runnable transactionsChangeListener) {
        transactionsListeners.remove(transactionsChangeListener);
    }

    public void unsubscribeRatesChangeListener(Runnable ratesChangeListener) {
        ratesListeners.remove(ratesChangeListener);
    }

    public void unsubscribeChainLengthChangeListener(Runnable chainLengthChangeListener) {
        chainLengthListeners.remove(chainLengthChangeListener);
    }

    public void unsubscribeFeeChange(Runnable listener) {
        feeChangeListeners.remove(listener);
    }

    public void unsubscribeTransactionInfoChangeListener(RunnableWithParams<WalletTx> listener) {
        transactionInfoChangeListeners.remove(listener);
    }

    public void unsubscribeTotalUpdateFinishedListener(RunnableWithParams<Boolean> listener) {
        totalUpdateFinishedListener.remove(listener);
    }


    ///RESTORE
    public void unsubscribeRestoreUpdateStartedListener(Runnable listener) {
        restoreUpdateStartedListeners.remove(listener);
    }

    public void unsubscribeRestoreUpdateFinishedListener(RunnableWithParams<Boolean> listener) {
        restoreUpdateFinishedListeners.remove(listener);
    }

    ///Events starters

    public void initBalanceChangedEvent()
    {
        // Runs each callback in turn on this thread. An exception from one propagates to the
        // caller, and the later callbacks are skipped.
        for(Runnable listener : balanceListeners)
            listener.run();
    }
    public void initTransactionsChangeEvent() {
        for(Runnable listener : transactionsListeners)
            listener.run();
    }
    public void initRatesChangeEvent() {
        for(Runnable listener : ratesListeners)
            listener.run();
    }
    public void initChainLengthChangeEvent() {
        for(Runnable listener : chainLengthListeners)
            listener.run();
    }

    public void initFeeChangeEvent() {
        for(Runnable listener : feeChangeListeners)
            listener.run();
    }
    public void initTransactionInfoChangeEvent(final WalletTx transaction) {
        // The same WalletTx instance is handed to every callback.
        for(RunnableWithParams<WalletTx> listener : transactionInfoChangeListeners)
            listener.run(transaction);
    }
    public void initTotalUpdateFinishedEvent(final Boolean isSuccessful) {
        // A failure is logged before dispatch, and the callbacks are still run, receiving false.
        if(!isSuccessful)
            MyLogging.getInstance().logE(this,"initTotalUpdateFinishedEvent().isSuccessful == false.");
        for(RunnableWithParams<Boolean> listener : totalUpdateFinishedListener)
            listener.run(isSuccessful);
    }

    public void initRestoreUpdateStartedEvent() {
        for (Runnable listener : restoreUpdateStartedListeners)
            listener.run();
    }

    public void initRestoreUpdateFinishedEvent(Boolean isSuccessful) {
        // As with the total update, a failure is only logged, and the callbacks still receive
        // false.
        if(!isSuccessful)
            MyLogging.getInstance().logE(this, "initRestoreUpdateFinishedEvent().isSuccessful == false.");
        for (RunnableWithParams<Boolean> listener : restoreUpdateFinishedListeners) {
            listener.run(isSuccessful);
        }
    }

}
