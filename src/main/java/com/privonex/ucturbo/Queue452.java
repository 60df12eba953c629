package com.privonex.ucturbo;

import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

/** Schedule helpers for the download queue rows. */
final class Queue452 {
  private Queue452() {}

  static final long PICK_AHEAD = 30L * 60_000L;

  // Forced items first, then higher priority, then earlier creation (id breaks ties).
  static final Comparator<DlCore.Item> ORDER = (a, b) -> {
    int af = a.force ? 1 : 0;
    int bf = b.force ? 1 : 0;
    if (af != bf) return bf - af;
    if (a.priority != b.priority) return b.priority - a.priority;
    // The id breaks ties only when both creation times are equal. For example, two items created
    // at 100 with ids 7 and 9 order 7 first.
    long ac = a.created != b.created ? a.created : a.id;
    long bc = a.created != b.created ? b.created : b.id;
    return Long.compare(ac, bc);
  };

  /** Counts only unblocked entries, preserving an already-visible ordered snapshot. */
  static int startable(List<DlCore.Item> visible, int running, int cap, Predicate<DlCore.Item> blocked) {
    int free = 0;
    for (DlCore.Item item : visible) {
      if (blocked.test(item)) continue;
      // The cap check comes after the blocked test, so blocked items never use a slot. With
      // running 2 and cap 3, at most 1 is returned.
      if (running + free >= cap) break;
      free++;
    }
    return free;
  }

  /** The next instant a visible clock time should fire; equal-to-now rolls to tomorrow. */
  static long nextAt(long now, int hour, int minute, TimeZone zone) {
    Calendar c = Calendar.getInstance(zone);
    c.setTimeInMillis(now);
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, minute);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    // If the time is exactly now, it rolls over, so 14:30 at 14:30 returns tomorrow's 14:30.
    if (c.getTimeInMillis() <= now) c.add(Calendar.DATE, 1);
    return c.getTimeInMillis();
  }

  /** The picker opens 30 minutes from now. */
  static int[] defaultPick(long now, TimeZone zone) {
    Calendar c = Calendar.getInstance(zone);
    // For example, 10:45 gives {11, 15}.
    c.setTimeInMillis(now + PICK_AHEAD);
    return new int[]{c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
  }

  /** Whether today's hour:minute is at or before now. */
  static boolean passedToday(long now, int hour, int minute, TimeZone zone) {
    Calendar c = Calendar.getInstance(zone);
    c.setTimeInMillis(now);
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, minute);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis() <= now;
  }

  /**
   * Offers a time only when today's time has passed and its next occurrence is more than 31 minutes away.
   */
  static boolean ask(long now, int hour, int minute, TimeZone zone) {
    // For example, at 23:50 with a time of 00:10, the next occurrence is only 20 minutes away, so
    // this returns false.
    return passedToday(now, hour, minute, zone)
        && nextAt(now, hour, minute, zone) - now > 31L * 60_000L;
  }

}
