package com.privonex.ucturbo;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Click handler that forwards its captured values plus the clicked view to a static MainActivity
 * method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda508 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ Runnable[] f$4;
    public final /* synthetic */ Runnable[] f$5;
    public final /* synthetic */ LinearLayout f$6;

    public MainActivity$$ExternalSyntheticLambda508(MainActivity activity, int[] ints, int index, LinearLayout layout,
            Runnable[] runnables, Runnable[] otherRunnables, LinearLayout otherLayout) {
        this.f$0 = activity;
        this.f$1 = ints;
        this.f$2 = index;
        this.f$3 = layout;
        this.f$4 = runnables;
        this.f$5 = otherRunnables;
        this.f$6 = otherLayout;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The int array and both Runnable arrays are the objects given to the constructor, not
        // copies, so anything the method writes into them persists across clicks.
        MainActivity.$r8$lambda$BW8sfWVfiqTAu35a61txwLw2sUw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
