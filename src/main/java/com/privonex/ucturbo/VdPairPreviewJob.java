/*
 * Starts a background preview download of a pair plan into the app's dl directory, with only one
 * preview at a time. A UI-thread watchdog stops the item after 120 seconds or when the preview is
 * disallowed, offline or network-blocked, while a worker thread prepares storage and runs
 * VdPairQueueJob. Results are posted to the UI thread and delivered only while the supplied check
 * still allows them.
 */
package com.privonex.ucturbo;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class VdPairPreviewJob {
    interface Result { void ready(File output); void unavailable(String reason); }
    /**
     * Set while a preview runs; cleared in the worker's finally block or when naming fails.
     */
    static final AtomicBoolean flight = new AtomicBoolean();

    static DlCore.Item start(MainActivity activity, VdPublicPairPlan plan, int policy,
                             BooleanSupplier allowed, Result result) {
        DlCore.Item item = new DlCore.Item();
        // A second call during a running preview returns an item that is never started.
        if (!flight.compareAndSet(false, true)) {
            activity.ui.post(() -> result.unavailable(UiText.t("Prior preview is still stopping. Try again.")));
            return item;
        }
        item.networkMode = policy; item.videoDownloaderPolicy = true; item.noNormalCookies = true;
        item.id = System.currentTimeMillis();
        try {
            // The file name is the hex SHA-256 of the plan JSON, so the same plan maps to the same
            // .part file.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(plan.json().getBytes("UTF-8"));
            StringBuilder name = new StringBuilder("preview-");
            for (byte part : digest) name.append(String.format(Locale.ROOT, "%02x", part & 255));
            name.append(".part");
            item.tmp = new File(new File(activity.getFilesDir(), "dl"),
                    name.toString()).getAbsolutePath();
        } catch (Exception error) {
            flight.set(false);
            activity.ui.post(() -> result.unavailable(UiText.t("Preview source unavailable")));
            return item;
        }
        DlCore.Env env = new DlCore.Env() {
            @Override public String cookie(String host) {
                throw new IllegalStateException("Preview cannot read browser cookies");
            }
            @Override public long freeSpace(File path) {
                return activity.dl().e.freeSpace(path);
            }
            // Stops the item with code 2 when allowed is false or any of motionPaused,
            // privateWorldActive or lockShowing is set, before consulting the download engine's
            // block reason.
            @Override public String networkBlock(DlCore.Item current) {
                if (!allowed.getAsBoolean() || activity.motionPaused
                        || activity.privateWorldActive || activity.lockShowing) {
                    DlCore.stopNow(item, 2); return "Preview stopped";
                }
                return activity.dl().e.networkBlock(item);
            }
            @Override public void changed(DlCore.Item current) {}
            @Override public boolean online() {
                return activity.dl().e.online();
            }
        };
        AtomicBoolean finished = new AtomicBoolean();
        long stopAt = SystemClock.elapsedRealtime() + 120_000L;
        final Runnable[] bound = new Runnable[1];
        // Re-posts itself every 100 ms until finished is set, so the stop checks run for the whole
        // transfer; the first failing check stops the item with code 2 and ends the loop.
        bound[0] = () -> {
            if (finished.get()) return;
            if (!allowed.getAsBoolean() || SystemClock.elapsedRealtime() >= stopAt
                    || !env.online() || !env.networkBlock(item).isEmpty()) DlCore.stopNow(item, 2);
            else activity.ui.postDelayed(bound[0], 100);
        };
        activity.ui.post(bound[0]);
        new Thread(() -> {
            try {
                File directory = new File(activity.getFilesDir(), "dl");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Preview storage unavailable");
                }
                Vd450.sweepPreview(directory, new File(item.tmp),
                        System.currentTimeMillis(), VdInlineUi.recoveryBusy);
                // Storage is admitted for the combined track size before any network work starts.
                VdPreviewStorage.admit(directory, new File(item.tmp),
                        plan.videoBytes + plan.audioBytes);
                if (!allowed.getAsBoolean()) throw new IOException("Preview stopped");
                new VdPairQueueJob(env, new File(activity.getFilesDir(), "dl"))
                        .run(item, plan.json());
                // The queue job records failure in the item instead of throwing, so success is
                // checked here: status 7, no stop, and the preview still allowed.
                if (item.status != 7 || item.stop != 0 || !allowed.getAsBoolean())
                    throw new IOException(item.error.isEmpty() ? "Preview stopped; working files kept"
                            : item.error);
                File output = new File(item.tmp);
                activity.ui.post(() -> { if (allowed.getAsBoolean() && item.stop == 0) result.ready(output); });
            } catch (Exception error) {
                activity.ui.post(() -> { if (allowed.getAsBoolean()) result.unavailable(error instanceof IOException
                        ? error.getMessage() : "Preview unavailable; no public file saved"); });
            } finally {
                // Clearing flight lets the next preview start, and removing the callback ends the
                // watchdog.
                flight.set(false); finished.set(true); activity.ui.removeCallbacks(bound[0]);
            }
        }, "vd-pair-preview").start();
        return item;
    }
}
