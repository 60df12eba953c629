/*
 * Writes debug-log snapshots of the activity's fullscreen state, only while the RabexFsDiag tag is
 * loggable at DEBUG. event() numbers each snapshot and logs one summary line (mode, PiP, overlay
 * flags, system-UI flags, display mode, WebView package), then per-view detail for the custom
 * view, the inline WebView and the outer container's children, plus an asynchronous page-side
 * report. startSampling() repeats event() every two seconds on the activity's ui handler until
 * fullscreen ends. The static counter and sampling flag are shared by every caller.
 */
package com.privonex.ucturbo;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/** Inline-fullscreen diagnostics. Logs ONLY when the RabexFsDiag tag is loggable at
 *  DEBUG (`adb shell setprop log.tag.RabexFsDiag DEBUG`), so normal users pay one
 *  Log.isLoggable() call per event. Records fullscreen mode, PiP, overlay visibility,
 *  system-bar flags, display mode, WebView version, and the customView's View subtree
 *  + SurfaceView/TextureView geometry. */
final class FsDiag425 {
    static final String TAG = "RabexFsDiag";

    /**
     * Incremented once per logged snapshot; every line of that snapshot, including the later page
     * callback, carries "#id" so they can be grouped.
     */
    private static long seq;
    /**
     * Keeps a second sampling loop from starting; cleared only when the running loop stops itself.
     */
    private static boolean sampling;

    static boolean on() {
        // Any Throwable counts as "off", so diagnostics can never break the caller.
        try { return Log.isLoggable(TAG, Log.DEBUG); } catch (Throwable t) { return false; }
    }

    /**
     * One-line summary of a view; booleans are printed as 1/0 and a null view as "null".
     */
    private static String view(View v) {
        if (v == null) return "null";
        StringBuilder s = new StringBuilder();
        s.append(v.getClass().getName()).append(" vis=").append(v.getVisibility())
         .append(" shown=").append(v.isShown() ? 1 : 0)
         .append(" layer=").append(v.getLayerType())
         .append(" hw=").append(v.isHardwareAccelerated() ? 1 : 0)
         .append(" size=").append(v.getWidth()).append('x').append(v.getHeight())
         .append(" scale=").append(v.getScaleX()).append(',').append(v.getScaleY())
         .append(" tr=").append(v.getTranslationX()).append(',').append(v.getTranslationY())
         .append(',').append(v.getTranslationZ())
         .append(" z=").append(v.getZ())
         .append(" alpha=").append(v.getAlpha());
        return s.toString();
    }

    /**
     * Reports the first SurfaceView and the first TextureView that the capped searches find. If
     * one of them throws, "err <Class>" is appended to whatever was already built. If nothing is
     * found, the result is "none".
     */
    private static String surfaces(View root) {
        if (root == null) return "none";
        StringBuilder s = new StringBuilder();
        try {
            SurfaceView sv = findSurfaceView(root);
            if (sv != null) {
                // The holder's surface frame can differ from the view's laid-out size, so both are
                // logged.
                android.graphics.Rect fr = sv.getHolder().getSurfaceFrame();
                s.append("SurfaceView frame=").append(fr.width()).append('x').append(fr.height())
                 .append(' ').append(view(sv)).append("; ");
            }
            TextureView tv = findTextureView(root);
            if (tv != null) {
                s.append("TextureView available=").append(tv.isAvailable() ? 1 : 0)
                 .append(' ').append(view(tv)).append("; ");
            }
        } catch (Throwable t) { s.append("err ").append(t.getClass().getSimpleName()); }
        return s.length() == 0 ? "none" : s.toString();
    }

    /**
     * Children are listed in index order with their z, e.g. "0:WebView/v0/a1.0/z0.0 ", where v is
     * the raw visibility value.
     */
    private static String zorder(ViewGroup container) {
        if (container == null) return "null";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            View c = container.getChildAt(i);
            s.append(i).append(':').append(c.getClass().getSimpleName())
             .append("/v").append(c.getVisibility())
             .append("/a").append(c.getAlpha())
             .append("/z").append(c.getZ())
             .append(' ');
        }
        return s.toString();
    }

    /** One structured snapshot of fullscreen state. `a` may be null. */
    static void event(MainActivity a, String why) {
        if (a == null) return;
        // Fs451.entered runs before the loggable check, so it runs on every call even when logging
        // is off; a true result suppresses the snapshot.
        if (Fs451.entered(a, why) || !on()) return;
        try {
            // The id is taken only after the early returns, so skipped calls use up no numbers.
            final long id = ++seq;
            boolean pip = false;
            try { pip = Build.VERSION.SDK_INT >= 26 && a.isInPictureInPictureMode(); } catch (Throwable ignored) {}
            // A native custom view takes precedence over the inline flag when both are set.
            final String mode = a.customView != null ? "native" : (a.inlineFsActive ? "inline" : "none");
            final WebView wv = (a.inlineFsActive && a.inlineFsTab != null) ? a.inlineFsTab.wv : null;
            String webview = "?";
            try {
                // WebView.getCurrentWebViewPackage exists only from API 26; older devices log "?".
                if (Build.VERSION.SDK_INT >= 26) {
                    PackageInfo pi = WebView.getCurrentWebViewPackage();
                    webview = pi == null ? "?" : pi.packageName + "/" + pi.versionName;
                }
            } catch (Throwable ignored) {}
            String display = "?";
            try {
                Display.Mode m = a.getWindowManager().getDefaultDisplay().getMode();
                display = m.getPhysicalWidth() + "x" + m.getPhysicalHeight() + "@" + m.getRefreshRate();
            } catch (Throwable ignored) {}
            Log.d(TAG, "#" + id + " " + why
                    + " mode=" + mode
                    + " size=" + a.inlineFsSizeMode
                    + " pip=" + (pip ? 1 : 0)
                    + " overlayShown=" + (a.fsVidc != null && a.fsVidc.shownNow() ? 1 : 0)
                    + " overlaySync=" + (a.fsVidc != null && a.fsVidc.syncing() ? 1 : 0)
                    + " sysui=" + Integer.toHexString(a.getWindow().getDecorView().getSystemUiVisibility())
                    + " display=" + display
                    + " webview=" + webview);
            if (a.customView != null) {
                Log.d(TAG, "#" + id + " customView " + view(a.customView));
                Log.d(TAG, "#" + id + " customView surfaces " + surfaces(a.customView));
                Log.d(TAG, "#" + id + " fsHolder " + view(a.fsHolder)
                        + " children " + zorder(a.fsHolder));
            }
            if (wv != null) {
                Log.d(TAG, "#" + id + " webview " + view(wv));
                Log.d(TAG, "#" + id + " webview surfaces " + surfaces(wv));
            }
            // The whole layering stack, bottom → top.
            Log.d(TAG, "#" + id + " outer z-order " + zorder(a.outer));
            // Page-side view of the same state, if the page provides a diag hook.
            if (wv != null) {
                // The callback arrives later on the ui thread with a JSON-encoded result;
                // 'no-diag' means the page has no hook. The captured id ties this line to its
                // snapshot.
                wv.evaluateJavascript(
                        "window.__rbxInlineFsDiag?window.__rbxInlineFsDiag():'no-diag'",
                        (String r) -> {
                            try { Log.d(TAG, "#" + id + " page " + r); } catch (Throwable ignored) {}
                        });
            }
        } catch (Throwable t) {
            // Any failure ends the snapshot with a single error line, never an exception.
            try { Log.d(TAG, "diag error " + t); } catch (Throwable ignored) {}
        }
    }

    /** Samples every 2s while fullscreen lives, then stops. */
    static void startSampling(final MainActivity a) {
        // No loop starts for a null activity, while a loop is already running, or when logging is
        // off.
        if (a == null || sampling || !on()) return;
        sampling = true;
        a.ui.postDelayed(new Runnable() {
            @Override public void run() {
                // The loop stops once the activity is destroyed, both fullscreen kinds have ended,
                // or the tag is turned off, which also frees the guard.
                if (a.isDestroyed() || (!a.inlineFsActive && a.customView == null) || !on()) {
                    sampling = false;
                    return;
                }
                event(a, "sample");
                // Reposts itself, so samples come every 2s starting 2s after the call, not
                // immediately.
                a.ui.postDelayed(this, 2000);
            }
        }, 2000);
    }

    /** Finds the first SurfaceView in the subtree (at most 12 children per level). */
    static SurfaceView findSurfaceView(View v) {
        // Depth-first search where a view is tested before its children. Only the first 12
        // children of each group are visited, so a SurfaceView under the 13th child is not found.
        if (v == null) return null;
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount() && i < 12; i++) {
                SurfaceView r = findSurfaceView(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Same capped depth-first search as findSurfaceView, matching TextureView instead.
     */
    static TextureView findTextureView(View v) {
        if (v == null) return null;
        if (v instanceof TextureView) return (TextureView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount() && i < 12; i++) {
                TextureView r = findTextureView(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

}
