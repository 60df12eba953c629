/*
 * Runnable that forwards a DlUi, an int array, an int, an array of RadioButton and an array of
 * LinearLayout to one static method of DlUi. The arrays are kept by reference, so the target works
 * on the same buttons and layouts the creator built.
 */
package com.privonex.ucturbo;

import android.widget.LinearLayout;
import android.widget.RadioButton;

public final /* synthetic */ class DlUi$$ExternalSyntheticLambda164 implements Runnable {
    public final /* synthetic */ DlUi f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ RadioButton[] f$3;
    public final /* synthetic */ LinearLayout[] f$4;

    public /* synthetic */ DlUi$$ExternalSyntheticLambda164(DlUi dlUi, int[] iArr, int i, RadioButton[] radioButtonArr, LinearLayout[] linearLayoutArr) {
        this.f$0 = dlUi;
        this.f$1 = iArr;
        this.f$2 = i;
        this.f$3 = radioButtonArr;
        this.f$4 = linearLayoutArr;
    }

    @Override
    public final void run() {
        DlUi.$r8$lambda$_4xw6gGGFXa4ZQIi5OfVu_AjTbY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
