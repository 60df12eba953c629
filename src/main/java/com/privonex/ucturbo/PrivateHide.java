package com.privonex.ucturbo;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hide manifest of Private Space: one entry per private file, keyed by its stored name, telling
 * where its original came from, what it was called and the SHA-256 of its plain bytes. It is kept in
 * no-backup storage as {"schema":1,"entries":[...]}, sealed under the Private Space key by Zero450Mig
 * (plain only while that key cannot be had), and replaced as a whole, so a crash leaves the old or
 * the new list.
 */
final class PrivateHide {
    private PrivateHide() {}

    private static final Object LOCK = new Object();

    static final class Entry {
        /** Name of the file in the Private Space folder. */
        String privateName = "";
        String displayName = "";
        /** Link to the original the file was hidden from; empty when unknown. */
        String origUri = "";
        String mime = "";
        /** images, video, audio or other. */
        String collection = "other";
        /** Folder of the original relative to shared storage, such as "DCIM/Camera/". */
        String relativePath = "";
        /** Lower-case hex SHA-256 of the plain bytes; empty when unknown. */
        String sha256 = "";
        long plainSize = -1;
        long hiddenAt;
        /** The Gallery original was deleted when the file was hidden. */
        boolean originalRemoved;

        JSONObject json() throws Exception {
            return new JSONObject().put("privateName", privateName).put("displayName", displayName)
                    .put("origUri", origUri).put("mime", mime).put("collection", collection)
                    .put("relativePath", relativePath).put("sha256", sha256).put("plainSize", plainSize)
                    .put("hiddenAt", hiddenAt).put("originalRemoved", originalRemoved);
        }

        static Entry of(JSONObject o) {
            Entry e = new Entry();
            e.privateName = o.optString("privateName");
            e.displayName = o.optString("displayName");
            e.origUri = o.optString("origUri");
            e.mime = o.optString("mime");
            e.collection = o.optString("collection", "other");
            e.relativePath = o.optString("relativePath");
            e.sha256 = o.optString("sha256");
            e.plainSize = o.optLong("plainSize", -1);
            e.hiddenAt = o.optLong("hiddenAt");
            e.originalRemoved = o.optBoolean("originalRemoved");
            return e;
        }
    }

    static AtomicFile file(Context c) {
        return new AtomicFile(new File(c.getNoBackupFilesDir(), "private-hide-manifest.json"));
    }

    /** Every entry by stored name; an unreadable manifest reads as empty. */
    static Map<String, Entry> byName(Context c) {
        synchronized (LOCK) {
            Map<String, Entry> out = new LinkedHashMap<>();
            try (InputStream in = Zero450Mig.hideOpen(c, file(c))) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) b.write(buf, 0, n);
                JSONArray a = new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("entries");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.optJSONObject(i);
                    if (o != null && !o.optString("privateName").isEmpty()) {
                        Entry e = Entry.of(o);
                        out.put(e.privateName, e);
                    }
                }
            } catch (FileNotFoundException missing) {
            } catch (Exception unreadable) {
                RingLog439.note(c, "private.hide.read", unreadable);
            }
            return out;
        }
    }

    static Entry find(Context c, String privateName) {
        return privateName == null ? null : byName(c).get(privateName);
    }

    /** Adds the entry, or replaces the one with the same stored name. */
    static void put(Context c, Entry e) {
        synchronized (LOCK) {
            Map<String, Entry> all = byName(c);
            all.put(e.privateName, e);
            write(c, all);
        }
    }

    static void remove(Context c, String privateName) {
        removeAll(c, java.util.Collections.singletonList(privateName));
    }

    static void removeAll(Context c, Collection<String> names) {
        synchronized (LOCK) {
            Map<String, Entry> all = byName(c);
            boolean changed = false;
            for (String n : names) changed |= all.remove(n) != null;
            if (changed) write(c, all);
        }
    }

    private static void write(Context c, Map<String, Entry> all) {
        AtomicFile f = file(c);
        FileOutputStream out = null;
        try {
            JSONArray a = new JSONArray();
            for (Entry e : all.values()) a.put(e.json());
            byte[] bytes = new JSONObject().put("schema", 1).put("entries", a).toString().getBytes(StandardCharsets.UTF_8);
            if (Zero450Mig.hideWrite(c, f, bytes)) return;
            out = f.startWrite();
            out.write(bytes);
            f.finishWrite(out);
        } catch (Exception e) {
            if (out != null) f.failWrite(out);
            RingLog439.note(c, "private.hide.write", e);
        }
    }

    /** Whether the plain original still shows in the Gallery; unknown counts as not visible. */
    static boolean originalStillVisible(Context c, Entry e) {
        try {
            return e != null && !PrivateGalleryLink.remaining(c, e, e.plainSize).isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    static String collectionForMime(String mime) {
        return PrivateOriginal.collectionForMime(mime);
    }
}
