/*
 * Holds sixteen values gathered by DlUi and, when run, hands them in field order to a single
 * static method of DlUi, so the whole step can be passed anywhere a Runnable is accepted.
 */
package com.privonex.ucturbo;

import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

public final /* synthetic */ class DlUi$$ExternalSyntheticLambda146 implements Runnable {
    public final /* synthetic */ DlUi f$0;
    public final /* synthetic */ Runnable f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ DlCore.Item f$7;
    public final /* synthetic */ CheckBox f$8;
    public final /* synthetic */ CheckBox f$9;
    public final /* synthetic */ CheckBox f$10;
    /**
     * The int and long arrays are stored by reference, not copied, so any value the target writes
     * into them stays visible to every other holder of the same arrays, which lets them serve as
     * mutable state shared outside this object.
     */
    public final /* synthetic */ int[] f$11;
    public final /* synthetic */ long[] f$12;
    /**
     * A boxed Boolean, so unlike the primitive fields it can carry null into the target.
     */
    public final /* synthetic */ Boolean f$13;
    public final /* synthetic */ int[] f$14;
    /**
     * Raw List held by reference; additions or removals made through it by the target are seen by
     * whoever built this object.
     */
    public final /* synthetic */ List f$15;

    public /* synthetic */ DlUi$$ExternalSyntheticLambda146(DlUi dlUi, Runnable runnable, String str, String str2, String str3, EditText editText, EditText editText2, DlCore.Item item, CheckBox checkBox, CheckBox checkBox2, CheckBox checkBox3, int[] iArr, long[] jArr, Boolean bool, int[] iArr2, List list) {
        this.f$0 = dlUi;
        this.f$1 = runnable;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$5 = editText;
        this.f$6 = editText2;
        this.f$7 = item;
        this.f$8 = checkBox;
        this.f$9 = checkBox2;
        this.f$10 = checkBox3;
        this.f$11 = iArr;
        this.f$12 = jArr;
        this.f$13 = bool;
        this.f$14 = iArr2;
        this.f$15 = list;
    }

    @Override
    public final void run() {
        DlUi.$r8$lambda$_o2b3bxaDfUXHme2zDEXjSrVlJg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15);
    }
}
