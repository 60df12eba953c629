package com.privonex.ucturbo;

import org.json.JSONArray;
import org.json.JSONObject;

/** The non-crash Android exit codes that should never paint a mistaken
 * startup failure. */
final class Exit448 {
    private Exit448() {}

    private static final int[] BENIGN = {
            1, 2, 3, 8, 9, 10, 11, 12, 13, 14, 15, 16
    };

    static boolean benign(int code) {
        for (int candidate : BENIGN) if (candidate == code) return true;
        return false;
    }

    static boolean quietDecision(boolean dead, boolean crashActive,
                                 boolean androidReason, boolean fileMarker, int code) {
        // Quiet only when no death, active crash, Android-supplied reason or pending marker is
        // seen, and the code is listed.
        return !dead && !crashActive && !androidReason && !fileMarker && benign(code);
    }

    /** Handles a benign exit quietly: when the stored tab list has no normal
     * tabs, the saved snapshot's tabs are written back; recovery is then marked
     * done and true is returned. False when the exit is not quiet. */
    static boolean quiet(SessionRecovery r, boolean dead, boolean crashActive,
                         boolean androidReason, int code) {
        MainActivity a = r.activity;
        // The pending p08 flag serves as the file marker in the decision.
        boolean p08 = a.sp.getBoolean("p08Pending", false);
        if (!quietDecision(dead, crashActive, androidReason, p08, code)) return false;
        try {
            JSONArray current = new JSONArray(Fix440fApp.tabsRead(a));
            boolean empty = SessionRecoveryPolicy.normal(current).length() == 0;
            JSONObject cache = r.saved;
            // Tabs are written back only when the current list has no normal tabs and the snapshot
            // is not marked resolved.
            if (empty && cache != null && !cache.optBoolean("resolved", false)) {
                // Restore from the saved snapshot only when it has normal tabs.
                JSONArray disk = cache.optJSONArray("tabs");
                if (disk != null && SessionRecoveryPolicy.normal(disk).length() > 0) {
                    JSONObject s = SessionRecoveryPolicy.select(disk, cache.optInt("cur"), null);
                    // commit(), not apply(), so the restored tabs are on disk before recovery is
                    // marked done.
                    Fix440fApp.tabsPut(a, a.sp.edit(), s.getJSONArray("tabs").toString())
                            .putInt("curTab", s.getInt("cur"))
                            .putString("ws2Active", cache.optString("workspace", "")).commit();
                }
            }
        } catch (Throwable ignored) {}
        // Reached even when the restore threw: a quiet exit always ends recovery and returns true.
        SessionRecovery.assessed = true;
        r.pending = false;
        r.ready = true;
        return true;
    }
}
