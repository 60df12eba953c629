/*
 * Exposes a verified update file to other apps read-only through a content provider. openFile and
 * query resolve the URI through BetaHandoff.validated, and any failure there becomes
 * FileNotFoundException. getType only checks that BetaHandoff.token finds a token. Insert, update
 * and delete throw UnsupportedOperationException.
 */
package com.privonex.ucturbo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// Read-only provider that serves the update file only after BetaHandoff has
// validated the URI. Writes are not supported.
public final class BetaUpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Reports the package MIME type whenever a token is found, without validating the file itself.
     */
    @Override public String getType(Uri uri) { return BetaHandoff.token(uri) == null ? null : "application/vnd.android.package-archive"; }
    /**
     * Any validation exception is collapsed into FileNotFoundException, the only checked exception
     * openFile may throw.
     */
    File validated(Uri uri) throws FileNotFoundException {
        try { return BetaHandoff.validated(getContext(), uri); }
        catch (Exception e) { throw new FileNotFoundException("Unverified update"); }
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" and similar are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only update");
        return ParcelFileDescriptor.open(validated(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // An unverified URI gives a null cursor instead of an exception.
        File f; try { f = validated(uri); } catch (FileNotFoundException e) { return null; }
        // With no projection, display name and size are returned; requested columns that are not
        // recognized stay null in the row.
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor out = new MatrixCursor(projection); Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // The display name is fixed and does not depend on the stored file's name.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "beta-update.apk";
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
        }
        out.addRow(row); return out;
    }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
