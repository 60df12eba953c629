package com.privonex.ucturbo;

import android.content.SharedPreferences;

/**
 * Tick and cadence policy for restart recovery.
 */
final class Fix453r9 {
    private Fix453r9() {}

    static final int POST = 0;
    static final int WAIT = 1;
    static final int STOP = 2;

    static final long SLOW_MS = 250L;
    static final long MARK_SLACK_MS = 5000L;
    static final int FAST_TICKS = 750;
    static final int REBUILD_TICKS = 75;
    static final int MAX_TICKS = 3150;

    static long step(long cadence, boolean slow, boolean waking, int ticks) {
        // Waking ignores the cadence and slow mode and always steps at a fixed 500 ms.
        if (waking) return 500L;
        // Slow mode only applies once FAST_TICKS is reached. It raises the step to at least 250 ms
        // and keeps a longer cadence unchanged.
        return slow && ticks >= FAST_TICKS ? Math.max(cadence, SLOW_MS)
                : cadence;
    }

    static Runnable mark(final SharedPreferences crash, final String key,
                         final int alive) {
        return new Runnable() {
            @Override public void run() {
                // With null prefs the runnable does nothing.
                if (crash != null) crash.edit().putInt(key, alive).apply();
            }
        };
    }

    static int tick(boolean intro, boolean deep, int after,
                    boolean boot, boolean discard, boolean paused,
                    int ticks) {
        if (intro) {
            // Intro waits only while deep and under REBUILD_TICKS. Reaching 3225 ticks (MAX_TICKS
            // + REBUILD_TICKS) forces POST, so it never waits indefinitely.
            return !deep || after >= REBUILD_TICKS
                    || ticks >= MAX_TICKS + REBUILD_TICKS
                    ? POST : WAIT;
        }
        if (!boot || !discard && !paused) return POST;
        // Held states wait until MAX_TICKS, then stop.
        return ticks >= MAX_TICKS ? STOP : WAIT;
    }

    /** True while booting and active, and either discarded or paused. */
    static boolean hold(boolean boot, boolean active, boolean discard,
                        boolean paused) {
        return boot && active && (discard || paused);
    }

    /** True when an OOM mark exists and the cause is empty or older than the mark minus the slack. */
    static boolean restoreOom(String cause, long crash, long oom) {
        // With an OOM mark at 10000, a crash time of 4000 restores because it is below 5000, while
        // 6000 does not.
        return oom > 0L
                && (cause == null || cause.isEmpty()
                || crash < oom - MARK_SLACK_MS);
    }

}
