/*
 * Picks a default fiat currency from the device's apparent location. A GET to a location service
 * returns JSON whose countryCode field is mapped to a currency. UAH is the fallback when the body
 * is null, a JSONException or IllegalArgumentException is thrown, or the code is anything but RU.
 */
package calvalix.wallet.logic.api;

import calvalix.wallet.logic.DataSender;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.MyHttpResponse;
import calvalix.wallet.logic.models.MyCurrency;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultCurrencyDownloader {

    /**
     * The system property lets the lookup endpoint be swapped at launch; the literal URL applies
     * only when the property is unset.
     */
    private static final String LOCATION_API_URL = System.getProperty("calvalix.wallet.location_url", "http://ip-api.com/json");

    public static MyCurrency downloadDefaultCurrency() {
        MyCurrency defaultCurrency = MyCurrency.UAH;
        try {
            MyHttpResponse locationResponse = DataSender.getNewInstance().httpGetQuery(LOCATION_API_URL, Info.WAIT_TIMEOUT);
            String jsonText = locationResponse.getResponse();

            // A null body means no usable response, so the preset fallback is returned without
            // attempting to parse.
            if (jsonText == null) {
                // not able to get default currency based on location
                return defaultCurrency;
            }

            String countryCode = parseLocationInfo(jsonText);
            if (countryCode != null) {
                defaultCurrency = getCurrency(countryCode);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // not able to get default currency based on location
        }

        return defaultCurrency;
    }

    private static String parseLocationInfo(String jsonText) throws JSONException {
        JSONObject response = new JSONObject(jsonText);
        return response.getString("countryCode");
    }

    private static MyCurrency getCurrency(String countryCode) {
        MyCurrency currentCurrency = MyCurrency.UAH;
        // Only "RU" is remapped; every other code, e.g. "US" or "DE", falls through with the UAH
        // preset.
        switch (countryCode) {
            case "RU":
                currentCurrency = MyCurrency.RUB;
                break;
        }

        return currentCurrency;
    }
}
