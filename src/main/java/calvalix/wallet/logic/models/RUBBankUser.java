/*
 * Immutable holder for a RUB transfer recipient, its bank name, destination card number and full
 * name, all set by the constructor without validation and exposed through getters.
 */
package calvalix.wallet.logic.models;

public class RUBBankUser {
    private String bankName;
    private String destinationCardNumber;
    private String fullName;

    public RUBBankUser(String bankName, String destinationCardNumber, String fullName) {
        this.bankName = bankName;
        this.destinationCardNumber = destinationCardNumber;
        this.fullName = fullName;
    }


    /**
     *   Getters
     */
    public String getBankName() {
        return bankName;
    }

    public String getDestinationCardNumber() {
        return destinationCardNumber;
    }

    public String getFullName() {
        return fullName;
    }
}
