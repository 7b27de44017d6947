/*
 * Shows one wallet address: its text and QR code, its BTC balance with a fiat equivalent, and a
 * bottom sheet listing its transactions. The address data arrives as Gson JSON in the launching
 * intent and is kept in addressInfoItem, whose balance is replaced in place when a balance
 * download finishes. While the screen is resumed, three listeners are registered with the shared
 * downloading manager; each hops to the main thread through a Handler and redraws the balance, the
 * fiat amount or the history. Eight quick taps on the QR code lead, after a confirmation, to a
 * dialog showing the address's private key in two formats.
 */
package calvalix.wallet.addresses_activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import calvalix.wallet.HistoryAdapter;
import calvalix.wallet.QrSharingActivity;
import calvalix.wallet.R;
import calvalix.wallet.TransactionInfoActivity;
import calvalix.wallet.logic.CurrencyConverter;
import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.LayoutUtils;
import calvalix.wallet.logic.MyLogging;
import calvalix.wallet.logic.Qr;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.models.Invoice;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.WalletTx;
import calvalix.wallet.ui.behavior.AnchorBottomSheetBehavior;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.math.BigDecimal;
import java.util.List;

import org.bitcoinj.core.Address;

public class AddressDetailsActivity extends QrSharingActivity {


    /**
     * Controls the transaction history sheet; its current state also decides what the back button
     * does.
     */
    private AnchorBottomSheetBehavior mBottomSheetBehavior;
    /**
     * Deserialized from the intent in onCreate; after each balance download its balance is
     * replaced, and redrawBalance reads it from here.
     */
    private AddressInfoItem addressInfoItem;
    private Address address;

    private TextView addressTextView;
    private TextView addressBalanceBTCTextView;

    /**
     * Tap counter for the key reveal: the uptime of the last QR tap, and the length of the current
     * run of taps, each within 800 ms of the one before.
     */
    private long lastClickTime;
    private int clicksQuantity = 1;

    /**
     * Built in onCreate and registered only between onResume and onPause; the same instances must
     * be passed back when unsubscribing.
     */
    private Runnable balanceDownloadListener;
    private Runnable ratesDownloadListener;
    private Runnable transactionsDownloadListener;
    private Button transactionsBtn;

    /**
     * Overlay above the main content; it fades with the sheet's slide offset and closes the sheet
     * when tapped.
     */
    private View bottomSheetMainContentHider;

    private RecyclerView historyListView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exported_address_details);

        addressTextView = (TextView) findViewById(R.id.address);
        addressBalanceBTCTextView = (TextView) findViewById(R.id.address_balance_btc);
        transactionsBtn = (Button) findViewById(R.id.show_transaction_history);


        // Order matters: initAddressFromIntent must run before the QR, balance and button setup,
        // which all read address or addressInfoItem. initBottomSheet creates the adapter that
        // refreshTransactionHistoryFromLocal fills.
        initToolbar();
        initBottomSheet();
        initAddressFromIntent();
        initQrHolder();

        redrawBalance();
        initBackButton();

        initTransactionsButton();
        refreshTransactionHistoryFromLocal();

        // Listeners are only built here; onResume registers them.
        initDownloadingListeners();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initBottomSheet() {
        View bottomSheet = findViewById(R.id.transaction_bottom_sheet);
        mBottomSheetBehavior = AnchorBottomSheetBehavior.from(bottomSheet);
        mBottomSheetBehavior.addBottomSheetCallback(new AnchorBottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The overlay becomes visible when the sheet settles toward a new state and goes
                // away only once the sheet is hidden, so it stays up while the sheet is open.
                switch (newState) {
                    case AnchorBottomSheetBehavior.STATE_SETTLING:
                        showBottomSheetSupportViews();
                        break;

                    case AnchorBottomSheetBehavior.STATE_HIDDEN:
                        hideBottomSheetSupportViews();
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // The offset drives the opacity directly, so a sheet at offset 0.5 dims the
                // overlay to half and one at 1 makes it opaque.
                bottomSheetMainContentHider.setAlpha(slideOffset);
            }
        });

        bottomSheetMainContentHider = findViewById(R.id.bottom_sheet_main_content_hider);
        bottomSheetMainContentHider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBottomSheet();
            }
        });


        initHistoryList();
    }

    private void initHistoryList() {
        historyListView = (RecyclerView) findViewById(R.id.history_txs_list);
        historyListView.setLayoutManager(new LinearLayoutManager(this));

        // One adapter lives for the whole activity; drawTransactionHistory swaps its data instead
        // of creating a new adapter.
        HistoryAdapter adapter = new HistoryAdapter();
        adapter.setOnItemClickListener(new HistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, WalletTx exchange) {
                Intent intent = new Intent(AddressDetailsActivity.this, TransactionInfoActivity.class);
                // The tapped transaction travels as Gson JSON under this extra key, which
                // TransactionInfoActivity has to read back.
                intent.putExtra("calvalix.wallet.transaction", new Gson().toJson(exchange));
                startActivity(intent);
            }
        });

        historyListView.setAdapter(adapter);
    }

    private void initTransactionsButton() {
        // Starts from the count carried in the intent data; refreshTransactionHistoryFromLocal
        // then overwrites the label with the locally loaded count.
        redrawTransactionsBtn(addressInfoItem.getTxQuantity());

        transactionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheet();
            }
        });
    }


    private void initAddressFromIntent() {
        Gson gson = new Gson();
        // The launcher must put an AddressInfoItem as JSON under this key, because every later
        // setup step reads addressInfoItem or address.
        String addressString = getIntent().getStringExtra("address_details");
        addressInfoItem = gson.fromJson(addressString, AddressInfoItem.class);
        address = addressInfoItem.getAddress();
    }

    private int maxQrSize;
    private ImageView qrCodeView;
    private Bitmap qrBitmap;

    private void initQrHolder() {
        maxQrSize = LayoutUtils.calculateMaxQrCodeSize(this);

        View qrCodeHolder = findViewById(R.id.qr_holder_layout);
        // The holder is 10% taller than the QR square, so a 400 px code gets a 440 px holder.
        qrCodeHolder.getLayoutParams().height = (int) (maxQrSize * 1.1);

        qrCodeView = (ImageView) findViewById(R.id.qr);
        qrCodeView.getLayoutParams().width = maxQrSize;
        qrCodeView.getLayoutParams().height = maxQrSize;


        showPrivateKeyAfterSomeClicks();

        // The QR encodes the plain address string and is drawn asynchronously.
        redrawWithAddress(address.toString());

    }

    private void showPrivateKeyAfterSomeClicks() {
        qrCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentClick = SystemClock.uptimeMillis();
                // Taps closer than 800 ms extend the run; a longer gap restarts it at 1. Trace:
                // the first tap starts at 1, and taps 2 to 8, each within 800 ms of the previous,
                // raise it to 8. The toast fires at 5 saying 3 remain, and at 8 the confirmation
                // opens and the count resets.
                if (currentClick - lastClickTime < 800) {
                    clicksQuantity++;

                    if (clicksQuantity == 5) {
                        Toast.makeText(AddressDetailsActivity.this, "Left 3 clicks to show private key", Toast.LENGTH_SHORT).show();

                    } else if (clicksQuantity == 8) {
                        askToShowPrivateKeyDialog();
                        clicksQuantity = 1;
                    }
                } else {
                    clicksQuantity = 1;
                }
                // Updated on every tap, so the 800 ms limit is measured between consecutive taps,
                // not from the first tap.
                lastClickTime = currentClick;

                MyLogging.getInstance().logE(this, "Clicks==>" + clicksQuantity);
            }
        });
    }


    private void askToShowPrivateKeyDialog() {
        View dialogView;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.ask_to_show_private_key_dialog, null);


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Not cancelable, so only OK or Cancel closes it, and only OK goes on to the keys.
        alertDialog.setCancelable(false);

        alertDialog.setMessage(getString(R.string.ask_to_show_private_key));

        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showPrivateKeysDialog();
            }
        });

        alertDialog.setNegativeButton(android.R.string.cancel, null);

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    private void showPrivateKeysDialog() {
        AlertDialog.Builder keyDialog = new AlertDialog.Builder(this);
        View dialogView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_export_private_key_dialog, null);

        TextView base58Key = (TextView) dialogView.findViewById(R.id.base58_key);
        TextView wifKey = (TextView) dialogView.findViewById(R.id.wif_key);

        // Both key formats come from the wallet helper for this address; the dialog only displays
        // them.
        String base58PrivateKey = WalletHelperFactory.getWalletHelper().getBase58PrivateKey(address);
        String wifPrivateKey = WalletHelperFactory.getWalletHelper().getWIFPrivateKey(address);

        base58Key.setText(base58PrivateKey);
        wifKey.setText(wifPrivateKey);

        keyDialog.setView(dialogView);
        keyDialog.setPositiveButton(android.R.string.ok, null);
        keyDialog.show();
    }


    private void initDownloadingListeners() {

        // Created on the main thread in onCreate, so posts from the download callbacks run on the
        // main thread, where views can be touched, whatever thread the manager calls from.
        final Handler handler = new Handler();

        balanceDownloadListener = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads the balance from the wallet before redrawing, unlike the rates
                        // listener, which only recomputes the fiat text.
                        redrawBalanceFromLocalStorage();
                    }
                });
            }
        };


        ratesDownloadListener = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The stored balance is reused; only its fiat conversion depends on the
                        // new rates.
                        redrawBalance();
                    }
                });
            }
        };


        transactionsDownloadListener = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshTransactionHistoryFromLocal();
                    }
                });
            }
        };
    }


    public void initBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void redrawBalance() {

        MyCurrency fiatCurrency = SharedPrefHelper.getInstance().getCurrentFiatCurrency();

        String balanceText = getString(R.string.balance) + ": ";

        // Uses compareTo rather than equals, because BigDecimal.equals also compares scale and
        // would treat 0.00 as nonzero.
        if (addressInfoItem.getBalance().compareTo(BigDecimal.ZERO) == 0) {
            balanceText += getString(R.string.balance_zero);
        } else {
            balanceText += addressInfoItem.getBalance();
        }

        BigDecimal fiatAmount = CurrencyConverter.convertMainBankMoney(MyCurrency.BTC, fiatCurrency, addressInfoItem.getBalance());
        String fiatFormattedAmount = Info.formatCurrencyAmount(fiatAmount, fiatCurrency);

        // The text reads '<balance label>: <amount> <BTC> (<fiat amount> <fiat>)', where the two
        // currency labels come from each MyCurrency's toString.
        balanceText += " " + MyCurrency.BTC.toString() + String.format(" (%s %s)", fiatFormattedAmount, fiatCurrency.toString());

        addressBalanceBTCTextView.setText(balanceText);
    }


    private void redrawBalanceFromLocalStorage() {

        // The wallet lookup runs off the main thread; onPostExecute then redraws on the main
        // thread with the updated item.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                addressInfoItem.setBalance(WalletHelperFactory.getWalletHelper().getBalanceForAddress(addressInfoItem.getAddress()));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                redrawBalance();
            }
        }.execute();
    }


    private void drawTransactionHistory(List<WalletTx> exchanges) {
        // A null list leaves the current rows in place.
        if (exchanges != null) {
            ((HistoryAdapter) historyListView.getAdapter()).setData(exchanges);
        }
    }

    private void refreshTransactionHistoryFromLocal() {
        // Runs on the calling thread, which is the main thread both from onCreate and through the
        // Handler.
        List<WalletTx> currentAddressExchanges = WalletHelperFactory.getWalletHelper().obtainAddressTransactions(addressInfoItem);

        // The button count now follows the local list, replacing the count that came in the
        // intent.
        redrawTransactionsBtn(currentAddressExchanges.size());
        drawTransactionHistory(currentAddressExchanges);
    }

    public void redrawTransactionsBtn(int transactionsCount) {
        // A zero count leaves the button untouched, keeping whatever visibility it already has.
        // For example, a count of 3 shows '<label> (3)'.
        if (transactionsCount > 0) {
            transactionsBtn.setVisibility(View.VISIBLE);
            transactionsBtn.setText(getString(R.string.transaction_history) + " (" + transactionsCount + ")");
        }
    }


    /**
     * Called from onResume and paired with unsubscribeDownloadingEvents in onPause, so the
     * listeners only fire while the screen is in the foreground.
     */
    private void subscribeForDownloadingEvents() {
        DownloadingListenersManager downloadingListenersManager = DownloadingListenersManager.getInstance();

        downloadingListenersManager.subscribeToBalanceChanges(balanceDownloadListener);
        downloadingListenersManager.subscribeToRatesChange(ratesDownloadListener);
        downloadingListenersManager.subscribeToTransactionsChanges(transactionsDownloadListener);
    }

    private void unsubscribeDownloadingEvents() {
        DownloadingListenersManager downloadingListenersManager = DownloadingListenersManager.getInstance();

        downloadingListenersManager.unsubscribeBalanceChangeListener(balanceDownloadListener);
        downloadingListenersManager.unsubscribeRatesChangeListener(ratesDownloadListener);
        downloadingListenersManager.unsubscribeTransactionsChangeListener(transactionsDownloadListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        subscribeForDownloadingEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();

        unsubscribeDownloadingEvents();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_exported_address_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, handled here or not, is also passed on to the superclass.
        switch (item.getItemId()) {
            case R.id.copy_address:
                copyAddressToClipboard();
                break;

            case R.id.share_address:
                // Sharing goes through QrSharingActivity with an invoice built from the address
                // alone.
                startInvoiceSharingIntent(new Invoice(address));
                break;

            case R.id.open_in_browser:
                // The address string fills the placeholder in the web_link_blockchain format
                // string.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.web_link_blockchain, address.toString()))));
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    private void showBottomSheet() {
        // Overlay visibility follows from the state callback, not from this call.
        mBottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_EXPANDED);
    }

    private void showBottomSheetSupportViews() {
        bottomSheetMainContentHider.setVisibility(View.VISIBLE);
    }

    private void hideBottomSheet() {
        mBottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_HIDDEN);
    }

    private void hideBottomSheetSupportViews() {
        bottomSheetMainContentHider.setVisibility(View.GONE);
    }


    @Override
    public void onBackPressed() {
        // Back closes the sheet from any state but hidden. Only a hidden sheet lets the
        // activity close.
        if (mBottomSheetBehavior.getState() != AnchorBottomSheetBehavior.STATE_HIDDEN) {
            hideBottomSheet();
        } else {
            super.onBackPressed();
        }
    }



    @Override
    protected void redrawWithAddress(String address) {
        addressTextView.setText(address);
        drawQr(address);
    }

    private void drawQr(final String address) {
        // Runs on the thread pool so QR generation does not queue behind tasks such as the balance
        // load, which uses execute() and therefore the default serial executor.
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Hidden first so the reveal starts from nothing; if generation returns null, the
                // view stays hidden.
                hideQrCode();
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                return Qr.bitmap(address, maxQrSize, this);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                if (bitmap != null) {
                    qrBitmap = bitmap;
                    qrCodeView.setImageBitmap(qrBitmap);
                    showQrCode();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void hideQrCode() {
        qrCodeView.setVisibility(View.GONE);
    }

    private void showQrCode() {
        qrCodeView.setVisibility(View.VISIBLE);

        int cx = (maxQrSize / 2);
        int cy = (maxQrSize / 2);

        // The reveal grows from the center to hypot(size, size). For a 400 px code that is about
        // 566 px, longer than the 283 px half-diagonal, so the whole square is covered when the
        // 500 ms animation ends.
        float finalRadius = (float) Math.hypot(maxQrSize, maxQrSize);

        SupportAnimator circularRevealAnimator = ViewAnimationUtils.createCircularReveal(qrCodeView, cx, cy, 0, finalRadius);
        circularRevealAnimator.setDuration(500);
        circularRevealAnimator.start();
    }

    private void copyAddressToClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The label is ClipData metadata only; the copied text is the bare address.
        ClipData clip = ClipData.newPlainText("address_details", address.toString());
        clipboardManager.setPrimaryClip(clip);

        Toast toast = Toast.makeText(this, R.string.address_has_been_copied, Toast.LENGTH_LONG);
        toast.show();
    }

}
