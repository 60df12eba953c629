package com.privonex.ucturbo;

import android.view.View;
import android.widget.TextView;

/**
 * Click handler that passes its captured selections, options, index, activity and views, plus the
 * clicked view, to PdfSummary.chooseLanguage. Arrays are held by reference, so changes there are
 * shared.
 */
public final class LanguageChipClickListener implements View.OnClickListener {
    public final String[] selected;
    public final String[][] options;
    public final int index;
    public final MainActivity activity;
    public final TextView[] views;

    public LanguageChipClickListener(String[] selected, String[][] options, int index, MainActivity activity, TextView[] views) {
        this.selected = selected;
        this.options = options;
        this.index = index;
        this.activity = activity;
        this.views = views;
    }

    @Override
    public final void onClick(View view) {
        PdfSummary.chooseLanguage(this.selected, this.options, this.index, this.activity, this.views, view);
    }
}
