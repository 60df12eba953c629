package com.privonex.ucturbo;

/** When a playback position is worth resuming, when an item counts as finished, and seek bounds. */
final class PlayerPositionState {
    /** Positions before 5 s are not remembered: starting over costs nothing. */
    static final long MIN_SAVE_MS = 5_000L;

    private PlayerPositionState() {}

    /**
     * Finished within the last 2% of a known duration, and at least within its last 2 seconds.
     * For example 118000 of 120000 is complete, 100000 is not.
     */
    static boolean complete(long position, long duration) {
        return duration > 0 && position >= duration - Math.max(2_000L, duration / 50);
    }

    /** Worth saving: a known duration, at least 5 s in, and not finished. */
    static boolean save(long position, long duration) {
        return duration > 0 && position >= MIN_SAVE_MS && position < duration
                && !complete(position, duration);
    }

    /** A seek target kept inside 0..duration; an unknown duration only clamps at 0. */
    static long clampSeek(long position, long duration) {
        long p = Math.max(0L, position);
        return duration > 0 ? Math.min(p, duration) : p;
    }
}
