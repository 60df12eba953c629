// Stands in for androidx.work.ExistingPeriodicWorkPolicy (WorkManager), which no Maven registry
// here serves.
package androidx.work;

/** What enqueueing periodic unique work does when work of that name is pending. */
public enum ExistingPeriodicWorkPolicy { KEEP, UPDATE }
