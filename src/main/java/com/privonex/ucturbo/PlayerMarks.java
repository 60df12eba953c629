/*
 * Keeps a per-media list of playback positions in milliseconds, stored as comma-separated text
 * under the key from key(). parse turns that text into a sorted array, add and remove return new
 * arrays for format to write back, and abJump and validRange handle an A-B loop range. time
 * renders a position for display.
 */
package com.privonex.ucturbo;

import java.util.Arrays;
import java.util.Locale;

final class PlayerMarks {
    static final int MAX_MARKS = 30;
    static final long MIN_GAP_MS = 1000L;

    private PlayerMarks() {}

    /**
     * A null identity counts as empty, so null and "" share one key; the length suffix separates
     * identities whose hash codes collide but whose lengths differ.
     */
    static String key(String mediaIdentity) {
        String id = mediaIdentity == null ? "" : mediaIdentity;
        return "pl6bm:" + Integer.toHexString(id.hashCode()) + ":" + id.length();
    }

    static long[] parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) return new long[0];
        String[] parts = raw.split(",");
        long[] out = new long[parts.length];
        int n = 0;
        for (String p : parts) {
            try {
                // Bad pieces are dropped one by one instead of failing the whole list: " 500, x,
                // -3, 200" parses to [200, 500].
                long v = Long.parseLong(p.trim());
                if (v >= 0) out[n++] = v;
            } catch (NumberFormatException ignored) {}
        }
        long[] trimmed = Arrays.copyOf(out, n);
        Arrays.sort(trimmed);
        return trimmed;
    }

    static String format(long[] marks) {
        StringBuilder sb = new StringBuilder();
        for (long mark : marks) {
            if (sb.length() > 0) sb.append(',');
            sb.append(mark);
        }
        return sb.toString();
    }

    static long[] add(long[] current, long position) {
        if (position < 0) return current;
        // A position within MIN_GAP_MS of any existing mark returns current itself: with a mark at
        // 5000, a request at 5500 is ignored.
        for (long mark : current) if (Math.abs(mark - position) < MIN_GAP_MS) return current;
        long[] out = Arrays.copyOf(current, current.length + 1);
        out[current.length] = position;
        Arrays.sort(out);
        // Past MAX_MARKS the smallest positions are cut, so of 31 sorted marks the 30 latest
        // survive.
        if (out.length > MAX_MARKS) out = Arrays.copyOfRange(out, out.length - MAX_MARKS, out.length);
        return out;
    }

    static long[] remove(long[] current, int index) {
        if (index < 0 || index >= current.length) return current;
        long[] out = new long[current.length - 1];
        int o = 0;
        for (int i = 0; i < current.length; i++) if (i != index) out[o++] = current[i];
        return out;
    }

    static boolean validRange(long start, long end, long duration) {
        if (start < 0 || end < 0 || end - start < MIN_GAP_MS) return false;
        return duration <= 0 || end <= duration;
    }

    static long abJump(long position, long a, long b) {
        if (a < 0 || b <= a) return -1;
        return position < b ? -1 : a;
    }

    static String time(long millis) {
        // 3725000 ms gives 3725 s, so h=1, m=2, s=5 and "1:02:05"; 65000 ms gives "1:05", and
        // negative input gives "0:00".
        long total = Math.max(0, millis) / 1000L;
        long h = total / 3600L;
        long m = (total / 60L) % 60L;
        long s = total % 60L;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }
}
