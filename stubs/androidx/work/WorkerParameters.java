// Stands in for androidx.work.WorkerParameters (WorkManager), which no Maven registry here serves.
package androidx.work;

import java.util.UUID;

/** What WorkManager hands a worker it creates: the request's id, input and attempt count. */
public final class WorkerParameters {
    final UUID id;
    final Data input;
    final int attempt;

    WorkerParameters(UUID id, Data input, int attempt) {
        this.id = id;
        this.input = input;
        this.attempt = attempt;
    }
}
