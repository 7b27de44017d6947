/*
 * Checks that a payment request fills the send form's address, amount, label and message fields,
 * whether scanned with the camera or pasted into the address field. The scan test runs
 * SendActivity and ScanQRActivity as separate controllers and links them by hand: the intent the
 * send screen starts builds the scanner, and the scanner's result is fed back with receiveResult.
 * Camera frames come from nv21Frame, which draws the request as a QR code at the preview size.
 * Another test covers asking for the camera permission and the message shown on a denial.
 */
package calvalix.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import calvalix.wallet.logic.SharedPrefHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rey.material.widget.EditText;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Filling the send form from a payment request: scanned with the camera (Robolectric's camera
 * shadow plays the device and is fed preview frames) or pasted into the address field.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanQRTest {
    /**
     * Grants permissions and holds the clipboard the paste test fills.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    // A fixed valid address, so each run scans the same frame: about one random address in a
    // hundred gives a synthetic frame that the reader misses, as a camera can miss one frame.
    private final String address = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(true);
        AppTestSupport.setUpWallet();
    }

    @Test
    public void scannedPaymentRequestFillsTheFormAndBackCancels() throws Exception {
        // Granted before the send screen opens, so the scan button starts the scanner instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Set to UAH so that BTC on the currency button after the scan proves the request switched
        // the unit.
        SharedPrefHelper.getInstance().setPreferableCurrencyForAmountIsBTC(false); // amounts typed in UAH
        SendActivity send = openSend();
        ShadowActivity.IntentForResult started = startScanner(send);

        ActivityController<ScanQRActivity> scanner = Robolectric.buildActivity(ScanQRActivity.class, started.intent).setup();
        // The scanner's camera is private, so it is read by reflection to reach its shadow.
        Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
        // The preview surface is taken as the first child of the content view.
        SurfaceView preview = (SurfaceView) ((ViewGroup) scanner.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric does not create the surface, so each callback is told it exists; this starts
        // the preview.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder); // the system's part
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width × height luminance bytes plus half as many colour bytes; a 640
        // × 480 preview gives 460800. This frame has no code in it, so the scanner must stay open.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]); // dark: no code
        assertFalse(scanner.get().isFinishing());
        // %20 is an encoded space, so the message must arrive as Order 42.
        String request = "bitcoin:" + address + "?amount=0.0025&label=Shop&message=Order%2042";
        shadowOf(camera).invokePreviewCallback(nv21Frame(request, size.width, size.height));
        assertTrue(scanner.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
        // Taking the scanner through pause, stop and destroy must release the camera.
        scanner.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());

        // The result intent is handed back to the send screen as the system would on return.
        shadowOf(send).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner.get()).getResultIntent());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "opening scanner" is gone
        assertEquals(address, text(send, R.id.send_destination_address_edit_text));
        assertEquals("0.0025", text(send, R.id.amount_edit_text));
        assertEquals("BTC", text(send, R.id.amount_currency_button));
        assertEquals("Shop", text(send, R.id.send_invoice_label));
        assertEquals("Order 42", text(send, R.id.send_invoice_message));
        // The message row is shown because the request has a message; the paste test, with none,
        // expects it gone.
        assertTrue(send.findViewById(R.id.send_invoice_message_layout).isShown());

        // A second scan from a fresh tap; pressing back must end it with RESULT_CANCELED.
        ScanQRActivity cancelled = Robolectric.buildActivity(ScanQRActivity.class, startScanner(send).intent)
                .setup().get();
        cancelled.onBackPressed();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void withoutCameraPermissionAsksAndADenialExplains() throws Exception {
        // No permission is granted here, so the tap asks for it.
        SendActivity send = openSend();
        send.findViewById(R.id.send_scan_qr_btn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(send).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Robolectric records the permission request as a started activity with this action, not
        // as the scanner.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, // the system's question, not the scanner
                shadowOf(send).getNextStartedActivityForResult().intent.getAction());

        send.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Runs the posted work that shows the snackbar.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(send.getString(R.string.scanning_qr_needs_camera_permission), text(send, R.id.snackbar_text));
        // A denial must not start the scanner.
        assertNull(shadowOf(send).getNextStartedActivityForResult());

        // A later grant for the same request starts the scanner at once.
        send.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ScanQRActivity.class.getName(),
                shadowOf(send).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pastedPaymentRequestFillsTheForm() throws Exception {
        SendActivity send = openSend();
        View field = send.findViewById(R.id.send_destination_address_edit_text);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("request", "bitcoin:" + address + "?amount=0.0025&label=Shop"));
        field.requestFocus();
        ((TextView) field.findFocus()).onTextContextMenuItem(android.R.id.paste); // the text box inside the field
        assertEquals(address, text(send, R.id.send_destination_address_edit_text));
        assertEquals("0.0025", text(send, R.id.amount_edit_text));
        assertEquals("Shop", text(send, R.id.send_invoice_label));
        assertEquals(View.GONE, send.findViewById(R.id.send_invoice_message_layout).getVisibility());
    }

    private SendActivity openSend() {
        SendActivity send = Robolectric.buildActivity(SendActivity.class, new Intent(app, SendActivity.class))
                .setup().get();
        // Runs work posted during startup before the test uses the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return send;
    }

    /** Taps the scan button (the camera permission held) and returns the scanner's intent. */
    private static ShadowActivity.IntentForResult startScanner(SendActivity send) {
        send.findViewById(R.id.send_scan_qr_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(ScanQRActivity.class.getName(), started.intent.getComponent().getClassName());
        // The opening-scanner dialog is showing when the scanner starts, and the scan test checks
        // it is dismissed after the result.
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // "opening scanner"
        return started;
    }

    /** A camera preview frame (NV21: luminance, then neutral colour) showing the text as a QR code. */
    private static byte[] nv21Frame(String text, int width, int height) throws Exception {
        // Encoded at the frame's own size, so each matrix cell maps to one pixel; a set cell is a
        // dark module.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        // The colour half is filled with 128, which is neutral, leaving a grey-scale image.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) frame[y * width + x] = (byte) (code.get(x, y) ? 16 : 235);
        return frame;
    }

    private static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        // The material EditText is read through its own getText; other views are cast to TextView.
        return (view instanceof EditText ? ((EditText) view).getText() : ((TextView) view).getText()).toString();
    }
}
