/*
 * Base activity for screens that show a receive address and share it as a QR image. onCreate
 * fetches the wallet's current receive address into a field that subclasses read. showFreshAddress
 * replaces that address and asks the subclass, through redrawWithAddress, to redraw. Sharing runs
 * from an invoice to plain and HTML request messages, then to a QR bitmap, a PNG in the app cache,
 * a content URI and finally a chooser intent.
 */
package calvalix.wallet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.models.Invoice;
import calvalix.wallet.logic.models.MyCurrency;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import org.bitcoinj.core.Address;

public abstract class QrSharingActivity extends HideableActivity {
    /**
     * Address shown and shared by subclasses; set in onCreate and replaced by showFreshAddress.
     */
    protected Address currentReceiveAddress;
    protected Info info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        info = Info.getInstance();
        // Set during super.onCreate of a subclass, so it is ready before the subclass builds its
        // views.
        this.currentReceiveAddress = WalletHelperFactory.getWalletHelper().getCurrentReceiveAddress();
    }

    protected Uri buildImageUri(Bitmap inImage) {
        try {
            // mkdirs does nothing when the directory already exists, and its result is not
            // checked.
            File cachePath = new File(getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            // The fixed file name means each share overwrites the previous QR image, so the cache
            // holds a single file.
            FileOutputStream stream = new FileOutputStream(cachePath + "/qr.png"); // overwrites this image every time
            inImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (FileNotFoundException e) {
            // Errors are only printed; the URI below is still built for the same path either way.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File imagePath = new File(getCacheDir(), "images");
        // FileProvider.getUriForFile throws IllegalArgumentException unless the authority string
        // matches a FileProvider declared for the app and the path lies in a directory it exposes.
        File newFile = new File(imagePath, "qr.png");

        // use FileProvider instead of Uri.fromFile
        return FileProvider.getUriForFile(this, "calvalix.wallet.fileprovider", newFile);
    }

    protected Bitmap createQRBitmap(String stringToCodeInQr) {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix bitMatrix = null;
        try {
            // Encodes at a fixed 250×250; the bitmap below takes the matrix's own dimensions.
            bitMatrix = writer.encode(stringToCodeInQr, BarcodeFormat.QR_CODE, 250, 250);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        int height = bitMatrix.getHeight();
        int width = bitMatrix.getWidth();

        // One pixel per matrix cell, black for set cells and white otherwise; RGB_565 is enough
        // since only two colours occur.
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK
                        : Color.WHITE);
            }
        }
        return bitmap;
    }

    protected void startSharingIntent(String stringToCodeInQr, String messageText, String messageTextHtml) {
        Bitmap qrBitmap = createQRBitmap(stringToCodeInQr);
        Uri qrBmpUri = buildImageUri(qrBitmap);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, qrBmpUri)
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.we_want_to_send_money_to_you))
                .putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(messageTextHtml))
                .putExtra(Intent.EXTRA_TEXT, messageText);
        // Grants the app chosen in the chooser read access to the content URI of the shared image.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.share_with)));
    }

    protected void startInvoiceSharingIntent(Invoice invoice) {
        String requestMessageText = buildRequestMessageAsText(invoice);
        String requestMessageHtml = buildRequestMessageAsHtml(invoice);

        // The QR encodes invoice.toString(), the same text the receive screen copies to the
        // clipboard.
        startSharingIntent(invoice.toString(), requestMessageText, requestMessageHtml);
    }

    private String buildRequestMessageAsHtml(Invoice invoice) {
        // Same body as the plain-text version but with <br> breaks inside html tags; the result
        // goes through Html.fromHtml for EXTRA_HTML_TEXT.
        final String lineBreak = "<br>";
        return "<html>\n" + buildRequestMessage(invoice, lineBreak)
                + lineBreak + "<body>\n" + getString(R.string.please_open_qr_using_your_wallet) + " "
                + lineBreak + getString(R.string.if_its_not_installed_read_guide_here) + ".\n</body>\n</html>";
    }

    private String buildRequestMessageAsText(Invoice invoice) {
        final String lineBreak = "\n";
        return buildRequestMessage(invoice, lineBreak)
                + lineBreak + getString(R.string.please_open_qr_using_your_wallet) + lineBreak
                + getString(R.string.if_its_not_installed_read_guide_here) + ".";
    }

    private String buildRequestMessage(Invoice invoice, String lineBreak) {
        BigDecimal amount = invoice.getAmount();
        String amountStr = Info.formatCurrencyAmount(amount, MyCurrency.BTC);
        // Only a positive amount adds the payment lines; with zero the message keeps just the
        // greeting, the address line and the closing line.
        boolean containsPayment = amount.compareTo(BigDecimal.ZERO) > 0;
        String currencyStr = MyCurrency.BTC.name();

        String message = getString(R.string.hello) + ". " + lineBreak + lineBreak;

        if (containsPayment) {
            message += getString(R.string.lets_make_payment_like_this) + " " + lineBreak;
        }

        message += currencyStr + " " + getString(R.string.address_col) + ": " + invoice.getAddress() + "  " + lineBreak;

        if (containsPayment) {
            message += getString(R.string.amount_col) + ": " + amountStr + " " + currencyStr + " " + lineBreak;
        }

        message += "(" + getString(R.string.it_confirms_my_previous_hellos) + ")" + lineBreak;

        return message;
    }

    protected boolean showFreshAddress() {
        boolean result = true;
        Address newAddress = WalletHelperFactory.getWalletHelper().getFreshReceiveAddress();
        // A null fresh address means no unused one is left: the user gets a toast, the current
        // address stays shown and the method returns false.
        if (newAddress == null) {
            Toast.makeText(this, this.getString(R.string.all_addresses_are__used_wallet_accepts_only_one_payment), Toast.LENGTH_LONG).show();
            result = false;
        } else {
            currentReceiveAddress = newAddress;
            redrawWithAddress(currentReceiveAddress.toString());
        }
        return result;
    }

    protected abstract void redrawWithAddress(String addressString);
}
