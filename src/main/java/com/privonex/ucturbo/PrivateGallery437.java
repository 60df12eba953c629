/*
 * Pure helpers for a photo and video grid: zoom levels 4, 6 and 8 map to column counts derived
 * from screen width in dp. Timestamps are grouped into calendar days of a given zone and labelled,
 * lists are ordered newest first, and whole days can be selected or cleared together. The
 * remaining helpers find paging neighbours and classify horizontal swipes. Callers supply the time
 * zone, clock and measurements.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class PrivateGallery437 {
    static final String PREF = "psGrid437";
    static final int DEFAULT_LEVEL = 6;
    static final int[] LEVELS = {4, 6, 8};
    static final float MIN_TILE_DP = 56f, MIN_DENSE_TILE_DP = 36f, GAP_DP = 2f, PAD_DP = 4f, CORNER_DP = 4f;
    static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private PrivateGallery437() {
    }

    interface Stamp<T> {
        long time(T item);

        String name(T item);
    }

    /**
     * Any value not in LEVELS falls back to 6, so a stale or corrupt preference still gives a
     * valid level.
     */
    static int level(int saved) {
        for (int item : LEVELS) if (item == saved) return saved;
        return DEFAULT_LEVEL;
    }

    static int nextLevel(int current) {
        current = level(current);
        return current == 4 ? 6 : current == 6 ? 8 : 4;
    }

    /**
     * Spreading past 1.25 moves to fewer columns (8→6, 6 or 4→4). Pinching below 0.8 moves to more
     * (4→6, 6 or 8→8).
     */
    static int pinchLevel(int current, float scale) {
        current = level(current);
        if (scale > 1.25f) return current == 8 ? 6 : 4;
        if (scale < .8f) return current == 4 ? 6 : 8;
        return current;
    }

    /**
     * Example: 360dp starts at 6 columns with tiles (360-8-10)/6 = 57dp, which is at least 56, so
     * 6 is kept. Never goes below 3.
     */
    static int autoColumns(float screenDp) {
        int columns = screenDp >= 480f ? 7 : screenDp >= 354f ? 6 : 5;
        while (columns > 3 && tileDp(screenDp, columns) < MIN_TILE_DP) columns--;
        return columns;
    }

    /**
     * Level 6 uses the automatic count and level 4 removes two, keeping at least 2. Level 8 adds
     * two, then backs off while tiles are under 36dp, but never below the base. Example: 360dp at
     * level 8 gives tiles of 338/8 ≈ 42dp, so 8 columns.
     */
    static int columns(float screenDp, int saved) {
        int base = autoColumns(screenDp), requested = level(saved);
        if (requested == DEFAULT_LEVEL) return base;
        if (requested == 4) return Math.max(2, base - 2);
        int columns = base + 2;
        while (columns > base && tileDp(screenDp, columns) < MIN_DENSE_TILE_DP) columns--;
        return columns;
    }

    /**
     * Subtracts 4dp of padding on each side and a 2dp gap between neighbouring columns.
     */
    static float tileDp(float screenDp, int columns) {
        return columns <= 0 ? 0f : (screenDp - PAD_DP * 2f - GAP_DP * (columns - 1)) / columns;
    }

    static long dayStart(long millis, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone, Locale.ROOT);
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    static String dayLabel(long millis, long now, TimeZone zone) {
        // Taking the midnight of the instant just before today finds yesterday without assuming
        // days are 24 hours long.
        long day = dayStart(millis, zone), today = dayStart(now, zone), yesterday = dayStart(today - 1L, zone);
        if (day == today) return "Today";
        if (day == yesterday) return "Yesterday";
        Calendar then = Calendar.getInstance(zone, Locale.ROOT), current = Calendar.getInstance(zone, Locale.ROOT);
        then.setTimeInMillis(millis);
        current.setTimeInMillis(now);
        // Gives labels such as "5 Mar"; the year is appended only when it differs from now's year.
        String label = then.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[then.get(Calendar.MONTH)];
        if (then.get(Calendar.YEAR) != current.get(Calendar.YEAR)) label += " " + then.get(Calendar.YEAR);
        return label;
    }

    /**
     * Returns [start, end) index pairs for each run of equal days. Same-day times must be
     * adjacent, as in sorted input. Example: days A, A, B give [0,2] and [2,3]; an empty array
     * gives an empty list.
     */
    static List<int[]> dayRuns(long[] sortedTimes, TimeZone zone) {
        ArrayList<int[]> runs = new ArrayList<>();
        int start = 0;
        for (int i = 1; i <= sortedTimes.length; i++) {
            if (i == sortedTimes.length || dayStart(sortedTimes[i], zone) != dayStart(sortedTimes[start], zone)) {
                if (i > start) runs.add(new int[]{start, i});
                start = i;
            }
        }
        return runs;
    }

    /**
     * Equal times are ordered by name ascending; names must be non-null.
     */
    static <T> void sortNewestFirst(List<T> items, Stamp<T> stamp) {
        Collections.sort(items, (a, b) -> {
            int byTime = Long.compare(stamp.time(b), stamp.time(a));
            return byTime != 0 ? byTime : stamp.name(a).compareTo(stamp.name(b));
        });
    }

    /**
     * Example: 3725000 ms gives "1:02:05" and 65000 gives "1:05". A negative value gives an empty
     * string.
     */
    static String duration(long millis) {
        if (millis < 0) return "";
        long total = millis / 1000L;
        return total >= 3600L ? String.format(Locale.ROOT, "%d:%02d:%02d", total / 3600L, total / 60L % 60L, total % 60L)
                : String.format(Locale.ROOT, "%d:%02d", total / 60L, total % 60L);
    }

    static String count(int count, boolean video) {
        return count + (video ? count == 1 ? " video" : " videos" : count == 1 ? " photo" : " photos");
    }

    static String summary(int count, boolean video, String size) {
        return count(count, video) + " · " + size;
    }

    static String selected(int count) {
        return count + " selected";
    }

    static <T> boolean dayPicked(Collection<T> selected, List<T> day) {
        if (day.isEmpty()) return false;
        for (T item : day) if (!selected.contains(item)) return false;
        return true;
    }

    /**
     * Returns the day's new picked state. Items already selected are not added again, so a list
     * does not gain duplicates.
     */
    static <T> boolean toggleDay(Collection<T> selected, List<T> day) {
        if (dayPicked(selected, day)) {
            selected.removeAll(day);
            return false;
        }
        for (T item : day) if (!selected.contains(item)) selected.add(item);
        return true;
    }

    /**
     * Returns the list only when there is another item to page to: at least two items, including
     * current. Otherwise returns null.
     */
    static <T> List<T> orderContaining(List<T> items, T current) {
        return items == null || items.size() <= 1 || !items.contains(current) ? null : items;
    }

    /**
     * Returns the index one step forward or back, or -1 when current is absent or the step leaves
     * the list.
     */
    static <T> int neighbor(List<T> items, T current, int direction) {
        if (items == null || direction == 0) return -1;
        int index = items.indexOf(current), next = index + (direction > 0 ? 1 : -1);
        return index < 0 || next < 0 || next >= items.size() ? -1 : next;
    }

    /**
     * Needs horizontal motion past touchSlop and more than 1.5 times the vertical motion. It must
     * then travel at least 22% of width, or move at 600 or more in the direction of dx. A leftward
     * swipe returns 1 and a rightward one returns -1. Example: width 1000, dx -250, dy 50 counts
     * as far and returns 1.
     */
    static int swipe(float dx, float dy, float velocity, float width, float touchSlop) {
        float ax = Math.abs(dx), ay = Math.abs(dy);
        if (ax <= touchSlop || ax <= ay * 1.5f) return 0;
        boolean far = ax >= width * .22f, fast = Math.abs(velocity) >= 600f
                && Math.signum(velocity) == Math.signum(dx);
        return far || fast ? dx < 0 ? 1 : -1 : 0;
    }
}
