/*
 * Builds a searchable dialog over the app's normal records, filtered by keyword, exact host, file
 * type, record type and a start date. show() assembles the page and wires every control to one
 * shared refresh action, and the current type and date filters live in one-element arrays that the
 * lambdas can change. Each run of refresher() rebuilds the record list from Index and redraws the
 * matches. reindexAll() repopulates the KnowledgeDb cache from history and bookmarks. All three
 * entry points do nothing while normal() is false.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class KnowledgeSearchUi {
    /**
     * True only when private world, an incognito tab, the lock screen and motion pause are all
     * off; show, refresh, row clicks and reindexing all check it.
     */
    static boolean normal(MainActivity activity) {
        return !activity.privateWorldActive && !activity.tab().incognito && !activity.lockShowing && !activity.motionPaused;
    }

    static void show(MainActivity a) {
        if (!normal(a)) return;
        LinearLayout b = a.mbody(); Dialog d = a.mpage("Knowledge Search", b, 10);
        b.addView(a.tv("Searches only your normal data on this phone. Private, incognito and Vault items are never searched.", 12, a.cSub()));
        EditText q = a.searchBox("Keyword"), dom = a.searchBox("Domain (exact host, optional)"), file = a.searchBox("File type (pdf, video/, optional)");
        b.addView(q); b.addView(dom); b.addView(file);
        // Single-element arrays hold the chosen type ("All" means no type filter) and the
        // since-time in milliseconds (0 means no date filter), so the listener lambdas below can
        // replace them.
        String[] typeF = {"All"};
        long[] sinceF = {0};
        TextView stats = a.tv("", 12, a.cSub());
        b.addView(stats);
        LinearLayout output = new LinearLayout(a); output.setOrientation(LinearLayout.VERTICAL);
        Runnable[] refresh = new Runnable[1];
        refresh[0] = refresher(a, d, output, q, dom, file, typeF, sinceF, stats);
        b.addView(a.mrow("Type filter", "Per-type exclusions also apply", () -> {
            // The choices are "All" followed by Index.TYPES in order, so picking index 0 resets
            // the filter and index i stores items[i].
            String[] items = new String[Index.TYPES.length + 1]; items[0] = "All"; System.arraycopy(Index.TYPES, 0, items, 1, Index.TYPES.length);
            a.ab().setTitle(UiText.t("Type")).setItems(UiText.t(items), (x, i) -> { typeF[0] = items[i]; refresh[0].run(); }).show();
        }));
        b.addView(a.mrow("Date filter", "All / since selected local date", () -> a.ab().setItems(UiText.t(new String[]{"All dates", "Since date"}), (x, i) -> {
            if (i == 0) { sinceF[0] = 0; refresh[0].run(); return; }
            java.util.Calendar c = java.util.Calendar.getInstance();
            // clear() zeroes the time fields before set(), so the filter starts at local midnight
            // of the picked day; the month is zero-based, as Calendar supplies it.
            a.themedDatePicker((p, y, m, day) -> { java.util.Calendar x2 = java.util.Calendar.getInstance(); x2.clear(); x2.set(y, m, day); sinceF[0] = x2.getTimeInMillis(); refresh[0].run(); }, c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH)).show();
        }).show()));
        b.addView(a.mtog("Knowledge indexing/search", "Pause returns no saved results; does not delete originals", a.sp.getBoolean("kIndexOn", true), (x, on) -> { a.sp.edit().putBoolean("kIndexOn", on).apply(); refresh[0].run(); }));
        // The preference stores exclusion, the inverse of the switch: kEx_<type> true means
        // excluded, so the switch shows !stored and writes !on.
        for (String type : Index.TYPES) b.addView(a.mtog(UiText.t("Include ") + type, null, !a.sp.getBoolean("kEx_" + type, false), (x, on) -> { a.sp.edit().putBoolean("kEx_" + type, !on).apply(); refresh[0].run(); }));
        b.addView(a.mrow("Rebuild limited SQLite cache", "History/bookmarks only, honors exclusions/pause; live universal data needs no rebuild", () -> { KnowledgeSearchUi.reindexAll(a); refresh[0].run(); }));
        b.addView(a.mrow("Clear index cache", "Cache only, original history/bookmarks/files stay", () -> PlainPopupCard.present(a,a.ab(),"Clear rebuildable cache?","Only the history/bookmark search cache is cleared. Live source results remain available; pause/exclude types to hide them.").setPositiveButton(UiText.t("Clear cache"), (x, i) -> { KnowledgeDb.get(a).clearAll(); refresh[0].run(); }).setNegativeButton(UiText.t("Cancel"), null).show()));
        b.addView(output);
        android.text.TextWatcher watch = new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c2) {}
            public void onTextChanged(CharSequence s, int a, int b, int c2) { refresh[0].run(); }
            public void afterTextChanged(android.text.Editable s) {}
        };
        q.addTextChangedListener(watch); dom.addTextChangedListener(watch); file.addTextChangedListener(watch);
        // The dialog must be showing before the first refresh, because refresher returns early
        // while it is hidden.
        d.show(); refresh[0].run();
    }

    /** Builds the action that re-runs the search and redraws up to 60 matching records. */
    static Runnable refresher(MainActivity a, Dialog d, LinearLayout output, EditText q, EditText dom, EditText file, String[] typeF, long[] sinceF, TextView stats) {
        return () -> {
            // Re-checked on every run because the text watchers and filter listeners can fire
            // after privacy state has changed.
            if (!normal(a) || !d.isShowing()) return;
            output.removeAllViews();
            // The whole record list is rebuilt on each run, and its size is what the stats line
            // reports as visible records.
            java.util.List<Index.Entry> records = new Index(a).build();
            String query = q.getText().toString().toLowerCase(Locale.ROOT).trim(); int n = 0; String domain = dom.getText().toString().trim().toLowerCase(Locale.ROOT); String ft = file.getText().toString().toLowerCase(Locale.ROOT).trim();
            for (Index.Entry e : records) {
                // At most 60 rows are drawn; scanning stops there, so later matches are never
                // counted.
                if (n >= 60) break;
                // A record is skipped when the type differs, when a date filter is set and the
                // date is unknown or earlier, when the host is not exactly the domain, or when the
                // file type is in neither the mime nor the title or URL as ".type". For example,
                // "pdf" matches mime "application/pdf" or a URL containing ".pdf", and "video/"
                // matches mime "video/mp4".
                if ((!typeF[0].equals("All") && !typeF[0].equals(e.type)) || (sinceF[0] > 0 && (e.date <= 0 || e.date < sinceF[0])) || (!domain.isEmpty() && !domain.equals(a.hostOf(e.url).toLowerCase(Locale.ROOT))) || (!ft.isEmpty() && !e.mime.toLowerCase(Locale.ROOT).contains(ft) && !(e.title + " " + e.url).toLowerCase(Locale.ROOT).contains("." + ft))) continue;
                // Every whitespace-separated word must occur in hay(): "red car" needs both "red"
                // and "car". An empty query splits to one empty part, which is skipped, so every
                // record passes.
                boolean ok = true; for (String part : query.split("\\s+")) if (!part.isEmpty() && !e.hay().contains(part)) ok = false;
                if (!ok) continue;
                String date = e.date > 0 ? "\n" + new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date(e.date)) : "\nDate unavailable";
                KnowledgeSearchUi.bodyRow(a, output, e.type + ": " + (e.title.isEmpty() ? e.url : e.title) + date, () -> {
                    // Privacy state is checked again at click time; the dialog is dismissed before
                    // the record's open action runs.
                    if (!normal(a) || e.open == null) return;
                    d.dismiss(); e.open.run();
                });
                n++;
            }
            stats.setText(UiText.t("Normal-only | ") + typeF[0] + " | " + n + " displayed (max60); " + records.size() + UiText.t(" visible records") + (a.sp.getBoolean("kIndexOn", true) ? "" : UiText.t(" | PAUSED")));
            if (n == 0) output.addView(a.tv("No matching records in this coverage. Unknown dates do not match date filters.", 13, a.cSub()));
        };
    }

    static void bodyRow(MainActivity a, LinearLayout b, String label, Runnable action){ b.addView(a.mrow(label,null,action)); }

    /** Rebuilds the history/bookmark search cache, honoring the pause switch and per-type exclusions. */
    static void reindexAll(MainActivity a) {
        // While paused it returns before clearing, so the existing cache is left as it is.
        if (!normal(a) || !a.sp.getBoolean("kIndexOn",true)) return;
        KnowledgeDb db = KnowledgeDb.get(a);
        // Only history and bookmarks are cached; the cache is cleared and rebuilt.
        db.clearAll();
        // Each row gives the source array name, the type passed to db.index, and the type name
        // used in the kEx_ exclusion key.
        String[][] src = {{"history","history","History"},{"bookmarks","bookmark","Bookmark"}};
        // Entries that are not JSON objects are skipped; a missing title or url becomes an empty
        // string and a missing time becomes 0, and the mime argument is always empty.
        for(String[] k:src) if(!a.sp.getBoolean("kEx_"+k[2],false)){ JSONArray x=a.arr(k[0]); for(int i=0;i<x.length();i++){ JSONObject o=x.optJSONObject(i); if(o!=null) db.index(k[1], o.optString("title"), o.optString("url"), "", o.optLong("t")); } }
        db.clearNeedsReindex();
    }
}
