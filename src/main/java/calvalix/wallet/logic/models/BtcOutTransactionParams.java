/*
 * Holds the BTC amount and destination address of an outgoing payment, either given directly or
 * parsed from a bitcoin: query string, and toString rebuilds such a string from them.
 */
package calvalix.wallet.logic.models;

import java.math.BigDecimal;

/**
 * Contains data about requested transaction
 */

public class BtcOutTransactionParams {
    private BigDecimal amount;
    private String address;

    public BtcOutTransactionParams(BigDecimal amount, String address) {
        this.amount = amount;
        this.address = address;
    }


    public BtcOutTransactionParams(String btcQuery) {
        String cutQuery;
        // The eight characters of the "bitcoin:" prefix are dropped when present, so a bare
        // address is also accepted.
        if (btcQuery.startsWith("bitcoin:")){
            cutQuery = btcQuery.substring(8, btcQuery.length());
        } else {
            cutQuery = btcQuery;
        }

        String address;
        BigDecimal amount = BigDecimal.ZERO;

        final String amountParam = "?amount=";
        int amountSubstringStartsAt = cutQuery.indexOf(amountParam, 0);
        // Everything before "?amount=" is the address and everything after it must be one decimal
        // number; for example, "bitcoin:1Abc?amount=0.5" gives address "1Abc" and amount 0.5,
        // while a string without the parameter keeps amount at zero.
        if (amountSubstringStartsAt == -1){
            address = cutQuery;
        } else {
            address = cutQuery.substring(0, amountSubstringStartsAt);

            String amountString = cutQuery.substring(amountSubstringStartsAt + amountParam.length(), cutQuery.length());
            try {
                amount = new BigDecimal(amountString);
            } catch (NumberFormatException nfE){
                // An unparseable amount becomes -1 so callers can tell it apart from the zero used
                // when no amount was given.
                amount = new BigDecimal(-1);
                nfE.printStackTrace();
            }
        }

        this.amount = amount;
        this.address = address;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "bitcoin:" + address + "?amount=" + amount;
    }
}
