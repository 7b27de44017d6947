/*
 * Shows the current receive address as text and as a QR code, and offers copy, share and refresh
 * from the options menu. currentReceiveAddress comes from the base class. redrawWithAddress,
 * overridden here, sets the text and starts drawQr, which renders the bitmap off the main thread
 * at a size fitted to the screen and reveals it with a circular animation.
 */
package calvalix.wallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import calvalix.wallet.logic.LayoutUtils;
import calvalix.wallet.logic.Qr;
import calvalix.wallet.logic.models.Invoice;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

public class MyAddressActivity extends QrSharingActivity {
    private ImageView qrCodeView;
    private Bitmap qrBitmap;
    private AsyncTask<Void, Void, Bitmap> drawingQrTask;
    private TextView addressTextView;
    private int maxQrSize;
    private int clicksAmount = 0;
    private long mLastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address);

        addressTextView = (TextView) findViewById(R.id.addressTextView);
        initQrHolder();

        initBackButton();
    }

    public void initQrHolder() {
        maxQrSize = LayoutUtils.calculateMaxQrCodeSize(this);

        View qrCodeHolder = findViewById(R.id.qrCodeHolderFrame);
        // The holder is 10% taller than the code; for example, 600 px gives 660 px after the int
        // cast.
        qrCodeHolder.getLayoutParams().height = (int) (maxQrSize * 1.1);

        qrCodeView = (ImageView) findViewById(R.id.qrCodeImageView);
        qrCodeView.getLayoutParams().width = maxQrSize;
        qrCodeView.getLayoutParams().height = maxQrSize;

        qrCodeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentClickTime = SystemClock.elapsedRealtime();
                // A tap less than 20 ms after the previous one raises the count; any slower tap
                // resets it to 0, and reaching 8 wraps to 0. For example, taps 10 ms apart show 1
                // through 7, then 0.
                if (currentClickTime - mLastClickTime < 20) {
                    clicksAmount++;
                } else {
                    clicksAmount = 0;
                }
                if (clicksAmount == 8) {
                    clicksAmount = 0;
                }
                Toast.makeText(MyAddressActivity.this, "" + clicksAmount, Toast.LENGTH_LONG).show();

                mLastClickTime = currentClickTime;
            }
        });

        redrawWithAddress(currentReceiveAddress.toString());
    }

    public void initBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_address_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.copyToClipboard:
                copyAddressToClipboard();
                break;
            case R.id.shareQrMenuItem:
                Invoice invoice = new Invoice(currentReceiveAddress);
                startInvoiceSharingIntent(invoice);
                break;
            case R.id.refreshAddressMenuItem:
                showFreshAddress();
                break;
        }
        // Every item, handled or not, is still passed to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void redrawWithAddress(String address) {
        addressTextView.setText(address);
        drawQr(address);
    }

    private void drawQr(String address){
        // A fresh address may come before the previous code is drawn: that drawing is cancelled.
        if (drawingQrTask != null) {
            // cancel(true) also interrupts the worker, and a cancelled AsyncTask skips
            // onPostExecute, so an old bitmap cannot replace a newer one.
            drawingQrTask.cancel(true);
        }
        // The thread pool executor lets this run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        drawingQrTask = new AsyncTask<Void, Void, Bitmap>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                hideQrCode();
            }

            @Override
            protected Bitmap doInBackground(Void[] objects) {
                return Qr.bitmap(address, maxQrSize, this);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // A null bitmap leaves the view hidden, as onPreExecute left it.
                if (bitmap != null) {
                    qrBitmap = bitmap;
                    qrCodeView.setImageBitmap(qrBitmap);
                    showQrCode();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void hideQrCode(){
        qrCodeView.setVisibility(View.GONE);
    }

    private void showQrCode(){
        qrCodeView.setVisibility(View.VISIBLE);
        int cx = maxQrSize / 2;
        int cy = maxQrSize / 2;
        // The reveal grows from radius 0 at the centre to size × √2; 600 gives about 848.5, beyond
        // the corner distance of about 424, so the whole code ends up showing.
        float finalRadius = (float) Math.hypot(maxQrSize, maxQrSize);

        SupportAnimator circularRevealAnimator = ViewAnimationUtils.createCircularReveal(qrCodeView, cx, cy, 0, finalRadius);
        circularRevealAnimator.setDuration(500);
        circularRevealAnimator.start();
    }

    private void copyAddressToClipboard() {

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies the address that is current at the time of the tap, under the label "address".
        ClipData clip = ClipData.newPlainText("address", currentReceiveAddress.toString());
        clipboard.setPrimaryClip(clip);

        Toast toast = Toast.makeText(this, R.string.ma_addressCopiedToClipboard, Toast.LENGTH_LONG);
        toast.show();
    }
}
