/*
 * Keeps the 64 most recent error notes in memory and mirrors them to a file in the app's files
 * directory. note formats a scrubbed, length-capped line and collapses a repeat of the previous
 * place and exception class into a counter. It then schedules one delayed flush, which writes
 * recent() to a temporary file and renames it over the log. The arrays and indexes are guarded by
 * the ring monitor, and the executor and queued flag by the class monitor. Failures are swallowed,
 * so logging does not throw into the caller.
 */
package com.privonex.ucturbo;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class RingLog439 {
    static final boolean RING_LOG = true;
    static final int CAP = 64;
    static final int MSG_MAX = 80;
    static final long FLUSH_MS = 3000L;
    static final String FILE = "ring439.log";
    private static final String[] ring = new String[CAP];
    private static final String[] keys = new String[CAP];
    private static final int[] repeats = new int[CAP];
    private static int next, count;
    /**
     * Set once from the first non-null Context; until then notes stay in memory only.
     */
    private static volatile File dir;
    private static ScheduledExecutorService ex;
    private static boolean queued;

    static void note(Context ctx, String place, Throwable t) {
        try {
            String line = line(System.currentTimeMillis(), place, t);
            String key = clean(place, 40) + "|" + (t == null ? "-" : t.getClass().getName());
            synchronized (ring) {
                // Slot of the newest entry; with next at 0 it wraps to 63.
                int tail = (next - 1 + CAP) % CAP;
                if (count > 0 && key.equals(keys[tail])) {
                    // A repeat keeps its slot but takes the newest line, so the timestamp shows
                    // the last occurrence.
                    repeats[tail]++; ring[tail] = line;
                } else {
                    ring[next] = line; keys[next] = key; repeats[next] = 1;
                    next = (next + 1) % CAP; if (count < CAP) count++;
                }
            }
            if (dir == null && ctx != null) {
                try {
                    Context app = ctx.getApplicationContext();
                    dir = (app != null ? app : ctx).getFilesDir();
                } catch (Throwable ignored) {}
            }
            if (dir != null) scheduleFlush();
        } catch (Throwable ignored) {}
    }

    static void note(String place, Throwable t) { note(null, place, t); }

    static List<String> recent() {
        ArrayList<String> out = new ArrayList<>();
        synchronized (ring) {
            // Oldest entry: with a full ring and next at 5 it starts at slot 5 and wraps round.
            int start = (next - count + CAP) % CAP;
            for (int i = 0; i < count; i++) {
                int slot = (start + i) % CAP;
                out.add(ring[slot] + (repeats[slot] > 1 ? " x" + repeats[slot] : ""));
            }
        }
        return out;
    }

    static String line(long now, String place, Throwable t) {
        String cls = t == null ? "-" : t.getClass().getSimpleName();
        String msg = t == null || t.getMessage() == null ? "" : ": " + scrub(t.getMessage());
        return now + " " + clean(place, 40) + " " + cls + msg;
    }

    static String scrub(String text) {
        if (text == null) return "";
        // URLs become <url> and runs of two or more path segments become <path>, e.g. open
        // /data/user/0/x failed gives open <path> failed, before the 80-character cap.
        return clean(text.replaceAll("[a-zA-Z][a-zA-Z0-9+.-]*://\\S+", "<url>")
                .replaceAll("(?:/[^\\s/:;,'\"]+){2,}/?", "<path>").replaceAll("[\\r\\n\\t]+", " "), MSG_MAX);
    }

    static String clean(String value, int max) {
        if (value == null) return "";
        String v = value.trim();
        // Over-long values keep max characters plus an ellipsis.
        return v.length() > max ? v.substring(0, max) + "…" : v;
    }

    private static synchronized void scheduleFlush() {
        try {
            // At most one flush is pending; notes arriving meanwhile are written by it.
            if (queued) return;
            if (ex == null) ex = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ring439"); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;
            });
            queued = true; ex.schedule(RingLog439::flush, FLUSH_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) { queued = false; }
    }

    private static void flush() {
        // Cleared before writing, so a note made during the write schedules another flush.
        synchronized (RingLog439.class) { queued = false; }
        try {
            File d = dir; if (d == null) return;
            List<String> lines = recent();
            File tmp = new File(d, FILE + ".tmp");
            try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8")) {
                for (String s : lines) { w.write(s); w.write('\n'); }
            }
            // If the rename fails, the old log stays and the temporary file is removed.
            if (!tmp.renameTo(new File(d, FILE))) tmp.delete();
        } catch (Throwable ignored) {}
    }

    private RingLog439() {}
}
