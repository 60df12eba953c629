package com.privonex.ucturbo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;

/**
 * Watches what background network work may cost the phone now: the app's free storage, Battery
 * Saver and Android's Data Saver. Automatic update checks ask it before they fetch.
 */
final class CacheMonitor {
    private CacheMonitor() {}

    /** Under this much free app storage no update could be staged, so none is looked for. */
    static final long MIN_FREE_BYTES = BetaRelease.MAX;
    static final long NORMAL_MS = 60L * 60L * 1000L;
    /** Battery Saver or Data Saver: one check in twelve hours. */
    static final long SAVER_MS = 12L * 60L * 60L * 1000L;

    /** What automatic update checks may do under the current conditions. */
    static final class Policy {
        final boolean updates;
        final long interval;

        Policy(boolean updates, long interval) { this.updates = updates; this.interval = interval; }

        boolean allowUpdateCheck() { return updates; }

        long minUpdateCheckIntervalMs() { return interval; }
    }

    /** Reads the conditions now; a condition that can't be read counts as normal. */
    static Policy policy(Context c) {
        boolean saver = false, space = true;
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            saver = pm != null && pm.isPowerSaveMode();
        } catch (RuntimeException ignored) {}
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            saver |= cm != null && cm.isActiveNetworkMetered()
                    && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        } catch (RuntimeException ignored) {}
        try {
            space = c.getFilesDir().getUsableSpace() >= MIN_FREE_BYTES;
        } catch (RuntimeException ignored) {}
        return new Policy(space, saver ? SAVER_MS : NORMAL_MS);
    }
}
