/*
 * Performs the same size check as the single-thread class, but probes the distinct sources in
 * parallel on K threads and builds the snapshots only after probing ends. Workers take URLs from a
 * shared queue and write results into concurrent caches. The calling thread waits for them until
 * the deadline. If time runs out or permission is withdrawn, it stops the workers and cancels
 * in-flight probes through the Cancel callback. Targets whose sources never got a positive size
 * are reported unavailable.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Resolves source sizes on a fixed number of worker threads, bounded by a deadline. */
final class VdSourceSizesV2 {
    /**
     * Number of worker threads each call starts, however many sources there are.
     */
    static final int K = 3;

    interface Probe { long exact(String url) throws Exception; }
    interface Cancel { void stop(String url); }
    interface Update { void changed(VdSourceSizes.Snapshot snapshot); }
    interface Clock { long millis(); }

    /** Tracks the sources currently being probed so they can be cancelled. */
    static final class Registry {
        private final Set<String> active = Collections.synchronizedSet(new HashSet<>());
        void begin(String url) { active.add(url); }
        void end(String url) { active.remove(url); }
        Set<String> inFlight() {
            // Copies under the set's own lock, which a synchronized set needs for iteration, so
            // the caller can loop without racing begin and end.
            synchronized (active) { return new HashSet<>(active); }
        }
    }

    /**
     * Shared by all workers and kept across calls; only a positive probe result is stored.
     */
    private final Map<String, Long> exact = new ConcurrentHashMap<>();
    private final Set<String> failed = ConcurrentHashMap.newKeySet();

    private void current(BooleanSupplier allowed) throws IOException {
        if (!allowed.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new IOException("Source check stopped");
    }

    void check(List<VdSourceSizes.Target> targets, BooleanSupplier allowed,
            Probe probe, Cancel cancel, Update update,
            Clock clock, long deadline) throws IOException {
        if (targets == null || targets.isEmpty() || targets.size() > 40)
            throw new IOException("Invalid size target count");
        Set<String> identities = new HashSet<>();
        List<String> sources = new ArrayList<>();
        Set<String> unique = new HashSet<>();
        for (VdSourceSizes.Target target : targets) {
            if (target == null || !identities.add(target.id))
                throw new IOException("Ambiguous size target");
            // Keeps each source once in first-seen order; e.g. two targets sharing one audio URL
            // give three sources, not four.
            if (unique.add(target.video)) sources.add(target.video);
            if (!target.audio.isEmpty() && unique.add(target.audio))
                sources.add(target.audio);
        }
        if (sources.size() > 40)
            throw new IOException("Too many source checks");
        Registry active = new Registry();
        BlockingQueue<String> work = new LinkedBlockingQueue<>(sources);
        AtomicBoolean stop = new AtomicBoolean(false);
        Thread[] workers = new Thread[K];
        for (int i = 0; i < K; i++) {
            Runnable task = () -> {
                while (!stop.get()) {
                    String source = work.poll();
                    if (source == null) break;
                    try {
                        // A worker that sees permission withdrawn sets stop, which ends the other
                        // workers' loops at their next turn.
                        if (!allowed.getAsBoolean()) { stop.set(true); break; }
                        // Past the deadline a worker keeps draining the queue, marking each source
                        // failed without probing it.
                        if (clock.millis() >= deadline) { failed.add(source); continue; }
                        // Registered only while the probe runs, so the calling thread can cancel
                        // exactly the URLs still in progress.
                        active.begin(source);
                        long bytes;
                        try { bytes = probe.exact(source); }
                        finally { active.end(source); }
                        if (!allowed.getAsBoolean()) { stop.set(true); break; }
                        if (bytes <= 0) throw new IOException("Source size unavailable");
                        exact.put(source, bytes);
                    } catch (Exception ex) {
                        // An exception after a stop, such as one caused by cancellation, ends the
                        // worker without marking the source failed.
                        if (!allowed.getAsBoolean() || stop.get()) {
                            stop.set(true);
                            break;
                        }
                        failed.add(source);
                    }
                }
            };
            workers[i] = new Thread(task, "vd-size-v2-" + i);
            workers[i].start();
        }
        for (Thread worker : workers) {
            try {
                long remaining;
                // Each worker is waited on until it ends or the deadline passes, in steps of at
                // most 60 s; remaining is at least 1 ms, so join(0) never waits forever. A passed
                // deadline waits no further.
                while (worker.isAlive() && (remaining = deadline - clock.millis()) > 0)
                    worker.join(Math.min(remaining, 60000));
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException("Source check stopped");
            }
        }
        // On a passed deadline or withdrawn permission, in-flight probes are cancelled and each
        // worker gets up to 2 s more to exit.
        if (clock.millis() >= deadline || !allowed.getAsBoolean()) {
            stop.set(true);
            for (String source : active.inFlight()) cancel.stop(source);
            for (Thread worker : workers) {
                try { worker.join(2000); }
                catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            }
        }
        // Snapshots come only from the cache, so the total + 1 updates arrive in quick succession
        // after probing.
        Map<String, Long> bytes = new LinkedHashMap<>();
        Set<String> unavailable = new LinkedHashSet<>();
        int checked = 0;
        update.changed(new VdSourceSizes.Snapshot(checked, targets.size(), bytes, unavailable));
        for (VdSourceSizes.Target target : targets) {
            Long video = exact.get(target.video);
            // A target without audio counts its audio as 0 bytes; e.g. video 5000 with audio 800
            // gives 5800, and with no audio gives 5000.
            Long audio = target.audio.isEmpty() ? Long.valueOf(0L) : exact.get(target.audio);
            if (video == null || audio == null) {
                unavailable.add(target.id);
            } else {
                try {
                    bytes.put(target.id, Math.addExact(video, audio));
                } catch (ArithmeticException ex) {
                    unavailable.add(target.id);
                }
            }
            checked++;
            update.changed(new VdSourceSizes.Snapshot(checked, targets.size(), bytes, unavailable));
        }
    }
}
