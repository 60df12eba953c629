/*
 * Click listener with the same twenty captured values, of the same types and in the same order, as
 * DlUi$$ExternalSyntheticLambda88, but each click forwards them and the view to a different static
 * method of DlUi. One set of values can therefore drive two distinct click handlers.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final /* synthetic */ class DlUi$$ExternalSyntheticLambda89 implements View.OnClickListener {
    public final /* synthetic */ DlUi f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ Consumer f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ boolean f$5;
    /**
     * The CheckBox and EditText fields are widget references, so their state is whatever it is
     * when the click arrives, not when the listener was created.
     */
    public final /* synthetic */ CheckBox f$6;
    public final /* synthetic */ Runnable f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ String f$9;
    public final /* synthetic */ EditText f$10;
    public final /* synthetic */ DlCore.Item f$11;
    public final /* synthetic */ CheckBox f$12;
    public final /* synthetic */ CheckBox f$13;
    /**
     * Stored by reference; writes made by the target through these arrays or the list persist
     * across clicks and are shared with the creator.
     */
    public final /* synthetic */ int[] f$14;
    public final /* synthetic */ long[] f$15;
    public final /* synthetic */ int[] f$16;
    public final /* synthetic */ List f$17;
    /**
     * The same dialog object is passed on every click, so the target acts on this one dialog.
     */
    public final /* synthetic */ AlertDialog f$18;
    public final /* synthetic */ BooleanSupplier f$19;

    public /* synthetic */ DlUi$$ExternalSyntheticLambda89(DlUi dlUi, boolean z, Consumer consumer, String str, EditText editText, boolean z2, CheckBox checkBox, Runnable runnable, String str2, String str3, EditText editText2, DlCore.Item item, CheckBox checkBox2, CheckBox checkBox3, int[] iArr, long[] jArr, int[] iArr2, List list, AlertDialog alertDialog, BooleanSupplier booleanSupplier) {
        this.f$0 = dlUi;
        this.f$1 = z;
        this.f$2 = consumer;
        this.f$3 = str;
        this.f$4 = editText;
        this.f$5 = z2;
        this.f$6 = checkBox;
        this.f$7 = runnable;
        this.f$8 = str2;
        this.f$9 = str3;
        this.f$10 = editText2;
        this.f$11 = item;
        this.f$12 = checkBox2;
        this.f$13 = checkBox3;
        this.f$14 = iArr;
        this.f$15 = jArr;
        this.f$16 = iArr2;
        this.f$17 = list;
        this.f$18 = alertDialog;
        this.f$19 = booleanSupplier;
    }

    @Override
    public final void onClick(View view) {
        // Changing the field order or count here requires the same change in the target's
        // parameter list, with the view kept last.
        DlUi.$r8$lambda$1POy78pOmSnroLABl08XTUBI8S8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, this.f$19, view);
    }
}
