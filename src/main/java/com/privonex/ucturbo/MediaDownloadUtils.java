package com.privonex.ucturbo;

import java.io.IOException;

/** Request sizing and failure rules for the speed test's upload samples. */
final class MediaDownloadUtils {
    private MediaDownloadUtils() {}

    /** Smallest and largest upload request. */
    static final long UP_MIN = 256 * 1024L;
    static final long UP_MAX = 4 * 1024 * 1024L;
    /** After this much of the 5 s upload budget only a smallest request is sent. */
    static final long UP_TAIL_NANOS = 4_000_000_000L;

    /**
     * Size of the next upload request: the first is UP_MIN, each later one as large as all bytes
     * acknowledged so far (so the requests double), at most UP_MAX; near the end of the budget
     * UP_MIN again, so a last request can still finish in time.
     */
    static long upChunk(long acknowledged, long elapsedNanos) {
        if (elapsedNanos >= UP_TAIL_NANOS) return UP_MIN;
        return Math.max(UP_MIN, Math.min(UP_MAX, acknowledged));
    }

    /**
     * True when a failed request only ends sampling: it ran into the time budget (the watchdog
     * fired or the write loop hit the limit) after at least one request was acknowledged. Any
     * other failure, or a timeout before the first acknowledgement, fails the upload.
     */
    static boolean upLate(IOException error, boolean timedOut, long acknowledged) {
        if (acknowledged <= 0) return false;
        return timedOut || (error != null && "Upload time limit".equals(error.getMessage()));
    }
}
