/*
 * Runs one pair track through a child DlCore item and folds its progress into the shared parent
 * item. fetch validates the request, builds a cookie-free single-connection child, restores any
 * checkpoint, and runs the core while a watcher thread mirrors progress, saves checkpoints and
 * forwards parent stops. After the core returns, the parent is paused for resume, the track is
 * rejected with a diagnostic, or the track is accepted when its bytes match exactly.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class VdPairCoreTransfer implements VdPublicPairJob.Transfer {
    interface CoreFactory { DlCore create(DlCore.Env env); }
    final DlCore.Item parent; final DlCore.Env env; final File root; final CoreFactory cores;
    VdPairCoreTransfer(DlCore.Item parent, DlCore.Env env, File root) {
        this(parent, env, root, DlCore::new);
    }
    VdPairCoreTransfer(DlCore.Item parent, DlCore.Env env, File root, CoreFactory cores) {
        this.parent = parent; this.env = env; this.root = root; this.cores = cores;
    }
    DlCore core(DlCore.Env child) { return cores.create(child); }
    /**
     * Parent progress is the byte count before this track plus the child's count, with a negative
     * child count clamped to zero; for base 4,000,000 and child 500 the parent shows 4,000,500,
     * and for child -1 it shows 4,000,000.
     */
    static void progress(DlCore.Item parent, DlCore.Item item, long base) {
        parent.done.set(base + Math.max(0, item.done.get()));
    }
    static long ms(long started) {
        return Math.max(0, (System.nanoTime() - started) / 1_000_000L);
    }
    /**
     * A parent stop or offline state throws without touching files, while a network block first
     * stops the parent with code 3 and then reports the block reason.
     */
    void guard() throws IOException {
        if (parent.stop != 0) throw new IOException("Pair stopped; source bytes kept");
        if (!env.online()) throw new IOException("Offline; source bytes kept");
        String reason = env.networkBlock(parent);
        if (!reason.isEmpty()) { DlCore.stopNow(parent, 3); throw new IOException(reason); }
    }
    /**
     * Uses the error text, or the note when the error is empty, with CR, LF and tab turned into
     * spaces and cut to 180 characters, appended after state, stop code, HTTP code,
     * received/expected and file length.
     */
    static String failureDetail(DlCore.Item item, File output, long expected) {
        String detail = item.error == null ? "" : item.error.replaceAll("[\\r\\n\\t]", " ");
        if (detail.isEmpty() && item.note != null) detail = item.note.replaceAll("[\\r\\n\\t]", " ");
        if (detail.length() > 180) detail = detail.substring(0, 180);
        return "state=" + item.status + ", stop=" + item.stop + ", HTTP=" + item.errCode
                + ", received=" + item.done.get() + "/" + expected
                + ", file=" + output.length() + ", writers=" + (item.writersQuiescent ? "stopped" : "active")
                + (detail.isEmpty() ? "" : ", " + detail);
    }
    @Override public void reused(long bytes) { parent.done.addAndGet(bytes); env.changed(parent); }
    @Override public void fetch(File tmp, String url, long expected) throws Exception {
        guard(); VdPublicPairPlan.checked(url); VdPublicPairJob.owned(root, tmp);
        // Only sizes from 1 byte to 25,000,000,000 bytes are accepted.
        if (expected <= 0 || expected > 25_000_000_000L) throw new IOException("Exact source size unavailable");
        DlCore.Item state = new DlCore.Item(); state.url = url; state.tmp = tmp.getAbsolutePath();
        state.name = "public-track.mp4"; state.category = "Video"; state.mime = "video/mp4";
        state.ua = "RABEX-Media-Download/1.0"; state.publicMediaTransport = true;
        state.noNormalCookies = true; state.maxConn = 1; state.conns = 1; state.networkMode = parent.networkMode;
        state.videoDownloaderPolicy = parent.videoDownloaderPolicy; state.wifiOnly = parent.wifiOnly;
        state.limitKBs = parent.limitKBs;
        long startBytes = parent.done.get();
        // Existing partial bytes are restored into the child item before the core runs, so the
        // transfer resumes instead of starting over.
        if (tmp.exists()) VdPairCheckpoint.restore(root, tmp, state, expected);
        long base = startBytes;
        DlCore core = core(new DlCore.Env() {
            @Override public String cookie(String channel) { throw new IllegalStateException("Public pair must not access browser cookies"); }
            @Override public long freeSpace(File path) { return env.freeSpace(path); }
            @Override public String networkBlock(DlCore.Item item) {
                if (parent.stop != 0) DlCore.stopNow(item, parent.stop);
                // Once the core has probed the source, a total different from the planned size
                // blocks the transfer, so a changed track is not appended to the saved bytes.
                if (item.probed && item.total != expected) return "Selected track size changed; transfer blocked";
                return env.networkBlock(parent);
            }
            @Override public void changed(DlCore.Item item) { parent.done.set(base + item.done.get()); parent.speed = item.speed; env.changed(parent); }
            @Override public boolean online() { return env.online(); }
        });
        AtomicBoolean running = new AtomicBoolean();
        AtomicReference<Exception> checkpointFailure = new AtomicReference<>();
        String role = tmp.getName().startsWith("video") ? "Video" : "Audio";
        // Watcher: mirrors progress, saves a resume checkpoint every 5 s and forwards parent stops.
        String previousNote = parent.note; long[] timing = {0}; Thread watch = new Thread(() -> {
            long lastSave = 0;
            // Loops until core.run returns and running is set; a checkpoint failure stops the
            // child with code 1 and is rethrown after the join.
            while (!running.get()) {
                progress(parent, state, base);
                try {
                    long now = System.nanoTime();
                    if (now - lastSave >= java.util.concurrent.TimeUnit.SECONDS.toNanos(5)) {
                        VdPairCheckpoint.save(root, tmp, state); lastSave = now;
                    }
                } catch (Exception error) { checkpointFailure.set(error); DlCore.stopNow(state, 1); return; }
                if (parent.stop != 0) { DlCore.stopNow(state, parent.stop); return; }
                try { Thread.sleep(100); } catch (InterruptedException ignored) { return; }
            }
        }, "vd-pair-stop"); watch.setDaemon(true); watch.start();
        try { parent.note = role + " source check and transfer"; env.changed(parent); timing[0] = System.nanoTime();
            core.run(state, expected); running.set(true); watch.interrupt(); watch.join();
            if (checkpointFailure.get() != null) throw new IOException("Resume checkpoint failed; bytes kept", checkpointFailure.get());
            VdPairCheckpoint.save(root, tmp, state);
            // A partial transfer that left a checkpoint and stopped writers becomes a pause: the
            // parent is stopped with code 1, so the guard on the next line throws and the bytes
            // stay resumable.
            if (state.status != 7 && !state.restartRequired && state.writersQuiescent
                    && VdPairCheckpoint.path(tmp).isFile() && parent.stop == 0) {
                DlCore.stopNow(parent, 1);
            }
            guard();
            // Success needs all four: status 7, stopped writers, and both the file length and the
            // counted bytes equal to the expected size.
            if (state.status != 7 || !state.writersQuiescent || tmp.length() != expected || state.done.get() != expected) {
                throw new IOException("Source transfer incomplete (" + failureDetail(state, tmp, expected) + "); bytes kept");
            }
        } finally {
            // Keeps joining the watcher even when interrupted, then restores the interrupt flag so
            // the caller still sees it.
            running.set(true); watch.interrupt(); boolean woken = false; while (watch.isAlive()) { try { watch.join(); } catch (InterruptedException ignored) { woken = true; } } if (woken) Thread.currentThread().interrupt();
            progress(parent, state, base);
            parent.retries += state.retries;
            // When the note left by an earlier track starts with "Video timing:", this track's
            // timing is appended after it instead of replacing it.
            parent.note = Vd450.dev((previousNote.startsWith("Video timing:") ? previousNote + "; " : "") + role + " timing: source+transfer=" + (timing[0] == 0 ? 0 : ms(timing[0])) + " ms, received=" + state.done.get() + " B, retries=" + state.retries);
            env.changed(parent);
            if (state.stop != 0) DlCore.stopNow(state, state.stop);
        }
    }
}
