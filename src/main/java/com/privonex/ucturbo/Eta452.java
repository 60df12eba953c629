package com.privonex.ucturbo;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per-download speed history and ETA. A bounded ring of speed samples gives
 * the average, the peak and the history for a graph; the ETA is seeded from
 * the window average and then smoothed toward each new projection, and is
 * held back until three seconds of samples exist.
 */
final class Eta452 {
    interface Host { boolean attached(); void post(Runnable r, long delay); void remove(Runnable r); }
    static final class Repeat {
        final Host host; final Runnable body; final long every; int runs; volatile boolean stopped;
        final Runnable step = new Runnable() { public void run() {
            if (stopped) return; runs++; body.run();
            // Remove before re-posting so at most one step is ever pending. A detached host ends
            // the chain.
            if (!stopped && host.attached()) { host.remove(this); host.post(this, every); } } };
        Repeat(Host h, Runnable r, long ms) { host = h; body = r; every = ms; }
        void start() { if (stopped) return; runs++; body.run(); host.remove(step); host.post(step, every); }
        void stop() { stopped = true; host.remove(step); }
    }

    /**
     * Weak keys let an entry go once its download item is no longer referenced.
     */
    static final Map<DlCore.Item, Eta452> ALL =
            Collections.synchronizedMap(new WeakHashMap<DlCore.Item, Eta452>());
    static final int SIZE = 60;           // ring size in samples
    static final int WINDOW = 20;         // window-average span (samples)
    static final long WARMUP = 3000;      // no ETA before 3 s of samples

    final double[] speed = new double[SIZE];
    final long[] doneAt = new long[SIZE];
    final long[] timeAt = new long[SIZE];
    int head, n;                          // ring buffer
    long first, lastSample;               // warm-up anchor
    double eta = -1;                      // smoothed projection in seconds
    long etaAt;

    static Eta452 of(DlCore.Item it) {
        // Get-or-create under the map's lock, so two threads never make two trackers for one item.
        synchronized (ALL) {
            Eta452 e = ALL.get(it);
            if (e == null) { e = new Eta452(); ALL.put(it, e); }
            return e;
        }
    }

    static Eta452 peek(DlCore.Item it) {
        // Never creates a tracker. A null item gives null.
        return it == null ? null : ALL.get(it);
    }

    /** Record one sample. Samples closer than 900 ms are skipped; backwards
     * progress or a gap over 3 s drops the history. */
    synchronized void sample(long now, long pulled, long total, double speedNow) {
        if (n > 0 && now - lastSample < 900) return;
        // The newest slot is (head+SIZE-1)%SIZE. With head 0 that is index 59.
        if (n > 0 && (pulled < doneAt[(head + SIZE - 1) % SIZE]
                || now - lastSample > WARMUP)) reset();
        // Warm-up restarts whenever the ring is empty, including after the reset just above.
        if (n == 0) first = now;
        speed[head] = Math.max(0, speedNow);
        doneAt[head] = pulled;
        timeAt[head] = now;
        head = (head + 1) % SIZE;
        if (n < SIZE) n++;
        lastSample = now;
        secondsLeft(now, total, pulled);
    }

    /** ETA seconds remaining, counted down between samples (-1 = unknown). */
    synchronized long left(long now) {
        if (eta < 0) return -1;
        // Counts down from the last projection and never drops below 1. For eta 10.0 and 2500 ms
        // later it returns round(7.5) = 8.
        return Math.max(1, Math.round(eta - Math.max(0, now - etaAt) / 1000.0));
    }

    /** Reset history. */
    synchronized void reset() { n = 0; head = 0; eta = -1; }

    /** Pause handling: the next resume starts warming up from scratch. */
    synchronized void pause() { n = 0; head = 0; eta = -1; }

    /** The sampled speed history, oldest first. */
    synchronized double[] history() {
        double[] out = new double[n];
        for (int i = 0; i < n; i++) out[i] = speed[(head - n + i + SIZE) % SIZE];
        return out;
    }

    /** Recent average speed: bytes delta / time delta over the last WINDOW samples. */
    synchronized double average() {
        if (n < 2) return n == 1 ? speed[(head + SIZE - 1) % SIZE] : 0;
        int last = (head + SIZE - 1) % SIZE;
        // Spans up to 20 intervals. With n=5 it measures over the last 4.
        int back = Math.min(n - 1, WINDOW);
        int old = (last - back + SIZE) % SIZE;
        double dt = (timeAt[last] - timeAt[old]) / 1000.0;
        // Bytes moved over wall time between the window ends, not the mean of the sampled speeds.
        return dt <= 0 ? 0 : Math.max(0, (doneAt[last] - doneAt[old]) / dt);
    }

    /** Peak sampled speed. */
    synchronized double peak() {
        double m = 0;
        // Slots 0..n-1 are exactly the filled ones: filling starts at head 0 after any reset, and
        // once full n is SIZE.
        for (int i = 0; i < n; i++) m = Math.max(m, speed[i]);
        return m;
    }

    /** Seconds remaining: seeded from the window average, then moved a quarter
     * of the way toward each new projection. -1 until 3 s of samples. */
    synchronized long secondsLeft(long now, long total, long pulled) {
        if (total <= 0 || pulled >= total || n == 0 || now - first < WARMUP)
            { eta = -1; return -1; }
        double avg = average();
        // Below 1 byte/s the projection is reported as unknown rather than huge.
        if (avg < 1) { eta = -1; return -1; }
        double fresh = (total - pulled) / avg;     // live projection
        if (eta < 0) eta = fresh;                  // seed from the window average
        else {
            double decayed = Math.max(0, eta - Math.max(0, now - etaAt) / 1000.0);
            // The old estimate is first counted down by the elapsed time, then moved a quarter of
            // the way. Decayed 100 and fresh 60 give 90.
            eta = decayed + (fresh - decayed) * 0.25;
        }
        etaAt = now;
        return Math.max(1, Math.round(eta));
    }

    /** Human ETA: 42s / 3m 12s / 1h 5m / 2d 1h. */
    static String text(long s) {
        if (s < 0) return "";
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m " + (s % 60) + "s";
        // 3725 s gives "1h 2m". Leftover seconds are dropped from hour and day values.
        if (s < 86400) return (s / 3600) + "h " + ((s % 3600) / 60) + "m";
        return (s / 86400) + "d " + ((s % 86400) / 3600) + "h";
    }
}
