// Stands in for androidx.work.Worker (WorkManager), which no Maven registry here serves.
package androidx.work;

import android.content.Context;

/** A worker whose doWork runs synchronously on one of WorkManager's background threads. */
public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters params) { super(context, params); }

    public abstract Result doWork();
}
