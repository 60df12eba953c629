package com.privonex.ucturbo;

/**
 * Runnable holding an activity, two strings, a flag and a tab. run() forwards them unchanged, in
 * field order, to a static MainActivity method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda50 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ MainActivity.Tab f$3;
    public final /* synthetic */ String f$4;

    public MainActivity$$ExternalSyntheticLambda50(MainActivity activity, String first, boolean flag,
            MainActivity.Tab tab, String second) {
        this.f$0 = activity;
        this.f$1 = first;
        this.f$2 = flag;
        this.f$3 = tab;
        this.f$4 = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$4XjaDMVLtg5cX1ki0KLQ_dVCZUo(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
