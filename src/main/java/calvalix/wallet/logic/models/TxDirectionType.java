package calvalix.wallet.logic.models;

/**
 * Direction of a transaction
 */

public enum TxDirectionType {
    /**
     * Unlike ExchangeCases, this also distinguishes received funds and sends to oneself.
     */
    RECEIVED,
    SENT,
    SENT_YOURSELF,
    BOUGHT,
    SOLD
}
