package com.privonex.ucturbo;

/**
 * The one sleep timer of the process, shared by the player screen and the playback service: a
 * deadline on the elapsedRealtime clock, or the end of the current item.
 */
final class PlayerSleepTimer {
    /** elapsedRealtime at which playback pauses; 0 or less means no deadline. */
    static volatile long deadline;
    /** Pause when the current item ends. */
    static volatile boolean endOfMedia;

    private PlayerSleepTimer() {}

    static void start(long nowMs, int minutes) {
        endOfMedia = false;
        deadline = minutes > 0 ? nowMs + minutes * 60_000L : 0L;
    }

    static void atEndOfMedia() {
        deadline = 0L;
        endOfMedia = true;
    }

    static void clear() {
        deadline = 0L;
        endOfMedia = false;
    }

    static boolean active() { return deadline > 0L || endOfMedia; }

    /** Milliseconds left before the deadline, 0 when there is none or it passed. */
    static long remaining(long nowMs) {
        long d = deadline;
        return d > 0L ? Math.max(0L, d - nowMs) : 0L;
    }

    /**
     * True once the deadline has passed, or the item ended with end-of-media set. It fires once:
     * an expired timer is cleared.
     */
    static synchronized boolean expired(long nowMs, boolean ended) {
        boolean due = (deadline > 0L && nowMs >= deadline) || (endOfMedia && ended);
        if (due) clear();
        return due;
    }
}
