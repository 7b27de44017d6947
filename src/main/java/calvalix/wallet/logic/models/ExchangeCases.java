package calvalix.wallet.logic.models;

/**
 * Case of exchange:
 */

public enum ExchangeCases {
    /**
     * Sent payment to someone else
     * (to BTC address):
     */
    sent,

    /**
     * User sold BTC
     */
    sold,

    /**
     * User bought BTC
     */
    bought
}
