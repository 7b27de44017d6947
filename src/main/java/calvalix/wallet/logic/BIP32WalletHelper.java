/*
 * Keeps the wallet's receive addresses as a list derived from the active HD key chain, and tracks
 * two positions in it: the current receive index and the highest used index. Both are cached in
 * fields and saved through SharedPrefHelper. A new or restored wallet gets a lookahead of 300
 * keys. initStartingParameters then builds the address list and loads the current index. Handing
 * out addresses moves the current index forward. Marking an address as used raises the last-used
 * index and pushes the current index past it. During a restore, transactions are downloaded batch
 * by batch, and the address list grows until enough unused addresses follow the last used one.
 */
package calvalix.wallet.logic;

import calvalix.wallet.LoginActivity;
import calvalix.wallet.R;
import calvalix.wallet.logic.blockchainProviders.BlockchainProviderBank;
import calvalix.wallet.logic.blockchainProviders.exceptions.NoAccessToProviderException;
import calvalix.wallet.logic.blockchainProviders.exceptions.ResponseParsingException;
import calvalix.wallet.logic.models.WalletTx;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.wallet.DeterministicSeed;
import org.bitcoinj.wallet.KeyChainGroup;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bitcoinj.wallet.Wallet;

public class BIP32WalletHelper extends WalletHelper {

    /**
     * Used both as the key chain lookahead for new or restored wallets and as the default receive
     * address count when no preference is stored.
     */
    final int STARTING_DEFAULT_WALLET_ADDRESSES_NUMBER = 300;

    /**
     * Position in this list is the address index that the two index fields refer to.
     * initOurAddresses(List) replaces the list as a whole rather than changing it in place.
     */
    protected List<Address> ourAddresses = new ArrayList<>();

    // -1000 means the value has not been loaded from preferences yet
    protected int lastUsedAddressIndex = NOT_SET_LAST_ADDRESS;

    // A negative value means the value has not been loaded from preferences yet
    protected int currentAddressIndex = -1;


    @Override
    public void clearAllDatabase() {
        // The current index is reset first because setLastUsedAddressIndex moves it to last-used
        // plus one when the new last-used value is not below it.
        setCurrentAddressIndex(0);
        setLastUsedAddressIndex(UNKNOWN_LAST_ADDRESS);
    }

    @Override
    protected Wallet restoreWalletFromSeed(DeterministicSeed seed) {
        // Derives the same keys again from the given seed; the restored wallet is saved without a
        // password and the stored password is cleared.
        KeyChainGroup keyChainGroup = new KeyChainGroup(params,seed);
        keyChainGroup.setLookaheadSize(STARTING_DEFAULT_WALLET_ADDRESSES_NUMBER);
        Wallet resultWallet = new Wallet(params,  keyChainGroup);
        saveWalletToFile(resultWallet,null);
        info.setCurrentPassword(null);
        return resultWallet;
    }

    @Override
    protected Wallet createNewWallet(LoginActivity.ShowCurrentProcessCallback processCallback) {
        KeyChainGroup keyChainGroup = new KeyChainGroup(params);
        // The callback is optional and only shows progress text.
        if (processCallback !=null) {
            processCallback.runTextCallback(
                    Info.getInstance().getContext().getResources().getString(R.string.generation_of_wallet_message));
        }
        keyChainGroup.createAndActivateNewHDChain();
        keyChainGroup.setLookaheadSize(STARTING_DEFAULT_WALLET_ADDRESSES_NUMBER);
        return new Wallet(params,  keyChainGroup);
    }

    @Override
    protected Wallet loadBitcoinWalletFromFile() throws UnreadableWalletException {
        String directoryPath = info.getDirectoryPath();
        return Wallet.loadFromFile(new File(directoryPath), null);
    }

    @Override
    protected void saveWalletWithPasswordToFile(Wallet wallet, String password, File walletFile) {
        // Builds a separate wallet from the same seed and lookahead and encrypts that one, so the
        // wallet passed in is not encrypted by this call.
        KeyChainGroup keyChainGroup = new KeyChainGroup(params, wallet.getKeyChainSeed());
        keyChainGroup.setLookaheadSize(wallet.getKeyChainGroupLookaheadSize());
        Wallet walletCopy = new Wallet(params, keyChainGroup);
        walletCopy.encrypt(password);
        saveWalletToFile(walletFile, walletCopy);
    }

    @Override
    protected void initStartingParameters() {
        // Addresses are built before the index is read, so later lookups by index have a list to
        // use. The UTXO provider is taken from the provider bank at this moment.
        initOurAddresses();
        getCurrentAddressIndex();
        btcWallet.setUTXOProvider(BlockchainProviderBank.getCurrentProvider());
    }

    protected void initOurAddresses() {
        int addressesNumber = SharedPrefHelper.getInstance().getReceiveAddressNumber(
                STARTING_DEFAULT_WALLET_ADDRESSES_NUMBER);
        initOurAddresses(addressesNumber);
    }

    protected void initOurAddresses(int addressesNumber) {
        if (btcWallet != null) {
            // Keys are derived only when the chain's lookahead is below the requested count;
            // expandWalletAddresses also skips the work when the list already has that many
            // addresses.
            if (btcWallet.getActiveKeyChain().getLookaheadSize() < addressesNumber) {
                expandWalletAddresses(addressesNumber);
            }
            // The list is rebuilt from the chain's keys after any expansion, so it reflects the
            // new lookahead.
            List<DeterministicKey> keys = getLeafKeys(btcWallet.getActiveKeyChain(), 0);
            initOurAddresses(keys);
            // The stored count is only ever raised. For example, stored 300 and requested 320
            // stores 320, while a request of 250 leaves 300.
            if (addressesNumber > SharedPrefHelper.getInstance().getReceiveAddressNumber(
                    STARTING_DEFAULT_WALLET_ADDRESSES_NUMBER)) {
                SharedPrefHelper.getInstance().setReceiveAddressNumber(addressesNumber);
            }
        }
    }

    protected void initOurAddresses(List<DeterministicKey> keys) {
        List<Address> addressList = new ArrayList<>();
        for (int i=0; i<keys.size(); i++) {
            ECKey curKey = keys.get(i);
            // Each key's public-key hash becomes one address, and list order follows key order.
            Address curAddress = new Address(params, curKey.getPubKeyHash());
            addressList.add(curAddress);
        }
        ourAddresses = addressList;
    }

    @Override
    public boolean isOurAddress(String addressName) {
        return (getIndexOfOurAddress(addressName) != -1);
    }

    protected void expandWalletAddresses(int addressNumberNeeded) {
        boolean expansionIsNotNecessary = (ourAddresses.size() >= addressNumberNeeded);
        if (!expansionIsNotNecessary) {
            // Raising the lookahead and then calling maybeLookAhead derives the missing keys; the
            // wallet file is then saved in the background.
            btcWallet.setKeyChainGroupLookaheadSize(addressNumberNeeded);
            btcWallet.getActiveKeyChain().maybeLookAhead();
            saveWalletToFileAsync();
        }
    }

    protected void expandOurAddresses() {
        // Grows the list to a fixed margin beyond the current index, not beyond its current size.
        int addressNumberNeeded = getCurrentAddressIndex() + STANDARD_ADDRESS_CHAIN_EXPANSION;
        initOurAddresses(addressNumberNeeded);
    }

    protected int getIndexOfOurAddress(String addressName) {
        return getAddressNameIndex(addressName, ourAddresses);
    }

    @Override
    protected List<Address> getAllOurAddresses() {
        return ourAddresses;
    }

    @Override
    protected List<Address> getHotAddresses() {
        List<Address> list;
        if (ourAddresses == null) {
            list = new ArrayList<>();
        } else {
            // Hot range runs from the last used index (at least 0) to the current one, inclusive.
            // Example: last used 4, current 6 gives indexes 4, 5, 6. A current index at or past the
            // end of the list is taken as the last address.
            int lastHotAddressIndex = Math.min(ourAddresses.size() - 1, getCurrentAddressIndex());
            // An unknown or negative last-used index is clamped to 0, so the hot range then starts
            // at the first address.
            int firstHotAddressIndex = Math.max(0, getLastUsedAddressIndex());
            try {
                // subList returns a view backed by the current address list, not a separate copy.
                list = ourAddresses.subList(firstHotAddressIndex, lastHotAddressIndex + 1);
            } catch (IndexOutOfBoundsException e) {
                MyLogging.getInstance().logE(this,
                        "getHotAddresses().caught IndexOutOfBoundsException.");
                list = new ArrayList<Address>();
            }
        }
        return list;
    }

    @Override
    protected List<Address> getAddressesForDownloading() {
        // 25 addresses beyond the current one. Example: current 10 gives the first 35.
        int addressListSize = getCurrentAddressIndex() + ADDRESSES_AFTER_CURRENT_FOR_DOWNLOADING;
        // If expansion still leaves the list too short, subList throws, and the method logs the
        // error and returns null.
        if (addressListSize > ourAddresses.size()) {
            expandOurAddresses();
        }
        List<Address> list;
        try {
            list = ourAddresses.subList(0, addressListSize);
        } catch (IndexOutOfBoundsException e) {
            MyLogging.getInstance().logE(this, e.getMessage());
            list = null;
        }
        return list;
    }

    protected int getCurrentAddressIndex() {
        // Loaded from preferences once, on first use; after that the field is used.
        if (currentAddressIndex < 0) {
            currentAddressIndex =
                    SharedPrefHelper.getInstance().getCurrentReceiveAddressIndex();
        }
        return currentAddressIndex;
    }

    @Override
    protected void markAddressAsUsed(Address address) {
        // An address not in the list gives -1, so only an address beyond the recorded last-used
        // one changes anything.
        int addressIndex = ourAddresses.indexOf(address);
        if (addressIndex > getLastUsedAddressIndex()) {
            setLastUsedAddressIndex(addressIndex);
        }
    }

    protected void setCurrentAddressIndex(int index) {
        currentAddressIndex = index;
        // Every change is written to preferences at once, so the index survives a restart.
        SharedPrefHelper.getInstance().setCurrentReceiveAddressIndex(index);
    }

    protected void incrementCurrentAddressIndex() {
        // Reads the field directly, so the index must already be loaded, which
        // initStartingParameters does.
        int newValue = currentAddressIndex + 1;
        setCurrentAddressIndex(newValue);
    }

    @Override
    public Address getCurrentReceiveAddress() {
        // Expects the current index to lie inside the list; otherwise get throws.
        return ourAddresses.get(currentAddressIndex);
    }

    @Override
    public Address getFreshReceiveAddress() {
        // Returns null instead of advancing when too many addresses in a row are unused.
        return validateGettingFreshAddress() ? obtainFreshAddress() : null;
    }

    protected boolean validateGettingFreshAddress() {
        // With current 25 and a limit of 20, the starting index is 5, and a fresh address is
        // allowed only if the last used index is at least 5. While the starting index is 0, it is
        // always allowed.
        int startingIndex = Math.max(0, getCurrentAddressIndex() - MAX_ADDRESSES_WITHOUT_USE);
        return startingIndex <= 0 || getLastUsedAddressIndex() >= startingIndex;
    }

    @Override
    public Address getAddressForExchangeReceiving() {
        Address resultAddress = getCurrentReceiveAddress();
        // The address handed out is recorded before the index moves on.
        SharedPrefHelper.getInstance().addTempExchangeReceiverAddress(resultAddress.toString());
        if (validateGettingFreshAddress()) {
            obtainFreshAddress(); //As a result, current address is always unused
        }
        return resultAddress;
    }

    @Override
    public Address getAddressForChange() {
        // When the unused limit is reached, change goes to the current address instead of a new
        // one.
        return validateGettingFreshAddress() ? obtainFreshAddress() : getCurrentReceiveAddress();
    }

    protected Address obtainFreshAddress() {
        // The index is advanced first, so the address returned is the one after the previous
        // current address.
        incrementCurrentAddressIndex();
        return getCurrentReceiveAddress();
    }

    protected int getLastUsedAddressIndex() {
        // Missing preferences give UNKNOWN_LAST_ADDRESS, which then stays cached like a loaded
        // value.
        if (lastUsedAddressIndex == NOT_SET_LAST_ADDRESS) {
            lastUsedAddressIndex =
                    SharedPrefHelper.getInstance().getLastUsedReceiveAddressIndex(UNKNOWN_LAST_ADDRESS);
        }
        return lastUsedAddressIndex;
    }

    protected void setLastUsedAddressIndex(int lastUsedAddressIndex) {
        this.lastUsedAddressIndex = lastUsedAddressIndex;
        SharedPrefHelper.getInstance().setLastUsedReceiveAddressIndex(lastUsedAddressIndex);
        // Keeps the current index strictly after the last used one. For example, last used 7 and
        // current 5 sets current to 8.
        if (lastUsedAddressIndex >= currentAddressIndex) {
            setCurrentAddressIndex(lastUsedAddressIndex + 1);
        }
    }

    @Override
    protected List<Address> getOpenedAddresses() throws IndexOutOfBoundsException {
        // Gives every address up to and including the current one, capped at the list size. For
        // example, current 4 gives the first 5.
        int addressNumber = Math.min(ourAddresses.size(), (getCurrentAddressIndex() + 1));
        return ourAddresses.subList(0, addressNumber);
    }

    @Override
    protected void downloadTransactionsWithAddressesExpansion()
            throws NoAccessToProviderException, ResponseParsingException, NullPointerException {
        List<Address> addresses = getAllOurAddresses();
        int processedAddressesNumber = 0;
        while(true) {
            // The flag is true only for the first batch.
            downloadTransactionsAfterRestore(addresses, (processedAddressesNumber == 0));
            processedAddressesNumber += addresses.size();
            // Counts the addresses checked past the last used one. For example, 300 checked with
            // last used 120 leaves 180, and the loop stops once that reaches
            // MIN_UNUSED_RESERVE_DURING_RESTORE.
            boolean allUsedAddressesAreProcessed = (processedAddressesNumber -
                    getLastUsedAddressIndex()) >= MIN_UNUSED_RESERVE_DURING_RESTORE;
            if (allUsedAddressesAreProcessed) {
                break;
            }
            expandOurAddresses();
            // The next batch holds only the addresses added by the expansion, copied out of the
            // list.
            addresses = new ArrayList<>(ourAddresses.subList(
                    processedAddressesNumber, ourAddresses.size()));
        }
    }

    @Override
    protected void updateLastUsedAddressesIndexes(List<WalletTx> transactions) {
        try {
            for (WalletTx curTransaction : transactions) {
                List<String> curTransactionReceiveAddresses = curTransaction.getReceivers();
                for (String curReceiver : curTransactionReceiveAddresses) {
                    // A receiver that is not ours gives -1, which updateLastUsedAddressIndex
                    // ignores unless the last-used value is below it.
                    int curReceiverAddressIndex = getIndexOfOurAddress(curReceiver);
                    updateLastUsedAddressIndex(curReceiverAddressIndex);
                }
            }
        } catch (ConcurrentModificationException e) {
            // Just ignore this exception.
        }
    }

    protected boolean updateLastUsedAddressIndex(int newLastUsedAddressIndexValue) {
        boolean result;
        // Only moves forward, and returns whether the value changed.
        if (newLastUsedAddressIndexValue > getLastUsedAddressIndex()) {
            setLastUsedAddressIndex(newLastUsedAddressIndexValue);
            result = true;
        } else {
            result = false;
        }
        return result;
    }
}
