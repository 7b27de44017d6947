/*
 * Holds one mainnet bitcoinj Wallet and handles its life cycle: loading it from file and
 * decrypting it, restoring it from a seed, creating it, and saving it. It also answers balance and
 * transaction queries from the UTXOs saved in SharedPrefHelper and the transactions in
 * TransactionsStorage. Subclasses decide the address policy: which addresses are opened, hot,
 * downloaded and ours, how wallets are built, restored and read from disk, and what
 * initStartingParameters sets up. The usual order is setupOrCreateBitcoinWallet (or a reload),
 * then initStartingParameters, then the download methods. Those methods call the current
 * blockchain provider under transactionDownloadLock and refresh the last-used indexes. Most other
 * methods dereference the shared btcWallet field, so a wallet must be in memory first.
 */
package calvalix.wallet.logic;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import com.google.common.base.Joiner;

import calvalix.wallet.LoginActivity;
import calvalix.wallet.R;
import calvalix.wallet.ReloadWalletActivity;
import calvalix.wallet.addresses_activity.AddressInfoItem;
import calvalix.wallet.logic.api.TransactionModelHelper;
import calvalix.wallet.logic.blockchainProviders.BlockchainProviderBank;
import calvalix.wallet.logic.blockchainProviders.exceptions.NoAccessToProviderException;
import calvalix.wallet.logic.blockchainProviders.exceptions.ResponseParsingException;
import calvalix.wallet.logic.models.AddressStatistics;
import calvalix.wallet.logic.models.WalletTx;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Base58;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.InsufficientMoneyException;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.ScriptException;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.UTXO;
import org.bitcoinj.core.UTXOProviderException;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypterException;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.wallet.DeterministicKeyChain;
import org.bitcoinj.wallet.DeterministicSeed;
import org.bitcoinj.wallet.SendRequest;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bitcoinj.wallet.Wallet;

/**
 * Abstract base: concrete helpers supply key-chain handling through the abstract methods, while
 * the shared file, download and address-statistics flow stays here.
 */
public abstract class WalletHelper
{

    /**
     * Value of min transaction fee per KiloByte
     */
    public static final long MIN_FEE_PER_KB_SATOSHIS = 1000;

    /**
     * Value which determines that last address in the wallet from the network has not yet been got.
     */
    public static final int NOT_SET_LAST_ADDRESS = -1000;
    /**
     * Value which determines that last address in the wallet from the network has been got, but wasn't used.
     */
    public static final int UNKNOWN_LAST_ADDRESS = -1;
    /**
     * The number of generated addresses which haven't been used in outgoing or incoming transactions,
     * which is threshold to prevent from downloading another new addresses.
     */
    static final int MAX_ADDRESSES_WITHOUT_USE = 20;

    /**
     * Minimal number of generated addresses for which transaction downloading
     * will be performed during restore.
     */
    static final int MIN_UNUSED_RESERVE_DURING_RESTORE = 125;

    /**
     * Number of additive addresses which will be generated for each chain after downloading of transactions
     * for not-yet-generated addresses.
     */
    static final int ADDRESSES_AFTER_CURRENT_FOR_DOWNLOADING = 25;

    /**
     * Number of addresses which will be maximum expanded upon last used index found.
     */
    static final int STANDARD_ADDRESS_CHAIN_EXPANSION = 175;

    /**
     * Main BitcoinJ API object which organizes wallet functionality
     */
    protected Wallet btcWallet;
    /**
     * Network parameters object
     */
    protected NetworkParameters params;
    /**
     * Cached balance of the wallet, reset by refreshUTXOBasedBalance().
     */
    protected BigDecimal utxoBasedBalanceCachedValue;

    /**
     * Task which saves the wallet on a background thread.
     */
    protected WalletSavingTask walletSavingTask;

    /**
     * Simple object to synchronize transactions downloading.
     */
    protected final Object transactionDownloadLock = new Object();

    /**
     * Information storage class.
     */
    protected Info info;

    public WalletHelper()
    {
        // The wallet itself is not loaded here. btcWallet stays null until
        // setupOrCreateBitcoinWallet, a reload method or a restore assigns it. Address parsing and
        // key-to-address conversion use mainnet unless setParams is called later.
        info = Info.getInstance();
        setParams(MainNetParams.get());
    }

    public NetworkParameters getParams()
    {
        return params;
    }

    /**
     * @return true if the address is valid.
     */
    public boolean isAddressValid(String address)
    {
        boolean isValid = false;
        // A null address returns false without parsing. Address.fromBase58 throws
        // AddressFormatException for a bad checksum or a version byte from another network; that
        // exception is swallowed and the method returns false. For example, a testnet address
        // checked under MainNetParams gives false.
        if (address != null)
        {
            try
            {
                Address.fromBase58(params, address);
                isValid = true;
            }
            catch (AddressFormatException e)
            {
            }
        }
        return isValid;
    }

    public BigDecimal getBalanceForAddress(Address address)
    {
        // Sums only the UTXOs saved in shared preferences, not the live wallet. For example, two
        // saved UTXOs of 1000 and 2500 satoshis paying to the address give 3500 satoshis before
        // conversion. UTXOs whose script yields no address are skipped.
        List<UTXO> utxoList = SharedPrefHelper.getInstance().getSavedUTXOs();
        long satoshiBalance = 0;
        for (UTXO utxo : utxoList)
        {
            Address utxoToAddress = getToAddress(utxo);
            if (utxoToAddress != null && utxoToAddress.equals(address))
            {
                satoshiBalance += utxo.getValue().getValue();
            }
        }
        return Info.convertSatoshiAmount(satoshiBalance);
    }

    private Address getToAddress(UTXO utxo)
    {
        // Returns null when the script has no standard destination (getToAddress throws
        // ScriptException), so each caller can skip such UTXOs instead of failing.
        Address address = null;
        try
        {
            address = utxo.getScript().getToAddress(params);
        }
        catch (ScriptException e)
        {
        }
        return address;
    }

    public BigDecimal getUTXOBasedBalance(Activity activity) throws NullPointerException
    {
        // Computed once from the wallet's balance and then served from the cache. If getBTCWallet
        // returns null (no wallet in memory, a reload only launched), getBalance throws the
        // declared NullPointerException and the cache stays null.
        if (utxoBasedBalanceCachedValue == null)
        {
            utxoBasedBalanceCachedValue = Info.convertSatoshiAmount(getBTCWallet(activity).getBalance());
        }
        return utxoBasedBalanceCachedValue;
    }

    public void refreshUTXOBasedBalance()
    {
        // The next getUTXOBasedBalance call reads the wallet balance again.
        utxoBasedBalanceCachedValue = null;
    }

    public void setParams(NetworkParameters params)
    {
        this.params = params;
    }

    public String getMnemonic()
    {
        // Needs btcWallet loaded with its seed readable. The mnemonic words are joined with single
        // spaces into one phrase.
        DeterministicSeed seed = btcWallet.getKeyChainSeed();
        List<String> list = seed.getMnemonicCode();
        return Joiner.on(' ').join(list);
    }

    public String buildUserID()
    {
        // The ID is derived from the first leaf key of the active chain, so the same seed always
        // gives the same ID. Decompressing first makes the bytes independent of how the key is
        // encoded. nameUUIDFromBytes builds a name-based (MD5) UUID. An empty leaf-key list makes
        // get(0) throw.
        ECKey firstKey = btcWallet.getActiveKeyChain().getLeafKeys().get(0);
        byte[] pubKey = firstKey.decompress().getPubKey();
        return UUID.nameUUIDFromBytes(pubKey).toString();
    }

    /**
     * Complete Bitcoin transaction
     */
    public void completeTransaction(SendRequest sendRequest) throws InsufficientMoneyException
    {
        // bitcoinj's completeTx selects inputs, adds change and the fee, and signs according to
        // the SendRequest settings. It throws InsufficientMoneyException when the wallet can't
        // cover the amount plus fee.
        btcWallet.completeTx(sendRequest);
    }

    /**
     * Precompute transaction before signing and going to Confirm screen
     */
    public void preCompleteTransaction(SendRequest sendRequest) throws InsufficientMoneyException
    {
        // Makes exactly the same completeTx call as completeTransaction, so any difference between
        // precomputing and completing comes only from how the caller set up the SendRequest.
        btcWallet.completeTx(sendRequest);
    }

    public void setNewWalletEncryptionPassword(String password)
    {
        // Re-saves the in-memory wallet through the password-aware save. A null or empty password
        // writes it without the password path.
        saveWalletToFile(btcWallet, password);
    }

    public boolean setupOrCreateBitcoinWallet(DeterministicSeed deterministicSeed, String password,
                                              LoginActivity.ShowCurrentProcessCallback showCurrentProcessCallback, final Activity activity)
    {

        // A non-null seed always means restore, even if a wallet file exists. Only without a seed
        // is the file tried, and an unreadable file falls back to creating a fresh wallet.
        if (deterministicSeed != null)
        {
            restoreWalletFromSeed(deterministicSeed, showCurrentProcessCallback);
        }
        else
        {
            try
            {
                btcWallet = setupWalletFromFile(password, showCurrentProcessCallback);
            }
            catch (WrongPasswordException e)
            {
                // Returns before initStartingParameters runs, so the caller can ask for the
                // password again and retry with nothing initialised.
                return false;
            }
            catch (UnreadableWalletException e)
            {
                MyLogging.getInstance().logD(this, "setupOrCreateBitcoinWallet().caught UnreadableWalletException==>" + e.getMessage());
                // The fallback replaces whatever sits at the wallet path, because createNewWallet
                // saves its result there and clears the database.
                createNewWallet(showCurrentProcessCallback, activity);
            }
        }

        if (showCurrentProcessCallback != null)
        {
            showCurrentProcessCallback.runTextCallback(Info.getInstance().getContext().getResources().getString(R.string.started_recognizing_of_blockchain));
        }

        // Runs for both restored and new or loaded wallets, and only once btcWallet has been
        // assigned.
        initStartingParameters();

        return true;
    }

    public boolean reloadDecryptedWalletFromFile(String password)
    {
        try
        {
            // A null argument means "use the password kept in Info for the current session".
            // Either exception is printed and gives false, and btcWallet then keeps its previous
            // value because the assignment never happened.
            if (password == null)
            {
                btcWallet = setupWalletFromFile(info.getCurrentWalletPassword(), null);
            }
            else
            {
                btcWallet = setupWalletFromFile(password, null);
            }
            initStartingParameters();
            return true;
        }
        catch (WrongPasswordException e)
        {
            e.printStackTrace();
        }
        catch (UnreadableWalletException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public void startReloadWalletFromFile(Activity activity)
    {
        // Reloading happens in ReloadWalletActivity, not here. The caller's class name is passed
        // under "name_class_to_return" so that screen can return to the caller. NEW_TASK lets the
        // start work from the given activity context.
        Intent relogin = new Intent(activity, ReloadWalletActivity.class);
        relogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        relogin.putExtra("name_class_to_return", activity.getClass().getName());
        MyLogging.getInstance().logE(this,
                "startReloadWalletFromFile().className==>" + activity.getClass().getName());
        activity.startActivity(relogin);
    }

    public boolean isBtcWalletInMemory()
    {
        return btcWallet != null;
    }

    public Wallet getBTCWallet(Activity activity)
    {
        if (btcWallet == null)
        {
            MyLogging.getInstance().logE(this, "getBTCWallet().btcWallet == " + btcWallet);

            // A password is required but none is held in memory, so no reload is started and null
            // is returned.
            if (!SharedPrefHelper.getInstance().isNoPassword() && info.getCurrentWalletPassword().isEmpty())
            {
                return null;
            }

            // The reload activity runs on its own, so btcWallet is still null when it is returned
            // here. Every caller of getBTCWallet must handle a null result.
            startReloadWalletFromFile(activity);
            return btcWallet;
        }
        else
        {
            return btcWallet;
        }
    }

    public boolean reloadWalletFromFileIfNull(Activity activity)
    {
        // Returns true when a reload or restart was triggered because no wallet was in memory, and
        // false when the wallet is already loaded.
        if (btcWallet == null)
        {
            MyLogging.getInstance().logE(this, "reloadWalletFromFileIfNull().btcWallet == " + btcWallet);
            if (activity != null)
            {
                startReloadWalletFromFile(activity);
            }
            else
            {
                Info.restartApplication(activity);
            }
            return true;
        }
        return false;
    }

    protected void restoreWalletFromSeed(DeterministicSeed deterministicSeed, LoginActivity.ShowCurrentProcessCallback showCurrentProcessCallback)
    {
        if (showCurrentProcessCallback != null)
        {
            showCurrentProcessCallback.runTextCallback(Info.getInstance().getContext().getResources().getString(R.string.restoring_wallet));
        }

        // The old wallet reference is dropped before the subclass builds the restored one. The
        // database is cleared afterwards so stored transactions of the previous wallet are not
        // shown with the restored one.
        btcWallet = null;
        btcWallet = restoreWalletFromSeed(deterministicSeed);
        Info.getInstance().clearAllDatabase();
    }

    protected abstract Wallet restoreWalletFromSeed(DeterministicSeed deterministicSeed);

    /**
     * Create bitcoin wallet when there is no wallet at the filesystem.
     * It overrides wallet which exists at the filesystem
     */
    protected void createNewWallet(final LoginActivity.ShowCurrentProcessCallback showCurrentProcessCallback,
                                   final Activity activity)
    {
        MyLogging.getInstance().logD(this, "createNewWallet().started.");

        // View changes are posted through runOnUiThread, so this method can run on a background
        // thread while wallet generation is under way.
        if (showCurrentProcessCallback != null && activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    showCurrentProcessCallback.showProcessTextView();
                    showCurrentProcessCallback.showProcessTextViewSubtext();
                }
            });

        }

        // The subclass generates the keys; this may take a while, which is why the progress views
        // are shown first.
        Wallet resultWallet = createNewWallet(showCurrentProcessCallback);

        if (showCurrentProcessCallback != null && activity != null)
        {
            showCurrentProcessCallback.setCurrentProcessName(
                    activity.getString(R.string.generating_new_wallet_name));
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    showCurrentProcessCallback.hideProcessTextViewSubtext();
                }
            });

            showCurrentProcessCallback.run();
        }
        // The new wallet is saved with a null password, so it goes through the plain save and is
        // not encrypted. It becomes current only after the save call, and the database is cleared
        // so no transactions of an earlier wallet remain.
        saveWalletToFile(resultWallet, null);
        btcWallet = resultWallet;

        Info.getInstance().clearAllDatabase();
    }

    public Wallet setupWalletFromFile(final String passwordString, final LoginActivity.ShowCurrentProcessCallback showCurrentProcessCallback)
            throws WrongPasswordException, UnreadableWalletException
    {
        // An UnreadableWalletException from the subclass loader reaches the caller unchanged. An
        // unencrypted wallet is returned as read and the password is ignored.
        final Wallet resultWallet = loadBitcoinWalletFromFile();
        if (resultWallet.isEncrypted())
        {
            MyLogging.getInstance().logD(this, "setupWalletFromFile().resultWallet is encrypted.");

            try
            {
                decryptWallet(resultWallet, passwordString, showCurrentProcessCallback);
            }
            catch (KeyCrypterException e)
            {
                MyLogging.getInstance().logE(this, "setupWalletFromFile().caught KeyCrypterException==>" + e.getMessage());
                // bitcoinj reports a bad password as KeyCrypterException. Here it becomes the
                // checked WrongPasswordException, so callers handle a wrong password separately
                // from an unreadable file.
                throw new WrongPasswordException("Cannot decrypt the wallet with the provided password.");
            }
        }
        return resultWallet;
    }

    /**
     * Load existing bitcoinj binary wallet from the filesystem.
     */
    protected abstract Wallet loadBitcoinWalletFromFile() throws UnreadableWalletException;

    public boolean reloadWalletFromFile()
    {
        try
        {
            // Loads without decrypting, so an encrypted file stays encrypted in memory. On an
            // unreadable file btcWallet keeps its previous value and false is returned.
            btcWallet = loadBitcoinWalletFromFile();
            initStartingParameters();
            return true;
        }
        catch (UnreadableWalletException e)
        {
            return false;
        }
    }

    /**
     * Initialize some parameters after wallet creation or restoration
     */
    protected abstract void initStartingParameters();

    protected void decryptWallet(final Wallet resultWallet, String password,
                                 final LoginActivity.ShowCurrentProcessCallback showCurrentProcessCallback) throws KeyCrypterException
    {

        if (showCurrentProcessCallback != null)
        {
            // The progress text is shown before decryption and cleared with an empty string after
            // it. If decrypt throws, the clearing step is skipped.
            showCurrentProcessCallback.runTextCallback(Info.getInstance().getContext().getResources().getString(R.string.decrypting_of_dwallet));
        }

        resultWallet.decrypt(password);
        if (showCurrentProcessCallback != null)
        {
            showCurrentProcessCallback.runTextCallback("");
        }
    }

    /**
     * Create new wallet using an appropriate method of the implementations.
     */
    protected abstract Wallet createNewWallet(LoginActivity.ShowCurrentProcessCallback showCurrentProcessCallback);

    /**
     * Save generated bitcoinj binary wallet to the filesystem.
     */
    protected void saveWalletToFile(final Wallet wallet, String password)
    {
        // Only whether a password is present is logged, never its value. Both overloads share the
        // name but take their parameters in different orders.
        MyLogging.getInstance().logD(this, "saveWalletToFile().started.wallet==>"
                + wallet + " hasPassword==>" + (password != null && !password.equals("")));
        String path = Info.getInstance().getDirectoryPath();
        File walletFile = new File(path);
        // A non-empty password sends the save to the subclass's encrypted path, while null or ""
        // goes to the plain bitcoinj file save. Both write to the path from Info.
        if (password != null && !password.equals(""))
        {
            saveWalletWithPasswordToFile(wallet, password, walletFile);
        }
        else
        {
            saveWalletToFile(walletFile, wallet);
        }
    }

    protected boolean saveWalletToFile(File walletFile, final Wallet wallet)
    {
        try
        {
            // An IOException is printed and false is returned. The password-aware overload ignores
            // this result, so a failed plain save goes unnoticed by its callers.
            wallet.saveToFile(walletFile);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    protected abstract void saveWalletWithPasswordToFile(Wallet resultWallet, String password, File walletFile);

    /**
     * Runs saving of the wallet with the current wallet password at the separate thread,
     * cancelling a previous saving task if there is one.
     */
    protected void saveWalletToFileAsync()
    {
        MyLogging.getInstance().logD(this, "saveWalletToFileAsync().started.");
        if (walletSavingTask != null)
        {
            // cancel(true) may interrupt a save that is still running; a task that has already
            // finished is unaffected. Then only the newest task's wallet and password are written.
            walletSavingTask.cancel(true);
        }
        // The wallet reference and password are captured now, so a password change after this
        // point does not affect this save.
        walletSavingTask = new WalletSavingTask(btcWallet, info.getCurrentWalletPassword());
        // THREAD_POOL_EXECUTOR lets the save run next to other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        walletSavingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public String getBase58PrivateKey(Address address)
    {
        return getPrivateKey(address, true);
    }

    public String getWIFPrivateKey(Address address)
    {
        return getPrivateKey(address, false);
    }

    protected String getPrivateKey(Address address, boolean isBase58)
    {
        // Linear scan over the active chain's leaf keys, comparing P2PKH addresses built from each
        // key. It returns null when no leaf key matches, for example for a P2SH address. With
        // isBase58 the raw private key bytes are Base58-encoded with no version byte or checksum;
        // otherwise bitcoinj's WIF encoding for the current network is returned.
        List<DeterministicKey> usedKeys = btcWallet.getActiveKeyChain().getLeafKeys();
        for (ECKey curKey : usedKeys)
        {
            Address curAddress = obtainAddress(params, curKey);
            if (curAddress.equals(address))
            {
                return isBase58 ? Base58.encode(curKey.getPrivKeyBytes()) : curKey.getPrivateKeyAsWiF(getParams());
            }
        }
        return null;
    }

    protected static Address obtainAddress(NetworkParameters params, ECKey curKey)
    {
        // A pay-to-public-key-hash address built from the key's hash160 on the given network.
        return new Address(params, curKey.getPubKeyHash());
    }

    public Address obtainAddressFromOutput(TransactionOutput txOutput)
    {
        // Tries P2PKH first and then P2SH. Any other output type, such as OP_RETURN or bare
        // public-key outputs, yields null.
        Address outputAddress = txOutput.getAddressFromP2PKHScript(getParams());
        if (outputAddress == null)
        {
            outputAddress = txOutput.getAddressFromP2SH(getParams());
        }
        return outputAddress;
    }

    public void markAllOutputAddressesAsUsed(Transaction sentTx)
    {
        List<TransactionOutput> outs = sentTx.getOutputs();
        for (TransactionOutput curOut : outs)
        {
            // curAddress can be null for non-standard outputs, and every output is passed,
            // including payments to foreign addresses, so markAddressAsUsed must cope with both.
            Address curAddress = obtainAddressFromOutput(curOut);
            markAddressAsUsed(curAddress);
        }
    }

    /**
     * Mark address as used in internal structures if it used in current transaction.
     */
    protected abstract void markAddressAsUsed(Address address);

    public Pair<List<AddressInfoItem>, AddressStatistics> getUserAddressItems() throws IndexOutOfBoundsException
    {
        return prepareUserAddressItems();
    }

    /**
     * Builds a balance map from the saved UTXOs and a per-address transaction count from storage
     * (which also fills the statistics), then walks the opened addresses in order. For example,
     * opened [A,B], balances {A:5000} and counts {A:2,C:1} give items (0,A,2,5000 sat) and
     * (1,B,0,0), with a total of 5000 satoshis. UTXOs on addresses that are not opened are left
     * out of the total.
     */
    protected Pair<List<AddressInfoItem>, AddressStatistics> prepareUserAddressItems() throws IndexOutOfBoundsException
    {
        List<WalletTx> dbTransactions = TransactionsStorage.getInstance().getTransactions();
        List<UTXO> utxoList = SharedPrefHelper.getInstance().getSavedUTXOs();

        ArrayList<AddressInfoItem> addressInfoList = new ArrayList<>();

        AddressStatistics addressStatistics = new AddressStatistics();

        List<Address> userAddresses = getOpenedAddresses();

        Map<String, Coin> balancesMap = prepareBalancesToAddressesMap(utxoList);
        Map<String, Integer> transactionsMap =
                prepareAddressesToTransactionsMap(dbTransactions, balancesMap, addressStatistics);

        BigDecimal totalBalance = BigDecimal.ZERO;

        for (int i = 0; i < userAddresses.size(); i++)
        {
            Address curAddress = userAddresses.get(i);
            Integer txQuantityInteger = transactionsMap.get(curAddress.toString());
            int txQuantity = 0;
            if (txQuantityInteger != null)
            {
                txQuantity = txQuantityInteger;
            }
            Coin balanceCoin = balancesMap.get(curAddress.toString());
            BigDecimal decimal = BigDecimal.ZERO;
            if (balanceCoin != null)
            {
                decimal = Info.convertSatoshiAmount(balanceCoin);
            }

            totalBalance = totalBalance.add(decimal);
            // The item index is the address's position in the opened-address list, not a key child
            // number.
            AddressInfoItem addressInfoItem = new AddressInfoItem(i, curAddress, txQuantity, decimal);
            addressInfoList.add(addressInfoItem);
        }
        addressStatistics.setTotalUTXO(totalBalance);
        return new Pair<>(addressInfoList, addressStatistics);
    }

    protected static Set<String> obtainUniqueAddresses(WalletTx transaction)
    {
        // A set, so an address that appears several times among the receivers and senders of one
        // transaction counts only once for it.
        Set<String> transactionAddresses = new HashSet<>();
        for (String receiver : transaction.getReceivers())
        {
            transactionAddresses.add(receiver);
        }
        List<String> senders = transaction.getSenders();
        for (String sender : senders)
        {
            transactionAddresses.add(sender);
        }
        return transactionAddresses;
    }

    protected Map<String, Coin> prepareBalancesToAddressesMap(List<UTXO> utxos)
    {
        // Keyed by the address string so it matches the string keys of WalletTx. Several UTXOs on
        // one address are added together, and UTXOs with no standard address are skipped.
        Map<String, Coin> resultMap = new HashMap<>();
        for (UTXO curUtxo : utxos)
        {
            Address toAddress = getToAddress(curUtxo);
            if (toAddress == null)
            {
                continue;
            }
            Coin curValue = resultMap.get(toAddress.toString());
            if (curValue == null)
            {
                curValue = Coin.ZERO;
            }
            resultMap.put(toAddress.toString(), curValue.add(curUtxo.getValue()));
        }
        return resultMap;
    }

    protected static Map<String, Integer> prepareAddressesToTransactionsMap(
            List<WalletTx> transactions, Map<String, Coin> balancesMap, AddressStatistics addressStatistics)
    {
        // For each transaction, every distinct address (ours or foreign) gets its count raised by
        // one. The second counter raises a transaction at most once, when any of its addresses has
        // a positive balance. For example, tx1 {A,B} and tx2 {B} with balances {A:100} give A=1,
        // B=2, a total of 2 and 1 transaction on addresses with BTC.
        Map<String, Integer> resultMap = new HashMap<>();
        int totalTransactions = 0;
        int transactionsOnAddressesWithBTC = 0;
        for (WalletTx curTransaction : transactions)
        {
            Set<String> transactionAddresses = obtainUniqueAddresses(curTransaction);

            totalTransactions++;
            boolean curTxIsAlreadyCounted = false;
            for (String curAddress : transactionAddresses)
            {
                Integer curValue = resultMap.get(curAddress);
                if (curValue == null)
                {
                    curValue = 0;
                }
                curValue++;
                resultMap.put(curAddress, curValue);

                Coin curAddressBalance = balancesMap.get(curAddress);
                if (curAddressBalance != null && curAddressBalance.compareTo(Coin.ZERO) > 0 && !curTxIsAlreadyCounted)
                {
                    transactionsOnAddressesWithBTC++;
                    curTxIsAlreadyCounted = true;
                }
            }
        }
        addressStatistics.setTotalTransactionsNumber(totalTransactions);
        addressStatistics.setTransactionsNumberOnAddressesWithBTC(transactionsOnAddressesWithBTC);
        return resultMap;
    }

    /**
     * Update height values in Unconfirmed transactions which haven't been confirmed yet
     *
     * @return true if at least one "height" value has been changed in database
     */
    public boolean downloadUnconfirmedTransactionsData() throws
            UTXOProviderException, NoAccessToProviderException, ResponseParsingException
    {
        List<WalletTx> unconfirmedTransactions = TransactionsStorage.getInstance().getUnconfirmedTransactions();
        return downloadHeightsForUnconfirmedTransactions(unconfirmedTransactions);
    }

    public boolean downloadHeightsForUnconfirmedTransactions(List<WalletTx> unconfirmedTransactions)
            throws UTXOProviderException
    {
        boolean somethingChanged = false;
        for (final WalletTx transaction : unconfirmedTransactions)
        {

            int oldHeightValue = transaction.getHeight();
            // One network call per unconfirmed transaction. An exception stops the loop: heights
            // already changed remain saved, but the change event below is not fired.
            int downloadedHeightValue = TransactionModelHelper.getInstance().downloadTransactionHeight(transaction.getHash());

            if (downloadedHeightValue != oldHeightValue)
            {
                transaction.setHeight(downloadedHeightValue);
                TransactionsStorage.getInstance().updateTransaction(transaction);
                somethingChanged = true;
            }
        }
        // A single change event for the whole batch, and only when at least one height actually
        // differed.
        if (somethingChanged)
        {
            DownloadingListenersManager.getInstance().initTransactionsChangeEvent();
        }
        return somethingChanged;
    }

    public boolean downloadAndSaveTransactionsAndUTXOAfterRestore() throws NoAccessToProviderException, ResponseParsingException, NullPointerException
    {
        // Without a loaded wallet and a UTXO provider nothing is downloaded and false is returned.
        // True means the download ran, not that anything changed.
        if (!validateDownloading())
        {
            return false;
        }
        else
        {
            // The restore path lets the subclass expand the address chains while downloading.
            downloadAndSaveTransactionsWithAddressExpansion();
            return true;
        }
    }

    public boolean downloadAndSaveAllTransactionsAndUTXOsOfNew() throws
            NoAccessToProviderException, ResponseParsingException, NullPointerException
    {
        if (!validateDownloading())
        {
            return false;
        }
        else
        {
            // The non-restore path downloads only the subclass's current address list, with no
            // chain expansion.
            downloadAndSaveAllTransactionsExceptVirtual();
            return true;
        }
    }

    private boolean validateDownloading()
    {
        boolean isValid = btcWallet != null && btcWallet.getUTXOProvider() != null;
        if (!isValid)
        {
            MyLogging.getInstance().logE(this, "validateDownloading().returning false.");
        }
        return isValid;
    }

    /**
     * Download transactions with expansion of the address chains after restore
     *
     * @throws calvalix.wallet.logic.blockchainProviders.exceptions.ResponseParsingException      if response from the service was invalid
     * @throws calvalix.wallet.logic.blockchainProviders.exceptions.NoAccessToProviderException if there is no access to provider
     */
    private void downloadAndSaveTransactionsWithAddressExpansion() throws NoAccessToProviderException, ResponseParsingException, NullPointerException
    {
        synchronized (transactionDownloadLock)
        {
            downloadTransactionsWithAddressesExpansion();
        }
    }

    /**
     * Download transactions for the addresses for downloading
     *
     * @throws calvalix.wallet.logic.blockchainProviders.exceptions.ResponseParsingException      if response from the service was invalid
     * @throws calvalix.wallet.logic.blockchainProviders.exceptions.NoAccessToProviderException if there is no access to provider
     */
    private void downloadAndSaveAllTransactionsExceptVirtual()
            throws NoAccessToProviderException, ResponseParsingException, NullPointerException
    {
        synchronized (transactionDownloadLock)
        {
            downloadTransactions(getAddressesForDownloading());
        }
    }

    /**
     * Download all types of transactions for specific address list after restore
     *
     * @return true if changes occurred
     * @throws calvalix.wallet.logic.blockchainProviders.exceptions.ResponseParsingException      if response from the service was invalid
     * @throws calvalix.wallet.logic.blockchainProviders.exceptions.NoAccessToProviderException if there is no access to provider
     */
    boolean downloadTransactionsAfterRestore(List<Address> addresses, boolean isFirstTry)
            throws NoAccessToProviderException, ResponseParsingException, NullPointerException
    {
        // On change, last-used indexes are recomputed from all stored transactions, not only the
        // new ones. isFirstTry is passed through to the provider unchanged.
        boolean changesOccurred = BlockchainProviderBank.getCurrentProvider().downloadNewTransactionsAfterRestore(addresses, isFirstTry);
        if (changesOccurred)
        {
            updateLastUsedAddressesIndexes(TransactionsStorage.getInstance().getTransactions());
        }
        return changesOccurred;
    }

    /**
     * Download all types of transactions for specific address list at non-restore cases
     *
     * @return true if changes occurred
     * @throws calvalix.wallet.logic.blockchainProviders.exceptions.ResponseParsingException      if response from the service was invalid
     * @throws calvalix.wallet.logic.blockchainProviders.exceptions.NoAccessToProviderException if there is no access to provider
     */
    boolean downloadTransactions(List<Address> addresses)
            throws NoAccessToProviderException, ResponseParsingException, NullPointerException
    {
        // Same flow as the restore variant but through the provider's regular download call.
        boolean changesOccurred = BlockchainProviderBank.getCurrentProvider().downloadNewTransactions(addresses);

        if (changesOccurred)
        {
            updateLastUsedAddressesIndexes(TransactionsStorage.getInstance().getTransactions());
        }
        return changesOccurred;
    }

    protected abstract void updateLastUsedAddressesIndexes(List<WalletTx> transactions);

    /**
     * Every leaf key of the chain's branch (0 external, 1 internal), lookahead keys included, in
     * child-number order, so that a key's place in the list is its address index.
     */
    protected static List<DeterministicKey> getLeafKeys(DeterministicKeyChain chain, int branch)
    {
        List<DeterministicKey> keys = new ArrayList<>();
        for (DeterministicKey key : chain.getLeafKeys())
        {
            List<ChildNumber> path = key.getPath();
            // Takes the path element before the child number as the branch, so each leaf path
            // needs at least two elements. num() drops the hardened bit.
            if (path.get(path.size() - 2).num() == branch) keys.add(key);
        }
        // Sorted by child number because the order of chain.getLeafKeys is not relied on. For
        // example, branch 0 keys 0/2 and 0/0 come out as [0/0, 0/2]. List position equals the
        // address index only while the branch has no missing child numbers.
        Collections.sort(keys, new Comparator<DeterministicKey>()
        {
            @Override
            public int compare(DeterministicKey key1, DeterministicKey key2)
            {
                return Integer.compare(key1.getChildNumber().num(), key2.getChildNumber().num());
            }
        });
        return keys;
    }

    /**
     * Downloads transactions at restore time, expanding the address chains as needed.
     *
     * @throws calvalix.wallet.logic.blockchainProviders.exceptions.ResponseParsingException      if response from the service was invalid
     * @throws calvalix.wallet.logic.blockchainProviders.exceptions.NoAccessToProviderException if there is no access to provider
     */
    protected abstract void downloadTransactionsWithAddressesExpansion()
            throws NoAccessToProviderException, ResponseParsingException, NullPointerException;

    /**
     * Synchronised on both the instance and the download lock.
     */
    public synchronized boolean downloadAndSaveHotTransactionsAndUTXOsForNew()
            throws NoAccessToProviderException, ResponseParsingException, NullPointerException
    {
        synchronized (transactionDownloadLock)
        {
            List<Address> hotAddresses = getHotAddresses();
            int oldDBTransactionsSize = TransactionsStorage.getInstance().getTransactions().size();
            downloadTransactions(hotAddresses);
            int dbTransactionsSize = TransactionsStorage.getInstance().getTransactions().size();
            // Only growth of the stored transaction count counts as a change. For example, 10
            // before and 12 after gives true, while a height update on an existing transaction
            // gives false.
            return dbTransactionsSize > oldDBTransactionsSize;
        }
    }

    /**
     * Method which must return list of hot addresses
     */
    protected abstract List<Address> getHotAddresses();

    /**
     * Method which must return list of opened addresses of the user.
     *
     * @throws IndexOutOfBoundsException
     */
    protected abstract List<Address> getOpenedAddresses() throws IndexOutOfBoundsException;

    /**
     * Method which must return list of addresses which must be used for downloading transactions, UTXO.
     */
    protected abstract List<Address> getAddressesForDownloading();

    public abstract Address getCurrentReceiveAddress();

    public abstract Address getFreshReceiveAddress();

    protected abstract List<Address> getAllOurAddresses();

    protected int getAddressNameIndex(String addressName, List<Address> allUserAddresses)
    {
        // Returns the first position whose string form equals addressName, or -1 when there is
        // none. A null addressName throws.
        int addressIndex = 0;
        for (Address curAddress : allUserAddresses)
        {
            if (addressName.equals(curAddress.toString()))
            {
                return addressIndex;
            }
            addressIndex++;
        }
        return -1;
    }

    /**
     * Map address instances by the name of addresses
     */
    public static List<String> convertAddressesToTheirNames(List<Address> addresses)
    {
        // Keeps the input order, so index i of the result names addresses.get(i).
        List<String> addressNames = new ArrayList<>();
        for (Address curAddress : addresses)
        {
            addressNames.add(curAddress.toString());
        }
        return addressNames;
    }

    /**
     * Return transactions of current address
     * at the address summary screen
     *
     * @param addressInfoItem current address item in address list screen.
     * @return transactions related to current address
     */
    public List<WalletTx> obtainAddressTransactions(AddressInfoItem addressInfoItem)
    {
        List<WalletTx> dbTransactions = TransactionsStorage.getInstance().getTransactions();
        List<WalletTx> addressTransactions = new ArrayList<>();

        for (WalletTx curTx : dbTransactions)
        {
            // Exact string match against the receiver and sender lists. Results keep the storage
            // order.
            if (curTx.getReceivers().contains(addressInfoItem.getAddressString()) ||
                    curTx.getSenders().contains(addressInfoItem.getAddressString()))
            {
                addressTransactions.add(curTx);
            }
        }
        return addressTransactions;
    }

    public boolean isTxSentToYourself(List<String> receiverAddresses)
    {
        // True only when every receiver is ours. For example, [ours, foreign] gives false, and an
        // empty list gives true.
        for (String curReceiver : receiverAddresses)
        {
            if (!isOurAddress(curReceiver))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Method determines if current Bitcoin address is our address.
     *
     * @param addressString address to check its
     * @return true if the provided address stored in the wallet
     */
    public abstract boolean isOurAddress(String addressString);

    public boolean isOutputToYourself(TransactionOutput txOutput)
    {
        Address address = obtainAddressFromOutput(txOutput);
        // An output with no standard address counts as not ours.
        return address != null && isOurAddress(address.toString());
    }

    public boolean isOurUTXO(UTXO utxo)
    {
        Address utxoToAddress = getToAddress(utxo);
        return utxoToAddress != null && isOurAddress(utxoToAddress.toString());
    }

    public abstract Address getAddressForChange();

    /**
     * Return address for further generating of BTC => FIAT order
     * Do not for BTC sending and receiving transactions
     */
    public abstract Address getAddressForExchangeReceiving();

    /**
     * An inner (non-static) class, so creating it needs a WalletHelper instance. In this class it
     * is thrown only by setupWalletFromFile.
     */
    public class WrongPasswordException extends Exception
    {
        public WrongPasswordException(String message)
        {
            super(message);
        }
    }

    /**
     * Saves in the background through the outer class's password-aware save, using the wallet and
     * password captured when the task was built.
     */
    protected class WalletSavingTask extends AsyncTask<Void, Void, Void>
    {
        Wallet wallet;
        String password;

        public WalletSavingTask(Wallet wallet, String password)
        {
            this.wallet = wallet;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            MyLogging.getInstance().logD(this, "doInBackground().started.");
            // A null wallet fails inside the background thread rather than when the task is
            // created.
            if (wallet == null)
            {
                throw new NullPointerException("Null object was passed into " +
                        getClass().toString() + " constructor as a wallet parameter.");
            }
            WalletHelper.this.saveWalletToFile(wallet, password);
            return null;
        }
    }

    /**
     * Subclasses clear their own stored data; the other clearing calls in this class go through
     * Info instead.
     */
    public abstract void clearAllDatabase();

}
