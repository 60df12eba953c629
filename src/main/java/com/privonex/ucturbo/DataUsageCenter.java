/*
 * Counts this app's own network bytes, split by transport type, while the user has opted in and is
 * in normal browsing. A 30-second tick on the activity's UI handler calls sample. sample takes the
 * difference between successive per-UID TrafficStats readings and adds it to SharedPreferences
 * totals. Those totals are keyed by reset day and cycle start. resume and pause start and stop the
 * tick and drop the baseline, so time outside sampling is never counted. show builds a settings
 * page over the same keys, and estimate reports page-side resource sizes without storing anything.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/** Normal-browser observed-usage UI and estimates split by known transport bucket. */
final class DataUsageCenter {
    final MainActivity a;
    final SharedPreferences store;
    /**
     * A value of -1 in rx or tx means there is no baseline, so the next sample only records the
     * counters. cycle holds the start of the current cycle as the last sample saw it.
     */
    long rx = -1, tx = -1, cycle = -1;
    String prior = "unknown";
    boolean transitioned, alertShown, running;
    /**
     * The tick reposts itself only while running is set, so pause ends the chain even if a run is
     * already queued.
     */
    final Runnable tick = new Runnable() { public void run() { if (running) { sample(); a.ui.postDelayed(this, 30_000); } } };
    DataUsageCenter(MainActivity x) { a = x; store = a.getSharedPreferences("data_observed_v1", Context.MODE_PRIVATE); }

    /**
     * Over a VPN, the underlying network decides the bucket. Having both Wi-Fi and cellular, or
     * neither, gives unknown. Below API 28 cellular also gives unknown, because
     * NET_CAPABILITY_NOT_ROAMING only exists from API 28. Any exception falls back to unknown.
     */
    String bucket() {
        try { ConnectivityManager c = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = c.getActiveNetwork(); NetworkCapabilities x = n == null ? null : c.getNetworkCapabilities(n);
            if (x != null && x.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) x = Net450.under(a);
            if (x == null) return "unknown";
            boolean w = x.hasTransport(NetworkCapabilities.TRANSPORT_WIFI), m = x.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            if (w == m) return "unknown"; if (w) return "wifi"; if (Build.VERSION.SDK_INT < 28) return "unknown"; return x.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING) ? "mobile" : "roaming";
        } catch (Exception e) { return "unknown"; }
    }
    boolean normal() { return !a.motionPaused && !a.lockShowing && !a.privateWorldActive && !a.tabs.isEmpty() && !a.tab().incognito; }
    /**
     * The early return stops a second self-posting chain from starting. removeCallbacks clears any
     * stray queued tick before the new one is posted.
     */
    void resume() { if (running) return; running = true; sample(); a.ui.removeCallbacks(tick); a.ui.postDelayed(tick, 30_000); }
    void transition() { transitioned = true; }
    /**
     * Clearing the baseline means bytes used while paused are never counted as part of the next
     * delta.
     */
    void pause() { running = false; rx = tx = -1; a.ui.removeCallbacks(tick); }

    void sample() {
        // When disabled or outside normal browsing, the baseline is dropped, so that interval
        // counts as a gap rather than being added later.
        if (!store.getBoolean("enabled", false) || !normal()) { rx = tx = -1; return; }
        long uidRx = TrafficStats.getUidRxBytes(Process.myUid()), uidTx = TrafficStats.getUidTxBytes(Process.myUid());
        long c = DataCycle.boundary(System.currentTimeMillis(), store.getInt("resetDay", 1), TimeZone.getDefault());
        String b = bucket();
        // At a cycle boundary the baseline is reset, so the delta that straddles two cycles is
        // discarded instead of being credited to the new one.
        if (cycle != c) { cycle = c; rx = tx = -1; }
        // The scope joins reset day and cycle start, for example "c5:" plus the boundary time.
        // Changing the reset day therefore writes to fresh keys and leaves the old totals
        // untouched.
        String sc = "c" + store.getInt("resetDay", 1) + ":" + cycle; long total = store.getLong(sc + ":total", 0);
        // A counter that went backwards (for example, after the OS reset its stats) skips counting
        // and only rebaselines. Example: rx 1000→1500 and tx 200→260 give d = 560 bytes.
        if (rx >= 0 && tx >= 0 && uidRx >= rx && uidTx >= tx) {
            long d = DataCycle.add(DataCycle.delta(rx, uidRx), DataCycle.delta(tx, uidTx));
            // DataCycle.bucket picks a bucket from the previous and current transport. A recorded
            // transition forces unknown.
            String k = transitioned ? "unknown" : DataCycle.bucket(prior, b);
            total = DataCycle.add(total, d);
            store.edit().putLong(sc + ":total", total).putLong(sc + ":" + k, DataCycle.add(store.getLong(sc + ":" + k, 0), d)).apply();
        }
        rx = uidRx; tx = uidTx; prior = b; transitioned = false;
        long th = store.getLong("warning", 0);
        // The warning fires at most once per scope, because warnedScope is stored before the popup
        // appears. alertShown stops a second popup while one is still open. A threshold of 0 means
        // the warning is off.
        if (th > 0 && total >= th && !store.getString("warnedScope", "").equals(sc) && !alertShown) {
            alertShown = true; store.edit().putString("warnedScope", sc).apply(); PlainPopupCard pm = new PlainPopupCard(a, "Observed data warning", a.ab()); pm.row("wifi", "Threshold reached", "Data used by Rabex Browser").note("Includes app services/private traffic; excludes unobserved gaps. Not a carrier bill."); pm.builder.setPositiveButton(UiText.t("OK"), (d, w) -> alertShown = false).setOnCancelListener(d -> alertShown = false); pm.show();
        }
    }

    void show() {
        if (!normal()) { RabexToast.show(a, "Data Saver Center is available in normal browsing only", 0); return; }
        sample(); LinearLayout c = a.mbody(); Dialog d = a.mpage("Data Saver Center", c); TextView status = a.tv("", 13, a.cText()); c.addView(status);
        // r works out the scope itself from the current time and reset day, so the page reads the
        // same keys sample writes. It calls sample first so the figures include the latest delta.
        Runnable r = () -> { sample(); long cyc = DataCycle.boundary(System.currentTimeMillis(), store.getInt("resetDay", 1), TimeZone.getDefault()); String sc = "c" + store.getInt("resetDay", 1) + ":" + cyc; StringBuilder s = new StringBuilder("Observed app UID bytes (RX + TX)\nCycle starts ").append(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(cyc))).append("\nObserved total: ").append(DlEngine.size(store.getLong(sc + ":total", 0)));
            String[] names = {"wifi", "mobile", "roaming", "unknown"}; for (String n : names) s.append("\n").append(n).append(": ").append(DlEngine.size(store.getLong(sc + ":" + n, 0)));
            s.append("\n\nCounted every 30 seconds while you browse. Not your carrier bill.\nReset day: ").append(store.getInt("resetDay", 1)).append("; warning: ").append(store.getLong("warning", 0) == 0 ? "OFF" : DlEngine.size(store.getLong("warning", 0))); status.setText(s.toString()); };
        r.run(); c.addView(a.mtog("Observe app data usage", "OFF by default; gaps excluded, UID not per-site", store.getBoolean("enabled", false), (x, v) -> { store.edit().putBoolean("enabled", v).apply(); rx = tx = -1; r.run(); }));
        // Choice index w maps to reset day w+1, giving the range 1–28. Setting cycle to -1 makes
        // the next sample treat the boundary as new.
        c.addView(a.mrow("Cycle reset day", "1-28; changing starts a new observation scope, no old data deleted", () -> { String[] days = new String[28]; for (int i = 0; i < 28; i++) days[i] = String.valueOf(i + 1); a.ab().setTitle(UiText.t("Cycle reset day")).setItems(UiText.t(days), (x, w) -> { store.edit().putInt("resetDay", w + 1).apply(); cycle = -1; rx = tx = -1; r.run(); }).show(); }));
        // The thresholds are binary multiples, for example 100 MiB = 100×1024×1024 = 104857600.
        // Clearing warnedScope lets a newly chosen threshold warn again within the current scope.
        c.addView(a.mrow("High-data warning", "Foreground warning only; OFF default", () -> a.ab().setTitle(UiText.t("Observed traffic threshold")).setItems(UiText.t(new String[]{"OFF", "100 MiB", "500 MiB", "1 GiB", "2 GiB"}), (x, w) -> { store.edit().putLong("warning", new long[]{0, 104857600, 524288000, 1073741824, 2147483648L}[w]).putString("warnedScope", "").apply(); r.run(); }).show()));
        c.addView(a.mrow("Refresh", null, r));
        c.addView(a.mrow("Current site policies", "Images, autoplay, preload, background media, downloads", () -> { d.dismiss(); DataSaverSheet.show(a, a.tab().url, () -> a.tab().wv.reload()); }));
        c.addView(a.mrow("Download network controls", "Existing Wi-Fi/mobile/5G and speed policies", () -> { d.dismiss(); a.showHub(0); }));
        c.addView(a.mrow("Legacy observed usage", "Existing totals kept separate; includes incomplete observation windows", () -> { d.dismiss(); new RoundTwoUi(a).usage(); }));
        d.show();
    }

    /**
     * Captures the tab, its WebView and permissionEpoch before running the script. The script adds
     * up only positive, finite transferSize values and returns a JSON string of [sum, known count,
     * entry count], or an empty string on error.
     */
    static void estimate(MainActivity a, String ownerUrl) { MainActivity.Tab t = a.tab(); if (t.incognito || t.localDocument || a.privateWorldActive || a.motionPaused || a.lockShowing || t.wv == null) return; WebView w = t.wv; long ep = t.permissionEpoch; w.evaluateJavascript("(function(){try{var n=performance.getEntriesByType('resource'),sum=0,known=0;for(var i=0;i<n.length;i++){var b=n[i].transferSize;if(b>0&&isFinite(b)){sum+=b;known++}}return JSON.stringify([sum,known,n.length]);}catch(e){return '';}})()", v -> {
        // The result is thrown away if the user left normal browsing or switched tab or WebView,
        // or if permissions or the URL changed while the script ran.
        if (a.motionPaused || a.lockShowing || a.privateWorldActive || a.tab() != t || t.incognito || t.wv != w || t.permissionEpoch != ep || !ownerUrl.equals(t.url)) return;
        // evaluateJavascript hands back the result JSON-encoded, so it is wrapped in brackets and
        // read as element 0 to strip the outer quoting before the inner array is parsed. An empty
        // result makes the second parse throw, which shows the toast. A known count of 0 reports
        // Unavailable.
        try { JSONArray s = new JSONArray("[" + v + "]"), x = new JSONArray(s.getString(0)); PlainPopupCard pm = new PlainPopupCard(a, "Page-reported resource estimate", a.ab()); pm.row("archive", x.optLong(1) == 0 ? "Unavailable" : "Reported resource bytes", x.optLong(1) == 0 ? UiText.t("No nonzero reported resource sizes") : (DlEngine.size(x.optLong(0)) + UiText.t(" reported across ") + x.optLong(1) + " of " + x.optLong(2) + UiText.t(" resource entries"))).note("Not exact per-site traffic. Cross-origin, cached, opaque, unreported and buffered-out entries can be missing; does not include all main-document/download/socket traffic. Page scripts can alter values. Nothing saved."); pm.builder.setPositiveButton(UiText.t("Close"), null); pm.show(); }
        catch (Exception e) { RabexToast.show(a, "Resource size estimate unavailable", 0); } }); }
}
