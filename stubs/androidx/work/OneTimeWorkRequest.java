// Stands in for androidx.work.OneTimeWorkRequest (WorkManager), which no Maven registry here serves.
package androidx.work;

/** Work that runs once (again after a retry result). */
public final class OneTimeWorkRequest extends WorkRequest {
    OneTimeWorkRequest(Builder b) { super(b); }

    public static final class Builder extends WorkRequest.Builder<Builder, OneTimeWorkRequest> {
        public Builder(Class<? extends ListenableWorker> worker) { super(worker); }
        @Override Builder self() { return this; }
        @Override public OneTimeWorkRequest build() { return new OneTimeWorkRequest(this); }
    }
}
