package com.privonex.ucturbo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Rules of the crash-recovery prompt: when it is offered and which saved tabs it restores. */
final class SessionRecoveryPolicy {
    private SessionRecoveryPolicy() {}

    /**
     * Whether the previous session is offered for recovery. Never without normal tabs or for a
     * snapshot already resolved (restored or discarded); always when asked explicitly; otherwise
     * once per process, again while an unanswered prompt is pending, and after an unclean stop
     * that counts as unexpected unless the user already snoozed this same content. The first run
     * (no previous start) offers nothing.
     */
    static boolean offer(boolean explicit, boolean assessed, long previousStart, boolean previousClean,
                         boolean pending, boolean resolved, int normalTabs, boolean snoozed, boolean unexpected) {
        if (normalTabs <= 0 || resolved) return false;
        if (explicit) return true;
        if (assessed) return false;
        if (pending) return true;
        if (previousStart <= 0 || previousClean || snoozed) return false;
        return unexpected;
    }

    /** A saved tab a normal session may hold: not private, not Private Space, not a local document or hidden popup. */
    static boolean normal(JSONObject o) {
        if (o == null || o.optBoolean("incognito") || o.optBoolean("privateWorld") || o.optBoolean("private")
                || o.optBoolean("localDocument") || o.optBoolean("hiddenPopup")) return false;
        String url = o.optString("url", "");
        return url.isEmpty() || url.startsWith("http://") || url.startsWith("https://");
    }

    /** The normal entries of a saved tab list, same objects, same order. */
    static JSONArray normal(JSONArray tabs) {
        JSONArray out = new JSONArray();
        if (tabs != null) for (int i = 0; i < tabs.length(); i++) {
            JSONObject o = tabs.optJSONObject(i);
            if (normal(o)) out.put(o);
        }
        return out;
    }

    /**
     * The normal tabs (only the selected ones when selected is given) as {tabs, cur}. cur follows
     * the saved current tab, or the nearest kept tab before it, else 0.
     */
    static JSONObject select(JSONArray tabs, int cur, boolean[] selected) throws JSONException {
        JSONArray out = new JSONArray();
        int at = 0;
        if (tabs != null) for (int i = 0; i < tabs.length(); i++) {
            JSONObject o = tabs.optJSONObject(i);
            if (!normal(o) || (selected != null && (i >= selected.length || !selected[i]))) continue;
            if (i <= cur) at = out.length();
            out.put(o);
        }
        return new JSONObject().put("tabs", out).put("cur", out.length() == 0 ? 0 : Math.min(at, out.length() - 1));
    }

    /** Drops saved back histories ("nav"), largest first, until the list fits in maxBytes. */
    static void bound(JSONArray tabs, int maxBytes) {
        if (tabs == null) return;
        while (tabs.toString().length() > maxBytes) {
            JSONObject largest = null;
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject o = tabs.optJSONObject(i);
                if (o != null && o.has("nav") && (largest == null
                        || o.optString("nav").length() > largest.optString("nav").length())) largest = o;
            }
            if (largest == null) return;
            largest.remove("nav");
        }
    }
}
