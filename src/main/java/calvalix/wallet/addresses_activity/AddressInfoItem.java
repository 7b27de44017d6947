/*
 * Plain holder for one wallet address entry: its index, bitcoinj Address, transaction count and
 * BigDecimal balance. It is passed between screens as Gson JSON. After construction only the
 * balance can change, and the details screen replaces it when it reloads.
 */
package calvalix.wallet.addresses_activity;

import java.math.BigDecimal;

import org.bitcoinj.core.Address;

public class AddressInfoItem {

    private int addressIndex;
    private Address address;
    private int txQuantity;
    private BigDecimal balance;

    public AddressInfoItem(int addressIndex, Address address, int txQuantity, BigDecimal balance) {
        this.addressIndex = addressIndex;
        this.address = address;
        this.txQuantity = txQuantity;
        this.balance = balance;
    }


    public int getAddressIndex() {
        return addressIndex;
    }

    public Address getAddress() {
        return address;
    }


    /**
     * Same text the details screen shows, copies and encodes in its QR.
     */
    public String getAddressString() {
        return address.toString();
    }

    public int getTxQuantity() {
        return txQuantity;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }
}
