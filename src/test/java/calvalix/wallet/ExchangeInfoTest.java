/*
 * Checks that the exchange-info screen shows only its "rates not loaded" message until rates are
 * stored, then fills in rates, reserves and one-time limits from what the replacement's exchange
 * serves. setUp resets the app's singletons and reports the device online before each test. After
 * the hryvnia layout is checked, the stored fiat currency is switched to roubles and a second
 * screen is built, which shows the rouble layout from the same saved rates without another
 * download.
 */
package calvalix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.api.CurrencyRatesDownloader;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.stubs.Exchange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rates screen, before and after the rates are downloaded from the replacement. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeInfoTest {
    @Before
    public void setUp() throws Exception {
        // Must come first: it starts the replacement before the app's classes read its URLs, and
        // replaces the helpers that would otherwise still hold rates saved by an earlier test.
        AppTestSupport.resetAppState();
        // Both Wi-Fi and mobile report connected, with Wi-Fi active, so code asking the
        // connectivity manager sees the device online.
        AppTestSupport.setOnline(true);
    }

    @Test
    public void showsRatesReservesAndOneTimeLimitsOfTheDownloadedRates() throws Exception {
        // No rates are stored yet, since the reset gave the rates helper a new instance.
        ExchangeInfoActivity screen = Robolectric.buildActivity(ExchangeInfoActivity.class, new Intent()).setup().get();
        View content = screen.findViewById(R.id.exchange_info_scrollView);
        // The message is found by position as the second child of the scroll view's parent, so
        // reordering those siblings in the layout breaks this lookup.
        TextView empty = (TextView) ((ViewGroup) content.getParent()).getChildAt(1);
        assertEquals(screen.getString(R.string.ex_rates_not_loaded), empty.getText().toString());
        assertTrue(empty.isShown());
        assertFalse(content.isShown());

        // Returns true when the download and save succeed; the screen only shows the content after
        // main-looper work runs, hence the wait below.
        assertTrue(CurrencyRatesDownloader.getInstance().downloadAndSaveRates());
        AppTestSupport.waitUntil(5, content::isShown);
        assertFalse(empty.isShown());
        // Amounts are written with a space between groups of thousands and two decimals, e.g.
        // 1000000 as "1 000 000.00".
        assertEquals("1 BTC = 1 000 000.00 UAH", text(screen, R.id.buy_exchange_rate_text_view));
        assertEquals(screen.getString(R.string.privat_bank_name), text(screen, R.id.sell_rates_main_bank_name_text_view));
        assertEquals("1 BTC = 950 000.00 UAH", text(screen, R.id.sell_main_bank_exchange_rate_text_view));
        assertEquals("1 BTC = 940 000.00 UAH", text(screen, R.id.sell_other_bank_exchange_rate_text_view));
        // The BTC reserve is what the replacement's exchange can pay out (stored as a float).
        String btcReserve = text(screen, R.id.btc_reserve_text_view);
        assertTrue(btcReserve.endsWith(" BTC"));
        // The satoshis are divided by 1e8 to give BTC, and the shown text loses its unit and group
        // spaces before parsing; the 0.001 tolerance absorbs the float rounding.
        assertEquals((AppTestSupport.server().getLedger().spendable() - Exchange.RESERVE_FOR_FEES) / 1e8,
                Double.parseDouble(btcReserve.replace(" BTC", "").replace(" ", "")), 0.001);
        assertEquals("1 000 000.00 UAH", text(screen, R.id.fiat_reserve_text_view));
        assertEquals("0.0002 - 0.05 BTC", text(screen, R.id.btc_buy_at_one_time_text_view));
        assertEquals("101.00 - 1 000 000.00 UAH", text(screen, R.id.main_bank_fiat_sell_at_one_time_text_view));
        assertEquals("101.00 - 1 000 000.00 UAH", text(screen, R.id.fiat_sell_other_bank_at_one_time_text_view));

        // For roubles: no buying and no BTC reserve, Sberbank's and the other banks' rates.
        SharedPrefHelper.getInstance().setCurrentFiatCurrency(MyCurrency.RUB);
        // The screen reads the currency when it is built, so the setting must come before this.
        ExchangeInfoActivity rub = Robolectric.buildActivity(ExchangeInfoActivity.class, new Intent()).setup().get();
        assertFalse(rub.findViewById(R.id.buy_card_view).isShown());
        assertFalse(rub.findViewById(R.id.btc_reserve_layout).isShown());
        assertFalse(rub.findViewById(R.id.buy_limit_card_view).isShown());
        assertEquals(rub.getString(R.string.yandex_money_name), text(rub, R.id.sell_rates_main_bank_name_text_view));
        assertEquals("1 BTC = 2 000 000.00 RUB", text(rub, R.id.sell_main_bank_exchange_rate_text_view));
        assertEquals("1 BTC = 1 950 000.00 RUB", text(rub, R.id.sell_other_bank_exchange_rate_text_view));
        assertEquals("2 000 000.00 RUB", text(rub, R.id.fiat_reserve_text_view));
        assertEquals("501.00 - 2 000 000.00 RUB", text(rub, R.id.fiat_sell_other_bank_at_one_time_text_view));
    }

    /**
     * Reads a TextView's text as a plain String so it can be compared with assertEquals.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
