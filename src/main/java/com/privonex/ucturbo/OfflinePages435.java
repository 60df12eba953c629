/*
 * Saves the current tab's page as a web archive in an app-private folder, records it in a shared
 * index, and lists, opens and deletes saved pages. Saving gathers URL, title and id on the main
 * thread, then alternates between the single IO thread (folder, file checks, index writes) and the
 * main thread (WebView calls, toasts). The index is one lazily loaded store, and every read or
 * write of it is done inside synchronized (store). Listing snapshots the index on the IO thread
 * and rebuilds rows on the main thread; a row opens a full-screen viewer with a locked-down
 * WebView or asks before deleting.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Saves a page as an .mht web archive so it can be read with no signal,
// and shows saved pages in a viewer with scripts and network loads off.
final class OfflinePages435 {
    /**
     * No instances are created; every member is static.
     */
    private OfflinePages435() {
    }

    /**
     * One thread, so folder, file and index work runs one task at a time in the order it was
     * submitted.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the main thread, where views, toasts and WebView calls belong.
     */
    static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Only builds the path; the folder itself is created in save when missing.
     */
    static File dir(Context c) {
        return new File(c.getFilesDir(), "offline-pages");
    }

    // Loaded once and shared; callers synchronize on it.
    private static PageStore435 store;

    /**
     * Class-level synchronization makes concurrent first callers share one loaded instance instead
     * of each loading the index.
     */
    static synchronized PageStore435 store(Context c) {
        if (store == null) store = new PageStore435(new File(dir(c), "index.tsv"), 300, true).load();
        return store;
    }

    /**
     * A page may be saved only with no private world active, a current tab that is not incognito,
     * a WebView present and no local document; any exception also counts as not allowed.
     */
    static boolean allowed(MainActivity a) {
        try {
            MainActivity.Tab t = a.tab();
            return !a.privateWorldActive && t != null && !t.incognito && t.wv != null
                    && !t.localDocument;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean webUrl(String u) {
        if (u == null) return false;
        String l = u.toLowerCase(Locale.ROOT);
        return l.startsWith("http://") || l.startsWith("https://");
    }

    static void save(MainActivity a) {
        if (!allowed(a)) {
            RabexToast.show(a, "Not saved: private and incognito pages are never stored", 1);
            return;
        }
        MainActivity.Tab t = a.tab();
        WebView wv = t.wv;
        // The WebView's current URL wins; the tab's stored URL is used only when the WebView
        // reports none.
        String url = wv.getUrl() == null ? t.url : wv.getUrl();
        if (!webUrl(url)) {
            RabexToast.show(a, "Open a web page first", 0);
            return;
        }
        // Title fallback order: a non-blank WebView title, else the tab title, else the URL
        // itself.
        String title0 = wv.getTitle() == null || wv.getTitle().trim().isEmpty() ? (t.title == null ? url : t.title) : wv.getTitle();
        String id = PageStore435.newId(System.currentTimeMillis(), url.hashCode());
        File d = dir(a);
        RabexToast.show(a, "Saving page for offline…", 0);
        String title = title0;
        IO.execute(() -> {
            // The folder is created off the main thread.
            final boolean dirOk = d.isDirectory() || d.mkdirs();
            UI.post(() -> {
                if (!dirOk) {
                    RabexToast.show(a, "Could not create the offline folder", 1);
                    return;
                }
                // If the activity is finishing or destroyed, stop here without calling into its
                // WebView.
                if (a.isFinishing() || a.isDestroyed()) return;
                File out = new File(d, id + ".mht");
                // A failure here surfaces as a toast rather than a crash.
                try {
                    // With autoname false the archive is written to exactly this path; the
                    // callback gets that path, or null on failure, and its checks are moved onto
                    // the IO thread.
                    wv.saveWebArchive(out.getAbsolutePath(), false, path -> IO.execute(() -> {
                        // Success is judged by the file actually written.
                        long size = out.length();
                        boolean ok = path != null && out.isFile() && size > 0;
                        if (!ok) {
                            // Removes any partial or empty file so no unindexed archive is left
                            // behind.
                            out.delete();
                            UI.post(() -> RabexToast.show(a, "This page could not be saved offline", 1));
                            return;
                        }
                        PageStore435 s = store(a);
                        boolean saved; List<String> pruned; synchronized (s) {
                        PageStore435.Entry e = new PageStore435.Entry();
                        e.id = id; e.title = title; e.url = url; e.file = out.getName();
                        e.savedAt = System.currentTimeMillis(); e.size = size;
                        // Add, prune and write under the store lock.
                        pruned = new ArrayList<>();
                        // The pruned list is handed in to be filled; its names are only acted on
                        // after a successful add.
                        saved = Low451.addSave(s, e, pruned);
                        // On failure the entry is dropped again.
                        if (!saved) s.remove(id);
                        }
                        // Pruned files are deleted after the lock is released, and each name must
                        // pass safeName first so only plain names inside the folder are touched.
                        if (saved) {
                            for (String p : pruned) {
                                if (PageStore435.safeName(p)) {
                                    new File(d, p).delete();
                                }
                            }
                        }
                        if (!saved) {
                            // The archive is removed because no index entry points to it.
                            out.delete();
                            UI.post(() -> RabexToast.show(a, "Not saved: storage is full or unavailable", 1));
                            return;
                        }
                        // Formats the byte count for display, for example a size near 1.2 million
                        // bytes shows as a short megabyte label.
                        String sizeLabel = Formatter.formatShortFileSize(a, size);
                        UI.post(() -> RabexToast.show(a, UiText.t("Saved offline (") + sizeLabel + UiText.t("). Find it in Offline files."), 1));
                    }));
                } catch (Throwable ex) {
                    // Catches exceptions thrown synchronously by saveWebArchive and removes
                    // whatever may have been written.
                    out.delete();
                    RabexToast.show(a, "This page could not be saved offline", 1);
                }
            });
        });
    }

    // Rows open on tap and delete on long-press.
    static void section(MainActivity a, Dialog d, LinearLayout body) {
        // Builds a heading, an explanatory subtitle and an empty list container, then adds a row
        // for the read-later list.
        LinearLayout sec = new LinearLayout(a); sec.setOrientation(LinearLayout.VERTICAL);
        TextView h = a.tv("Saved pages (offline)", 14, a.cText());
        h.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        h.setPadding(a.dp(4), a.dp(14), a.dp(4), a.dp(2)); sec.addView(h);
        TextView sub = a.tv("Saved with \u201cSave offline\u201d in the page menu. They open without internet; videos and live parts of a page may not work. Long-press to delete.", 12, a.cSub());
        sub.setPadding(a.dp(4), 0, a.dp(4), a.dp(6)); sec.addView(sub);
        LinearLayout list = new LinearLayout(a); list.setOrientation(LinearLayout.VERTICAL); sec.addView(list);
        body.addView(sec);
        body.addView(a.mrow("Read later list", "Pages you kept to read later", () -> ReadLater435.show(a)));
        // The container starts empty and is filled asynchronously by fill.
        fill(a, list);
    }

    /**
     * Snapshots the entries on the IO thread, then rebuilds the container on the main thread;
     * removeAllViews makes repeated calls, such as the refresh after a delete, replace rows
     * instead of appending.
     */
    static void fill(MainActivity a, LinearLayout list) {
        IO.execute(() -> {
            PageStore435 s = store(a);
            // Store reads take the lock.
            java.util.List<PageStore435.Entry> rows; synchronized (s) { rows = s.list(); }
            UI.post(() -> {
                list.removeAllViews();
                if (rows.isEmpty()) {
                    TextView none = a.tv("No saved pages yet", 12, a.cSub());
                    none.setPadding(a.dp(4), a.dp(4), a.dp(4), a.dp(8)); list.addView(none);
                    return;
                }
                for (PageStore435.Entry e : rows) list.addView(row(a, e, list));
            });
        });
    }

    /**
     * One tappable row: an icon well, the title with a detail line, tap to open and long-press to
     * confirm deletion.
     */
    static View row(MainActivity a, PageStore435.Entry e, LinearLayout list) {
        LinearLayout r = new LinearLayout(a); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(10));
        r.setBackground(FeatureTheme.surfacePlainLight(a, 7));
        r.setMinimumHeight(a.dp(56));

        FrameLayout box = new FrameLayout(a);
        box.setBackground(a.glossWell(FeatureTheme.accent(a, 7), 34));
        box.addView(new IconView(a, "file", 0xFFFFFFFF).stroke(1.7f),
                new FrameLayout.LayoutParams(a.dp(18), a.dp(18), Gravity.CENTER));
        r.addView(box, new LinearLayout.LayoutParams(a.dp(34), a.dp(34)));

        LinearLayout mid = new LinearLayout(a); mid.setOrientation(LinearLayout.VERTICAL);
        mid.setPadding(a.dp(12), 0, 0, 0);
        // An empty title falls back to the URL, clipped to two lines.
        TextView t = a.tv(e.title.isEmpty() ? e.url : e.title, 14, a.cText());
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(t);
        // Detail line reads host, relative save time at minute resolution and file size, separated
        // by middle dots.
        TextView s = a.tv(host(e.url) + " · " + DateUtils.getRelativeTimeSpanString(e.savedAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) + " · " + Formatter.formatShortFileSize(a, e.size), 11.5f, a.cSub());
        s.setSingleLine(true);
        s.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(s);
        r.addView(mid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        r.setContentDescription(e.title + UiText.t(", saved offline"));
        r.setOnClickListener(v -> open(a, e));
        // Returning true consumes the long-press so it does not also fire the tap; after deletion
        // the same list is refilled.
        r.setOnLongClickListener(v -> { confirmDelete(a, e, () -> fill(a, list)); return true; });
        RabexMotion.press(r);
        // Full width and wrap-content height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = a.dp(8); r.setLayoutParams(lp);
        return r;
    }

    static String host(String url) {
        try {
            String h = android.net.Uri.parse(url).getHost();
            return h == null ? url : h.startsWith("www.") ? h.substring(4) : h;
        } catch (Throwable t) {
            return url;
        }
    }

    static void confirmDelete(MainActivity a, PageStore435.Entry e, Runnable after) {
        // Only the Delete button acts; Cancel just closes the card.
        PlainPopupCard.present(a, a.ab(), "Delete saved page?",
                (e.title.isEmpty() ? e.url : e.title) + UiText.t("\n\nThe offline copy is removed from this phone. The website itself is not affected."))
                .setPositiveButton(UiText.t("Delete"), (di, w) -> delete(a, e.id, after))
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /**
     * Runs on the IO thread; after always runs on the main thread, whether or not the delete
     * succeeded.
     */
    static void delete(MainActivity a, String id, Runnable after) {
        IO.execute(() -> {
            PageStore435 s = store(a);
            boolean ok; int at; PageStore435.Entry gone; synchronized (s) {
                // The position is read before removal so a failed write can restore the entry
                // where it was.
                at = s.find(id);
                gone = s.remove(id);
                // Nothing to write when the id was absent, so that case counts as success.
                ok = gone == null || s.save();
                // A failed write puts the entry back at its old position.
                if (!ok && gone != null) s.restore(gone, at);
            }
            // The archive is deleted only after the index write succeeded, and only for a name
            // that passes safeName.
            if (ok && gone != null && PageStore435.safeName(gone.file)) {
                new File(dir(a), gone.file).delete();
            }
            UI.post(() -> {
                if (!ok) RabexToast.show(a, "Could not delete (storage unavailable)", 0);
                if (after != null) after.run();
            });
        });
    }

    // The saved entry for this exact URL, or null.
    static PageStore435.Entry forUrl(Context c, String url) {
        // Runs on the calling thread and may load the index from disk on first use; findUrl's
        // index is read from list() inside the same lock.
        PageStore435 s = store(c); synchronized (s) { int i = s.findUrl(url); return i < 0 ? null : s.list().get(i); }
    }

    // --- in-app viewer: renders ONLY the saved file, scripts off --------
    static void open(MainActivity a, PageStore435.Entry e) {
        // Without a dialog underneath, only the viewer closes when leaving for the live page.
        open(a, e, null);
    }

    // hostUnder - when set, it is dismissed too when leaving for the live page.
    static void open(MainActivity a, PageStore435.Entry e, Dialog hostUnder) {
        // Returns at once when OfflineCenter.normal is false.
        if (!OfflineCenter.normal(a)) return;
        // The stored file name is checked before it is joined to the folder path.
        if (!PageStore435.safeName(e.file)) { RabexToast.show(a, "This saved page is damaged", 0); return; }
        File f = new File(dir(a), e.file);
        Dialog d = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(a.cBg());
        LinearLayout top = new LinearLayout(a); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(a.dp(6), FeatureTheme.sbh(a) + a.dp(4), a.dp(8), a.dp(6));
        top.setBackground(FeatureTheme.surfacePlainLight(a, 7));
        IconView back = new IconView(a, "back", a.cText()); back.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12));
        back.setContentDescription(UiText.t("Close"));
        back.setOnClickListener(v -> d.dismiss());
        top.addView(back, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        LinearLayout titles = new LinearLayout(a); titles.setOrientation(LinearLayout.VERTICAL);
        TextView t = a.tv(e.title.isEmpty() ? host(e.url) : e.title, 15, a.cText());
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); titles.addView(t);
        TextView st = a.tv(UiText.t("Offline copy · saved ") + DateUtils.getRelativeTimeSpanString(e.savedAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS), 11.5f, FeatureTheme.accent(a, 7));
        st.setSingleLine(true); titles.addView(st);
        top.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The live page is one tap away.
        TextView live = a.tv("Open live", 13, FeatureTheme.readableAccent(a, 7));
        live.setTypeface(Typeface.DEFAULT_BOLD); live.setGravity(Gravity.CENTER);
        live.setPadding(a.dp(12), 0, a.dp(12), 0); live.setMinHeight(a.dp(48));
        live.setContentDescription(UiText.t("Open the live page in a new tab"));
        // Closes the viewer and any host dialog, then opens the saved URL in a new tab.
        live.setOnClickListener(v -> { d.dismiss(); if (hostUnder != null) hostUnder.dismiss(); a.openInNewTab(e.url, false); });
        top.addView(live);
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));

        WebView wv = new WebView(a);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(false); // the archive needs none; offline stays inert
        s.setAllowFileAccess(true);    // file:// needed to READ the archive
        s.setAllowContentAccess(false);
        // Keeps the archive from fetching anything live.
        s.setBlockNetworkLoads(true);
        // No DOM storage and no saved form data, so the archive leaves no web state behind.
        s.setDomStorageEnabled(false); s.setSaveFormData(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
        // Overview mode with a wide viewport fits the saved page to the screen width.
        s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true);
        try {
            s.setAllowFileAccessFromFileURLs(false);
            s.setAllowUniversalAccessFromFileURLs(false);
        } catch (Throwable ignored) {}
        // Links never navigate inside the viewer; the ones handOff accepts
        // open the live page in a new tab.
        wv.setWebViewClient(new WebViewClient() {
            // Always returns true, so the WebView never navigates itself; handOff decides from
            // main frame, gesture and redirect flags whether the link leaves for a new tab.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                String url = r.getUrl().toString();
                if (OfflineOpen437.handOff(r.isForMainFrame(), r.hasGesture(), r.isRedirect(), url)) {
                    d.dismiss(); if (hostUnder != null) hostUnder.dismiss();
                    a.openInNewTab(url, false);
                }
                return true;
            }
            // The older overload is blocked the same way.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { return true; }
            // Detaches the dead WebView and closes the viewer; returning true tells the WebView
            // the app handled the crash, so the app process is not ended.
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail det) {
                try {
                    if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
                } catch (Throwable ignored) {}
                try { d.dismiss(); } catch (Throwable ignored) {}
                RingLog439.note(a, "web.renderer-gone.offline", null);
                return true;
            }
        });
        // No downloads from the saved state - ever.
        wv.setDownloadListener((u, ua, cd, mt, len) -> { });
        root.addView(wv, new LinearLayout.LayoutParams(-1, 0, 1));
        d.setContentView(root);
        Window w = d.getWindow();
        // Fills the whole screen in both directions.
        w.setLayout(-1, -1);
        FeatureTheme.optionB(a, w);
        RabexMotion.page(w);
        w.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        a.regPage(d);
        // Undoes the page registration and destroys the WebView so it is not used after the dialog
        // closes.
        d.setOnDismissListener(dismissed -> {
            a.pageStack.remove(d);
            a.pageShowListeners.remove(d);
            try { wv.stopLoading(); wv.destroy(); } catch (Throwable ignored) {}
        });
        // The file check runs off the main thread; the load follows on success.
        IO.execute(() -> {
            // Same test as in save: the archive must exist and be non-empty.
            boolean ok = f.isFile() && f.length() > 0;
            UI.post(() -> {
                if (!ok) {
                    d.dismiss();
                    RabexToast.show(a, "The offline copy is missing. Delete this entry and save the page again.", 1);
                    return;
                }
                // Loads by absolute file path; if loading throws, the viewer closes.
                try { wv.loadUrl("file://" + f.getAbsolutePath()); } catch (Throwable ex) { d.dismiss(); }
            });
        });
        // The dialog shows right away; the page appears once the IO check posts back, or the
        // dialog closes with a toast.
        d.show();
    }
}
