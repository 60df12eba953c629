/*
 * Writes report bitmaps as PNG files into a cache subfolder and serves them read-only through
 * content URIs. save names each file with a random UUID and returns its URI. openFile and query
 * accept only URIs that resolve back to a fresh file in that folder. cleanup runs before and after
 * each save to enforce TTL and MAX_FILES.
 */
package com.privonex.ucturbo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

/** Short-lived provider for shared PNG report images. */
public final class ReportProvider extends ContentProvider {
    /**
     * 24 hours in milliseconds.
     */
    static final long TTL = 24L * 60 * 60 * 1000;
    static final int MAX_FILES = 16;
    static File dir(Context c) { File d = new File(c.getCacheDir(), "report-shares"); d.mkdirs(); return d; }
    static synchronized void cleanup(Context c) {
        File[] files = dir(c).listFiles(); if (files == null) return; Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        // Files are visited oldest first, and n drops only when a delete succeeds. Example: 18
        // fresh files lose the two oldest (n goes 18, 17, 16), while expired files are deleted
        // whatever n is.
        long now = System.currentTimeMillis(); int n = files.length; for (File f : files) if (now - f.lastModified() > TTL || n > MAX_FILES) { if (f.delete()) n--; }
    }
    static synchronized Uri save(Context c, Bitmap bitmap) throws IOException {
        cleanup(c); File out = new File(dir(c), UUID.randomUUID() + ".png"); boolean ok = false;
        // The descriptor is synced before ok is set, so the bytes are on disk before the URI is
        // returned. Any failure leaves ok false, and the partial file is deleted.
        try (FileOutputStream stream = new FileOutputStream(out)) { if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw new IOException("Could not prepare report image"); stream.getFD().sync(); ok = true; }
        finally { if (!ok) out.delete(); }
        // Runs again so that the new file counts toward MAX_FILES.
        cleanup(c);
        return Uri.parse("content://com.rabex.browser.report/" + out.getName());
    }
    File resolve(Uri uri) throws FileNotFoundException {
        // Accepts only a single path segment in the UUID-plus-.png form that save produces.
        String name = uri.getLastPathSegment(); if (name == null || !name.matches("[0-9a-f-]{36}\\.png") || !uri.getPath().equals("/" + name)) throw new FileNotFoundException();
        File root = dir(getContext()); File f = new File(root, name);
        // The file must sit directly in the canonical share folder and still be within TTL. An
        // expired file is therefore refused even before cleanup removes it.
        try { if (!f.getCanonicalFile().getParentFile().equals(root.getCanonicalFile()) || !f.isFile() || System.currentTimeMillis() - f.lastModified() > TTL) throw new FileNotFoundException(); return f; }
        catch (IOException e) { throw new FileNotFoundException(); }
    }
    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException(); return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        // A null projection means display name and size, and any other requested column is null.
        // An unresolvable URI yields a null cursor.
        try { File f = resolve(uri); String[] proj = p == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : p; MatrixCursor c = new MatrixCursor(proj); Object[] row = new Object[proj.length]; for (int i = 0; i < proj.length; i++) row[i] = OpenableColumns.DISPLAY_NAME.equals(proj[i]) ? "RABEX-report.png" : OpenableColumns.SIZE.equals(proj[i]) ? f.length() : null; c.addRow(row); return c; }
        catch (FileNotFoundException e) { return null; }
    }
    @Override public String getType(Uri uri) { return "image/png"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { throw new UnsupportedOperationException(); }
}
