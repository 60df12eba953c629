/*
 * Runnable that forwards a DlUi, two lists, a boolean array, a SessionRequest, an array of
 * DlCore.Item and a long array to one static method of DlUi. Both lists and all three arrays are
 * held by reference, so anything the target writes into them is seen by the code that built this
 * object.
 */
package com.privonex.ucturbo;

import java.util.List;

public final /* synthetic */ class DlUi$$ExternalSyntheticLambda82 implements Runnable {
    public final /* synthetic */ DlUi f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ boolean[] f$2;
    public final /* synthetic */ SessionRequest f$3;
    public final /* synthetic */ DlCore.Item[] f$4;
    public final /* synthetic */ long[] f$5;
    public final /* synthetic */ List f$6;

    public /* synthetic */ DlUi$$ExternalSyntheticLambda82(DlUi dlUi, List list, boolean[] zArr, SessionRequest sessionRequest, DlCore.Item[] itemArr, long[] jArr, List list2) {
        this.f$0 = dlUi;
        this.f$1 = list;
        this.f$2 = zArr;
        this.f$3 = sessionRequest;
        this.f$4 = itemArr;
        this.f$5 = jArr;
        this.f$6 = list2;
    }

    @Override
    public final void run() {
        DlUi.$r8$lambda$XVGFC5Wg_D8xkkO_kWCeY2vnLXQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
