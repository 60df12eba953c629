/*
 * Serves finished public downloads read-only through two URI shapes under one authority: "/<id>"
 * for a verified MP3 conversion and "/f/<id>" for any finished download file. Each request parses
 * the id, loads the row, checks privacy, status and file location, and only then resolves a file;
 * every failure surfaces as FileNotFoundException, which query turns into a null cursor. insert,
 * delete and update always throw.
 */
package com.privonex.ucturbo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class VdSavedAudioProvider extends ContentProvider {
    static Uri uri(long id) { return Uri.parse("content://com.rabex.browser.vdaudio/" + id); }
    static Uri fileUri(long id) {
        return Uri.parse("content://com.rabex.browser.vdaudio/f/" + id);
    }
    /**
     * Matches "/f/" plus 1 to 19 digits; 19 digits can still exceed the long range, which is
     * caught when the id is parsed.
     */
    static boolean isFileRow(Uri u) {
        return u != null && u.getPath() != null && u.getPath().matches("/f/[0-9]{1,19}");
    }

    @Override public boolean onCreate() { return true; }

    /**
     * File rows report their stored MIME type or octet-stream, and null when the row fails checks;
     * every other URI reports audio/mpeg without a lookup.
     */
    @Override public String getType(Uri u) {
        if (isFileRow(u)) {
            try {
                DlCore.Item i = fileRow(u); return i.mime != null && !i.mime.isEmpty()
                        ? i.mime : "application/octet-stream";
            } catch (FileNotFoundException ignored) { return null; }
        }
        return "audio/mpeg";
    }

    /**
     * Requires the content scheme, this provider's authority, no query or fragment and the
     * file-row path shape before the id is parsed.
     */
    DlCore.Item fileRow(Uri u) throws FileNotFoundException {
        if (u == null || !"content".equals(u.getScheme())
                || !"com.rabex.browser.vdaudio".equals(u.getAuthority())
                || u.getQuery() != null || u.getFragment() != null || !isFileRow(u))
            throw new FileNotFoundException("Invalid download row");
        long id; try { id = Long.parseLong(u.getLastPathSegment()); }
        catch (Exception e) { throw new FileNotFoundException("Invalid download ID"); }
        DlCore.Item i = DlEngine.get(getContext()).get(id);
        // The row must exist, not be private, have status exactly 3 and point at a file: URI.
        if (i == null || i.priv || i.status != 3
                || i.finalUri == null || !i.finalUri.startsWith("file:"))
            throw new FileNotFoundException("Download unavailable");
        return i;
    }

    /**
     * The file is served only if Fix439c.servable accepts it for the public Downloads subfolder
     * plus the app directory, or for Store451.roots(app); if getExternalFilesDir throws, app stays
     * null.
     */
    File downloadFile(DlCore.Item item) throws FileNotFoundException {
        File f = new File(Uri.parse(item.finalUri).getPath());
        File app = null;
        try { app = getContext().getExternalFilesDir(null); } catch (Throwable ignored) {}
        if (Fix439c.servable(f, new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "Rabex Browser"), app)
                || Fix439c.servable(f, Store451.roots(app))) return f;
        throw new FileNotFoundException("Download file unavailable");
    }

    /**
     * Accepts only "/" followed by 1 to 19 digits, so file-row paths never reach this check.
     */
    DlCore.Item row(Uri u) throws FileNotFoundException {
        if (u == null || !"content".equals(u.getScheme())
                || !"com.rabex.browser.vdaudio".equals(u.getAuthority())
                || u.getQuery() != null || u.getFragment() != null
                || u.getPath() == null || !u.getPath().matches("/[0-9]{1,19}"))
            throw new FileNotFoundException("Invalid audio row");
        long id; try { id = Long.parseLong(u.getLastPathSegment()); }
        catch (Exception e) { throw new FileNotFoundException("Invalid audio ID"); }
        DlCore.Item i = DlEngine.get(getContext()).get(id);
        // Beyond the status checks, the row must have mp3 as its desired output and audio/mpeg as
        // its MIME type.
        if (i == null || i.priv || i.status != 3
                || !i.desiredOutput.equals("mp3") || !i.mime.equals("audio/mpeg")
                || !i.finalUri.startsWith("file:"))
            throw new FileNotFoundException("Public MP3 unavailable");
        return i;
    }

    File file(DlCore.Item item) throws FileNotFoundException {
        try {
            File f = new File(Uri.parse(item.finalUri).getPath());
            new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "Rabex Browser").getCanonicalFile();
            // The parent must satisfy Store451.ownDir, the absolute path must already be
            // canonical, the file must be regular and its length must equal a positive
            // conversionBytes; any failure becomes FileNotFoundException.
            if (!Store451.ownDir(f.getCanonicalFile().getParentFile())
                    || !f.getAbsoluteFile().equals(f.getCanonicalFile())
                    || !f.isFile() || f.length() != item.conversionBytes
                    || item.conversionBytes <= 0) throw new IOException("Output not verified");
            return f;
        } catch (IOException e) { throw new FileNotFoundException("MP3 output unavailable"); }
    }

    /**
     * Only mode "r" is accepted, and isFileRow chooses between the two lookup paths.
     */
    @Override public ParcelFileDescriptor openFile(Uri u, String mode)
            throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(
                isFileRow(u) ? downloadFile(fileRow(u)) : file(row(u)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Returns one row; with no projection it gives display name and size, unknown columns get
     * null, and size is the file length at query time.
     */
    @Override public Cursor query(Uri u, String[] k, String s,
            String[] a, String order) {
        try {
            DlCore.Item item = isFileRow(u) ? fileRow(u) : row(u);
            File f = isFileRow(u) ? downloadFile(item) : file(item);
            if (k == null) k = new String[] {OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE};
            MatrixCursor c = new MatrixCursor(k); Object[] row = new Object[k.length];
            for (int i = 0; i < k.length; i++)
                row[i] = OpenableColumns.DISPLAY_NAME.equals(k[i]) ? item.name
                        : OpenableColumns.SIZE.equals(k[i]) ? Long.valueOf(f.length()) : null;
            c.addRow(row); return c;
        } catch (FileNotFoundException e) { return null; }
    }
    @Override public Uri insert(Uri u, ContentValues v) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri u, String s, String[] a) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) {
        throw new UnsupportedOperationException();
    }
}
