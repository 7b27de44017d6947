/*
 * Converts amounts between BTC and the fiat currencies UAH and RUB, using per-BTC rate strings
 * read from the SharedPrefHelper singleton on every call, so results follow whatever rates were
 * last stored there. Each public method picks a direction: a BTC source amount is multiplied by
 * the rate, and a BTC target is the fiat amount divided by the rate to 8 decimal places with
 * HALF_UP rounding. Three rate sets are used: main bank selling, other bank selling, and a UAH
 * buying rate. Unsupported pairs and zero rates give BigDecimal.ZERO instead of an error.
 */
package calvalix.wallet.logic;

import calvalix.wallet.logic.models.MyCurrency;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CurrencyConverter {

    /**
     * @return coeffients taken from Main Bank selling reference
     */
    public static BigDecimal convertMainBankMoney(MyCurrency fromCurrency, MyCurrency toCurrency, BigDecimal sourceAmount) {
        // A BTC source wins, so BTC to BTC reaches the multiply path with no fiat rate and yields
        // zero, and a pair with no BTC side falls through to zero.
        if (fromCurrency == MyCurrency.BTC)
            return convertBTCToMainBankMoney(toCurrency, sourceAmount);
        else if (toCurrency == MyCurrency.BTC)
            return convertMainBankToBTCMoney(fromCurrency, sourceAmount);
        return BigDecimal.ZERO;
    }

    /**
     * The fiat value is the BTC amount times the fiat-per-BTC rate, e.g. 0.5 × 1000000 = 500000.0;
     * the scale is the sum of both operand scales, with no rounding.
     */
    private static BigDecimal convertBTCToMainBankMoney(MyCurrency toFiatCurrency, BigDecimal sourceBTCAmount) {
        BigDecimal result;
        BigDecimal conversionCoefficient = getMainBankSellingConversionCoefficient(toFiatCurrency);
        try {
            result = sourceBTCAmount.multiply(conversionCoefficient);
        } catch (ArithmeticException e) {
            result = BigDecimal.ZERO;
        }
        return result;
    }

    /**
     * The BTC value is the fiat amount over the fiat-per-BTC rate, kept at 8 decimal places, e.g.
     * 1000 / 300000 = 0.00333333. A zero rate makes divide throw ArithmeticException, which is
     * caught here and returned as zero.
     */
    private static BigDecimal convertMainBankToBTCMoney(MyCurrency fromFiatCurrency, BigDecimal sourceFiatAmount) {
        BigDecimal result;
        BigDecimal conversionCoefficient = getMainBankSellingConversionCoefficient(fromFiatCurrency);
        try {
            result = sourceFiatAmount.divide(conversionCoefficient, 8, RoundingMode.HALF_UP);
        } catch (ArithmeticException e) {
            result = BigDecimal.ZERO;
        }
        return result;
    }

    /**
     * UAH and RUB read the main bank selling rates, and a missing UAH rate or any other currency
     * becomes zero, which the callers turn into a zero result.
     */
    private static BigDecimal getMainBankSellingConversionCoefficient(MyCurrency fiatCurrency) {
        BigDecimal convertionCoefficient;
        switch (fiatCurrency) {
            case UAH:
                String sellingRate = SharedPrefHelper.getInstance().getP24UAHForOneBTCSellingRate();
                convertionCoefficient = sellingRate == null ? BigDecimal.ZERO : new BigDecimal(sellingRate);
                break;
            case RUB:
                convertionCoefficient = new BigDecimal(SharedPrefHelper.getInstance().getSberbankRUBForOneBTCSellingRate());
                break;
            default:
                convertionCoefficient = BigDecimal.ZERO;
                break;
        }
        return convertionCoefficient;
    }


    /**
     * @return coeffients taken from P24 buying reference
     */
    public static BigDecimal convertPrivatMoneyLikeBuying(MyCurrency fromCurrency, MyCurrency toCurrency, BigDecimal sourceAmount) {
        BigDecimal result;
        // The buying rate is parsed before the pair is checked, so it is read even for pairs that
        // end up returning zero.
        BigDecimal conversionCoefficient = new BigDecimal(SharedPrefHelper.getInstance().getUAHForOneBTCBuyingRate());
        // Only UAH to BTC (divide, 8 decimals, HALF_UP) and BTC to UAH (multiply) convert; every
        // other pair returns zero.
        if (fromCurrency == MyCurrency.UAH && toCurrency == MyCurrency.BTC) {
            try {
                result = sourceAmount.divide(conversionCoefficient, 8, RoundingMode.HALF_UP);
            } catch (ArithmeticException e) {
                result = BigDecimal.ZERO;
            }
        } else if (fromCurrency == MyCurrency.BTC && toCurrency == MyCurrency.UAH) {
            try {
                result = sourceAmount.multiply(conversionCoefficient);
            } catch (ArithmeticException e) {
                result = BigDecimal.ZERO;
            }
        } else {
            result = BigDecimal.ZERO;
        }
        return result;
    }


    /**
     * @return coefficients taken from other bank selling reference
     */
    public static BigDecimal convertOtherBankMoney(MyCurrency fromCurrency, MyCurrency toCurrency, BigDecimal sourceAmount) {
        // Same dispatch as the main bank method, but against the other bank selling rates.
        if (fromCurrency == MyCurrency.BTC)
            return convertBTCToOtherBankMoney(toCurrency, sourceAmount);
        else if (toCurrency == MyCurrency.BTC)
            return convertOtherBankToBTCMoney(fromCurrency, sourceAmount);
        return BigDecimal.ZERO;
    }

    private static BigDecimal convertBTCToOtherBankMoney(MyCurrency toFiatCurrency, BigDecimal sourceBTCAmount) {
        BigDecimal result;
        BigDecimal conversionCoefficient = getOtherBankSellingConversionCoefficient(toFiatCurrency);
        try {
            result = sourceBTCAmount.multiply(conversionCoefficient);
        } catch (ArithmeticException e) {
            result = BigDecimal.ZERO;
        }
        return result;
    }

    private static BigDecimal convertOtherBankToBTCMoney(MyCurrency fromFiatCurrency, BigDecimal sourceFiatAmount) {
        BigDecimal result;
        BigDecimal conversionCoefficient = getOtherBankSellingConversionCoefficient(fromFiatCurrency);
        try {
            result = sourceFiatAmount.divide(conversionCoefficient, 8, RoundingMode.HALF_UP);
        } catch (ArithmeticException e) {
            result = BigDecimal.ZERO;
        }
        return result;
    }

    private static BigDecimal getOtherBankSellingConversionCoefficient(MyCurrency fiatCurrency) {
        BigDecimal convertionCoefficient;
        switch (fiatCurrency) {
            case UAH:
                convertionCoefficient = new BigDecimal(SharedPrefHelper.getInstance().getOtherBankUAHForOneBTCSellingRate());
                break;
            case RUB:
                convertionCoefficient = new BigDecimal(SharedPrefHelper.getInstance().getOtherBankRUBForOneBTCSellingRate());
                break;
            default:
                convertionCoefficient = BigDecimal.ZERO;
                break;
        }
        return convertionCoefficient;
    }
}
