/*
 * Provides normal-mode tools through MainActivity: a history browser that filters the stored
 * "history" array by a chosen time range, a tab finder that matches a typed or spoken phrase
 * against open tab titles and URLs, a snapshot of open web tabs saved as a named workspace, and a
 * settings page for the knowledge index. timeMachine and knowledge hand off to TimelineCenter and
 * KnowledgeSearchUi. The dialog methods build their pages with the activity's mbody and mpage
 * helpers, and they stop at unavailableFeature while the private world is active. Stored lists are
 * read with activity.arr and written back whole with activity.save under fixed keys.
 */
package com.privonex.ucturbo;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tools: Time Machine, tab switching, workspaces and the knowledge index. */
public class Tools16 {
    /**
     * Owning activity; the stored arrays, shared preferences and UI builders used here are all
     * reached through it.
     */
    final MainActivity activity;
    Tools16(MainActivity a) { activity = a; }

/**
 * Returns local midnight of the day that contains time, using the default Calendar; a 15:42
 * timestamp maps to 00:00:00.000 of the same day. Calling it with start - 1 gives the previous
 * day's midnight.
 */
long dayStart(long time) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
/**
 * Opens the timeline screen, passing kind and param through unchanged.
 */
void timeMachine(int kind, long param) { TimelineCenter.show(activity, kind, param); }

    /**
     * initialRange indexes labels (0 today through 4 all, 5 a picked date); initialDay is a
     * local-midnight timestamp, read only when the range is 5.
     */
    void timeMachineLegacy(int initialRange, long initialDay) {
        if (activity.privateWorldActive) { activity.unavailableFeature("Normal saved activity", "Return to Normal Mode to use this normal-world tool."); return; }
        // Single-element arrays let the lambdas below change the range and day after they are
        // created, because captured locals must be effectively final.
        final int[] range = {initialRange};
        final long[] pickedDay = {initialDay};
        LinearLayout body = activity.mbody();
        Dialog d = activity.mpage("Time Machine", body);
        body.addView(activity.tv("Pages you visited, from your history. Incognito pages are never saved here.", 13, activity.cSub()));
        final String[] labels = {"Today", "Yesterday", "This week", "This month", "All", "Pick a date"};
        final LinearLayout results = new LinearLayout(activity); results.setOrientation(LinearLayout.VERTICAL);
        TextView rangeLab = activity.tv("", 14.5f, 0xFF2F7BFF); rangeLab.setPadding(0, activity.dp(12), 0, activity.dp(8));
        // Held in an array so the empty-state "Show all" action inside the lambda can run the same
        // lambda again.
        final Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            results.removeAllViews();
            // end starts at Long.MAX_VALUE, so every range except yesterday and a picked date has
            // no upper bound.
            long start = dayStart(System.currentTimeMillis()), end = Long.MAX_VALUE;
            switch (range[0]) {
                case 0: break; // today
                // Yesterday ends at today's midnight and starts at the previous local midnight.
                case 1: end = start; start = dayStart(start - 1); break;
                // "This week" and "This month" step back a fixed 7 or 30 days of 24 hours from
                // today's midnight, not to calendar week or month boundaries.
                case 2: start -= 7L * 24 * 60 * 60 * 1000; break;
                case 3: start -= 30L * 24 * 60 * 60 * 1000; break;
                // A picked day covers exactly 24 hours from its stored midnight.
                case 5: start = pickedDay[0]; end = pickedDay[0] + 24L * 60 * 60 * 1000; break;
                default: start = 0; break; // all
            }
            rangeLab.setText(UiText.t("Showing: ") + (range[0] == 5 ? DateFormat.getDateInstance().format(new Date(pickedDay[0])) : labels[range[0]]) + UiText.t("  (tap to change)"));
            JSONArray h = activity.arr("history");
            DateFormat fDate = DateFormat.getDateInstance(DateFormat.MEDIUM), fTime = DateFormat.getTimeInstance(DateFormat.SHORT);
            String lastDay = ""; int shown = 0;
            // Walks history from its last entry backwards and stops once 300 rows have been added;
            // skipped entries do not count toward that limit.
            for (int i = h.length() - 1; i >= 0 && shown < 300; i--) {
                JSONObject x = h.optJSONObject(i);
                if (x == null) continue;
                long t = x.optLong("t", 0);
                // Start is inclusive and end exclusive, so a visit at exactly today's midnight
                // falls in Today, not Yesterday.
                if (t < start || t >= end) continue;
                String url = x.optString("url"); if (url.isEmpty()) continue;
                String day = fDate.format(new Date(t));
                // A divider is added whenever the day differs from the previous shown row, so a
                // day that reappears later in stored order gets a second divider.
                if (!day.equals(lastDay)) { // date divider as you scroll
                    TextView dv = activity.tv(day, 12.5f, activity.cSub());
                    dv.setPadding(0, activity.dp(14), 0, activity.dp(4)); results.addView(dv);
                    lastDay = day;
                }
                String title = x.optString("title");
                LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(0, activity.dp(8), 0, activity.dp(8));
                // An untitled page shows its URL's host in place of a title.
                TextView ti = activity.tv(title.isEmpty() ? activity.hostOf(url) : title, 14.5f, activity.cText());
                ti.setSingleLine(true); ti.setEllipsize(android.text.TextUtils.TruncateAt.END); row.addView(ti);
                TextView sub = activity.tv(activity.hostOf(url) + "  " + HindiTime443.clock(fTime, t), 12, activity.cSub());
                sub.setSingleLine(true); row.addView(sub);
                activity.rip(row);
                // Closes the page before opening the URL in a new tab.
                row.setOnClickListener(v -> { d.dismiss(); activity.openInNewTab(url, false); });
                results.addView(row); shown++;
            }
            // The empty state's "Show all" sets range 4, which reaches the default branch with
            // start 0, then refills the list.
            if (shown == 0) results.addView(activity.t15().emptyAct("Nothing in your history for this period.", "Show all", () -> { range[0] = 4; fill[0].run(); }));
        };
        // Tapping the label lists the six ranges; choice 5 opens a date picker, and any other
        // choice is applied and refilled at once.
        rangeLab.setOnClickListener(v -> activity.ab().setItems(UiText.t(labels), (dd, w) -> {
            if (w == 5) { // themed calendar day-picker popup
                Calendar cal = Calendar.getInstance();
                DatePickerDialog dp = activity.themedDatePicker((view, y, m, dDay) -> {
                    // Calendar.set does not clear milliseconds left by getInstance, so they are
                    // zeroed separately to reach an exact midnight.
                    Calendar s = Calendar.getInstance(); s.set(y, m, dDay, 0, 0, 0); s.set(Calendar.MILLISECOND, 0);
                    pickedDay[0] = s.getTimeInMillis(); range[0] = 5; fill[0].run();
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                PopupGlass.attach(dp); dp.show();
            } else { range[0] = w; fill[0].run(); }
        }).show());
        // fill runs once before the dialog is shown, so the page opens with results already
        // listed.
        body.addView(rangeLab); body.addView(results); fill[0].run();
        d.show();
    }

    /**
     * Strips a leading "switch to", "go to" or "jump to", an optional "the" and "tab", and any
     * standalone word "tab". It then shows the first non-incognito tab, in tab order, whose title
     * or URL contains the remaining text; "Go to the weather tab" becomes "weather". Returns false
     * when nothing is left or no tab matches.
     */
    boolean switchTab(String intent) {
        String q = intent.toLowerCase(java.util.Locale.ROOT).replaceAll("^(switch to|go to|jump to)( the)?( tab)?\\s*", "").replaceAll("\\btab\\b", "").trim();
        if (q.isEmpty()) return false;
        for (int i = 0; i < activity.tabs.size(); i++) {
            MainActivity.Tab tb = activity.tabs.get(i);
            if (tb.incognito) continue;
            String hay = ((tb.title == null ? "" : tb.title) + " " + (tb.url == null ? "" : tb.url)).toLowerCase(java.util.Locale.ROOT);
            if (hay.contains(q)) { activity.showTab(i); return true; }
        }
        return false;
    }

    /**
     * Appends a named list of the non-incognito tabs whose URL starts with "http", preferring the
     * WebView's current URL over the stored one. Returns false in the private world, for an empty
     * or null name (the exception is caught), when no tab qualifies, or on any other exception. A
     * repeated name adds a second entry and does not replace the first.
     */
    boolean saveWorkspace(String name) { // snapshot current open web tabs
        if (activity.privateWorldActive) return false;
        try {
            if (name.isEmpty()) return false;
            JSONArray tabs = new JSONArray();
            for (MainActivity.Tab t : activity.tabs) {
                if (t.incognito) continue; // private tabs are never saved
                String u = t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url;
                // The "http" prefix admits both http and https and leaves out other schemes.
                if (u != null && u.startsWith("http")) tabs.put(new JSONObject().put("url", u).put("title", t.title == null ? "" : t.title));
            }
            if (tabs.length() == 0) return false;
            JSONArray all = activity.arr("workspaces");
            all.put(new JSONObject().put("name", name).put("tabs", tabs));
            activity.save("workspaces", all); return true;
        } catch (Exception ignored) { }
        return false;
    }

    // ===== Knowledge index: settings, clear, and the usage statement =====
void knowledge() { KnowledgeSearchUi.show(activity); }

    /**
     * The switches write kIndexOn and the per-type kEx_ flags straight to shared preferences as
     * they change; the page has no separate save step.
     */
    void knowledgeLegacy() {
        if (activity.privateWorldActive) { activity.unavailableFeature("Normal saved activity", "Return to Normal Mode to use this normal-world tool."); return; }
        LinearLayout b = activity.mbody(); Dialog d = activity.mpage("Knowledge index", b);
        b.addView(activity.tv("Your searchable knowledge is built on this phone from your tabs, history, bookmarks, notes, workspaces, research, watched pages and finished downloads. Nothing leaves the device. Incognito and private downloads are never included.", 13, activity.cSub()));
        b.addView(activity.mtog("Knowledge indexing", "Off: DO and search return no saved items", activity.sp.getBoolean("kIndexOn", true), (s,c)->activity.sp.edit().putBoolean("kIndexOn", c).apply()));
        b.addView(activity.msec("Include in index"));
        // Each type's switch shows the inverse of its kEx_ flag: on means not excluded, and a
        // missing flag counts as included.
        for (String t : Index.TYPES) b.addView(activity.mtog(t, null, !activity.sp.getBoolean("kEx_" + t, false), (s,c)->activity.sp.edit().putBoolean("kEx_" + t, !c).apply()));
        // After confirmation "history" is replaced with an empty array; other stored lists are
        // left alone.
        b.addView(activity.mrow("Clear browsing history", "Removes the history list (also empties Time Machine)", ()->activity.ab().setTitle(UiText.t("Clear history?")).setMessage(UiText.t("This deletes your saved history. Bookmarks, notes and downloads stay.")).setPositiveButton(UiText.t("Clear"),(x,y)->{activity.save("history",new JSONArray());RabexToast.show(activity,"History cleared",0);}).setNegativeButton(UiText.t("Cancel"), null).show()));
        d.show();
    }

}
