package com.privonex.ucturbo;

import java.util.Calendar;
import java.util.TimeZone;

/** Billing-cycle arithmetic for observed data usage: cycle starts, byte deltas and totals. */
final class DataCycle {
    private DataCycle() {}

    /**
     * The start of the cycle holding now: midnight of the reset day (1 to 28, clamped) in this
     * month, or in the month before while that day is still ahead.
     */
    static long boundary(long now, int resetDay, TimeZone zone) {
        int day = Math.max(1, Math.min(28, resetDay));
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(now);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() > now) c.add(Calendar.MONTH, -1);
        return c.getTimeInMillis();
    }

    /** Bytes a counter moved on from before to now; never negative. */
    static long delta(long before, long now) {
        return now > before ? now - before : 0L;
    }

    /** A byte total plus more bytes, held at Long.MAX_VALUE instead of overflowing. */
    static long add(long total, long more) {
        if (more > 0 && total > Long.MAX_VALUE - more) return Long.MAX_VALUE;
        return total + more;
    }

    /** The network an interval is counted under: its network when both ends saw the same one, else "unknown". */
    static String bucket(String before, String now) {
        return before != null && before.equals(now) ? now : "unknown";
    }
}
