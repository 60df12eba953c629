package com.privonex.ucturbo;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Tracks this process's live preview temp files and sweeps leftover ones
 *  from earlier runs. */
final class Pdf450Temp {
    static final String PREFIX = "pspace-view-";

    /**
     * Two minutes, i.e. 120000 ms. Only files that are not eligible at startup, such as
     * thumbnails, wait this long before a sweep removes them.
     */
    static final long MIN_AGE_MS = 2 * 60 * 1000L;

    /** Starts empty again whenever the process is recreated. */
    private static final Set<String> LIVE = Collections.synchronizedSet(new HashSet<>());

    private Pdf450Temp() {
    }

    /** Creates a tracked temp file in the given directory. */
    static File create(File dir) throws IOException {
        File f = File.createTempFile(PREFIX, ".tmp", dir);
        // The absolute path is the key, so isLive() matches however the File object was built.
        LIVE.add(f.getAbsolutePath());
        return f;
    }

    /** Untracks and deletes the temp; safe to call more than once. */
    static void done(File f) {
        if (f == null) return;
        LIVE.remove(f.getAbsolutePath());
        // The delete result is ignored. A second call finds nothing to remove.
        try { f.delete(); } catch (Throwable ignored) {
        }
    }

    static boolean isLive(File f) {
        return f != null && LIVE.contains(f.getAbsolutePath());
    }

    /** Pure deletion rule: the name carries PREFIX, the file is not live, and
     *  it is either eligible right away or older than MIN_AGE_MS. */
    static boolean sweepable(String name, boolean live, boolean startupEligible, long ageMs) {
        if (name == null || !name.startsWith(PREFIX)) return false;
        if (live) return false;
        // With an age of 119000 ms this is false unless the file is startupEligible. At 120000 ms
        // it is true.
        return startupEligible || ageMs >= MIN_AGE_MS;
    }

    /** Deletes untracked PREFIX files in dir and returns how many were
     *  deleted. Thumbnails are only removed once they are old enough. */
    static int sweep(File dir) {
        int deleted = 0;
        try {
            File[] files = dir == null ? null : dir.listFiles();
            // listFiles() returns null for a missing or unreadable directory, so nothing is
            // counted.
            if (files == null) return 0;
            long now = System.currentTimeMillis();
            for (File f : files) {
                String name = f.getName();
                // Prefixed files other than thumbnails can go at once if they are not live.
                // Thumbnails must first reach MIN_AGE_MS.
                boolean startupEligible = name.startsWith(PREFIX) && !name.startsWith("pspace-view-thumb-");
                if (sweepable(name, isLive(f), startupEligible, now - f.lastModified())
                        && f.delete()) deleted++;
            }
        } catch (Throwable ignored) {
        }
        return deleted;
    }

    /** Runs sweep() on the no-backup directory in a background thread. */
    static void sweepAsync(Context context) {
        if (context == null) return;
        // The application context is preferred so the background thread does not hold on to an
        // activity.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            new Thread(() -> {
                try {
                    sweep(app.getNoBackupFilesDir());
                } catch (Throwable ignored) {
                }
            }, "pspace-sweep").start();
        } catch (Throwable ignored) {
        }
    }
}
