/*
 * Holds values captured when it is built and, on each click, hands them with the clicked view to
 * MainActivity.chooseClosedFilter, which does all the work; the listener keeps no state of its
 * own.
 */
package com.privonex.ucturbo;

import android.view.View;
import android.widget.LinearLayout;

public final class ClosedFilterClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * state, render and head are array references, so the callee sees and changes the same
     * elements as the code that made them.
     */
    public final int[] state;
    public final int index;
    public final LinearLayout chips;
    public final Runnable[] render;
    public final Runnable[] head;
    public final LinearLayout list;

    public ClosedFilterClickListener(MainActivity activity, int[] state, int index, LinearLayout chips,
            Runnable[] render, Runnable[] head, LinearLayout list) {
        this.activity = activity;
        this.state = state;
        this.index = index;
        this.chips = chips;
        this.render = render;
        this.head = head;
        this.list = list;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.chooseClosedFilter(this.activity, this.state, this.index, this.chips, this.render, this.head, this.list, view);
    }
}
