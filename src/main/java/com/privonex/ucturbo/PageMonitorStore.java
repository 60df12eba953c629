package com.privonex.ucturbo;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The watched pages as the background check sees them: the same "watches" list that Tools13 keeps
 * (Menu > Watched pages), read and updated under one lock. A change is judged by Tools13.check's
 * rules: two or more changed content lines, or a price that moved.
 */
final class PageMonitorStore {
    private PageMonitorStore() {}

    static final String KEY = "watches";
    /** A noisy page sends at most one alert in this time. */
    static final long NOISY_ALERT_GAP = 24L * 3600_000L;

    /** One watched page. */
    static final class Entry {
        /** Stable while the watch exists: its creation time ("t"), or the address for old entries. */
        final String id;
        final String url, title;
        /** The last problem's code, "" after a good check. */
        final String err;
        /** When a change was last seen and when the page was last read, 0 for never. */
        final long changed, last;
        /** Outcomes of the recent good checks, newest in bit 0 (1 = changed), and how many there were. */
        final int hist, checks;

        Entry(JSONObject o) {
            long t = o.optLong("t", 0);
            url = o.optString("url");
            id = t > 0 ? String.valueOf(t) : url;
            title = o.optString("title");
            err = o.optString("err");
            JSONObject diff = o.optJSONObject("diff");
            changed = o.optLong("changedAt", diff == null ? 0 : diff.optLong("t", 0));
            last = o.optLong("last", 0);
            hist = o.optInt("hist", 0);
            checks = o.optInt("checks", 0);
        }

        /** Changed in at least four of its last five good checks. */
        boolean noisy() { return PageMonitorStore.noisy(hist, checks); }
    }

    static boolean noisy(int hist, int checks) {
        return checks >= 5 && Integer.bitCount(hist & 0x1F) >= 4;
    }

    /** The watches that are not paused and have a web address, in list order. */
    static synchronized List<Entry> load(SharedPreferences prefs) {
        List<Entry> out = new ArrayList<>();
        JSONArray ws = read(prefs);
        for (int i = 0; i < ws.length(); i++) {
            JSONObject o = ws.optJSONObject(i);
            if (o == null || o.optBoolean("paused") || ExternalUrl.valid(o.optString("url")).isEmpty()) continue;
            out.add(new Entry(o));
        }
        return out;
    }

    /**
     * Records one fetch of the watch id made from url. Nothing is written when the watch is gone
     * or now has another address. A failure keeps its error code; a good read moves "last", and a
     * change stores the added and removed lines as Tools13.check does. True only when the change
     * should be announced: a noisy page is announced at most once per NOISY_ALERT_GAP.
     */
    static synchronized boolean apply(SharedPreferences prefs, String id, String url, PageMonitorFetch.Result r, long now) {
        JSONArray ws = read(prefs);
        JSONObject w = null;
        for (int i = 0; i < ws.length() && w == null; i++) {
            JSONObject o = ws.optJSONObject(i);
            if (o != null && new Entry(o).id.equals(id)) w = o;
        }
        if (w == null || !w.optString("url").equals(url)) return false;
        boolean alert = false;
        try {
            if (!r.ok) {
                w.put("err", r.error == null ? "" : r.error);
            } else {
                boolean changed = compare(w, r.lines, r.price, now);
                int hist = ((w.optInt("hist", 0) << 1) | (changed ? 1 : 0)) & 0xFF;
                int checks = Math.min(1000, w.optInt("checks", 0) + 1);
                w.put("err", "").put("hist", hist).put("checks", checks);
                if (changed) {
                    w.put("changedAt", now);
                    alert = !PageMonitorStore.noisy(hist, checks) || now - w.optLong("alerted", 0) >= NOISY_ALERT_GAP;
                    if (alert) w.put("alerted", now);
                }
            }
            prefs.edit().putString(KEY, ws.toString()).apply();
        } catch (Exception e) {
            return false;
        }
        return alert;
    }

    /** Tools13.check's comparison on lines already read: true and the diff stored when it changed. */
    static boolean compare(JSONObject w, List<String> now, String nowPrice, long t) throws Exception {
        JSONArray old = w.optJSONArray("lines");
        List<String> before = new ArrayList<>();
        if (old != null) for (int i = 0; i < old.length(); i++) before.add(old.optString(i));
        JSONArray added = new JSONArray(), removed = new JSONArray();
        for (String l : now) if (!before.contains(l) && added.length() < 40) added.put(l);
        for (String l : before) if (!now.contains(l) && removed.length() < 40) removed.put(l);
        boolean priceChanged = !nowPrice.isEmpty() && !w.optString("price").isEmpty() && !nowPrice.equals(w.optString("price"));
        w.put("last", t);
        if (added.length() + removed.length() < 2 && !priceChanged) return false;
        w.put("diff", new JSONObject().put("added", added).put("removed", removed)
                .put("oldPrice", w.optString("price")).put("newPrice", nowPrice).put("t", t));
        w.put("changed", true);
        w.put("lines", new JSONArray(now));
        if (!nowPrice.isEmpty()) w.put("price", nowPrice);
        return true;
    }

    private static JSONArray read(SharedPreferences prefs) {
        try { return new JSONArray(prefs.getString(KEY, "[]")); } catch (Exception e) { return new JSONArray(); }
    }
}
