/*
 * Runs a queued public video-and-audio pair to completion inside one item: it decodes the plan,
 * checks paths and free space, downloads both tracks through VdPairCoreTransfer, merges them, and
 * publishes the result in the item. Failures are not thrown; they are mapped from the item's stop
 * code to a status.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

final class VdPairQueueJob {
    final DlCore.Env env; final File root;
    /**
     * Recognises a pair source by its schema field; malformed JSON counts as not a pair.
     */
    static boolean selected(String source) {
        try { return "vd-public-pair-1".equals(new JSONObject(source).optString("schema")); }
        catch (Exception ignored) { return false; }
    }
    VdPairQueueJob(DlCore.Env env, File root) { this.env = env; this.root = root; }
    void guard(DlCore.Item item) throws IOException {
        if (item.stop != 0) throw new IOException("Pair paused; source files kept");
        if (!env.online()) throw new IOException("Offline; source files kept");
        String blocked = env.networkBlock(item);
        if (!blocked.isEmpty()) { DlCore.stopNow(item, 3); throw new IOException(blocked); }
    }
    void run(DlCore.Item item, String source) {
        long pairStarted = System.nanoTime();
        long[] muxMillis = {-1};
        String[] sourceNote = {""};
        try {
            VdPublicPairPlan plan;
            try { plan = VdPublicPairPlan.read(source); } catch (IOException old) {
                // A plan that no longer decodes cannot be resumed, so the item is flagged for
                // restart.
                item.restartRequired = true; throw old;
            }
            File output = new File(item.tmp), stream = new File(item.tmp + ".stream");
            StreamRecovery.inside(root, output); StreamRecovery.inside(root, stream);
            if (stream.exists()) StreamRecovery.checkTree(stream);
            guard(item);
            // Free space is checked only before the merged output exists, using the smaller of the
            // engine's figure and the file system's figure.
            if (!output.exists()) {
                long saved = VdPublicPairJob.verifiedSaved(root, stream, plan);
                long free = Math.min(env.freeSpace(root), root.getUsableSpace());
                if (free < VdLargePolicy.remainingWork(plan.videoBytes, plan.audioBytes, saved))
                    throw new IOException("Not enough free storage for remaining tracks, merge and saved copy; existing bytes kept");
            }
            item.status = 1; item.error = ""; item.total = VdLargePolicy.pairBytes(plan.videoBytes, plan.audioBytes);
            item.done.set(0); item.retries = 0; item.ranges = true;
            item.note = "Downloading video and audio"; env.changed(item);
            VdPublicPairJob.run(root, stream, output, plan, () -> guard(item),
                    new VdPairCoreTransfer(item, env, root), (tracks, target) -> {
                        guard(item); sourceNote[0] = item.note;
                        item.note = "Merging video and audio"; env.changed(item);
                        long started = System.nanoTime();
                        try { MediaTrackMux.muxPair(tracks, target, item, plan); }
                        finally { muxMillis[0] = VdPairCoreTransfer.ms(started); }
                        guard(item);
                    });
            // After the job, progress is set to the output's actual length, not the planned pair
            // size.
            guard(item); item.total = output.length(); item.done.set(item.total);
            item.mime = plan.mime(); item.category = "Video";
            item.status = 7; item.note = Vd450.dev((sourceNote[0].isEmpty()
                    ? "Verified saved pair reused" : sourceNote[0]) + "; merge="
                    + (muxMillis[0] < 0 ? "reused" : muxMillis[0 ] + " ms")
                    + ", pair worker=" + VdPairCoreTransfer.ms(pairStarted)
                    + " ms (includes checks/receipts; excludes final publication)");
            item.verify = "Selected video and audio merged; playback not yet tested";
            env.changed(item);
        } catch (Exception e) {
            // Stop code 1 gives status 2, code 3 gives status 0 and code 2 gives status 6; any
            // other failure gives status 4 with the message and a restart flag.
            if (item.stop == 1) item.status = 2;
            else if (item.stop == 3) item.status = 0;
            else if (item.stop == 2) item.status = 6;
            else { item.status = 4; item.error = "Pair incomplete; bytes kept: " + e.getMessage();
                item.restartRequired = true; }
            item.speed = 0; env.changed(item); }
    }
}
