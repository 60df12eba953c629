/*
 * Click listener that keeps eleven values passed in when it is built and, on each click, hands
 * them with the clicked view to a static MainActivity method. The array fields share mutable
 * state, because that method and the listener's creator see the same array objects.
 */
package com.privonex.ucturbo;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda677 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ Runnable[] f$3;
    public final /* synthetic */ String[] f$4;
    public final /* synthetic */ long[] f$5;
    public final /* synthetic */ ProgressBar f$6;
    public final /* synthetic */ TextView f$7;
    public final /* synthetic */ Runnable[] f$8;
    public final /* synthetic */ boolean[] f$9;
    public final /* synthetic */ File f$10;

    /**
     * Stores each argument as given; arrays are kept by reference, so values written into them
     * later are seen on the next click.
     */
    public MainActivity$$ExternalSyntheticLambda677(MainActivity activity, int[] ints, TextView label,
            Runnable[] runnables, String[] texts, long[] longs, ProgressBar bar, TextView otherLabel,
            Runnable[] otherRunnables, boolean[] flags, File file) {
        this.f$0 = activity;
        this.f$1 = ints;
        this.f$2 = label;
        this.f$3 = runnables;
        this.f$4 = texts;
        this.f$5 = longs;
        this.f$6 = bar;
        this.f$7 = otherLabel;
        this.f$8 = otherRunnables;
        this.f$9 = flags;
        this.f$10 = file;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Arguments go in field order f$0 to f$10 and then the view, which must match the target
        // method's parameter order.
        MainActivity.$r8$lambda$gWEKMzsVzjouzwViFZ6z_G2eaL0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
