package com.privonex.ucturbo;

import android.widget.SeekBar;

/**
 * Runnable that passes its captured arrays, seek bar and follow-up runnable to
 * PlayerActivity._lambda$sleepDlg$83 on each run. The arrays are shared by reference, so changes
 * in one run carry into the next.
 */
public final /* synthetic */ class PlayerActivity$$ExternalSyntheticLambda86 implements Runnable {
    public final /* synthetic */ int[] f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ boolean[] f$2;
    public final /* synthetic */ SeekBar f$3;
    public final /* synthetic */ Runnable f$4;

    public /* synthetic */ PlayerActivity$$ExternalSyntheticLambda86(int[] iArr, int i, boolean[] zArr, SeekBar seekBar, Runnable runnable) {
        this.f$0 = iArr;
        this.f$1 = i;
        this.f$2 = zArr;
        this.f$3 = seekBar;
        this.f$4 = runnable;
    }

    public final void run() {
        PlayerActivity._lambda$sleepDlg$83(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
