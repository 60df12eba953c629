/*
 * Click listener that, on each click, passes a captured DlUi, DlCore.Item, int array, AlertDialog
 * and Runnable, plus the clicked view, to one static method of DlUi. The dialog and runnable are
 * fixed at construction, so one instance is tied to one dialog.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.view.View;

public final /* synthetic */ class DlUi$$ExternalSyntheticLambda167 implements View.OnClickListener {
    public final /* synthetic */ DlUi f$0;
    public final /* synthetic */ DlCore.Item f$1;
    public final /* synthetic */ int[] f$2;
    public final /* synthetic */ AlertDialog f$3;
    public final /* synthetic */ Runnable f$4;

    public /* synthetic */ DlUi$$ExternalSyntheticLambda167(DlUi dlUi, DlCore.Item item, int[] iArr, AlertDialog alertDialog, Runnable runnable) {
        this.f$0 = dlUi;
        this.f$1 = item;
        this.f$2 = iArr;
        this.f$3 = alertDialog;
        this.f$4 = runnable;
    }

    @Override
    public final void onClick(View view) {
        DlUi.$r8$lambda$F5Kybq22ZL0WikV91ReALh7uFjU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
