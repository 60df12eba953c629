package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Marker file recording an out-of-memory exit; restore() turns it into a crash
 * log record on the next launch when Fix453r9.restoreOom allows it.
 */
final class Oom453r9 {
    static final String MARK = "rabex-oom.mark";
    /**
     * Volatile because write() may run on a different thread from prepare().
     */
    static volatile File mark;

    private Oom453r9() {}

    /** Resolve the marker path inside the app's data directory. */
    static void prepare(Context context) {
        // The path is resolved once. A null context leaves it unset, and write() then records
        // nothing.
        if (mark != null || context == null) return;
        try {
            String dir = context.getApplicationInfo().dataDir;
            if (dir != null) mark = new File(dir, MARK);
        } catch (Throwable ignored) {
            /* Without a marker path nothing is recorded. */
        }
    }

    /**
     * Only the file's existence and modification time matter; the single byte is arbitrary.
     * Returns false when no path is known or the write fails.
     */
    static boolean write() {
        File file = mark;
        if (file == null) return false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(1);
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (out != null) try {
                out.close();
            } catch (Throwable ignored) {
            }
        }
        return true;
    }

    static void restore(Context context) {
        prepare(context);
        File file = mark;
        if (file == null) return;
        try {
            if (!file.exists()) return;
            long markerAt = file.lastModified();
            // lastModified() returns 0 when the time is unknown, so one second before now is used
            // instead.
            if (markerAt <= 0) markerAt = System.currentTimeMillis() - 1000L;
            SharedPreferences prefs = context.getSharedPreferences("uct", 0);
            if (Fix453r9.restoreOom(
                    prefs.getString("crashlog", ""), prefs.getLong("crashAt", 0L), markerAt)) {
                prefs.edit()
                        .putString("crashlog", "OutOfMemoryError: Rabex Browser ran out of memory.")
                        .putLong("crashAt", markerAt)
                        .putLong("p08JavaAt", markerAt)
                        .apply();
            }
        } catch (Throwable ignored) {
            /* Crash-record retrieval is diagnostic only. */
        }
        // The marker is removed whether or not a record was written, so each exit is reported at
        // most once.
        try {
            if (file != null) file.delete();
        } catch (Throwable ignored) {
        }
    }
}
