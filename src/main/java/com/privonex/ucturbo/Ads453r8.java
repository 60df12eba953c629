package com.privonex.ucturbo;

import java.io.File;
import java.util.HashSet;

/**
 * Keeps the last loaded ad and tracker sets, keyed by a stamp of the two
 * hosts files, so a later load with unchanged files can adopt them.
 */
final class Ads453r8 {

    private Ads453r8() {}

    static final class Kept {
        final String stamp;
        final HashSet<String> ads;
        final HashSet<String> trackers;
        final String revision;
        final long lastUpdate;
        final RequestClassifier.Snapshot snapshot;
        Kept(String stamp, HashSet<String> ads, HashSet<String> trackers,
             String revision, long lastUpdate,
             RequestClassifier.Snapshot snapshot) {
            this.stamp = stamp;
            this.ads = ads;
            this.trackers = trackers;
            this.revision = revision;
            this.lastUpdate = lastUpdate;
            this.snapshot = snapshot;
        }
    }

    /**
     * Read and written only under the class lock.
     */
    private static Kept kept;
    /** Stamp handed from a missed {@link #reuse} to {@link #keep} on the same thread. */
    private static final ThreadLocal<String> READING = new ThreadLocal<>();

    static volatile int parses;   // loads stored by keep()
    static volatile int reuses;   // loads served from the kept sets

    /**
     * Existence, modification time and length of both files. A change in any of them gives a new
     * stamp and a miss.
     */
    static String stamp(File filesDir) {
        File ads = new File(filesDir, "adhosts_update.txt");
        File trk = new File(filesDir, "trackers_update.txt");
        return Fix453r8.stamp(ads.exists(), ads.lastModified(), ads.length(),
                trk.exists(), trk.lastModified(), trk.length());
    }

    /** Adopts the kept sets when the files' stamp is unchanged; returns whether it did. */
    static boolean reuse(MainActivity a) {
        String s;
        try {
            s = stamp(a.getFilesDir());
        } catch (Throwable t) {
            // A failed stamp clears the thread's pending stamp, so a following keep() stores
            // nothing.
            READING.remove();
            return false;
        }
        synchronized (Ads453r8.class) {
            if (kept == null
                    || !kept.stamp.equals(s)) {
                // keep() must run on this same thread to see the stamp.
                READING.set(s);
                return false; // keep() stores the next load under this stamp
            }
            a.filterRevision = kept.revision;
            a.filterLastUpdate = kept.lastUpdate;
            a.filterSnapshot = kept.snapshot;
            // The activity adopts the kept set instances themselves.
            a.adSet = kept.ads;
            a.trackerSet = kept.trackers;
            reuses++;
            READING.remove();
            return true;
        }
    }

    /** Stores the activity's loaded sets under the stamp read by the last missed reuse on this thread. */
    static void keep(MainActivity a) {
        String s = READING.get();
        READING.remove();
        // The stamp is consumed, so only the first keep() after a miss stores anything.
        if (s == null) return; // no missed reuse on this thread
        synchronized (Ads453r8.class) {
            kept = new Kept(s, a.adSet, a.trackerSet,
                    a.filterRevision, a.filterLastUpdate, a.filterSnapshot);
            parses++;
        }
    }

    /** Whether a completed load is kept. */
    static synchronized boolean holding() { return kept != null; }
}
