package com.privonex.ucturbo;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Start of a usage period in local time: 0 today, 1 this week (from Monday), 2 this month. */
final class InsightsPeriod {
    private InsightsPeriod() {}

    /** Local midnight that opens the period holding now; any other period code counts as today. */
    static long start(int period, long now, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone, Locale.ROOT);
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (period == 1) {
            // Days since Monday: Monday 0 ... Sunday 6.
            int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            c.add(Calendar.DAY_OF_MONTH, -back);
        } else if (period == 2) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }
}
