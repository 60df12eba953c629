/*
 * Deferred call that holds the thirteen values of one finished import and, when run, passes them
 * all to MainActivity.recordImportedFile. It has no logic of its own. Because every field is
 * final, each run passes exactly the values the constructor received.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.net.Uri;

import java.io.File;

public final class RecordImportRunnable implements Runnable {
    public final MainActivity activity;
    public final LocalFileGuard.ImportControl control;
    /**
     * Fields are declared out of constructor order. Only the argument order in run(), activity through
     * progress, decides which parameter each value fills.
     */
    public final String collection;
    public final long size;
    public final AlertDialog progress;
    public final String name;
    public final File file;
    public final Uri source;
    public final String mime;
    public final byte[] sha;
    public final boolean verified;
    public final PrivateOriginal.Result found;
    public final String folder;

    /**
     * The parameter order here, with name after control and collection, size and progress last, is
     * the same order run() uses. A change to one must be copied to the other.
     */
    public RecordImportRunnable(MainActivity activity, LocalFileGuard.ImportControl control,
            String name, File file, Uri source, String mime, byte[] sha, boolean verified,
            PrivateOriginal.Result found, String folder, String collection, long size,
            AlertDialog progress) {
        this.activity = activity;
        this.control = control;
        this.name = name;
        this.file = file;
        this.source = source;
        this.mime = mime;
        this.sha = sha;
        this.verified = verified;
        this.found = found;
        this.folder = folder;
        this.collection = collection;
        this.size = size;
        this.progress = progress;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The values are read again from the fields on each run, so running it twice passes the
        // same values twice.
        MainActivity.recordImportedFile(this.activity, this.control, this.name, this.file, this.source, this.mime, this.sha, this.verified, this.found, this.folder, this.collection, this.size, this.progress);
    }
}
