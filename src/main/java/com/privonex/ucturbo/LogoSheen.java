package com.privonex.ucturbo;

import android.os.SystemClock;

/**
 * The clock of the light sheen that passes over the Rabex logo. Turning motion back on restarts
 * it, so the next pass starts from the beginning rather than mid-way.
 */
final class LogoSheen {
    private LogoSheen() {}

    /** Uptime at which the current sheen cycle began. */
    static long since = SystemClock.uptimeMillis();

    /** Motion was turned on or off again: the sheen starts a fresh cycle. */
    static void resumed() {
        since = SystemClock.uptimeMillis();
    }
}
