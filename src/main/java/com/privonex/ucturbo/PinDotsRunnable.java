/*
 * Packs the state needed to redraw the PIN dots into a Runnable, so the redraw can be posted or
 * passed around; run hands every field to MainActivity.drawPinDots.
 */
package com.privonex.ucturbo;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class PinDotsRunnable implements Runnable {
    public final MainActivity activity;
    public final LinearLayout dots;
    public final StringBuilder entered;
    public final int[] places;
    public final int[] drawn;
    public final PinLockGlyph glyph;
    public final TextView okKey;

    public PinDotsRunnable(MainActivity activity, LinearLayout dots, StringBuilder entered,
            int[] places, int[] drawn, PinLockGlyph glyph, TextView okKey) {
        this.activity = activity;
        this.dots = dots;
        this.entered = entered;
        this.places = places;
        this.drawn = drawn;
        this.glyph = glyph;
        this.okKey = okKey;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The builder and arrays are shared references, so each run sees their contents at that
        // moment, not at construction.
        MainActivity.drawPinDots(this.activity, this.dots, this.entered, this.places, this.drawn, this.glyph, this.okKey);
    }
}
