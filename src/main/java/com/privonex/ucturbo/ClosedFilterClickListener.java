package com.privonex.ucturbo;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Click handler that forwards its captured values plus the clicked view to a static MainActivity
 * method.
 */
public final /* synthetic */ class ClosedFilterClickListener implements View.OnClickListener {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ int[] state;
    public final /* synthetic */ int index;
    public final /* synthetic */ LinearLayout chips;
    public final /* synthetic */ Runnable[] render;
    public final /* synthetic */ Runnable[] head;
    public final /* synthetic */ LinearLayout list;

    public ClosedFilterClickListener(MainActivity activity, int[] ints, int index, LinearLayout layout,
            Runnable[] runnables, Runnable[] otherRunnables, LinearLayout otherLayout) {
        this.activity = activity;
        this.state = ints;
        this.index = index;
        this.chips = layout;
        this.render = runnables;
        this.head = otherRunnables;
        this.list = otherLayout;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The int array and both Runnable arrays are the objects given to the constructor, not
        // copies, so anything the method writes into them persists across clicks.
        MainActivity.chooseClosedFilter(this.activity, this.state, this.index, this.chips, this.render, this.head, this.list, view);
    }
}
