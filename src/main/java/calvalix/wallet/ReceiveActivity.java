/*
 * Receive screen where the user types an amount in either the saved fiat currency or BTC, and
 * which shows the address together with a QR invoice for that amount in BTC. Each text change or
 * currency swap updates curAmount, shows the converted value and redraws the address line and the
 * QR. QR bitmaps are built on a background AsyncTask, and any earlier task is cancelled first. The
 * menu copies or shares an invoice built from the same address and BTC amount, or switches to a
 * fresh address.
 */
package calvalix.wallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;

import calvalix.wallet.logic.CurrencyConverter;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.LayoutUtils;
import calvalix.wallet.logic.Qr;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.models.Invoice;
import calvalix.wallet.logic.models.MyCurrency;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReceiveActivity extends QrSharingActivity {
    /**
     * curAmount holds the typed number in curMainCurrency; curAlternativeCurrency is the other
     * side, shown as converted helper text.
     */
    private MyCurrency curMainCurrency;
    private MyCurrency curAlternativeCurrency;
    private BigDecimal curAmount;
    private EditText amountEditText;
    private TextView amountCurrencyTextView;
    private LinearLayout extendedHittingArea;
    private Button amountCurrencyButton;
    private TextView addressTextView;
    private ImageView qrCodeView;
    private Bitmap qrBitmap;
    /**
     * Latest QR job, kept so the next redraw can cancel it.
     */
    private AsyncTask<Void, Void, Bitmap> drawingQrTask;
    private int maxQrSize;

    public ReceiveActivity(){
        // Starts with fiat as the typing currency, BTC as the alternative and an amount of zero.
        this.curMainCurrency = SharedPrefHelper.getInstance().getCurrentFiatCurrency();
        this.curAlternativeCurrency = MyCurrency.BTC;
        this.curAmount = BigDecimal.ZERO;
    }

    private void initAmountTextEdit() {
        amountEditText = (EditText) findViewById(R.id.amount_text_edittext);
        amountCurrencyTextView = (TextView)findViewById(R.id.amount_currency);
        extendedHittingArea = (LinearLayout) findViewById(R.id.amount_extended_hitting_area);
        amountCurrencyButton = (Button) findViewById(R.id.amount_currency_button);

        refreshCurCurrencyRepresentation();

        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Text that is not a number, such as an empty field or a lone ".", counts as
                    // zero.
                    curAmount = new BigDecimal(s.toString());
                } catch (Exception e) {
                    curAmount = BigDecimal.ZERO;
                }
                refreshAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text longer than 16 characters is cut to its first 8 characters for BTC or 12
                // otherwise; setText runs the watcher again, which then parses the shorter text.
                if (amountEditText.getText().toString().length() > 16) {
                    if (curMainCurrency == MyCurrency.BTC) {
                        amountEditText.setText(amountEditText.getText().toString().substring(0, 8));
                    } else {
                        amountEditText.setText(amountEditText.getText().toString().substring(0, 12));
                    }
                }
            }
        });

        initAmountFilter();

        amountCurrencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapCurrencies();
            }
        });
        extendedHittingArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapCurrencies();
            }
        });
    }

    private void initAmountFilter() {
        if (curMainCurrency == MyCurrency.BTC) {
            // BTC allows more decimals than fiat; the filter turns each count into a pattern limit
            // one lower.
            amountEditText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(8, 8)});
        } else {
            amountEditText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(12, 2)});
        }
    }

    private void refreshCurCurrencyRepresentation() {
        amountCurrencyButton.setText(curMainCurrency.name());
        initAmountFilter();
    }

    public void initQrHolder() {
        maxQrSize = LayoutUtils.calculateMaxQrCodeSize(ReceiveActivity.this);
        View qrHolder = findViewById(R.id.receive_qr_image_holder);
        // The holder is 10% taller than the QR, e.g. a size of 300 gives 330.
        qrHolder.getLayoutParams().height = (int)(maxQrSize * 1.1);
        qrCodeView = (ImageView) findViewById(R.id.receive_qr_image);
        qrCodeView.getLayoutParams().width = maxQrSize;
        qrCodeView.getLayoutParams().height = maxQrSize;
        // Writes to addressTextView, which onCreate finds before calling this, and uses the zero
        // starting amount.
        redrawWithAddress(currentReceiveAddress.toString());
    }

    /**
     * curAmount is kept as typed, not converted, so after a swap the same number is read in the
     * new main currency; the input filter switches as well.
     */
    private void swapCurrencies() {
        MyCurrency temp = curMainCurrency;
        curMainCurrency = curAlternativeCurrency;
        curAlternativeCurrency = temp;
        refreshCurCurrencyRepresentation();
        amountCurrencyButton.setText(curMainCurrency.name());
        refreshAmount();
    }

    private BigDecimal getCurrentAmountInBtc() {
        return curMainCurrency == MyCurrency.BTC
                ? curAmount
                : CurrencyConverter.convertMainBankMoney(curMainCurrency, MyCurrency.BTC, curAmount);
    }

    private void refreshAmount() {
        // Both the helper and the label show the amount converted into the alternative currency,
        // and the QR is then rebuilt for the new amount.
        BigDecimal alternativeAmount = CurrencyConverter.convertMainBankMoney(curMainCurrency, curAlternativeCurrency, curAmount);
        String alternativeAmountStr = Info.formatCurrencyAmount(alternativeAmount, curAlternativeCurrency);
        alternativeAmountStr += (" " + curAlternativeCurrency.name());
        amountEditText.setHelper(alternativeAmountStr);
        amountCurrencyTextView.setText(alternativeAmountStr);
        redrawWithAddress(currentReceiveAddress.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);
        initBackButton();
        addressTextView = (TextView) findViewById(R.id.addressTextView);
        // Must run after addressTextView is found; it comes before the amount field is set up
        // because its redraw touches only the address text and the QR.
        initQrHolder();
        initAmountTextEdit();
    }

    public void initBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_receive, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.receive_copy_to_clipboard: {
                Invoice invoice = buildInvoiceFromUIFields();
                copyInvoiceToClipboard(invoice.toString());
                break;
            }
            case R.id.receive_share_address: {
                Invoice invoice = buildInvoiceFromUIFields();
                startInvoiceSharingIntent(invoice);
                break;
            }
            case R.id.receive_show_fresh_address: {
                showFreshAddress();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void copyInvoiceToClipboard(String invoice) {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("invoice", invoice);
        clipboard.setPrimaryClip(clip);
        Toast toast = Toast.makeText(this, R.string.successfully_copied_to_clipboard, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    protected void redrawWithAddress(String addressString) {
        // The text always shows the BTC amount, even while the user types in fiat.
        addressTextView.setText(String.format("%s\n%s %s", addressString,
                Info.formatCurrencyAmount(getCurrentAmountInBtc(), MyCurrency.BTC),
                MyCurrency.BTC.name()));
        drawQr(addressString, getCurrentAmountInBtc());
    }

    private void drawQr(final String address, final BigDecimal amount) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stale QR never
        // replaces a newer one while the user types.
        if(drawingQrTask != null) {
            drawingQrTask.cancel(true);
        }

        drawingQrTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                hideQrCode();
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                String qrString = buildInvoiceString(address, amount);
                // Runs off the main thread; the task itself is passed to Qr.bitmap.
                return Qr.bitmap(qrString, maxQrSize, this);
            }

            @Override
            protected void onPostExecute(Bitmap qrBitmap) {
                super.onPostExecute(qrBitmap);
                // A null bitmap leaves the QR hidden, as onPreExecute left it.
                if(qrBitmap != null) {
                    ReceiveActivity.this.qrBitmap = qrBitmap;
                    qrCodeView.setImageBitmap(ReceiveActivity.this.qrBitmap);
                    showQrCode();
                }
            }
        };
        // The thread pool runs jobs side by side instead of queuing them one after another on the
        // default serial executor.
        drawingQrTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void hideQrCode() {
        qrCodeView.setVisibility(View.GONE);
    }

    private void showQrCode() {
        qrCodeView.setVisibility(View.VISIBLE);
        int cx = maxQrSize / 2;
        int cy = maxQrSize / 2;
        // The final radius is the full diagonal, e.g. about 424 for a size of 300, well past the
        // roughly 212 needed from the centre, so the reveal ends with the whole image shown.
        float finalRadius = (float) Math.hypot(maxQrSize, maxQrSize);
        SupportAnimator anim = ViewAnimationUtils.createCircularReveal(qrCodeView, cx, cy, 0, finalRadius);
        anim.setDuration(500L);
        anim.start();
    }

    protected Invoice buildInvoiceFromUIFields() {
        // Uses the BTC amount, so copy and share match what the QR encodes.
        return new Invoice(currentReceiveAddress.toString(), getCurrentAmountInBtc());
    }

    protected static String buildInvoiceString(String address, BigDecimal currentAmount) {
        Invoice invoice = new Invoice(address, currentAmount);
        return invoice.toString();
    }

    private class DecimalDigitsInputFilter implements InputFilter {
        private Pattern mPattern;
        public DecimalDigitsInputFilter(int digitsBeforeComa, int digitsAfterComa) {
            // For (12, 2) the pattern allows up to 11 integer digits and at most one digit after
            // the dot, plus an empty string or a lone dot, so "5.1" matches but "5.12" does not;
            // for (8, 8) the limits are 7 and 7.
            String decimalRegex = "[0-9]{0," + (digitsBeforeComa - 1) + "}+((\\.[0-9]{0," + (digitsAfterComa - 1) + "})?)||(\\.)?";
            mPattern = Pattern.compile(decimalRegex);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Checks the text as it stood before this edit (dest), not the result; returning ""
            // drops the inserted text, while null keeps the edit unchanged.
            Matcher matcher = mPattern.matcher(dest);
            if (!matcher.matches())
                return "";
            return null;
        }
    }
}
