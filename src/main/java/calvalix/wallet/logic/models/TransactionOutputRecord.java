/*
 * Concrete TransactionRecord for a transaction output that adds no state; its getters return the
 * protected fields inherited from the base, and the no-argument constructor serves Sugar ORM when
 * it builds rows.
 */
package calvalix.wallet.logic.models;

public class TransactionOutputRecord extends TransactionRecord {

    public TransactionOutputRecord(){
        super();
    }

    public TransactionOutputRecord(String address, long amount, long transactionID) {
        super(address, amount, transactionID);
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public long getAmount() {
        return amount;
    }

    @Override
    public long getTransactionID() {
        return transactionID;
    }
}
