/*
 * Decides whether downloads held back by network conditions need WorkManager to resume them, and
 * keeps one unique work request whose network constraint covers them. sync scans the engine's
 * items, turns each blocked item of status 0 or 5 into a policy number, folds those through kind
 * into NONE, ANY, WIFI or MOBILE, and enqueues or cancels work only when that result differs from
 * the value recorded in scheduled. enqueue maps the kind to a WorkManager network type and
 * schedules DlResume448 under the shared unique name.
 */
package com.privonex.ucturbo;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Unique WorkManager wait for downloads blocked by network conditions. */
final class DlWait448 {

    static final int NONE = 0;
    static final int ANY = 1;
    static final int WIFI = 2;
    static final int MOBILE = 3;

    /**
     * Unique work name used by both the cancel in sync and enqueue, so they always address the
     * same request.
     */
    static final String WORK = "rabex448_dl_wait";

    /**
     * Last kind this process scheduled; it starts at NONE in each new process, so the first sync
     * that finds any other kind enqueues.
     */
    static volatile int scheduled = NONE;

    private DlWait448() {}

    /**
     * Examples: policies {} with noNetwork and waiting both true gives ANY; {1, 1} gives WIFI; {3}
     * gives MOBILE; {} with no network but nothing waiting gives NONE.
     */
    static int kind(int[] policies, boolean noNetwork, boolean waiting) {
        boolean any = noNetwork && waiting;
        boolean wifi = false;
        boolean mobile = false;
        // Policy 1 waits for Wi-Fi, 2 and above for mobile data, anything else for any network.
        for (int p : policies) {
            if (p == 1) wifi = true;
            else if (p >= 2) mobile = true;
            else any = true;
        }
        // Wi-Fi-only and mobile-waiting policies are opposite constraints, so together
        // they need one general wait.
        if (any || (wifi && mobile)) return ANY;
        if (wifi) return WIFI;
        if (mobile) return MOBILE;
        return NONE;
    }

    static void sync(@NonNull Context c, @NonNull DlEngine engine) {
        try {
            Dl450.syncWhen(c, engine);
            ArrayList<Integer> p = new ArrayList<>();
            boolean waiting = false;
            boolean active = false;
            for (DlCore.Item i : engine.items) {
                if (i.running) {
                    active = true;
                    continue;
                }
                // Only status 0 or 5 items can need a resume; other statuses are skipped without
                // counting as waiting.
                if (i.status != 0 && i.status != 5) continue;
                String reason = "";
                try {
                    reason = engine.networkBlock(i);
                } catch (Throwable ignored) {
                    // Treated as not blocked.
                }
                if (reason != null && !reason.isEmpty()) {
                    p.add(DownloadNetworkPolicy.effective(
                            i.networkMode,
                            i.videoDownloaderPolicy,
                            i.wifiOnly,
                            engine.sp.getBoolean("wifiOnly", false),
                            engine.sp.getBoolean("dlPauseMobile", false)));
                }
                // Set for every status 0 or 5 item, blocked or not, so that when the device is
                // offline kind asks for any network even if no block reason was reported.
                waiting = true;
            }
            int[] a = new int[p.size()];
            for (int k = 0; k < a.length; k++) a[k] = p.get(k);
            final boolean noNetwork = !engine.online();
            final int kind = kind(a, noNetwork, waiting);
            // An unchanged kind means the matching work is already queued or absent, so
            // WorkManager is not called.
            if (kind == scheduled) return;
            WorkManager wm = WorkManager.getInstance(c.getApplicationContext());
            if (kind == NONE) {
                // Keep the wait work while any item is still running.
                if (!active) {
                    wm.cancelUniqueWork(WORK);
                    scheduled = NONE;
                }
                return;
            }
            // scheduled changes only after enqueue returns, so if it throws, the catch below
            // leaves the old value and the next sync tries again.
            enqueue(c, kind, Dl450.waitPolicy(), 0L);
            scheduled = kind;
        } catch (Throwable t) {
            try {
                // Logging is guarded as well, so a failure there cannot escape sync.
                RingLog439.note(c, "dl.wait448", t);
            } catch (Throwable ignored) {
            }
        }
    }

    static void enqueue(@NonNull Context c, int kind, @NonNull ExistingWorkPolicy policy,
                        long delayMinutes) {
        // WIFI maps to UNMETERED, MOBILE to METERED, and every other kind, ANY included, to
        // CONNECTED.
        Constraints.Builder b = new Constraints.Builder()
                .setRequiredNetworkType(kind == WIFI ? NetworkType.UNMETERED
                        : kind == MOBILE ? NetworkType.METERED
                        : NetworkType.CONNECTED);
        OneTimeWorkRequest.Builder req = new OneTimeWorkRequest.Builder(DlResume448.class).setConstraints(b.build());
        // Zero or a negative delay schedules with no initial delay; the given policy decides
        // whether an existing request under the same name is kept or replaced.
        if (delayMinutes > 0L) {
            req.setInitialDelay(delayMinutes, TimeUnit.MINUTES);
        }
        WorkManager.getInstance(c.getApplicationContext())
                .enqueueUniqueWork(WORK, policy, req.build());
    }
}
