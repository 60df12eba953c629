package com.privonex.ucturbo;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** The saved normal-session file: {version:2, resolved, time, cur, workspace, tabs}. */
final class SessionSnapshot443 {
    private SessionSnapshot443() {}

    /** Quiet time after the last change before a checkpoint is written. */
    static final long QUIET_MS = 1500L;
    /** Longest a burst of changes may hold a checkpoint back. */
    static final long MAX_WAIT_MS = 5000L;

    /** The snapshot in bytes, or null when absent, over max bytes, not JSON, or not version 2 with a tab list. */
    static JSONObject parse(byte[] bytes, int max) {
        if (bytes == null || bytes.length == 0 || bytes.length > max) return null;
        try {
            JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            return o.optInt("version") == 2 && o.optJSONArray("tabs") != null ? o : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Delay of a checkpoint asked for at now, in a burst that began at first: the quiet time,
     * cut short so the burst never waits more than MAX_WAIT_MS in all.
     */
    static long delay(long now, long first) {
        return Math.max(0L, Math.min(QUIET_MS, first + MAX_WAIT_MS - now));
    }

    /** Only the entries of a normal session. */
    static JSONArray normalOnly(JSONArray tabs) { return SessionRecoveryPolicy.normal(tabs); }
}
