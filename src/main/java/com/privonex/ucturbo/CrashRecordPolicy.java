package com.privonex.ucturbo;

import org.json.JSONArray;
import org.json.JSONObject;

/** How long crash records stay on the phone and how many are kept. */
final class CrashRecordPolicy {
    private CrashRecordPolicy() {}

    /** Records and crash reports older than seven days are dropped. */
    static final long KEEP_MS = 7L * 24L * 60L * 60L * 1000L;
    /** The newest ten records are kept. */
    static final int MAX = 10;

    /** A time is fresh from 0 to KEEP_MS before now; unset or future times are not. */
    static boolean fresh(long at, long now) {
        return at > 0 && at <= now && now - at <= KEEP_MS;
    }

    /**
     * The stored records that are still fresh by their "minute", oldest first, with add (when not
     * null) after them, cut to the newest MAX. An unreadable store counts as empty.
     */
    static JSONArray retain(String stored, JSONObject add, long now) {
        JSONArray old;
        try { old = new JSONArray(stored == null ? "[]" : stored); } catch (Exception e) { old = new JSONArray(); }
        java.util.ArrayList<JSONObject> keep = new java.util.ArrayList<>();
        for (int i = 0; i < old.length(); i++) {
            JSONObject j = old.optJSONObject(i);
            long minute = j == null ? 0 : j.optLong("minute", 0);
            // A minute past Long.MAX_VALUE / 60000 would overflow as milliseconds.
            if (minute <= 0 || minute > Long.MAX_VALUE / 60000L || !fresh(minute * 60000L, now)) continue;
            keep.add(j);
        }
        if (add != null) keep.add(add);
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, keep.size() - MAX); i < keep.size(); i++) out.put(keep.get(i));
        return out;
    }
}
