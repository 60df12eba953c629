package com.privonex.ucturbo;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Runnable that passes a layout, a StringBuilder, two int arrays, a PinLockGlyph and a label to a
 * static MainActivity method.
 */
public final /* synthetic */ class PinDotsRunnable implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ LinearLayout dots;
    public final /* synthetic */ StringBuilder entered;
    public final /* synthetic */ int[] places;
    public final /* synthetic */ int[] drawn;
    public final /* synthetic */ PinLockGlyph glyph;
    public final /* synthetic */ TextView okKey;

    public PinDotsRunnable(MainActivity activity, LinearLayout layout, StringBuilder builder,
            int[] ints, int[] otherInts, PinLockGlyph glyph, TextView label) {
        this.activity = activity;
        this.dots = layout;
        this.entered = builder;
        this.places = ints;
        this.drawn = otherInts;
        this.glyph = glyph;
        this.okKey = label;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The StringBuilder and int arrays are shared, not copied. The method sees their contents
        // at run time, not at construction.
        MainActivity.drawPinDots(this.activity, this.dots, this.entered, this.places, this.drawn, this.glyph, this.okKey);
    }
}
