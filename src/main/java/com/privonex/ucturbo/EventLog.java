package com.privonex.ucturbo;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notification center's store: one bounded, on-device feed of download,
 * update, permission and site entries, newest first.
 *
 * <p>Storage is a single file written atomically (tmp + rename). Writes are
 * best-effort and failures are swallowed.</p>
 */
final class EventLog {
    static final String DOWNLOAD = "download", UPDATE = "update", PERMISSION = "permission", SITE = "site";
    /**
     * A new entry plus up to 149 older ones are kept; anything beyond is dropped on the next
     * write.
     */
    static final int MAX = 150;

    static File file(Context c) { return new File(c.getFilesDir(), "event_log.json"); }

    synchronized static void log(Context c, String kind, String title, String detail) {
        try {
            JSONArray arr = read(c);
            // Dedupe an identical entry fired within a minute
            JSONObject top = arr.length() > 0 ? arr.optJSONObject(0) : null;
            // Stored fields are clipped, so the comparison clips too. Only the newest entry is
            // checked. A null kind throws here and the entry is silently dropped.
            if (top != null && kind.equals(top.optString("k")) && clip(title, 80).equals(top.optString("t")) && clip(detail, 200).equals(top.optString("d"))
                    && System.currentTimeMillis() - top.optLong("ts", 0) < 60_000) return;
            JSONObject e = new JSONObject();
            e.put("k", kind);
            e.put("t", clip(title, 80));
            e.put("d", clip(detail, 200));
            e.put("ts", System.currentTimeMillis());
            JSONArray out = new JSONArray();
            out.put(e);
            // Older entries keep their newest-first order behind the new one.
            for (int i = 0; i < arr.length() && out.length() < MAX; i++) out.put(arr.get(i));
            write(c, out);
        } catch (Exception ignored){}
    }

    synchronized static JSONArray list(Context c) { return read(c); }

    synchronized static void clear(Context c) { try { file(c).delete(); } catch (Exception ignored){} }

    /** Remove the first entry with the given timestamp. */
    synchronized static void remove(Context c, long ts) {
        try {
            JSONArray arr = read(c), out = new JSONArray();
            boolean dropped = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.optJSONObject(i);
                // Only the first entry with this timestamp goes; any other with the same
                // millisecond stays.
                if (!dropped && e != null && e.optLong("ts", 0) == ts) dropped = true;
                else out.put(arr.get(i));
            }
            write(c, out);
        } catch (Exception ignored){}
    }

    static String clip(String s, int n) {
        if (s == null) return "";
        s = s.trim();
        // Keeps n-1 characters plus an ellipsis, so the result is never longer than n. A
        // 100-character title becomes 79 plus "…".
        return s.length() > n ? s.substring(0, n - 1) + "…" : s;
    }

    /** The user-facing section heading for a kind key. */
    static String kindLabel(String kind) {
        if (DOWNLOAD.equals(kind)) return "Downloads";
        if (UPDATE.equals(kind)) return "Updates";
        if (PERMISSION.equals(kind)) return "Permissions";
        if (SITE.equals(kind)) return "Sites";
        return "Other";
    }

    /** Lenient reader: a missing/empty/garbled file is an empty history. */
    static JSONArray read(Context c) {
        try {
            File f = file(c);
            if (!f.exists()) return new JSONArray();
            // Read at most 1 MiB.
            byte[] buf = new byte[(int) Math.min(f.length(), 1_048_576)];
            int n;
            try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                n = Fix439b.readFully(in, buf);
            }
            if (n <= 0) return new JSONArray();
            return new JSONArray(new String(buf, 0, n, java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) { return new JSONArray(); }
    }

    /** Durable atomic write; throws when the rename fails. */
    static void write(Context c, JSONArray a) throws Exception {
        File f = file(c), t = new File(f.getPath() + ".new");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(t)) {
            out.write(a.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Synced before the rename, so the rename never exposes partly written data.
            out.getFD().sync();
        }
        // The temp file is removed on failure. log() and remove() swallow the exception, so the
        // old file stays.
        if (!t.renameTo(f)) { t.delete(); throw new java.io.IOException("log commit failed"); }
    }
}
