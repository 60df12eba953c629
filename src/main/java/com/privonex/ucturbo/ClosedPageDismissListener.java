/*
 * Holds values captured when it is built and, when the dialog is dismissed, hands all of them with
 * the firing DialogInterface to MainActivity.closedPageDismissed, which does the work; the fields
 * are final and only forwarded, never read here.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.LruCache;
import android.widget.EditText;
import android.widget.ScrollView;

import java.util.concurrent.ThreadPoolExecutor;

public final class ClosedPageDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    /**
     * gone, state and render are arrays, so writes made through them by the callee are visible to
     * every other holder of the same array.
     */
    public final boolean[] gone;
    public final Runnable more;
    public final ThreadPoolExecutor pool;
    public final LruCache cache;
    public final Dialog dialog;
    public final EditText search;
    public final int[] state;
    public final ScrollView scrollView;
    public final Runnable[] render;

    public ClosedPageDismissListener(MainActivity activity, boolean[] gone, Runnable more,
            ThreadPoolExecutor pool, LruCache cache, Dialog dialog, EditText search, int[] state,
            ScrollView scrollView, Runnable[] render) {
        this.activity = activity;
        this.gone = gone;
        this.more = more;
        this.pool = pool;
        this.cache = cache;
        this.dialog = dialog;
        this.search = search;
        this.state = state;
        this.scrollView = scrollView;
        this.render = render;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // Both the captured dialog and the dialogInterface that fired are passed; they are
        // separate arguments to the callee.
        MainActivity.closedPageDismissed(this.activity, this.gone, this.more, this.pool, this.cache, this.dialog, this.search, this.state, this.scrollView, this.render, dialogInterface);
    }
}
