// Stands in for androidx.work.WorkerParameters (WorkManager), which no Maven registry here serves.
package androidx.work;

import java.util.UUID;

/** What WorkManager hands a worker it creates: the id of the run. */
public final class WorkerParameters {
    final UUID id;

    WorkerParameters(UUID id) { this.id = id; }
}
