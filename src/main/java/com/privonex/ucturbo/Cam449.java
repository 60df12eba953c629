/*
 * Tracks the latest camera capture file and deletes camera files in two ways. taken records a file
 * only after a successful capture, and locked deletes that file while clearing any Upload448
 * fields still pointing at it. The first sweep call with a context starts a background thread that
 * removes cam_*.jpg files older than 24 hours, as judged by stale.
 */
package com.privonex.ucturbo;

import android.content.Context;

import java.io.File;

final class Cam449 {

    static volatile File privateFile;

    private static volatile boolean swept;

    private Cam449() {}

    static void taken(File file, boolean ok) {
        if (ok) privateFile = file;
    }

    static void locked() {
        // The field is read and cleared before deleting, so a repeated call finds null and
        // returns.
        File f = privateFile;
        privateFile = null;
        if (f == null) return;
        if (f.equals(Upload448.last)) Upload448.last = null;
        if (f.equals(Upload448.pending)) {
            Upload448.pending = null;
            Upload448.pendingUri = null;
        }
        try { f.delete(); } catch (Throwable ignore) {}
    }

    static void sweep(final Context ctx) {
        if (swept || ctx == null) return;
        swept = true;
        new Thread(() -> {
            try {
                File[] fs = PdfScanCamProvider.dir(ctx).listFiles();
                long cut = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
                if (fs == null) return;
                for (File f : fs) {
                    if (stale(f.getName(), f.lastModified(), cut)) f.delete();
                }
            } catch (Throwable ignore) {}
        }, "cam449-sweep").start();
    }

    /**
     * A file counts only if named cam_*.jpg with a modification time that is positive but before
     * cut. lastModified returns 0 when the time is unknown, so such files are kept.
     */
    static boolean stale(String name, long modified, long cut) {
        return name != null
                && name.startsWith("cam_")
                && name.endsWith(".jpg")
                && modified > 0L
                && modified < cut;
    }
}
