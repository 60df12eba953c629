/*
 * Builds a "Time Machine" dialog that lists indexed records filtered by period, type and exact
 * host, plus a browser for saved session snapshots that can reopen chosen URLs as new tabs. show
 * keeps filter state in single-element arrays and reruns one shared refresh Runnable, which
 * rebuilds the Index, sorts it newest first and adds up to 300 rows. sessions lists SessionStore
 * snapshots and hands the chosen one to inspect, which keeps only entries passing safe and offers
 * a restore preview or a URL-set comparison. Entry points and callbacks recheck normal(a) first,
 * so they do nothing while private, incognito, lock or motion pause is active.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class TimelineCenter {
    /** True only outside private world, incognito tabs, the lock screen and motion pause. */
    static boolean normal(MainActivity a) {
        return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused;
    }

    /**
     * initialPeriod must be 0..5, because refresh uses it to index the labels array; initialDate
     * only shapes the range when the period is 5.
     */
    static void show(MainActivity a, int initialPeriod, long initialDate) {
        if (!normal(a)) return;
        LinearLayout body = a.mbody();
        Dialog d = a.mpage("Time Machine", body);
        body.addView(a.tv("Actual normal saved records only, honoring Knowledge pause/type exclusions. Dates mean recorded timestamp, not complete activity history. Unknown dates excluded by date filters. Week starts Monday. No incognito/Vault, no reconstructed sessions. Saved snapshots are only those already in Workspaces.", 12, a.cSub()));
        EditText domain = a.searchBox("Exact domain filter (optional)");
        body.addView(domain);

        // Single-element arrays let the lambdas below change filter state while the captured
        // references stay effectively final.
        final String[] type = {"All"};
        final int[] period = {initialPeriod};
        final long[] chosen = {initialDate};
        TextView status = a.tv("", 12, a.cSub());
        body.addView(status);
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        // Held in an array so the Period, Type and Apply rows can share the same Runnable, which
        // is assigned only after it is declared.
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            if (!normal(a)) return;
            list.removeAllViews();
            // bounds is a half-open [start, end) pair in epoch milliseconds for the active period,
            // worked out in the device's default time zone.
            long[] bounds = TimelineRange.range(period[0], System.currentTimeMillis(), chosen[0], TimeZone.getDefault());
            String host = domain.getText().toString().trim().toLowerCase(Locale.ROOT);
            // The Index is rebuilt on every refresh, so records saved while the dialog is open
            // appear on the next filter change.
            List<Index.Entry> entries = new Index(a).build();
            // Sorts by date descending, so undated entries (date <= 0) fall to the end.
            Collections.sort(entries, (x, y) -> Long.compare(y.date, x.date));
            int shown = 0;
            for (Index.Entry e : entries) {
                // The cap counts only rows actually added; entries skipped by the filters below do
                // not use it up.
                if (shown >= 300) break;
                if (!type[0].equals("All") && !e.type.equals(type[0])) continue;
                // Period 4 is "All incl unknown dates"; every other period drops undated entries
                if (e.date <= 0 && period[0] != 4) continue;
                // The end bound is exclusive: an entry stamped exactly at bounds[1] belongs to the
                // next period.
                if (e.date > 0 && (e.date < bounds[0] || e.date >= bounds[1])) continue;
                if (!host.isEmpty() && !host.equals(a.hostOf(e.url).toLowerCase(Locale.ROOT))) continue;
                // Formatted in the default time zone, which matches the zone used for the bounds.
                String actualRecordDate = e.date <= 0 ? "Date unavailable" :
                    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(e.date));
                list.addView(a.mrow(e.type + ": " + (e.title.isEmpty() ? e.url : e.title) + "\n" + actualRecordDate,
                    "Inspect/reopen existing record", () -> {
                        if (!normal(a)) return;
                        PlainPopupCard card = new PlainPopupCard(a, e.type, a.ab());
                        card.row("file", "Title", e.title)
                            .row("link", "URL", PlainPopupCard.shortValue(e.url, 100))
                            .row("archive", UiText.t("Source collection"), e.source)
                            .note("Only recorded fields available, not an archived page/session.");
                        if (e.url.length() > 100) card.more("Full URL", c -> c.row("link", "URL", e.url));
                        card.builder.setPositiveButton(UiText.t("Open existing item"), (x, y) -> {
                            // Rechecks normal because the mode may have changed while the card was
                            // open; the dialog is dismissed before the record opens.
                            if (normal(a) && e.open != null) { d.dismiss(); e.open.run(); }
                        }).setNegativeButton(UiText.t("Close"), null);
                        card.show();
                    }));
                shown++;
            }
            String[] labels = {UiText.t("Today"), UiText.t("Yesterday"), UiText.t("This week (Monday)"), UiText.t("This month"),
                UiText.t("All incl unknown dates"), UiText.t("Selected date")};
            // labels are indexed by period[0], in the same order as the picker items, so the
            // period must stay within 0..5.
            status.setText(labels[period[0]] + " | " + type[0] + UiText.t(" | displayed ") + shown + UiText.t(" (max300)"));
        };
        body.addView(a.mrow("Period", "Calendar day/week/month", () -> a.ab().setItems(UiText.t(new String[]{"Today", "Yesterday", "This week", "This month", "All", "Pick date"}), (x, y) -> {
            // Item 5 is "Pick date". clear() zeroes the time fields, so chosen becomes local
            // midnight of the picked day.
            if (y == 5) {
                Calendar now = Calendar.getInstance();
                a.themedDatePicker((picker, year, month, day) -> {
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(year, month, day);
                    chosen[0] = c.getTimeInMillis();
                    period[0] = 5;
                    refresh[0].run();
                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
            } else {
                // Items 0..4 map directly onto the period indices used by labels and
                // TimelineRange.
                period[0] = y;
                refresh[0].run();
            }
        }).show()));
        body.addView(a.mrow("Type", "Tabs, workspace, download, note, research, mission and history", () -> {
            // "All" is prepended, so y indexes options directly; the "All" string is the sentinel
            // that refresh checks to skip type filtering.
            String[] options = new String[Index.TYPES.length + 1];
            options[0] = "All";
            System.arraycopy(Index.TYPES, 0, options, 1, Index.TYPES.length);
            a.ab().setItems(UiText.t(options), (x, y) -> { type[0] = options[y]; refresh[0].run(); }).show();
        }));
        // The domain filter applies only when this row is tapped or another filter changes; typing
        // alone does not refresh the list.
        body.addView(a.mrow("Apply domain filter", null, refresh[0]));
        body.addView(a.mrow("Saved session inspect / selected restore", "Existing Workspaces snapshots only; additive, never replaces open tabs", () -> sessions(a)));
        body.addView(list);
        d.show();
        // The first fill runs after the dialog is shown, using the initial period and date.
        refresh[0].run();
    }

    static void sessions(MainActivity a) {
        if (!normal(a)) return;
        ArrayList<JSONObject> sessions = SessionStore.list(a.sp);
        // With no snapshots, a toast is shown instead of an empty picker.
        if (sessions.isEmpty()) { RabexToast.show(a, "No saved session snapshots; cannot invent past state", Toast.LENGTH_SHORT); return; }
        String[] names = new String[sessions.size()];
        for (int i = 0; i < names.length; i++) names[i] = sessions.get(i).optString("name");
        a.ab().setTitle(UiText.t("Actual saved session snapshots")).setItems(UiText.t(names), (x, y) -> inspect(a, sessions.get(y))).show();
    }

    /**
     * Rejects null, any of the four privacy flags, and any URL that ExternalUrl.valid maps to an
     * empty string.
     */
    static boolean safe(JSONObject o) {
        return o != null && !o.optBoolean("incognito") && !o.optBoolean("privateWorld") && !o.optBoolean("private") && !o.optBoolean("priv") && !ExternalUrl.valid(o.optString("url")).isEmpty();
    }

    static void inspect(MainActivity a, JSONObject session) {
        if (!normal(a)) return;
        JSONArray arr = session.optJSONArray("tabs");
        // A snapshot without a "tabs" array returns silently and shows no dialog.
        if (arr == null) return;
        ArrayList<JSONObject> restorable = new ArrayList<>();
        // At most 200 entries are offered; skipped unsafe entries do not count toward the cap.
        for (int i = 0; i < arr.length() && restorable.size() < 200; i++) {
            JSONObject o = arr.optJSONObject(i);
            if (safe(o)) restorable.add(o);
        }
        String[] items = new String[restorable.size()];
        for (int i = 0; i < items.length; i++) items[i] = restorable.get(i).optString("title") + "\n" + restorable.get(i).optString("url");
        // selected, items and restorable share indices, so selected[i] refers to
        // restorable.get(i).
        boolean[] selected = new boolean[items.length];
        a.ab().setTitle(session.optString("name") + UiText.t(" (select normal URLs)"))
            .setMultiChoiceItems(UiText.t(items), selected, (x, y, checked) -> selected[y] = checked)
            .setPositiveButton(UiText.t("Preview additive restore"), (x, y) -> {
                if (!normal(a)) return;
                ArrayList<String> urls = new ArrayList<>();
                for (int i = 0; i < selected.length; i++) if (selected[i]) urls.add(restorable.get(i).optString("url"));
                // With nothing ticked, the dialog closes without a preview.
                if (urls.isEmpty()) return;
                String preview = TextUtils.join("\n", urls);
                PlainPopupCard.present(a, a.ab(), UiText.t("Open ") + urls.size() + UiText.t(" selected normal URLs?"),
                    UiText.t("Adds new tabs, does not replace current tabs, does not restore cookies/page bodies or historical state.\n") + preview)
                    .setPositiveButton(UiText.t("Open selected"), (c, z) -> { if (normal(a)) for (String u : urls) if (!ExternalUrl.valid(u).isEmpty()) a.openInNewTab(u, false); })
                    .setNegativeButton(UiText.t("Cancel"), null).show();
            })
            .setNeutralButton(UiText.t("Compare URLs with current"), (x, y) -> {
                if (!normal(a)) return;
                // LinkedHashSet drops duplicate URLs but keeps the saved order for display.
                Set<String> saved = new LinkedHashSet<>();
                Set<String> current = new LinkedHashSet<>();
                for (JSONObject o : restorable) saved.add(o.optString("url"));
                // Current tabs are filtered like safe does: no incognito tabs and no URLs that
                // fail validation.
                for (MainActivity.Tab t : a.tabs) if (!t.incognito && !ExternalUrl.valid(t.url).isEmpty()) current.add(t.url);
                Set<String> onlySaved = new LinkedHashSet<>(saved);
                onlySaved.removeAll(current);
                Set<String> onlyCurrent = new LinkedHashSet<>(current);
                onlyCurrent.removeAll(saved);
                PlainPopupCard card = new PlainPopupCard(a, "Actual URL-set comparison", a.ab());
                // Prefers "updated" and falls back to "t"; if "updated" is missing and "t" is 0,
                // it shows "Unavailable".
                card.row("clock", "Saved timestamp", session.optLong("updated", session.optLong("t")) == 0 ? "Unavailable" : new Date(session.optLong("updated", session.optLong("t"))).toString())
                    .row("link", UiText.t("Saved-only URLs"), TextUtils.join("\n", onlySaved))
                    .row("tabsq", UiText.t("Current-only URLs"), TextUtils.join("\n", onlyCurrent))
                    .note("No page-content/scroll/cookie/state comparison available.");
                card.builder.setPositiveButton(UiText.t("Close"), null);
                card.show();
            })
            .setNegativeButton(UiText.t("Close"), null).show();
    }
}
