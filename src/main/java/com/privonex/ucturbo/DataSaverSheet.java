/*
 * Builds and shows the data saver sheet for the current page. The sheet holds a switch for each
 * per-site flag and links for a resource estimate, the site's download permission and resetting
 * the site. It also holds switches for the all-sites defaults and link stripping, plus a session
 * summary. Each switch writes straight to DataSaver when flipped, and a shared flag records
 * whether a page policy changed so the page is refreshed when the sheet closes. The helpers build
 * the heading, link and switch rows and the dimmed full-screen dialog that hosts the scrolling
 * content.
 */
package com.privonex.ucturbo;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

final class DataSaverSheet {
/**
 * Callback for a switch row, given the new checked state.
 */
interface Change { void on(boolean checked); }
static void show(MainActivity a, String url, Runnable refreshPage) {
    // In incognito tabs, the private world, while the lock shows or while motion is paused, only a
    // toast appears and no policy can be changed.
    if (a.tab().incognito || a.privateWorldActive || a.lockShowing || a.motionPaused) {
        RabexToast.show(a, "Change saved site policies from normal browsing only", Toast.LENGTH_SHORT);
        return;
    }
    String host = DataSaver.host(url);
    LinearLayout content = new LinearLayout(a);
    content.setOrientation(LinearLayout.VERTICAL);
    RabexMenuDialog dialog = dialog(a, "Data saver", content);
    // A one-element array so the lambdas can set it; it decides whether refreshPage runs on
    // dismiss.
    final boolean[] changed = new boolean[1];
    TextView note = a.tv("Images and videos are what use most of your data. Choices here apply only when you turn them on. Blocking images needs a page reload to take effect.", 12, a.cSub());
    note.setPadding(a.dp(4), 0, a.dp(4), a.dp(8));
    content.addView(note);

    // With no host, the per-site section is replaced by a hint and only the all-sites controls
    // remain.
    if (host.isEmpty()) {
        content.addView(a.tv("Open a website to set choices for that site.", 13, a.cText()));
    } else {
        content.addView(head(a, "This site: " + host));
        // Initial states come from site(), so a host without its own choice shows the all-sites
        // value, and flipping the switch stores an explicit per-host value.
        content.addView(toggle(a, "Block images", "Skips picture downloads on this site",
                DataSaver.site(a, host, DataSaver.K_IMG), on -> { DataSaver.setSite(a, host, DataSaver.K_IMG, on); changed[0] = true; }));
        content.addView(toggle(a, "Stop autoplay video", "Videos start only when you tap them",
                DataSaver.site(a, host, DataSaver.K_AUTO), on -> { DataSaver.setSite(a, host, DataSaver.K_AUTO, on); changed[0] = true; }));
        content.addView(toggle(a, "Reduce preloading", "Best-effort hints; reload required",
                DataSaver.site(a, host, DataSaver.K_PRELOAD), on -> { DataSaver.setSite(a, host, DataSaver.K_PRELOAD, on); changed[0] = true; }));
        content.addView(toggle(a, "Pause background web media", "Page visibility, best-effort; not Rabex Player",
                DataSaver.site(a, host, DataSaver.K_BACKGROUND), on -> { DataSaver.setSite(a, host, DataSaver.K_BACKGROUND, on); changed[0] = true; }));
        content.addView(link(a, "Inspect page resource estimate", () -> DataUsageCenter.estimate(a, url)));

        // Per-site Downloads permission: 0=Ask 1=Allow 2=Block.
        content.addView(link(a, "Downloads for this site", () -> a.ab().setTitle(UiText.t("Downloads: ") + host)
                .setItems(UiText.t(new String[]{"Ask","Allow","Block"}), (d,w)-> a.siteSet(a.hostOf(url), "dlPerm", w)).show()));
        // Clears the four per-site flags so site() falls back to the all-sites values, then marks
        // the change and dismisses.
        content.addView(link(a, "Use all-sites default for this site", () -> {
            DataSaver.clearSite(a, host, DataSaver.K_IMG);
            DataSaver.clearSite(a, host, DataSaver.K_AUTO);
            DataSaver.clearSite(a, host, DataSaver.K_PRELOAD);
            DataSaver.clearSite(a, host, DataSaver.K_BACKGROUND);
            changed[0] = true; dialog.dismiss();
        }));
    }
    // These switches change the default for every host without its own entry, including the
    // current one when it has none.
    content.addView(head(a, "All sites (default)"));
    content.addView(toggle(a, "Block images", "Default for sites without their own choice",
            DataSaver.global(a, DataSaver.K_IMG), on -> { DataSaver.setGlobal(a, DataSaver.K_IMG, on); changed[0] = true; }));
    content.addView(toggle(a, "Stop autoplay video", "Default for sites without their own choice",
            DataSaver.global(a, DataSaver.K_AUTO), on -> { DataSaver.setGlobal(a, DataSaver.K_AUTO, on); changed[0] = true; }));
    content.addView(toggle(a, "Reduce preloading", "Default for sites without their own choice",
            DataSaver.global(a, DataSaver.K_PRELOAD), on -> { DataSaver.setGlobal(a, DataSaver.K_PRELOAD, on); changed[0] = true; }));
    content.addView(toggle(a, "Pause background web media", "Best-effort page visibility; reload to undo",
            DataSaver.global(a, DataSaver.K_BACKGROUND), on -> { DataSaver.setGlobal(a, DataSaver.K_BACKGROUND, on); changed[0] = true; }));
    content.addView(link(a, "Data Saver Center", () -> { dialog.dismiss(); a.dataUsage().show(); }));
    // Unlike the other switches this one does not set changed, so flipping it alone never
    // refreshes the page.
    content.addView(toggle(a, "Remove tracking from links", "Strips utm_*, fbclid, gclid and similar from links you open",
            DataSaver.stripEnabled(a), on -> DataSaver.setGlobal(a, DataSaver.K_STRIP, on)));
    // The counts are read once when the sheet opens and do not update while it is shown.
    TextView stats = a.tv(UiText.f("This session: %1$s images skipped, %2$s links cleaned. Data saved is not measured. Requests already sent cannot be stopped, and some sites can still load extra content.", String.valueOf(DataSaver.blockedImages.get()), String.valueOf(DataSaver.strippedLinks.get())), 11, a.cSub());
    stats.setPadding(a.dp(4), a.dp(10), a.dp(4), a.dp(4));
    content.addView(stats);
    dialog.setOnDismissListener(d -> { if (changed[0] && refreshPage != null) refreshPage.run(); });
    dialog.show();
}
/**
 * A bold, accent-coloured section heading.
 */
static View head(MainActivity a, String s) {
    TextView t = a.tv(s, 12, PopupGlass.accent(a)); t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setPadding(a.dp(4), a.dp(12), a.dp(4), a.dp(2)); return t;
}
/**
 * Accent text row that runs the given action when tapped; TapFeedback adds the press effect.
 */
static View link(MainActivity a, String label, Runnable click) {
    TextView t = a.tv(label, 13, PopupGlass.accent(a));
    t.setPadding(a.dp(4), a.dp(10), a.dp(4), a.dp(10));
    t.setClickable(true); t.setOnClickListener(v -> click.run()); TapFeedback.apply(t);
    return t;
}
/**
 * Title and subtitle take the remaining width through weight 1, and the switch sits at the end.
 * setChecked runs before the listener is attached, so only later user changes reach the callback.
 */
static View toggle(MainActivity a, String title, String sub, boolean checked, Change change) {
    LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(a.dp(4), a.dp(6), a.dp(4), a.dp(6));
    LinearLayout copy = new LinearLayout(a); copy.setOrientation(LinearLayout.VERTICAL);
    copy.addView(a.tv(title, 15, a.cText())); copy.addView(a.tv(sub, 11, a.cSub()));
    row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    Switch sw = new Switch(a); sw.setChecked(checked); sw.setContentDescription(title);
    sw.setOnCheckedChangeListener((b, state) -> change.on(state));
    row.addView(sw); return row;
}
/**
 * The window holds a scrim, and tapping it dismisses unless the dialog is already closing. The
 * sheet is clickable, so taps on it never reach the scrim. The sheet sits at the bottom with 10dp
 * margins and its content scrolls, and reveal receives the sheet before the caller shows the
 * dialog.
 */
static RabexMenuDialog dialog(MainActivity a, String title, LinearLayout content) {
    RabexMenuDialog d = new RabexMenuDialog(a);
    FrameLayout root = new FrameLayout(a); root.setBackgroundColor(CardMotion.scrimColor());
    root.setOnClickListener(v -> { if (!d.closing) d.dismiss(); });
    LinearLayout sheet = new LinearLayout(a); sheet.setOrientation(LinearLayout.VERTICAL);
    sheet.setPadding(a.dp(16), a.dp(16), a.dp(16), a.dp(12)); sheet.setBackground(PopupGlass.surfaceRounded(a));
    sheet.setClickable(true); sheet.setElevation(a.dp(8));
    TextView heading = a.tv(title, 16, a.cText()); heading.setTypeface(Typeface.DEFAULT_BOLD);
    heading.setPadding(a.dp(4), 0, a.dp(4), a.dp(10)); sheet.addView(heading);
    ScrollView scroll = new ScrollView(a); scroll.addView(content); sheet.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
    params.setMargins(a.dp(10), a.dp(10), a.dp(10), a.dp(10)); root.addView(sheet, params);
    d.setContentView(root); Window window = d.getWindow();
    // The window fills the screen with a transparent background, so only the scrim and the rounded
    // sheet are drawn.
    if (window != null) { window.setLayout(-1, -1); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); }
    d.reveal(sheet); return d;
}
}
