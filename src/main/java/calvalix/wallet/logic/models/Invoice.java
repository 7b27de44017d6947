/*
 * Represents a bitcoin payment request, an address plus optional amount, message, label and r
 * link, built from an Address, from an address and amount, or by parsing a bitcoin: URI string.
 * Parsing turns %20 into spaces, drops one trailing newline, splits the query off at the first
 * '?', and reads its pairs through parseParameters. toString writes back only the address and,
 * when positive, the amount formatted by Info for BTC.
 */
package calvalix.wallet.logic.models;

import calvalix.wallet.logic.Info;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.bitcoinj.core.Address;

/**
 * Is parsed from bitcoin: request:
 */

public class Invoice {
    private String address;
    private BigDecimal amount;
    private String message;
    private String label;
    private String link;


    public Invoice(Address address){
        super();
        this.address = address.toString();
        this.amount = BigDecimal.ZERO;
    }

    public Invoice(String address, BigDecimal amount) {
        this.address = address;
        this.amount = amount;
    }

    public Invoice(String invoiceString){
        // -1 marks that no usable amount was found; it remains when there is no query, no amount
        // parameter or an unparseable amount.
        amount = new BigDecimal(-1);
        String s = invoiceString.replace("%20", " ");

        if (s.endsWith("\n")){
            s = s.substring(0, s.length() - 1);
        }

        String cutInvoiceString;
        if (s.startsWith("bitcoin:")){
            cutInvoiceString = s.substring(8, s.length());
            int parametersStartAt = cutInvoiceString.indexOf("?", 0);

            if (parametersStartAt == -1){
                address = cutInvoiceString;
            } else {
                address = cutInvoiceString.substring(0, parametersStartAt);

                Map<String, String> parameters = parseParameters(cutInvoiceString.substring(parametersStartAt + 1, cutInvoiceString.length()));
                String amountString = parameters.get("amount");
                String message = parameters.get("message");
                String label = parameters.get("label");
                String link = parameters.get("r");

                if (amountString != null){
                    try {
                        this.amount = new BigDecimal(amountString);
                    } catch (NumberFormatException nfE){
                        nfE.printStackTrace();
                    }
                }
                this.message = message;
                this.label = label;
                this.link = link;
            }
        } else {
            // A string without the bitcoin: prefix is taken whole as the address, keeping amount
            // at -1 and the other fields null.
            address = s;
        }
    }

    private static Map<String, String> parseParameters(String parametersString){
        Map<String, String> result = new HashMap<>();
        String[] keyValuePairStrings = parametersString.split("&");
        for (String keyValuePairString : keyValuePairStrings){
            // Pairs split on '&' then '='; a pair with nothing after '=', such as "amount=",
            // throws at elements[1] and stops parsing, so later pairs are lost; "a=b=c" keeps only
            // "b", and a repeated key keeps its last value.
            String[] elements = keyValuePairString.split("=");
            try {
                result.put(elements[0], elements[1]);
            } catch (IndexOutOfBoundsException e){
                break;
            }
        }

        return result;
    }

    public String getAddress() {
        return address;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getMessage() {
        return message;
    }

    public String getLabel() {
        return label;
    }

    public String getLink() {
        return link;
    }

    @Override
    public String toString() {
        String result = "bitcoin:" + address;

        // Both zero and the -1 marker are omitted, so an invoice parsed without an amount prints
        // as just bitcoin: and the address.
        if (amount.compareTo(BigDecimal.ZERO) > 0){
            result = result + "?amount=" + Info.formatCurrencyAmount(amount, MyCurrency.BTC);
        }
        return result;
    }
}
