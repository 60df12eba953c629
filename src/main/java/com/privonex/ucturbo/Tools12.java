/*
 * Offers a clear-data menu with a quick preset and a category picker. Both feed one run() that
 * wipes each selected store. A per-site permissions page and a download gate read the same
 * per-site records. run() takes a nine-slot boolean array whose slot order matches the names in
 * advanced(). The permissions page rebuilds itself after each change by dismissing and calling
 * perms() again, so its labels show the saved values. The download gate returns true to proceed
 * now, or false while it shows a block message or an ask dialog that may run the callback later.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Clear-data center and per-site permissions. */
public class Tools12 {

    /**
     * Keeps the activity; every setting, tab and site record is reached through it.
     */
    Tools12(MainActivity a) { mainActivity = a; }
    final MainActivity mainActivity;

    // ===================== Clear browsing data =====================

    void clearCenter() {
        // Normal data cannot be cleared while the private world is active; run() repeats this
        // check.
        if (mainActivity.privateWorldActive) {
            mainActivity.unavailableFeature("Clear normal data", "Return to Normal Mode before clearing normal data.");
            return;
        }
        // Item 0 opens the quick preset; any other item opens the category picker.
        mainActivity.ab().setTitle(UiText.t("Clear browsing data"))
            .setItems(UiText.t(new String[] { "Quick clean (history, cookies, cache, closed tabs)",
                                   "Advanced (choose categories)" }),
                (d, w) -> { if (w == 0) quick(); else advanced(); })
            .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    // Quick clean leaves the download list, form data, clipboard and site settings alone.
    void quick() {
        // The preset sets slots 0 to 3 and 7: history, cookies, site data, cache and recently
        // closed tabs.
        PlainPopupCard.present(mainActivity, mainActivity.ab(), "Quick clean",
                "Clears browsing history, cookies and site data, cache and the recently closed list. Your bookmarks, downloaded files and saved settings stay.")
            .setPositiveButton(UiText.t("Clear"), (d, w) ->
                run(new boolean[] { true, true, true, true, false, false, false, true, false }))
            .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    void advanced() {
        String[] names = { "Browsing history", "Cookies",
            "Site data (storage, IndexedDB)", "Cache (images and files)",
            "Download list (files stay on phone)", "Form data",
            "Clipboard", "Recently closed tabs", "Site permissions and per-site settings" };
        // The defaults match the quick preset. The listener writes into this same array, and the
        // Clear button passes it to run(), so the final ticks decide what is cleared.
        boolean[] on = { true, true, true, true, false, false, false, true, false };
        mainActivity.ab().setTitle(UiText.t("Advanced clean"))
            .setMultiChoiceItems(UiText.t(names), on, (d, i, v) -> on[i] = v)
            .setPositiveButton(UiText.t("Clear"), (d, w) -> run(on))
            .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /**
     * Each selected slot clears one store and adds 1 to done. The quick preset gives done = 5 and
     * the toast "Cleared 5 categories".
     */
    void run(boolean[] on) {
        if (mainActivity.privateWorldActive) return;
        int done = 0;
        if (on[0]) {
            mainActivity.save("history", new JSONArray());
            // Open tabs keep their own back/forward history; clear it too.
            for (MainActivity.Tab t : mainActivity.tabs)
                if (t.wv != null) try { t.wv.clearHistory(); } catch (Throwable ignore) { }
            // A failure in the knowledge store is ignored and still counts the category as
            // cleared.
            try { KnowledgeDb.get(mainActivity).clearKind("history"); } catch (Throwable ignored) { }
            done++; }
        // flush() writes the cookie removal to storage.
        if (on[1]) { CookieManager.getInstance().removeAllCookies(null); CookieManager.getInstance().flush(); done++; }
        if (on[2]) { WebStorage.getInstance().deleteAllData(); done++; }
        // Cache covers the page snapshots, site icons and the web cache.
        if (on[3]) { RabexSnapshots.purge(); mainActivity.clearSiteIcons(); Feat451.webCache(mainActivity); done++; }
        if (on[4]) { mainActivity.save("downloads", new JSONArray()); done++; }
        if (on[5]) {
            try { WebViewDatabase.getInstance(mainActivity).clearFormData(); } catch (Throwable ignore) { }
            // Form data is cleared both in the shared WebView database and on each open tab's
            // WebView.
            for (MainActivity.Tab t : mainActivity.tabs) if (t.wv != null) t.wv.clearFormData();
            done++; }
        // Clipboard counts toward done only if no exception occurs. clearPrimaryClip exists from
        // API 28; older versions overwrite the clip with empty text.
        if (on[6]) { try {
            ClipboardManager cm = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (Build.VERSION.SDK_INT >= 28) cm.clearPrimaryClip();
            else cm.setPrimaryClip(ClipData.newPlainText("", "")); done++; } catch (Throwable ignore) { } }
        if (on[7]) { mainActivity.save("closedTabs", new JSONArray()); done++; }
        // Replacing the in-memory map and the stored "sites" string drops every per-site record.
        // That includes blocked flags and the download, pop-up and autoplay choices. Settings are
        // then re-applied.
        if (on[8]) {
            Low451.incogForget();
            mainActivity.sites = new JSONObject();
            mainActivity.sp.edit().putString("sites", "{}").apply();
            Priv450.clearSitePermissions(mainActivity);
            mainActivity.applySettingsAll(); done++; }

        // done is 0 when every slot was false.
        RabexToast.show(mainActivity, done == 0 ? UiText.t("Nothing selected")
            : (UiText.t("Cleared ") + done + UiText.t(" categories")), Toast.LENGTH_SHORT);
    }

    // ===================== Per-site permissions =====================

    void sitePerms() {
        // Prefers the WebView's live URL over the tab's stored one.
        MainActivity.Tab t = mainActivity.tab();
        String u = t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url;
        // Only URLs starting with "http" are handled; anything else shows a toast.
        if (u == null || !u.startsWith("http")) { RabexToast.show(mainActivity, "Open a web page first", Toast.LENGTH_SHORT); return; }
        perms(WebOrigin.normalize(u));
    }

    /**
     * The index is the stored state, 0 ask, 1 allow, 2 block. It serves both the privacy policy
     * values and dlPerm.
     */
    static final String[] stateLabels = { "Ask", "Allow", "Block" };

    /**
     * The three privacy permissions are keyed by the full origin through pv(). Downloads, pop-ups
     * and autoplay are keyed by host.
     */
    void perms(String origin) {
        if (origin == null) return;
        String host = mainActivity.hostOf(origin);
        LinearLayout m = mainActivity.mbody();
        Dialog dl = mainActivity.mpage(UiText.t("Permissions: ") + origin, m);
        m.addView(mainActivity.tv(UiText.t("Sensitive permissions apply to this exact origin: ") + origin
                + UiText.t(" only. Android's own app permissions still apply on top."), 13, mainActivity.cSub()));

        // Covers the first three entries of Privacy.PN. The picked list index w is stored directly
        // as the state.
        for (int p = 0; p < 3; p++) {
            final int fp = p;
            m.addView(mainActivity.mrow(Privacy.PN[p], stateLabels[mainActivity.pv().policy(origin, p)],
                () -> mainActivity.ab().setTitle(Privacy.PN[fp])
                    .setItems(UiText.t(stateLabels), (d, w) -> { mainActivity.pv().setSite(origin, fp, w); dl.dismiss(); perms(origin); }).show()));
        }
        // Downloads live per host, like the other per-site settings.
        int dl_ = mainActivity.siteInt(host, "dlPerm", 1);
        // An unset dlPerm defaults to 1, Allow. Stored values must stay between 0 and 2 for this
        // label lookup.
        m.addView(mainActivity.mrow("Downloads", stateLabels[dl_],
            () -> mainActivity.ab().setTitle(UiText.t("Downloads"))
                .setItems(UiText.t(stateLabels), (d, w) -> { mainActivity.siteSet(host, "dlPerm", w); dl.dismiss(); perms(origin); }).show()));
        // Pop-ups follow the global switch unless this site has its own setting.
        boolean blk = mainActivity.siteBool(host, "blockPopups", mainActivity.sp.getBoolean("blockPopups", true));
        // Choice 0 stores true, meaning pop-ups are blocked for this host.
        m.addView(mainActivity.mrow("Pop-ups", blk ? "Block" : "Allow",
            () -> mainActivity.ab().setTitle(UiText.t("Pop-ups"))
                .setItems(UiText.t(new String[] { "Block", "Allow" }), (d, w) -> {
                    mainActivity.siteSet(host, "blockPopups", w == 0); dl.dismiss(); perms(origin); }).show()));
        // Global autoplay switch plus a per-site exception. True means blocked.
        boolean noAutoplay = mainActivity.siteBool(host, "noAutoplay",
                mainActivity.sp.getBoolean("noAutoplay", false));
        // Choice 0 stores true for blocked. applySettingsAll() runs so open pages pick up the
        // change.
        m.addView(mainActivity.mrow("Autoplay", noAutoplay ? "Block" : "Allow",
            () -> mainActivity.ab().setTitle(UiText.t("Autoplay of media"))
                .setItems(UiText.t(new String[] { "Block (tap to play)", "Allow" }), (d, w) -> {
                    mainActivity.siteSet(host, "noAutoplay", w == 0); mainActivity.applySettingsAll(); dl.dismiss(); perms(origin); }).show()));

        // Notification settings are not opened in private mode, incognito, while locked or paused.
        m.addView(mainActivity.mrow("Notifications", "Live-page notifications only; no server push",
            () -> { if (!mainActivity.privateWorldActive && !mainActivity.tab().incognito && !mainActivity.lockShowing && !mainActivity.motionPaused) mainActivity.siteNotify().showSettings(); }));
        // Resets the host's record and sets the three origin permissions back to 0, Ask, then
        // rebuilds the page.
        m.addView(mainActivity.mrow("Reset all for this site", null,
            () -> PlainPopupCard.present(mainActivity, mainActivity.ab(), "",
                        UiText.t("Remove every custom setting and permission for ") + host + "?")
                    .setPositiveButton(UiText.t("Reset"), (d, w) -> {
                        mainActivity.siteReset(host);
                        for (int q = 0; q < 3; q++) mainActivity.pv().setSite(origin, q, 0);
                        mainActivity.applySettingsAll(); dl.dismiss(); perms(origin); })
                    .setNegativeButton(UiText.t("Cancel"), null).show()));
        dl.show();
    }

    /** Per-site download gate for the active tab. Returns true to proceed;
     *  otherwise the caller must stop. Non-web pages are not gated. */
    boolean downloadGate(Runnable proceed) {
        // Guards against an empty tab list, which would otherwise reach tab().
        MainActivity.Tab t = mainActivity.tabs.isEmpty() ? null : mainActivity.tab();
        return downloadGateOrigin(t != null ? t.url : null, proceed);
    }

    /** Download gate keyed to the given page URL. On "ask", Download runs the
     *  runnable once and Always allow also saves Allow for the host. */
    boolean downloadGateOrigin(String pageUrl, Runnable proceed) {
        // dlPerm 1 or unset proceeds at once. 2 shows a toast and refuses. Any other value asks
        // and returns false; the caller must not proceed itself.
        String u = pageUrl;
        // Pages with no URL, or a URL not starting with "http", are never gated.
        if (u == null || !u.startsWith("http")) return true;
        String host = mainActivity.hostOf(u);
        int p = mainActivity.siteInt(host, "dlPerm", 1);
        if (p == 1) return true;
        if (p == 2) { RabexToast.show(mainActivity, UiText.f("Downloads are blocked for %s. Change it in Site permissions.", host), Toast.LENGTH_LONG); return false; }
        // With dlPerm 0 this shows the dialog and returns false right away. Download or Always
        // allow runs proceed later, and Cancel never does.
        PlainPopupCard.present(mainActivity, mainActivity.ab(), UiText.t("Download from ") + host + "?", "")
            .setPositiveButton(UiText.t("Download"), (d, w) -> proceed.run())
            .setNeutralButton(UiText.t("Always allow"), (d, w) -> {
                mainActivity.siteSet(host, "dlPerm", 1); proceed.run(); })
            .setNegativeButton(UiText.t("Cancel"), null).show();
        return false;
    }
}
