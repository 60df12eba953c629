package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.LruCache;
import android.widget.EditText;
import android.widget.ScrollView;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Dismiss listener that forwards its captured executor, cache, dialog, input, scroll view and
 * shared arrays, plus the dismissed dialog, to a static MainActivity method.
 */
public final /* synthetic */ class ClosedPageDismissListener implements DialogInterface.OnDismissListener {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ boolean[] gone;
    public final /* synthetic */ Runnable more;
    public final /* synthetic */ ThreadPoolExecutor pool;
    public final /* synthetic */ LruCache cache;
    public final /* synthetic */ Dialog dialog;
    public final /* synthetic */ EditText search;
    public final /* synthetic */ int[] state;
    public final /* synthetic */ ScrollView scrollView;
    public final /* synthetic */ Runnable[] render;

    public ClosedPageDismissListener(MainActivity activity, boolean[] flags, Runnable runnable,
            ThreadPoolExecutor executor, LruCache cache, Dialog dialog, EditText input, int[] ints, ScrollView scroll,
            Runnable[] runnables) {
        this.activity = activity;
        this.gone = flags;
        this.more = runnable;
        this.pool = executor;
        this.cache = cache;
        this.dialog = dialog;
        this.search = input;
        this.state = ints;
        this.scrollView = scroll;
        this.render = runnables;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // The dismissed DialogInterface goes last, after the captured Dialog. The method receives
        // both as separate arguments.
        MainActivity.closedPageDismissed(this.activity, this.gone, this.more, this.pool, this.cache, this.dialog, this.search, this.state, this.scrollView, this.render, dialogInterface);
    }
}
