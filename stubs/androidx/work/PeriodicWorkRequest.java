// Stands in for androidx.work.PeriodicWorkRequest (WorkManager), which no Maven registry here serves.
package androidx.work;

import java.util.concurrent.TimeUnit;

/** Work that runs again every interval (at least 15 minutes, as WorkManager enforces). */
public final class PeriodicWorkRequest extends WorkRequest {
    static final long MIN_INTERVAL_MS = 15 * 60_000L;
    final long intervalMs;

    PeriodicWorkRequest(Builder b) {
        super(b);
        intervalMs = b.intervalMs;
    }

    public static final class Builder extends WorkRequest.Builder<Builder, PeriodicWorkRequest> {
        final long intervalMs;

        public Builder(Class<? extends ListenableWorker> worker, long repeatInterval, TimeUnit unit) {
            super(worker);
            intervalMs = Math.max(MIN_INTERVAL_MS, unit.toMillis(repeatInterval));
        }
        @Override Builder self() { return this; }
        @Override public PeriodicWorkRequest build() { return new PeriodicWorkRequest(this); }
    }
}
