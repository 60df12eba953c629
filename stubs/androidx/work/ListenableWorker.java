// Stands in for androidx.work.ListenableWorker (WorkManager), which no Maven registry here serves:
// only the members the app's workers call.
package androidx.work;

import android.content.Context;

/** A unit of background work that WorkManager creates and runs. */
public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters params;

    public ListenableWorker(Context appContext, WorkerParameters params) {
        this.appContext = appContext.getApplicationContext() != null
                ? appContext.getApplicationContext() : appContext;
        this.params = params;
    }

    public final Context getApplicationContext() { return appContext; }

    /** The outcome of one run. */
    public abstract static class Result {
        Result() {}

        public static Result success() { return new Success(); }

        static final class Success extends Result {}
    }
}
