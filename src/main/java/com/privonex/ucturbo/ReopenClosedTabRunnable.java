package com.privonex.ucturbo;

/**
 * Runnable holding an activity, two strings, a flag and a tab. run() forwards them unchanged, in
 * field order, to a static MainActivity method.
 */
public final /* synthetic */ class ReopenClosedTabRunnable implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ String url;
    public final /* synthetic */ boolean inBackground;
    public final /* synthetic */ MainActivity.Tab tab;
    public final /* synthetic */ String title;

    public ReopenClosedTabRunnable(MainActivity activity, String first, boolean flag,
            MainActivity.Tab tab, String second) {
        this.activity = activity;
        this.url = first;
        this.inBackground = flag;
        this.tab = tab;
        this.title = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.reopenClosedTab(this.activity, this.url, this.inBackground, this.tab, this.title);
    }
}
