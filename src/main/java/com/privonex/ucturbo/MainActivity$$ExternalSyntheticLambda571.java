package com.privonex.ucturbo;

import android.app.Dialog;

/**
 * Runnable that passes two string arrays, an index and a dialog to a static MainActivity method.
 * The arrays are held by reference, not copied.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda571 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ String[] f$3;
    public final /* synthetic */ Dialog f$4;

    public MainActivity$$ExternalSyntheticLambda571(MainActivity activity, String[] values, int index,
            String[] otherValues, Dialog dialog) {
        this.f$0 = activity;
        this.f$1 = values;
        this.f$2 = index;
        this.f$3 = otherValues;
        this.f$4 = dialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$VxzuvXdfyforHMHWzB6xkBzegN4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
