/*
 * Defers a call to MainActivity.reopenClosedTab with the url, title, tab and inBackground flag
 * fixed at construction; each run() repeats that same call.
 */
package com.privonex.ucturbo;

public final class ReopenClosedTabRunnable implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final boolean inBackground;
    /**
     * tab is kept by reference, so run() uses its state at run time.
     */
    public final MainActivity.Tab tab;
    public final String title;

    public ReopenClosedTabRunnable(MainActivity activity, String url, boolean inBackground,
            MainActivity.Tab tab, String title) {
        this.activity = activity;
        this.url = url;
        this.inBackground = inBackground;
        this.tab = tab;
        this.title = title;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.reopenClosedTab(this.activity, this.url, this.inBackground, this.tab, this.title);
    }
}
