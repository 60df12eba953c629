package com.privonex.ucturbo;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps centred dialogs from becoming full-height sheets: they wrap their content up to a cap of
 * the screen height and scroll inside beyond it. Bottom-gravity dialogs are not touched.
 */
final class Compact445 {
    static final boolean ENABLED = true;

    /** Largest fraction of the screen height a centred dialog may take. */
    static final float MAX_FRACTION = 0.85f;

    /**
     * View.setTag(int, Object) needs a key in the app's resource-id range; a 0x7F top byte
     * satisfies that.
     */
    static final int R_TAG = 0x7F4A5445;
    /**
     * The decor is compared with this object by identity, so the layout listener is attached only
     * once per dialog.
     */
    static final Object TAG = new Object();

    private Compact445() {}

    /** Returns the correct LayoutParams height. Tall forms grow to the cap and then scroll inside;
     *  short forms wrap. */
    static int height(int contentHeight, int displayHeight) {
        // Example: display 2000 gives a cap of 1700. Content of 1200 wraps, while content of 1900
        // gets 1700 and scrolls. A display height of 0 or less always wraps.
        int cap = Math.round(displayHeight * MAX_FRACTION);
        return displayHeight <= 0 || contentHeight <= cap ? WindowManager.LayoutParams.WRAP_CONTENT : cap;
    }

    /** Only centred/compact dialogs are form-sized. A bottom sheet may be large and still feels normal. */
    static boolean centre(int gravity) {
        // Only the vertical bits are compared, so BOTTOM|CENTER_HORIZONTAL still counts as a
        // bottom sheet. CENTER and TOP count as centred.
        return (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM;
    }

    /** Attaches the measurement-based height behaviour to an already-created dialog. */
    static void card(MainActivity a, Dialog d) {
        if (a == null || d == null) return;
        try {
            Window w = d.getWindow();
            if (w == null) return;
            WindowManager.LayoutParams p = w.getAttributes();
            if (!centre(p.gravity)) return;
            // Preserve the caller's width, but turn a full-height request into a measured WRAP.
            if (p.height == WindowManager.LayoutParams.MATCH_PARENT) {
                // With MATCH_PARENT the decor would always measure full height, and the listener
                // below could never see the content's own size.
                w.setLayout(p.width, WindowManager.LayoutParams.WRAP_CONTENT);
            }
            View decor = w.getDecorView();
            if (decor.getTag(R_TAG) == TAG) return;
            decor.setTag(R_TAG, TAG);
            decor.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, oright, ob) -> {
                try {
                    int layoutHeight = b - t;
                    // The screen height is re-read on each layout, so a rotation is measured
                    // against the current height.
                    int screenHeight = a.getResources().getDisplayMetrics().heightPixels;
                    int next = height(layoutHeight, screenHeight);
                    WindowManager.LayoutParams q = w.getAttributes();
                    // WRAP_CONTENT is negative, so this only ever applies the cap. It never turns
                    // a capped window back into wrapping.
                    if (next > 0 && q.height != next) w.setLayout(q.width, next);
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }
}
