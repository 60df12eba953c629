// Stands in for androidx.work.NetworkType (WorkManager), which no Maven registry here serves.
package androidx.work;

/** The network a request's constraints ask for. */
public enum NetworkType { NOT_REQUIRED, CONNECTED, UNMETERED }
