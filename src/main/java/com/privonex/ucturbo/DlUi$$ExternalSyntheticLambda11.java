/*
 * Captures a DlUi, two strings, two CheckBox widgets, two ints, a long, a boolean and a
 * DlCore.Item, and implements DlPhotoBatch.Enqueue by passing all of them, followed by the entry,
 * to one static method of DlUi. The widgets are held as references, so the target sees their state
 * at the moment add runs rather than when this object was built.
 */
package com.privonex.ucturbo;

import android.widget.CheckBox;

public final /* synthetic */ class DlUi$$ExternalSyntheticLambda11 implements DlPhotoBatch.Enqueue {
    public final /* synthetic */ DlUi f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ CheckBox f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ CheckBox f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ long f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ DlCore.Item f$9;

    public /* synthetic */ DlUi$$ExternalSyntheticLambda11(DlUi dlUi, String str, String str2, CheckBox checkBox, int i, CheckBox checkBox2, int i2, long j, boolean z, DlCore.Item item) {
        this.f$0 = dlUi;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = checkBox;
        this.f$4 = i;
        this.f$5 = checkBox2;
        this.f$6 = i2;
        this.f$7 = j;
        this.f$8 = z;
        this.f$9 = item;
    }

    @Override
    public final void add(DlPhotoBatch.Entry entry) {
        // The target must accept these values in exactly this order, with the entry last.
        DlUi.$r8$lambda$lPfxdxcpggGlL_MaTcOK34KLJ_w(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, entry);
    }
}
