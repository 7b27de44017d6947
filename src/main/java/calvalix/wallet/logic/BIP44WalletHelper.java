/*
 * Derives and tracks the wallet's BIP44 receive and change addresses from its HD key chain, and
 * creates, restores, loads and saves that wallet. Each chain is held as a list of addresses whose
 * position matches the leaf key index. Each chain also has a "current" index (the next address to
 * hand out) and a "last used" index (the highest address seen in a transaction); both are cached
 * in fields and mirrored to SharedPrefHelper. The setters move the current index past any newly
 * used address. The lists grow by raising the wallet's key lookahead and rebuilding them, both
 * when addresses are handed out for downloading and when restore finds use near the end of a list.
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
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.wallet.BIP44DeterministicKeyChain;
import org.bitcoinj.wallet.BIP44KeyChainGroup;
import org.bitcoinj.wallet.BIP44Wallet;
import org.bitcoinj.wallet.DeterministicSeed;
import org.bitcoinj.wallet.KeyChainGroup;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bitcoinj.wallet.Wallet;

public class BIP44WalletHelper extends WalletHelper {
    /**
     * Address count passed to SharedPrefHelper when no receive count has been stored yet;
     * initOurAddresses builds the list to at least this size.
     */
    final int STARTING_DEFAULT_RECEIVE_ADDRESSES_NUMBER = 3000;
    final int STARTING_DEFAULT_CHANGE_ADDRESSES_NUMBER = 3000;

    /**
     * Rebuilt in full, never appended to, by initReceiveAddresses(List) and
     * initChangeAddresses(List); element i comes from leaf key i of its branch.
     */
    protected List<Address> receiveAddresses;
    protected List<Address> changeAddresses;

    /** This property shows next address for outside using. */
    protected int currentReceiveAddressIndex;
    /**
     * A negative value means "not loaded yet": the getter then reads the index from
     * SharedPrefHelper. The constructor starts both current indexes at -1 so the first get loads
     * the stored value.
     */
    protected int currentChangeAddressIndex;
    /**
     * NOT_SET_LAST_ADDRESS marks the last-used indexes as not loaded; their getters replace it
     * with the stored value on first access.
     */
    protected int lastUsedReceiveAddressIndex;
    protected int lastUsedChangeAddressIndex;

    public BIP44WalletHelper() {
        super();
        receiveAddresses = new ArrayList<>();
        changeAddresses = new ArrayList<>();
        currentReceiveAddressIndex = -1;
        currentChangeAddressIndex = -1;
        lastUsedReceiveAddressIndex = NOT_SET_LAST_ADDRESS;
        lastUsedChangeAddressIndex = NOT_SET_LAST_ADDRESS;
    }

    @Override
    public void clearAllDatabase() {
        // Index 0 and UNKNOWN_LAST_ADDRESS are written through the setters, so SharedPrefHelper is
        // reset along with the fields.
        setCurrentReceiveAddressIndex(0);
        setCurrentChangeAddressIndex(0);
        setLastUsedReceiveAddressIndex(UNKNOWN_LAST_ADDRESS);
        setLastUsedChangeAddressIndex(UNKNOWN_LAST_ADDRESS);
    }

    @Override
    protected BIP44Wallet restoreWalletFromSeed(DeterministicSeed seed) {
        // Builds a new wallet from the seed, saves it without a password, and records that no
        // password is in use.
        KeyChainGroup keyChainGroup = new KeyChainGroup(params);
        keyChainGroup.addAndActivateHDChain(new BIP44DeterministicKeyChain(seed));
        BIP44Wallet resultWallet = new BIP44Wallet(params, keyChainGroup);

        saveWalletToFile(resultWallet, null);
        info.setCurrentPassword(null); // null because no encrypting
        return resultWallet;
    }

    @Override
    protected BIP44Wallet createNewWallet(LoginActivity.ShowCurrentProcessCallback processCallback) {
        // Generates a fresh HD chain; the optional callback shows a progress message first. The
        // new wallet is returned unsaved.
        BIP44KeyChainGroup keyChainGroup = new BIP44KeyChainGroup(params);

        if (processCallback!= null) processCallback.runTextCallback(Info.getInstance().getContext().getResources().getString(R.string.generation_of_wallet_message));
        keyChainGroup.createAndActivateNewHDChain();
        return new BIP44Wallet(params, keyChainGroup);
    }

    @Override
    protected void initStartingParameters() {
        // Order matters: the address lists must exist before any index is used to pick from them,
        // and the two getters load the stored indexes into the fields.
        initOurAddresses();
        getCurrentReceiveAddressIndex();
        getCurrentChangeAddressIndex();
        btcWallet.setUTXOProvider(BlockchainProviderBank.getCurrentProvider());
    }

    @Override
    protected BIP44Wallet loadBitcoinWalletFromFile() throws UnreadableWalletException {
        MyLogging.getInstance().logD(this, "loadBitcoinWalletFromFile().started.");

        String directoryPath = info.getDirectoryPath();
        File walletFile = new File(directoryPath);

        MyLogging.getInstance().logD(this, "loadBitcoinWalletFromFile().walletFile==>" + walletFile);
        // The path from info is opened directly as the wallet file.
        return BIP44Wallet.loadFromFile(walletFile, null);
    }

    @Override
    protected void saveWalletWithPasswordToFile(Wallet wallet, String password, File walletFile) {
        // Encrypts a new wallet built from the same seed and lookahead and saves that wallet, so
        // the wallet passed in is not encrypted by this method.
        BIP44KeyChainGroup keyChainGroup = new BIP44KeyChainGroup(params, wallet.getKeyChainSeed());
        keyChainGroup.setLookaheadSize(wallet.getKeyChainGroupLookaheadSize());
        BIP44Wallet walletCopy = new BIP44Wallet(params, keyChainGroup);
        walletCopy.encrypt(password);
        saveWalletToFile(walletFile, walletCopy);
    }

    @Override
    public boolean isOurAddress(String addressName) {
        // Matches the name against the receive list first and falls back to the change list.
        return getReceiveAddressNameIndex(addressName)!=-1 || getChangeAddressNameIndex(addressName) !=-1;
    }

    @Override
    protected void markAddressAsUsed (Address address) {
        // The change list is searched only when the address is absent from the receive list. An
        // index of -1 never raises a last-used index, because the last-used values only go up
        // through this comparison.
        int receiveAddressIndex = receiveAddresses.indexOf(address);
        if (receiveAddressIndex > getLastUsedReceiveAddressIndex()) {
            setLastUsedReceiveAddressIndex(receiveAddressIndex);
        }
        if (receiveAddressIndex == -1) {
            int changeAddressIndex = changeAddresses.indexOf(address);
            if (changeAddressIndex > getLastUsedChangeAddressIndex()) {
                setLastUsedChangeAddressIndex(changeAddressIndex);
            }
        }
    }

    /**
     * Returns the same address until you add new tx to this address
     */
    @Override
    public Address getCurrentReceiveAddress() {
        // Returns the same address until the current index moves. The index must be within the
        // list, otherwise get throws.
        return receiveAddresses.get(getCurrentReceiveAddressIndex());
    }

    public Address getCurrentChangeAddress() {
        return changeAddresses.get(getCurrentChangeAddressIndex());
    }

    @Override
    public Address getFreshReceiveAddress() {
        // Returns null when the gap check refuses a new address; otherwise it advances the index
        // and returns the address at the new position.
        Address currentReceiveAddress = null;
        if (validateGettingFreshReceiveAddress()) {
            incrementCurrentReceiveAddressIndex();
            currentReceiveAddress = getCurrentReceiveAddress();
        }
        return currentReceiveAddress;
    }

    @Override
    protected List<Address> getAllOurAddresses () {
        // Returns a new list: receive addresses first, then change addresses. Changing the result
        // does not touch the fields.
        List<Address> result = new ArrayList<>(receiveAddresses);
        result.addAll(changeAddresses);
        return result;
    }

    @Override
    protected List<Address> getHotAddresses() {
        // Change addresses come before receive addresses here, the reverse of
        // getAddressesForDownloading.
        List<Address> result = getHotChangeAddresses();
        result.addAll(getHotReceiveAddresses());
        return result;
    }

    /**
     * Returns list of addresses for balance downloading
     */
    @Override
    protected List<Address> getAddressesForDownloading() {
        List<Address> result = getReceiveAddressesForDownloading();
        result.addAll(getChangeAddressesForDownloading());
        return result;
    }

    protected List<Address> getReceiveAddressesForDownloading () {
        // Takes the first current + ADDRESSES_AFTER_CURRENT_FOR_DOWNLOADING addresses. If the list
        // is shorter, it is first regrown to current + STANDARD_ADDRESS_CHAIN_EXPANSION.
        int addressListSize = getCurrentReceiveAddressIndex() + ADDRESSES_AFTER_CURRENT_FOR_DOWNLOADING;
        if (addressListSize > receiveAddresses.size()) {
            MyLogging.getInstance().logD(this, "getReceiveAddressesForDownloading().addressListSize==>" +
                    addressListSize + " receiveAddresses.size()==>" + receiveAddresses.size());
            expandReceiveAddresses();
        }
        return new ArrayList<>(receiveAddresses.subList(0, addressListSize));
    }

    /** Returns the first getCurrentChangeAddressIndex() + 25 change addresses */
    protected List<Address> getChangeAddressesForDownloading () {
        int addressListSize = getCurrentChangeAddressIndex() + ADDRESSES_AFTER_CURRENT_FOR_DOWNLOADING;
        if (addressListSize > changeAddresses.size()) {
            expandChangeAddresses();
        }
        // The sublist is copied so later rebuilds of changeAddresses do not affect the caller.
        return new ArrayList<>(changeAddresses.subList(0, addressListSize));
    }

    /**
     * Uses getCurrentReceiveAddress(). Remembers it as a temporary exchange receiver address
     * and increments current receive address index.
     */
    @Override
    public Address getAddressForExchangeReceiving() {
        // Unlike getFreshReceiveAddress, this returns the address at the current index and then
        // always advances the index, with no gap check.
        Address resultAddress = getCurrentReceiveAddress();
        SharedPrefHelper.getInstance().addTempExchangeReceiverAddress(resultAddress.toString());
        incrementCurrentReceiveAddressIndex();
        return resultAddress;
    }

    /**
     * Uses getCurrentChangeAddress(). Automatically checks for freshness.
     * Increments current change address index if one should
     */
    @Override
    public Address getAddressForChange() {
        // If the gap check fails, the index stays put and the next call returns the same change
        // address again.
        Address resultAddress = getCurrentChangeAddress();
        if (validateGettingFreshChangeAddress()) incrementCurrentChangeAddressIndex();
        return resultAddress;
    }

    @Override
    protected List<Address> getOpenedAddresses() throws IndexOutOfBoundsException {
        // Receive addresses run through the current index inclusive, change addresses stop before
        // it. Both are capped at the list size; for example, current receive 4 and current change
        // 2 give receive 0..4 and change 0..1.
        int receiveAddressesNumber = Math.min(receiveAddresses.size(), getCurrentReceiveAddressIndex()+1);
        int changeAddressesNumber = Math.min(changeAddresses.size(), getCurrentChangeAddressIndex()); // not + 1
        List<Address> result = new ArrayList<>(receiveAddresses.subList(0, receiveAddressesNumber));
        result.addAll(new ArrayList(changeAddresses.subList(0, changeAddressesNumber)));
        return result;
    }


    /**
     * Downloads transactions for all our addresses, then keeps expanding addresses
     * and downloading transactions for the new ones while expansion yields any.
     */
    @Override
    protected void downloadTransactionsWithAddressesExpansion() throws NoAccessToProviderException, ResponseParsingException, NullPointerException {
        // The first pass downloads every known address. Later passes download only the addresses
        // added by the expansions. The loop ends only when neither chain grows in a pass.
        List<Address> addresses = getAllOurAddresses();
        for (boolean isFirstTry = true;;) {
            downloadTransactionsAfterRestore(addresses, isFirstTry);
            List<Address> additionalAddresses = new ArrayList<>(expandReceiveAddressesDuringRestore());
            additionalAddresses.addAll(new ArrayList(expandChangeAddressesDuringRestore()));
            isFirstTry = false;
            if (additionalAddresses.size() <= 0) break;
            else addresses = additionalAddresses;
        }
    }

    /**
     * <b>WARNING!</b> ConcurrentModificationException may occure
     */
    @Override
    protected void updateLastUsedAddressesIndexes (List<WalletTx> transactions) {
        // For each receiver name it tries the receive chain and moves to the change chain only
        // when the name is not there. A ConcurrentModificationException ends the scan and keeps
        // the indexes already updated.
        try {
            for (WalletTx curTransaction: transactions) {
                List<String> curTransactionReceiveAddresses = curTransaction.getReceivers();
                for (String curReceiverName: curTransactionReceiveAddresses) {
                    if (!updateLastUsedReceiveAddressIndex(curReceiverName)) {
                        updateLastUsedChangeAddressIndex(curReceiverName);
                    }
                }
            }
        }catch (ConcurrentModificationException e) {
        }
    }

    protected boolean updateLastUsedReceiveAddressIndex (String usedAddressName)  {
        // Returns whether the name is a receive address, even when its index does not raise the
        // last-used value.
        int receiveAddressIndex = getReceiveAddressNameIndex(usedAddressName);
        if (receiveAddressIndex > getLastUsedReceiveAddressIndex()) setLastUsedReceiveAddressIndex(receiveAddressIndex);
        return receiveAddressIndex != -1;
    }

    /**
     * Compares all adding addresses
     */
    protected int getReceiveAddressNameIndex (String addressName) {
        return getAddressNameIndex(addressName, receiveAddresses);
    }

    protected boolean updateLastUsedChangeAddressIndex (String usedAddressName) {
        int changeAddressIndex = getChangeAddressNameIndex(usedAddressName);
        if (changeAddressIndex > getLastUsedChangeAddressIndex()) setLastUsedChangeAddressIndex(changeAddressIndex);
        return changeAddressIndex != -1;
    }

    /**
     * Compares all adding addresses
     */
    protected int getChangeAddressNameIndex (String addressName) {
        return getAddressNameIndex(addressName, changeAddresses);
    }


    // ********************** SetGetters ********************
    protected int getCurrentReceiveAddressIndex() {
        // The value is loaded from SharedPrefHelper only while the field is negative.
        if (currentReceiveAddressIndex < 0) currentReceiveAddressIndex = SharedPrefHelper.getInstance().getCurrentReceiveAddressIndex();
        return currentReceiveAddressIndex;
    }
    protected void setCurrentReceiveAddressIndex(int index) {
        currentReceiveAddressIndex = index;
        // The field and the stored value are written together so they stay in step.
        SharedPrefHelper.getInstance().setCurrentReceiveAddressIndex(index);
    }

    protected int getCurrentChangeAddressIndex() {
        if (currentChangeAddressIndex < 0) currentChangeAddressIndex = SharedPrefHelper.getInstance().getCurrentChangeAddressIndex();
        return currentChangeAddressIndex;
    }
    protected void setCurrentChangeAddressIndex(int index) {
        currentChangeAddressIndex = index;
        SharedPrefHelper.getInstance().setCurrentChangeAddressIndex(index);
    }

    /**
     * can return -1
     */
    protected int getLastUsedReceiveAddressIndex() {
        // The stored value is read with UNKNOWN_LAST_ADDRESS passed as the argument, then cached.
        if (lastUsedReceiveAddressIndex == NOT_SET_LAST_ADDRESS) lastUsedReceiveAddressIndex = SharedPrefHelper.getInstance().getLastUsedReceiveAddressIndex(UNKNOWN_LAST_ADDRESS);
        return lastUsedReceiveAddressIndex;
    }
    protected void setLastUsedReceiveAddressIndex(int lastUsedReceiveAddressIndex) {
        this.lastUsedReceiveAddressIndex = lastUsedReceiveAddressIndex;
        SharedPrefHelper.getInstance().setLastUsedReceiveAddressIndex(lastUsedReceiveAddressIndex);
        // Keeps current > last used. For example, current 4 with last used set to 6 moves current
        // to 7. A smaller last-used value leaves current unchanged.
        if (lastUsedReceiveAddressIndex >= getCurrentReceiveAddressIndex()) {
           setCurrentReceiveAddressIndex(lastUsedReceiveAddressIndex + 1);
        }
    }

    /**
     * can return -1
     */
    protected int getLastUsedChangeAddressIndex() {
        if (lastUsedChangeAddressIndex == NOT_SET_LAST_ADDRESS) lastUsedChangeAddressIndex = SharedPrefHelper.getInstance().getLastUsedChangeAddressIndex(UNKNOWN_LAST_ADDRESS);
        return lastUsedChangeAddressIndex;
    }
    protected void setLastUsedChangeAddressIndex(int lastUsedChangeAddressIndex) {
        this.lastUsedChangeAddressIndex = lastUsedChangeAddressIndex;
        SharedPrefHelper.getInstance().setLastUsedChangeAddressIndex(lastUsedChangeAddressIndex);
        // Same rule as the receive setter: current is moved to lastUsed + 1 whenever the new value
        // reaches it.
        if (lastUsedChangeAddressIndex >= currentChangeAddressIndex) {
            setCurrentChangeAddressIndex(lastUsedChangeAddressIndex + 1);
        }
    }

    // ********************** Fields helpers **************************
    /**
     * Called from initStartingParameters()
     */
    protected void initOurAddresses() {
        // The stored counts are read with the starting count of 3000 passed as the argument.
        int receiveAddressesNumber = SharedPrefHelper.getInstance().getReceiveAddressNumber(STARTING_DEFAULT_RECEIVE_ADDRESSES_NUMBER);
        int changeAddressesNumber = SharedPrefHelper.getInstance().getChangeAddressNumber(STARTING_DEFAULT_CHANGE_ADDRESSES_NUMBER);
        initReceiveAddresses(receiveAddressesNumber);
        initChangeAddresses(changeAddressesNumber);
    }

    protected void initReceiveAddresses(int receiveAddressNumber) {
        // The lookahead is raised only when it is below the count; expandReceiveAddresses(int)
        // then also skips the work if the list is already long enough.
        if (btcWallet.getActiveKeyChain().getLookaheadSize() < receiveAddressNumber) {
            expandReceiveAddresses(receiveAddressNumber);
        }

        // Leaf keys are taken from branch 0 of the active chain, and branch 1 for change.
        List<DeterministicKey> receiveKeys = getLeafKeys(btcWallet.getActiveKeyChain(), 0);

        MyLogging.getInstance().logI(this, "initReceiveAddresses(int).receiveKeys==>" + receiveKeys.size());

        initReceiveAddresses(receiveKeys);
        // The stored count is only ever raised, so later starts rebuild at least as many
        // addresses.
        if (receiveAddressNumber > SharedPrefHelper.getInstance().getReceiveAddressNumber(STARTING_DEFAULT_RECEIVE_ADDRESSES_NUMBER))
            SharedPrefHelper.getInstance().setReceiveAddressNumber(receiveAddressNumber);
    }

    protected void initChangeAddresses(int changeAddressNumber) {
        if (btcWallet.getActiveKeyChain().getLookaheadSize() < changeAddressNumber) {
            expandChangeAddresses(changeAddressNumber);
        }
        List<DeterministicKey> changeKeys = getLeafKeys(btcWallet.getActiveKeyChain(), 1);
        initChangeAddresses(changeKeys);
        if (changeAddressNumber > SharedPrefHelper.getInstance().getChangeAddressNumber(STARTING_DEFAULT_CHANGE_ADDRESSES_NUMBER))
            SharedPrefHelper.getInstance().setChangeAddressNumber(changeAddressNumber);
    }

    protected void initReceiveAddresses(List<DeterministicKey> receiveKeys) {
        List<Address> receiveAddressList = new ArrayList<>();
        for (DeterministicKey key: receiveKeys) {
            // Each address is built from the key's public key hash for the wallet's network
            // params.
            Address address = new Address(params, key.getPubKeyHash());
            receiveAddressList.add(address);
        }

        MyLogging.getInstance().logI(this, "initReceiveAddresses(receiveKeys).setting addresses==>" + receiveAddressList.size());

        receiveAddresses = receiveAddressList;
    }

    protected void initChangeAddresses(List<DeterministicKey> changeKeys) {
        List<Address> changeAddressList = new ArrayList<>();
        for (DeterministicKey key: changeKeys) {
            Address address = new Address(params, key.getPubKeyHash());
            changeAddressList.add(address);
        }
        changeAddresses = changeAddressList;
    }

    /**
     * A fresh address may be given if currentReceiveAddressIndex <= 20
     * or one of the last 20 addresses before it was used
     */
    protected boolean validateGettingFreshReceiveAddress() {
        // Fresh addresses are allowed while current ≤ MAX_ADDRESSES_WITHOUT_USE (the start clamps
        // to 0). Past that, at least one address in the window from current −
        // MAX_ADDRESSES_WITHOUT_USE up to current must have been used.
        int startingIndex = Math.max(0, getCurrentReceiveAddressIndex() - MAX_ADDRESSES_WITHOUT_USE);
        return startingIndex <= 0 || getLastUsedReceiveAddressIndex() >= startingIndex;
    }

    protected boolean validateGettingFreshChangeAddress() {
        int startingIndex = Math.max(0, getCurrentChangeAddressIndex() - MAX_ADDRESSES_WITHOUT_USE);
        return startingIndex <= 0 || getLastUsedChangeAddressIndex() >= startingIndex;
    }

    protected void incrementCurrentReceiveAddressIndex() {
        int newCurReceiveAddressIndex = getCurrentReceiveAddressIndex() + 1;
        setCurrentReceiveAddressIndex(newCurReceiveAddressIndex);
    }

    protected void incrementCurrentChangeAddressIndex() {
        int newCurChangeAddressIndex = getCurrentChangeAddressIndex() + 1;
        setCurrentChangeAddressIndex(newCurChangeAddressIndex);
    }

    protected List<Address> getHotReceiveAddresses() {
        // Takes indexes from max(0, last used) through min(size, current) inclusive; for example,
        // last used 2 and current 5 give addresses 2 to 5. If the end reaches the list size,
        // subList throws and an empty list is returned.
        int lastAddressIndex = Math.min(receiveAddresses.size(), getCurrentReceiveAddressIndex());
        int firstAddressIndex = Math.max(0, getLastUsedReceiveAddressIndex());
        List<Address> list;
        try {
             list = new ArrayList<>(receiveAddresses.subList(firstAddressIndex, lastAddressIndex +1));
        }catch (IndexOutOfBoundsException e) {
            MyLogging.getInstance().logE(this, e.getMessage());
            list = new ArrayList<>();
        }
        return list;
    }

    protected List<Address> getHotChangeAddresses() {
        int lastAddressIndex = Math.min(changeAddresses.size(), getCurrentChangeAddressIndex());
        int firstAddressIndex = Math.max(0, getLastUsedChangeAddressIndex());
        List<Address> list;
        try {
            list = new ArrayList<>(changeAddresses.subList(firstAddressIndex, lastAddressIndex + 1));
        }catch (IndexOutOfBoundsException e) {
            MyLogging.getInstance().logE(this, e.getMessage());
            list = new ArrayList<>();
        }
        return list;
    }

    protected List<Address> expandReceiveAddressesDuringRestore() {
        List<Address> list;
        // Grows the chain only when fewer than MIN_UNUSED_RESERVE_DURING_RESTORE addresses lie
        // past the last used index. It returns just the newly added tail, or an empty list when
        // there is nothing to add.
        if (receiveAddresses.size() - getLastUsedReceiveAddressIndex()<MIN_UNUSED_RESERVE_DURING_RESTORE) {
            int oldNumber = receiveAddresses.size();
            expandReceiveAddresses();
            list = new ArrayList<>(receiveAddresses.subList(oldNumber, receiveAddresses.size()));
        }
        else list = new ArrayList<>();
        return list;
    }

    protected List<Address> expandChangeAddressesDuringRestore() {
        List<Address> list;
        if (changeAddresses.size() - getLastUsedChangeAddressIndex()<MIN_UNUSED_RESERVE_DURING_RESTORE) {
            int oldNumber = changeAddresses.size();
            expandChangeAddresses();
            // The tail is returned as a view of changeAddresses, not a copy; the caller copies it
            // before use.
            list = changeAddresses.subList(oldNumber, changeAddresses.size());
        }
        else list = new ArrayList<>();
        return list;
    }

    protected void expandReceiveAddresses() {
        // The target count is current index + STANDARD_ADDRESS_CHAIN_EXPANSION, and the list is
        // rebuilt to match.
        int addressNumberNeeded = getCurrentReceiveAddressIndex() + STANDARD_ADDRESS_CHAIN_EXPANSION;
        initReceiveAddresses(addressNumberNeeded);
    }

    protected  void expandChangeAddresses() {
        int addressNumberNeeded = getCurrentChangeAddressIndex() + STANDARD_ADDRESS_CHAIN_EXPANSION;
        initChangeAddresses(addressNumberNeeded);
    }

    protected void expandReceiveAddresses(int addressNumberNeeded) {
        boolean done = false;
        // Nothing happens when the list already holds the requested number of addresses.
        if (receiveAddresses.size() >= addressNumberNeeded) done = true;
        if (!done) expandWalletLookahead(addressNumberNeeded);
    }

    protected  void expandChangeAddresses(int addressNumberNeeded) {
        boolean done = false;
        if (changeAddresses.size() >= addressNumberNeeded) done = true;
        if (!done) expandWalletLookahead(addressNumberNeeded);
    }

    /**
     * Saves wallet to file
     */
    protected void expandWalletLookahead(int newLookaheadValue) {
        // The lookahead is set on the whole key chain group, so raising it for one branch also
        // affects the other. maybeLookAhead derives keys up to the new lookahead, and the wallet
        // is then saved asynchronously.
        btcWallet.setKeyChainGroupLookaheadSize(newLookaheadValue);
        // будет генить дополнительные адреса до lookahead
        btcWallet.getActiveKeyChain().maybeLookAhead();
        saveWalletToFileAsync();
    }
}
