/*
 * Drives the receive and my-address screens through Robolectric against a wallet set up by
 * AppTestSupport, with exchange rates downloaded, and checks what they show, copy and share. Each
 * test opens its screen with open, then waits on the QR image until it encodes the expected
 * payment URI or address. Expected fresh addresses come from receiveAddress, which derives them
 * from the wallet's watching key without going through the screens. setUp resets app state before
 * building the wallet, so the current receive address at the start of a test is index 0 of the
 * receive chain.
 */
package calvalix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.api.CurrencyRatesDownloader;
import com.rey.material.widget.EditText;

import org.bitcoinj.core.Address;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Receiving: the payment request, my address, a fresh address and sharing the request. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    /**
     * Built in setUp; its current receive address is the base of every expected URI, and its key
     * chain feeds receiveAddress.
     */
    private WalletHelper wallet;

    @Before
    public void setUp() throws Exception {
        // State is cleared before the wallet is built, so each test gets a wallet and preferences
        // of its own.
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(true);
        wallet = AppTestSupport.setUpWallet();
        // The request test converts UAH to BTC with these rates, so a failed download fails setup
        // here rather than giving a wrong amount later.
        assertTrue(CurrencyRatesDownloader.getInstance().downloadAndSaveRates());
    }

    @Test
    public void requestPutsTheAmountInBtcIntoTheQrAndTheClipboard() throws Exception {
        // Read before the screen opens, so it is the address the screen shows at start.
        String address = wallet.getCurrentReceiveAddress().toString();
        ReceiveActivity screen = open(ReceiveActivity.class);
        ImageView qr = screen.findViewById(R.id.receive_qr_image);
        // With no amount typed, the URI has no query part.
        AppTestSupport.waitForQr(qr, "bitcoin:" + address);
        // The label puts the amount on a second line, 0.0 BTC while the field is empty.
        assertEquals(address + "\n0.0 BTC", text(screen, R.id.addressTextView));

        // 9500 UAH at the exchange's 950000 UAH for 1 BTC.
        EditText amount = screen.findViewById(R.id.amount_text_edittext);
        // Typed in UAH: 9500 / 950000 = 0.01 BTC, which the URI carries as amount=0.01.
        amount.setText("9500");
        AppTestSupport.waitForQr(qr, "bitcoin:" + address + "?amount=0.01");
        assertEquals(address + "\n0.01 BTC", text(screen, R.id.addressTextView));
        assertEquals("0.01 BTC", text(screen, R.id.amount_currency)); // the converted amount, apart

        // The currency button switches input to BTC, so 0.5 goes into the URI unconverted.
        screen.findViewById(R.id.amount_currency_button).performClick();
        assertEquals("BTC", text(screen, R.id.amount_currency_button));
        amount.setText("0.5");
        AppTestSupport.waitForQr(qr, "bitcoin:" + address + "?amount=0.5");
        assertEquals(address + "\n0.5 BTC", text(screen, R.id.addressTextView));

        // The clipboard gets the whole URI, amount included, not just the address.
        shadowOf(screen).clickMenuItem(R.id.receive_copy_to_clipboard);
        assertEquals("bitcoin:" + address + "?amount=0.5", AppTestSupport.clipboard());
        assertEquals(screen.getString(R.string.successfully_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        // A fresh address keeps the amount.
        shadowOf(screen).clickMenuItem(R.id.receive_show_fresh_address);
        // Index 1 is the one after index 0, the current address left by setUp; the query shows the
        // amount survives the change.
        AppTestSupport.waitForQr(qr, "bitcoin:" + receiveAddress(1) + "?amount=0.5");
    }

    @Test
    public void myAddressShowsTheAddressAndCopiesIt() throws Exception {
        String address = wallet.getCurrentReceiveAddress().toString();
        MyAddressActivity screen = open(MyAddressActivity.class);
        // Unlike the receive screen, this QR holds the bare address with no bitcoin: prefix.
        AppTestSupport.waitForQr(screen.findViewById(R.id.qrCodeImageView), address);
        assertEquals(address, text(screen, R.id.addressTextView));

        shadowOf(screen).clickMenuItem(R.id.copyToClipboard);
        assertEquals(address, AppTestSupport.clipboard());
        assertEquals(screen.getString(R.string.ma_addressCopiedToClipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freshAddressIsTheNextOneUntilTwentyAreUnused() throws Exception {
        MyAddressActivity screen = open(MyAddressActivity.class);
        ImageView qr = screen.findViewById(R.id.qrCodeImageView);
        // Twenty-one refreshes should give indices 1 to 21 in order; each label is checked at
        // once, with no wait.
        for (int i = 1; i <= 21; i++) {
            shadowOf(screen).clickMenuItem(R.id.refreshAddressMenuItem);
            assertEquals(receiveAddress(i).toString(), text(screen, R.id.addressTextView));
        }
        // Only the last QR is waited for, after the loop.
        AppTestSupport.waitForQr(qr, receiveAddress(21).toString());
        // A 22nd refresh is refused with a toast, and the label keeps index 21.
        shadowOf(screen).clickMenuItem(R.id.refreshAddressMenuItem);
        assertEquals(screen.getString(R.string.all_addresses_are__used_wallet_accepts_only_one_payment),
                ShadowToast.getTextOfLatestToast());
        assertEquals(receiveAddress(21).toString(), text(screen, R.id.addressTextView));
    }

    @Test
    public void shareSendsTheQrAsPngWithTheRequestAsTextAndHtml() throws Exception {
        String address = wallet.getCurrentReceiveAddress().toString();
        ReceiveActivity screen = open(ReceiveActivity.class);
        // BTC is chosen before typing, so 0.25 is taken as BTC.
        screen.findViewById(R.id.amount_currency_button).performClick();
        ((EditText) screen.findViewById(R.id.amount_text_edittext)).setText("0.25");
        shadowOf(screen).clickMenuItem(R.id.receive_share_address);

        // Sharing starts a chooser that wraps the ACTION_SEND intent checked below.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PNG goes out through the app's file provider; reading it back through the content
        // resolver and decoding it proves the image holds the request URI.
        assertEquals("calvalix.wallet.fileprovider", png.getAuthority());
        assertEquals("bitcoin:" + address + "?amount=0.25", AppTestSupport.qrOfPng(
                screen.getContentResolver().openInputStream(png)));
        // The plain text must hold the address line and the amount line; the HTML is checked only
        // for the address.
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("BTC " + screen.getString(R.string.address_col) + ": " + address));
        assertTrue(text, text.contains(screen.getString(R.string.amount_col) + ": 0.25 BTC"));
        CharSequence html = share.getCharSequenceExtra(Intent.EXTRA_HTML_TEXT);
        assertNotNull(html);
        assertTrue(html.toString(), html.toString().contains(address));
    }

    /** The i-th address of the wallet's receive chain (m/44'/0'/0'/0/i). */
    private Address receiveAddress(int i) {
        // The watching key is the account key; child 0 of it is the external (receive) chain and
        // child i of that is its i-th address. Both steps are non-hardened, so the public watching
        // key can derive them.
        DeterministicKey account = wallet.getBTCWallet(null).getActiveKeyChain().getWatchingKey();
        DeterministicKey external = HDKeyDerivation.deriveChildKey(account, 0);
        return HDKeyDerivation.deriveChildKey(external, i).toAddress(wallet.getParams());
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test reads them.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
