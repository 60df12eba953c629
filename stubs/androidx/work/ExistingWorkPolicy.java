// Stands in for androidx.work.ExistingWorkPolicy (WorkManager), which no Maven registry here serves.
package androidx.work;

/** What enqueueing one-off unique work does when work of that name is pending. */
public enum ExistingWorkPolicy { REPLACE, KEEP }
