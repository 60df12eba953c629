/*
 * Finds and checks media-store copies of a private file's plain original. Stored or carried URIs
 * are first turned into media-store item URIs by official, which uses PrivateOriginal.kind to
 * choose a route. search adds items matched by display name and, optionally, size. Candidates are
 * confirmed by sameContent, a SHA-256 comparison that yields null when the answer is unknown, and
 * by sameOrRedacted, which decrypts the private copy when the hash disagrees. find and findStored
 * wrap these steps as PrivateOriginal.Steps callbacks, while remaining builds its list directly,
 * removing duplicates by the URI's last path segment.
 */
package com.privonex.ucturbo;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Looks up plain gallery copies of private files through the Android media index. */
final class PrivateGalleryLink {
    private PrivateGalleryLink() {}

    /**
     * Value holder; a null path is stored as the empty string, so readers need no null check.
     */
    static final class Found {
        final Uri uri; final boolean official; final String relativePath;
        Found(Uri u, boolean off, String path) { uri = u; official = off;
            relativePath = path == null ? "" : path; }
    }

    /**
     * Any type other than the three names, including null, falls back to the generic files
     * collection; all four use the "external" volume.
     */
    static Uri collection(String type) {
        if ("images".equals(type)) return MediaStore.Images.Media.getContentUri("external");
        if ("video".equals(type)) return MediaStore.Video.Media.getContentUri("external");
        if ("audio".equals(type)) return MediaStore.Audio.Media.getContentUri("external");
        return MediaStore.Files.getContentUri("external");
    }

    /**
     * Returns a media-store item URI or null. Kind 1 is already such a URI. Kind 2 is rebuilt from
     * the id that pickerLocalId extracts, in the collection chosen from the MIME type. Kinds 3 and
     * 4 go through the lookups below, and every other kind gives null.
     */
    static Uri official(Context c, Uri u, String mime) {
        if (u == null) return null;
        int kind = PrivateOriginal.kind(u.getAuthority(), u.getPathSegments());
        if (kind == 1) return u;
        if (kind == 2) {
            long id = PrivateOriginal.pickerLocalId(u.getPathSegments());
            // An id of zero or less means none was found, so null is returned instead of an
            // invalid item URI.
            return id > 0 ? ContentUris.withAppendedId(collection(PrivateOriginal.collectionForMime(mime)), id) : null;
        }
        if (kind != 3 && kind != 4) return null;
        // MediaStore.getMediaUri exists from API 29; its answer is accepted only if it is itself
        // kind 1, otherwise the document-id route is tried.
        if (Build.VERSION.SDK_INT >= 29) try {
            Uri official = MediaStore.getMediaUri(c, u);
            if (official != null && PrivateOriginal.kind(official.getAuthority(), official.getPathSegments()) == 1) return official;
        } catch (Throwable ignored) {}
        if (kind == 3) try {
            // mediaDocument is expected to give a type and a numeric id; a non-numeric id makes
            // parseLong throw, which is swallowed and ends in null.
            String[] ref = PrivateOriginal.mediaDocument(DocumentsContract.getDocumentId(u));
            if (ref != null) return ContentUris.withAppendedId(collection(ref[0]), Long.parseLong(ref[1]));
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Returns at most six item URIs, and an empty list when the name is blank or the query fails.
     */
    static List<Uri> search(Context c, String name, long plainSize) {
        List<Uri> out = new ArrayList<>();
        if (name == null || name.trim().isEmpty()) return out;
        // With name "a.jpg" and size 1200, the selection is "_display_name=? AND _size=?" with
        // args ["a.jpg","1200"]; a size of zero or less matches by name only.
        String where = MediaStore.MediaColumns.DISPLAY_NAME + "=?"
            + (plainSize > 0 ? " AND " + MediaStore.MediaColumns.SIZE + "=?" : "");
        String[] args = plainSize > 0 ? new String[]{name, String.valueOf(plainSize)} : new String[]{name};
        try (Cursor cur = c.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE},
                where, args, null)) {
            if (cur != null) while (cur.moveToNext() && out.size() < 6) {
                long id = cur.getLong(0);
                // The query runs over the files collection, but each hit is rebuilt under the
                // collection for its MIME type, so the URI has the same form official produces.
                out.add(ContentUris.withAppendedId(collection(PrivateOriginal.collectionForMime(cur.getString(1))), id));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Three-valued: TRUE or FALSE after a full hash, and null when there is no hash to compare,
     * the stream cannot be opened, or reading fails.
     */
    static Boolean sameContent(Context c, Uri u, byte[] expected) {
        if (u == null || expected == null || expected.length == 0) return null;
        try (InputStream in = c.getContentResolver().openInputStream(u)) {
            if (in == null) return null;
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536]; long total = 0; int n;
            while ((n = in.read(buf)) != -1) {
                sha.update(buf, 0, n); total += n;
                // Give up on files larger than 4 GiB
                if (total > 4294967296L) return null;
            }
            // isEqual compares the digests without returning early on the first differing byte.
            return MessageDigest.isEqual(sha.digest(), expected);
        } catch (SecurityException | FileNotFoundException ignored) {
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True only when the query returns at least one row; a missing item or any exception gives
     * false.
     */
    static boolean exists(Context c, Uri u) {
        try (Cursor cur = c.getContentResolver().query(u,
                new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            return cur != null && cur.moveToFirst();
        } catch (Throwable ignored) { return false; }
    }

    static String relativePath(Context c, Uri u) {
        // The RELATIVE_PATH column exists only from API 29, so older devices get the empty string.
        if (Build.VERSION.SDK_INT < 29) return "";
        try (Cursor cur = c.getContentResolver().query(u,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            if (cur != null && cur.moveToFirst()) { String p = cur.getString(0); return p == null ? "" : p; }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Each callback captures the arguments and does its work only when PrivateOriginal.find calls
     * it.
     */
    static PrivateOriginal.Result<Uri> find(
            Context c, boolean verifiedPrivate, Uri carried, String name, long size, String mime, byte[] sha) {
        return PrivateOriginal.find(new PrivateOriginal.Steps<Uri>() {
            @Override public boolean privateCopyVerified() { return verifiedPrivate; }
            @Override public Uri officialMatch() { return official(c, carried, mime); }
            @Override public List<Uri> searchMatches() { return search(c, name, size); }
            @Override public Boolean sameContent(Uri uri) { return PrivateGalleryLink.sameContent(c, uri, sha); }
        });
    }

    /**
     * The entry's hash stands in for verification, so an entry without a parseable hash is
     * reported as unverified.
     */
    static PrivateOriginal.Result<Uri> findStored(Context c, PrivateHide.Entry e, long size) {
        byte[] sha = sha(e);
        Uri carried = e.origUri == null || e.origUri.isEmpty() ? null : Uri.parse(e.origUri);
        return PrivateOriginal.find(new PrivateOriginal.Steps<Uri>() {
            @Override public boolean privateCopyVerified() { return sha != null; }
            // The stored URI is folded into searchMatches instead, so it is checked the same way
            // as search hits.
            @Override public Uri officialMatch() { return null; }
            @Override public List<Uri> searchMatches() {
                ArrayList<Uri> out = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
                Uri known = official(c, carried, e.mime);
                // The dedup key is the last path segment, which for URIs built with withAppendedId
                // is the numeric id, so ".../images/media/42" from official and the same item from
                // search count once.
                if (known != null && exists(c, known)) { out.add(known); seen.add(known.getLastPathSegment()); }
                for (Uri candidate : search(c, e.displayName, size))
                    if (seen.add(candidate.getLastPathSegment())) out.add(candidate);
                return out;
            }
            @Override public Boolean sameContent(Uri uri) { return PrivateGalleryLink.sameContent(c, uri, sha); }
        });
    }

    static byte[] sha(PrivateHide.Entry e) {
        // Lowercasing lets upper-case hex parse the same way; an empty or malformed string gives
        // null.
        try { return e.sha256 == null || e.sha256.isEmpty()
                ? null : PinHash.unhex(e.sha256.toLowerCase(Locale.ROOT)); }
        catch (Throwable ignored) { return null; }
    }

    /** Collects gallery items that still hold the plain original, without changing anything.
     *  A stored gallery link is kept unless its content is known to differ; any other stored
     *  link counts only after official resolution and a hash match. With a known hash,
     *  matching same-name search hits are added as well. */
    static List<Uri> remaining(Context c, PrivateHide.Entry e, long size) {
        List<Uri> out = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
        byte[] sha = sha(e);
        Uri stored = e.origUri == null || e.origUri.isEmpty() ? null : Uri.parse(e.origUri);
        // A stored link of kind 1 is recorded as seen even when it no longer exists, so search
        // cannot re-add it.
        if (isGalleryLink(stored)) {
            seen.add(stored.getLastPathSegment()); if (exists(c, stored)) {
                Boolean same = sameOrRedacted(c, stored, e, sha);
                // An unknown (null) result keeps the link; only a definite mismatch drops it.
                if (!Boolean.FALSE.equals(same)) out.add(stored);
            }
        } else if (stored != null) {
            Uri fallback = null;
            // official is wrapped again so that any failure here just leaves no fallback.
            try { fallback = official(c, stored, e.mime); } catch (Throwable ignored) {}
            if (fallback != null && seen.add(fallback.getLastPathSegment())
                    && exists(c, fallback) && Boolean.TRUE.equals(sameOrRedacted(c, fallback, e, sha)))
                out.add(fallback);
        }
        // Without a hash, search hits could not be confirmed, so they are skipped.
        if (sha != null) for (Uri candidate : search(c, e.displayName, size))
            if (seen.add(candidate.getLastPathSegment())
                    && Boolean.TRUE.equals(sameOrRedacted(c, candidate, e, sha)))
                out.add(candidate);
        return out;
    }

    /** Compares by hash; on a mismatch with an encrypted private copy and a fitting size,
     *  decrypts the private copy into a redacted-document matcher over the gallery item.
     *  No file is written. */
    static Boolean sameOrRedacted(Context c, Uri u, PrivateHide.Entry e, byte[] sha) {
        Boolean same = sameContent(c, u, sha);
        // The decryption fallback runs only after a definite mismatch. It also needs a
        // MainActivity context to supply the private directory and a private name that isEnc
        // accepts; otherwise the hash result stands.
        if (!Boolean.FALSE.equals(same) || e == null || !(c instanceof MainActivity)
                || e.privateName == null || !PrivateFileCipher.isEnc(e.privateName)) return same;
        try {
            File enc = new File(((MainActivity) c).privDir(), e.privateName);
            if (!enc.isFile()) return same;
            // An unknown gallery size, or one that differs from a known plain size, ends the
            // fallback with the mismatch unchanged.
            long size = size(c, u); if (size <= 0 || (e.plainSize > 0 && size != e.plainSize)) return same;
            try (InputStream in = c.getContentResolver().openInputStream(u)) {
                if (in == null) return same;
                GalleryCopies.RedactedMatch probe = new GalleryCopies.RedactedMatch(in, GalleryCopies.cap(size));
                // The private file is decrypted into the matcher built over the gallery stream,
                // with a fresh SHA-256 instance as the digest argument.
                PrivateFileCipher.decryptTo(c, enc, probe, MessageDigest.getInstance("SHA-256"));
                // A failed match falls through and still returns the original FALSE.
                if (probe.matched()) return true;
            }
        } catch (Throwable ignored) {}
        return same;
    }

    /**
     * Returns -1 when the row or SIZE value is missing or the query fails.
     */
    static long size(Context c, Uri u) {
        try (Cursor cur = c.getContentResolver().query(u,
                new String[]{MediaStore.MediaColumns.SIZE}, null, null, null)) {
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) return cur.getLong(0);
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * Kind 1 is the only form the other methods treat as a direct media-store item.
     */
    static boolean isGalleryLink(Uri u) {
        return u != null && PrivateOriginal.kind(u.getAuthority(), u.getPathSegments()) == 1;
    }
}
