/*
 * Keeps a JSON map in the engine's preferences from a source key (origin, else URL) to the id of
 * an older download that should be replaced. The map entry is written by replacing, cleared by
 * keep, and consumed by completed, which removes the old item on the main thread once the new one
 * completes. The rest are helpers: gone checks whether a published file still exists, failing
 * wraps a stream so a stored error surfaces at its end, and the remaining methods cancel a
 * notification and build resume text.
 */
package com.privonex.ucturbo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;


import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/** Replaces an older download with a newer one of the same source once the newer one completes. */
final class Dl451 {
    /**
     * Preference key whose value is a JSON object of source key to old item id, shared by
     * replacing, keep and completed.
     */
    static final String K_REPLACE = "dl451Replace";
    private Dl451() {
    }

    /**
     * Records source.id under the source's key; a second call for the same key overwrites the
     * earlier id. If the stored JSON cannot be parsed, nothing is written.
     */
    static void replacing(DlEngine engine, DlCore.Item source) {
        try {
            SharedPreferences sp = engine.sp;
            JSONObject replaces =
                    new JSONObject(sp.getString(K_REPLACE, "{}"));
            replaces.put(Dl453Origin.key(source), source.id);
            sp.edit().putString(K_REPLACE, replaces.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /** Drops a pending replacement mapped to this URL. */
    static void keep(DlEngine engine, String sourceUrl) {
        try {
            // The map is rewritten only when withoutUrl reports a change, so a URL with no entry
            // causes no preference write.
            if (engine == null) return;
            SharedPreferences sp = engine.sp;
            String oldMap = sp.getString(K_REPLACE, "");
            String newMap = withoutUrl(oldMap, sourceUrl);
            if (newMap != null) sp.edit().putString(K_REPLACE, newMap).apply();
        } catch (Throwable ignored) {}
    }

    /** Pure: {@code oldMap} with {@code sourceUrl} mapping removed, or null if nothing changed. */
    static String withoutUrl(String oldMap, String sourceUrl) {
        // An absent map reads as "" in keep and returns null here, meaning no write.
        if (oldMap == null || oldMap.isEmpty() || sourceUrl == null) return null;
        try {
            JSONObject mapping = new JSONObject(oldMap);
            if (mapping.remove(sourceUrl) != null) return mapping.toString();
        } catch (Throwable ignored) {
            // Malformed prefs are treated as no mapping.
        }
        return null;
    }

    /** Decides whether a just-finishing download should be swapped in for an older copy. */
    static boolean dropOld(long oldId, long newId, boolean oldInLibrary) {
        // Example: oldId 12, newId 15, old in library gives true; oldId 15, newId 15 gives false,
        // so an item never removes itself; oldId 0 (missing entry) gives false.
        return oldId > 0 && oldId != newId && oldInLibrary;
    }

    static void completed(DlEngine engine, DlCore.Item finished) {
        try {
            SharedPreferences sp = engine.sp;
            String replacementMap = sp.getString(K_REPLACE, "");
            String url = Dl453Origin.key(finished);
            if (replacementMap.isEmpty() || url == null) return;
            JSONObject replaces = new JSONObject(replacementMap);
            // The entry is removed and saved before the old item is looked up, so it is consumed
            // once even when no removal follows.
            if (!replaces.has(url)) return;
            // optLong yields 0 for a value that is not a number, which dropOld rejects.
            final long oldId = replaces.optLong(url, 0L);
            replaces.remove(url);
            sp.edit().putString(K_REPLACE, replaces.toString()).apply();
            DlCore.Item old = engine.get(oldId);
            // The old item counts as in the library only when it exists and its status is 3.
            if (!dropOld(oldId, finished.id, old != null && old.status == 3)) return;
            // The old item's file is kept when it is the same published target as the new one.
            final boolean shareFile = old.finalUri != null && old.finalUri.equals(finished.finalUri);
            // Removal is posted to the main looper; the second argument is false when both items
            // point at the same final URI.
            new Handler(Looper.getMainLooper()).post(() -> {
                try { engine.remove(oldId, !shareFile); } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    static boolean goneDecision(boolean finishedDownload, boolean trusted, boolean fileTarget,
                                boolean fileExists, int mediaRows) {
        // Example: a download that is not finished, or a trusted one, is never reported gone.
        if (!finishedDownload || trusted) return false;
        // File targets go by file existence; other targets are gone only when the query returned
        // exactly zero rows, so the -1 placeholder never counts.
        return fileTarget ? !fileExists : mediaRows == 0;
    }

    static boolean gone(Context context, DlCore.Item item) {
        try {
            // Only items with status 3, not private, and with a published URI are checked;
            // anything else reads as not gone.
            if (context == null || item == null || item.status != 3
                    || item.priv || item.finalUri == null || item.finalUri.isEmpty()) return false;
            Uri target = Uri.parse(item.finalUri);
            int mediaRows = -1;
            boolean fileTarget = "file".equals(target.getScheme());
            if (fileTarget) {
                // File targets skip the content query; their row count stays -1 and is ignored.
                mediaRows = -1;
            } else if ("content".equals(target.getScheme())) {
                try (Cursor cursor = context.getContentResolver().query(
                        target, new String[]{"_id"}, null, null, null)) {
                    // A null cursor leaves -1, so an unanswerable query is not treated as gone.
                    if (cursor != null) mediaRows = cursor.getCount();
                }
            } else {
                // Schemes other than file and content are never reported gone.
                return false;
            }
            boolean exists = !fileTarget || new File(target.getPath()).exists();
            return goneDecision(true, item.priv, fileTarget, exists, mediaRows);
        } catch (Throwable ignored) {
            // Any failure, such as a rejected query, reports the item as not gone.
            return false;
        }
    }

    /** Wraps a stream so that reaching its end throws the failure stored in {@code sink[0]}, if any. */
    static InputStream failing(InputStream upstream, final IOException[] sink) {
        // A local abstract subclass lets the wrapper be an anonymous FilterInputStream.
        abstract class Probe extends FilterInputStream {
            Probe(InputStream real) { super(real); }
        }
        return new Probe(upstream) {
            @Override public int read() throws IOException {
                int value = super.read();
                // sink[0] is read at each end-of-stream, so a failure stored after wrapping turns
                // that end into an exception instead of a normal end.
                if (value < 0 && sink[0] != null) throw sink[0];
                return value;
            }
            @Override public int read(byte[] buffer, int off, int len) throws IOException {
                int value = super.read(buffer, off, len);
                if (value < 0 && sink[0] != null) throw sink[0];
                return value;
            }
            // Bulk copies go through this stream's reads, so the stored failure still surfaces.
            @Override public long transferTo(OutputStream out) throws IOException {
                return super.transferTo(out);
            }
        };
    }

    static boolean dropCard(long foregrounded, boolean serviceRunning) {
        // True only for a negative id while no service is promoted.
        return foregrounded < 0 && !serviceRunning;
    }

    static void leftCard(DlEngine engine, NotificationManager manager, long itemId) {
        try {
            // Cancels notification id 7001 only when dropCard agrees; a missing manager does
            // nothing.
            if (manager == null || !dropCard(itemId, engine.promotedService != null)) return;
            manager.cancel(7001);
        } catch (Throwable ignored) {}
    }

    static String resumeNote(int count) {
        // A count of 1 uses the singular text; every other count, including 0, uses the plural.
        return UiText.f(count == 1 ? "%s download can be resumed" : "%s downloads can be resumed", String.valueOf(count));
    }
}
