package com.privonex.ucturbo;

import java.io.File;
import java.io.IOException;

/** Free-space guard on the in-app download path: a write is refused when the
 *  OS-reported free space on the download folder has fallen below a floor. */
final class Fix453r16 {
    private Fix453r16() {}

    /** Message of the IOException thrown when space runs out; it contains
     *  "enospc" and "no space", which Fix453r15.dl reports as not enough storage. */
    static final String FULL = "ENOSPC no space left";
    /** Re-check the OS free-space figure no more than once per this many bytes
     *  already on disk. */
    static final long STEP = 4L * 1024 * 1024;
    /** Refuse a write once the volume has fallen below this much free space. */
    static final long FLOOR = 16L * 1024 * 1024;

    /** True when a check is due: on the first write, or when this write
     *  crosses a STEP boundary. */
    static boolean due(long done, int add) {
        if (add <= 0) return false;
        // done <= 0 means nothing is written yet, so the first chunk is always checked.
        if (done <= 0) return true; // first use -> check once
        // Example: done 4,194,000 plus add 8,192 crosses 4,194,304 (4 MiB), so a check is due. A
        // chunk crossing several steps still yields one check.
        return (done / STEP) != ((done + add) / STEP);
    }

    /** OS-reported free bytes for the folder holding the temporary file.
     *  MAX assumes space on any error so a failed lookup never blocks a transfer. */
    static long free(DlCore.Env env, String tmp) {
        // No environment or temp path means "unknown", which never blocks.
        if (env == null || tmp == null || tmp.isEmpty()) return Long.MAX_VALUE;
        try {
            // getParentFile is null for a bare file name. That case and any throw from freeSpace
            // end in the catch.
            long f = env.freeSpace(new File(tmp).getParentFile());
            // A negative figure is treated as unknown.
            return f >= 0 ? f : Long.MAX_VALUE;
        } catch (Throwable ignored) { return Long.MAX_VALUE; }
    }

    /** Per-chunk storage hook. Refuses the write before it happens when the
     *  free space is below FLOOR. */
    static void room(DlCore.Env env, DlCore.Item it, int n) throws IOException {
        // Runs before the n bytes are added to done, so the check sees the position the write
        // starts from.
        if (it == null || !due(it.done.get(), n)) return;
        if (free(env, it.tmp) < FLOOR) throw new IOException(FULL);
    }
}
