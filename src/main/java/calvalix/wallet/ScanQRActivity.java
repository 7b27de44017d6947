/*
 * Opens the camera while the screen is resumed and releases it on pause, shows its preview on a
 * full-screen surface, and tries to decode each preview frame as a QR code. The preview starts
 * only once the surface exists and a camera is held. Frames then arrive in onPreviewFrame through
 * the callback set in onResume. The first decoded text of at least 8 characters ends the activity
 * with that text as its result. Frames with no code, or with shorter text, are skipped and
 * scanning goes on.
 */
package calvalix.wallet;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera's preview and decodes its frames until one holds a QR code. Its text goes back
 * in the extra "invoice" with RESULT_OK; Back returns RESULT_CANCELED.
 */
public class ScanQRActivity extends HideableActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private SurfaceView previewView;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        previewView = new SurfaceView(this);
        previewView.getHolder().addCallback(this);
        setContentView(previewView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Held only between onResume and onPause, so each resume opens a new camera.
        camera = Camera.open();
        camera.setPreviewCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is cleared before the camera is released, so no frame is delivered to a
        // released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can appear before a camera is held; in that case the preview is not started
        // here.
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // With no preview display there is nothing to scan, so the screen closes with no
            // result set, which the caller sees as RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame bytes are read as a luminance plane of the full preview size, with no crop and
        // no mirroring; only the first width*height bytes are used.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        String text;
        try {
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return; // no code in this frame
        }
        // The send screen reads an address or a "bitcoin:" request, never shorter than 8.
        if (text.length() < 8) return;
        // The result is set before finish so that it reaches the caller.
        setResult(Activity.RESULT_OK, new Intent().putExtra("invoice", text));
        finish();
    }
}
