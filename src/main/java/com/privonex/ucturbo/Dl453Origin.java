package com.privonex.ucturbo;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Points downloads back at their origin URL and tracks when that happened. */
final class Dl453Origin {
    /** Window after forcing the origin during which a repeated demotion still counts. */
    static final long GRACE_MS = 20000;

    /** Items currently pointed at their origin, with the time that started. Weak keys, so a removed
     *  item is not kept alive. */
    static final Map<DlCore.Item, Long> BACK =
            Collections.synchronizedMap(new WeakHashMap<>());

    private Dl453Origin() {}

    /** Whether this item has an origin to return to and is not a public media transport. */
    static boolean usable(DlCore.Item item) {
        return item != null && item.origin != null && !item.origin.isEmpty() && !item.publicMediaTransport;
    }

    /** Point an item at its original media URL if it is not already there. */
    static boolean first(DlCore.Item item) {
        return first(item, System.currentTimeMillis());
    }

    static boolean first(DlCore.Item item, long now) {
        if (!usable(item)) return false;
        synchronized (item.lock) {
            // Already at the origin: no change, and the recorded start time stays.
            if (item.origin.equals(item.url)) return false;
            item.url = item.origin;
            BACK.put(item, now);
            return true;
        }
    }

    /** Return to the original media URL after a range response drops a total size or offset. */
    static boolean back(DlCore.Item item) {
        return back(item, System.currentTimeMillis());
    }

    static boolean back(DlCore.Item item, long now) {
        if (!usable(item)) return false;
        synchronized (item.lock) {
            if (!item.origin.equals(item.url)) {
                // Pointed elsewhere: force the origin and start grace.
                item.url = item.origin;
                BACK.put(item, now);
                return true;
            }
            // Already at the origin: only demotions within the grace window count.
            Long since = BACK.get(item);
            // Example: since 1000 and now 15000 is 14000 ms, which counts; now 21000 does not; a
            // now before since, or no record, also does not.
            return since != null && now - since >= 0 && now - since < GRACE_MS;
        }
    }

    /** Whether the response's Content-Range has the form "bytes first-last/total". */
    static boolean knownTotal(HttpURLConnection conn) {
        return conn != null && fullRange(conn.getHeaderField("Content-Range"));
    }

    static boolean fullRange(String contentRange) {
        return contentRange != null
                && contentRange.trim().matches("(?i)bytes [0-9]+-[0-9]+/[0-9]+");
    }

    /** Key of an item: its origin, else its URL. */
    static String key(DlCore.Item item) {
        if (item == null) return null;
        // An empty origin falls back to the URL, which may itself be null.
        return item.origin != null && !item.origin.isEmpty() ? item.origin : item.url;
    }
}
