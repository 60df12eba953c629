/*
 * Runnable that passes a DlUi, an int array, an array of TextView, an int, two further TextView
 * objects and a CheckBox to one static method of DlUi. Nothing is computed here: the fields only
 * keep those values alive until run is called, and the arrays stay shared with the creator.
 */
package com.privonex.ucturbo;

import android.widget.CheckBox;
import android.widget.TextView;

public final /* synthetic */ class DlUi$$ExternalSyntheticLambda46 implements Runnable {
    public final /* synthetic */ DlUi f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ TextView[] f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ TextView f$5;
    public final /* synthetic */ CheckBox f$6;

    public /* synthetic */ DlUi$$ExternalSyntheticLambda46(DlUi dlUi, int[] iArr, TextView[] textViewArr, int i, TextView textView, TextView textView2, CheckBox checkBox) {
        this.f$0 = dlUi;
        this.f$1 = iArr;
        this.f$2 = textViewArr;
        this.f$3 = i;
        this.f$4 = textView;
        this.f$5 = textView2;
        this.f$6 = checkBox;
    }

    @Override
    public final void run() {
        DlUi.$r8$lambda$wvQ02uqwzJ5xqE1qoXGiZ5_kcvM(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
