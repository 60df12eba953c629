// Stands in for androidx.work.Worker (WorkManager), which no Maven registry here serves: only the
// members the app's workers call.
package androidx.work;

import android.content.Context;

/** A worker whose doWork runs on WorkManager's background thread. */
public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters params) { super(context, params); }

    public abstract Result doWork();
}
