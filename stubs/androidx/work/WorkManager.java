// Stands in for androidx.work.WorkManager, which no Maven registry here serves. It keeps unique work
// by name with its policy, waits out each request's first delay and constraints, then creates the
// worker and runs its doWork on a background thread; a retry result runs it again after an
// exponential back-off and periodic work runs again every interval. Nothing survives the process.
package androidx.work;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    static final long CONSTRAINT_POLL_MS = 5000, BACKOFF_MS = 30_000, BACKOFF_MAX_MS = 5 * 3600_000L;
    private static WorkManager instance;

    final Context context;
    final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "work-clock"));
    final ExecutorService runners = Executors.newCachedThreadPool(r -> daemon(r, "work-runner"));
    /** Unique work by name: the chain of requests, the first one pending or running. */
    final Map<String, List<Job>> unique = new HashMap<>();

    private WorkManager(Context context) { this.context = context; }

    /** The manager of the caller's application, as Android keeps one per application process. */
    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new WorkManager(app);
        return instance;
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** One enqueued request, its attempt count and the worker running it, if any. */
    final class Job {
        final String name;
        WorkRequest request;
        int attempt;
        volatile boolean cancelled;
        volatile ListenableWorker running;
        ScheduledFuture<?> timer;

        Job(String name, WorkRequest request) { this.name = name; this.request = request; }
    }

    public synchronized void enqueueUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        List<Job> chain = unique.get(name);
        boolean live = chain != null && !chain.isEmpty();
        if (live) {
            if (policy == ExistingWorkPolicy.KEEP) return;
            // APPEND and APPEND_OR_REPLACE run the new request after the pending ones; a failed
            // chain is already gone, so APPEND_OR_REPLACE then starts afresh.
            if (policy == ExistingWorkPolicy.APPEND || policy == ExistingWorkPolicy.APPEND_OR_REPLACE) {
                chain.add(new Job(name, request));
                return;
            }
            cancelAll(unique.remove(name));
        }
        start(name, request);
    }

    public synchronized void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        List<Job> chain = unique.get(name);
        if (chain != null && !chain.isEmpty()) {
            if (policy == ExistingPeriodicWorkPolicy.KEEP) return;
            // UPDATE keeps the running schedule and takes the new specification from the next run.
            if (policy == ExistingPeriodicWorkPolicy.UPDATE) { chain.get(0).request = request; return; }
            cancelAll(unique.remove(name));
        }
        start(name, request);
    }

    public synchronized void cancelUniqueWork(String name) { cancelAll(unique.remove(name)); }

    void start(String name, WorkRequest request) {
        List<Job> chain = new ArrayList<>();
        Job job = new Job(name, request);
        chain.add(job);
        unique.put(name, chain);
        schedule(job, request.delayMs);
    }

    void cancelAll(List<Job> chain) {
        if (chain == null) return;
        for (Job job : chain) {
            job.cancelled = true;
            if (job.timer != null) job.timer.cancel(false);
            ListenableWorker worker = job.running;
            if (worker != null) worker.stopped = true;
        }
    }

    void schedule(Job job, long delayMs) {
        job.timer = clock.schedule(() -> due(job), Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    synchronized void due(Job job) {
        if (job.cancelled) return;
        // Unmet constraints are checked again every five seconds here, unlike WorkManager, which
        // waits on system callbacks or JobScheduler instead of polling.
        if (!met(job.request.constraints)) { schedule(job, CONSTRAINT_POLL_MS); return; }
        runners.execute(() -> run(job));
    }

    void run(Job job) {
        ListenableWorker.Result result;
        WorkRequest request;
        synchronized (this) { request = job.request; }
        try {
            ListenableWorker worker = request.worker.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(request.id, request.input, job.attempt));
            job.running = worker;
            if (job.cancelled) worker.stopped = true;
            // Only Worker subclasses run here: any other ListenableWorker counts as failed, unlike
            // WorkManager, which calls startWork on every ListenableWorker.
            result = worker instanceof Worker ? ((Worker) worker).doWork() : ListenableWorker.Result.failure();
        } catch (Throwable failure) {
            result = ListenableWorker.Result.failure();
        } finally {
            job.running = null;
        }
        finished(job, result);
    }

    synchronized void finished(Job job, ListenableWorker.Result result) {
        if (job.cancelled) return;
        if (result instanceof ListenableWorker.Result.Retry) {
            job.attempt++;
            schedule(job, Math.min(BACKOFF_MAX_MS, BACKOFF_MS << Math.min(20, job.attempt - 1)));
            return;
        }
        if (job.request instanceof PeriodicWorkRequest) {
            job.attempt = 0;
            schedule(job, ((PeriodicWorkRequest) job.request).intervalMs);
            return;
        }
        List<Job> chain = unique.get(job.name);
        if (chain == null || !chain.remove(job)) return;
        // Work appended after a failed request fails with it.
        if (result instanceof ListenableWorker.Result.Failure) { cancelAll(chain); chain.clear(); }
        if (chain.isEmpty()) unique.remove(job.name);
        else schedule(chain.get(0), chain.get(0).request.delayMs);
    }

    boolean met(Constraints c) {
        if (c.network != NetworkType.NOT_REQUIRED) {
            NetworkCapabilities caps = null;
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            } catch (Throwable ignored) {}
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
            boolean unmetered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            if (c.network == NetworkType.UNMETERED && !unmetered) return false;
            if (c.network == NetworkType.METERED && unmetered) return false;
            if (c.network == NetworkType.NOT_ROAMING && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) return false;
        }
        if (c.charging || c.batteryNotLow) {
            Intent battery = null;
            try { battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); } catch (Throwable ignored) {}
            boolean charging = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            if (c.charging && !charging) return false;
            if (c.batteryNotLow && battery != null && !charging) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (level >= 0 && scale > 0 && level * 100 < 15 * scale) return false;
            }
        }
        return true;
    }
}
