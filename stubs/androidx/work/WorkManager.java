// Stands in for androidx.work.WorkManager, which no Maven registry here serves: only the members
// the app calls. Unique work is kept by name with its policy; each run waits for its delay on the
// main looper, then for its constraints, and calls the worker's doWork on a background thread.
// Nothing is persisted, so scheduled work lasts as long as the process.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkManager {
    /** How long work waits before it looks at its constraints again. */
    static final long RETRY_MS = 15 * 60_000L;

    private static WorkManager instance;

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "work-manager");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Job> unique = new HashMap<>();

    private WorkManager(Context app) { this.app = app; }

    public static synchronized WorkManager getInstance(Context c) {
        Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        if (instance == null || instance.app != app) instance = new WorkManager(app);
        return instance;
    }

    public synchronized void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy policy,
                                                       PeriodicWorkRequest request) {
        Job old = unique.get(name);
        if (old != null) {
            // UPDATE swaps in the new request and keeps the pending run's time; KEEP changes nothing.
            if (policy == ExistingPeriodicWorkPolicy.UPDATE) old.request = request;
            return;
        }
        start(name, request);
    }

    public synchronized void enqueueUniqueWork(String name, ExistingWorkPolicy policy,
                                               OneTimeWorkRequest request) {
        Job old = unique.get(name);
        if (old != null) {
            if (policy == ExistingWorkPolicy.KEEP) return;
            cancelUniqueWork(name);
        }
        start(name, request);
    }

    public synchronized void cancelUniqueWork(String name) {
        Job job = unique.remove(name);
        if (job != null) {
            job.cancelled = true;
            main.removeCallbacks(job);
        }
    }

    private void start(String name, WorkRequest request) {
        Job job = new Job(name, request);
        unique.put(name, job);
        main.postDelayed(job, request.delayMs);
    }

    /** One unique work item: each tick checks the constraints and hands the run to the background thread. */
    private final class Job implements Runnable {
        final String name;
        volatile WorkRequest request;
        volatile boolean cancelled;

        Job(String name, WorkRequest request) { this.name = name; this.request = request; }

        @Override public void run() {
            if (cancelled) return;
            WorkRequest r = request;
            if (!r.constraints.met(app)) { main.postDelayed(this, RETRY_MS); return; }
            background.execute(() -> {
                try {
                    ListenableWorker w = r.worker.getConstructor(Context.class, WorkerParameters.class)
                            .newInstance(app, new WorkerParameters(UUID.randomUUID()));
                    if (w instanceof Worker) ((Worker) w).doWork();
                } catch (Throwable ignored) {
                    // A worker that cannot be made or throws is treated as finished.
                }
                main.post(this::finished);
            });
        }

        void finished() {
            synchronized (WorkManager.this) {
                if (cancelled) return;
                if (request.intervalMs > 0) main.postDelayed(this, request.intervalMs);
                else if (unique.get(name) == this) unique.remove(name);
            }
        }
    }
}
