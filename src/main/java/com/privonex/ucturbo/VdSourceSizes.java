/*
 * Sums the exact byte sizes of each target's video source and optional audio source. Sources are
 * probed one at a time on the calling thread, and a progress snapshot is sent after every target.
 * Results and failures stay cached in the instance across calls, so a source shared by several
 * targets or calls is probed at most once. A stop (permission withdrawn or thread interrupted)
 * aborts the run with IOException. A failed probe, a passed deadline or an overflowing sum only
 * marks that target unavailable.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Caches and caps exact source sizes; a skipped or failed source is reported as unavailable. */
final class VdSourceSizes {
    /**
     * Successful sizes, always positive, keyed by source URL and kept for the instance's lifetime.
     */
    private final Map<String, Long> exact = new HashMap<>();
    /**
     * Sources whose probe threw or returned zero or less; later lookups fail fast without probing
     * again.
     */
    private final Set<String> failed = new HashSet<>();
    /**
     * Every distinct source any call has registered; its size caps one instance at 40 sources in
     * total, e.g. 30 sources in one call and 15 new ones in the next give 45, so the second call
     * throws.
     */
    private final Map<String, String> identities = new HashMap<>();
    /**
     * Set by the first call to check; later calls from any other thread are refused, since the
     * caches above are unsynchronized collections.
     */
    private Thread worker;

    interface Probe { long exact(String url) throws Exception; }
    interface Update { void changed(Snapshot snapshot); }
    interface Clock { long millis(); }

    static final class Target {
        final String id, video, audio;

        /**
         * An empty audio string means the target has only a video source, while a null audio is
         * rejected.
         */
        Target(String id, String video, String audio) {
            if (id == null || id.isEmpty() || video == null || video.isEmpty() || audio == null)
                throw new IllegalArgumentException("Invalid size target");
            this.id = id;
            this.video = video;
            this.audio = audio;
        }
    }

    static final class Snapshot {
        final int checked, total;
        final Map<String, Long> bytes;
        final Set<String> unavailable;

        Snapshot(int checked, int total, Map<String, Long> bytes, Set<String> unavailable) {
            this.checked = checked;
            this.total = total;
            // Copies keep later additions to the caller's working map and set out of snapshots
            // already handed out.
            this.bytes = Collections.unmodifiableMap(new LinkedHashMap<>(bytes));
            this.unavailable = Collections.unmodifiableSet(new LinkedHashSet<>(unavailable));
        }
    }

    /**
     * Called between steps so that a stop always wins over any per-target outcome.
     */
    private void current(BooleanSupplier allowed) throws IOException {
        if (!allowed.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new IOException("Source check stopped");
    }

    /** Probes each source at most once; targets sharing a source reuse the cached result or failure. */
    private long size(String source, BooleanSupplier allowed, Probe probe) throws Exception {
        current(allowed);
        Long known = exact.get(source);
        if (known != null) return known;
        if (failed.contains(source)) throw new IOException("Source size unavailable");
        if (identities.size() > 40) throw new IOException("Too many source checks");
        try {
            long bytes = probe.exact(source);
            current(allowed);
            if (bytes <= 0) throw new IOException("Source size unavailable");
            exact.put(source, bytes);
            return bytes;
        } catch (Exception ex) {
            // Checked first so that a probe broken by a stop passes the stop on and is not cached
            // as failed, leaving the source open to a retry.
            current(allowed);
            failed.add(source);
            throw ex;
        }
    }

    void check(List<Target> targets, BooleanSupplier allowed, Probe probe, Update update)
            throws IOException {
        // A clock stuck at 0 and a deadline of Long.MAX_VALUE mean the time budget never runs out.
        check(targets, allowed, probe, update, () -> 0L, Long.MAX_VALUE);
    }

    void check(List<Target> targets, BooleanSupplier allowed, Probe probe,
            Update update, Clock clock, long deadline) throws IOException {
        if (worker == null) worker = Thread.currentThread();
        if (worker != Thread.currentThread())
            throw new IOException("Size worker changed");
        // A call takes 1 to 40 targets; ids must be distinct so each snapshot holds one entry per
        // target.
        if (targets == null || targets.isEmpty() || targets.size() > 40)
            throw new IOException("Invalid size target count");
        Set<String> identities = new HashSet<>(), sources = new HashSet<>();
        for (Target target : targets) {
            if (target == null || !identities.add(target.id))
                throw new IOException("Ambiguous size target");
            sources.add(target.video);
            if (!target.audio.isEmpty()) sources.add(target.audio);
        }
        if (sources.size() > 40)
            throw new IOException("Too many source checks");
        for (String source : sources)
            this.identities.put(source, source);
        if (this.identities.size() > 40)
            throw new IOException("Too many source checks");
        Map<String, Long> bytes = new LinkedHashMap<>();
        Set<String> unavailable = new LinkedHashSet<>();
        int checked = 0;
        current(allowed);
        // The first snapshot reports 0 of total before any probe, so a run without a stop sends
        // total + 1 snapshots.
        update.changed(new Snapshot(checked, targets.size(), bytes, unavailable));
        for (Target target : targets) {
            current(allowed);
            // Once the deadline is reached, each remaining target is counted as unavailable
            // without probing.
            if (clock.millis() >= deadline) {
                unavailable.add(target.id);
                checked++;
                update.changed(new Snapshot(checked, targets.size(), bytes, unavailable));
                continue;
            }
            try {
                long total = size(target.video, allowed, probe);
                if (!target.audio.isEmpty()) {
                    // Rechecked between the two probes so a slow video probe cannot push the audio
                    // probe past the deadline.
                    if (clock.millis() >= deadline)
                        throw new IOException("Size check budget ended");
                    // addExact throws on overflow, and the catch below turns that into an
                    // unavailable target; e.g. video 700 and audio 300 store 1000.
                    total = Math.addExact(total, size(target.audio, allowed, probe));
                }
                bytes.put(target.id, total);
            } catch (Exception ex) {
                // A stop during a probe is rethrown here rather than recorded as unavailable.
                current(allowed);
                unavailable.add(target.id);
            }
            current(allowed);
            checked++;
            update.changed(new Snapshot(checked, targets.size(), bytes, unavailable));
        }
    }
}
