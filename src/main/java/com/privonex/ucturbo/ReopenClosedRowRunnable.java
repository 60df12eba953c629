/*
 * Defers a call to MainActivity.reopenClosedRow with the stored arguments, so the call happens
 * whenever this Runnable is run.
 */
package com.privonex.ucturbo;

import android.app.Dialog;

public final class ReopenClosedRowRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * urls and titles are kept as shared array references, so run() sees any change made to them
     * after construction.
     */
    public final String[] urls;
    public final int index;
    public final String[] titles;
    public final Dialog dialog;

    public ReopenClosedRowRunnable(MainActivity activity, String[] urls, int index,
            String[] titles, Dialog dialog) {
        this.activity = activity;
        this.urls = urls;
        this.index = index;
        this.titles = titles;
        this.dialog = dialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.reopenClosedRow(this.activity, this.urls, this.index, this.titles, this.dialog);
    }
}
