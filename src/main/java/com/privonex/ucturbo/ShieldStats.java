/*
 * Counts four kinds of shield events per day in memory and stores them in SharedPreferences under
 * "shield_" + day + "_" + bucket. event batches writes behind one 1.5 s main-thread delay. today()
 * handles day rollover by flushing the old day and loading the new day's saved counts, which is
 * why every reader calls it first.
 */
package com.privonex.ucturbo;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/** Coalesces counters in memory and stores four integers per day. */
final class ShieldStats {
    final SharedPreferences prefs;
    final Handler ui = new Handler(Looper.getMainLooper());
    final long[] counts = new long[4];
    boolean queued;
    String day = "";

    ShieldStats(SharedPreferences p) { prefs = p; }

    void event(int bucket, boolean trustedUi) {
        // Events flagged trustedUi and out-of-range buckets are not counted; only one flush is
        // queued however many events arrive in the window.
        if (trustedUi || bucket < 0 || bucket >= counts.length) return;
        today();
        counts[bucket]++;
        if (!queued) {
            queued = true;
            ui.postDelayed(() -> {
                queued = false;
                flush();
            }, 1500);
        }
    }

    long[] values() {
        today();
        // A copy, so callers cannot change the live counters.
        return counts.clone();
    }

    /** The six previous saved days plus today's coalesced value, ordered oldest first. */
    long[] week(int bucket) {
        // An invalid bucket yields seven zeros.
        if (bucket < 0 || bucket > 3) return new long[7];
        today();
        long[] out = new long[7];
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.add(java.util.Calendar.DAY_OF_YEAR, -6);
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyyMMdd",
                java.util.Locale.US);
        for (int i = 0; i < 7; i++) {
            String key = fmt.format(cal.getTime());
            // Today reads the in-memory count, which may not be flushed yet.
            out[i] = i == 6 ? counts[bucket]
                    : Math.max(0L, prefs.getLong("shield_" + key + "_" + bucket, 0L));
            cal.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }
        return out;
    }

    void flush() {
        // Nothing to write until today() has loaded a day.
        if (day.isEmpty()) return;
        SharedPreferences.Editor e = prefs.edit();
        for (int i = 0; i < counts.length; i++) {
            e.putLong("shield_" + day + "_" + i, counts[i]);
        }
        // When pruning is due, drop day entries older than seven days.
        String cutoff = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(
                new java.util.Date(System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000));
        if (Net450.pruneDue(day)) {
            for (String k : prefs.getAll().keySet()) {
                // Length 17 is "shield_" (7), an eight-character day, "_" and a one-digit bucket;
                // comparing yyyyMMdd strings orders them by date.
                if (k.startsWith("shield_") && k.length() == 17
                        && k.substring(7, 15).compareTo(cutoff) < 0) e.remove(k);
            }
        }
        e.apply();
    }

    void today() {
        String today = Net450.dayKey();
        if (today.equals(day)) return;
        // The old day's counts are written before the new day's stored values overwrite the array.
        if (!day.isEmpty()) flush();
        day = today;
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Math.max(0L, prefs.getLong("shield_" + day + "_" + i, 0L));
        }
    }
}
