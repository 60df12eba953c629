/*
 * Opens the default camera into a TextureView, overlays a framing box, hint text and close button,
 * and decodes preview frames with ZXing on short-lived worker threads. Camera start needs both the
 * CAMERA permission and an available surface texture, and whichever arrives last calls startCam.
 * Only one frame is decoded at a time. The first successful decode returns its text as the "text"
 * extra with RESULT_OK and finishes. The camera is released on pause or surface destruction and
 * reopened on resume.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

// Camera scanner: TextureView preview frames are decoded with ZXing on a
// worker thread, so the UI thread is not blocked.
public class ScanActivity extends Activity implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    TextureView textureView;
    Camera camera;
    MultiFormatReader reader = new MultiFormatReader();
    /**
     * busy is true while a worker decodes, so frames arriving meanwhile are dropped; done latches
     * after the first successful decode. Both are volatile because worker threads write them and
     * the preview callback reads them.
     */
    volatile boolean busy, done;
    /**
     * Set by startCam from the parameters actually applied; the worker uses them to lay out the
     * frame bytes.
     */
    int previewWidth, previewHeight;
    FrameLayout root;

    @Override protected void onCreate(Bundle s) {
        UiText.use(this);
        super.onCreate(s);
        ScreenshotPolicy.publicWindow(getWindow());
        getWindow().setStatusBarColor(0xFF000000);
        getWindow().setNavigationBarColor(0xFF000000);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        setContentView(root);
        // TRY_HARDER trades speed for accuracy, and listing formats keeps the reader from trying
        // any others.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.CODE_128, BarcodeFormat.UPC_A));
        reader.setHints(hints);
        float dp = getResources().getDisplayMetrics().density;
        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(this);
        // -1 is MATCH_PARENT; startCam later replaces these params with an aspect-corrected size.
        root.addView(textureView, new FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER));
        View frame = new View(this);
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke((int) (3 * dp), 0xFFFF8F1F);
        gd.setCornerRadius(24 * dp);
        gd.setColor(0x00000000);
        frame.setBackground(gd);
        // Only a visual guide: the decode crop in onPreviewFrame is computed from the preview
        // size, not from this box.
        int box = (int) (240 * dp);
        root.addView(frame, new FrameLayout.LayoutParams(box, box, Gravity.CENTER));
        TextView hint = new TextView(this);
        hint.setText(UiText.t("Point at a QR code"));
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(15);
        hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hLp = new FrameLayout.LayoutParams(
                -1, -2, Gravity.BOTTOM);
        hLp.bottomMargin = (int) (90 * dp);
        root.addView(hint, hLp);
        IconView close = new IconView(this, "close", 0xFFFFFFFF);
        int cp = (int) (10 * dp);
        close.setPadding(cp, cp, cp, cp);
        close.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        FrameLayout.LayoutParams cLp = new FrameLayout.LayoutParams(
                (int) (52 * dp), (int) (52 * dp), Gravity.TOP | Gravity.END);
        int cm = (int) (12 * dp);
        cLp.setMargins(0, cm, cm, 0);
        root.addView(close, cLp);
        // Without permission, startCam returns early when the surface appears, so
        // onRequestPermissionsResult starts the camera instead.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 5);
        }
    }

    /**
     * The request code is not checked, and a denial or an empty result array ends the activity.
     */
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) {
        if (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) {
            // If the surface is not ready yet, onSurfaceTextureAvailable starts the camera later.
            if (textureView.isAvailable()) startCam(textureView.getSurfaceTexture());
        } else {
            RabexToast.show(this, "Camera permission is needed to scan", Toast.LENGTH_LONG);
            finish();
        }
    }

    void startCam(SurfaceTexture st) {
        // Guards against opening twice, since the surface, permission and resume paths all call
        // this.
        if (camera != null) return;
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            List<Size> sizes = p.getSupportedPreviewSizes();
            Size best = null;
            for (Size s : sizes) {
                // Picks the widest supported size up to 1280 wide: among 1920x1080, 1280x720 and
                // 640x480 it takes 1280x720. If every size is wider, the default stays.
                if (s.width <= 1280 && (best == null || s.width > best.width)) best = s;
            }
            if (best != null) p.setPreviewSize(best.width, best.height);
            // Read back from the parameters so the fields hold the size in force even when no
            // candidate was chosen.
            previewWidth = p.getPreviewSize().width;
            previewHeight = p.getPreviewSize().height;
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(p);
            camera.setDisplayOrientation(Priv450.camRotation(this));
            // adjust preview view size to preserve aspect
            int dw = getResources().getDisplayMetrics().widthPixels;
            // Preview width becomes the on-screen height, matching a rotated portrait display: a
            // 1080 px wide screen with 1280x720 gives 1080x1920.
            int dh = dw * previewWidth / previewHeight;
            textureView.setLayoutParams(new FrameLayout.LayoutParams(dw, dh, Gravity.CENTER));
            camera.setPreviewTexture(st);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Any failure while opening or configuring the camera ends the scan.
            RabexToast.show(this, "Camera unavailable", Toast.LENGTH_LONG);
            finish();
        }
    }

    /**
     * Runs for every frame. The default preview format is NV21, whose first w*h bytes are
     * luminance, which PlanarYUVLuminanceSource reads.
     */
    @Override public void onPreviewFrame(final byte[] data, Camera cam) {
        if (busy || done) return;
        busy = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    int w = previewWidth, h = previewHeight;
                    int cw = w, ch = h;
                    // Decodes a centred square 70% of the shorter side: for 1280x720 that gives
                    // crop 504, left 388, top 108.
                    int crop = Math.min(cw, ch) * 7 / 10;
                    int left = w / 2 - crop / 2, top = h / 2 - crop / 2;
                    PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                            data, w, h, left, top, crop, crop, false);
                    Result r = reader.decodeWithState(
                            new BinaryBitmap(new HybridBinarizer(src)));
                    // Set before posting so frames arriving before finish are ignored.
                    done = true;
                    final String text = r.getText();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Intent it = new Intent().putExtra("text", text);
                            setResult(RESULT_OK, it);
                            finish();
                        }
                    });
                } catch (Exception ignored) {
                } finally {
                    // Frames without a code throw into the empty catch. Reset clears the state
                    // decodeWithState keeps, and clearing busy lets the next frame be tried.
                    reader.reset();
                    busy = false;
                }
            }
        }).start();
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { startCam(st); }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { stopCam(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}

    void stopCam() {
        if (camera != null) {
            // The callback is removed first so no frame arrives for a released camera. Teardown
            // errors are ignored, and the field is cleared either way.
            try { camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); } catch (Exception e) {}
            camera = null;
        }
    }

    @Override protected void onPause() { super.onPause(); stopCam(); }
    @Override protected void onResume() {
        super.onResume();
        // After a pause the surface may still exist, so onSurfaceTextureAvailable would not fire
        // again and this reopens the camera.
        if (textureView != null && textureView.isAvailable() && camera == null)
            startCam(textureView.getSurfaceTexture());
    }
}
