package com.privonex.ucturbo;

import java.util.Locale;

/** Shared byte amount formatter: KiB/MiB/GiB. */
final class ByteFormat {
    static final long KB = 1024L;
    static final long MB = 1024L * 1024L;
    static final long GB = 1024L * 1024L * 1024L;

    private ByteFormat() {}

    /** Bytes -> "1.2 KB/MB/GB"; "?" for negative or NaN input. */
    static String fmt(double bytes) {
        if (bytes < 0 || Double.isNaN(bytes)) return "?";
        // Fractions of a byte are dropped before the unit is chosen.
        long b = (long) Math.floor(bytes);
        if (b < 10 * KB) {
            // One decimal below 10 KB.
            long tenths = (b % KB) * 10 / KB;
            return String.format(Locale.US, "%d.%d KB", b / KB, tenths);
        }
        if (b < MB) return (b / KB) + " KB";
        if (b < GB) {
            if (b < 10 * MB) {  // 1.xx MB
                // Two decimals below 10 MB, truncated: 1572864 bytes gives hund 150, printed "1.50
                // MB".
                long hund = b * 100 / MB;
                return String.format(Locale.US, "%d.%02d MB", hund / 100,
                    hund % 100);
            }
            long tenths = b * 10 / MB;
            return String.format(Locale.US, "%d.%d MB", tenths / 10,
                tenths % 10);
        }
        // GB
        long hund = b * 100 / GB;
        return String.format(Locale.US, "%d.%02d GB", hund / 100, hund % 100);
    }

    /** "used / total" - total omitted unless positive. */
    static String pair(double used, long total) {
        String s = fmt(used);
        return total > 0 ? s + " / " + fmt((double) total) : s;
    }

    /**
     * Display value that moves linearly from the previous value to the latest
     * target over roughly the interval between targets.
     */
    static final class Smooth {
        double from;
        double to;
        double shown;
        long start;
        long dur = 1L;   // ms; length of the current segment
        long lastTarget = -1L;
        boolean init;

        /** Starts a new segment toward t; repeated targets are ignored, drops reset. */
        void target(long t, long now) {
            if (!init) {
                init = true;
                shown = to = from = t;
                start = now;
                lastTarget = now;
                return;
            }
            // Compares against shown, the last value computed by value(), so a target below the
            // displayed position snaps to it.
            if (t < shown) { // A drop restarts without animation.
                shown = to = from = t;
                start = now;
                lastTarget = now;
                return;
            }
            if (t == to) return; // Same target, keep the current segment.
            // Segment length follows the interval between targets.
            long gap = lastTarget < 0 ? 1000L : now - lastTarget;
            lastTarget = now;
            // A new target mid-segment continues from the current interpolated position instead of
            // jumping.
            from = value(now);
            to = t;
            start = now;
            dur = Math.max(250L, Math.min(1500L, gap));
        }

        /** Interpolated display value; settles on the target once the gap elapses. */
        double value(long now) {
            if (!init) return 0;
            // r is clamped to 0..1, so once start + dur has passed the value stays on to.
            double r = dur > 0
                ? Math.max(0, Math.min(1, (now - start) / (double) dur))
                : 1.0;
            return shown = from + (to - from) * r;
        }

        /** True while an upward segment is still in progress. */
        boolean moving(long now) {
            // After a drop or a jump, from equals to, so this is false.
            return init && (now - start) < dur && to > from;
        }

        /** Sets the value immediately without animation. */
        void jump(long t, long now) {
            shown = to = from = t;
            start = now;
            init = true;
            lastTarget = now;
        }
    }
}
