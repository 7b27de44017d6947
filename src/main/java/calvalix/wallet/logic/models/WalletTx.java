/*
 * Models one wallet transaction as a Sugar ORM record (it extends SugarRecord), built either from
 * plain values or from a bitcoinj Transaction. The amount is stored as a magnitude and its sign is
 * carried by txDirectionType, which initType derives from the signed amount, the operation id and
 * the receiver list. Receiver and sender addresses are kept as single comma-joined strings that
 * the list getters split and the list setters rejoin. The merge methods fold a second record's
 * addresses, height and signed amount into this one and report whether anything changed. Static
 * filters pick records by the special height values.
 */
package calvalix.wallet.logic.models;

import com.orm.SugarRecord;

import calvalix.wallet.logic.WalletHelperFactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.ScriptException;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;

public class WalletTx extends SugarRecord implements Comparable<WalletTx> {

    /**
     * Negative heights mark special states instead of a block height. isVirtual and isRejected
     * compare against the first two, and filterUnconfirmedTransactions lets -4 through because it
     * only excludes -3 and -2.
     */
    public static final int REJECTED_TRANSACTION_HEIGHT = -3;
    public static final int VIRTUAL_TRANSACTION_HEIGHT = -2;
    public static final int NO_HEIGHT_TRANSACTION_HEIGHT = -4;
    public static final int CONFIRMATIONS_TO_BE_CONFIRMED = 6;

    /**
     * Possible exchangeStatus values, marked by the source-only ExchangeStatus annotation, which
     * adds no runtime check.
     */
    public static final int NOT_SET = -1;
    public static final int NOT_PAYED = 0;
    public static final int PAYED = 1;
    public static final int FINISHED = 2;
    /**
     * getReceivers and getSenders split on this separator, and the list setters join with it, so
     * the stored string round-trips into a list.
     */
    public static final String ADDRESS_SEPARATOR = ",";
    /**
     * Set by initType, or set directly to SENT_YOURSELF by the bitcoinj constructor. isSent,
     * isExchange and the other direction checks read it, and mergeTxData relies on it to restore
     * the amount's sign.
     */
    private TxDirectionType txDirectionType;

    private String receivers;
    private String senders;
    private Date time;
    /**
     * Stored through Math.abs, so the sign of a transaction lives in txDirectionType rather than
     * here.
     */
    private long amount;
    /**
     * Filled from the confirmations argument of the constructors, or holds one of the negative
     * marker values above.
     */
    private int height;
    private String hash;
    private String operationID;
    private boolean rbf;
    private boolean doubleSpend;
    private long size;
    private long fee;
    private long txIndex;
    private long lockTime;

    private String cardNumberReceiver;
    @ExchangeStatus
    private int exchangeStatus = NOT_SET;

    public WalletTx() {
    }

    /**
     * Wraps each single address in a one-element list and delegates to the list constructor.
     */
    public WalletTx(Date date, String receiverAddress, String senderAddress, long amount, long fee, int confirmations, String hash, String operationId) {
        this(date, Arrays.asList(receiverAddress), Arrays.asList(senderAddress), amount, fee, confirmations, hash, operationId);
    }

    public WalletTx(Date date, List<String> receiverAddresses, List<String> sendersAddresses, long amount, long fee, int confirmations, String hash, String operationId) {
        this.amount = Math.abs(amount);
        this.time = date;
        this.height = confirmations;
        setReceivers(receiverAddresses);
        setSenders(sendersAddresses);
        // The direction is derived from the signed amount before it is used; the field itself
        // keeps only the magnitude set above.
        initType(amount, operationId, receiverAddresses);
        this.fee = fee;
        this.hash = hash;
        this.operationID = operationId;
    }

    public WalletTx(Date date, Transaction transaction, String receiverAddress, int confirmations, String operationId, long amount, boolean sentToYourself) {
        // Receivers must be set before initType at the else branch, because initType reads them
        // back through getReceivers() to decide whether the transaction was sent to yourself.
        setReceivers(buildReceivers(transaction.getOutputs(), receiverAddress));
        this.amount = Math.abs(amount);
        this.time = date;
        this.height = confirmations;
        // When the caller already knows the transaction went to its own addresses, the direction
        // is forced to SENT_YOURSELF and initType, together with its wallet-helper lookup, is
        // skipped.
        if (sentToYourself) {
            this.txDirectionType = TxDirectionType.SENT_YOURSELF;
        } else {
            initType(amount, operationId, getReceivers());
        }
        setSenders(buildSenders(transaction));
        this.fee = transaction.getFee().getValue();
        this.hash = transaction.getHash().toString();
        this.operationID = operationId;
    }

    /**
     * An operation id makes the record an exchange (SOLD or BOUGHT); otherwise the record is SENT,
     * SENT_YOURSELF or RECEIVED. Zero is not below zero, so it gives BOUGHT or RECEIVED. Example:
     * id null, amount -500, helper reports own receivers → SENT_YOURSELF.
     */
    private void initType(long amount, String operationId, List<String> receiverAddresses) {
        if (operationId != null) {
            if (amount < 0) {
                this.txDirectionType = TxDirectionType.SOLD;
            } else {
                this.txDirectionType = TxDirectionType.BOUGHT;
            }
        } else {
            if (amount < 0) {
                if (WalletHelperFactory.getWalletHelper().isTxSentToYourself(receiverAddresses)) {
                    this.txDirectionType = TxDirectionType.SENT_YOURSELF;
                } else {
                    this.txDirectionType = TxDirectionType.SENT;
                }
            } else {
                this.txDirectionType = TxDirectionType.RECEIVED;
            }
        }
    }

    /**
     * Reports a change when the magnitude differs or when the sign of newAmount disagrees with the
     * current direction. Example: stored 100 SENT, newAmount 100 → isSent() true vs false →
     * changed, and the direction becomes RECEIVED. Exchange records keep their SOLD or BOUGHT
     * direction.
     */
    public boolean initAmount(long newAmount) {
        boolean isDataChanged = false;
        if (this.amount != Math.abs(newAmount) || this.isSent() != newAmount < 0) {
            this.amount = Math.abs(newAmount);
            if (!isExchange()) {
                initType(newAmount, operationID, getReceivers());
            }
            isDataChanged = true;
        }
        return isDataChanged;
    }

    /**
     * Unlike initAmount, this only compares magnitudes, so a sign flip with the same magnitude is
     * reported as no change.
     */
    private boolean updateAmount(long newAmount) {
        boolean isFieldChanged = false;

        long absAmount = Math.abs(newAmount);
        if (absAmount != this.amount) {
            this.amount = absAmount;
            isFieldChanged = true;
            if (!isExchange()) {
                initType(newAmount, operationID, getReceivers());
            }
        }

        return isFieldChanged;
    }

    /**
     * Collects each output's address once, in output order, skipping outputs for which the wallet
     * helper returns no address. The given receiverAddress is then moved to the front so that
     * getFirstReceiver returns it.
     */
    private List<String> buildReceivers(List<TransactionOutput> transactionOutputs, String receiverAddress) {
        List<String> localReceiverAddresses = new ArrayList<>();

        for (TransactionOutput curTransactionOutput : transactionOutputs) {

            Address curOutputAddress = WalletHelperFactory.getWalletHelper()
                    .obtainAddressFromOutput(curTransactionOutput);

            if (curOutputAddress == null) {
                continue;
            }

            String curOutputAddressString = curOutputAddress.toString();

            if (localReceiverAddresses.indexOf(curOutputAddressString) == -1) {
                localReceiverAddresses.add(curOutputAddressString);
            }
        }

        moveAddressToTopOfList(localReceiverAddresses, receiverAddress);

        return localReceiverAddresses;
    }

    /**
     * Acts only when baseAddress is present and not already first. Example: [a, b, c] with base c
     * becomes [c, a, b]; an index of -1 or 0 leaves the list as it is.
     */
    private void moveAddressToTopOfList(List<String> addresses, String baseAddress) {
        int indexOfDestAddress = addresses.indexOf(baseAddress);
        if (indexOfDestAddress != -1 && indexOfDestAddress > 0) {
            addresses.remove(indexOfDestAddress);
            addresses.add(0, baseAddress);
        }
    }

    private List<String> buildSenders(Transaction tx) {
        List<TransactionInput> sendingTransactionInputs = tx.getInputs();

        List<String> sendersAddresses = new ArrayList<>();

        // Each input address is listed once, in input order. Inputs whose script gives no address
        // are skipped.
        for (TransactionInput curInput : sendingTransactionInputs) {
            Address sendersAddress;
            try {
                sendersAddress = curInput.getFromAddress();
            } catch (ScriptException e) {
                continue;
            }
            String senderAddressString = sendersAddress.toString();
            if (sendersAddresses.indexOf(senderAddressString) != -1) {
                continue;
            }
            sendersAddresses.add(senderAddressString);
        }

        return sendersAddresses;
    }

    /**
     * Sold exchanges count as outgoing, so they give a negative signed amount in the merge
     * methods.
     */
    public boolean isSent() {
        return this.txDirectionType == TxDirectionType.SENT ||
                this.txDirectionType == TxDirectionType.SENT_YOURSELF ||
                this.txDirectionType == TxDirectionType.SOLD;
    }

    public boolean isSentToYourself() {
        return this.txDirectionType == TxDirectionType.SENT_YOURSELF;
    }

    public boolean isExchange() {
        return this.txDirectionType == TxDirectionType.BOUGHT ||
                this.txDirectionType == TxDirectionType.SOLD;
    }

    public boolean isBought() {
        return this.txDirectionType == TxDirectionType.BOUGHT;
    }

    public boolean isSold() {
        return this.txDirectionType == TxDirectionType.SOLD;
    }

    public long getAmount() {
        return amount;
    }

    public void setTxDirectionType(TxDirectionType txDirectionType) {
        this.txDirectionType = txDirectionType;
    }

    /**
     * Merges transaction into current transaction object
     *
     * @param walletTxToMerge - transaction to be merged
     * @return - returns true if transaction brought new data
     */
    public boolean mergeTransaction(WalletTx walletTxToMerge) {
        long amount = walletTxToMerge.isSent()
                ? -walletTxToMerge.getAmount()
                : walletTxToMerge.getAmount();
        return this.mergeTxData(walletTxToMerge.getReceivers(),
                walletTxToMerge.getSenders(),
                amount,
                walletTxToMerge.getHeight());
    }

    public boolean mergeTxData(List<String> receiverAddresses, List<String> senderAddresses,
                               long amount, int currentHeight) {
        // Addresses and height are merged first; the amount becomes the sum of both signed
        // amounts. Example: this record SENT 300, incoming +500 → -300 + 500 = 200 →
        // initAmount(200) stores 200 and, for a non-exchange record, RECEIVED.
        boolean isChanged = mergeTxData(receiverAddresses, senderAddresses, currentHeight);

        long thisTxAmount = isSent() ? -this.getAmount() : this.getAmount();
        amount += thisTxAmount;

        isChanged |= initAmount(amount);

        return isChanged;
    }

    public boolean mergeTxData(List<String> receiverAddresses, List<String> senderAddresses,
                               int currentHeight) {
        boolean isChanged;

        isChanged = mergeReceivers(receiverAddresses);
        isChanged |= mergeSenders(senderAddresses);

        int currentConfirmations = getHeight();
        // The height is replaced only while the stored value is zero or a negative marker, so a
        // positive height is never overwritten. The method reports a change here even when the new
        // height equals the old one.
        if (currentConfirmations <= 0) {
            setHeight(currentHeight);
            isChanged = true;
        }

        return isChanged;
    }

    /**
     * Returns a fresh mutable list on each call; edits to it are not stored until setReceivers is
     * called with it.
     */
    public List<String> getReceivers() {
        List<String> receiverAddresses;
        if (this.receivers == null) {
            receiverAddresses = new ArrayList<>();
        } else {
            String[] receiverAddressesArr = this.receivers.split(ADDRESS_SEPARATOR);
            receiverAddresses = new ArrayList<>(Arrays.asList(receiverAddressesArr));
        }
        return receiverAddresses;
    }

    /**
     * Gives an empty string rather than null when there are no receivers.
     */
    public String getFirstReceiver() {
        List<String> receiverAddresses = getReceivers();
        if (receiverAddresses == null || receiverAddresses.size() <= 0) {
            return "";
        }
        return receiverAddresses.get(0);
    }

    /**
     * Puts a blank line between addresses and cuts off the last two characters. Example: "a,b" →
     * "a\n\nb\n\n" → "a\n\nb".
     */
    public String getFormattedReceiversString() {

        String receiver = "";
        String[] receivers = this.receivers.split(ADDRESS_SEPARATOR);
        for (String s : receivers) {
            receiver += s + "\n\n";
        }
        if (receiver.length() > 0)
            receiver.substring(0, receiver.length() - 1);

        return receiver.substring(0, receiver.length() - 2);
    }

    /**
     * Joins with commas and trims the last separator. An empty list saves an empty string.
     */
    public void setReceivers(List<String> receiverAddresses) {
        String valueToSave = "";
        for (String receiverAddress : receiverAddresses) {
            valueToSave += receiverAddress + ADDRESS_SEPARATOR;
        }
        // Example: [a, b] builds "a,b," and the cut leaves "a,b"; Math.max keeps the end index at
        // zero when nothing was appended.
        valueToSave = valueToSave.substring(0, Math.max(0, valueToSave.length() - ADDRESS_SEPARATOR.length()));
        setReceivers(valueToSave);
    }

    public void setReceivers(String receivers) {
        this.receivers = receivers;
    }

    /**
     * Writes only when a value is already stored and differs from the new one; a null field is
     * left null.
     */
    private boolean updateReceivers(String receiverAddresses) {
        boolean isFieldChanged = false;
        if (this.receivers != null && !this.receivers.equals(receiverAddresses)) {
            setReceiver(receiverAddresses);
            isFieldChanged = true;
        }
        return isFieldChanged;
    }

    public void setReceiver(String receiverAddress) {
        this.receivers = receiverAddress;
    }

    /**
     * Appends each new address that is not yet present, keeping the existing order, and rewrites
     * the stored string even when nothing was added.
     */
    private boolean mergeReceivers(List<String> newReceiverAddresses) {
        List<String> oldReceivers = getReceivers();

        boolean isReceiversChanged = false;

        for (String curNewReceiver : newReceiverAddresses) {
            if (oldReceivers.indexOf(curNewReceiver) == -1) {
                oldReceivers.add(curNewReceiver);
                isReceiversChanged = true;
            }
        }

        setReceivers(oldReceivers);

        return isReceiversChanged;
    }

    public List<String> getSenders() {
        List<String> senderAddresses;
        if (this.senders == null) {
            senderAddresses = new ArrayList<>();
        } else {
            String[] senderAddressesArr = this.senders.split(ADDRESS_SEPARATOR);
            senderAddresses = new ArrayList<>(Arrays.asList(senderAddressesArr));
        }
        return senderAddresses;
    }

    public String getFirstSender() {
        List<String> senderAddresses = getSenders();
        if (senderAddresses == null || senderAddresses.size() <= 0) {
            return "";
        }
        return senderAddresses.get(0);
    }

    /**
     * Builds the same blank-line layout as getFormattedReceiversString, from the senders string.
     */
    public String getFormattedSendersString() {
        String formattedSendersString = "";
        String[] senders = this.senders.split(ADDRESS_SEPARATOR);
        for (String s : senders) {
            formattedSendersString += s + "\n\n";
        }

        return formattedSendersString.substring(0, formattedSendersString.length() - 2);
    }

    /**
     * Joins in the same way as setReceivers(List), so an empty list stores an empty string.
     */
    public void setSenders(List<String> senderAddresses) {
        String valueToSave = "";
        for (String senderAddress : senderAddresses) {
            valueToSave += senderAddress + ADDRESS_SEPARATOR;
        }
        valueToSave = valueToSave.substring(0, Math.max(0, valueToSave.length() - ADDRESS_SEPARATOR.length()));
        setSenders(valueToSave);
    }

    private void setSenders(String senders) {
        this.senders = senders;
    }

    /**
     * As with updateReceivers, a null senders field is never replaced here.
     */
    private boolean updateSenders(String senderAddresses) {
        boolean isFieldChanged = false;
        if (this.senders != null && !this.senders.equals(senderAddresses)) {
            setSender(senderAddresses);
            isFieldChanged = true;
        }
        return isFieldChanged;
    }

    public void setSender(String senderAddress) {
        this.senders = senderAddress;
    }

    /**
     * Follows the same append-if-absent rule as mergeReceivers.
     */
    private boolean mergeSenders(List<String> newSenderAddresses) {
        List<String> oldSenders = getSenders();

        boolean isSendersChanged = false;

        for (String curNewSender : newSenderAddresses) {
            if (oldSenders.indexOf(curNewSender) == -1) {
                oldSenders.add(curNewSender);
                isSendersChanged = true;
            }
        }

        setSenders(oldSenders);

        return isSendersChanged;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getHash() {
        return hash;
    }

    public String getOperationID() {
        return operationID;
    }

    public void setOperationID(String operationID) {
        this.operationID = operationID;
    }

    /**
     * A virtual record has no block height of its own; equals matches such records by operation
     * id.
     */
    public boolean isVirtual() {
        return this.height == VIRTUAL_TRANSACTION_HEIGHT;
    }

    public boolean isRejected() {
        return this.height == REJECTED_TRANSACTION_HEIGHT;
    }

    public boolean isRbf() {
        return rbf;
    }

    public void setRbf(boolean rbf) {
        this.rbf = rbf;
    }

    public boolean isDoubleSpend() {
        return doubleSpend;
    }

    public void setDoubleSpend(boolean doubleSpend) {
        this.doubleSpend = doubleSpend;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTxIndex() {
        return txIndex;
    }

    public void setTxIndex(long txIndex) {
        this.txIndex = txIndex;
    }

    public long getLockTime() {
        return lockTime;
    }

    public void setLockTime(long lockTime) {
        this.lockTime = lockTime;
    }

    @Override
    public int hashCode() {
        // Without a hash, virtual transactions are equal by operation id, so that id gives the code.
        return this.hash != null ? this.hash.hashCode()
                : this.operationID != null ? this.operationID.hashCode() : Double.valueOf(this.amount).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null
                || this.getClass() != obj.getClass()) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        WalletTx other = (WalletTx) obj;

        // Records compare by hash only when this hash is non-empty and both hashes exist.
        // Otherwise two virtual records match by non-null, equal operation ids, and any other pair
        // of distinct objects is unequal.
        if (this.hash != null
                && other.hash != null
                && !this.hash.equals("")) {
            return this.hash.equals(other.hash);
        } else if (this.isVirtual() && other.isVirtual()) {
            return this.operationID != null &&
                    other.operationID != null &&
                    this.operationID.equals(other.operationID);
        }

        return false;
    }

    @Override
    public int compareTo(WalletTx o) {
        // Orders by amount, largest first. Example: 500 against 200 gives -1, so 500 sorts ahead;
        // equal amounts give 0.
        return this.amount > o.amount ? -1 : (o.amount > this.amount ? 1 : 0);
    }

    @Override
    public String toString() {
        // Lists height, amount, fee and hash for logging.
        return "height==>" + String.valueOf(this.height) + " amount==>"
                + String.valueOf(this.amount) + " fee==>"
                + String.valueOf(this.getFee()) + " hash==>"
                + this.hash;
    }

    public long getFee() {
        return fee;
    }

    public void setFee(long fee) {
        this.fee = fee;
    }

    public void setExchangeStatus(@ExchangeStatus int exchangeStatus) {
        this.exchangeStatus = exchangeStatus;
    }

    @ExchangeStatus
    public int getExchangeStatus() {
        return exchangeStatus;
    }

    public String getCardNumberReceiver() {
        return cardNumberReceiver;
    }

    public void setCardNumberReceiver(String cardNumberReceiver) {
        this.cardNumberReceiver = cardNumberReceiver;
    }

    /**
     * Returns a new list of the virtual records; the input list is not modified.
     */
    public static List<WalletTx> filterVirtualTransactions(List<WalletTx> txs) {
        List<WalletTx> resultExchanges = new ArrayList<>();
        for (WalletTx exchange : txs) {
            if (exchange.isVirtual()) {
                resultExchanges.add(exchange);
            }
        }
        return resultExchanges;
    }

    /**
     * Keeps records at height zero or below, apart from rejected and virtual ones. Heights 0, -1
     * and -4 therefore pass.
     */
    public static List<WalletTx> filterUnconfirmedTransactions(List<WalletTx> txs) {
        List<WalletTx> unconfirmedTransactions = new ArrayList<>();
        for (WalletTx tx : txs) {
            if (tx.getHeight() <= 0
                    && !tx.isRejected()
                    && !tx.isVirtual()) {
                unconfirmedTransactions.add(tx);
            }
        }
        return unconfirmedTransactions;
    }

    /**
     * Unlike filterUnconfirmedTransactions, only an exact height of zero qualifies; no marker
     * value passes.
     */
    public static List<WalletTx> filterZeroConfirmationTransactions(List<WalletTx> txs) {
        List<WalletTx> unconfirmedTransactions = new ArrayList<>();
        for (WalletTx tx : txs) {
            if (tx.getHeight() == 0) {
                unconfirmedTransactions.add(tx);
            }
        }
        return unconfirmedTransactions;
    }

    /**
     * Marks values that hold one of NOT_SET, NOT_PAYED, PAYED or FINISHED.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExchangeStatus {
    }
}
