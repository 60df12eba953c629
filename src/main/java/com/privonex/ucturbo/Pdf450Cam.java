/*
 * Detects a camera shot that never completes and decides whether the scan filter bar must be
 * rebuilt. callback captures cam.lastShot when the request is made. It then schedules a check on
 * the camera handler and returns a listener for failures, and both paths end in reset. reset
 * clears capturing only while that same shot is still pending, then posts a toast on the UI
 * thread. sameFilters caches an identity key in the bar's tag.
 */
package com.privonex.ucturbo;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.widget.LinearLayout;

/** Camera capture timeout and filter-bar policy for the scan camera. */
final class Pdf450Cam {
    static final long TIMEOUT_MS = 4000L;

    private Pdf450Cam() {}

    /** True when the shot requested at lastShot is still outstanding after the timeout. */
    static boolean stuck(boolean capturing, long lastShot, long nowUptime) {
        // A lastShot of 0 means no shot is recorded. For example, with lastShot 10000 and now
        // 14000, the difference of 4000 reaches TIMEOUT_MS, so the shot counts as stuck.
        return capturing && lastShot > 0 && nowUptime - lastShot >= TIMEOUT_MS;
    }

    static void reset(final PdfScanCamera cam, long shotAt) {
        // The lastShot check keeps a late timer or failure from an earlier shot from cancelling a
        // newer one.
        if (cam == null || cam.closed || !cam.capturing
                || cam.lastShot != shotAt) return;
        cam.capturing = false;
        cam.activity.ui.post(new Runnable() { public void run() {
            // closed is checked again because the camera may close before the posted toast runs.
            if (!cam.closed) PdfUi.toast(cam.activity, "Capture failed, try again");
        } });
    }

    static String filterKey(Object item, Object base, int filter) {
        if (item == null) return null;
        // Identity hashes change when the item or its base object is replaced, even if the
        // contents are equal; a null base contributes 0.
        return System.identityHashCode(item) + ":"
                + (base == null ? 0 : System.identityHashCode(base)) + ":" + filter;
    }

    static boolean sameFilters(LinearLayout bar, PdfScan.PageItem item) {
        if (bar == null) return false;
        String key = item == null ? null : filterKey(item, item.base, item.filter);
        Object old = bar.getTag();
        boolean same = key != null && key.equals(old)
                && bar.getChildCount() == 4 && item.base != null;
        // On a mismatch the new key is stored, or null when there is no base, so the next call can
        // match.
        if (!same) bar.setTag(item == null || item.base == null ? null : key);
        return same;
    }

    static CameraCaptureSession.CaptureCallback callback(final PdfScanCamera cam) {
        final long shotAt = cam.lastShot;
        try {
            if (cam.camH != null) {
                cam.camH.postDelayed(new Runnable() {
                    public void run() {
                        if (stuck(cam.capturing, shotAt,
                                SystemClock.uptimeMillis())) reset(cam, shotAt);
                    }
                }, TIMEOUT_MS + 100);
            }
        } catch (Throwable ignored) {}
        return new CameraCaptureSession.CaptureCallback() {
            // A reported failure resets at once instead of waiting for the timer.
            @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r,
                    CaptureFailure f) { reset(cam, shotAt); }
        };
    }
}
