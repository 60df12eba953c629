// Stands in for androidx.work.WorkRequest (WorkManager), which no Maven registry here serves.
package androidx.work;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** A worker class with its constraints, first delay and input. */
public abstract class WorkRequest {
    /**
     * Never returned: this stub has no getId(), which WorkManager's WorkRequest offers.
     */
    final UUID id = UUID.randomUUID();
    final Class<? extends ListenableWorker> worker;
    final Constraints constraints;
    final long delayMs;
    final Data input;

    WorkRequest(Builder<?, ?> b) {
        worker = b.worker;
        constraints = b.constraints;
        delayMs = b.delayMs;
        input = b.input;
    }

    public abstract static class Builder<B extends Builder<B, W>, W extends WorkRequest> {
        final Class<? extends ListenableWorker> worker;
        Constraints constraints = Constraints.NONE;
        long delayMs;
        Data input = Data.EMPTY;

        Builder(Class<? extends ListenableWorker> worker) { this.worker = worker; }

        abstract B self();
        public abstract W build();

        public B setConstraints(Constraints c) { constraints = c; return self(); }
        public B setInitialDelay(long duration, TimeUnit unit) { delayMs = Math.max(0, unit.toMillis(duration)); return self(); }
        public B setInputData(Data data) { input = data; return self(); }
    }
}
