/*
 * Answers per-fiat questions for the exchange screens: sell prices, reserves, and the lower and
 * upper limits of a trade, all from values stored in SharedPrefHelper. Every public method
 * switches on MyCurrency, and a currency without a branch gets BigDecimal.ZERO instead of an
 * error. Limits that mix currencies go through CurrencyConverter, so they depend on the rates it
 * uses at call time. The eager singleton keeps the SharedPrefHelper instance it got at
 * construction, while the private count methods fetch SharedPrefHelper.getInstance() on every
 * call.
 */
package calvalix.wallet.logic;

import calvalix.wallet.logic.models.MyCurrency;

import java.math.BigDecimal;

public class ExchangeRatesHelper {
    private SharedPrefHelper sharedPrefHelper;
    private static ExchangeRatesHelper ourInstance = new ExchangeRatesHelper();

    public static ExchangeRatesHelper getInstance() {
        return ourInstance;
    }

    private ExchangeRatesHelper() {
        this.sharedPrefHelper = SharedPrefHelper.getInstance();
    }

    /**
     * Only the UAH branch goes through checkCurrentRates, so a null stored UAH rate becomes zero.
     * The RUB string goes straight to new BigDecimal, which throws NullPointerException on null
     * and NumberFormatException on text that is not a number.
     */
    public BigDecimal getFiatMainBankSellPrice(MyCurrency fiatCurrency) {
        BigDecimal result;
        switch (fiatCurrency) {
            case UAH:
                String rate = sharedPrefHelper.getP24UAHForOneBTCSellingRate();
                result = checkCurrentRates(rate);
                break;
            case RUB:
                result = new BigDecimal(sharedPrefHelper.getSberbankRUBForOneBTCSellingRate());
                break;
            default:
                result = BigDecimal.ZERO;
                break;
        }
        return result;
    }

    /**
     * Neither branch checks for null, so a missing stored rate throws from the BigDecimal
     * constructor. BTC or any other currency returns zero.
     */
    public BigDecimal getFiatOtherBankSellPrice(MyCurrency fiatCurrency) {
        BigDecimal result;
        switch (fiatCurrency) {
            case UAH:
                result = new BigDecimal(sharedPrefHelper.getOtherBankUAHForOneBTCSellingRate());
                break;
            case RUB:
                result = new BigDecimal(sharedPrefHelper.getOtherBankRUBForOneBTCSellingRate());
                break;
            default:
                result = BigDecimal.ZERO;
                break;
        }
        return result;
    }

    /**
     * Null means no rate has been stored yet and maps to zero. Any other string must parse as a
     * decimal number.
     */
    private BigDecimal checkCurrentRates(String rate) {
        return rate == null ? BigDecimal.ZERO : new BigDecimal(rate);
    }

    /**
     * Only UAH has a stored BTC reserve. RUB and every other currency report zero BTC available.
     */
    public BigDecimal getAutoReserveBTC(MyCurrency fiatCurrency) {
        BigDecimal result;
        switch (fiatCurrency) {
            case UAH:
                result = sharedPrefHelper.getAutoReserveBTC();
                break;
            default:
                result = BigDecimal.ZERO;
                break;
        }
        return result;
    }

    /**
     * Picks the stored fiat reserve of the main bank for the currency. Callers cannot tell a
     * currency with no branch from an empty reserve, because both give zero.
     */
    public BigDecimal getMainBankAutoReserveFiat(MyCurrency fiatCurrency) {
        BigDecimal result;
        switch (fiatCurrency) {
            case UAH:
                result = sharedPrefHelper.getPrivatAutoReserveUAH();
                break;
            case RUB:
                result = sharedPrefHelper.getSberbankAutoReserveRUB();
                break;
            default:
                result = BigDecimal.ZERO;
                break;
        }
        return result;
    }

    /**
     * A lower BTC limit exists only for UAH. For any other currency the result is zero, so no
     * floor applies.
     */
    public BigDecimal getMinBTCBuying(MyCurrency fiatCurrency) {
        BigDecimal result;
        switch (fiatCurrency) {
            case UAH:
                result = countMinBTCByUAHBuying();
                break;
            default:
                result = BigDecimal.ZERO;
                break;
        }
        return result;
    }

    /**
     * Takes the largest of three floors: the general minimum BTC, the minimum BTC purchase, and
     * the minimum UAH amount converted to BTC at the buying rate. The result is then raised by
     * 0.0001 so it sits above every floor. Example: floors 0.001, 0.002 and 0.0015 give
     * 0.002 plus that margin.
     */
    private BigDecimal countMinBTCByUAHBuying() {
        BigDecimal minimumBTC = SharedPrefHelper.getInstance().getMinimumBTC();
        BigDecimal minimumBTCBuying = SharedPrefHelper.getInstance().getMinimumBTCBuying();
        BigDecimal minimumUAHBuyingInByteCoins = CurrencyConverter
                .convertPrivatMoneyLikeBuying(MyCurrency.UAH, MyCurrency.BTC, SharedPrefHelper.getInstance().getMinimumPrivatUAH());
        BigDecimal result = minimumBTC.max(minimumBTCBuying).max(minimumUAHBuyingInByteCoins);
        return result.add(new BigDecimal("0.0001"));
    }

    /**
     * As with the minimum, only UAH gets a computed upper limit, and other currencies get zero.
     */
    public BigDecimal getMaxBTCBuying(MyCurrency fiatCurrency) {
        BigDecimal result;
        switch (fiatCurrency) {
            case UAH:
                result = countMaxBTCByUAHBuying();
                break;
            default:
                result = BigDecimal.ZERO;
                break;
        }
        return result;
    }

    /**
     * The upper BTC limit is whichever is smaller: the largest single UAH purchase converted to
     * BTC at the buying rate, or the BTC reserve. Example: if the cap converts to 0.5 BTC and the
     * reserve is 0.3, the limit is 0.3.
     */
    private BigDecimal countMaxBTCByUAHBuying() {
        BigDecimal btcReserve = SharedPrefHelper.getInstance().getAutoReserveBTC();
        BigDecimal maxUAHBuyingInByteCoins = CurrencyConverter
                .convertPrivatMoneyLikeBuying(MyCurrency.UAH, MyCurrency.BTC, SharedPrefHelper.getInstance().getMaxUAHBuyAtOneTime());

        return maxUAHBuyingInByteCoins.min(btcReserve);
    }

    /**
     * Both main-bank fiats get a computed selling floor. Any other currency gets zero.
     */
    public BigDecimal getMinMainBankFiatSelling(MyCurrency fiatCurrency) {
        BigDecimal result;
        switch (fiatCurrency) {
            case UAH:
                result = countMinPrivatUAHSelling();
                break;
            case RUB:
                result = countMinSberbankRUBSelling();
                break;
            default:
                result = BigDecimal.ZERO;
                break;
        }
        return result;
    }

    /**
     * Takes the largest of three UAH floors: the minimum selling amount, the general UAH minimum,
     * and the minimum BTC valued in UAH at the main-bank rate. It then adds 1 UAH so the result
     * sits above all three. Example: floors 100, 150 and 120 give 151.
     */
    private BigDecimal countMinPrivatUAHSelling() {
        BigDecimal minPrivatUAH = SharedPrefHelper.getInstance().getMinimumPrivatUAH();
        BigDecimal minBTCCommissionInPrivatUAH = CurrencyConverter
                .convertMainBankMoney(MyCurrency.BTC, MyCurrency.UAH, SharedPrefHelper.getInstance().getMinimumBTC());
        BigDecimal minPrivatUAHSelling = SharedPrefHelper.getInstance().getMinimumPrivatUAHSelling();
        BigDecimal result = minPrivatUAHSelling.max(minPrivatUAH).max(minBTCCommissionInPrivatUAH);
        return result.add(BigDecimal.ONE);
    }

    /**
     * The RUB floor has only two parts: the stored minimum RUB exchange amount and the minimum BTC
     * valued in RUB. It adds 1 RUB, so 500 against 480 gives 501.
     */
    private BigDecimal countMinSberbankRUBSelling() {
        BigDecimal minBTCCommissionInSberbankRUB = CurrencyConverter
                .convertMainBankMoney(MyCurrency.BTC, MyCurrency.RUB, SharedPrefHelper.getInstance().getMinimumBTC());
        BigDecimal minSberbankRUBSelling = SharedPrefHelper.getInstance().getMinimumRUBExchange();
        BigDecimal result = minSberbankRUBSelling.max(minBTCCommissionInSberbankRUB);
        return result.add(BigDecimal.ONE);
    }

    /**
     * Same dispatch as the main-bank version, but the count methods convert at the other bank's
     * rates.
     */
    public BigDecimal getMinOtherBankFiatSelling(MyCurrency fiatCurrency) {
        BigDecimal result;
        switch (fiatCurrency) {
            case UAH:
                result = countMinOtherBankUAHSelling();
                break;
            case RUB:
                result = countMinOtherBankRUBSelling();
                break;
            default:
                result = BigDecimal.ZERO;
                break;
        }
        return result;
    }

    /**
     * Uses the minimum BTC valued at the other bank's UAH rate and the stored other-bank UAH
     * minimum, then adds one. Example: 200 and 210 give 211.
     */
    private BigDecimal countMinOtherBankUAHSelling() {
        BigDecimal minBTCCommissionInOtherBankUAH = CurrencyConverter
                .convertOtherBankMoney(MyCurrency.BTC, MyCurrency.UAH, SharedPrefHelper.getInstance().getMinimumBTC());
        BigDecimal minOtherBankUAHSelling = SharedPrefHelper.getInstance().getMinimumOtherBankUAHSelling();
        BigDecimal result = minOtherBankUAHSelling.max(minBTCCommissionInOtherBankUAH);
        return result.add(BigDecimal.ONE);
    }

    /**
     * Reads the same stored minimum RUB exchange amount as the main-bank RUB floor. Only the rate
     * used to convert the minimum BTC differs.
     */
    private BigDecimal countMinOtherBankRUBSelling() {
        BigDecimal minBTCCommissionInOtherBankRUB = CurrencyConverter
                .convertOtherBankMoney(MyCurrency.BTC, MyCurrency.RUB, SharedPrefHelper.getInstance().getMinimumBTC());
        BigDecimal minRUBSelling = SharedPrefHelper.getInstance().getMinimumRUBExchange();
        BigDecimal result = minRUBSelling.max(minBTCCommissionInOtherBankRUB);
        return result.add(BigDecimal.ONE);
    }

}
