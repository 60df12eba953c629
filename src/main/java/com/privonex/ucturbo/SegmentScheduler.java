/*
 * Hands out download work and tracks progress for an item's segments. Each segment's speed is
 * measured against a baseline in MARK that mark sets, and speed reports -1 until that baseline is
 * at least half a second old. pick first reuses an inactive, incomplete segment. Only when the
 * item allows ranges does it choose a victim, compute a split point with cut, shrink the victim
 * and add the tail as a new segment. Pieces is a reusable buffer that snapshots segments, sorts
 * them by start and derives merged filled ranges, progress fronts and gap markers as fractions of
 * the total.
 */
package com.privonex.ucturbo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class SegmentScheduler {
    /**
     * Splits leave at least PART_MIN bytes on each side, and SLOW_MIN is exactly twice PART_MIN,
     * so any splittable range has room for both parts.
     */
    static final long PART_MIN = 128 * 1024L;
    static final long SLOW_MIN = 256 * 1024L;
    static final long BIG_MIN = 1024 * 1024L;
    static final double SLOW_S = 3.0;
    static final long STALL_MS = 2000L;
    // Per-segment speed baseline: {timestamp, position at that time}
    static final Map<DlCore.Seg, long[]> MARK = Collections.synchronizedMap(new WeakHashMap<DlCore.Seg, long[]>());

    /**
     * Parallel arrays indexed by piece hold the inclusive start, current position, inclusive end
     * and active flag; fa/fb hold merged downloaded ranges, and fill stores them as start/end
     * pairs, so it is twice as long.
     */
    static final class Pieces {
        long[] st = new long[16];
        long[] ps = new long[16];
        long[] en = new long[16];
        boolean[] act = new boolean[16];
        long[] fa = new long[16];
        long[] fb = new long[16];
        float[] fill = new float[32];
        float[] front = new float[16];
        float[] sep = new float[16];
        int n;
        int active;
        int fills;
        int fronts;
        int seps;
        boolean segmented;

        /**
         * Reallocates every array together and copies nothing, so it must run before pieces are
         * written, never between writes.
         */
        void ensure(int needed) {
            if (needed <= st.length) return;
            int size = Math.max(needed, st.length * 2);
            st = new long[size];
            ps = new long[size];
            en = new long[size];
            act = new boolean[size];
            fa = new long[size];
            fb = new long[size];
            fill = new float[size * 2];
            front = new float[size];
            sep = new float[size];
        }

        void read(DlCore.Item it) {
            n = 0;
            segmented = false;
            // A missing item, an unknown total or a non-empty stream plan yields an empty layout
            // with all counts zero.
            if (it == null || it.total <= 0 || !it.streamPlan.isEmpty()) {
                layout(0);
                return;
            }
            synchronized (it.segs) {
                ensure(it.segs.size());
                for (DlCore.Seg s : it.segs) {
                    long start = s.start;
                    long end = s.end;
                    if (end < 0) {
                        // A single open-ended segment drops the whole snapshot rather than showing
                        // a partial one.
                        n = 0;
                        break;
                    }
                    boolean complete = s.complete();
                    st[n] = start;
                    en[n] = end;
                    // The position is clamped to start..end+1, and completed segments count as
                    // end+1; for example, start 100, end 199 and pos 250 give 200.
                    ps[n] = complete ? end + 1L : Math.max(start, Math.min(end + 1L, s.pos));
                    act[n] = s.active && !complete;
                    n++;
                }
            }
            layout(it.total);
        }

        /**
         * Each row is {start, position, end} with an optional fourth value that marks the piece
         * active when nonzero.
         */
        void set(long[][] in, long total) {
            n = 0;
            ensure(in.length);
            for (long[] part : in) {
                st[n] = part[0];
                ps[n] = part[1];
                en[n] = part[2];
                act[n] = part.length > 3 && part[3] != 0;
                n++;
            }
            layout(total);
        }

        void layout(long total) {
            active = 0;
            seps = 0;
            fronts = 0;
            fills = 0;
            // The layout counts as segmented only with a positive total and at least two pieces.
            boolean layered = total > 0 && n >= 2;
            segmented = layered;
            if (total <= 0 || n == 0) {
                n = Math.max(0, n);
                segmented = false;
                return;
            }
            // Insertion sort of the pieces by start offset
            for (int i = 1; i < n; i++) {
                long start = st[i];
                long position = ps[i];
                long end = en[i];
                boolean isActive = act[i];
                int p = i - 1;
                while (p >= 0 && st[p] > start) {
                    st[p + 1] = st[p];
                    ps[p + 1] = ps[p];
                    en[p + 1] = en[p];
                    act[p + 1] = act[p];
                    p--;
                }
                st[p + 1] = start;
                ps[p + 1] = position;
                en[p + 1] = end;
                act[p + 1] = isActive;
            }
            for (int i = 0; i < n; i++) {
                if (act[i]) active++;
                // Bytes from st to ps (exclusive) are downloaded.
                if (ps[i] > st[i]) {
                    // Merge downloaded ranges that touch or overlap the previous one
                    if (fills > 0 && fb[fills - 1] >= st[i]) {
                        fb[fills - 1] = Math.max(fb[fills - 1], ps[i]);
                    } else {
                        fa[fills] = st[i];
                        fb[fills] = ps[i];
                        fills++;
                    }
                }
                // Completed pieces have ps equal to en+1, so only unfinished pieces get a progress
                // front.
                if (ps[i] <= en[i]) {
                    front[fronts++] = frac(ps[i], total);
                }
                // A separator marks where the previous piece's progress stops short of this
                // piece's start, leaving undownloaded bytes between them.
                if (i > 0 && ps[i - 1] < st[i]) {
                    sep[seps++] = frac(st[i], total);
                }
            }
            for (int i = 0; i < fills; i++) {
                fill[i * 2] = frac(fa[i], total);
                fill[i * 2 + 1] = frac(fb[i], total);
            }
        }

        static float frac(long value, long total) {
            if (total <= 0) return 0f;
            return (float) Math.max(0.0, Math.min(1.0, value / (double) total));
        }
    }

    private SegmentScheduler() {
    }

    static void mark(DlCore.Seg s, long now) {
        MARK.put(s, new long[]{now, s.pos});
    }

    /**
     * Returns bytes per second since the baseline, or -1 when there is no baseline or it is under
     * half a second old.
     */
    static double speed(DlCore.Seg s, long now) {
        long[] prev = MARK.get(s);
        if (prev == null) return -1.0;
        double dt = (now - prev[0]) / 1000.0;
        if (dt < 0.5) return -1.0;
        double speed = Math.max(0.0, (s.pos - prev[1]) / dt);
        // Slide the baseline so the rate reflects roughly the last five seconds
        if (dt > 10.0) MARK.put(s, new long[]{now - 5000, s.pos - (long) (speed * 5.0)});
        return speed;
    }

    /**
     * Averages only active, incomplete segments with a positive speed and returns -1 if there are
     * none.
     */
    static double average(List<DlCore.Seg> segs, long now) {
        double sum = 0;
        int count = 0;
        for (DlCore.Seg s : segs) {
            if (!s.active || s.complete()) continue;
            double speed = speed(s, now);
            if (speed > 0) {
                sum += speed;
                count++;
            }
        }
        return count == 0 ? -1.0 : sum / count;
    }

    /**
     * Returns 0 only for a confirmed stall: no progress and a baseline at least STALL_MS old.
     * Otherwise an unmeasured or briefly idle segment reports -1.
     */
    static double own(DlCore.Seg s, long now) {
        double speed = speed(s, now);
        if (speed > 0) return speed;
        long[] prev = MARK.get(s);
        return speed == 0 && prev != null && now - prev[0] >= STALL_MS && s.pos == prev[1] ? 0.0 : -1.0;
    }

    static double secondsLeft(long remaining, double own, double average) {
        // A stalled segment gets the largest possible time, so victim ranks it first.
        if (own == 0) return Double.MAX_VALUE;
        double speed = own > 0 ? own : average;
        return speed > 0 ? remaining / speed : -1.0;
    }

    /**
     * An unknown time of -1 fails the slow test, so segments of unknown speed qualify only with at
     * least BIG_MIN bytes left.
     */
    static boolean eligible(long remaining, double secondsLeft) {
        return remaining >= BIG_MIN || (remaining >= SLOW_MIN && secondsLeft >= SLOW_S);
    }

    /**
     * Iterates segs without locking, so callers hold the list's lock as canSteal and pick do. It
     * prefers the most seconds left and breaks ties by more bytes remaining.
     */
    static DlCore.Seg victim(List<DlCore.Seg> segs, long now) {
        double average = average(segs, now);
        DlCore.Seg best = null;
        long bestRemaining = -1;
        double bestTime = -1.0;
        for (DlCore.Seg s : segs) {
            if (!s.active || s.complete()) continue;
            long remaining = s.remaining();
            double seconds = secondsLeft(remaining, own(s, now), average);
            if (!eligible(remaining, seconds)) continue;
            // Normalizing unknown times to -1 ranks them below every known estimate.
            if (seconds < 0) seconds = -1.0;
            if (best == null || seconds > bestTime || seconds == bestTime && remaining > bestRemaining) {
                best = s;
                bestRemaining = remaining;
                bestTime = seconds;
            }
        }
        return best;
    }

    static boolean canSteal(List<DlCore.Seg> segs, long now) {
        synchronized (segs) {
            return victim(segs, now) != null;
        }
    }

    static long cut(long start, long end, double own, double average) {
        long remaining = end - start + 1;
        if (remaining < SLOW_MIN) return -1L;
        // The victim keeps own/(average+own) of the range. For example, own 100 KB/s and average
        // 300 KB/s give 0.25, so 4 MiB from start 0 splits at 1 MiB; a stall gives 0, and unknown
        // speeds give half.
        double fraction = own != 0.0 ? (own > 0.0 && average > 0.0 ? own / (average + own) : 0.5) : 0.0;
        long split = start + (long) Math.floor(remaining * fraction);
        // The clamp pushes the split at least PART_MIN bytes away from both ends.
        return Math.max(start + PART_MIN, Math.min(end - PART_MIN + 1, split));
    }

    static DlCore.Seg pick(DlCore.Item it, long now) {
        synchronized (it.segs) {
            Iterator<DlCore.Seg> iterator = it.segs.iterator();
            while (iterator.hasNext()) {
                DlCore.Seg s = iterator.next();
                if (!s.complete() && !s.active) {
                    s.active = true;
                    mark(s, now);
                    return s;
                }
            }
            if (!it.ranges) return null;
            DlCore.Seg victim = victim(it.segs, now);
            if (victim == null) return null;
            double average = average(it.segs, now);
            double own = own(victim, now);
            DlCore.Seg s;
            // Holding it.lock keeps the victim's pos and end consistent while they are read and
            // the victim is shortened.
            synchronized (it.lock) {
                long start = victim.pos;
                long end = victim.end;
                if (end < 0) return null;
                // Without a usable average, the victim's own speed stands in, giving an even split
                // when both are equal.
                if (!(average > 0)) average = own > 0 ? own : -1.0;
                long cut = cut(start, end, own, average);
                if (cut < 0 || cut - start < PART_MIN || end - cut + 1 < PART_MIN) return null;
                // Split the victim: it keeps the head, the new segment takes the tail
                s = new DlCore.Seg(cut, end);
                victim.end = cut - 1;
            }
            // The new segment is marked before it joins the list, so its speed is measured from
            // the moment it is handed out.
            s.active = true;
            mark(s, now);
            it.segs.add(s);
            return s;
        }
    }
}
