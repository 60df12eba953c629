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
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda765 implements DialogInterface.OnDismissListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ Runnable f$2;
    public final /* synthetic */ ThreadPoolExecutor f$3;
    public final /* synthetic */ LruCache f$4;
    public final /* synthetic */ Dialog f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ int[] f$7;
    public final /* synthetic */ ScrollView f$8;
    public final /* synthetic */ Runnable[] f$9;

    public MainActivity$$ExternalSyntheticLambda765(MainActivity activity, boolean[] flags, Runnable runnable,
            ThreadPoolExecutor executor, LruCache cache, Dialog dialog, EditText input, int[] ints, ScrollView scroll,
            Runnable[] runnables) {
        this.f$0 = activity;
        this.f$1 = flags;
        this.f$2 = runnable;
        this.f$3 = executor;
        this.f$4 = cache;
        this.f$5 = dialog;
        this.f$6 = input;
        this.f$7 = ints;
        this.f$8 = scroll;
        this.f$9 = runnables;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // The dismissed DialogInterface goes last, after the captured Dialog. The method receives
        // both as separate arguments.
        MainActivity.$r8$lambda$bRI_rOdfyLHbuLyKhFKHQ7WDtKQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, dialogInterface);
    }
}
