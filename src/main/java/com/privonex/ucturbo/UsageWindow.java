/*
 * Shows a popup counting non-incognito, non-private history entries and completed downloads from
 * the start of a chosen period until now. period indexes labels as 0 today, 1 week and 2 month,
 * and any other value throws on the array access. Nothing is shown and nothing is exported unless
 * normal() holds, and the Period button reopens the popup through show with the chosen index.
 */
package com.privonex.ucturbo;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class UsageWindow {
  static boolean normal(MainActivity a) {
    return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused;
  }

  static void show(MainActivity a, int period) {
    if (!normal(a)) return;
    long now = System.currentTimeMillis();
    // InsightsPeriod.start computes the start of the period in the device's default time zone.
    long start = InsightsPeriod.start(period, now, TimeZone.getDefault());
    int history = 0, downloads = 0;
    JSONArray h = a.arr("history");
    for (int i = 0; i < h.length(); i++) {
      JSONObject e = h.optJSONObject(i);
      // A missing "t" reads as 0, so for any positive start such entries fall outside the window
      // and are skipped.
      if (e != null && !e.optBoolean("incognito") && !e.optBoolean("private")
          && e.optLong("t") >= start && e.optLong("t") <= now) history++;
    }
    for (DlCore.Item d : DlEngine.get(a).all())
      if (!d.priv && d.status == 3 && d.completedAt >= start && d.completedAt <= now)
        downloads++;
    String labels[] = {"Today", "This week (Monday)", "This month"};
    // Builds the plain export text here, while the card below shows the same facts as separate
    // rows.
    String text = labels[period] + "\nFrom " + new Date(start)
        + "\nNormal history records: " + history
        + "\nNormal completed downloads: " + downloads
        + "\nHistory may be disabled, cleared or deduplicated: record counts are not exact visits. No private/Vault/media content read."
        + "\nPeriod ads/tracker/time/playback/network/storage totals unavailable in existing schema; not invented. All-time normal counters remain separate. No cloud analytics.";
    PlainPopupCard c = new PlainPopupCard(a, "Recorded usage window", a.ab());
    c.row("clock", "Period", labels[period] + UiText.t("\nFrom ") + new Date(start))
        .row("file", UiText.t("Normal history records"), String.valueOf(history))
        .row("download", UiText.t("Normal completed downloads"), String.valueOf(downloads))
        .note("History may be disabled, cleared or deduplicated: record counts are not exact visits. No private/Vault/media content read.\nPeriod ads/tracker/time/playback/network/storage totals unavailable in existing schema; not invented. All-time normal counters remain separate. No cloud analytics.");
    c.builder.setPositiveButton(UiText.t("Close"), null)
        .setNeutralButton(UiText.t("Export text chooser"), (d, w) -> {
          // normal is checked again at click time because the browser state can change while the
          // dialog is open.
          if (normal(a)) a.shareText("Recorded usage", text);
        })
        .setNegativeButton(UiText.t("Period"), (d, w) -> a.ab().setItems(
            UiText.t(new String[]{"Today", "This week", "This month"}),
            (dd, i) -> show(a, i)).show());
    c.show();
  }
}
