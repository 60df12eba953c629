// Stands in for androidx.work.WorkRequest (WorkManager), which no Maven registry here serves.
package androidx.work;

import java.util.concurrent.TimeUnit;

/** A worker class with its constraints, first delay and, for periodic work, its interval. */
public abstract class WorkRequest {
    final Class<? extends ListenableWorker> worker;
    final Constraints constraints;
    final long delayMs;
    /** 0 for one-off work. */
    final long intervalMs;

    WorkRequest(Builder<?, ?> b, long intervalMs) {
        worker = b.worker;
        constraints = b.constraints;
        delayMs = b.delayMs;
        this.intervalMs = intervalMs;
    }

    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequest> {
        final Class<? extends ListenableWorker> worker;
        Constraints constraints = new Constraints.Builder().build();
        long delayMs;

        Builder(Class<? extends ListenableWorker> worker) { this.worker = worker; }

        abstract B self();

        public abstract W build();

        public B setConstraints(Constraints c) { constraints = c; return self(); }

        public B setInitialDelay(long duration, TimeUnit unit) { delayMs = unit.toMillis(duration); return self(); }
    }
}
