/*
 * Carries the active private-session profile across an activity recreation. keep snapshots the
 * profile and an uptime stamp into static fields before teardown. carrying reports whether the
 * current teardown is a configuration change that should preserve it. adopt hands the profile to
 * the new activity once. drop ends the session when no ordinary incognito tab remains.
 */
package com.privonex.ucturbo;

import android.os.SystemClock;

final class Incog452 {
    /**
     * Process-wide ticket shared between the outgoing and incoming activity; null means nothing is
     * being carried.
     */
    private static String held;
    private static long heldAt;
    private Incog452() {}

    /**
     * All five conditions must hold, and freshness is decided by Incog451.fresh on the saved and
     * current uptime readings.
     */
    static boolean keepProfile(String activeProfile, String currentProfile, boolean changingConfigurations,
                               boolean finishing, long savedUptimeMs, long nowUptimeMs) {
        return activeProfile != null
                && activeProfile.equals(currentProfile)
                && changingConfigurations
                && !finishing
                && Incog451.fresh(savedUptimeMs, nowUptimeMs);
    }

    static boolean adoptable(String restoredProfile, String currentProfile, boolean freshTicket) {
        // Restores only into an activity that has no profile of its own, so an existing session is
        // never overwritten.
        return restoredProfile != null && currentProfile == null && freshTicket;
    }

    static void clear() { held = null; heldAt = 0L; }

    static void keep(MainActivity a) {
        // Clearing first means a skipped or failed keep leaves no stale ticket behind.
        clear();
        try {
            if (a == null || a.privateWorldActive || a.privateSession.active == null) return;
            held = a.privateSession.active;
            heldAt = SystemClock.uptimeMillis();
        } catch (Throwable ignored) {
            clear();
        }
    }

    static boolean carrying(MainActivity a) {
        try {
            return a != null && keepProfile(held, a.privateSession.active,
                    a.isChangingConfigurations(), a.isFinishing(),
                    heldAt, SystemClock.uptimeMillis());
        } catch (Throwable ignored) { return false; }
    }

    static void adopt(MainActivity a) {
        String ticket = held;
        long ticketAt = heldAt;
        // The ticket is consumed before any check, so it can be adopted at most once, even when
        // adoption is refused.
        clear();
        try {
            if (a != null && adoptable(ticket, a.privateSession.active,
                    Incog451.fresh(ticketAt, SystemClock.uptimeMillis()))) {
                a.privateSession.active = ticket;
                a.privateSession.swept = true;
            }
        } catch (Throwable ignored) {}
    }

    static void drop(MainActivity a) {
        try {
            if (a == null || a.privateSession.active == null) return;
            for (MainActivity.Tab t : a.tabs) {
                // Any incognito tab outside the private world still needs the session, so
                // finishing is skipped.
                if (t != null && t.incognito && !t.privateWorld) return;
            }
            a.privateSession.finish();
        } catch (Throwable ignored) {}
    }
}
