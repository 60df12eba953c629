package com.privonex.ucturbo;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/**
 * Click handler that forwards thirteen captured values and the clicked view to a static
 * MainActivity method.
 */
public final /* synthetic */ class PinKeyClickListener implements View.OnClickListener {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ boolean[] busy;
    public final /* synthetic */ StringBuilder entered;
    /**
     * The plain boolean and String are fixed at construction. The boolean array and StringBuilder
     * beside them are shared objects whose contents can change between clicks.
     */
    public final /* synthetic */ boolean set;
    public final /* synthetic */ String key;
    public final /* synthetic */ TextView title;
    public final /* synthetic */ TextView msg;
    public final /* synthetic */ Dialog dialog;
    public final /* synthetic */ Runnable ok;
    public final /* synthetic */ Runnable refresh;
    public final /* synthetic */ Runnable bio;
    public final /* synthetic */ String[] firstPin;
    public final /* synthetic */ TextView okKey;

    public PinKeyClickListener(MainActivity activity, boolean[] flags, StringBuilder builder,
            boolean flag, String text, TextView label, TextView otherLabel, Dialog dialog, Runnable first,
            Runnable second, Runnable third, String[] texts, TextView thirdLabel) {
        this.activity = activity;
        this.busy = flags;
        this.entered = builder;
        this.set = flag;
        this.key = text;
        this.title = label;
        this.msg = otherLabel;
        this.dialog = dialog;
        this.ok = first;
        this.refresh = second;
        this.bio = third;
        this.firstPin = texts;
        this.okKey = thirdLabel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The three Runnables and three TextViews share types, so reordering them here would still
        // compile yet hand each parameter the wrong one.
        MainActivity.pressPinKey(this.activity, this.busy, this.entered, this.set, this.key, this.title, this.msg, this.dialog, this.ok, this.refresh, this.bio, this.firstPin, this.okKey, view);
    }
}
