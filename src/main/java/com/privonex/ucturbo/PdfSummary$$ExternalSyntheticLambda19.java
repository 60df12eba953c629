package com.privonex.ucturbo;

import android.view.View;
import android.widget.TextView;

/**
 * Click handler that passes its captured selections, values, index, activity, views and callback,
 * plus the clicked view, to PdfSummary._lambda$show$4. Arrays are held by reference, so changes
 * there are shared.
 */
public final /* synthetic */ class PdfSummary$$ExternalSyntheticLambda19 implements View.OnClickListener {
    public final /* synthetic */ int[] f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ MainActivity f$3;
    public final /* synthetic */ TextView[] f$4;
    public final /* synthetic */ Runnable f$5;

    public /* synthetic */ PdfSummary$$ExternalSyntheticLambda19(int[] selected, int[] values, int index, MainActivity activity, TextView[] views, Runnable onChange) {
        this.f$0 = selected;
        this.f$1 = values;
        this.f$2 = index;
        this.f$3 = activity;
        this.f$4 = views;
        this.f$5 = onChange;
    }

    @Override
    public final void onClick(View view) {
        PdfSummary._lambda$show$4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
