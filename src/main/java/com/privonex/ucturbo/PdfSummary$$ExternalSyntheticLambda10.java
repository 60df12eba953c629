package com.privonex.ucturbo;

import android.view.View;
import android.widget.TextView;

/**
 * Click handler that passes its captured selections, options, index, activity and views, plus the
 * clicked view, to PdfSummary._lambda$show$7. Arrays are held by reference, so changes there are
 * shared.
 */
public final /* synthetic */ class PdfSummary$$ExternalSyntheticLambda10 implements View.OnClickListener {
    public final /* synthetic */ String[] f$0;
    public final /* synthetic */ String[][] f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ MainActivity f$3;
    public final /* synthetic */ TextView[] f$4;

    public /* synthetic */ PdfSummary$$ExternalSyntheticLambda10(String[] selected, String[][] options, int index, MainActivity activity, TextView[] views) {
        this.f$0 = selected;
        this.f$1 = options;
        this.f$2 = index;
        this.f$3 = activity;
        this.f$4 = views;
    }

    @Override
    public final void onClick(View view) {
        PdfSummary._lambda$show$7(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
