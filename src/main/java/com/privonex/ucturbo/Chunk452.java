package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Many small downloader pieces. Each connection claims the lowest unclaimed piece,
 * carved to a size sized from the measured per-connection speed; pieces are halved
 * when less work is left than there are connections.
 * Gated by {@link #on}.
 */
final class Chunk452 {

    /** A ranged plan is needed to cut a file, and a range has to be resumable. */
    static boolean on(DlCore.Item it) {
        // Every condition must hold. One connection, an unknown size, a stream plan, a fallback or
        // restart mode, or an empty validator all keep the file out of small pieces.
        return it != null && it.ranges && it.total > 0 && it.maxConn > 1
                && !it.publicMediaTransport && !it.singleFallback && !it.restartSingle
                && (it.streamPlan == null || it.streamPlan.isEmpty())
                && !DlCore.validator(it).isEmpty();
    }

    // ---- Piece size -------------------------------------------------------

    static final long KB = 1024L, MB = 1024 * KB;
    /**
     * For a 100 MB file, lowest is 104857600/185 = 566797 bytes (about 553 KB) and highest is
     * 104857600/50 = 2 MB. For a 10 MB file both come out at MIN, 256 KB.
     */
    static final long MIN = 256 * KB, MAX = 8 * MB, ALIGN = 64 * KB;
    static final long START = 1 * MB;          // untuned piece size
    static final int MANY = 185;
    static final int FEW = 50;
    static final double TARGET_S = 2.0;        // seconds of work per piece
    static final int DEFAULT_MAX = 16, TOP_MAX = 32;

    /** The smallest piece size for a file of {@code total} bytes. */
    static long lowest(long total) { return clamp(total / MANY, MIN, MAX); }
    /** The largest piece size, aiming at no fewer than FEW pieces. */
    static long highest(long total) { return clamp(total / FEW, lowest(total), MAX); }

    /** What one connection can move in {@link #TARGET_S} seconds, falling back to {@link #START}. */
    static long size(long total, double perConn, long unclaimed, int conn) {
        long target = perConn > 0 ? (long) (perConn * TARGET_S) : START;
        // Worked example: 100 MB file, 16 connections, 400 KB/s per connection. The target is
        // 819200, which fits the range. Unclaimed work of 100 MB is more than 16 × 819200, so
        // there is no halving, and alignment gives 12 × 64 KB = 768 KB.
        target = clamp(target, lowest(total), highest(total));
        // Work left for fewer pieces than there are connections: split what remains.
        if (conn > 1 && unclaimed > 0 && unclaimed < conn * target)
            target = Math.max(MIN, target / 2);
        // Rounds down to a multiple of 64 KB but never below MIN.
        long one = Math.max(MIN, target / ALIGN * ALIGN);
        // One piece left: do not split it.
        return (unclaimed > 0 && unclaimed <= MIN + one) ? unclaimed : one;
    }

    /**
     * When lo is larger than hi, lo wins.
     */
    static long clamp(long v, long lo, long hi) { return Math.max(lo, Math.min(hi, v)); }

    // ---- Plan and carve ---------------------------------------------------

    /** Replace the plan with one segment over the whole file; {@link #pick} carves pieces off it. */
    static void plan(DlCore.Item it) {
        synchronized (it.segs) {
            it.segs.clear();
            // The end is inclusive, so this needs total > 0, which on() ensures.
            it.segs.add(new DlCore.Seg(0, it.total - 1));
        }
        State st = of(it);
        st.size = size(it.total, -1, it.total, Math.max(1, it.conns));
        st.perConn = -1;
        st.carved = 0;
    }

    static long unclaimed(List<DlCore.Seg> ds) {
        long n = 0;
        // Active segments still have bytes left, but they belong to a connection and are not
        // counted here.
        for (DlCore.Seg s : ds) if (!s.active && !s.complete()) n += s.remaining();
        return n;
    }

    /** Claim the lowest-offset unclaimed piece, carving it to the current size first. */
    static DlCore.Seg pick(DlCore.Item it, long nowNs) {
        synchronized (it.segs) {
            DlCore.Seg any = null;
            for (DlCore.Seg s : it.segs) {
                if (s.complete() || s.active) continue;
                if (any == null || s.start < any.start) any = s;
            }
            if (any == null)
                return SegmentScheduler.pick(it, nowNs); // all done or all claimed
            State st = of(it);
            // Smooth the measured per-connection speed.
            double avg = SegmentScheduler.average(it.segs, nowNs);
            // Moving average that weights the new sample at 30% and the old value at 70%. For
            // example, an old 500 KB/s and a new 1000 KB/s give 650 KB/s.
            if (avg > 0) st.perConn = st.perConn > 0 ? avg * .3 + st.perConn * .7 : avg;
            long unc = unclaimed(it.segs);
            long size = size(it.total, st.perConn, unc, Math.max(1, it.conns));
            st.size = size;
            synchronized (it.lock) {
                // The split happens only when more than MIN would remain after the piece, so the
                // tail is never shorter than MIN. An end below 0 is never split.
                if (any.end >= 0 && any.end - any.pos + 1 > MIN + size) {
                    long endNow = any.end;
                    // The new segment starts from pos, not start, so bytes already written stay
                    // with this segment.
                    it.segs.add(new DlCore.Seg(any.pos + size, endNow));
                    any.end = any.pos + size - 1;
                }
            }
            st.carved++;
            // Marked active while it.segs is still held, so a concurrent pick() cannot claim the
            // same segment.
            any.active = true;
            SegmentScheduler.mark(any, nowNs);
            return any;
        }
    }

    /** Segments as {start, end, pos}, sorted by start, with adjoining complete ones merged. */
    static List<long[]> compact(List<DlCore.Seg> ds) {
        List<long[]> all = new ArrayList<>();
        synchronized (ds) {
            // Complete segments are recorded with pos set to end+1, which is the test for done
            // below. The copy is made under the lock and sorted outside it.
            for (DlCore.Seg s : ds) all.add(new long[]{s.start, s.end, s.complete() ? s.end + 1 : s.pos});
        }
        Collections.sort(all, (x, y) -> Long.compare(x[0], y[0]));
        List<long[]> out = new ArrayList<>();
        for (long[] r : all) {
            long[] prev = out.isEmpty() ? null : out.get(out.size() - 1);
            boolean prevDone = prev != null && prev[2] == prev[1] + 1;
            boolean done = r[2] == r[1] + 1;
            // Only done segments that touch are merged. This changes the copied array, never a
            // segment.
            if (prevDone && done && prev[1] + 1 == r[0]) {
                prev[1] = r[1];
                prev[2] = r[1] + 1;
                continue;
            }
            out.add(r);
        }
        return out;
    }

    // ---- Footprint --------------------------------------------------------

    static final int COLS = 24, MIN_ROWS = 2, MAX_ROWS = 8;

    /** Rows to allot the pieces, grown only as far as the piece count needs. */
    static int rows(DlCore.Item it) {
        long total = it == null ? 0 : it.total;
        // Piece count at the largest size, rounded up. For example, 100 MB gives 50 pieces, which
        // is 3 rows.
        return rows(total > 0 ? (int) Math.min(Integer.MAX_VALUE,
                (highest(total) + total - 1) / highest(total)) : 0);
    }

    /** Rows for {@code count} pieces on COLS columns. */
    static int rows(int count) {
        // Zero pieces still get MIN_ROWS, and more than 192 pieces are capped at MAX_ROWS.
        return (int) clamp((count + COLS - 1) / COLS, MIN_ROWS, MAX_ROWS);
    }

    /** Piece count: segments started or done, plus the untouched rest cut to the current piece size. */
    static int pieces(DlCore.Item it) {
        if (!on(it)) { synchronized (it.segs) { return it.segs.size(); } }
        long size = Math.max(MIN, of(it).size);
        long rest = 0;
        int whole = 0;
        synchronized (it.segs) {
            for (DlCore.Seg s : it.segs) {
                // Each touched segment counts as one piece. Untouched ones are counted at the
                // current size, rounded up.
                if (s.active || s.complete() || s.pos != s.start) { whole++; continue; }
                rest += s.remaining();
            }
        }
        return whole + (int) ((rest + size - 1) / size);
    }

    /** Pieces being read now. */
    static int active(DlCore.Item it) {
        int n = 0;
        synchronized (it.segs) {
            for (DlCore.Seg s : it.segs) if (s.active && !s.complete()) n++;
        }
        return n;
    }

    /** The current piece size, or -1 when small pieces are not in use. */
    static long pieceSize(DlCore.Item it) { return on(it) ? of(it).size : -1; }

    /** The tile health line: "<active> / <pieces>". */
    static String label(DlCore.Item it) {
        // The max stops the line from showing "0 / 0".
        return active(it) + " / " + Math.max(1, pieces(it));
    }

    // ---- Per-item bookkeeping ---------------------------------------------

    static final Map<DlCore.Item, State> STATE =
            Collections.synchronizedMap(new WeakHashMap<DlCore.Item, State>());

    static final class State {
        volatile int carved;
        volatile long size = START;
        volatile double perConn = -1;
    }

    /**
     * get and put happen under one lock on STATE, so two threads cannot create two States for the
     * same item. Entries go away once the item is no longer strongly reachable.
     */
    static State of(DlCore.Item it) {
        synchronized (STATE) {
            State s = STATE.get(it);
            if (s == null) { s = new State(); STATE.put(it, s); }
            return s;
        }
    }

    private Chunk452() {}

    // ---- Single-pass scroll grid ------------------------------------------

    /** Fill and activity per slot, with the arrays reused between reads. */
    static final class Grid {
        /** Filled fraction of each fixed-width slot. */
        float[] cell = new float[COLS * MAX_ROWS];
        /** Slots with a write in flight. */
        boolean[] act = new boolean[COLS * MAX_ROWS];
        /**
         * The number of slots in use. The arrays can be longer than this.
         */
        int n;

        /**
         * One pass over the ranges: per cell, the fill is the filled fraction of
         * the cell's range.
         */
        void read(SegmentScheduler.Pieces sp, long total, int slots) {
            n = 0;
            if (sp == null || !sp.segmented || total <= 0 || slots <= 0) return;
            // The arrays only ever grow, so repeated reads do not allocate again.
            if (slots > cell.length) { cell = new float[slots]; act = new boolean[slots]; }
            n = slots;
            for (int i = 0; i < n; i++) { cell[i] = 0; act[i] = false; }
            for (int i = 0; i < sp.fills; i++) {
                long filled = sp.fa[i], fillEnd = sp.fb[i];                 // [a,b)
                if (fillEnd <= filled) continue;
                // Because fb is exclusive, the last cell is the one that holds fillEnd-1.
                int first = index(filled, total), last = index(fillEnd - 1, total);
                for (int j = first; j <= last; j++) {
                    long lo = from(j, total), hi = from(j + 1, total);
                    long cov = Math.min(fillEnd, hi) - Math.max(filled, lo);
                    if (cov > 0 && hi > lo) cell[j] += (float) cov / (hi - lo);
                }
            }
            for (int i = 0; i < sp.n; i++) {
                // Skips slots that are not active and slots whose pos has passed end.
                if (!sp.act[i] || sp.ps[i] > sp.en[i]) continue;
                act[index(sp.ps[i], total)] = true;
            }
            // Rounding can overfill a cell.
            for (int i = 0; i < n; i++) cell[i] = Math.max(0, Math.min(1, cell[i]));
        }

        /** Byte offset cell {@code j} starts at. Uses floor, which index() must agree with. */
        long from(int j, long total) {
            // For total 1000 and n 24, cell 1 starts at floor(41.67) = 41. Changing the rounding
            // here or in index() would put bytes into the wrong cell.
            return (long) Math.floor((double) total * j / n);
        }

        int index(long at, long total) {
            return (int) Math.max(0, Math.min(n - 1, (long) Math.floor((double) at * n / total)));
        }
    }
}
