/*
 * Hands out content URIs that give read access to image files under random UUID ids, each valid
 * for thirty minutes from when it is added. add records the grant in the static map and also
 * passes it to Pdf450Zero.sharePut; resolve looks in the map first and then asks
 * Pdf450Zero.shareGet. openFile, query and getType all go through resolve, so an expired grant or
 * a missing file fails the same way in each. add and resolve are static synchronized, so they
 * share one lock over the map.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Read-only provider that shares image files under random ids for a limited
 * time; expired grants are dropped when a new one is added.
 */
public final class ImageShareProvider extends ContentProvider {

    /**
     * Keyed by the id that forms the last segment of the URI.
     */
    static final Map<String, Entry> entries = new HashMap<>();

    static synchronized Uri add(Context c, File f) {
        long now = System.currentTimeMillis();
        // Expired grants are swept only here, on each add. The file is deleted only when
        // Pdf450Share.deletableOnExpiry allows it, but the entry is dropped either way.
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
            Entry e = it.next();
            if (now > e.expires) {
                if (Pdf450Share.deletableOnExpiry(c, e.file)) e.file.delete();
                it.remove();
            }
        }
        String id = UUID.randomUUID().toString();
        Entry e = new Entry(f);
        entries.put(id, e);
        Pdf450Zero.sharePut(c, id, f, e.expires);
        // The authority is the package name plus ".image", and resolve reads the id back from the
        // last path segment.
        return Uri.parse("content://" + c.getPackageName() + ".image/" + id);
    }

    static synchronized File resolve(Uri uri) throws FileNotFoundException {
        String id = uri.getLastPathSegment();
        Entry live = entries.get(id);
        if (live == null) live = Pdf450Zero.shareGet(id);
        // The comparison is strict, so a grant is still valid at exactly its expires time. The
        // file must also still exist as a regular file.
        if (live == null || System.currentTimeMillis() > live.expires
                || !live.file.isFile()) {
            throw new FileNotFoundException("Image grant expired");
        }
        return live.file;
    }

    @Override
    public boolean onCreate() { Pdf450Zero.shareInit(getContext()); return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only mode "r" is accepted, so "w" or "rw" fail here.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Any failure in resolve returns a null cursor instead of throwing.
        try {
            File f = resolve(uri);
            MatrixCursor out = new MatrixCursor(new String[]{
                android.provider.OpenableColumns.DISPLAY_NAME,
                android.provider.OpenableColumns.SIZE
            });
            out.addRow(new Object[]{Pdf450Share.displayName(f.getName()), f.length()});
            return out;
        } catch (Exception ignored) { return null; }
    }

    @Override
    public String getType(Uri uri) {
        // Falls back to a generic binary type when the grant cannot be resolved.
        try { return Pdf450Share.mime(resolve(uri).getName()); }
        catch (Exception ignored) { return "application/octet-stream"; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    static final class Entry {
        final File file;
        final long expires;

        /** Grant valid for 30 minutes. */
        Entry(File file) { this(file, System.currentTimeMillis() + 30L * 60_000L); }

        /**
         * Takes the expiry time as given, without the thirty-minute default.
         */
        Entry(File file, long expires) {
            this.file = file;
            this.expires = expires;
        }
    }
}
