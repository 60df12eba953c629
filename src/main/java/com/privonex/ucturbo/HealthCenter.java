/*
 * Builds a read-only health dialog for MainActivity, opened only in normal browsing. show first
 * checks normal, then fills a page body with a timestamp note and one row per check, each
 * formatted through row. Each check reads current system services or the activity's saved
 * preferences once, so the page is a fixed snapshot. Three closing rows open other centres, and
 * each one checks normal again when tapped.
 */
package com.privonex.ucturbo;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.StatFs;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.Date;

import org.json.JSONArray;

/** No overall health score; each row reports what one check can see. */
final class HealthCenter {
    /**
     * True only when no private world is active, the current tab is not incognito, the lock screen
     * is not up and motion is not paused.
     */
    static boolean normal(MainActivity a) {
        return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused;
    }
    /**
     * Joins state and detail with " | " into a single row that has no tap action.
     */
    static void row(MainActivity a, LinearLayout b, String name, String state, String detail) {
        b.addView(a.mrow(name, state + " | " + detail, null));
    }
    static void show(MainActivity a) {
        // Returns before anything is built, so no dialog appears in private, incognito, locked or
        // paused states.
        if (!normal(a)) return;
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Rabex HEALTH", b);
        // The date is formatted once, when the page opens, and the rows never update after that.
        b.addView(a.tv(UiText.f("Snapshot taken %s. \"Healthy\" is only about that one check; \"Attention\" means unknown or worth a look. There is no overall score, and nothing is cleaned or repaired automatically. Reopen to refresh.", String.valueOf(new Date())), 12f, a.cSub()));
        row(a, b, "Performance samples", UiText.t("Measured / limited"), PerformanceSamples.report());
        ActivityManager am = (ActivityManager) a.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        // getMemoryInfo fills mi in place; the lowMemory flag comes from the system, not from any
        // threshold in this code.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); am.getMemoryInfo(mi);
        row(a, b, "Memory", mi.lowMemory ? UiText.t("Attention") : UiText.t("Healthy"), DlEngine.size(mi.availMem) + UiText.t(" available system RAM | lowMemory=") + mi.lowMemory);
        try {
            StatFs fs = new StatFs(a.getFilesDir().getPath());
            // Threshold is 100 × 1,048,576 = 104,857,600 bytes, so 80 MiB free reports Attention
            // and 200 MiB reports Healthy.
            row(a, b, "Storage", fs.getAvailableBytes() < 100L * 1048576L ? UiText.t("Attention") : UiText.t("Healthy"), DlEngine.size(fs.getAvailableBytes()) + UiText.t(" available app-files volume"));
        } catch (Exception e) { row(a, b, "Storage", UiText.t("Attention"), UiText.t("Unavailable")); }
        try {
            PackageInfo wv = WebView.getCurrentWebViewPackage();
            row(a, b, "WebView", wv == null ? UiText.t("Problem") : UiText.t("Healthy"), wv == null ? UiText.t("No current provider") : UiText.t("Provider ") + wv.packageName + " " + wv.versionName);
        } catch (Throwable e) { row(a, b, "WebView", UiText.t("Attention"), UiText.t("Provider not queried on this Android")); }
        // A missing ev_render counter reads as 0.
        row(a, b, "Renderer", UiText.t("Attention"), "No live renderer heartbeat; recorded events " + a.sp.getInt("ev_render", 0) + UiText.t(" (not current failure proof)"));
        int bad = 0; String[] ks = {"bookmarks", "history", "tabs", "ws2Sessions", "research", "notes"};
        // A missing key counts as readable; a stored value that fails to parse as a JSON array
        // adds one to bad, so a value of "{}" makes the row report Problem.
        for (String k : ks) try { Object v = a.sp.getAll().get(k); if (v != null) new JSONArray(String.valueOf(v)); } catch (Exception e) { bad++; }
        row(a, b, "Saved collections", bad == 0 ? UiText.t("Healthy") : UiText.t("Problem"), bad + " unreadable of six sampled collections; structural parse only");
        row(a, b, "Database", UiText.t("Attention"), UiText.t("Knowledge index version ") + "2; integrity/migration not run by this snapshot");
        // Private items are skipped; running items count as active, and status code 4 counts as
        // failed.
        int active = 0, failed = 0; for (DlCore.Item it : DlEngine.get(a).all()) { if (it.priv) continue; if (it.running) active++; if (it.status == 4) failed++; }
        row(a, b, "Downloads", failed > 0 ? UiText.t("Attention") : UiText.t("Healthy"), active + UiText.t(" normal active, ") + failed + UiText.t(" normal failed records, not file integrity"));
        row(a, b, "Player", UiText.t("Attention"), "Playback/decoder health not probed; use current player, not a fake status");
        row(a, b, "Network", a.online() ? UiText.t("Healthy") : UiText.t("Attention"), a.online() ? "Android reports connected; no internet throughput probe" : UiText.t("No reported connection"));
        NotificationManager nm = (NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        row(a, b, "Notifications", nm.areNotificationsEnabled() ? UiText.t("Healthy") : UiText.t("Attention"), nm.areNotificationsEnabled() ? "App notifications enabled; channels may differ" : UiText.t("App notifications blocked"));
        row(a, b, "Permissions", UiText.t("Attention"), "Per-origin and Android grants differ; inspect existing permission audit");
        row(a, b, "Vault", UiText.t("Attention"), UiText.t("Authenticated manager only, not opened/scanned here"));
        // normal is checked again at tap time, because the browsing state can change while the
        // page is open.
        b.addView(a.mrow("Storage inspection", "No automatic deletion", () -> { if (normal(a)) new StorageCenter(a).show(); }));
        b.addView(a.mrow("Notification settings", null, () -> { if (normal(a)) NotificationCenter.show(a); }));
        b.addView(a.mrow("Permission audit", null, () -> { if (normal(a)) a.t21().permAudit(); }));
        d.show();
    }
}
