package com.privonex.ucturbo;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Click handler that keeps the values captured when it was built and passes them, with the clicked
 * view, to a static MainActivity method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda278 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ Dialog f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ Runnable[] f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ JSONObject f$8;
    public final /* synthetic */ LinearLayout f$9;
    public final /* synthetic */ IconView f$10;

    public MainActivity$$ExternalSyntheticLambda278(MainActivity activity, int[] ints, Dialog dialog, String text,
            String text2, int index, Runnable[] runnables, String text3, JSONObject json, LinearLayout layout,
            IconView icon) {
        this.f$0 = activity;
        this.f$1 = ints;
        this.f$2 = dialog;
        this.f$3 = text;
        this.f$4 = text2;
        this.f$5 = index;
        this.f$6 = runnables;
        this.f$7 = text3;
        this.f$8 = json;
        this.f$9 = layout;
        this.f$10 = icon;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Argument order must match that method's parameter list. The arrays are passed by
        // reference, so any changes the method makes to them are seen by every holder.
        MainActivity.$r8$lambda$X2Yl9QkERgPbyaseJVQoFOc3TQM(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
