/*
 * Shows one wallet transaction that the launching intent passes as JSON, along with its size in
 * bytes and a flag that picks which bank rate to use. onCreate parses these extras into fields
 * first, and only if that succeeds does it read the current fiat currency and fill the toolbar,
 * the senders and receivers, the size, the fee and the amount views. Satoshi amounts are turned
 * into BTC through Info, then into fiat through CurrencyConverter, using the main or the other
 * bank rate. The push button closes the screen and hands the launching intent back with RESULT_OK.
 */
package calvalix.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import calvalix.wallet.logic.CurrencyConverter;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.WalletTx;
import calvalix.wallet.ui.ShadowCollapsingToolbarLayout;

import java.math.BigDecimal;
import java.util.List;

public class TransactionDetailsActivity extends HideableActivity {

    private WalletTx transaction;
    /**
     * Size in bytes from the "tx_size" extra; 0 means unknown and blanks both the size label and
     * the fee-per-byte label.
     */
    private int txSize;
    /**
     * Defaults to true when the extra is absent; selects the main or the other bank conversion
     * wherever fiat is derived.
     */
    private boolean bankIsMain;
    /**
     * Set in onCreate before any init method, because every fiat conversion and currency label
     * reads it.
     */
    private MyCurrency fiatCurrency;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transaction_details);

        // On a parse failure nothing else runs, so the inflated layout stays unfilled and no
        // toolbar is installed.
        if(parseTransactionFromIntent())
        {
            fiatCurrency = SharedPrefHelper.getInstance().getCurrentFiatCurrency();
            initActionbar();
            initSendersReceiversViews();

            initTransactionDetails();

            initBackButton();
            initPushTxFAB();
            initTxHash();
        }
    }

    /**
     * Returns true only when no exception was thrown; any exception is swallowed, and fields read
     * before the failure keep their values.
     */
    private boolean parseTransactionFromIntent()
    {
        boolean result = false;
        try
        {
            Gson gson = new Gson();
            Intent intent = getIntent();

            String transactionString = intent.getStringExtra("calvalix.wallet.transaction");
            txSize = intent.getIntExtra("tx_size", 0);
            bankIsMain = intent.getBooleanExtra("bank_is_main", true);

            transaction = gson.fromJson(transactionString, WalletTx.class);
            result = true;
        }
        catch (Exception ex) { }

        return result;
    }

    private void initTxHash()
    {
        TextView txHash = (TextView) findViewById(R.id.transaction_hash_view);
        if(txHash != null)
        {
            txHash.setText(transaction.getHash());
        }
    }

    private void initActionbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // The transaction amount is in satoshi; the toolbar title and fiat figure both derive from
        // this BTC value.
        BigDecimal btcAmount = Info.convertSatoshiAmount(transaction.getAmount());
        BigDecimal fiatAmount;

        if (bankIsMain)
        {
            fiatAmount = CurrencyConverter.convertMainBankMoney(MyCurrency.BTC, fiatCurrency, btcAmount);
        }
        else
        {
            fiatAmount = CurrencyConverter.convertOtherBankMoney(MyCurrency.BTC, fiatCurrency, btcAmount);
        }

        initCollapsingLayout(btcAmount);
        initFiatAmountInActionBar(fiatAmount);
    }

    private void initCollapsingLayout(BigDecimal btcAmount)
    {
        ShadowCollapsingToolbarLayout collapsingLayout = (ShadowCollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        if (collapsingLayout != null)
        {
            // A sent amount is shown with a leading minus, as money leaving the wallet.
            collapsingLayout.setTitle((transaction.isSent() ? "-" : "") + Info.formatCurrencyAmount(btcAmount, MyCurrency.BTC) +
                    " " + MyCurrency.BTC.name());

            // On every offset change the app bar's elevation is reset to its target, so the shadow
            // persists while the toolbar collapses and expands.
            collapsingLayout.setOnOffsetChangeListener(new AppBarLayout.OnOffsetChangedListener()
            {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
                {
                    ViewCompat.setElevation(appBarLayout, appBarLayout.getTargetElevation());
                }
            });
        }
    }

    private void initFiatAmountInActionBar(BigDecimal fiatAmount)
    {
        String fiatAmountString = (transaction.isSent() ? "-" : "") + Info.formatCurrencyAmount(fiatAmount, fiatCurrency);
        TextView fiatAmountTextView = (TextView) findViewById(R.id.fiat_analogue_view);
        if (fiatAmountTextView != null)
        {
            // Yields, for example, "-12.50 USD" for a sent transaction, using the same sign rule
            // as the BTC title.
            fiatAmountTextView.setText(String.format("%s %s", fiatAmountString, fiatCurrency.name()));
        }
    }

    private void initSendersReceiversViews()
    {
        String sendersString = transaction.getFormattedSendersString();
        TextView sendersTextView = (TextView) findViewById(R.id.senders_view);
        if(sendersTextView != null)
        {
            sendersTextView.setText(sendersString);
        }

        TextView receiversTextView = (TextView) findViewById(R.id.receivers_view);
        if(receiversTextView != null)
        {
            List<String> txReceivers = transaction.getReceivers();
            String receiversString = prepareReceiversString(txReceivers);
            receiversTextView.setText(receiversString);
        }
    }

    // Foreign receivers come first, our own addresses last; trailing line breaks are trimmed.
    private static String prepareReceiversString(List<String> txReceivers)
    {
        // Foreign receivers collect here; ours go into a separate string that is appended
        // afterwards.
        String receiversString = "";

        String ourReceiversString = "";
        for(String receiver : txReceivers)
        {
            // Empty address entries are skipped, so they add no blank lines.
            if(!receiver.equals(""))
            {
                if(WalletHelperFactory.getWalletHelper().isOurAddress(receiver))
                {
                    ourReceiversString += ( receiver + "\n\n" );
                }
                else
                {
                    receiversString += ( receiver + "\n\n" );
                }
            }
        }

        receiversString += ourReceiversString;

        // Trims every trailing newline. For receivers ["a", "", "b"] where only "b" is ours,
        // "a\n\n" plus "b\n\n" becomes "a\n\nb"; an empty list returns "".
        while ((receiversString.length() > 0) && (receiversString.charAt(receiversString.length() - 1) == '\n'))
        {
            receiversString = receiversString.substring(0, receiversString.length() - 1);
        }

        return receiversString;
    }

    private void initTransactionDetails()
    {
        initTransactionSizeViews();
        initFeeViews();

        // The sending amount excludes the fee. For example, an amount of 150000 and a fee of 10000
        // satoshi give 140000 satoshi, which is then converted to BTC.
        long sendingBTCAmountLong = transaction.getAmount() - transaction.getFee();
        BigDecimal btcSendingAmount = Info.convertSatoshiAmount(sendingBTCAmountLong);
        initSendingAmount(btcSendingAmount);
    }

    private void initTransactionSizeViews()
    {
        TextView txSizeTextView = (TextView) findViewById(R.id.tx_size_view);

        if(txSizeTextView != null)
        {
            // For example, txSize 250 shows "250" followed by the bytes label, while 0 shows an
            // empty string.
            txSizeTextView.setText(txSize != 0 ? String.valueOf(txSize) + " " + getString(R.string.bytesSB) : "");
        }
    }

    private void initFeeViews()
    {
        View feeCard = findViewById(R.id.fee_card);

        // The fee card appears only for sent transactions; for received ones it is hidden and the
        // fee texts are left untouched.
        if (transaction.isSent())
        {
            if (feeCard != null)
            {
                feeCard.setVisibility(View.VISIBLE);
            }

            long feeSatoshi = transaction.getFee();

            initFeeText(feeSatoshi);
            initFeePerByteText(feeSatoshi);

        }
        else
        {
            if (feeCard != null)
            {
                feeCard.setVisibility(View.GONE);
            }
        }
    }

    private void initFeeText(long feeSatoshi)
    {
        TextView feeTextView = (TextView) findViewById(R.id.fee_view);
        if (feeTextView != null)
        {
            // This formatted string is parsed back by the BigDecimal constructor, so it must be a
            // plain decimal number, or the constructor throws NumberFormatException.
            String feeString = Info.convertSatoshiAmountIntoFormattedString(feeSatoshi);
            BigDecimal feeFiatAnalog = convertToFiat(new BigDecimal(feeString));
            String feeFiatAnalogString = Info.formatCurrencyAmount(feeFiatAnalog, fiatCurrency);

            String feeText = feeString + " " +
                    MyCurrency.BTC.toString() + " (" +
                    feeFiatAnalogString + " " +
                    fiatCurrency.name() + ")";

            feeTextView.setText(feeText);
        }
    }

    private void initFeePerByteText(long feeSatoshi)
    {
        TextView feePerByteTextView = (TextView) findViewById(R.id.tx_fee_per_byte_view);

        if (feePerByteTextView != null)
        {
            // This is computed even when txSize is 0. The double division then gives Infinity, or
            // NaN for a zero fee, but that text is discarded below.
            String feePerByteText = obtainFeePerByteString(feeSatoshi, txSize) +
                    " " + getString(R.string.satoshi_per_byte);

            // As the size label, the rate stays blank without a size.
            feePerByteTextView.setText(txSize != 0 ? feePerByteText : "");
        }
    }

    private static String obtainFeePerByteString(long feeSatoshi, int txSizeBytes)
    {
        // Dividing by a double keeps the fraction. For example, 10000 satoshi over 250 bytes gives
        // 40.0, which Info.formatAmount then formats.
        return Info.formatAmount(feeSatoshi/((double)txSizeBytes), 2, 0);
    }

    private void initSendingAmount(BigDecimal btcSendingAmount)
    {
        TextView sendingAmountTextView = (TextView) findViewById(R.id.sending_amount_view);
        if(sendingAmountTextView != null)
        {
            BigDecimal fiatSendingAmount = convertToFiat(btcSendingAmount);

            String btcSendingAmountString = Info.formatCurrencyAmount(btcSendingAmount, MyCurrency.BTC);
            String fiatSendingAmountString = Info.formatCurrencyAmount(fiatSendingAmount, fiatCurrency);

            String amountString = btcSendingAmountString + " " + MyCurrency.BTC.name() +
                    " (" +
                    fiatSendingAmountString + " " + fiatCurrency.name() +
                    ")";

            sendingAmountTextView.setText(amountString);
        }
    }

    /**
     * Depends on initActionbar having called setSupportActionBar first; otherwise no action bar
     * exists and the Up arrow is never enabled.
     */
    public void initBackButton()
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initPushTxFAB()
    {
        FloatingActionButton pushTxFAB = (FloatingActionButton) findViewById(R.id.push_tx_fab);

        if(pushTxFAB != null)
        {
            pushTxFAB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns the same intent that started this screen, so the caller gets the
                    // original transaction extras back along with RESULT_OK.
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
            });
        }
    }

    /**
     * Uses the same bank choice as initActionbar, so the fee and sending amount match the
     * toolbar's fiat figure.
     */
    private BigDecimal convertToFiat(BigDecimal btcAmount)
    {
        BigDecimal fiatAnalogue;

        if (bankIsMain)
        {
            fiatAnalogue = CurrencyConverter.convertMainBankMoney(MyCurrency.BTC, fiatCurrency, btcAmount);
        }
        else
        {
            fiatAnalogue = CurrencyConverter.convertOtherBankMoney(MyCurrency.BTC, fiatCurrency, btcAmount);
        }

        return fiatAnalogue;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId())
        {
            // The Up arrow enabled in initBackButton closes the screen without setting a result,
            // unlike the push button.
            case android.R.id.home:
            {
                finish();
                result = true;
                break;
            }
            default:
            {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }
}
