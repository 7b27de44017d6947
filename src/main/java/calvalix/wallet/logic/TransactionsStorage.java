package calvalix.wallet.logic;

import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import calvalix.wallet.logic.models.TransactionInputRecord;
import calvalix.wallet.logic.models.TransactionOutputRecord;
import calvalix.wallet.logic.models.WalletTx;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс, хранящий транзакции с последующим использованием в большинстве действий.
 */
public class TransactionsStorage {
    /**
     * Eager singleton. Creating it loads every stored transaction into the cache.
     */
    private static TransactionsStorage ourInstance = new TransactionsStorage();
    private TxSynchronisingTask txSynchronisingTask;
    private final Object dbSyncMonitor = new Object();

    public static TransactionsStorage getInstance() {
        return ourInstance;
    }

    public TransactionsStorage() {
        this.txSynchronisingTask = new TxSynchronisingTask();
        transactions = getAllDBTransactions();
    }

    /**
     * Rewrites the table from the cache: all rows are deleted, then each cached transaction is
     * saved again. It holds dbSyncMonitor, so getAllDBTransactions cannot read between the delete
     * and the re-save. The cache's methods are synchronized, so the copy is taken between changes.
     */
    private class TxSynchronisingTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... unusedVoids) {
            if (transactions == null) {
                MyLogging.getInstance().logE(this, "doInBackground().transactions == null.");
            } else {
                synchronized (dbSyncMonitor) {
                    deleteAllTransactionsFromDB();
                    List<WalletTx> currentTransactions = getTransactions();
                    for (WalletTx curTransaction : currentTransactions) {
                        curTransaction.save();
                    }
                }
            }
            return null;
        }
    }
    /**
     * Список транзакций всегда находится в кеше. Все транзакции,
     * хранящиеся в базе данных, находятся в списке транзакций,
     * но не все транзакции из кеша хранятся в базе данных.
     */
    private List<WalletTx> transactions;

    public synchronized List<WalletTx> getTransactions() {
        if (transactions == null) {
            transactions = getAllDBTransactions();
        }
        // Returns a new list holding the same objects. Callers may add or remove entries without
        // touching the cache, but changes to a WalletTx are shared.
        return cloneTxList(transactions);
    }

    /**
     * A database error or a null result both give an empty list.
     */
    private List<WalletTx> getAllDBTransactions() {
        List<WalletTx> result;
        synchronized (dbSyncMonitor) {
            try {
                result = WalletTx.listAll(WalletTx.class);
                if (result == null) {
                    result = new ArrayList<>();
                }
            } catch (SQLiteException e) {
                MyLogging.getInstance().logE(this, e.getMessage());
                result = new ArrayList<>();
            }
        }
        return result;
    }

    private static List<WalletTx> cloneTxList(List<WalletTx> transactions) {
        List<WalletTx> result = new ArrayList<>();
        for (WalletTx curTx : transactions) {
            result.add(curTx);
        }
        return result;
    }

    public List<WalletTx> getVirtualTransactions() {
        return WalletTx.filterVirtualTransactions(getTransactions());
    }

    /**
     * Unlike getTransactions, this passes the cache itself rather than a copy.
     */
    public synchronized List<WalletTx> getUnconfirmedTransactions() {
        return WalletTx.filterUnconfirmedTransactions(transactions);
    }

    public synchronized WalletTx getTransactionByHash(String hash) {
        WalletTx result = null;
        for (WalletTx curTx : transactions) {
            String curTxHash = curTx.getHash();
            if (curTxHash != null && curTxHash.equals(hash)) {
                result = curTx;
                break;
            }
        }
        return result;
    }

    public synchronized WalletTx getTransactionById(long id) {
        WalletTx result = null;
        for (WalletTx curTx : transactions) {
            if (curTx.getId() == id) {
                result = curTx;
                break;
            }
        }
        return result;
    }

    /**
     * Replaces the cache without writing to the database. The given list is kept as is, not
     * copied.
     */
    public synchronized void setTransactionsSoftly(List<WalletTx> transactions) {
        MyLogging.getInstance().logD(this, "setTransactionsSoftly().transactions.size()==>" + transactions.size());
        this.transactions = transactions;
    }

    private void addTransactionSoftly(WalletTx transaction) {
        transactions.add(transaction);
    }

    public synchronized void addTransactionsSoftly(List<WalletTx> transactions) {
        for (WalletTx curTx : transactions) {
            addTransactionSoftly(curTx);
        }
    }

    /**
     * Adds to the cache first, then saves to the database.
     */
    public synchronized void addTransaction(WalletTx transaction) {
        addTransactionSoftly(transaction);
        transaction.save();
    }

    /**
     * Finds the entry with indexOf, i.e. WalletTx.equals. Returns false when the transaction is
     * not cached or the cached entry has no database id. When it is not the cached object (a copy,
     * or one with another id), the passed object takes the cached one's place and database id
     * before saving.
     */
    public synchronized boolean updateTransaction(WalletTx transaction) {
        Long transactionDBId;
        boolean dbUpdatingResult = true;

        int indexInList = transactions.indexOf(transaction);
        if (indexInList == -1) {
            dbUpdatingResult = false;
        } else {
            transactionDBId = transactions.get(indexInList).getId();
            if (transactionDBId == null) {
                dbUpdatingResult = false;
            } else {
                if (transactions.get(indexInList) != transaction) {
                    transactions.remove(indexInList);
                    transactions.add(indexInList, transaction);
                    transaction.setId(transactionDBId);
                }
                transaction.save();
            }
        }

        return dbUpdatingResult;
    }

    /**
     * Entries without a hash are skipped. New hashes are only cached. An existing one is saved
     * only when mergeTransaction reports a change.
     */
    public synchronized void mergeTransactionsByHashSoftly(List<WalletTx> transactions) {
        for (WalletTx curTransaction : transactions) {
            if (curTransaction.getHash() != null) {
                WalletTx existingTransaction = getTransactionByHash(curTransaction.getHash());
                if (existingTransaction != null) {
                    if (existingTransaction.mergeTransaction(curTransaction)) {
                        existingTransaction.save();
                    }
                } else {
                    addTransactionSoftly(curTransaction);
                }
            }
        }
    }

    /**
     * Returns true if either the database delete or the removal from the cache succeeded.
     */
    public synchronized boolean deleteTransaction(WalletTx transaction) {
        boolean dbDeletingResult = transaction.delete();
        if (transactions.remove(transaction)) {
            dbDeletingResult = true;
        }
        return dbDeletingResult;
    }

    /**
     * Empties the cache, then the transaction, input and output tables. SQLite errors are logged,
     * not thrown. It holds dbSyncMonitor, so a running sync task finishes its re-save first.
     */
    public void deleteAllTransactions() {
        synchronized (dbSyncMonitor) {
            setTransactionsSoftly(new ArrayList<WalletTx>());
            deleteAllTransactionsFromDB();
            deleteAllInputsAndOutputsFromDB();
        }
    }

    /**
     * An AsyncTask runs only once, so a fresh task replaces the previous one, which is cancelled
     * first. The thread pool lets it run alongside other tasks.
     */
    public void synchroniseTransactions() {
        txSynchronisingTask.cancel(true);
        this.txSynchronisingTask = new TxSynchronisingTask();
        txSynchronisingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void deleteAllTransactionsFromDB() {
        try {
            WalletTx.deleteAll(WalletTx.class);
        } catch (SQLiteException e) {
            MyLogging.getInstance().logE(this, e.getMessage());
        }
    }

    private void deleteAllInputsAndOutputsFromDB() {
        try {
            TransactionInputRecord.deleteAll(TransactionInputRecord.class);
            TransactionOutputRecord.deleteAll(TransactionOutputRecord.class);
        } catch (SQLiteException e) {
            MyLogging.getInstance().logE(this, e.getMessage());
        }
    }
}
