/*
 * Shows the bitcoin exchange screen for the fiat currency saved in preferences: buy and sell
 * rates, reserves, and how much can be exchanged at one time. onCreate reads the currency once. It
 * inflates a placeholder when no selling rate is stored yet, binds the views, draws every section
 * and builds a rates-changed callback. The callback is registered with DownloadingListenersManager
 * in onResume and removed in onPause, and each time it fires, redrawData runs again on the main
 * thread. Every redraw reads fresh values from SharedPrefHelper and ExchangeRatesHelper and
 * branches on UAH or RUB to decide which cards are shown.
 */
package calvalix.wallet;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.ExchangeRatesHelper;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.models.MyCurrency;

import java.math.BigDecimal;

/**
 * Extends HideableActivity so the password check and foreground tracking apply to this screen as
 * well.
 */
public class ExchangeInfoActivity extends HideableActivity {

    private CardView buyCardView;
    private TextView buyTextView;

    private TextView sellRatesMainBankNameTextView;

    private TextView sellMainBankTextView;

    private TextView sellOtherBankTextView;


    private LinearLayout btcReserveLayout;
    private TextView btcReserveCaptionTextView;
    private TextView btcReserveTextView;

    private TextView fiatReserveCaptionTextView;
    private TextView fiatReserveTextView;

    private CardView buyLimitCardView;
    private TextView btcBuyAtOneTimeTextView;


    private LinearLayout mainBankSellLimitLayout;
    private TextView sellLimitsMainBankNameTextView;
    private TextView mainBankFiatSellAtOneTimeTextView;

    private TextView otherBankSellCaptionTextView;
    private TextView otherBankSellAtOneTimeTextView;

    private Runnable ratesChangedCallback;
    /**
     * Read once in onCreate and kept for the activity's lifetime; every redraw branches on it.
     */
    private MyCurrency fiatCurrency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_info);
        fiatCurrency = SharedPrefHelper.getInstance().getCurrentFiatCurrency();
        // Must run before redrawData, which checks emptyView to swap the placeholder out once a
        // rate exists.
        initEmptyView();
        initUIElements();
        initBackButton();
        redrawData();
        // Only builds the callback; onResume, which always follows onCreate, subscribes it, so it
        // is never null there.
        initDownloadingEvents();

    }

    private void initUIElements(){
        buyCardView = (CardView)findViewById(R.id.buy_card_view);
        buyTextView = (TextView)findViewById(R.id.buy_exchange_rate_text_view);

        sellRatesMainBankNameTextView = (TextView)findViewById(R.id.sell_rates_main_bank_name_text_view);
        sellMainBankTextView = (TextView)findViewById(R.id.sell_main_bank_exchange_rate_text_view);
        sellOtherBankTextView = (TextView)findViewById(R.id.sell_other_bank_exchange_rate_text_view);

        btcReserveLayout = (LinearLayout)findViewById(R.id.btc_reserve_layout);
        btcReserveCaptionTextView = (TextView)findViewById(R.id.btc_reserve_caption_text_view);
        btcReserveTextView = (TextView)findViewById(R.id.btc_reserve_text_view);

        fiatReserveCaptionTextView = (TextView)findViewById(R.id.fiat_reserve_caption_text_view);
        fiatReserveTextView = (TextView)findViewById(R.id.fiat_reserve_text_view);

        buyLimitCardView = (CardView)findViewById(R.id.buy_limit_card_view);
        btcBuyAtOneTimeTextView = (TextView)findViewById(R.id.btc_buy_at_one_time_text_view);

        mainBankSellLimitLayout = (LinearLayout)findViewById(R.id.uah_sell_limit_layout);
        sellLimitsMainBankNameTextView = (TextView)findViewById(R.id.main_bank_name_text_view);
        mainBankFiatSellAtOneTimeTextView = (TextView)findViewById(R.id.main_bank_fiat_sell_at_one_time_text_view);
        otherBankSellCaptionTextView = (TextView)findViewById(R.id.sell_other_bank_caption_text_view);
        otherBankSellAtOneTimeTextView = (TextView)findViewById(R.id.fiat_sell_other_bank_at_one_time_text_view);
    }

    public void initBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    private void initDownloadingEvents() {
        // The Handler is created in onCreate on the main thread and binds to its looper, so
        // posting through it moves redrawData onto the UI thread whichever thread invokes the
        // callback.
        final Handler handler = new Handler();
        ratesChangedCallback = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        redrawData();
                    }
                });
            }
        };
    }
    private void subscribeForDownloadingEvents(){
        // Subscribe and unsubscribe pass the same callback instance, so onPause removes exactly
        // what onResume added.
        DownloadingListenersManager.getInstance().subscribeToRatesChange(ratesChangedCallback);
    }

    private void unsubscribeDownloadingEvents(){
        DownloadingListenersManager.getInstance().unsubscribeRatesChangeListener(ratesChangedCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribed only while the screen is in the foreground, so a paused screen receives no
        // redraws.
        subscribeForDownloadingEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unsubscribeDownloadingEvents();
    }

    /**
     * If a selling rate has appeared since the placeholder was inflated, the placeholder is hidden
     * and the scroll view shown. emptyView stays null when a rate already existed at onCreate, and
     * then nothing is swapped. The three sections are redrawn in every case.
     */
    private void redrawData(){
        String rate = SharedPrefHelper.getInstance().getP24UAHForOneBTCSellingRate();
        if (rate != null){
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
                findViewById(R.id.exchange_info_scrollView).setVisibility(View.VISIBLE);
            }
        }
        redrawRates();
        redrawReserves();
        redrawExchangeAtOneTime();
    }

    private void redrawRates(){
        // The buy card is shown for UAH only while isUahToBtcEnabled is true and is always hidden
        // for RUB; any other currency leaves its visibility as it was. The sell rates below are
        // drawn for every currency.
        switch (fiatCurrency){
            case UAH: {
                if (SharedPrefHelper.getInstance().isUahToBtcEnabled()){
                    redrawBuyingRateUAH();
                } else {
                    buyCardView.setVisibility(View.GONE);
                }
                break;
            }
            case RUB:{
                buyCardView.setVisibility(View.GONE);
                break;
            }
        }
        sellRatesMainBankNameTextView.setText(getMainBankName());
        redrawSellRates();
    }

    private void redrawBuyingRateUAH(){
        // The rate string from preferences is parsed to a BigDecimal. The card is made visible
        // explicitly because an earlier redraw may have hidden it while the flag was off.
        BigDecimal rate = new BigDecimal(SharedPrefHelper.getInstance().getUAHForOneBTCBuyingRate());
        buyCardView.setVisibility(View.VISIBLE);
        buyTextView.setText(String.format("1 %s = %s %s", MyCurrency.BTC.name(),
                Info.formatCurrencyAmount(rate, fiatCurrency), fiatCurrency.name()));
    }

    private String getMainBankName(){
        String name = null;
        // Maps the currency to its main bank name string resource; for any currency other than UAH
        // or RUB the result stays null.
        switch (fiatCurrency){
            case UAH: {
                name = getString(R.string.privat_bank_name);
                break;
            }
            case RUB:{
                name = getString(R.string.yandex_money_name);
                break;
            }
        }
        return name;
    }

    private void redrawSellRates(){
        BigDecimal rateMainBank = ExchangeRatesHelper.getInstance().getFiatMainBankSellPrice(fiatCurrency);
        BigDecimal rateOtherBank = ExchangeRatesHelper.getInstance().getFiatOtherBankSellPrice(fiatCurrency);

        // Both rows use the form "1 BTC = amount CUR", for example "1 BTC = <formatted main bank
        // rate> UAH", with the amount rendered by Info.formatCurrencyAmount.
        sellMainBankTextView.setText(String.format("1 %s = %s %s", MyCurrency.BTC.name(),
                Info.formatCurrencyAmount(rateMainBank, fiatCurrency), fiatCurrency.name()));

        sellOtherBankTextView.setText(String.format("1 %s = %s %s", MyCurrency.BTC.name(),
                Info.formatCurrencyAmount(rateOtherBank, fiatCurrency), fiatCurrency.name()));
    }

    /**
     * Runs once, from onCreate. With no stored selling rate, it hides the scroll view and inflates
     * the ViewStub into emptyView. A ViewStub can be inflated only once, so later updates toggle
     * visibility instead.
     */
    private void initEmptyView(){
        String rate = SharedPrefHelper.getInstance().getP24UAHForOneBTCSellingRate();
        if (rate == null){
            findViewById(R.id.exchange_info_scrollView).setVisibility(View.GONE);
            ViewStub emptyViewStub = (ViewStub)findViewById(R.id.exchange_info_empty_view_stub);
            emptyView = emptyViewStub.inflate();
        }
    }

    private void redrawReserves(){
        switch (fiatCurrency){
            case UAH:{
                redrawReservesUAH();
                break;
            }
            case RUB:{
                redrawReservesRUB();
                break;
            }
        }
    }

    /**
     * Runs only for UAH. The BTC reserve row depends on isUahToBtcEnabled, while the fiat reserve
     * row is always filled with UAH labels.
     */
    private void redrawReservesUAH(){
        BigDecimal btcReserve = ExchangeRatesHelper.getInstance().getAutoReserveBTC(fiatCurrency);
        String btcReserveText = Info.formatCurrencyAmount(btcReserve, MyCurrency.BTC) + " " + MyCurrency.BTC.name();

        BigDecimal fiatReserve = ExchangeRatesHelper.getInstance().getMainBankAutoReserveFiat(fiatCurrency);
        String fiatReserveText = Info.formatCurrencyAmount(fiatReserve, MyCurrency.UAH) + " " + MyCurrency.UAH.name();

        if (SharedPrefHelper.getInstance().isUahToBtcEnabled()) {
            btcReserveLayout.setVisibility(View.VISIBLE);
            btcReserveCaptionTextView.setText(MyCurrency.BTC.name());
            btcReserveTextView.setText(btcReserveText);

        } else {
            btcReserveLayout.setVisibility(View.GONE);
        }

        fiatReserveCaptionTextView.setText(MyCurrency.UAH.name());
        fiatReserveTextView.setText(fiatReserveText);
    }

    /**
     * RUB has no BTC buying on this screen, so the BTC row is hidden and only the RUB reserve is
     * drawn.
     */
    private void redrawReservesRUB(){
        BigDecimal fiatReserve = ExchangeRatesHelper.getInstance().getMainBankAutoReserveFiat(fiatCurrency);
        String fiatReserveText = Info.formatCurrencyAmount(fiatReserve, MyCurrency.RUB) + " " + MyCurrency.RUB.name();

        btcReserveLayout.setVisibility(View.GONE);
        fiatReserveCaptionTextView.setText(MyCurrency.RUB.name());
        fiatReserveTextView.setText(fiatReserveText);
    }
    private void redrawExchangeAtOneTime(){
        // The buy-limit card follows the same currency and flag rules as the buy card in
        // redrawRates, while sell limits are drawn for every currency.
        switch (fiatCurrency){
            case UAH:{
                if (SharedPrefHelper.getInstance().isUahToBtcEnabled()) {
                    redrawUAHBuyAtOneTime();
                } else {
                    buyLimitCardView.setVisibility(View.GONE);
                }
                break;
            }
            case RUB:{
                buyLimitCardView.setVisibility(View.GONE);
                break;
            }
        }


        // The main bank fiat reserve is the upper bound for the sell ranges of both banks.
        BigDecimal fiatReserve = ExchangeRatesHelper.getInstance().getMainBankAutoReserveFiat(fiatCurrency);
        redrawSellAtOneTime(fiatReserve);
    }

    private void redrawUAHBuyAtOneTime(){
        SharedPrefHelper pref = SharedPrefHelper.getInstance();
        BigDecimal btcReserve = ExchangeRatesHelper.getInstance().getAutoReserveBTC(fiatCurrency);
        // The threshold comes from preferences, while the range bounds come from
        // ExchangeRatesHelper. compareTo ignores scale, so a reserve of 0.010 against a minimum of
        // 0.01 counts as equal, and the cannot-buy text is shown. Only a strictly larger reserve
        // yields a min–max range.
        if (btcReserve.compareTo(pref.getMinimumBTCBuying()) <= 0){
            btcBuyAtOneTimeTextView.setText(R.string.cant_buy_at_one_time);
        } else {
            BigDecimal maxBuy = ExchangeRatesHelper.getInstance().getMaxBTCBuying(fiatCurrency);
            BigDecimal minBuy = ExchangeRatesHelper.getInstance().getMinBTCBuying(fiatCurrency);
            String range = Info.formatCurrencyAmount(minBuy, MyCurrency.BTC) +
                    " - " + Info.formatCurrencyAmount(maxBuy, MyCurrency.BTC)
                    + " " + MyCurrency.BTC.name();
            btcBuyAtOneTimeTextView.setText(range);
        }
    }

    private void redrawSellAtOneTime(BigDecimal fiatReserve){
        // The shared upper-bound suffix is built once: a reserve of 5000 UAH gives " - 5000 UAH",
        // with the amount as formatCurrencyAmount renders it. Both rows are made visible before
        // they are filled.
        String sellAtOneTimeRangeSuffix = " - " + Info.formatCurrencyAmount(fiatReserve, fiatCurrency)
                + " " + fiatCurrency.name();
        mainBankSellLimitLayout.setVisibility(View.VISIBLE);
        otherBankSellCaptionTextView.setVisibility(View.VISIBLE);

        redrawMainBankSellAtOneTime(fiatReserve, sellAtOneTimeRangeSuffix);
        redrawOtherBankSellAtOneTime(fiatReserve, sellAtOneTimeRangeSuffix);
    }

    private void redrawMainBankSellAtOneTime(BigDecimal fiatReserve, String sellAtOneTimeRangeSuffix){
        sellLimitsMainBankNameTextView.setText(getMainBankName());

        BigDecimal minFiatMainBankSell = ExchangeRatesHelper.getInstance().getMinMainBankFiatSelling(fiatCurrency);
        // A reserve at or below the minimum shows the cannot-exchange text. For example, with a
        // minimum of 200, a reserve of 200 gives the message, while a reserve of 5000 gives "200 -
        // 5000 UAH".
        if (fiatReserve.compareTo(minFiatMainBankSell) <= 0){
            mainBankFiatSellAtOneTimeTextView.setText(R.string.cant_exchange_btc_at_one_time);
        } else {
            mainBankFiatSellAtOneTimeTextView.setText(Info.formatCurrencyAmount(minFiatMainBankSell, fiatCurrency) +
                    sellAtOneTimeRangeSuffix);
        }
    }

    private void redrawOtherBankSellAtOneTime(BigDecimal fiatReserve, String sellAtOneTimeRangeSuffix){
        BigDecimal minFiatOtherBankSell = ExchangeRatesHelper.getInstance().getMinOtherBankFiatSelling(fiatCurrency);
        // The same rule uses the other bank's minimum, but the range is still capped by the main
        // bank reserve passed in.
        if (fiatReserve.compareTo(minFiatOtherBankSell) <= 0){
            otherBankSellAtOneTimeTextView.setText(R.string.cant_exchange_btc_at_one_time);
        } else {
            otherBankSellAtOneTimeTextView.setText(Info.formatCurrencyAmount(minFiatOtherBankSell, fiatCurrency) +
                    sellAtOneTimeRangeSuffix);
        }
    }

    /**
     * Stays null unless initEmptyView inflated the placeholder; redrawData uses this to skip the
     * swap.
     */
    private View emptyView;
}
