/*
 * Implements DlPhotoBatch.Enqueue by passing a DlUi, two strings, three booleans, two ints, a
 * long, a DlCore.Item and a third string, followed by each entry given to add, to one static
 * method of DlUi. Unlike DlUi$$ExternalSyntheticLambda11, the flags here are plain booleans fixed
 * at construction, so later changes to any widget do not affect what the target receives.
 */
package com.privonex.ucturbo;

public final /* synthetic */ class DlUi$$ExternalSyntheticLambda9 implements DlPhotoBatch.Enqueue {
    public final /* synthetic */ DlUi f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ long f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ DlCore.Item f$9;
    public final /* synthetic */ String f$10;

    public /* synthetic */ DlUi$$ExternalSyntheticLambda9(DlUi dlUi, String str, String str2, boolean z, int i, boolean z2, int i2, long j, boolean z3, DlCore.Item item, String str3) {
        this.f$0 = dlUi;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = z;
        this.f$4 = i;
        this.f$5 = z2;
        this.f$6 = i2;
        this.f$7 = j;
        this.f$8 = z3;
        this.f$9 = item;
        this.f$10 = str3;
    }

    @Override
    public final void add(DlPhotoBatch.Entry entry) {
        DlUi.$r8$lambda$C6e09gBXcsUcXdxFtjYC2oc_2zs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, entry);
    }
}
