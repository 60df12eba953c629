// Stands in for androidx.work.NetworkType (WorkManager), which no Maven registry here serves.
package androidx.work;

/** The network a piece of work needs before it may run. */
public enum NetworkType { NOT_REQUIRED, CONNECTED, UNMETERED, NOT_ROAMING, METERED }
