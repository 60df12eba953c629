/*
 * Builds the notification center page from the stored event feed each time it is opened. The
 * entries are read once, then walked once per kind in a fixed order, so rows keep their
 * newest-first order within each section. Row actions that change the feed or a site's setting
 * close the dialog and call show() again, which rebuilds the page from fresh data and re-checks
 * the private mode guard.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notification center panel. Entries are grouped by kind; download rows
 * open the downloads hub and site rows offer the per-site choices.
 */
final class EventLogSheet {
    final MainActivity a;
    EventLogSheet(MainActivity a) { this.a = a; }

    void show() {
        if (a.privateWorldActive) { a.unavailableFeature("Notification center", "Return to Normal Mode to view the notification center."); return; }
        render();
    }

    void render() {
        LinearLayout root = a.mbody();
        // One-element holder so the click lambdas can reach the dialog; it is filled before any
        // row is built.
        Dialog[] self = new Dialog[1];
        self[0] = a.mpage("Notification center", root);
        JSONArray all = EventLog.list(a);
        if (all.length() == 0) {
            TextView empty = a.tv("Nothing here yet. Finished downloads, app updates and website permission choices show up here.", 13, a.cSub());
            empty.setPadding(a.dp(14), a.dp(18), a.dp(14), a.dp(6));
            root.addView(empty);
        } else {
            // Sections appear in this order, and entries whose kind is not one of these four are
            // never shown.
            for (String kind : new String[]{EventLog.UPDATE, EventLog.DOWNLOAD, EventLog.PERMISSION, EventLog.SITE}) {
                // The child count is remembered so a heading is added only when the first matching
                // entry turns up, which leaves empty kinds without a heading.
                int header = root.getChildCount();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject e = all.optJSONObject(i);
                    if (e == null || !kind.equals(e.optString("k"))) continue;
                    if (root.getChildCount() == header) root.addView(a.msec(EventLog.kindLabel(kind)));
                    String when = rel(e.optLong("ts", 0));
                    String title = e.optString("t");
                    String detail = e.optString("d");
                    String sub = (detail.isEmpty() ? "" : detail + "  ·  ") + when;
                    // The timestamp also serves as the removal key, and EventLog.remove drops only
                    // the first entry carrying it.
                    long ts = e.optLong("ts", 0);
                    Runnable click = null;
                    if (EventLog.DOWNLOAD.equals(kind)) {
                        click = () -> {
                            self[0].dismiss();
                            a.showHub(0);
                        };
                    } else if (EventLog.SITE.equals(kind) && !detail.isEmpty()) {
                        click = () -> {
                            // The detail starts with the site; text after " - " tells what happened.
                            String info = detail.replaceFirst(" - .*", "").replaceFirst("^https?://", "");
                            String host = info.endsWith(":443") || info.endsWith(":80")
                                    ? info.substring(0, info.lastIndexOf(':')) : info;
                            String origin = detail.matches("https?://[^ ]*") ? detail : "https://" + host;
                            a.ab().setTitle(host).setItems(UiText.t(new String[]{"Open site", "Allow", "Block", "Ask every time", "Remove from this center"}),
                                    (d, which) -> {
                                        // Opening always uses https with the stripped host, even
                                        // when the entry was for an http site.
                                        if (which == 0) { self[0].dismiss(); a.newTab(false); a.openUrl("https://" + host); return; }
                                        // 1 = allow, 2 = block
                                        if (which == 1) a.siteNotify().store.set(origin, 1);
                                        else if (which == 2) a.siteNotify().store.set(origin, 2);
                                        else if (which == 3) a.siteNotify().store.clear(origin);
                                        else EventLog.remove(a, ts);
                                        self[0].dismiss();
                                        show();
                                    }).show();
                        };
                    }
                    root.addView(a.mrow(title, sub, click));
                }
            }
            // State the retention limit in the panel.
            TextView note = a.tv(UiText.t("Stored on this device only. Keeps the newest ") + EventLog.MAX + UiText.t(" events."), 11, a.cSub());
            note.setPadding(a.dp(14), a.dp(12), a.dp(14), 0);
            root.addView(note);
            Button clear = RabexFooter.action(a, "Clear all");
            // After clearing, the rebuilt page takes the empty-message branch.
            clear.setOnClickListener(v -> { EventLog.clear(a); self[0].dismiss(); show(); });
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
            clp.topMargin = a.dp(12);
            root.addView(clear, clp);
        }
        // Shown only after every row has been added.
        self[0].show();
    }

    /**
     * Example: 150000 ms ago gives "2 min ago". A timestamp in the future makes d negative, which
     * reads as "just now"; a missing timestamp of 0 falls through to a date.
     */
    static String rel(long ts) {
        long d = System.currentTimeMillis() - ts;
        if (d < 60_000) return UiText.t("just now");
        if (d < 3_600_000) return UiText.f("%s min ago", String.valueOf(d / 60_000));
        if (d < 86_400_000) return UiText.f("%s h ago", String.valueOf(d / 3_600_000));
        return HindiTime443.hi() ? HindiTime443.dateTime(ts) : new java.text.SimpleDateFormat("d MMM", Locale.US).format(new java.util.Date(ts));
    }
}
