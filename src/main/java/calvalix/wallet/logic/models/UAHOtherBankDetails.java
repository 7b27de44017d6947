package calvalix.wallet.logic.models;

/**
 * Contains information about bank and other which is needed for an exchange to UAH when bank is missing in saved list
 */
public class UAHOtherBankDetails {
    /**
     * Immutable details for a UAH bank missing from the saved list. EDRPO and MFO stay Strings, so
     * codes keep their exact digits, leading zeros included.
     */
    private String bankName;
    private String bankEDRPO;
    private String bankMFO;
    private String paymentPurpose;
    private String lastName;
    private String firstName;

    public UAHOtherBankDetails(String bankName, String bankEDRPO, String bankMFO, String paymentPurpose, String lastName, String firstName) {
        this.bankName = bankName;
        this.bankEDRPO = bankEDRPO;
        this.bankMFO = bankMFO;
        this.paymentPurpose = paymentPurpose;
        this.lastName = lastName;
        this.firstName = firstName;
    }


    /**
     *   Getters
     */
    public String getBankName() {
        return bankName;
    }

    public String getBankEDRPO() {
        return bankEDRPO;
    }

    public String getBankMFO() {
        return bankMFO;
    }

    public String getPaymentPurpose() {
        return paymentPurpose;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }
}
