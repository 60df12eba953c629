/*
 * Hands out content URIs for camera captures and serves them from a pdf-scan-cam folder in the app
 * cache. newTarget creates an empty .jpg there and returns its URI under the package name plus
 * .pdfcam authority. openFile, query and delete map a URI back into that folder through resolve.
 * Every file is reported as image/jpeg, and inserts throw.
 */
package com.privonex.ucturbo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Content provider serving camera capture files from a private cache directory. */
public final class PdfScanCamProvider extends ContentProvider {
    static final String AUTH_SUFFIX = ".pdfcam";

    /**
     * Creates the folder if absent on every call, so callers need no setup step.
     */
    static File dir(Context c) { File d = new File(c.getCacheDir(), "pdf-scan-cam"); d.mkdirs(); return d; }
    static Uri newTarget(Context c, File[] out) throws IOException {
        // The name is cam_ plus the millisecond clock; an already existing file of that name is
        // accepted and reused.
        File f = new File(dir(c), "cam_" + System.currentTimeMillis() + ".jpg");
        if (!f.exists() && !f.createNewFile()) throw new IOException("Camera file unavailable");
        // The file is returned through out[0], so the caller must pass an array of at least one
        // element.
        out[0] = f; return Uri.parse("content://" + c.getPackageName() + AUTH_SUFFIX + "/" + f.getName());
    }
    private File resolve(Uri uri) throws FileNotFoundException {
        String n = uri.getLastPathSegment();
        // Only the last segment is used. The pattern allows no slash and refuses a leading dot,
        // such as .., so the result lies directly inside dir.
        if (n == null || !n.matches("[A-Za-z0-9_.-]{1,80}") || n.startsWith(".")) throw new FileNotFoundException("Bad name");
        Context c = getContext(); if (c == null) throw new FileNotFoundException("No context");
        return new File(dir(c), n);
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // "r" is read-only; modes with "t" truncate; other modes with "r" open read-write without
        // truncating; other modes with "a" open write-only and append; the rest open write-only
        // and truncate.
        int m = "r".equals(mode) ? ParcelFileDescriptor.MODE_READ_ONLY
                : mode.contains("t") ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                : mode.contains("r") ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                : mode.contains("a") ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND
                : ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_CREATE;
        return ParcelFileDescriptor.open(resolve(uri), m);
    }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        // Returns one row of name and length, which is 0 for a missing file; a rejected name gives
        // null rather than an exception.
        try { File f = resolve(uri); MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "_size"}); c.addRow(new Object[]{f.getName(), f.length()}); return c; } catch (Exception e) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException(); }
    /**
     * Returns 1 only when a file was actually deleted; rejected names and missing files give 0.
     */
    @Override public int delete(Uri uri, String s, String[] a) { try { return resolve(uri).delete() ? 1 : 0; } catch (Exception e) { return 0; } }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
