package calvalix.wallet.logic.models;

/**
 * Currency tags used when formatting amounts, as in Invoice.toString with BTC.
 */
public enum  MyCurrency {
    /**
     * Bitcoin
     */
    BTC,
    /**
     * Hryvna
     */
    UAH,
    /**
     * Russian rubles
     */
    RUB
}
