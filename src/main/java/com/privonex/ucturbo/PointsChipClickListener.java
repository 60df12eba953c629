package com.privonex.ucturbo;

import android.view.View;
import android.widget.TextView;

/**
 * Click handler that passes its captured selections, values, index, activity, views and callback,
 * plus the clicked view, to PdfSummary.choosePoints. Arrays are held by reference, so changes
 * there are shared.
 */
public final class PointsChipClickListener implements View.OnClickListener {
    public final int[] selected;
    public final int[] values;
    public final int index;
    public final MainActivity activity;
    public final TextView[] views;
    public final Runnable onChange;

    public PointsChipClickListener(int[] selected, int[] values, int index, MainActivity activity, TextView[] views, Runnable onChange) {
        this.selected = selected;
        this.values = values;
        this.index = index;
        this.activity = activity;
        this.views = views;
        this.onChange = onChange;
    }

    @Override
    public final void onClick(View view) {
        PdfSummary.choosePoints(this.selected, this.values, this.index, this.activity, this.views, this.onChange, view);
    }
}
