package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.net.Uri;

import java.io.File;

/**
 * Runnable carrying thirteen captured values into a static MainActivity method, using the same
 * values on every run.
 */
public final /* synthetic */ class RecordImportRunnable implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ LocalFileGuard.ImportControl control;
    /**
     * Fields are declared out of constructor order. Only the argument order in run(), activity through
     * progress, decides which parameter each value fills.
     */
    public final /* synthetic */ String collection;
    public final /* synthetic */ long size;
    public final /* synthetic */ AlertDialog progress;
    public final /* synthetic */ String name;
    public final /* synthetic */ File file;
    public final /* synthetic */ Uri source;
    public final /* synthetic */ String mime;
    public final /* synthetic */ byte[] sha;
    public final /* synthetic */ boolean verified;
    public final /* synthetic */ PrivateOriginal.Result found;
    public final /* synthetic */ String folder;

    public RecordImportRunnable(MainActivity activity, LocalFileGuard.ImportControl control,
            String name, File file, Uri uri, String text, byte[] bytes, boolean flag, PrivateOriginal.Result result,
            String text2, String text3, long number, AlertDialog dialog) {
        this.activity = activity;
        this.control = control;
        this.name = name;
        this.file = file;
        this.source = uri;
        this.mime = text;
        this.sha = bytes;
        this.verified = flag;
        this.found = result;
        this.folder = text2;
        this.collection = text3;
        this.size = number;
        this.progress = dialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Swapping any two of the four String arguments would still compile but pass the wrong
        // values.
        MainActivity.recordImportedFile(this.activity, this.control, this.name, this.file, this.source, this.mime, this.sha, this.verified, this.found, this.folder, this.collection, this.size, this.progress);
    }
}
