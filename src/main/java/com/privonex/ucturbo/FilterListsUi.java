/*
 * Builds the full-screen advanced-blocking page inside a Dialog: a fixed hero with a back button,
 * then a scrolling pane of cards. Every switch writes its preference at once and then reapplies it
 * by re-enabling the shield, refreshing CSS, or rescheduling FilterListWorker. The master switch
 * and each list switch share one FlShow451, which can hold back a change, and a shared status
 * refresher that Fl453.poll also calls. The update row runs FilterListWorker.updateNow and
 * refreshes the usage and last-check lines when it reports back. The onClosed callback runs when
 * the dialog is dismissed.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Advanced blocking controls: the shield switch with its status line, the
 * Strong/Maximum level, the filter lists, and the update settings.
 */
final class FilterListsUi {
  private FilterListsUi() {}

  static void show(MainActivity a, Runnable onClosed) {
    SharedPreferences p = FilterLists.sp(a);
    Dialog dlg = a.regAlert(new Dialog(a, android.R.style.Theme_Material_NoActionBar));
    FeatureTheme.pages.put(dlg, 20); RabexMotion.page(dlg.getWindow());

    LinearLayout root = new LinearLayout(a);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(new RabexSurface(a.dark()));
    FrameLayout hero = new FrameLayout(a);
    hero.addView(new AdShieldHero(a, a.dark()), new FrameLayout.LayoutParams(-1, -1));
    IconView close = new IconView(a, "back", AdShieldHero.ink(a.dark()));
    close.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8));
    close.setContentDescription(UiText.t("Back"));
    close.setFocusable(true);
    close.setOnClickListener(v -> dlg.dismiss());
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(a.dp(44), a.dp(44), Gravity.TOP | Gravity.LEFT);
    // Puts the back button just below the status bar height, less 4 dp, and never above the top
    // edge.
    lp.topMargin = Math.max(0, FeatureTheme.sbh(a) - a.dp(4)); hero.addView(close, lp);
    root.addView(hero, new LinearLayout.LayoutParams(-1, a.dp(118)));

    ScrollView scroll = new ScrollView(a);
    LinearLayout pane = new LinearLayout(a);
    pane.setOrientation(LinearLayout.VERTICAL);
    pane.setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(24));
    pane.setBackground(AdShieldHero.pageSurface(a, a.dark()));
    scroll.addView(pane);

    TextView hd = a.tv("Filter lists", 20, a.cText());
    hd.setTypeface(Typeface.DEFAULT_BOLD); hd.setSingleLine(true); hd.setEllipsize(TextUtils.TruncateAt.END);
    hd.setPadding(a.dp(6), a.dp(4), 0, 0); pane.addView(hd);
    // Zero height with weight 1 lets the scroll view take all the space under the 118 dp hero.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    // Master opt-out for the whole built-in shield. Status line beneath.
    LinearLayout card = card(a, pane, UiText.t("Advanced ad blocking"));
    TextView status = a.tv("", 12.5f, a.cSub());
    Switch master = swRow(a, card, "Advanced ad blocking",
        "Filter lists block ads and trackers on every site. On by default (Strong).",
        p.getBoolean("advAdblock", true));
    // Created after the master switch exists, so the list rows below can share the same instance
    // with it.
    final FlShow451 flLock = FlShow451.of(a, p, master);
    card.addView(status);
    status.setPadding(0, a.dp(2), 0, a.dp(6));
    // Held in a one-element array so the master listener, the list rows, the update button and
    // Fl453.poll all run the same refresher.
    final Runnable[] refresh = { () -> {
      boolean on = p.getBoolean("advAdblock", true);
      String s = on ? Net450.shieldState(a.advancedShield.state()) : UiText.t("Off");
      // The timing suffix is shown only while the shield is on and lastLoadMs is above 0; for
      // example, 140 ms from cache gives the state text followed by " · loaded in 140 ms from
      // cache".
      status.setText(on && a.advancedShield.lastLoadMs > 0 ? s +
          (a.advancedShield.lastFromCache
              ? UiText.f(" \u00b7 loaded in %s ms from cache", String.valueOf(a.advancedShield.lastLoadMs))
              : UiText.f(" \u00b7 built in %s ms", String.valueOf(a.advancedShield.lastLoadMs))) : s);
    } };
    refresh[0].run();
    final FlShow451 flFlip = flLock;
    master.setOnCheckedChangeListener((b, on) -> {
      // When FlShow451 reports the switch as held, the flip is ignored and nothing is saved or
      // applied.
      if (flFlip.held(b)) return;
      p.edit().putBoolean("advAdblock", on).apply();
      // The shield runs only if the general adblock preference is also on; advAdblock alone is not
      // enough.
      a.advancedShield.enable(a, on && p.getBoolean("adblock", true));
      // ensure is called with update set, so turning the switch off cancels both jobs and turning
      // it on reschedules with the current constraints.
      a.genericCssRefreshAll(); FilterListWorker.ensure(a, true); refresh[0].run();
      Fl453.poll(a, refresh[0]); });

    // The one strictness choice. Default Strong; Maximum is opt-in.
    LinearLayout levelCard = card(a, pane, UiText.t("Blocking level"));
    TextView levelStatus = a.tv("", 12.5f, a.cSub());
    Switch strict = swRow(a, levelCard, "Maximum (opt-in)",
        "Also blocks ad paths served by the site itself. Strongest, but some sites may break.",
        p.getInt("advLevel", 0) == 1);
    levelCard.addView(levelStatus);
    levelStatus.setPadding(0, a.dp(2), 0, a.dp(6));
    final Runnable refreshLevel = () -> levelStatus.setText(UiText.t(p.getInt("advLevel", 0) == 1
        ? "Level: Maximum. If a site breaks, use \"Disable Shield for this site\" or switch back to Strong."
        : "Level: Strong (recommended). Blocks third-party ads and trackers; the site's own files are left alone."));
    refreshLevel.run();
    strict.setOnCheckedChangeListener((b, on) -> {
      // advLevel 1 means Maximum and 0 means Strong, matching the default of 0 read above.
      p.edit().putInt("advLevel", on ? 1 : 0).apply();
      a.advancedShield.maximum = on;
      refreshLevel.run();
    });

    LinearLayout lists = card(a, pane, UiText.t("Lists"));
    for (FilterLists.L fl : FilterLists.ALL) {
      FilterLists.Info info = FilterLists.info(a, fl);
      StringBuilder desc = new StringBuilder();
      // Counts use US grouping, so 48213 rules shows as "48,213 rules"; a zero count shows the
      // first-load note instead.
      desc.append(info.rules > 0
          ? UiText.f("%s rules", String.format(java.util.Locale.US, "%,d", info.rules))
          : UiText.t("Rule count after first load"))
        .append(" \u00b7 ")
        .append(info.source.equals("downloaded") ? UiText.t("updated ") + UiText.t(info.updated) : UiText.t(info.updated));
      if (!info.version.isEmpty()) desc.append("\n").append(UiText.t("Version ")).append(info.version);
      final FlShow451 flRow = flLock;
      // The switch is registered with FlShow451 before its listener is attached, and list returns
      // it so the listener can be chained on.
      flRow.list(fl, swRow(a, lists, fl.name,
          desc.toString(), FilterLists.enabled(p, fl))).setOnCheckedChangeListener((b, on) -> {
        if (flRow.held(b)) return;
        FilterLists.setEnabled(p, fl, on);
        flRow.paint();
        // The shield is re-enabled with the current master and adblock values so it picks up the
        // changed list set.
        a.advancedShield.enable(a, p.getBoolean("advAdblock", true) && p.getBoolean("adblock", true));
        Fl453.poll(a, refresh[0]);
      });
    }

    LinearLayout updates = card(a, pane, UiText.t("Updates"));
    Switch auto = swRow(a, updates, "Update automatically",
        "Checked every day, straight from each list's own website (no Rabex Browser server). An unchanged list costs almost no data.",
        FilterLists.auto(p));
    Switch wifi = swRow(a, updates, "Wi-Fi only",
        UiText.t("On: automatic updates run only on an unmetered network (normal Wi-Fi; a hotspot or metered Wi-Fi waits). Off: lists also update on mobile data, up to ")
          + FilterLists.capMb(p) + UiText.t(" MB a month, then they wait for Wi-Fi until next month."),
        FilterLists.wifiOnly(p));
    // Both settings reschedule with update set, so a new Wi-Fi choice replaces the periodic job's
    // network constraint.
    auto.setOnCheckedChangeListener((b, on) -> { p.edit().putBoolean("abl_auto", on).apply();
      FilterListWorker.ensure(a, true); });
    wifi.setOnCheckedChangeListener((b, on) -> { p.edit().putBoolean("abl_wifi_only", on).apply();
      FilterListWorker.ensure(a, true); });

    TextView used = a.tv(FilterLists.useLine(p), 12.5f, a.cSub());
    used.setPadding(0, a.dp(4), 0, 0);
    // Result of the last update check.
    TextView lastOk = a.tv(lastText(p), 12.5f, a.cSub());
    lastOk.setPadding(0, a.dp(4), 0, a.dp(4));
    LinearLayout upd = new LinearLayout(a);
    upd.setOrientation(LinearLayout.HORIZONTAL);
    upd.setGravity(Gravity.CENTER_VERTICAL);
    upd.setMinimumHeight(a.dp(46));
    upd.addView(new IconView(a, "reload", a.cText()).stroke(1.7f), new LinearLayout.LayoutParams(a.dp(20), a.dp(20)));
    TextView ul = a.tv("Update now", 14f, a.cText());
    ul.setPadding(a.dp(12), 0, 0, 0);
    upd.addView(ul, new LinearLayout.LayoutParams(0, -2, 1));
    upd.setFocusable(true);
    upd.setContentDescription(UiText.t("Update now"));
    upd.setOnClickListener(v -> {
      // The row is disabled while a check runs, so repeated taps cannot start a second update
      // thread.
      if (!upd.isEnabled()) return;
      upd.setEnabled(false); ul.setText(UiText.t("Checking lists\u2026"));
      // The callback is posted to a.ui, so these view changes run on the thread that owns the
      // handler.
      FilterListWorker.updateNow(a, a.ui, out -> {
        upd.setEnabled(true); ul.setText(UiText.t("Update now"));
        lastOk.setText(lastText(p));
        used.setText(FilterLists.useLine(p));
        // Example: 0 updated, 1 failed and 2 unchanged gives "Lists are up to date"; the failure
        // message appears only when nothing was unchanged.
        RabexToast.show(a, out.updated > 0
            ? UiText.f("%s list(s) updated", out.updated)
            : UiText.t(out.failed > 0 && out.unchanged == 0
                ? "Could not update, current lists kept" : "Lists are up to date"), 0);
        Fl453.poll(a, refresh[0]); });
    });
    updates.addView(upd);
    updates.addView(used);
    updates.addView(lastOk);

    TextView credit = a.tv("EasyList, EasyPrivacy and IndianList are made by the "
        + "EasyList authors (easylist.to) and used under GPLv3 / CC BY-SA 3.0, unmodified. "
        + "Downloads come only from their own websites. YouTube sites are never filtered by "
        + "these lists. Licences: Open-source licenses.", 11.5f, a.cSub());
    credit.setPadding(a.dp(6), a.dp(10), a.dp(6), 0);
    pane.addView(credit);

    dlg.setContentView(root);
    // onClosed may be null; it runs on every dismissal, whether from the back button or otherwise.
    dlg.setOnDismissListener(x -> { if (onClosed != null) onClosed.run(); }); dlg.show();
  }

  /** One status line describing the last filter list update check. */
  static String lastText(SharedPreferences p) {
    // A stored check time of 0 means no check has ever run, so the bundled-lists note is shown.
    if (p.getLong("abl_last_check", 0) == 0)
      return UiText.t("Last check: not yet. Bundled lists are used until then.");
    return UiText.t("Last check: ") + Net450.lastResult(p.getString("abl_last_result", ""));
  }

  private static LinearLayout card(MainActivity a, LinearLayout host, String label) {
    // Locale.US keeps the upper-case header free of locale-specific case rules, such as the
    // Turkish dotted i.
    TextView hd = a.tv(label.toUpperCase(java.util.Locale.US), 11, a.cSub());
    hd.setTypeface(Typeface.DEFAULT_BOLD); hd.setSingleLine(true);
    hd.setEllipsize(TextUtils.TruncateAt.END);
    hd.setPadding(a.dp(8), a.dp(14), 0, a.dp(6));
    host.addView(hd);
    LinearLayout card = new LinearLayout(a);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(a.dp(16), a.dp(6), a.dp(12), a.dp(6));
    a.cardify(card, a.dp(22));
    host.addView(card, new LinearLayout.LayoutParams(-1, -2));
    return card;
  }

  /**
   * Returns only the switch; callers attach their listener after setChecked, so the initial value
   * never fires a listener or writes a preference.
   */
  private static Switch swRow(MainActivity a, LinearLayout card, String title, String sub, boolean on) {
    LinearLayout row = new LinearLayout(a);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(a.dp(52));
    row.setPadding(0, a.dp(6), 0, a.dp(6));
    LinearLayout texts = new LinearLayout(a);
    texts.setOrientation(LinearLayout.VERTICAL);
    TextView ht = a.tv(title, 14f, a.cText());
    ht.setSingleLine(true); ht.setEllipsize(TextUtils.TruncateAt.END);
    texts.addView(ht);
    // A null or empty subtitle adds no second line, so the row keeps only its title.
    if (sub != null && !sub.isEmpty()) {
      TextView sb = a.tv(sub, 12f, a.cSub());
      sb.setPadding(0, a.dp(2), a.dp(8), 0);
      texts.addView(sb);
    }
    row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
    Switch sw = new RabexSwitch(a);
    sw.setChecked(on);
    int accent = FeatureTheme.readableAccent(a, 20);
    int off = a.dark() ? 0xFF20374D : 0xFFDCE8FA;
    sw.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
    // The first matching state wins: checked gets the accent, and the empty state array matches
    // every other case and gets the off colour.
    sw.setTrackTintList(new ColorStateList(
        new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
        new int[]{accent, off}));
    sw.setContentDescription(title);
    row.addView(sw);
    // Tapping anywhere on the row toggles the switch, which fires the same listener as tapping the
    // switch itself.
    row.setOnClickListener(v -> sw.toggle());
    card.addView(row);
    return sw;
  }
}
