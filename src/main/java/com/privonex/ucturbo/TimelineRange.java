package com.privonex.ucturbo;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The half-open time range [start, end) of a Time Machine period, in local calendar days: 0 today,
 * 1 yesterday, 2 this week from Monday, 3 this month, 4 all time, 5 the day of chosen.
 */
final class TimelineRange {
    private TimelineRange() {}

    static long[] range(int period, long now, long chosen, TimeZone zone) {
        switch (period) {
            case 0: {
                long today = InsightsPeriod.start(0, now, zone);
                return new long[]{today, dayStart(today, 1, zone)};
            }
            case 1: {
                long today = InsightsPeriod.start(0, now, zone);
                return new long[]{dayStart(today, -1, zone), today};
            }
            case 2: {
                long monday = InsightsPeriod.start(1, now, zone);
                return new long[]{monday, dayStart(monday, 7, zone)};
            }
            case 3: {
                long first = InsightsPeriod.start(2, now, zone);
                Calendar c = Calendar.getInstance(zone, Locale.ROOT);
                c.setTimeInMillis(first);
                c.add(Calendar.MONTH, 1);
                return new long[]{first, c.getTimeInMillis()};
            }
            case 5: {
                long day = InsightsPeriod.start(0, chosen, zone);
                return new long[]{day, dayStart(day, 1, zone)};
            }
            default: return new long[]{Long.MIN_VALUE, Long.MAX_VALUE};
        }
    }

    /** Local midnight days away from the given local midnight (days differ in length around DST). */
    private static long dayStart(long midnight, int days, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone, Locale.ROOT);
        c.setTimeInMillis(midnight);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }
}
