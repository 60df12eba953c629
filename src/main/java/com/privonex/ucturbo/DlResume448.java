/*
 * WorkManager worker that restarts persisted downloads and watches them for a bounded window. It
 * flags the resume through Dl450.resumeActive, kicks the engine, polls running items, then
 * re-enqueues through DlWait448 or schedules a later pass for waiting rows; the flag is cleared on
 * every exit.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.os.SystemClock;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * One bounded continuation for persisted active/queued rows.
 */
public final class DlResume448 extends Worker {
    /**
     * Watch window of nine minutes, 540,000 ms.
     */
    static final long BUDGET_MS = 9L * 60_000L;
    static final long STEP_MS = 3_000L;

    public DlResume448(Context c, WorkerParameters p) { super(c, p); }

    @Override public Result doWork() {
        Context c = getApplicationContext();
        try {
            UiText.use(c);
            Dl450.resumeActive(true);
            DlEngine engine = DlEngine.get(c);
            engine.kick();
            long deadline = android.os.SystemClock.elapsedRealtime() + BUDGET_MS;
            // sawRunning records whether any item ran in the window; idle counts consecutive idle
            // polls, so three of them, about nine seconds, end the loop.
            boolean sawRunning = false; int idle = 0;
            // Poll within the bounded window; stop after three idle checks in a row.
            while (!isStopped() && android.os.SystemClock.elapsedRealtime() < deadline) {
                // An interrupt ends polling early but still runs the rescheduling below.
                try { Thread.sleep(STEP_MS); } catch (InterruptedException e) { break; }
                boolean running = false;
                for (DlCore.Item it : engine.items) if (it.running) { running = true; break; }
                if (running) { sawRunning = true; idle = 0; }
                else if (++idle >= 3) break;
            }
            // Stopped by the system: clear the flag and skip rescheduling.
            if (isStopped()) { Dl450.resumeActive(false); return Result.success(); }
            boolean running = false, pending = false;
            for (DlCore.Item it : engine.items) {
                if (it.running) running = true;
                else if (it.status == 0 || it.status == 5) pending = true;
            }
            // Still running: continue immediately; otherwise schedule a later pass for pending rows.
            if (running) DlWait448.enqueue(c, 1, ExistingWorkPolicy.APPEND_OR_REPLACE, 0L);
            else {
                // A later pass is enqueued only if some row waits with status 0 or 5 and a
                // schedule is set; its delay is 0 when anything ran in this window, else 15.
                if (pending && DlWait448.scheduled != 0) {
                    DlWait448.enqueue(c, DlWait448.scheduled,
                            ExistingWorkPolicy.APPEND_OR_REPLACE, sawRunning ? 0L : 15L);
                }
            }
        } catch (Throwable t) {
            // Logging failures are swallowed so the worker still clears the flag and reports
            // success.
            try { RingLog439.note(c, "dl.resume448", t); } catch (Throwable ignored) {}
        }
        Dl450.resumeActive(false);
        return Result.success();
    }
}
