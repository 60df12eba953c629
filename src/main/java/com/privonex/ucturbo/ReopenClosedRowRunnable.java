package com.privonex.ucturbo;

import android.app.Dialog;

/**
 * Runnable that passes two string arrays, an index and a dialog to a static MainActivity method.
 * The arrays are held by reference, not copied.
 */
public final /* synthetic */ class ReopenClosedRowRunnable implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ String[] urls;
    public final /* synthetic */ int index;
    public final /* synthetic */ String[] titles;
    public final /* synthetic */ Dialog dialog;

    public ReopenClosedRowRunnable(MainActivity activity, String[] values, int index,
            String[] otherValues, Dialog dialog) {
        this.activity = activity;
        this.urls = values;
        this.index = index;
        this.titles = otherValues;
        this.dialog = dialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.reopenClosedRow(this.activity, this.urls, this.index, this.titles, this.dialog);
    }
}
