/*
 * Builds the tool pages: a storage overview, a cleanup list, automation toggles and a global
 * search, each drawn as a dialog through helpers on the activity. The constructor keeps the
 * activity and the download engine. The storage and cleanup pages read sizes from the file system,
 * from MediaStore queries and from engine items. Cleanup gathers Cand entries, lets checkboxes
 * mark them and runs their delete actions only after a confirmation, then rebuilds itself. Search
 * stores a category in a field, and its text watcher calls run on every edit, which rebuilds the
 * whole result list.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToolsUi {

    /**
     * The activity passed to the constructor; it supplies the context and every view helper used
     * here.
     */
    final MainActivity a;
    /**
     * Fetched once in the constructor through DlEngine.get; storage, cleanup and search all read
     * items from it.
     */
    final DlEngine eng;

    ToolsUi(MainActivity a) {
        this.a = a;
        this.eng = DlEngine.get(a);
    }

    /**
     * Recursive size: null or missing gives 0, a file gives its length, and a directory gives the
     * sum of its children. When listFiles returns null, the directory counts as 0. Example: a
     * folder with a 10-byte file and a subfolder holding a 5-byte file gives 15.
     */
    static long dirSize(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long t = 0;
        File[] kids = f.listFiles();
        if (kids != null)
            for (File k : kids) t += dirSize(k);
        return t;
    }

    /**
     * Deletes children depth-first so a directory is already empty when its own delete runs. With
     * deleteSelf false the root stays and only its contents go. Failed deletes are not reported.
     */
    static void wipe(File f, boolean deleteSelf) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null)
            for (File k : kids) wipe(k, true);
        if (deleteSelf) f.delete();
    }

    /** Clear one cache directory, keeping the WebView's own directories intact. */
    static void wipeCache(File cacheDir) {
        // getExternalCacheDir can return null, so both a null directory and an unlistable one end
        // the call with nothing removed.
        if (cacheDir == null) return;
        File[] kids = cacheDir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            String n = k.getName();
            // Skipped WebView entries keep everything inside them. Every other child, file or
            // folder, is removed completely.
            if (n.equals("WebView") || n.equals("org.chromium.android_webview")) continue;
            wipe(k, true);
        }
    }

    /** Bytes in the internal and external cache dirs. */
    long cacheSize() {
        // Either directory may be null or missing; dirSize counts that side as 0.
        return dirSize(a.getCacheDir()) + dirSize(a.getExternalCacheDir());
    }

    /** Sums the size column of the matching rows; -1 when the query fails. */
    long queryOwn(android.net.Uri uri, String selection, String[] args) {
        // Projects only the SIZE column, so each row is read with getLong(0). The cursor is closed
        // by try-with-resources. A null cursor yields 0, while any exception (for example a denied
        // permission) yields -1, which callers treat as unknown.
        try (android.database.Cursor cur = a.getContentResolver()
                .query(uri, new String[]{android.provider.MediaStore.MediaColumns.SIZE},
                        selection, args, null)) {
            long total = 0;
            while (cur != null && cur.moveToNext()) total += cur.getLong(0);
            return total;
        } catch (Throwable t) {
            return -1;
        }
    }

    /* ---------- Storage ---------- */

    void storage() {
        new StorageCenter(a).show();
    }

    void offline() {
        OfflineCenter.show(a);
    }

    void storageLegacy() {
        LinearLayout body = a.mbody();
        Dialog page = a.mpage("Storage", body);
        // StatFs on the primary external storage volume supplies total and available bytes; used
        // is derived as their difference.
        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long total = sf.getTotalBytes(), free = sf.getAvailableBytes(), used = total - free;
        body.addView(a.tv(DlEngine.size(used) + UiText.t(" used of ") + DlEngine.size(total), 17, a.cText()));
        ProgressBar pb = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(1000);
        // The bar runs from 0 to 1000, so this is per-mille. Example: 30 GB used of 120 GB gives
        // 30*1000/120 = 250. Math.max(1, total) avoids dividing by zero when StatFs reports 0.
        pb.setProgress((int) (used * 1000 / Math.max(1, total)));
        // The bar turns red when less than a tenth of the volume is free; otherwise it is blue.
        pb.getProgressDrawable().setColorFilter(
                free < total / 10 ? 0xFFE62117 : 0xFF3F5BFF, android.graphics.PorterDuff.Mode.SRC_IN);
        // A width of -1 is MATCH_PARENT; the height is 6 dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, a.dp(6));
        lp.topMargin = a.dp(8);
        body.addView(pb, lp);
        body.addView(a.tv(DlEngine.size(free) + UiText.t(" free"), 13, a.cSub()));

        /* Tracked total of completed, non-private downloads; -1 means unknown. */
        long ucTotal = 0, videos = -1, files = -1;
        // Only non-private items with status 3 are summed. A negative total is clamped to 0 so
        // that unknown sizes do not reduce the sum.
        for (DlCore.Item it : eng.all()) {
            if (it.status == 3 && !it.priv) {
                ucTotal += Math.max(0, it.total);
            }
        }
        // MediaStore.Downloads exists from API 29. Below that level, files stays -1 and the row
        // falls back to the tracked total.
        if (Build.VERSION.SDK_INT >= 29) {
            files = queryOwn(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    "relative_path LIKE ?", new String[]{"Download/Rabex Browser%"});
        }
        // Without media permission, videos stays -1 and the row shows a prompt instead of a size.
        if (a.hasMediaPerm()) {
            videos = queryOwn(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null);
        }
        body.addView(a.msec("Breakdown"));
        // A query failure also leaves -1 here, so it falls back to the engine's tracked total in
        // the same way as an old API level.
        body.addView(row("Rabex Browser downloads folder", files >= 0
                ? DlEngine.size(files) : DlEngine.size(ucTotal) + UiText.t(" (tracked)")));
        body.addView(row("Videos on phone", videos >= 0
                ? DlEngine.size(videos) : "Allow video access in Rabex Player"));
        body.addView(row("Private files", DlEngine.size(dirSize(new File(a.getFilesDir(), "private")))));
        body.addView(row("Active download working bytes", DlEngine.size(dirSize(new File(a.getFilesDir(), "dl")))));
        body.addView(row("Retained stream recovery (no automatic cleanup)",
                DlEngine.size(dirSize(new File(a.getFilesDir(), "stream-recovery")))));
        // Measured once, this value feeds both the Cache row and the Clear cache row; it only
        // changes when the page is rebuilt.
        final long cacheBytes = cacheSize();
        body.addView(row("Cache", DlEngine.size(cacheBytes)));
        body.addView(a.mrow("Clear cache", DlEngine.size(cacheBytes), () ->
                PlainPopupCard.present(a, a.ab(), "Clear cache?", "Removes temporary files and the page cache. Your downloads, bookmarks and logins stay.").setPositiveButton(UiText.t("Clear"), (d, w) -> {
                    // Files go first, then each tab's WebView cache, then the current tab again.
                    // Each clearCache call has its own guard, so one failure does not skip the
                    // rest.
                    wipeCache(a.getCacheDir());
                    wipeCache(a.getExternalCacheDir());
                    for (MainActivity.Tab t : a.tabs) if (t.wv != null)
                        try { t.wv.clearCache(true); } catch (Throwable ignore) {}
                    try { if (a.tab().wv != null) a.tab().wv.clearCache(true); } catch (Throwable ignore) {}
                    // After clearing, this page closes and storage() opens StorageCenter instead
                    // of this page.
                    page.dismiss();
                    storage();
                }).setNegativeButton(UiText.t("Cancel"), null).show()));
        // When FeatureTheme.family returns 7, this page stays open under the cleanup page; any
        // other value closes it first.
        body.addView(a.mrow("Storage cleanup", null, () -> { if (FeatureTheme.family(a) != 7) page.dismiss(); cleanup(); }));
        page.show();
    }

    /**
     * The key label has zero width and weight 1, so it fills the spare space and pushes the value
     * to the row's right end.
     */
    View row(String k, String v) {
        LinearLayout r = new LinearLayout(a);
        r.setPadding(0, a.dp(10), 0, a.dp(10));
        TextView tk = a.tv(k, 15, a.cText());
        if (PopupGlass.settingsRowRoute(a)) tk.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        tk.setTag("rabexSettingsInk");
        r.addView(tk, new LinearLayout.LayoutParams(0, -2, 1));
        TextView tv = a.tv(v, 14, a.cSub());
        tv.setTag("rabexSettingsInk");
        r.addView(tv);
        return r;
    }

    /* ---------- Cleanup suggestions ----------
     * Only suggests — never deletes without a checkbox and confirmation. */

    void cleanup() {
        // Candidates come from three sources in order: engine items, the cache, then Gallery443Ui.
        // The checkbox list keeps that order.
        final List<Cand> cands = new ArrayList<>();
        long now = System.currentTimeMillis();

        /* Duplicate suggestions are advisory: the key is only the name
         * (without a " (n)" suffix) and the byte count. */
        java.util.Set<String> dupKeys = new java.util.HashSet<>();
        for (DlCore.Item it : eng.all()) {
            if (it.priv) continue;
            /* Stream items are never offered for cleanup. */
            if (!it.streamPlan.isEmpty()) continue;
            // Failed items (status 4) are removed with false as the second argument. The
            // completed-item candidates below pass true.
            if (it.status == 4) {
                // When the size is not known, -1 is stored; the selection summary then counts the
                // entry as an unknown-size item.
                final DownloadDiscard.Size ds = DownloadDiscard.partial(it);
                cands.add(cand("Failed: " + it.name,
                        "Failed download, partial data " + ds.text(),
                        ds.known ? ds.bytes : -1, ds.text(), () -> eng.remove(it.id, false)));
            } else if (it.status == 3) {
                // Strips one trailing " (n)" before the extension and appends the recorded total.
                // Example: "clip (2).mp4" with total 5000 becomes "clip.mp4|5000", the same key as
                // "clip.mp4" with total 5000.
                String key = it.name.replaceAll(" \\(\\d+\\)(\\.[^.]*)?$", "$1") + "|" + it.total;
                final DownloadDiscard.Size ds = DownloadDiscard.finalFile(a, it);
                // The checks are exclusive and run in this order: duplicate, then old, then large.
                // A completed item yields at most one candidate.
                if (!dupKeys.add(key)) {
                    cands.add(cand("Possible duplicate: " + it.name, "Name/size match ONLY, content not verified",
                            ds.known ? ds.bytes : -1, ds.text(), () -> eng.remove(it.id, true)));
                } else if (now - it.completedAt > 90L * 24 * 3600 * 1000) {
                    cands.add(cand("Old: " + it.name, "Downloaded over 90 days ago",
                            ds.known ? ds.bytes : -1, ds.text(), () -> eng.remove(it.id, true)));
                } else if (it.total > 200L << 20) {
                    cands.add(cand("Large: " + it.name, "Over 200 MB",
                            ds.known ? ds.bytes : -1, ds.text(), () -> eng.remove(it.id, true)));
                }
            }
        }

        long cBytes = cacheSize();
        // The cache is offered only when it holds bytes. Its action clears both cache directories
        // and every tab's WebView cache.
        if (cBytes > 0) {
            cands.add(cand(UiText.t("Cache"), "Temporary files and page cache", cBytes, DlEngine.size(cBytes),
                    () -> {
                wipeCache(a.getCacheDir());
                wipeCache(a.getExternalCacheDir());
                for (MainActivity.Tab t : a.tabs) if (t.wv != null)
                    try { t.wv.clearCache(true); } catch (Throwable ignore) {}
            }));
        }

        // Each entry must be an Object[] of label, sub, Long size, size text and Runnable, in that
        // order; the casts fail on any other shape.
        for (Object[] c : Gallery443Ui.candidates(a))
            cands.add(cand((String) c[0], (String) c[1], ((Long) c[2]).longValue(), (String) c[3], (java.lang.Runnable) c[4]));

        LinearLayout body = a.mbody();
        Dialog page = a.mpage("Storage cleanup", body);
        body.addView(a.tv(
                "Stream items and recovery are excluded: their working/final bytes are kept and no storage savings are promised. Normal files below are deleted only after exact selection and confirmation. Name/size matches are only candidates; inspect content first. No duplicate safety guarantee.",
                12.5f, a.cSub()));

        // This label stays empty until the first checkbox changes.
        final TextView summary = a.tv("", 14, a.cText());
        final java.util.List<CheckBox> boxes = new java.util.ArrayList<>();
        if (cands.isEmpty()) {
            body.addView(a.tv("Nothing to clean up right now.", 15, a.cText()));
        }
        for (Cand c : cands) {
            CheckBox cb = new CheckBox(a);
            cb.setText(c.label + "\n" + c.sizeText + "  -  " + c.sub);
            cb.setTextColor(a.cText());
            cb.setTextSize(14);
            // Each change recounts every candidate from scratch. Example: two checked entries of
            // 100 MB and -1 show "2 selected, 100 MB + 1 unknown-size item".
            cb.setOnCheckedChangeListener((v, on) -> {
                c.on = on;
                int n = 0; long known = 0; int unknown = 0;
                for (Cand x : cands) if (x.on) {
                    n++;
                    if (x.size >= 0) known += x.size; else unknown++;
                }
                summary.setText(n + UiText.t(" selected, ") + DlEngine.size(known)
                        + (unknown > 0 ? " + " + unknown + UiText.t(unknown == 1 ? " unknown-size item" : " unknown-size items") : ""));
            });
            boxes.add(cb);
            body.addView(cb);
        }
        body.addView(summary);
        TextView del = a.pbtn("Delete selected");
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, a.dp(48));
        dlp.topMargin = a.dp(16);
        body.addView(del, dlp);
        del.setOnClickListener(v -> {
            // The selection is recounted at click time. With nothing selected, only a toast
            // appears and no dialog opens.
            int sel = 0; long freed = 0; int unknown = 0;
            for (Cand c : cands) if (c.on) {
                sel++;
                if (c.size >= 0) freed += c.size; else unknown++;
            }
            if (sel == 0) { RabexToast.show(a, "Select something first", 0); return; }
            StringBuilder names = new StringBuilder();
            // Lists each selected label with its size text so the confirmation names exactly what
            // will go.
            for (Cand c : cands) if (c.on) names.append("\n").append(c.label).append(" - ").append(c.sizeText);
            PlainPopupCard.present(a, a.ab(), UiText.f("Delete %s items?", String.valueOf(sel)), UiText.t("Only these selected items will be deleted for good (no copy is kept):") + names + UiText.t("\nKnown selected size: ") + DlEngine.size(freed)
                            + (unknown > 0 ? UiText.t(" plus ") + unknown + UiText.t(unknown == 1 ? " unknown-size item" : " unknown-size items") : "")).setPositiveButton(UiText.t("Delete"), (d, w) -> {
                        // Runs only after the positive button, in candidate order.
                        int attempt = 0, err = 0;
                        for (Cand c : cands) if (c.on) {
                            attempt++;
                            /* A failing entry does not stop the remaining selected ones. */
                            try { c.del.run(); } catch (Throwable ignore) { err++; }
                        }
                        /* Report only attempts and errors; deletion is not verified here. */
                        RabexToast.show(a, attempt + UiText.t(" removal attempts, ") + err + " reported errors. Check manager/storage; deletion and freed space are not confirmed.", 1);
                        // The page is rebuilt from fresh data, so removed items disappear, sizes
                        // are measured again and every checkbox starts unchecked.
                        page.dismiss();
                        cleanup();
                    }).setNegativeButton(UiText.t("Cancel"), null).show();
        });
        page.show();
    }

    /**
     * Holds one cleanup entry: size -1 means unknown, on mirrors its checkbox, and del carries out
     * the removal.
     */
    static class Cand {
        String label, sub, sizeText; long size;
        boolean on; Runnable del;
    }

    /**
     * New entries start unselected; on is set only by the checkbox listener.
     */
    Cand cand(String label, String sub, long size, String sizeText, Runnable del) {
        Cand c = new Cand();
        c.label = label; c.sub = sub; c.size = size; c.sizeText = sizeText; c.del = del;
        return c;
    }

    /* ---------- Automation ----------
     * Simple on/off rules for downloads. */

    void automation() {
        // Each toggle passes a key and a default. Only the low-storage and battery rules default
        // to on.
        LinearLayout body = a.mbody();
        Dialog page = a.mpage("Automation", body);
        body.addView(a.tv(
                "Simple rules for your downloads. Each one can be turned on or off. They work while Rabex Browser is running or downloads are active.",
                12.5f, a.cSub()));
        body.addView(a.ptog("Wi-Fi connects: resume paused downloads",
                "Resumes downloads that were paused on mobile data by the rule below", "autoWifi", false));
        body.addView(a.ptog("Mobile data starts: pause large downloads",
                "Pauses downloads bigger than 100 MB", "autoMobilePause", false));
        body.addView(a.ptog("Charging: start scheduled downloads",
                "Scheduled downloads begin as soon as the charger is connected", "autoCharge", false));
        body.addView(a.ptog("Low storage: stop new downloads",
                "Does not start new downloads when under 500 MB is free", "autoLowStorage", true));
        body.addView(a.ptog("Battery below 20%: reduce downloads",
                "Runs one download at a time with fewer connections (Battery Saver Downloads)", "autoBattery", true));
        body.addView(a.msec("Always on"));
        body.addView(a.tv(
                "Finished videos appear in Rabex Player automatically because they are saved in your phone's Downloads folder.",
                13, a.cSub()));
        page.show();
    }

    void network() {
        a.networkCenter().show();
    }

    /* ---------- Global search ----------
     * One place that reaches bookmarks, history, downloads, notes,
     * open tabs, videos and files on the phone. */

    void search() { search(null, null); }

    /**
     * Null means every group, including the Go group. Otherwise only the group whose key matches
     * is searched: tabs, notes, bookmarks, history, downloads, videos or files.
     */
    String cat;

    /** Trimmed query text as typed, before lowercasing. Set with each text change. */
    String raw;

    /**
     * In private mode the call returns before cat changes or any page opens. Otherwise cat stays
     * set until the next call, and run reads it on each keystroke.
     */
    void search(String cat, String seed) {
        if (a.privateWorldActive) {
            a.unavailableFeature("Normal global search", "Normal history/bookmarks/files are not searched in Private Mode.");
            return;
        }
        this.cat = cat;
        LinearLayout body = a.mbody();
        final Dialog page = a.mpage("Search everything", body);
        EditText q = new EditText(a);
        q.setHint(UiText.t("Bookmarks, history, downloads, videos, files"));
        q.setSingleLine(true);
        q.setTextColor(a.cText());
        body.addView(q);
        final LinearLayout res = new LinearLayout(a);
        res.setOrientation(LinearLayout.VERTICAL);
        body.addView(res);

        q.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int ac) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(android.text.Editable s) {
                raw = s.toString().trim();
                // The lowercased text is what gets matched, while raw keeps the trimmed original
                // casing for the address item.
                run(raw.toLowerCase(), res, page);
            }
        });
        // Setting the seed fires the watcher, so results are already built when the page shows.
        if (seed != null && !seed.isEmpty()) q.setText(seed);
        // Focus and the soft keyboard are requested on show, because the window does not exist
        // before then.
        page.setOnShowListener(d -> {
            q.requestFocus();
            ((android.view.inputmethod.InputMethodManager) a.getSystemService(
                    Context.INPUT_METHOD_SERVICE)).showSoftInput(q, 0);
        });
        page.show();
    }

    void group(LinearLayout res, String name) {
        res.addView(a.msec(name));
    }

    /**
     * Title and subtitle are single lines cut with an ellipsis, so long URLs or file names keep
     * the row height fixed.
     */
    void item(LinearLayout res, String title, String sub, java.lang.Runnable act) {
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, a.dp(8), 0, a.dp(8));
        TextView t = a.tv(title, 14.5f, a.cText());
        if (PopupGlass.settingsRowRoute(a)) t.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        t.setTag("rabexSettingsInk");
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(t);
        TextView s = a.tv(sub, 11.5f, a.cSub());
        s.setTag("rabexSettingsInk");
        s.setSingleLine(true);
        s.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(s);
        row.setOnClickListener(v -> act.run());
        res.addView(row);
    }

    /**
     * The list is cleared on every call. Queries shorter than two characters leave it empty with
     * no message. n starts at 1, so n <= 1 at the end means no match beyond the plain web-search
     * item.
     */
    void run(String qq, LinearLayout res, Dialog page) {
        res.removeAllViews();
        if (qq.length() < 2) return;
        int n = 1;

        if (cat == null) {
            /* Web search comes first. */
            group(res, "Go");
            item(res, UiText.t("Search the web for \"") + qq + "\"", "Uses your search engine", () -> {
                page.dismiss();
                a.openUrl(qq);
            });
            // Text with a dot and no space is treated as an address. If raw lowercased equals qq,
            // the typed casing is used. Example: "Example.com/Path" opens with its capitals kept.
            if (qq.contains(".") && !qq.contains(" ")) {
                final String addr = raw != null && raw.toLowerCase().equals(qq) ? raw : qq;
                item(res, UiText.t("Open ") + addr, "Open as address", () -> {
                    page.dismiss();
                    a.openUrl(addr);
                });
                n++;
            }
        }

        if (cat == null || cat.equals("tabs")) {
            /* Open tabs. */
            int tn = 0;
            for (int i = 0; i < a.tabs.size(); i++) {
                MainActivity.Tab t = a.tabs.get(i);
                // Incognito tabs are never listed. idx is the tab's position in a.tabs, not its
                // position among the results.
                if (t.incognito) continue;
                String ti = t.title == null ? "" : t.title;
                String u = t.url == null ? "" : t.url;
                if (!ti.toLowerCase().contains(qq) && !u.toLowerCase().contains(qq)) continue;
                if (tn == 0) group(res, "Open tabs");
                tn++; n++;
                final int idx = i;
                item(res, ti.isEmpty() ? u : ti, u, () -> {
                    page.dismiss();
                    a.showTab(idx);
                });
            }

        }

        if (cat == null || cat.equals("notes")) {
            /* Notes. */
            JSONArray notes = a.arr("notes");
            int nn = 0;
            // Walking the array backwards lists the newest entries first. The loop stops after
            // eight matches.
            for (int i = notes.length() - 1; i >= 0 && nn < 8; i--) {
                JSONObject o = notes.optJSONObject(i);
                if (o == null) continue;
                String text = (o.optString("title") + " " + o.optString("text")).toLowerCase();
                if (!text.contains(qq)) continue;
                if (nn == 0) group(res, "Notes");
                nn++; n++;
                item(res, o.optString("title").isEmpty() ? "(untitled)" : o.optString("title"),
                        o.optString("text").replace('\n', ' '), () -> {
                            page.dismiss();
                            // Opens the matched note object in the note editor, passing null for
                            // the other three arguments.
                            a.st().editNote(o, null, null, null);
                        });
            }

        }

        /* Bookmarks + history. */
        String[] keys = {"bookmarks", "history"};
        String[] heads = {"Bookmarks", "History"};
        // Bookmarks and history share one loop. Each key is skipped unless cat is null or equals
        // that key, and each group is capped at eight.
        for (int k = 0; k < 2; k++) {
            if (cat != null && !cat.equals(keys[k])) continue;
            JSONArray arr = a.arr(keys[k]);
            int bn = 0;
            for (int i = arr.length() - 1; i >= 0 && bn < 8; i--) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String title = o.optString("title");
                String u = o.optString("url");
                if (!title.toLowerCase().contains(qq) && !u.toLowerCase().contains(qq)) continue;
                if (bn == 0) group(res, heads[k]);
                bn++; n++;
                item(res, title.isEmpty() ? u : title, u, () -> {
                    page.dismiss();
                    a.openUrl(u);
                });
            }
        }

        if (cat == null || cat.equals("downloads")) {
            /* Completed downloads. */
            int dn = 0;
            for (DlCore.Item it : eng.all()) {
                // Only non-private items with status 3 are searched, by name alone. At most eight
                // are shown.
                if (it.status != 3 || it.priv) continue;
                if (!it.name.toLowerCase().contains(qq)) continue;
                if (dn == 0) group(res, "Downloads");
                dn++; n++;
                if (dn > 8) break;
                item(res, it.name, DlEngine.size(it.total) + "  " + it.category, () -> a.dl().open(it));
            }
        }

        if (cat == null || cat.equals("videos")) {
            /* Videos on the phone. */
            if (a.hasMediaPerm()) {
                // The lowercased query goes into a LIKE pattern as a selection argument. Rows come
                // newest-added first and stop at eight. Any failure silently leaves the Videos
                // group out.
                try (android.database.Cursor c = a.getContentResolver().query(
                        android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{android.provider.MediaStore.Video.Media._ID,
                                android.provider.MediaStore.Video.Media.DISPLAY_NAME,
                                android.provider.MediaStore.Video.Media.SIZE},
                        android.provider.MediaStore.Video.Media.DISPLAY_NAME + " LIKE ?",
                        new String[]{"%" + qq + "%"}, android.provider.MediaStore.Video.Media.DATE_ADDED + " DESC")) {
                    int vn = 0;
                    while (c != null && c.moveToNext() && vn < 8) {
                        long id = c.getLong(0);
                        String nm = c.getString(1);
                        if (vn == 0) group(res, "Videos");
                        vn++; n++;
                        item(res, nm, DlEngine.size(c.getLong(2)), () -> a.playVideo(
                                android.content.ContentUris.withAppendedId(
                                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), nm));
                    }
                } catch (Throwable ignore) {
                }
            }

        }

        if (cat == null || cat.equals("files")) {
            /* Files in the phone's Download folder. */
            if (Build.VERSION.SDK_INT >= 29) {
                try (android.database.Cursor c = a.getContentResolver().query(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        new String[]{android.provider.MediaStore.Downloads._ID,
                                android.provider.MediaStore.Downloads.DISPLAY_NAME,
                                android.provider.MediaStore.Downloads.SIZE,
                                android.provider.MediaStore.Downloads.MIME_TYPE},
                        android.provider.MediaStore.Downloads.DISPLAY_NAME + " LIKE ? AND "
                                + android.provider.MediaStore.Downloads.RELATIVE_PATH + " LIKE ?",
                        new String[]{"%" + qq + "%", "Download%"}, android.provider.MediaStore.Downloads.DATE_ADDED + " DESC")) {
                    int fn = 0;
                    while (c != null && c.moveToNext() && fn < 8) {
                        long id = c.getLong(0);
                        String nm = c.getString(1);
                        String mime = c.getString(3);
                        if (fn == 0) group(res, "Files");
                        fn++; n++;
                        item(res, nm, DlEngine.size(c.getLong(2)), () -> {
                            try {
                                a.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW)
                                        .setDataAndType(android.content.ContentUris.withAppendedId(
                                                android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, id),
                                                mime == null ? "*/*" : mime)
                                        .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION));
                            } catch (Throwable t) {
                                RabexToast.show(a, "No app can open this", 0);
                            }
                        });
                    }
                } catch (Throwable ignore) {
                }
            }

        }

        // Shown only when no group added a match; the web-search item alone does not count.
        if (n <= 1) res.addView(a.empty("No other matches"));
    }
}
