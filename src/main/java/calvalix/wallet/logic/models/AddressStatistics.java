/*
 * Plain mutable holder for three figures about an address's history, filled through setters and
 * read back through getters, with no computation or checks. The two counts are ints and start at
 * zero.
 */
package calvalix.wallet.logic.models;

import java.math.BigDecimal;

/**
 * Represents statistics of address historical use
 */
public class AddressStatistics {
    private int totalTransactionsNumber;
    /**
     * Unlike the int counts, this stays null until setTotalUTXO is called.
     */
    private BigDecimal totalUTXO;
    private int transactionsNumberOnAddressesWithBTC;



    /**
     * Getters and Setters:
     */
    public int getTotalTransactionsNumber() {
        return totalTransactionsNumber;
    }

    public void setTotalTransactionsNumber(int totalTransactionsNumber) {
        this.totalTransactionsNumber = totalTransactionsNumber;
    }

    public int getTransactionsNumberOnAddressesWithBTC() {
        return transactionsNumberOnAddressesWithBTC;
    }

    public void setTransactionsNumberOnAddressesWithBTC(int transactionsNumberOnAddressesWithBTC) {
        this.transactionsNumberOnAddressesWithBTC = transactionsNumberOnAddressesWithBTC;
    }

    public BigDecimal getTotalUTXO() {
        return totalUTXO;
    }

    public void setTotalUTXO(BigDecimal totalUTXO) {
        this.totalUTXO = totalUTXO;
    }
}
