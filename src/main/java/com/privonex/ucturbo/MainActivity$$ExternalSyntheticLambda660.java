package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.net.Uri;

import java.io.File;

/**
 * Runnable carrying thirteen captured values into a static MainActivity method, using the same
 * values on every run.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda660 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ LocalFileGuard.ImportControl f$1;
    /**
     * Fields are declared out of numeric order. Only the argument order in run(), f$0 through
     * f$12, decides which parameter each value fills.
     */
    public final /* synthetic */ String f$10;
    public final /* synthetic */ long f$11;
    public final /* synthetic */ AlertDialog f$12;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ File f$3;
    public final /* synthetic */ Uri f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ byte[] f$6;
    public final /* synthetic */ boolean f$7;
    public final /* synthetic */ PrivateOriginal.Result f$8;
    public final /* synthetic */ String f$9;

    public MainActivity$$ExternalSyntheticLambda660(MainActivity activity, LocalFileGuard.ImportControl control,
            String name, File file, Uri uri, String text, byte[] bytes, boolean flag, PrivateOriginal.Result result,
            String text2, String text3, long number, AlertDialog dialog) {
        this.f$0 = activity;
        this.f$1 = control;
        this.f$2 = name;
        this.f$3 = file;
        this.f$4 = uri;
        this.f$5 = text;
        this.f$6 = bytes;
        this.f$7 = flag;
        this.f$8 = result;
        this.f$9 = text2;
        this.f$10 = text3;
        this.f$11 = number;
        this.f$12 = dialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Swapping any two of the four String arguments would still compile but pass the wrong
        // values.
        MainActivity.$r8$lambda$db3f_etCEBHKk5yNl_t5VDBgYl8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
