/*
 * Runs a full-screen camera dialog that scans document pages. It previews the back camera on a
 * TextureView and writes still JPEGs through an ImageReader, with camera work on its own handler
 * thread. Every 220 ms a UI-thread tick grabs a 320-pixel-wide frame from the preview and runs
 * edge detection on a single background executor. It then passes the result to onQuad, which
 * smooths the corners, tracks how long they have held still and decides when to auto-capture. Each
 * saved JPEG is handed to the Listener together with a snapshot of the outline. show() must run
 * first; every dismissal ends in release(), which tears everything down and reports closed().
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/* ------------------------------------------------------------------ */
/*  The camera view: preview, live edge detection, auto-capture.       */
/* ------------------------------------------------------------------ */
final class PdfScanCamera {

    /**
     * Callbacks to the host. captured receives the JPEG written under the cache directory and the
     * outline snapshot taken when capture started. cameraFailed receives a short human-readable
     * reason.
     */
    interface Listener {
        /**
         * edges is null when no outline was showing, or when devOrientation was not 0 at capture
         * time.
         */
        void captured(File jpeg, float[] edges); // one page lands
        void openTray();                         // page stack tapped
        void importPhotos();
        void done();
        void closed();
        void cameraFailed(String why);
    }

    /**
     * Chip i in the bottom panel selects filter index i, so this order defines the filter ids.
     */
    static final String[] FILTER_NAMES = {
            "Original", "Magic colour", "B&W", "Grayscale"};

    final MainActivity activity;
    final Listener listener;
    /**
     * Index into FILTER_NAMES, taken from the constructor and changed only by tapping a chip.
     */
    int filter;
    /**
     * Persisted as the "scan_auto" preference, which defaults to true.
     */
    boolean auto;

    Dialog dlg;
    FrameLayout root;
    TextureView tv;
    Overlay overlay;
    View flashFx;
    TextView pill, badge, pageLine, flashBtn, autoBtn;
    LinearLayout chips;
    ImageView stack;
    boolean torch, flashAvailable;
    /**
     * The last count passed to updatePages; a tap on the page stack opens the tray only while this
     * is above zero.
     */
    int pages;
    /**
     * Volatile because camera-thread callbacks and analyzer posts read it. Once it is set, nothing
     * resets it, so every open, capture and analysis path gives up after close.
     */
    volatile boolean closed;

    /* ---- camera2 state ------------------------------------------------ */
    CameraDevice cam;
    CameraCaptureSession session;
    ImageReader jpegReader;
    Size previewSize, jpegSize;
    /**
     * 90 is used when the camera does not report SENSOR_ORIENTATION. devOrientation is kept to 0,
     * 90, 180 or 270 by the orientation listener.
     */
    int sensorOrientation = 90, devOrientation = 0;
    /**
     * Created lazily by openCamera and reused across pause and resume; it is quit only in release.
     */
    HandlerThread camThread;
    Handler camH;
    Surface previewSurface;
    String camId;

    /* ---- live detection ----------------------------------------------- */
    float[] lastRaw, quad;          // raw detection; eased quad for drawing
    /**
     * steadySince of 0 means no steadiness timer is running. lastShot is the uptime at the start
     * of the last capture and drives the 1600 ms gap between auto shots.
     */
    long steadySince, lastShot;
    /**
     * True from the moment a frame is handed to the analyzer until its result is back on the UI
     * thread, so at most one frame is in analysis.
     */
    volatile boolean analyzing;
    /**
     * Written on the UI thread in capture and read on the camera thread in onJpeg, hence volatile.
     */
    volatile float[] pendingQuad;   // quad snapshot for the capture in flight
    boolean armed = true;           // re-arms once a new page slides in

    /**
     * A single worker runs detections one after another at slightly lowered priority. release()
     * shuts it down with shutdownNow, after which execute throws and the tick handles it.
     */
    final ExecutorService analyzer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rabex-scan-edges");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /**
     * Only reads the saved auto preference; no views or camera exist until show() runs.
     */
    PdfScanCamera(MainActivity activity, int filterId, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.filter = filterId;
        this.auto = activity.getSharedPreferences("rabex_pdf", Context.MODE_PRIVATE)
                .getBoolean("scan_auto", true);
    }

    /**
     * Uses the same rule as openCamera: true as soon as any camera reports a back-facing lens. Any
     * exception while querying the camera service gives false.
     */
    static boolean hasCamera2(Context c) {
        try {
            CameraManager m = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
            for (String id : m.getCameraIdList()) {
                Integer f = m.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (f != null && f == CameraCharacteristics.LENS_FACING_BACK) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Converts dp to pixels via PdfUi.
     */
    int dp(float d) { return PdfUi.dp(activity, d); }

    /**
     * Builds the whole view tree and wires its listeners, then registers the orientation and
     * lifecycle callbacks and shows the dialog. The camera itself opens only once the TextureView
     * reports its surface available.
     */
    void show() {
        dlg = activity.regAlert(new Dialog(activity,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        Window w = dlg.getWindow();
        if (w != null) {
            // Keep the screen on and paint the system bars black.
            w.setWindowAnimations(0);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            w.setStatusBarColor(Color.BLACK);
            w.setNavigationBarColor(Color.BLACK);
        }

        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);

        // Preview, with the edge overlay stacked on top of it.
        tv = new TextureView(activity);
        overlay = new Overlay(activity);
        FrameLayout.LayoutParams tvlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Matches the 56 dp top bar so the preview starts just below it; sizeTexture later applies
        // the same margin.
        tvlp.topMargin = dp(56); // below the top bar
        root.addView(tv, tvlp);
        // The overlay gets a copy of the preview's params so both have the same bounds, which
        // Overlay needs to map its fractional corners onto the image.
        root.addView(overlay, new FrameLayout.LayoutParams(tvlp));

        // Covers the whole dialog; capture raises it to 0.85 alpha and fades it back to 0 over 260
        // ms.
        flashFx = new View(activity); // capture flash, fades out
        flashFx.setBackgroundColor(Color.WHITE);
        flashFx.setAlpha(0f);
        root.addView(flashFx, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        /* top bar ------------------------------------------------------ */
        LinearLayout top = PdfUi.row(activity);
        top.setPadding(dp(6), 0, dp(6), 0);
        top.setBackgroundColor(0xFF000000);
        TextView close = PdfUi.icon(activity, "close", 26, 0xFFFFFFFF);
        close.setContentDescription(UiText.t("Close"));
        close.setBackground(PdfUi.press(activity, new ColorDrawable(Color.TRANSPARENT)));
        close.setOnClickListener(v -> dismiss());
        top.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // A zero-width view with weight 1 pushes the remaining controls to the right edge.
        top.addView(new View(activity), new LinearLayout.LayoutParams(
                0, 1, 1f));
        flashBtn = PdfUi.icon(activity, "flash_off", 24, 0xFFFFFFFF);
        flashBtn.setContentDescription(UiText.t("Light"));
        flashBtn.setBackground(PdfUi.press(activity, new ColorDrawable(Color.TRANSPARENT)));
        flashBtn.setOnClickListener(v -> toggleTorch());
        top.addView(flashBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));

        autoBtn = PdfUi.label(activity, "Auto", 13, 0xFFFFFFFF, true);
        autoBtn.setGravity(Gravity.CENTER);
        autoBtn.setPadding(dp(14), 0, dp(14), 0);
        // The new value is written to preferences straight away, so the next scanner built by the
        // constructor starts in the same mode.
        autoBtn.setOnClickListener(v -> {
            auto = !auto;
            activity.getSharedPreferences("rabex_pdf", Context.MODE_PRIVATE)
                    .edit().putBoolean("scan_auto", auto).apply();
            styleAuto();
            PdfUi.toast(activity, auto
                    ? "Auto capture on: hold the phone steady over the page"
                    : "Auto capture off: tap the shutter");
        });
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        alp.leftMargin = dp(6);
        alp.rightMargin = dp(6);
        top.addView(autoBtn, alp);
        styleAuto();

        TextView gallery = PdfUi.icon(activity, "photo_library", 24, 0xFFFFFFFF);
        gallery.setContentDescription(UiText.t("Import photos"));
        gallery.setBackground(PdfUi.press(activity, new ColorDrawable(Color.TRANSPARENT)));
        gallery.setOnClickListener(v -> listener.importPhotos());
        top.addView(gallery, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(top, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56), Gravity.TOP));

        /* bottom panel ------------------------------------------------- */
        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackgroundColor(0xE6000000);
        bottom.setPadding(0, dp(10), 0, dp(18));

        pill = PdfUi.label(activity, "Looking for a document...", 13, 0xFFFFFFFF, true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(14), dp(6), dp(14), dp(6));
        pill.setBackground(PdfUi.round(0x99000000, dp(16), 0, 0));
        // The bottom margin of these params is filled in later by the panel's layout listener.
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The pill floats above the panel, so it must clear it exactly.

        HorizontalScrollView hs = new HorizontalScrollView(activity);
        hs.setHorizontalScrollBarEnabled(false);
        chips = PdfUi.row(activity);
        chips.setPadding(dp(12), 0, dp(12), 0);
        hs.addView(chips);
        bottom.addView(hs);
        // Must run after chips has been assigned, since it adds views to it.
        buildChips();

        pageLine = PdfUi.label(activity, "", 12.5f, 0xFFE0E0E0, false);
        pageLine.setGravity(Gravity.CENTER);
        pageLine.setPadding(0, dp(8), 0, dp(10));
        bottom.addView(pageLine);

        // The row is a frame so the badged stack, the shutter and Done
        // all sit on one vertical centre.
        FrameLayout row = new FrameLayout(activity);

        // Page stack thumbnail with a count badge on the left.
        // Tapping it opens the tray.
        FrameLayout stackBox = new FrameLayout(activity);
        stack = new ImageView(activity);
        stack.setScaleType(ImageView.ScaleType.CENTER_CROP);
        stack.setBackground(PdfUi.round(0xFF333333, dp(6), 0xFFFFFFFF, dp(2)));
        stack.setPadding(dp(2), dp(2), dp(2), dp(2));
        stackBox.addView(stack, new FrameLayout.LayoutParams(dp(46), dp(60), Gravity.CENTER));
        badge = PdfUi.label(activity, "0", 11, 0xFFFFFFFF, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(PdfUi.round(0xFFE53935, dp(10), 0xFFFFFFFF, dp(1)));
        stackBox.addView(badge, new FrameLayout.LayoutParams(dp(22), dp(20), Gravity.TOP | Gravity.RIGHT));
        // Ignored while no page has been captured.
        stackBox.setOnClickListener(v -> { if (pages > 0) listener.openTray(); });
        stackBox.setContentDescription(UiText.t("Scanned pages"));
        FrameLayout.LayoutParams wing = new FrameLayout.LayoutParams(
                dp(64), dp(72), Gravity.CENTER_VERTICAL | Gravity.LEFT);
        wing.leftMargin = dp(22);
        row.addView(stackBox, wing);

        View shutter = new View(activity);
        GradientDrawable shut = new GradientDrawable();
        shut.setShape(GradientDrawable.OVAL);
        shut.setColor(0xFFFFFFFF);
        shut.setStroke(dp(5), 0xFF9E9E9E);
        shutter.setBackground(PdfUi.press(activity, shut));
        shutter.setContentDescription(UiText.t("Capture page"));
        // A manual tap passes false, so the user gets a toast if the camera session is not ready
        // yet.
        shutter.setOnClickListener(v -> capture(false));
        row.addView(shutter, new FrameLayout.LayoutParams(
                dp(74), dp(74), Gravity.CENTER));

        // Primary Done on the right, centred vertically to sit in line
        // with the shutter.
        LinearLayout done = PdfUi.button(activity, "check", "Done", true, v -> listener.done());
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(44),
                Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        dlp.rightMargin = dp(18);
        row.addView(done, dlp);
        bottom.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(80)));

        root.addView(bottom, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        // Added after the panel so it is drawn on top of it.
        root.addView(pill, plp);
        // Keep the pill just above the panel whatever its height turns out
        // to be, and only assign when the margin actually changes so the
        // layout pass cannot loop.
        bottom.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pill.getLayoutParams();
            // For example, a 300 px tall panel at density 3 gives 300 + 36 = 336 px of bottom
            // margin.
            int margin = (b - t) + dp(12);
            if (lp.bottomMargin != margin) {
                lp.bottomMargin = margin;
                pill.setLayoutParams(lp);
            }
        });

        dlg.setContentView(root);
        Fix439e.keys(dlg, (d, code, ev) -> {
            // The back key is consumed on both down and up, but dismiss runs only on up, so one
            // press dismisses once. Other keys return false and pass through.
            if (code == KeyEvent.KEYCODE_BACK) {
                if (ev.getAction() == KeyEvent.ACTION_UP) dismiss();
                return true;
            }
            return false;
        });
        // Every way of closing — the close button, back, dismiss() or the activity being destroyed
        // — goes through the dialog dismissal and so through release.
        dlg.setOnDismissListener(d -> release());

        // The camera opens only when the surface exists and a size change reapplies the preview
        // transform. Returning true from onSurfaceTextureDestroyed lets the TextureView free the
        // SurfaceTexture after the camera is closed.
        tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { openCamera(); }
            public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { configureTransform(); }
            public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { closeCamera(); return true; }
            public void onSurfaceTextureUpdated(SurfaceTexture s) {}
        });

        orient = new OrientationEventListener(activity) {
            public void onOrientationChanged(int deg) {
                if (deg == ORIENTATION_UNKNOWN) return;
                // Rounds to the nearest quarter turn: 50 gives 95/90*90 = 90, 44 gives 0, and 330
                // gives 360 % 360 = 0.
                int snapped = ((deg + 45) / 90 * 90) % 360;
                devOrientation = snapped;
            }
        };
        try {
            if (orient.canDetectOrientation()) orient.enable();
        } catch (Throwable ignored) {}

        // Pausing the activity closes the camera. Resuming reopens it only if the dialog is still
        // open, the surface exists and no device is held. Destroying the activity dismisses the
        // dialog.
        life = new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) {
                if (a == activity && !closed && tv.isAvailable() && cam == null) openCamera();
            }
            public void onActivityPaused(Activity a) {
                if (a == activity) closeCamera();
            }
            public void onActivityDestroyed(Activity a) {
                if (a == activity) dismiss();
            }
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        };
        activity.getApplication().registerActivityLifecycleCallbacks(life);

        // Starts with a hidden badge, an empty stack and the line "Page 1".
        updatePages(0, null);
        root.setAlpha(0f);
        dlg.show();
        root.animate().alpha(1f).setDuration(PdfUi.fadeMs(activity, 200)).start();
        // The first analysis runs 600 ms after showing; analyzeTick then reschedules itself.
        activity.ui.postDelayed(analyzeTick, 600);
    }
    OrientationEventListener orient;
    android.app.Application.ActivityLifecycleCallbacks life;

    /**
     * Red with "Auto" when auto capture is on, translucent with "Manual" when it is off.
     */
    void styleAuto() {
        autoBtn.setBackground(PdfUi.round(auto ? 0xFFE53935 : 0x33FFFFFF, dp(17), 0, 0));
        autoBtn.setText(UiText.t(auto ? "Auto" : "Manual"));
    }

    /**
     * Rebuilds every chip on each selection so that only the selected one is highlighted. The
     * choice is only stored here; the host reads it through filter().
     */
    void buildChips() {
        chips.removeAllViews();
        for (int i = 0; i < FILTER_NAMES.length; i++) {
            TextView t = PdfUi.label(activity, FILTER_NAMES[i], 13, 0xFFFFFFFF, true);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(14), 0, dp(14), 0);
            t.setMinHeight(dp(34));
            t.setBackground(PdfUi.round(i == filter ? 0xFFE53935 : 0x33FFFFFF, dp(17), 0, 0));
            int idx = i;
            t.setOnClickListener(v -> { filter = idx; buildChips(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
            lp.rightMargin = dp(8);
            chips.addView(t, lp);
        }
    }

    int filter() { return filter; }

    /**
     * With a null thumbnail the previous image stays unless n is 0, which clears it. The line
     * shows the number of the next page, so n = 2 gives "Page 3 · " followed by the OCR label.
     */
    void updatePages(int n, Bitmap newestThumb) {
        pages = n;
        badge.setText(String.valueOf(n));
        badge.setVisibility(n > 0 ? View.VISIBLE : View.INVISIBLE);
        if (newestThumb != null) stack.setImageBitmap(newestThumb);
        else if (n == 0) stack.setImageDrawable(null);
        String ocr = PdfScan.ocrLabel(activity);
        pageLine.setText(UiText.f("Page %d", n + 1) + " · " + ocr);
    }

    /**
     * Idempotent through closed. Setting closed before the fade stops new ticks, captures and
     * callbacks during the 160 ms animation; the actual dismissal then triggers release.
     */
    void dismiss() {
        if (closed) return;
        closed = true;
        if (root != null) {
            root.animate().alpha(0f).setDuration(PdfUi.fadeMs(activity, 160))
                    .withEndAction(() -> { try { dlg.dismiss(); } catch (Throwable ignored) {} })
                    .start();
        } else {
            try { dlg.dismiss(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Runs from the dialog's dismiss listener. It stops the tick and unhooks the listeners, then
     * closes the camera before stopping the analyzer and the camera thread. quitSafely lets
     * already-queued camera messages finish, and the host is told last.
     */
    void release() {
        closed = true;
        activity.ui.removeCallbacks(analyzeTick);
        try { if (orient != null) orient.disable(); } catch (Throwable ignored) {}
        try {
            activity.getApplication().unregisterActivityLifecycleCallbacks(life);
        } catch (Throwable ignored) {}
        closeCamera();
        analyzer.shutdownNow();
        if (camThread != null) {
            camThread.quitSafely();
            camThread = null;
        }
        listener.closed();
    }

    /* ================= camera2 ================= */

    void openCamera() {
        // Nothing happens after close or while a device is already held, so repeated surface and
        // resume events do not open a second device.
        if (closed || cam != null) return;
        // Only checks the permission; asking for it is left to the host, which is told through
        // cameraFailed.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            listener.cameraFailed("Camera permission is off");
            return;
        }
        try {
            if (camThread == null) {
                camThread = new HandlerThread("rabex-scan-cam");
                camThread.start();
                camH = new Handler(camThread.getLooper());
            }
            CameraManager mgr = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            // Takes the first back-facing camera in the manager's list order.
            camId = null;
            CameraCharacteristics chars = null;
            for (String id : mgr.getCameraIdList()) {
                CameraCharacteristics c = mgr.getCameraCharacteristics(id);
                Integer f = c.get(CameraCharacteristics.LENS_FACING);
                if (f != null && f == CameraCharacteristics.LENS_FACING_BACK) {
                    camId = id; chars = c; break;
                }
            }
            if (camId == null) { listener.cameraFailed("No back camera found"); return; }

            StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Integer so = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = so == null ? 90 : so;
            Boolean fa = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashAvailable = fa != null && fa;
            // The torch button is hidden when there is no flash, and toggleTorch also returns
            // early in that case.
            flashBtn.setVisibility(flashAvailable ? View.VISIBLE : View.GONE);

            // The JPEG size is chosen first because pickPreview matches the preview's aspect ratio
            // to it.
            jpegSize = pickJpeg(map.getOutputSizes(ImageFormat.JPEG));
            previewSize = pickPreview(map.getOutputSizes(SurfaceTexture.class), jpegSize);
            if (jpegSize == null || previewSize == null) {
                listener.cameraFailed("Camera sizes unavailable");
                return;
            }

            // Room for two images, so one can wait while onJpeg is still writing the other.
            jpegReader = ImageReader.newInstance(
                    jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            jpegReader.setOnImageAvailableListener(this::onJpeg, camH);

            // Posted to the UI thread, so the views are sized even though the device is not open
            // yet.
            sizeTexture();

            mgr.openCamera(camId, new CameraDevice.StateCallback() {
                public void onOpened(CameraDevice d) {
                    // If the dialog closed while the device was opening, it is released at once
                    // instead of being kept.
                    if (closed) { d.close(); return; }
                    cam = d;
                    startSession();
                }
                public void onDisconnected(CameraDevice d) {
                    d.close();
                    // Clears the field only if it still refers to this device, so a newer device
                    // is not lost.
                    if (cam == d) cam = null;
                }
                public void onError(CameraDevice d, int err) {
                    d.close();
                    if (cam == d) cam = null;
                    activity.ui.post(() -> {
                        if (!closed) listener.cameraFailed(Fix453r12.camera("Camera error " + err));
                    });
                }
            }, camH);
        } catch (SecurityException e) {
            listener.cameraFailed("Camera permission is off");
        } catch (Throwable t) {
            listener.cameraFailed(Fix453r12.camera("Camera unavailable: " + t.getClass().getSimpleName()));
        }
    }

    /** Largest JPEG up to ~16.5 MP, preferring 4:3 sizes. */
    static Size pickJpeg(Size[] sizes) {
        if (sizes == null) return null;
        Size best = null;
        for (Size s : sizes) {
            long px = (long) s.getWidth() * s.getHeight();
            if (px > 16_500_000L) continue;
            boolean ratio = Math.abs(s.getWidth() * 3 - s.getHeight() * 4) <= s.getHeight() / 20
                    || Math.abs(s.getHeight() * 3 - s.getWidth() * 4) <= s.getWidth() / 20;
            if (best == null) { best = s; continue; }
            boolean bratio = Math.abs(best.getWidth() * 3 - best.getHeight() * 4) <= best.getHeight() / 20
                    || Math.abs(best.getHeight() * 3 - best.getWidth() * 4) <= best.getWidth() / 20;
            if (ratio && !bratio) { best = s; continue; }
            if (ratio == bratio && px > (long) best.getWidth() * best.getHeight()) best = s;
        }
        return best;
    }

    /** Largest preview up to 1920x1440, with the same aspect as the JPEG if one exists. */
    static Size pickPreview(Size[] sizes, Size jpeg) {
        if (sizes == null || jpeg == null) return null;
        double ja = (double) jpeg.getWidth() / jpeg.getHeight();
        Size best = null;
        for (Size s : sizes) {
            if (s.getWidth() > 1920 || s.getHeight() > 1440) continue;
            if (Math.abs((double) s.getWidth() / s.getHeight() - ja) > 0.03) continue;
            if (best == null || s.getWidth() * s.getHeight() > best.getWidth() * best.getHeight()) best = s;
        }
        if (best == null) {
            for (Size s : sizes) {
                if (s.getWidth() > 1920 || s.getHeight() > 1440) continue;
                if (best == null || s.getWidth() * s.getHeight() > best.getWidth() * best.getHeight()) best = s;
            }
        }
        return best;
    }

    /** Sizes the preview and overlay to the buffer's aspect ratio, below the
     *  top bar, shrinking the width when the height would not fit. */
    void sizeTexture() {
        activity.ui.post(() -> {
            // Before the first layout root is 0 wide, so the display width is used instead; the
            // same applies to the height below.
            int vw = root.getWidth() > 0 ? root.getWidth()
                    : activity.getResources().getDisplayMetrics().widthPixels;
            // Hardware buffers report landscape: portrait view wants a
            // portrait view size.
            int bw = Math.max(previewSize.getWidth(), previewSize.getHeight());
            int bh = Math.min(previewSize.getWidth(), previewSize.getHeight());
            int w = vw, h;
            int rot = rotation();
            boolean rotated = rot == android.view.Surface.ROTATION_90
                    || rot == android.view.Surface.ROTATION_270;
            // In portrait, with a 1080 px wide view and a 1440x1080 buffer, the height is
            // 1080*1440/1080 = 1440. When the display is rotated, the short side is used, giving
            // 1080*1080/1440 = 810.
            h = rotated ? vw * bh / bw : vw * bw / bh;
            int avail = (root.getHeight() > 0 ? root.getHeight()
                    : activity.getResources().getDisplayMetrics().heightPixels) - dp(56);
            // Keeps the aspect ratio when height is short: h = 2400 with avail = 2172 gives w =
            // 1080*2172/2400 = 977.
            if (h > avail) { w = w * avail / h; h = avail; }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    w, h, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lp.topMargin = dp(56);
            tv.setLayoutParams(lp);
            overlay.setLayoutParams(new FrameLayout.LayoutParams(lp));
            configureTransform();
        });
    }

    /**
     * Falls back to ROTATION_0 if the display cannot be read.
     */
    int rotation() {
        try { return activity.getWindowManager().getDefaultDisplay().getRotation(); }
        catch (Throwable t) { return android.view.Surface.ROTATION_0; }
    }

    /**
     * Returns early until the view has a size; the surface size-change callback calls it again
     * later. At 0 the matrix stays identity, and at 180 it is a half turn about the centre.
     */
    void configureTransform() {
        if (previewSize == null || tv == null) return;
        int rot = rotation();
        int vw = tv.getWidth(), vh = tv.getHeight();
        if (vw == 0 || vh == 0) return;
        Matrix m = new Matrix();
        if (rot == android.view.Surface.ROTATION_90 || rot == android.view.Surface.ROTATION_270) {
            RectF vr = new RectF(0, 0, vw, vh);
            RectF br = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            float cx = vr.centerX(), cy = vr.centerY();
            br.offset(cx - br.centerX(), cy - br.centerY());
            // Maps the view onto a buffer rectangle with swapped sides, centred on the view, to
            // undo the buffer's own stretch.
            m.setRectToRect(vr, br, Matrix.ScaleToFit.FILL);
            // Takes the larger scale so the image covers the view, cropping whatever overflows.
            float sc = Math.max((float) vh / previewSize.getHeight(),
                    (float) vw / previewSize.getWidth());
            m.postScale(sc, sc, cx, cy);
            // ROTATION_90 has the value 1, giving -90 degrees, and ROTATION_270 has the value 3,
            // giving +90 degrees.
            m.postRotate(90 * (rot - 2), cx, cy);
        } else if (rot == android.view.Surface.ROTATION_180) {
            m.postRotate(180, vw / 2f, vh / 2f);
        }
        tv.setTransform(m);
    }

    void startSession() {
        try {
            SurfaceTexture st = tv.getSurfaceTexture();
            if (st == null || cam == null) return;
            // Makes the texture buffer the chosen preview size, matching what sizeTexture and
            // configureTransform assumed.
            st.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            final Surface ps = new Surface(st);
            // Both outputs are declared here so a still capture can target the JPEG reader without
            // rebuilding the session.
            cam.createCaptureSession(Arrays.asList(ps, jpegReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        public void onConfigured(CameraCaptureSession s) {
                            // This arrives later on the camera thread, so closed and cam are
                            // checked again; the session and surface are released if the scanner
                            // went away meanwhile.
                            if (cam == null || closed) {
                                try { s.close(); } catch (Throwable ignored) {}
                                ps.release();
                                return;
                            }
                            session = s;
                            // Kept so closeCamera can release it and repeat and capture can target
                            // it.
                            previewSurface = ps;
                            repeat();
                        }
                        public void onConfigureFailed(CameraCaptureSession s) {
                            ps.release();
                            activity.ui.post(() -> {
                                if (!closed) listener.cameraFailed("Camera could not start a preview");
                            });
                        }
                    }, camH);
        } catch (Throwable t) {
            activity.ui.post(() -> { if (!closed) listener.cameraFailed("Camera preview failed"); });
        }
    }

    /**
     * Rebuilds the repeating preview request from the current torch flag, which is why toggleTorch
     * posts it again. Errors leave the previous request running.
     */
    void repeat() {
        try {
            if (session == null || cam == null) return;
            CaptureRequest.Builder b = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            b.addTarget(previewSurface);
            b.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            b.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON);
            b.set(CaptureRequest.FLASH_MODE, torch
                    ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            session.setRepeatingRequest(b.build(), null, camH);
        } catch (Throwable ignored) {}
    }

    void toggleTorch() {
        if (!flashAvailable) return;
        torch = !torch;
        flashBtn.setText(UiText.t(PdfUi.glyph(torch ? "flash_on" : "flash_off")));
        // Run on the camera thread to serialise it with other camera calls. Before the first open,
        // camH is null and only the flag flips; the next repeat picks it up.
        if (camH != null) camH.post(this::repeat);
    }

    /* ---- capture ----------------------------------------------------- */

    void capture(boolean fromAuto) {
        // capturing blocks overlapping shots. It is cleared after the JPEG is handled, when
        // building the request fails, or in closeCamera.
        if (capturing || closed) return;
        if (session == null || cam == null) {
            if (!fromAuto) PdfUi.toast(activity, "Camera is still starting");
            return;
        }
        capturing = true;
        // The auto-capture gap in onQuad counts from here, the start of the capture.
        lastShot = SystemClock.uptimeMillis();
        armed = false; // re-arm comes from a fresh, different detection
        // Cloned so later smoothing of quad does not change what the page is saved with; when
        // devOrientation is not 0, the page gets null edges.
        pendingQuad = (quad != null && devOrientation == 0) ? quad.clone() : null;
        pill.setText(UiText.t("Capturing..."));
        // Capture flash
        flashFx.setAlpha(0.85f);
        flashFx.animate().alpha(0f).setDuration(260).start();

        // The preview surface is also targeted so the preview keeps running during the still.
        camH.post(() -> {
            try {
                CaptureRequest.Builder b = cam.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                b.addTarget(jpegReader.getSurface());
                b.addTarget(previewSurface);
                b.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                b.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                b.set(CaptureRequest.FLASH_MODE, torch
                        ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                b.set(CaptureRequest.JPEG_QUALITY, (byte) 92);
                // A sensor at 90 with the device at 0 gives 90; with the device at 270 it gives
                // (90+270+360) % 360 = 0.
                b.set(CaptureRequest.JPEG_ORIENTATION,
                        (sensorOrientation + devOrientation + 360) % 360);
                session.capture(b.build(), Pdf450Cam.callback(this), camH);
            } catch (Throwable t) {
                // Resets the flag here, on the camera thread, so the next capture is not blocked
                // when the request cannot be built or sent.
                capturing = false;
                activity.ui.post(() -> PdfUi.toast(activity, "Capture failed, try again"));
            }
        });
    }

    /**
     * Written on both the UI and camera threads, hence volatile.
     */
    volatile boolean capturing;

    /**
     * Runs on the camera thread. It copies the single JPEG plane into a file under cache/pdf-scan
     * named by the current millisecond. Any failure leaves out as null, and the image is always
     * closed so the reader can deliver more. pendingQuad is read when the image arrives.
     */
    void onJpeg(ImageReader r) {
        File out = null;
        Image img = null;
        try {
            img = r.acquireNextImage();
            if (img == null) return;
            ByteBuffer buf = img.getPlanes()[0].getBuffer();
            byte[] data = new byte[buf.remaining()];
            buf.get(data);
            File dir = new File(activity.getCacheDir(), "pdf-scan");
            // The result is not checked; a missing directory shows up as an exception when the
            // file is opened.
            dir.mkdirs();
            out = new File(dir, "cap_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(data);
            }
        } catch (Throwable t) {
            out = null;
        } finally {
            if (img != null) img.close();
        }
        final File done = out;
        final float[] edges = pendingQuad;
        // capturing is cleared on the UI thread even after close, but nothing reaches the listener
        // once the scanner is closed.
        activity.ui.post(() -> {
            capturing = false;
            if (closed) return;
            if (done == null) {
                PdfUi.toast(activity, "Could not save the photo");
                return;
            }
            listener.captured(done, edges);
        });
    }

    /**
     * Null-safe and ignores exceptions, so it can run repeatedly from pause, surface loss and
     * release. Clearing capturing keeps an interrupted shot from blocking later ones; openCamera
     * recreates the reader.
     */
    void closeCamera() {
        try { if (session != null) session.close(); } catch (Throwable ignored) {}
        session = null;
        try { if (previewSurface != null) previewSurface.release(); } catch (Throwable ignored) {}
        previewSurface = null;
        try { if (cam != null) cam.close(); } catch (Throwable ignored) {}
        cam = null;
        try { if (jpegReader != null) jpegReader.close(); } catch (Throwable ignored) {}
        jpegReader = null;
        capturing = false;
    }

    /* ---- live detection loop ----------------------------------------- */

    final Runnable analyzeTick = new Runnable() {
        public void run() {
            if (closed) return;
            activity.ui.postDelayed(this, 220); // ~4-5 analyses/sec
            if (analyzing || session == null || !tv.isAvailable()
                    || tv.getWidth() == 0) return;
            final int w = 320;
            // Keeps the view's aspect ratio at 320 px wide: a 1080x1440 view gives 1440*320/1080 =
            // 426, and the height never drops below 40.
            final int h = Math.max(40, tv.getHeight() * w / Math.max(1, tv.getWidth()));
            final Bitmap bmp;
            try {
                // Reads the frame as displayed, so detected corners are in view coordinates,
                // matching the overlay.
                bmp = tv.getBitmap(w, h);
            } catch (Throwable t) {
                return;
            }
            if (bmp == null) return;
            // Set only once a bitmap exists, so a failed grab does not stall later ticks.
            analyzing = true;
            try {
                analyzer.execute(() -> {
                    float[] r = null;
                    try {
                        int bw = bmp.getWidth(), bh = bmp.getHeight();
                        int[] px = new int[bw * bh];
                        bmp.getPixels(px, 0, bw, 0, 0, bw, bh);
                        int[] luma = PdfScanEdges.luma(px);
                        r = PdfScanEdges.detect(luma, bw, bh);
                    } catch (Throwable ignored) {
                    } finally {
                        // Freed once its pixels have been copied, whether or not detection
                        // succeeded.
                        bmp.recycle();
                    }
                    final float[] fr = r;
                    // The result is handed back to the UI thread, so quad, lastRaw and the timers
                    // are only touched there.
                    activity.ui.post(() -> {
                        analyzing = false;
                        onQuad(fr);
                    });
                });
            } catch (Throwable t) {
                analyzing = false;
                bmp.recycle();
            }
        }
    };

    /**
     * A null result clears the outline only when the previous tick also found nothing, so a single
     * missed frame does not make it flicker. Any miss stops the steadiness timer and re-arms.
     */
    void onQuad(float[] raw) {
        if (closed) return;
        long now = SystemClock.uptimeMillis();
        if (raw == null) {
            if (quad != null && lastRaw == null) {
                quad = null;
                overlay.set(null);
            }
            lastRaw = null;
            steadySince = 0;
            // No page in view (put the next one down): re-arm for it.
            armed = true;
            if (!capturing) pill.setText(UiText.t("Looking for a document..."));
            return;
        }
        // Largest single-coordinate change since the last detection, as a fraction of the view; 1
        // when there was none, so a first detection always counts as a jump.
        float dLast = lastRaw == null ? 1f : maxDelta(raw, lastRaw);
        lastRaw = raw;
        // A move over 0.08 snaps the outline and restarts the timer; a move over 0.12 counts as a
        // new page. For example, a 0.10 move snaps but does not re-arm.
        if (quad == null || dLast > 0.08f) {
            quad = raw.clone();
            steadySince = now;
            if (dLast > 0.12f) armed = true; // a different document: re-arm
        } else {
            // Eases 45% toward the new corners: an old 0.50 and a new 0.52 give 0.509. Drift above
            // 0.02 still restarts the steadiness timer.
            for (int i = 0; i < 8; i++) quad[i] = quad[i] * 0.55f + raw[i] * 0.45f;
            if (dLast > 0.02f) steadySince = now; // small drift resets the clock
        }
        overlay.set(quad);
        // Steady means 1100 ms without a jump or drift over 0.02.
        boolean steady = steadySince > 0 && now - steadySince > 1100;
        if (!capturing) {
            pill.setText(UiText.t(!auto ? "Document found · tap the shutter"
                    : steady && armed ? "Hold still..."
                    : armed ? "Document found · hold steady" : "Move to the next page"));
        }
        // capture clears armed, so the same page is not shot again until it leaves view or is
        // replaced by a jump over 0.12. The 1600 ms gap also spaces out shots.
        if (auto && steady && armed && !capturing && now - lastShot > 1600) {
            capture(true);
        }
    }

    /**
     * Reads only the first 8 values of each array, which every outline here has.
     */
    static float maxDelta(float[] a, float[] b) {
        float d = 0;
        for (int i = 0; i < 8; i++) d = Math.max(d, Math.abs(a[i] - b[i]));
        return d;
    }

    /** The document outline, drawn over the preview. */
    static final class Overlay extends View {
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        float[] quad;

        Overlay(Context c) {
            super(c);
            float d = c.getResources().getDisplayMetrics().density;
            fill.setColor(0x2EE53935);
            stroke.setColor(0xFFE53935);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(d * 3);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            dot.setColor(0xFFFFFFFF);
            ring.setColor(0xFFE53935);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(d * 3);
        }

        /**
         * Keeps its own copy so the caller's in-place easing only shows after the next set call.
         */
        void set(float[] q) {
            quad = q == null ? null : q.clone();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (quad == null) return;
            int w = getWidth(), h = getHeight();
            path.reset();
            // Corners are fractions, so they are scaled by this view's size, which equals the
            // preview's.
            path.moveTo(quad[0] * w, quad[1] * h);
            for (int i = 2; i < 8; i += 2) path.lineTo(quad[i] * w, quad[i + 1] * h);
            path.close();
            canvas.drawPath(path, fill);
            canvas.drawPath(path, stroke);
            // The 7 dp corner circles are painted twice: a white fill, then a red ring of the same
            // radius.
            float r = getResources().getDisplayMetrics().density * 7;
            for (int i = 0; i < 8; i += 2) {
                canvas.drawCircle(quad[i] * w, quad[i + 1] * h, r, dot);
                canvas.drawCircle(quad[i] * w, quad[i + 1] * h, r, ring);
            }
        }
    }
}
