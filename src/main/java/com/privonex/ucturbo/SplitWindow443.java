/*
 * Reports the window size in pixels through WindowFit443, falling back to raw display metrics if
 * that throws. It also tracks the window size in dp across configuration changes. lastWdp and
 * lastHdp are static and shared by all callers. seed() fills them once; onConfig() compares old
 * and new values and, when WindowFit443 says the dial must be rebuilt, posts a rebuild to the
 * activity's UI handler.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.widget.Toast;

/** Tracks window size changes; dial rebuilds are queued on the UI thread. */
final class SplitWindow443 {
    private SplitWindow443() {}
    private static int lastWdp = -1;
    private static int lastHdp = -1;

    static int w(Context c) {
        // Only an activity context seeds the stored size, so the first onConfig has a baseline to
        // compare against.
        if (c instanceof MainActivity) seed(c);
        try {
            DisplayMetrics dm = c.getResources().getDisplayMetrics();
            Configuration cfg = c.getResources().getConfiguration();
            return WindowFit443.windowPx(dm.widthPixels, cfg.screenWidthDp, dm.density);
        } catch (Throwable t) { return c.getResources().getDisplayMetrics().widthPixels; }
    }

    static int h(Context c) {
        try {
            DisplayMetrics dm = c.getResources().getDisplayMetrics();
            Configuration cfg = c.getResources().getConfiguration();
            return WindowFit443.windowPx(dm.heightPixels, cfg.screenHeightDp, dm.density);
        } catch (Throwable t) { return c.getResources().getDisplayMetrics().heightPixels; }
    }

    static void onConfig(final MainActivity a, Configuration cfg) {
        if (a == null || cfg == null) return;
        // The old values are captured before being overwritten. The stored size updates even when
        // no rebuild follows.
        int ow = lastWdp, oh = lastHdp;
        lastWdp = cfg.screenWidthDp;
        lastHdp = cfg.screenHeightDp;
        if (!WindowFit443.resized(ow, oh, cfg.screenWidthDp, cfg.screenHeightDp)) return;
        if (WindowFit443.dialRebuild(ow, cfg.screenWidthDp))
            a.ui.post(() -> {
                try {
                    if (!a.isFinishing() && !a.isDestroyed()
                        && a.dial != null && a.sp != null) a.rebuildDial();
                } catch (Throwable ignored) { }
            });
    }

    static void seed(Context c) {
        try {
            Configuration cfg = c.getResources().getConfiguration();
            // The size is seeded only while unset (-1 or 0), so this never overwrites a size
            // recorded by onConfig.
            if (lastWdp <= 0) { lastWdp = cfg.screenWidthDp; lastHdp = cfg.screenHeightDp; }
        } catch (Throwable ignored) { }
    }

    static void privateClosed(MainActivity a, boolean live) {
        if (!live || a == null || a.isFinishing()) return;
        // The toast text depends on whether the UI language code is "hi". Any failure is
        // swallowed.
        try { RabexToast.show(a, WindowFit443.privateClosed("hi".equals(UiText.code())), Toast.LENGTH_LONG); }
        catch (Throwable ignored) { }
    }
}
