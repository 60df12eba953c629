/*
 * Builds the browser's home-page suggestion cards, usage-insight counters, welcome-tour entry,
 * settings-query matching, tab-group colours, empty-state views and extra search suggestions, all
 * on one shared MainActivity. Card code runs order() → on() → fill() → refresh(), with rows and
 * tap actions collected as parallel lists, and settings() rewrites the same preference keys before
 * calling refresh() again. Insight counters build up in fields between resumed() and paused();
 * paused() adds them to stored totals in activity.sp and zeroes them. Most entry points catch
 * every Throwable, so a failure leaves whatever UI or preference state was already written.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tools15 {
    final MainActivity activity;
    Tools15(MainActivity a) { activity = a; }

    // ===========================================================
    // EVERYDAY
    // ===========================================================
    // ---- Home Cards ----
    static final String[] IDS = {"continue","downloads","workspaces","recent","missions","goals"};
    /**
     * Parallel to IDS: NAMES[idx(id)] is the heading shown for that id.
     */
    static final String[] NAMES = {"Continue browsing","Downloads in progress","Workspaces","Recent tabs","Active missions","Active goals"};
    static final String[] DEF_ON = {"downloads"};
    LinearLayout box;
    /**
     * Creates a new container each call and keeps it in the field, so refresh() only fills the
     * most recent one and does nothing before this has been called.
     */
    LinearLayout box() { box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); return box; }
    /**
     * Reads the comma-separated "homeOrder" preference, keeps known ids once each in stored order,
     * then appends the remaining ids in IDS order. Example: stored "goals,foo,goals,recent" gives
     * goals, recent, continue, downloads, workspaces, missions.
     */
    ArrayList<String> order() {
        ArrayList<String> o = new ArrayList<>();
        for (String s : activity.sp.getString("homeOrder", "").split(",")) {
            if (!s.isEmpty() && idx(s) >= 0 && !o.contains(s)) o.add(s);
        }
        for (String s : IDS) if (!o.contains(s)) o.add(s);
        return o;
    }
    int idx(String id) { for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i; return -1; }
    /**
     * A section is shown only when neither Home451 nor Home450 excludes it and the user setting
     * from st() is on.
     */
    boolean on(String id) {
        return !Home451.removed(id) && !Home450.hidden(activity, id) && st(id);
    }
    /**
     * "downloads" always reads as off. "continue" uses its own key, and every other id uses
     * "homeSec_<id>", defaulting to on when listed in DEF_ON or when Home450.defOn says so.
     */
    boolean st(String id) {
        if (id.equals("downloads")) return false;
        if (id.equals("continue")) return activity.sp.getBoolean("homeContinueOptInV2", Home450.defOn(id));
        return activity.sp.getBoolean("homeSec_" + id, Arrays.asList(DEF_ON).contains(id) || Home450.defOn(id));
    }
    /**
     * Rebuilds the card list from scratch. Views are cleared before the private-world and
     * "homeCtx" checks, so in those cases the box ends up empty rather than stale.
     */
    void refresh() {
        if (box == null) return;
        try {
            box.removeAllViews();
            if (activity.privateWorldActive) return;
            if (!activity.sp.getBoolean("homeCtx", true)) return;
            for (String id : order()) {
                if (!on(id)) continue;
                final int i = idx(id);
                // Parallel lists: acts.get(k) is the tap action for rows.get(k), and fill() always
                // appends to both together.
                ArrayList<String[]> rows = new ArrayList<>();     // {title, sub}
                ArrayList<Runnable> acts = new ArrayList<>();
                String heading = NAMES[i];
                fill(id, rows, acts);
                // Sections with nothing to show are skipped, so a heading is never drawn without
                // rows.
                if (rows.isEmpty()) continue;
                TextView h = activity.tv(heading, 12.5f, activity.cText());
                h.setTypeface(Typeface.DEFAULT_BOLD);
                h.setBackground(activity.round(activity.pageCardC(), 8)); h.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8)); box.addView(h);
                LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL);
                card.setBackground(new SettingsFinish(activity.dark(), activity.dp(20), 0).glass(activity, 11));
                card.setPadding(activity.dp(14), activity.dp(6), activity.dp(14), activity.dp(6));
                for (int k = 0; k < rows.size(); k++) {
                    final Runnable a = acts.get(k);
                    LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL);
                    row.setPadding(0, activity.dp(8), 0, activity.dp(8));
                    TextView t1 = activity.tv(rows.get(k)[0], 14, activity.cText()); t1.setSingleLine(true); t1.setEllipsize(TextUtils.TruncateAt.END); row.addView(t1);
                    // The second line is added only when the subtitle is non-empty, which keeps
                    // single-line rows compact.
                    if (!rows.get(k)[1].isEmpty()) {
                        TextView t2 = activity.tv(rows.get(k)[1], 11.5f, activity.cSub()); t2.setSingleLine(true); t2.setEllipsize(TextUtils.TruncateAt.END); row.addView(t2);
                    }
                    // A failing action is swallowed so a tap can never crash the home page.
                    row.setOnClickListener(v -> { try { a.run(); } catch (Throwable ignored) {} });
                    RabexMotion.press(row);
                    card.addView(row);
                }
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the card fills the width and wraps
                // its height.
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2); clp.topMargin = activity.dp(6); clp.bottomMargin = activity.dp(10);
                box.addView(card, clp);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Fills at most three rows per section from stored JSON arrays, the tab list or the download
     * engine. An exception stops the section quietly and keeps the rows added so far.
     */
    void fill(String id, ArrayList<String[]> rows, ArrayList<Runnable> acts) {
        try {
            switch (id) {
                case "continue": {
                    JSONArray ha = activity.arr("history");
                    // Walks history from the end of the array backwards. Home450.row receives the
                    // rows already collected and returns null to skip an entry.
                    for (int i = ha.length() - 1; i >= 0 && rows.size() < 3; i--) {
                        JSONObject o = ha.optJSONObject(i); if (o == null) continue;
                        final String u = o.optString("url"), t = o.optString("title");
                        if (u.isEmpty()) continue;
                        String[] r = Home450.row(activity, u, t, rows);
                        if (r == null) continue;
                        rows.add(r); acts.add(() -> activity.openUrl(u));
                    }
                    break;
                }
                case "downloads": {
                    for (DlCore.Item it : DlEngine.get(activity).items) {
                        // Private items are skipped, and only statuses 0, 1 and 5 are listed.
                        // Status 1 is labelled "Downloading" and the rest "Waiting".
                        if (it.priv || (it.status != 1 && it.status != 0 && it.status != 5)) continue;
                        // The size check comes after the filter, so the loop stops at the fourth
                        // qualifying item instead of scanning the whole list.
                        if (rows.size() >= 3) break;
                        // With a known total it shows a percentage, e.g. done 250 of total 1000
                        // gives "25%". Otherwise it shows the bytes received so far via
                        // DlEngine.size.
                        String sz = it.total > 0 ? (int)(it.done.get() * 100 / it.total) + "%" : DlEngine.size(it.done.get());
                        rows.add(new String[]{it.name, (it.status == 1 ? "Downloading " : "Waiting ") + sz});
                        acts.add(() -> activity.showDownloads());
                    }
                    break;
                }
                case "workspaces": {
                    JSONArray wa = activity.arr("workspaces");
                    for (int i = 0; i < wa.length() && rows.size() < 3; i++) {
                        JSONObject o = wa.optJSONObject(i); if (o == null) continue;
                        JSONArray ta = o.optJSONArray("tabs");
                        // A workspace without a "tabs" array is shown as "0 tabs".
                        rows.add(new String[]{o.optString("name"), (ta == null ? 0 : ta.length()) + " tabs"});
                        acts.add(() -> activity.t10().workspaces());
                    }
                    break;
                }
                case "recent": {
                    for (int i = activity.tabs.size() - 1; i >= 0 && rows.size() < 3; i--) {
                        MainActivity.Tab t = activity.tabs.get(i);
                        // Skips incognito and URL-less tabs, the current tab, and the tab that
                        // Home451Tab.origin reports for the current tab.
                        if (t.incognito || t.url == null || t.url.isEmpty() || t == activity.tab() || t == Home451Tab.origin(activity.tab())) continue;
                        String tt = (t.title != null && !t.title.isEmpty()) ? t.title : activity.hostOf(t.url);
                        rows.add(new String[]{tt, activity.hostOf(t.url)});
                        final int fi = i;
                        acts.add(() -> activity.showTab(fi));
                    }
                    break;
                }
                case "missions": {
                    JSONArray ma = activity.arr("watches");
                    for (int i = 0; i < ma.length() && rows.size() < 3; i++) {
                        // Paused entries in "watches" are not listed as active missions.
                        JSONObject o = ma.optJSONObject(i); if (o == null || o.optBoolean("paused")) continue;
                        rows.add(new String[]{o.optString("title"), activity.t18().status(o)});
                        acts.add(() -> activity.t18().missions());
                    }
                    break;
                }
                case "goals": {
                    JSONArray ga = activity.arr("goals");
                    for (int i = 0; i < ga.length() && rows.size() < 3; i++) {
                        JSONObject gobj = ga.optJSONObject(i); if (gobj == null) continue;
                        JSONArray st = gobj.optJSONArray("steps");
                        int total = st == null ? 0 : st.length(), done = 0;
                        // Counts the steps whose "d" flag is true. A goal with 2 of 5 done shows
                        // "2/5 steps", a fully done goal is skipped, and a goal with no steps
                        // still shows as "0/0 steps".
                        for (int k = 0; k < total; k++) if (st.optJSONObject(k).optBoolean("d")) done++;
                        if (total > 0 && done == total) continue;
                        rows.add(new String[]{gobj.optString("name"), done + "/" + total + " steps"});
                        acts.add(() -> activity.t17().goals());
                    }
                    break;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Lists each section except "downloads" and the ones Home451 removes, with a master "homeCtx"
     * switch on top. Each choice saves its change, refreshes the cards, then closes and rebuilds
     * this page so labels and order match the stored state.
     */
    void settings() {
        LinearLayout body = activity.mbody();
        Dialog dlg = activity.mpage("Home sections", body);
        body.addView(activity.tv(Home451.help(), 13, activity.cSub()));
        body.addView(activity.mtog("Contextual suggestions", "Turn all cards on or off",
                activity.sp.getBoolean("homeCtx", true), (b, v) -> { activity.sp.edit().putBoolean("homeCtx", v).apply(); refresh(); }));
        ArrayList<String> order = order();
        for (int k = 0; k < order.size(); k++) {
            final String id = order.get(k); final int pos = k;
            if (id.equals("downloads") || Home451.removed(id)) continue;
            body.addView(activity.mrow(NAMES[idx(id)],
                    st(id) ? "Shown" : "Hidden",
                    () -> activity.ab().setTitle(UiText.t(NAMES[idx(id)]))
                            .setItems(UiText.t(st(id) ? new String[]{"Hide", "Move up", "Move down"} : new String[]{"Show", "Move up", "Move down"}), (d, w) -> {
                                // Choice 0 flips the same key that st() reads, so "continue" uses
                                // its dedicated opt-in key.
                                if (w == 0) activity.sp.edit().putBoolean(id.equals("continue") ? "homeContinueOptInV2" : "homeSec_" + id,
                                        !st(id)).apply();
                                else {
                                    // Direction is -1 for up and +1 for down. Sess451.moveTarget
                                    // gets the homeHidden predicate, and its result is
                                    // bounds-checked before swapping within the order captured
                                    // when the page was built.
                                    int target = Sess451.moveTarget(order, pos, w == 1 ? -1 : 1, Sess451::homeHidden);
                                    if (target >= 0 && target < order.size()) {
                                        Collections.swap(order, pos, target);
                                        // The whole order, hidden ids included, is saved, so
                                        // order() gets back the same sequence.
                                        activity.sp.edit().putString("homeOrder", TextUtils.join(",", order)).apply();
                                    }
                                }
                                refresh(); dlg.dismiss(); settings();
                            }).show()));
        }
        dlg.show();
    }

    // ---- Usage Insights (local counters) ----
    long fgStart; int insAds, insTrk, insPages; boolean timePrivate;
    void tick() {
        RabexHaptics.tick(activity.getWindow().getDecorView());
    }
    /**
     * Starts timing and records whether this span must be excluded. If the privacy check itself
     * throws, the span is treated as private so it is not counted.
     */
    void resumed() {
        fgStart = System.currentTimeMillis();
        try { timePrivate = activity.tab().incognito || activity.privateWorldActive
                || activity.lockShowing || !activity.pageStack.isEmpty(); }
        catch (Throwable t) { timePrivate = true; }
    }
    /**
     * When timing is running, the elapsed time is first saved under the old privacy flag and a new
     * span then starts under the new one. Otherwise only the flag changes.
     */
    void activeTabChanged(boolean priv) {
        boolean counting = fgStart > 0;
        if (counting) paused();
        timePrivate = priv;
        if (counting) fgStart = System.currentTimeMillis();
    }
    /**
     * With insights turned off, the pending counts and timer are dropped without saving anything.
     */
    void paused() {
        try {
            if (!activity.sp.getBoolean("insights", true)) { insPages = insTrk = insAds = 0; fgStart = 0; return; }
            long ms = fgStart > 0 ? System.currentTimeMillis() - fgStart : 0;
            fgStart = 0;
            // Time is discarded if the span started private or anything private is showing now.
            if (timePrivate || activity.privateWorldActive || activity.lockShowing
                    || !activity.pageStack.isEmpty()) ms = 0;
            // Six hours is 21,600,000 ms. A longer span is discarded entirely rather than cut down
            // to the cap.
            if (ms > 6L * 60 * 60 * 1000) ms = 0;                      // sanity cap
            SharedPreferences.Editor e = activity.sp.edit();
            // "insSince" is written only on the first save, marking when counting began.
            if (!activity.sp.contains("insSince")) e.putLong("insSince", System.currentTimeMillis());
            e.putLong("ins_ads", activity.sp.getLong("ins_ads", 0) + insAds)
             .putLong("ins_trk", activity.sp.getLong("ins_trk", 0) + insTrk)
             .putLong("ins_pages", activity.sp.getLong("ins_pages", 0) + insPages)
             .putLong("ins_ms", activity.sp.getLong("ins_ms", 0) + ms).apply();
            // Zeroing after the write keeps the same counts from being added twice on the next
            // pause.
            insPages = insTrk = insAds = 0;
        } catch (Throwable ignored) {}
    }
    void insights() {
        if (!UsageWindow.normal(activity)) return;
        paused(); resumed();  // fold live session into persisted counters
        LinearLayout b = activity.mbody();
        Dialog dlg = activity.mpage("Usage insights", b);
        b.addView(activity.tv("Counted on this phone only, never uploaded. Incognito tabs are never counted.", 13, activity.cSub()));
        b.addView(activity.mtog("Insights", "Turn counting on or off",
                activity.sp.getBoolean("insights", true), (g, v) -> activity.sp.edit().putBoolean("insights", v).apply()));
        long since = activity.sp.getLong("insSince", 0), ms = activity.sp.getLong("ins_ms", 0);
        int comp = 0;
        // Counts non-private items with status 3 from the current download list.
        try { for (DlCore.Item it : DlEngine.get(activity).items) if (!it.priv && it.status == 3) comp++; } catch (Throwable ignored) {}
        b.addView(activity.mrow("Day / week / month records",
                "Only existing normal history/download timestamps, no invented time series",
                () -> UsageWindow.show(activity, 0)));
        b.addView(activity.mrow("Pages visited", String.valueOf(activity.sp.getLong("ins_pages", 0)), null));
        b.addView(activity.mrow("Ads blocked", String.valueOf(activity.sp.getLong("ins_ads", 0)), null));
        b.addView(activity.mrow("Trackers blocked", String.valueOf(activity.sp.getLong("ins_trk", 0)), null));
        // Example: 5,430,000 ms gives 1 h and (90 % 60) = 30 min.
        b.addView(activity.mrow("Time in app", (ms / 3600000) + " h " + ((ms / 60000) % 60) + UiText.t(" min"), null));
        b.addView(activity.mrow("Downloads completed (in list)", String.valueOf(comp), null));
        // A zero "insSince" means no pause has saved counters yet.
        b.addView(activity.tv(since == 0 ? UiText.t("Counting starts when you leave the app next.")
                : UiText.t("Counting since ") + DateFormat.getDateInstance().format(new Date(since)), 12, activity.cSub()));
        b.addView(activity.mrow("Reset insights", "Clears these counters", () -> PlainPopupCard.present(activity, activity.ab(), "Reset insights?", "")
                .setPositiveButton(UiText.t("Reset"), (g, x) -> {
                    // The check is repeated at confirm time, since state may have changed while
                    // the confirmation was open.
                    if (!UsageWindow.normal(activity)) return;
                    activity.sp.edit().remove("ins_ads").remove("ins_trk").remove("ins_pages")
                            .remove("ins_ms").remove("insSince").apply();
                    dlg.dismiss(); insights();
                }).setNegativeButton(UiText.t("Cancel"), null).show()));
        dlg.show();
    }

    // ---- Welcome tour ----
    void welcomeIfFresh() {
        try {
            if (activity.sp.getBoolean("welcomed", false)) return;
            boolean veteran = activity.sp.contains("tabs") || activity.sp.contains("history")
                    || activity.sp.contains("theme");
            if (veteran) { activity.sp.edit().putBoolean("welcomed", true).apply(); return; }
            welcome();
        } catch (Throwable ignored) {}
    }
    /**
     * Failures are recorded through Crash.record and reported with a toast instead of escaping.
     */
    void welcome() {
        try { welcome0(); } catch (Throwable t) {
            try { Crash.record(activity, "welcome", t);
                RabexToast.show(activity, "Could not open the welcome tour. RABEX_WELCOME_ERROR", Toast.LENGTH_LONG); }
            catch (Throwable ignored) {}
        }
    }
    void welcome0() {
        // The flag is set before the tour shows, so a tour that fails is not offered again by
        // welcomeIfFresh().
        activity.sp.edit().putBoolean("welcomed", true).apply();
        Welcome445.show(activity);
    }
    /**
     * ti is a one-element holder: the chosen index is written into it so the caller reads the
     * choice later, and the label is updated to match.
     */
    private void pickTheme(String[] themes, int[] ti, TextView t1, View dv) {
        activity.ab().setItems(UiText.t(themes), (d, w) -> { ti[0] = w; t1.setText(UiText.t("Theme: ") + themes[w] + UiText.t("  (tap to change)")); }).show();
    }
    /**
     * engine[0] receives the stored key for the picked label, since labels and keys are parallel
     * arrays.
     */
    private void pickEngine(String[] labels, String[] engine, String[] keys, TextView t1, View dv) {
        activity.ab().setItems(UiText.t(labels), (d, w) -> { engine[0] = keys[w]; t1.setText(UiText.t("Search engine: ") + labels[w] + UiText.t("  (tap to change)")); }).show();
    }
    /**
     * Saves theme, engine and the "homeCtx" flag together. Only a theme change persists tabs and
     * recreates the activity; 2 is the theme assumed when none was stored.
     */
    private void applyWelcome(int[] ti, String[] engine, boolean[] ctx, DialogInterface d, int w) {
        int oldTheme = activity.sp.getInt("theme", 2);
        activity.sp.edit().putInt("theme", ti[0]).putString("engine", engine[0]).putBoolean("homeCtx", ctx[0]).apply();
        if (oldTheme != ti[0]) { activity.persistTabs(); NightFade.recreate(activity); }
    }

    // ===========================================================
    // POWER
    // ===========================================================
    // ---- Settings queries typed into the address bar ----
    boolean rememberSettingQuery(String query) {
        // Returns true only in a non-private tab for queries of at most 80 characters that,
        // lowercased, contain just letters, spaces, "_" or "-" and exactly match a listed phrase.
        // Example: "Text Size" matches "text size", but "text size 2" fails the pattern.
        if (activity.tab().incognito || activity.privateWorldActive
                || query == null || query.length() > 80) return false;
        String q = query.toLowerCase(Locale.ROOT);
        if (!q.matches("[a-z _-]+")) return false;
        for (String phrase : new String[]{"settings", "general", "theme", "appearance",
                "history", "bookmarks", "wallpaper", "download", "downloads", "toolbar",
                "night", "text size", "font size", "privacy", "cookies", "storage",
                "ad block", "speed", "language", "tabs", "homepage", "feedback", "reader",
                "javascript", "images", "web apps", "site settings", "search engine",
                "clear browsing data", "permissions", "data saver", "passwords",
                "private space", "default browser"})
            if (q.equals(phrase)) return true;
        return false;
    }
    /**
     * Passes the query on to the settings home's search list.
     */
    void saveSettingQuery(String query) { activity.settingsHome().searches.submit(query); }
    // ---- Settings Search ----
    void settingsSearch(LinearLayout body) {
        // Inserted at index 0 so the search field sits above everything already in the body, and
        // tapping it opens the RoundTwoUi search.
        TextView h = activity.tv("Search settings", 14, activity.cSub());
        h.setMinHeight(activity.dp(48));
        h.setGravity(Gravity.CENTER_VERTICAL); h.setPadding(activity.dp(16),0,activity.dp(16),0);
        h.setBackground(new SettingsFinish(activity.dark(), activity.dp(24), 0).glass(activity, 4));
        h.setOnClickListener(v -> new RoundTwoUi(activity).search());
        body.addView(h, 0);
    }
    /**
     * Joins the text of a view and all its descendants, with a space after each TextView
     * (subclasses such as buttons included). Example: a group holding "Theme" and "Dark" yields
     * "Theme Dark ".
     */
    String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) s.append(texts(g.getChildAt(i))); }
        return s.toString();
    }

    // ===========================================================
    // POLISH
    // ===========================================================
    // ---- Tab Groups ----
    static final String[] GDOT = {"", "🔴 ", "🟠 ", "🟡 ", "🟢 ", "🔵 ", "🟣 "};
    /**
     * Parallel to GDOT. Index 0 means no colour and has an empty dot.
     */
    static final String[] GNAME = {"None", "Red", "Orange", "Yellow", "Green", "Blue", "Purple"};
    /**
     * Looks up the group's stored index in the "gcolors" JSON map. Only 1 to 6 produce a dot
     * prefix; a null or empty name, an unknown group or bad JSON give "".
     */
    String gdot(String g) {
        try { if (g != null && !g.isEmpty()) {
            int c = new JSONObject(activity.sp.getString("gcolors", "{}")).optInt(g, 0);
            return c > 0 && c < GDOT.length ? GDOT[c] : "";
        }} catch (Throwable ignored) {}
        return "";
    }
    void groupColour(String g) {
        String[] labels = new String[GNAME.length];
        for (int i = 0; i < labels.length; i++) labels[i] = (GDOT[i].isEmpty() ? "" : GDOT[i]) + GNAME[i];
        // Picking "None" removes the group's entry, and any other choice stores its index. The tab
        // list is redrawn even if saving failed.
        activity.ab().setTitle(UiText.t("Colour for ") + g).setItems(UiText.t(labels), (d, w) -> {
            try { JSONObject o = new JSONObject(activity.sp.getString("gcolors", "{}"));
                if (w == 0) o.remove(g); else o.put(g, w);
                activity.sp.edit().putString("gcolors", o.toString()).apply(); } catch (Throwable ignored) {}
            activity.showTabsNow();
        }).show();
    }
    /**
     * Moves a stored colour from one group name to another, replacing any colour already under the
     * new name. Nothing changes when the old name has no colour.
     */
    void moveColour(String from, String to) {
        try { JSONObject o = new JSONObject(activity.sp.getString("gcolors", "{}"));
            if (o.has(from)) { o.put(to, o.get(from)); o.remove(from); activity.sp.edit().putString("gcolors", o.toString()).apply(); }
        } catch (Throwable ignored) {}
    }

    // ---- Empty states with actions ----
    View emptyAct(String message, String actionLabel, Runnable act) {
        // Stacks the activity's empty-state message above a rounded action button, and a failing
        // action is swallowed.
        LinearLayout wrap = new LinearLayout(activity); wrap.setOrientation(LinearLayout.VERTICAL); wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.addView(activity.empty(message), new LinearLayout.LayoutParams(-1, -2));
        TextView btn = activity.tv(actionLabel, 14.5f, 0xFFFFFFFF); btn.setGravity(Gravity.CENTER);
        btn.setPadding(activity.dp(22), activity.dp(11), activity.dp(22), activity.dp(11));
        btn.setBackground(activity.round(0xFFF5A300, 22));
        btn.setOnClickListener(v -> { try { act.run(); } catch (Throwable ignored) {} });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2); bp.bottomMargin = activity.dp(20); wrap.addView(btn, bp);
        return wrap;
    }

    // Dismisses every open page dialog; iterates over a copy since dismissing changes the stack.
    void closePages() {
        try {
            for (Object o : new ArrayList<Object>(activity.pageStack)) ((Dialog) o).dismiss();
        } catch (Throwable ignored) {}
    }

    // ---- Suggestions extra sources (tabs + downloads, capped) ----
    void extraSugg(LinearLayout body, String q) {
        // Adds at most two matching tabs and two matching downloads. q is compared with lowercased
        // text, so it has to be lowercase already for a match.
        try {
            int tabAdded = 0;
            for (int i = 0; i < activity.tabs.size() && tabAdded < 2; i++) {
                MainActivity.Tab t = activity.tabs.get(i);
                if (t.incognito || t == activity.tab() || t.url == null || t.url.isEmpty()) continue;
                String ti = t.title == null ? "" : t.title;
                if (ti.toLowerCase().contains(q) || t.url.toLowerCase().contains(q)) {
                    tabAdded++; final MainActivity.Tab ft = t;
                    activity.sRowAct(body, "tabs", "Open tab · " + (ti.isEmpty() ? activity.hostOf(t.url) : ti),
                            () -> { int idx = activity.tabs.indexOf(ft); if (idx >= 0) activity.showTab(idx); });
                }
            }
            int dlAdded = 0;
            for (DlCore.Item it : DlEngine.get(activity).items) {
                if (dlAdded >= 2) break;
                // Private downloads are never offered as suggestions.
                if (!it.priv && it.name != null && it.name.toLowerCase().contains(q)) {
                    dlAdded++;
                    activity.sRowAct(body, "download", "Download · " + it.name, () -> activity.showDownloads());
                }
            }
        } catch (Throwable ignored) {}
    }
}
