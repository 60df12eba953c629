package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONTokener;

public class DlUi {

    final MainActivity a;
    final DlEngine e;

    // --- what you can do with a single download ---
    void open(final DlCore.Item it) {
        try {
            // This check runs first so a file removed outside the app gets a clear message rather
            // than a failed open.
            if (Dl451.gone(a, it)) {
                RabexToast.show(a, "This file was deleted or moved outside Rabex Browser. Download it again to open it.", Toast.LENGTH_LONG);
                return;
            }
            Uri u = e.uriOf(it);
            // The order of these checks decides the handler: private items, media, office and text
            // previews, PDF, images, local PDF/txt/csv files, and only then an outside app. The
            // risky-name test guards the office and text previews. Every hand-off to another app
            // goes through riskyOpenWarn when the name matches.
            if (it.priv) a.openPrivate(new File(u.getPath()));
            else if (it.category.equals("Video") || it.category.equals("Audio"))
                a.playMedia(new String[]{u.toString()}, new String[]{it.name}, 0, null, null);
            else if (!a.t19().risky(it.name) && !DownloadPreviewPolicy.officeKind(u.getScheme(), it.name).isEmpty()) OfficePreview.open(a, u, it.name);
            else if (!a.t19().risky(it.name) && DownloadPreviewPolicy.contentText(u.getScheme(), it.name, it.mime) && a.safeDocumentUri(u)) a.openDownloadedText(u);
            else if (DownloadPreviewPolicy.contentPdf(u.getScheme(), it.name, it.mime) && a.safeDocumentUri(u)) a.t7().viewPdf(u);
            else if (Img450.inAppImage(it.category, u.getScheme(), u.getAuthority(), a.getPackageName(), a.t19().risky(it.name))) a.t10().viewImage(u.toString());
            else if (it.finalUri.startsWith("file:") &&
                ((it.name == null ? "" : it.name.toLowerCase()).endsWith(".pdf") ||
                 (it.name == null ? "" : it.name.toLowerCase()).matches(".*\\.(txt|csv)"))) {
                File f = new File(u.getPath());
                // A local file that no longer exists falls through to the same risky-or-external
                // choice as any other item.
                if (f.isFile()) a.openDownloadInApp(f, it.name == null ? "" : it.name.toLowerCase());
                else if (a.t19().risky(it.name)) riskyOpenWarn(it, u);
                else openExternal(it, u);
            } else if (a.t19().risky(it.name)) riskyOpenWarn(it, u);
            else openExternal(it, u);
        } catch (Throwable e) {
            // Any failure in choosing or launching a viewer ends in this one message.
            RabexToast.show(a, "File not found or no app can open it", Toast.LENGTH_LONG);
        }
    }
    void openExternal(DlCore.Item it, Uri u) {
        try {
            // audio/video go to the in-app media player
            if (!it.priv && Own448.media(it.mime, it.name)) {
                a.playMedia(new String[]{e.uriOf(it).toString()}, new String[]{it.name}, 0, null, null);
                return;
            }
            // Other apps get the outward URI, not the internal one, along with read permission for
            // it.
            Uri vu = e.outwardUri(it);
            Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(vu, it.mime != null && !it.mime.isEmpty() ? it.mime : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(i);
        } catch (Throwable e) {
            RabexToast.show(a, "File not found or no app can open it", Toast.LENGTH_LONG);
        }
    }

    // Dialog shown right before a potentially-dangerous file is sent to an external
    // handler. It explains the risk plainly instead of just blocking. Still lets the
    // user proceed once they understand.
    void riskyOpenWarn(final DlCore.Item it, final Uri u) {
        String n = it.name == null ? "" : it.name.toLowerCase(Locale.ROOT);
        String ext = "";
        // ext is the first entry of Tools19.RISKY that the lowercased name ends with, in list
        // order. It stays empty when none match.
        for (String e : Tools19.RISKY) { if (n.endsWith(e)) { ext = e; break; } }
        final String warn = ext;
        // The referring page's host is named when known; otherwise the download URL's host is
        // used.
        String host = a.hostOf(it.pageUrl.isEmpty()?it.url:it.pageUrl);
        AlertDialog w = PlainPopupCard.present(a, a.ab(),"Open potentially dangerous file?", it.name
            + UiText.f("\n\nFiles like this (%1$s) can run code on your phone or inside other apps. Only open it if you trust the site it came from (%2$s). Rabex Browser cannot check whether this file is safe: the browser has no virus scanner.\n\nThis warning shows for file types like .apk .exe .bat .jar .ps1 .lnk and Office files with macros, before Rabex Browser hands the file to another app.", warn,host))
            .setNegativeButton(UiText.t("Cancel"), null)
            .setPositiveButton(UiText.t("Open anyway"), (d, x) -> openExternal(it, u))
            .setNeutralButton(UiText.t("Why am I seeing this?"), (d, x) ->
                PlainPopupCard.present(a, a.ab(), "Why am I seeing this?",
                    UiText.t("Files like this can run code on your device or inside other apps. Only open it if you trust the site it came from (") + host + UiText.t("). Rabex Browser cannot check whether this file is safe - there is no malware scanner in the browser."))
                    .setPositiveButton(UiText.t("Close"), null).show())
            .create();
        w.show();
        // getButton returns null until the dialog is shown, so the red tint is applied after show
        // and any failure is ignored.
        try { w.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFFD8434C); } catch (Throwable ig) {}
    }
    // Share a finished download to another app through its outward URI.
    void share(DlCore.Item it) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND)
                .setType(it.mime != null && !it.mime.isEmpty() ? it.mime : "*/*")
                .putExtra(Intent.EXTRA_STREAM, e.outwardUri(it))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(i, UiText.t("Share")));
        } catch (Throwable e) { RabexToast.show(a, "Cannot share this file", Toast.LENGTH_SHORT); }
    }
    // ask for an expected SHA-256 so a mismatch is detected
    void expectedHash(final DlCore.Item it, final Runnable onChange) {
        final EditText ed = new EditText(a);
        ed.setSingleLine(true); ed.setText(it.expectedSha256);
        ed.setHint(UiText.t("SHA-256 code from the website, or empty to remove the check"));
        RabexFooter.builder(a, a.dark()?R.style.UcDlgD:R.style.UcDlgL)
            .setTitle(UiText.t("File check code (optional)")).setMessage(UiText.t("Paste the code from the website. Leave empty to skip the check."))
            .setView(ed).setPositiveButton(UiText.t("Save"), (d, x) -> {
                // The code is trimmed and lowercased before validation, so pasted uppercase hex is
                // accepted. An empty value clears the expected hash.
                String h = ed.getText().toString().trim().toLowerCase(Locale.ROOT);
                if (!h.isEmpty() && !DownloadReliability.sha256(h)) { RabexToast.show(a, "Use64 hexadecimal characters", Toast.LENGTH_LONG); return; }
                synchronized (e) {
                    // Nothing changes while the item is running or has status 3. Returning here
                    // also skips onChange.
                    if (it.running || it.status == 3) return;
                    String old = it.expectedSha256; it.expectedSha256 = h;
                    // If saving fails, the previous hash is restored so memory matches what is
                    // stored.
                    if (!e.save()) { it.expectedSha256 = old; RabexToast.show(a, "Could not save hash choice; original kept", Toast.LENGTH_LONG); return; }
                    e.changed(it);
                }
                // Runs outside the lock, and only after a successful save.
                onChange.run();
            }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    // --- in-depth verify: compute SHA-256, optionally compare to a pasted checksum ---
    void verify(final DlCore.Item it, final Runnable onDone) {
        final EditText ed = new EditText(a);
        ed.setHint(UiText.t("File check code from the website (optional)"));
        ed.setTextColor(a.cText());
        a.ab().setTitle(UiText.t("Verify file"))
            .setMessage(UiText.t("Paste the checksum from the website to compare. Leave empty to just show the SHA-256."))
            .setView(ed).setPositiveButton(UiText.t("Verify"), (d, x) -> {
                RabexToast.show(a, "Checking...", Toast.LENGTH_SHORT);
                // The pasted text goes to e.verify as typed, without trimming. onDone runs only
                // after the result card is shown.
                e.verify(it, ed.getText().toString(), () -> {
                    PlainPopupCard pc = new PlainPopupCard(a,"Result",a.ab());
                    pc.row("info","File verification",it.verify);
                    pc.builder .setPositiveButton(UiText.t("OK"),null); pc.show(); onDone.run();
                });
            }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    // --- details: per-item transfer facts, saved byte total, integrity markers ---
    void details(DlCore.Item it) {
        long dur = it.activeMs;
        // Average speed in bytes per second, counted over active time only. For example, 5,000,000
        // bytes in 2,000 ms gives 2,500,000 B/s. Zero active time shows 0.
        double avg = dur > 0 ? (it.done.get() * 1000.0 / dur) : 0;
        PlainPopupCard pc = new PlainPopupCard(a, UiText.t("Details"));
        // For status 3 the size row shows the bytes actually saved; otherwise it shows the
        // expected total.
        pc.row("pause","Status",status(it))
            .row("archive",it.category, DlEngine.size(it.status==3?DlEngine.savedBytes(it):it.total))
            .row("reload",UiText.t("Resumable"),UiText.t(it.ranges?"yes":"no"))
            .row("download",UiText.t("Connections"),it.usedConns>0?UiText.f("up to %s",String.valueOf(it.usedConns)):"-")
            .row("speed",UiText.t("Average / peak speed"),DlEngine.size((long)avg)+"/s / "+DlEngine.size((long)it.peak)+"/s")
            .row("reload",UiText.t("Retries"),String.valueOf(it.retries))
            .row("adShield",UiText.t("Integrity"),UiText.t(it.verify.isEmpty()?"not checked":it.verify));
        if(it.status==4 || it.restartRequired) pc.row("info","Recovery",DownloadReliability.advice(it.error,it.restartRequired));
        if(!it.note.isEmpty())pc.row("info","Note",it.note);
        if(!it.streamPlan.isEmpty()) pc.row("archive","Recovery action",it.streamAction.isEmpty()?"none":it.streamAction).note("Working bytes are retained on restart/cancel/remove. Downloads > Retained stream recovery shows bytes and export/restore options. No automatic cleanup or expiry.");
        if(!it.priv)pc.row("folderVideo","Saved to",it.finalUri.isEmpty()?"No saved location available":e.savedLocation(it));
        pc.row("link","From",PlainPopupCard.shortValue(it.url,100));
        pc.more("Technical details",t->{
            // The active global cap is converted to KB/s by integer division, so 1500 B/s reads as
            // 1. Data Saver reads "active" only when the setting is on and the network is metered.
            t.row("download",UiText.t("Current speed limit"),e.maxConn()+UiText.t(" connections")).row("speed",UiText.t("Configured / active global cap"),a.sp.getInt("dlLimitKBs",0)+UiText.t(" KB/s / ")+DlCore.globalLimitBps/1024L+UiText.t(" KB/s (0=off)")).row("speed",UiText.t("Per-file cap"),it.limitKBs+UiText.t(" KB/s (0=off)")).row("adShield",UiText.t("Strong ETag"),DlCore.validator(it).isEmpty()?UiText.t("no (single connection)"):"yes").row("info",UiText.t("Battery saver cap"),e.lowBattery()?"active":"off").row("info",UiText.t("Metered Data Saver"),!a.sp.getBoolean("dataSaver",false)||!e.metered()?"off":"active");
            if(!it.expectedSha256.isEmpty())t.row("file",UiText.t("File check code"),it.expectedSha256); if(!it.etag.isEmpty())t.row("file","ETag",it.etag); t.row("link",UiText.t("Source address"),it.url);
         });
        pc.builder.setPositiveButton(UiText.t("OK"),null);pc.show();
    }

    // --- batch: paste many links, pick which to keep ---
    void batch(String pre) {
        final EditText ed = new EditText(a); ed.setHint(UiText.t("Paste links, one per line")); ed.setMinLines(5); ed.setGravity(Gravity.TOP); ed.setTextColor(a.cText());
        // Text handed in by the caller takes precedence over the clipboard.
        if (pre != null) ed.setText(pre);
        else try {
                ClipboardManager cm =
                    (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = cm.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    String c = String.valueOf(clip.getItemAt(0).getText());
                    // String.valueOf turns a clip without text into "null", which fails this
                    // check, so the field stays empty.
                    if (c.contains("http")) ed.setText(c);
                }
            } catch (Throwable ig) {}
        a.ab().setTitle(UiText.t("Batch download")).setView(ed)
            .setPositiveButton(UiText.t("Analyze"), (d, x) -> {
                List<String> keep = new ArrayList<>();
                for (String ln : ed.getText().toString().split("[\\s]+")) {
                    if ((ln.startsWith("http://") || ln.startsWith("https://")) && !keep.contains(ln)) keep.add(ln);
                }
                if (keep.isEmpty()) { RabexToast.show(a, "No links found", Toast.LENGTH_SHORT); return; }
                // Only the first 50 unique links go to the chooser.
                if (keep.size() > 50) keep = keep.subList(0, 50);
                // The raw pasted text travels along so cancelling the chooser can restore it.
                chooser(keep, true, ed.getText().toString());
            }).setNegativeButton(UiText.t("Cancel"), null).show();
    }
    void chooser(final List<String> urls, final boolean probe) { chooser(urls, probe, null); }
    // --- shared link chooser: probe sizes in the background, check what to keep, enqueue ---
    void chooser(final List<String> urls, final boolean probe, final String backAs) {
        final SessionRequest sr = new SessionRequest(a);
        final LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(a.dp(16), a.dp(6), a.dp(16), 0);
        final List<CheckBox> boxes = new ArrayList<>(); final List<TextView> status = new ArrayList<>();
        final String[] names = new String[urls.size()];
        ScrollView sv = new ScrollView(a); sv.addView(col);
        for (int i = 0; i < urls.size(); i++) {
            names[i] = DlEngine.guessName(urls.get(i), null, null);
            CheckBox cb = new CheckBox(a); cb.setText(UiText.t(names[i])); cb.setChecked(true);
            cb.setTextColor(a.cText()); cb.setTextSize(14f); cb.setSingleLine(true);
            cb.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            col.addView(cb); boxes.add(cb);
            TextView s = a.tv(probe ? "Checking..." : a.hostOf(urls.get(i)), 11.5f, a.cSub());
            s.setPadding(a.dp(34), 0, 0, a.dp(4)); col.addView(s); status.add(s);
        }
        final long[] sizes = new long[urls.size()];
        // -1 marks a size not yet known.
        Arrays.fill(sizes, -1);
        final DlCore.Item[] probed = new DlCore.Item[urls.size()];
        final boolean[] cancelled = new boolean[1];
        // Probing runs one URL at a time on a background thread. Each row shows "Checking..."
        // until its result arrives.
        if (probe) new Thread(() -> {
            for (int i = 0; i < urls.size() && !cancelled[0]; i++) {
                DlCore.Item pr = new DlCore.Item(); pr.url = urls.get(i); pr.ua = sr.ua; pr.noNormalCookies = sr.privateSource; probed[i] = pr;
                String txt;
                try { e.core.probe(pr); sizes[i] = pr.total;
                    txt = (pr.total > 0 ? DlEngine.size(pr.total) : UiText.t("unknown size")) + (pr.ranges ? UiText.t("  resumable") : ""); }
                catch (Throwable ig) { txt = DlCore.human(ig);
                    // A failed probe means this entry is queued under its original URL with an
                    // empty MIME type.
                    probed[i] = null; }
                final String fin = txt; final int idx = i;
                // Status rows are views, so their text is set on the UI thread.
                a.ui.post(() -> status.get(idx).setText(UiText.t(fin)));
            }
        }).start();
        AlertDialog.Builder ch = a.ab().setTitle(urls.size() + UiText.t(" links")).setView(sv)
            .setPositiveButton(UiText.t("Add to queue"), (d, x) -> {
                int n = 0;
                for (int i = 0; i < urls.size(); i++) if (boxes.get(i).isChecked()) {
                    // The probed URL replaces the given one only when the probe succeeded and
                    // marked the item as probed.
                    e.add(probed[i] != null && probed[i].probed ? probed[i].url : urls.get(i), sr.ua, sr.referer, sr.referer, names[i], probed[i] != null ? probed[i].mime : "",
                        sr.privateSource, a.sp.getBoolean("wifiOnly", false), false,
                        1, 0L, false, sr.privateSource);
                    n++;
                }
                RabexToast.show(a, n + UiText.t(" added to queue"), Toast.LENGTH_SHORT); perms();
            })
            .setNeutralButton(UiText.t("Select none"), null).setNegativeButton(UiText.t("Cancel"), null);
        AlertDialog dlg = ch.create();
        // Any dismissal stops the probe thread before its next URL. A probe already in flight
        // still finishes and posts its status.
        dlg.setOnDismissListener(di -> cancelled[0] = true);
        // Cancelling a chooser opened from a batch paste reopens the batch editor with the same
        // text.
        if (backAs != null) dlg.setOnCancelListener(di -> a.ui.post(() -> batch(backAs)));
        // The neutral button's click listener is replaced after show, so pressing it toggles the
        // boxes without closing the dialog. If any box is on, all are cleared; otherwise all are
        // checked. The label flips to match.
        dlg.setOnShowListener(di -> dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            boolean anyOn = false;
            for (CheckBox b : boxes) anyOn |= b.isChecked();
            for (CheckBox b : boxes) b.setChecked(!anyOn);
            ((TextView) v).setText(UiText.t(anyOn ? "Select all" : "Select none"));
        }));
        dlg.show(); }

    // --- grab: scan the page for downloadable files (anchors + media) ---
    void grab() {
        MainActivity.Tab t = a.tab(); if (t == null || t.wv == null || t.url == null || t.url.isEmpty()) { RabexToast.show(a, "Open a web page first", Toast.LENGTH_SHORT); return; }
        // The script keeps only http(s) URLs, drops duplicates in page order, and returns at most
        // 1500 of them.
        t.wv.evaluateJavascript("(function(){var o=[];function add(u){if(u&&/^https?:/.test(u)&&o.indexOf(u)<0)o.push(u)}"
            + "document.querySelectorAll('a[href]').forEach(function(x){add(x.href)});"
            + "document.querySelectorAll('video,audio,source,embed').forEach(function(x){add(x.currentSrc||x.src)});"
            + "document.querySelectorAll('img').forEach(function(x){add(x.currentSrc||x.src)});"
            + "return JSON.stringify(o.slice(0,1500))})()", res -> {
            try {
                // evaluateJavascript delivers the script result JSON-encoded, so the stringified
                // array arrives as a JSON string literal. The first parse unwraps that string and
                // the second parses the array inside it.
                JSONArray arr = new JSONArray(new JSONTokener(res).nextValue().toString());
                List<String> files = new ArrayList<>(), imgs = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    // The query string is cut before the extension test, so "photo.png?w=200"
                    // still counts as an image. The URL that gets kept is the original one, query
                    // included.
                    String u = arr.getString(i), l = u.toLowerCase(); int q = l.indexOf('?'); if (q > 0) l = l.substring(0, q);
                    if (l.matches(".*\\.(jpe?g|png|gif|webp|bmp|svg)$")) imgs.add(u);
                    else if (DlEngine.looksLikeFile(u, "", null)) files.add(u);
                }
                List<String> pick = new ArrayList<>(files);
                // Images are offered only when no file links were found, and then at most 40 of
                // them.
                if (files.isEmpty()) pick.addAll(imgs.subList(0, Math.min(40, imgs.size())));
                if (pick.isEmpty()) { RabexToast.show(a, "No downloadable files found on this page", Toast.LENGTH_LONG); return; }
                if (files.isEmpty()) RabexToast.show(a, "No files found, showing images", Toast.LENGTH_SHORT);
                // Final cap of 60 entries for the chooser, which probes each one in turn.
                if (pick.size() > 60) pick = pick.subList(0, 60);
                chooser(pick, true);
            } catch (Throwable e) { RabexToast.show(a, "Could not scan this page", Toast.LENGTH_SHORT); }
        });
    }

    // --- clipboard watcher: offer to download a copied file link (consent card,
    //     not a silent add; once per distinct link, never for incognito) ---
    void clipCheck() {
        // Nothing is read from the clipboard in incognito tabs or the private world.
        if (a.tab().incognito || a.privateWorldActive) return;
        if (!a.sp.getBoolean("clipWatch", false)) return;
        try {
            ClipboardManager cm =
                (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return;
            CharSequence cs = clip.getItemAt(0).getText();
            if (cs == null) return;
            String u = cs.toString().trim();
            // Text containing a space is not taken as a single URL.
            if (!(u.startsWith("http://") || u.startsWith("https://")) || u.contains(" ")) return;
            // Only the last offered link is remembered. It is stored before the card is shown, so
            // dismissing the card does not bring the same link back. Copying a different link and
            // then this one again offers it again.
            if (u.equals(a.sp.getString("clipLast", ""))) return;              // already offered
            if (!DlEngine.looksLikeFile(u, "", null)) return;                 // only file links
            a.sp.edit().putString("clipLast", u).apply();
            PlainPopupCard pc = new PlainPopupCard(a,"Download copied link?",a.ab());
            pc.row("download",DlEngine.guessName(u,null,null),a.hostOf(u));
            pc.builder.setPositiveButton(UiText.t("Download"), (d, x) ->
                    newDownload(u, a.mobileUA, null, null, a.tab().url))
                .setNegativeButton(UiText.t("Not now"), null);
            pc.show();
        } catch (Throwable ig) {}
    }
}
