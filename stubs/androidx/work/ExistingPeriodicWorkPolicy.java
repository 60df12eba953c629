// Stands in for androidx.work.ExistingPeriodicWorkPolicy (WorkManager), which no Maven registry here serves.
package androidx.work;

/** What enqueueUniquePeriodicWork does when periodic work of that name already exists. */
public enum ExistingPeriodicWorkPolicy { REPLACE, KEEP, UPDATE, CANCEL_AND_REENQUEUE }
