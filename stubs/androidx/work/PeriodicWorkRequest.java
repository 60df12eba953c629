// Stands in for androidx.work.PeriodicWorkRequest (WorkManager), which no Maven registry here serves.
package androidx.work;

import java.util.concurrent.TimeUnit;

/** Work that runs again every interval. */
public final class PeriodicWorkRequest extends WorkRequest {
    PeriodicWorkRequest(Builder b) { super(b, b.intervalMs); }

    public static final class Builder extends WorkRequest.Builder<Builder, PeriodicWorkRequest> {
        final long intervalMs;

        public Builder(Class<? extends ListenableWorker> worker, long interval, TimeUnit unit) {
            super(worker);
            // WorkManager's shortest period is 15 minutes.
            intervalMs = Math.max(unit.toMillis(interval), 15 * 60_000L);
        }

        @Override Builder self() { return this; }

        @Override public PeriodicWorkRequest build() { return new PeriodicWorkRequest(this); }
    }
}
