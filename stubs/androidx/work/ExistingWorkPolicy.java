// Stands in for androidx.work.ExistingWorkPolicy (WorkManager), which no Maven registry here serves.
package androidx.work;

/** What enqueueUniqueWork does when work of that name is still pending or running. */
public enum ExistingWorkPolicy { REPLACE, KEEP, APPEND, APPEND_OR_REPLACE }
