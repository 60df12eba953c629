/*
 * Builds two dialog pages in normal mode only: a missions page over the saved "watches" JSON array
 * and an activity centre summing downloads, watches, clipboard history and tabs. Both start by
 * checking normal(), and the watch tap menu checks it again before acting. missions() shows each
 * watch with status(); its tap menu re-reads the saved array, confirms that the captured index
 * still holds the same url, then toggles "paused" or removes the entry, saves, and rebuilds the
 * page by calling missions() again. activity() only counts and summarises; most of its rows close
 * it and open the matching page.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Missions and the activity centre. A mission is a watched page (the "watches" list that Tools13
 * and the background check keep); the activity centre lists what the app is doing right now.
 */
public class Tools18 {
    final MainActivity a;

    Tools18(MainActivity a) { this.a = a; }

    /**
     * True only when private world is off, the current tab is not incognito, the lock screen is
     * not showing and motion is not paused.
     */
    boolean normal() { return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused; }

    /** One line on a watch: paused, changed, its last problem, or when it was last checked. */
    String status(JSONObject w) {
        // Checks run in a fixed order, so a paused watch reads as paused even when it also changed
        // or failed.
        if (w.optBoolean("paused")) return UiText.t("Paused");
        JSONObject diff = w.optJSONObject("diff");
        // The change time is the diff's "t" when a diff object exists, otherwise the watch's
        // "last" check time.
        if (w.optBoolean("changed")) return UiText.t("Changed ") + a.t13().when(diff == null ? w.optLong("last") : diff.optLong("t"));
        // The second argument to Pm453.problem is true only when the UI language code is "hi".
        if (!w.optString("err").isEmpty()) return UiText.t("Last check failed: ") + Pm453.problem(w.optString("err"), "hi".equals(UiText.code()));
        long last = w.optLong("last");
        return last > 0 ? UiText.t("Watching, checked ") + a.t13().when(last) : UiText.t("Watching, not checked yet");
    }

    /** The missions page: each watched page with its state; a tap opens, pauses, resumes or stops it. */
    void missions() {
        if (!normal()) { a.unavailableFeature("Normal saved activity", "Return to Normal Mode to use this normal-world tool."); return; }
        JSONArray ws = a.arr("watches");
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Missions", b);
        b.addView(a.tv("A mission watches one page for changes. Checks run while the app is open and, when Android allows, in the background. Only the public page is read.", 13, a.cSub()));
        b.addView(a.mrow("Watch the current page", null, () -> { d.dismiss(); a.t13().watchCurrent(); }));
        b.addView(a.mrow("Changes and checks", "What changed on each page; check all now", () -> { d.dismiss(); a.t13().watches(); }));
        if (ws.length() == 0) b.addView(a.empty("No missions yet. Open a page and choose Watch the current page."));
        for (int i = 0; i < ws.length(); i++) {
            JSONObject w = ws.optJSONObject(i);
            if (w == null) continue;
            // The row index is captured now and checked against the saved list on tap, since the
            // list can change while the dialog is open.
            final int wi = i;
            b.addView(a.mrow(w.optString("title").isEmpty() ? w.optString("url") : w.optString("title"),
                    a.hostOf(w.optString("url")) + " | " + status(w), () -> a.ab().setTitle(w.optString("title"))
                    .setItems(UiText.t(new String[]{"Open page", w.optBoolean("paused") ? "Resume" : "Pause", "Stop watching"}), (x, k) -> {
                        if (!normal()) return;
                        if (k == 0) { d.dismiss(); a.openInNewTab(w.optString("url"), false); return; }
                        // Reads the array fresh from storage instead of using ws, which may be
                        // stale by the time the menu item is picked.
                        JSONArray now = a.arr("watches");
                        // Acts only when the index is still in range and its entry has the same
                        // url; otherwise the tap does nothing, so a shifted list never pauses or
                        // removes the wrong watch.
                        if (wi >= now.length() || !now.optJSONObject(wi).optString("url").equals(w.optString("url"))) return;
                        try {
                            // The new value inverts the captured watch's state, which is the state
                            // the menu label was built from.
                            if (k == 1) now.optJSONObject(wi).put("paused", !w.optBoolean("paused"));
                            else now.remove(wi);
                        } catch (Exception ignored) {}
                        // Saves even if put or remove threw, since that exception is swallowed
                        // above.
                        a.save("watches", now);
                        d.dismiss();
                        // The old page is dismissed and a new one built, so the list shows the
                        // saved state.
                        missions();
                    }).show()));
        }
        d.show();
    }

    /** The activity centre: downloads running, page checks, clipboard history and open tabs. */
    void activity() {
        if (!normal()) { a.unavailableFeature("Normal saved activity", "Return to Normal Mode to use this normal-world tool."); return; }
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Activity center", b);
        b.addView(a.tv("What Rabex Browser is doing now. Nothing here runs hidden: each row opens its own page.", 13, a.cSub()));
        int running = 0, waiting = 0;
        for (DlCore.Item it : DlEngine.get(a).all()) {
            if (it.priv) continue;
            // Private items are skipped; a running item counts as running whatever its status, and
            // only non-running items with status 0 or 5 count as waiting.
            if (it.running) running++; else if (it.status == 0 || it.status == 5) waiting++;
        }
        b.addView(a.mrow("Downloads", running + UiText.t(" running, ") + waiting + UiText.t(" waiting"), () -> { d.dismiss(); a.showHub(0); }));
        JSONArray ws = a.arr("watches");
        int active = 0;
        // Null entries and paused watches are left out of the active count.
        for (int i = 0; i < ws.length(); i++) if (ws.optJSONObject(i) != null && !ws.optJSONObject(i).optBoolean("paused")) active++;
        String run = a.sp.getString("pmon_run_state", "");
        long finished = a.sp.getLong("pmon_run_finished", 0);
        // The Labs note appears only when "watchPage" is off; the background state is added only
        // when non-empty, and its time only when the finish time is positive.
        b.addView(a.mrow("Watched pages", active + UiText.t(" active") + (a.labs().on("watchPage") ? "" : UiText.t(", checks off in Labs"))
                + (run.isEmpty() ? "" : UiText.t(" | background check: ") + UiText.t(run) + (finished > 0 ? " " + a.t13().when(finished) : "")),
                () -> { d.dismiss(); missions(); }));
        b.addView(a.mrow("Clipboard history", a.sp.getBoolean("clipHist", false) ? "On, while the app is open" : "Off", () -> { d.dismiss(); a.t21().clipboard(); }));
        int normalTabs = 0;
        // Incognito tabs are left out so the count matches the normal world.
        for (MainActivity.Tab t : a.tabs) if (!t.incognito) normalTabs++;
        b.addView(a.mrow("Open tabs", String.valueOf(normalTabs), null));
        d.show();
    }
}
