/*
 * Abstract Sugar ORM entity holding an address, an amount and a transaction ID; extending
 * SugarRecord gives subclasses persistence, and each concrete subclass supplies the three getters
 * over these protected fields.
 */
package calvalix.wallet.logic.models;

import com.orm.SugarRecord;

public abstract class TransactionRecord extends SugarRecord{
    protected String address;
    protected long amount;
    protected long transactionID;

    public TransactionRecord(){
        super();
    }

    public TransactionRecord(String address, long amount, long transactionID){
        super();
        this.address = address;
        this.amount = amount;
        this.transactionID = transactionID;
    }

    abstract public String getAddress();

    abstract public long getAmount();

    abstract public long getTransactionID();
}
