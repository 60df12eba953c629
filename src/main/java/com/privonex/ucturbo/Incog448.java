package com.privonex.ucturbo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Remembers the values that incognito tabs overwrite in per-site records, so that
 * the persisted copy keeps the values from before the incognito changes.
 */
final class Incog448 {
    private Incog448() {
    }

    /** Sentinel marking a key that was absent before it was touched. */
    static final Object ABSENT = new Object();
    /** host -> key -> prior record value (absent or raw JSON object/value). */
    static final HashMap<String, HashMap<String, Object>> before = new HashMap<>();
    /** host -> true when the host's record did not exist or was not an object. */
    static final HashMap<String, Boolean> hostNew = new HashMap<>();

    /** Whether the current tab is incognito. */
    static boolean incognito(MainActivity a) {
        return Incog449.fromIncognitoTab(a, null);
    }

    /**
     * Call immediately before persisting one key. Outside incognito it forgets that
     * key's recorded value; in incognito it records the prior value the first time.
     * {@code root} is the caller's parsed session-site object (never null).
     */
    static void touch(MainActivity a, JSONObject root, String host, String key) {
        touch(Incog449.fromIncognitoTab(a, host), root, host, key);
    }

    /**
     * A null host or key is ignored.
     */
    static synchronized void touch(boolean incog, JSONObject root,
                                   String host, String key) {
        if (host == null || key == null) {
            return;
        }
        // A normal write replaces the value for good, so the recorded incognito-prior value for
        // that key is forgotten. The host is forgotten once it has no keys left.
        if (!incog) {
            HashMap<String, Object> h = before.get(host);
            if (h != null) {
                h.remove(key);
                if (h.isEmpty()) {
                    before.remove(host);
                    hostNew.remove(host);
                }
            }
            return;
        }
        HashMap<String, Object> h = before.get(host);
        if (h == null) {
            h = new HashMap<>();
            before.put(host, h);
            // Whether the host record was missing is recorded only at the host's first incognito
            // touch.
            hostNew.put(host, root.optJSONObject(host) == null);
        }
        // Only the first prior value is kept. If a value is 1 and incognito writes 2 and then 3,
        // the persisted value stays 1.
        if (!h.containsKey(key)) {
            JSONObject rec = root.optJSONObject(host);
            h.put(key, rec != null && rec.has(key) ? rec.opt(key) : ABSENT);
        }
    }

    /** Forgets all recorded values for a host. */
    static synchronized void reset(String host) {
        before.remove(host);
        hostNew.remove(host);
    }

    /** In incognito, records every current value of a host's record; otherwise forgets the host. */
    static synchronized void resetting(MainActivity activity, JSONObject root, String host) {
        // In incognito, every current key is recorded before the record is reset, so the old
        // values can be restored on persist.
        if (!Incog449.fromIncognitoTab(activity, host)) {
            reset(host);
            return;
        }
        JSONObject rec = root.optJSONObject(host);
        if (rec == null) {
            return;
        }
        Iterator<String> keys = rec.keys();
        while (keys.hasNext()) {
            touch(true, root, host, keys.next());
        }
    }

    /** Returns the JSON to write to disk, with the recorded prior values restored in a copy. */
    static synchronized String persistable(JSONObject root) {
        if (before.isEmpty()) {
            return root.toString();
        }
        try {
            // Works on a string round-trip copy, so the live root keeps its incognito values.
            JSONObject out = new JSONObject(root.toString());
            for (Map.Entry<String, HashMap<String, Object>> site : before.entrySet()) {
                String host = site.getKey();
                JSONObject rec = out.optJSONObject(host);
                if (rec == null) {
                    // The host did not exist before and has no record now; nothing to restore.
                    if (Boolean.TRUE.equals(hostNew.get(host))) {
                        continue;
                    }
                    rec = new JSONObject();
                    out.put(host, rec);
                }
                for (Map.Entry<String, Object> e : site.getValue().entrySet()) {
                    if (e.getValue() == ABSENT) {
                        rec.remove(e.getKey());
                    } else {
                        rec.put(e.getKey(), e.getValue());
                    }
                }
                // A host that was new during incognito and is left empty is dropped from the
                // output.
                if (rec.length() == 0 && Boolean.TRUE.equals(hostNew.get(host))) {
                    out.remove(host);
                }
            }
            return out.toString();
        } catch (Exception ignored) {
            // On any error, the unmodified root is written.
            return root.toString();
        }
    }
}
