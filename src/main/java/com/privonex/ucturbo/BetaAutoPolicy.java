package com.privonex.ucturbo;

/** When the automatic update check may fetch the release information again. */
final class BetaAutoPolicy {
    private BetaAutoPolicy() {}

    /** At most one automatic attempt an hour, whatever the device policy allows. */
    static final long MIN_INTERVAL_MS = 60L * 60L * 1000L;

    /** Checks on, a screen that may show the result, no fetch running, and an hour since the last try. */
    static boolean due(boolean auto, boolean eligible, boolean busy, long now, long lastAttempt) {
        return auto && eligible && !busy && adaptiveDue(now, lastAttempt, MIN_INTERVAL_MS);
    }

    /**
     * Due once interval has passed since the last attempt. No attempt yet, or a clock that went
     * back, counts as due.
     */
    static boolean adaptiveDue(long now, long lastAttempt, long interval) {
        return lastAttempt <= 0 || now < lastAttempt || now - lastAttempt >= interval;
    }
}
