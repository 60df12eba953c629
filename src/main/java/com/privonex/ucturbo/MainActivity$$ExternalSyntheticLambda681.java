package com.privonex.ucturbo;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Runnable that passes a layout, a StringBuilder, two int arrays, a PinLockGlyph and a label to a
 * static MainActivity method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda681 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ LinearLayout f$1;
    public final /* synthetic */ StringBuilder f$2;
    public final /* synthetic */ int[] f$3;
    public final /* synthetic */ int[] f$4;
    public final /* synthetic */ PinLockGlyph f$5;
    public final /* synthetic */ TextView f$6;

    public MainActivity$$ExternalSyntheticLambda681(MainActivity activity, LinearLayout layout, StringBuilder builder,
            int[] ints, int[] otherInts, PinLockGlyph glyph, TextView label) {
        this.f$0 = activity;
        this.f$1 = layout;
        this.f$2 = builder;
        this.f$3 = ints;
        this.f$4 = otherInts;
        this.f$5 = glyph;
        this.f$6 = label;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The StringBuilder and int arrays are shared, not copied. The method sees their contents
        // at run time, not at construction.
        MainActivity.$r8$lambda$Syw3nPyp9itN30LivSvEiQZhcFA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
