/*
 * Shows a bank payment form, passed in through the intent, inside a WebView and records a matching
 * pending BTC exchange. onCreate reads the form HTML and a UAH amount and pulls the order value
 * out of the form. If no order value is found, it closes at once. Otherwise it sets up the action
 * bar, loads the form behind a loading spinner and stores a virtual wallet transaction keyed by
 * that order ID. While the user navigates, the WebView client remembers each URL so the menu can
 * copy it, and it closes the activity when a URL matches one of the end-of-flow markers.
 */
package calvalix.wallet;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import calvalix.wallet.logic.CurrencyConverter;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.TransactionsStorage;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.WalletTx;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrivatWebViewActivity extends AppCompatActivity {
    private Info info;
    private WebView webView = null;
    /**
     * Last URL the WebView client was asked to load; this is what the copy menu item puts on the
     * clipboard.
     */
    private String privatbankUrl = "";
    private String privatbankFormString;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privat_web_view);
        info = Info.getInstance();

        Bundle bundle = getIntent().getExtras();
        privatbankFormString = bundle.getString("privatbank_form");
        String uahAmountString = bundle.getString("UAH_amount");

        // new BigDecimal throws NumberFormatException on a non-numeric string, and this parse
        // happens before the order check below, so the UAH_amount extra must be a decimal string.
        BigDecimal UAHAmount = new BigDecimal(uahAmountString);

        String operationId = parseOperationId(privatbankFormString);

        // Without an order value the exchange cannot be keyed, so the activity closes without
        // loading the page or saving anything.
        if(operationId == null) {
            finish();
        } else {
            initActionBar();
            initWebView(privatbankFormString);
            // Runs right after the WebView starts loading; the saved record does not depend on the
            // page having finished.
            constructAndSaveExchange(UAHAmount, operationId);

            Toast.makeText(getBaseContext(), R.string.receiver_address_for_web_view, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_privat_web_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like back; both handled items still fall through to the
            // superclass call.
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.copy_url_to_clipboard: {
                copyURLToClipboard();

                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void copyURLToClipboard() {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("privatbank_form", privatbankUrl);
        clipboard.setPrimaryClip(clip);
        Toast toast = Toast.makeText(this, R.string.successfully_copied_to_clipboard, Toast.LENGTH_LONG);
        toast.show();
    }

    private String parseOperationId(String webViewText) {
        // The lazy (.+?) stops at the first closing quote, e.g. name="order" value="A1" yields A1;
        // the result of find() is ignored, so with no match group(1) throws IllegalStateException,
        // which is caught and the method returns null.
        Pattern pattern = Pattern.compile("name=\"order\" value=\"(.+?)\"");
        Matcher matcher = pattern.matcher(webViewText);
        matcher.find();
        String operationID = null;
        try {
            operationID = matcher.group(1);
        } catch (IllegalStateException e) {
            // no match found
        }

        return operationID;
    }

    private void initWebView(String webViewText) {
        webView = (WebView) findViewById(R.id.web_view);
        if (webView != null) {
            webView.getSettings().setDomStorageEnabled(true);
            // JavaScript and DOM storage are enabled for the bank pages, which load in this same
            // WebView.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true means the WebView never navigates on its own: a URL
                    // containing any of the three markers hides the view and closes the activity,
                    // and any other URL is recorded for the copy menu and then loaded explicitly.
                    if(url.contains("after_exchange") || url.contains("intent://wallet") || url.contains("success.php")) {
                        view.setVisibility (View.GONE);
                        finish();
                    } else {
                        privatbankUrl = url;
                        view.loadUrl(url);
                    }

                    return true;
                }
            });

            // Loading spinner: four circles in a 100px box centred on the page, each cycling
            // through the corners of a square with staggered delays; it is prepended to the form
            // markup.
            String beautifierHead = "<div class=\"load\">\n" +
                    "  <hr/><hr/><hr/><hr/>\n" +
                    "</div>\n" +
                    "\n" +
                    "<style>body{background:#ECF0F1}\n" +
                    "\n" +
                    ".load{position:absolute;top:50%;left:50%;transform:translate(-50%, -50%);\n" +
                    "  /*change these sizes to fit into your project*/\n" +
                    "  width:100px;\n" +
                    "  height:100px;\n" +
                    "}\n" +
                    ".load hr{border:0;margin:0;width:40%;height:40%;position:absolute;border-radius:50%;animation:spin 2s ease infinite}\n" +
                    "\n" +
                    ".load :first-child{background:#19A68C;animation-delay:-1.5s}\n" +
                    ".load :nth-child(2){background:#F63D3A;animation-delay:-1s}\n" +
                    ".load :nth-child(3){background:#FDA543;animation-delay:-0.5s}\n" +
                    ".load :last-child{background:#193B48}\n" +
                    "\n" +
                    "@keyframes spin{\n" +
                    "  0%,100%{transform:translate(0)}\n" +
                    "  25%{transform:translate(160%)}\n" +
                    "  50%{transform:translate(160%, 160%)}\n" +
                    "  75%{transform:translate(0, 160%)}\n" +
                    "}</style>";

            // The spinner markup and the form are rendered as one inline HTML document, with the
            // spinner first.
            webView.loadData(beautifierHead + webViewText, "text/html; charset=UTF-8", "UTF-8");
        }
    }

    private void constructAndSaveExchange(BigDecimal UAH_amount, String operationId) {
        // check to make sure we do not duplicate exchange
        TransactionsStorage txStorage = TransactionsStorage.getInstance();
        // An operation ID already stored among the virtual transactions means this form was
        // recorded before, e.g. when the activity is opened again with the same form, so nothing
        // new is added.
        for (WalletTx tx: txStorage.getVirtualTransactions()) {
            if (tx.getOperationID().equals(operationId)) {
                return;
            }
        }

        BigDecimal targetCurrencyMoneyBigDecimal = CurrencyConverter.convertPrivatMoneyLikeBuying(MyCurrency.UAH, MyCurrency.BTC, UAH_amount);
        // MathContext(8) keeps 8 significant digits with HALF_UP, e.g. a product of 12345678.9
        // becomes 12345679; longValue then drops any fraction that remains.
        BigDecimal targetCurrencyInSatoshis = targetCurrencyMoneyBigDecimal.multiply(Info.SATOSHI_BIG_DECIMAL, new MathContext(8, RoundingMode.HALF_UP));
        long targetCurrencyMoneyLong = targetCurrencyInSatoshis.longValue();

        SharedPrefHelper sPrefHelper = SharedPrefHelper.getInstance();
        // The receiver is whatever temporary exchange address was last saved in preferences.
        String receiverAddressString = sPrefHelper.getLastTempExchangeReceiverAddress();

        // Stored as a virtual transaction with the current date and the operation ID, which is the
        // field the duplicate check above compares.
        WalletTx exchange = new WalletTx(
                new Date(),
                receiverAddressString,
                Info.CARD,
                targetCurrencyMoneyLong,
                -1L,
                WalletTx.VIRTUAL_TRANSACTION_HEIGHT,
                null,
                operationId);

        txStorage.addTransaction(exchange);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.ActionBarTransactionDetails));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
