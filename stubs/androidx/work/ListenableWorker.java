// Stands in for androidx.work.ListenableWorker (WorkManager), which no Maven registry here serves.
package androidx.work;

import android.content.Context;

/** A unit of background work that WorkManager creates, runs and may stop. */
public abstract class ListenableWorker {
    private final Context context;
    private final WorkerParameters params;
    volatile boolean stopped;

    public ListenableWorker(Context context, WorkerParameters params) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.params = params;
    }

    public final Context getApplicationContext() { return context; }
    public final Data getInputData() { return params.input; }
    public final int getRunAttemptCount() { return params.attempt; }
    /** True once the work was cancelled or replaced while running. */
    public final boolean isStopped() { return stopped; }

    /** The outcome of one run: done, failed, or to be run again after a back-off. */
    public abstract static class Result {
        Result() {}
        public static Result success() { return new Success(); }
        public static Result failure() { return new Failure(); }
        public static Result retry() { return new Retry(); }
        static final class Success extends Result {}
        static final class Failure extends Result {}
        static final class Retry extends Result {}
    }
}
