package calvalix.wallet.logic.models;

/**
 * Contains information about bank and other which is needed for an exchange to RUB
 */
public class RUBBankDetails {
    /**
     * Immutable pair of bank name and full name, with no card number, unlike RUBBankUser.
     */
    private String bankName;
    private String fullName;

    public RUBBankDetails(String bankName, String fullName) {
        this.bankName = bankName;
        this.fullName = fullName;
    }


    /**
     *   Getters
     */
    public String getBankName() {
        return bankName;
    }

    public String getFullName() {
        return fullName;
    }
}
