package com.privonex.ucturbo;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/**
 * Click handler that forwards thirteen captured values and the clicked view to a static
 * MainActivity method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda687 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ StringBuilder f$2;
    /**
     * The plain boolean and String are fixed at construction. The boolean array and StringBuilder
     * beside them are shared objects whose contents can change between clicks.
     */
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ TextView f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ Dialog f$7;
    public final /* synthetic */ Runnable f$8;
    public final /* synthetic */ Runnable f$9;
    public final /* synthetic */ Runnable f$10;
    public final /* synthetic */ String[] f$11;
    public final /* synthetic */ TextView f$12;

    public MainActivity$$ExternalSyntheticLambda687(MainActivity activity, boolean[] flags, StringBuilder builder,
            boolean flag, String text, TextView label, TextView otherLabel, Dialog dialog, Runnable first,
            Runnable second, Runnable third, String[] texts, TextView thirdLabel) {
        this.f$0 = activity;
        this.f$1 = flags;
        this.f$2 = builder;
        this.f$3 = flag;
        this.f$4 = text;
        this.f$5 = label;
        this.f$6 = otherLabel;
        this.f$7 = dialog;
        this.f$8 = first;
        this.f$9 = second;
        this.f$10 = third;
        this.f$11 = texts;
        this.f$12 = thirdLabel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The three Runnables and three TextViews share types, so reordering them here would still
        // compile yet hand each parameter the wrong one.
        MainActivity.$r8$lambda$HY6Vs9IujmQqwG7EI0grsUMF6Lw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, view);
    }
}
