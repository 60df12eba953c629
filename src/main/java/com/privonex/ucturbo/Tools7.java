/*
 * Holds the PDF tools (viewing, turning images into a PDF, merging PDFs and extracting pages), a
 * Google Lens hand-off, a split-view notice and voice commands, all working through the
 * MainActivity held in a field. File and speech pickers are started with the RC_* request codes,
 * and onResult sends each result by its code to viewPdf, imagesToPdf, mergePdfs, extract or
 * runVoice. Every working copy is a rabex_pdf_*.pdf temp file in the cache directory; the viewer
 * that opens a copy deletes it, and the constructor removes leftovers older than a day. Rendering
 * and saving run on background threads and report back through done on the UI thread. Saving goes
 * to MediaStore Downloads, so it only works on API 29 and newer.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Tools7 {

    /**
     * Activity used for context, dialogs, the content resolver, preferences and tab state; every
     * method here goes through it.
     */
    final MainActivity a;

    // —— PDF viewer/creator ——
    static final int RC_VIEW=7740, RC_IMGS=7741, RC_MERGE=7742, RC_EXTRACT=7743, RC_VOICE=7744;
    /**
     * Dialogs currently shown by viewLegacyFile. Each is added before show() and removed by its
     * dismiss listener, so closePdfs can reach every open viewer.
     */
    final Set<Dialog> pdfDialogs = new HashSet<>();

    Tools7(MainActivity a) {
        this.a = a;
        // Sweeps stale temp copies. Only names with the same prefix and suffix that toCache and
        // viewUrl use are listed, and listFiles returns null if the directory can't be read, hence
        // the null check.
        File[] stale = a.getCacheDir().listFiles((d, n) -> n.startsWith("rabex_pdf_") && n.endsWith(".pdf"));
        // 86400000 ms is 24 hours, so a copy from an earlier session that was never cleaned up is
        // removed on a later start.
        if (stale != null) for (File f : stale) if (System.currentTimeMillis() - f.lastModified() > 86400000L) f.delete();
    }

    // Opens the PDF hub.
    void studio() { PdfHub.open(a); }

    /**
     * Menu index w picks the action: 3 saves the current page; 1 opens a multi-select image picker
     * under RC_IMGS; 0 and 2 both open a single PDF picker under RC_VIEW.
     */
    void classicStudio() {
        a.ab().setTitle(UiText.t("PDF workspace"))
        .setItems(UiText.t(new String[]{"Open PDF workspace","Images to PDF","Merge / extract: open PDF, then Pages","Save current page as PDF"}), (d,w) -> {
            if (w == 3) { a.savePdf(); return; }
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(w==1 ? "image/*" : "application/pdf");
            if (w==1) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // startActivityForResult throws when no app handles ACTION_OPEN_DOCUMENT, which is
            // caught here and shown as a toast.
            try { a.startActivityForResult(i, w==1 ? RC_IMGS : RC_VIEW); }
            catch (Exception e) { RabexToast.show(a, "No file picker found", 0); }
        }).show();
    }

    /**
     * Returns true when the request code was handled here. PdfUi and PdfWorkspace are asked first,
     * then RC_VOICE (7744) is handled before the 7740–7743 range check, because it lies outside
     * that range.
     */
    boolean onResult(int req, int code, Intent data) {
        if (PdfUi.result(a, req, code, data)) return true;
        if (PdfWorkspace.result(req, code, data)) return true;
        if (req == RC_VOICE) {
            if (code == MainActivity.RESULT_OK && data != null) {
                ArrayList<String> res = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (res != null && !res.isEmpty()) runVoice(res.get(0));
            }
            return true;
        }
        if (req < RC_VIEW || req > RC_EXTRACT) return false;
        // A cancelled or empty pick still counts as handled, since the code belongs to this class.
        if (code != MainActivity.RESULT_OK || data == null) return true;
        final ArrayList<Uri> uris = new ArrayList<>();
        // Multi-select pickers return ClipData, while single picks only fill getData. For example,
        // three chosen images give three URIs here.
        if (data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        if (uris.isEmpty()) return true;
        // The viewer and extract use only the first URI; the image converter uses all of them.
        if (req == RC_VIEW) viewPdf(uris.get(0));
        else if (req == RC_IMGS) imagesToPdf(uris);
        else if (req == RC_MERGE) {
            if (uris.size() < 2) RabexToast.show(a, "Pick two or more PDFs", 0);
            else mergePdfs(uris, null);
        } else extract(uris.get(0));
        return true;
    }

    // Dismisses every open PDF dialog.
    void closePdfs() {
        // Iterates over a copy because each dismiss runs the viewer's dismiss listener, which
        // removes that dialog from pdfDialogs while the loop is running.
        for (Dialog d : new ArrayList<>(pdfDialogs)) d.dismiss();
        pdfDialogs.clear();
    }

    /**
     * Copies the URI's content into a fresh cache file whose name matches the constructor's sweep.
     * If the copy fails, the partial file is deleted and the error is rethrown. On success the
     * caller owns the file and must delete it.
     */
    File toCache(Uri u) throws Exception {
        File f = File.createTempFile("rabex_pdf_", ".pdf", a.getCacheDir());
        try {
            PdfInput.copy(a.getContentResolver().openInputStream(u), f);
            return f;
        } catch (Throwable t) { f.delete(); throw t; }
    }

    /**
     * The URI is checked on the calling thread, and only an allowed source reaches the background
     * copy.
     */
    void viewPdf(Uri u) {
        if (!a.safeDocumentUri(u)) {
            RabexToast.show(a, "This document source is not allowed", 0);
            return;
        }
        new Thread(() -> {
            File tmp = null;
            try {
                tmp = toCache(u);
                // The effectively final copy lets the cleanup lambda capture the file, because tmp
                // is reassigned in the try.
                final File viewed = tmp;
                a.presentExternal(PdfHub.externalOpener(a, u, tmp), () -> viewed.delete());
            } catch (Throwable t) {
                if (tmp != null) tmp.delete();
                // The failure toast is posted to the UI thread and skipped once the activity is
                // destroyed.
                a.runOnUiThread(() -> {
                    if (!a.isDestroyed()) RabexToast.show(a, "Could not open PDF. Check access and the 32 MB limit.",
                            1);
                });
            }
        }).start();
    }

    void viewUrl(String url) {
        // Capture page credentials before leaving the UI thread.
        final SessionRequest request = new SessionRequest(a);
        RabexToast.show(a, "Opening PDF...", 0);
        new Thread(() -> {
            File tmp = null;
            HttpURLConnection connection = null;
            try {
                // An empty result from ExternalUrl.valid means the URL was rejected, and it is
                // treated like any other load error.
                String safe = ExternalUrl.valid(url);
                if (safe.isEmpty()) throw new IOException("Invalid URL");
                connection = (HttpURLConnection) new URL(safe).openConnection();
                // A 3xx response is not followed, so it reaches the non-200 check and fails, as
                // the error toast says.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // The Cookie header comes from the session captured above on the UI thread; no
                // header is sent when it returns null.
                String cookie = request.cookie(safe);
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP status");
                // Rejects a declared length over 33554432 bytes (32 MiB). An unknown length
                // returns -1 and passes this check.
                if (connection.getContentLengthLong() > 33554432L) throw new IOException("Too large");
                tmp = File.createTempFile("rabex_pdf_", ".pdf", a.getCacheDir());
                PdfInput.copy(connection.getInputStream(), tmp);
                File viewed = tmp;
                // On success the downloaded copy is shown through viewFile, and the cleanup
                // callback deletes it.
                a.presentExternal(() -> viewFile(viewed, "PDF"), () -> viewed.delete());
            } catch (Throwable t) {
                if (tmp != null) tmp.delete();
                a.runOnUiThread(() -> {
                    if (!a.isDestroyed())
                        RabexToast.show(a, "Could not load PDF. Try the Download Manager (32 MB viewer limit; redirects not followed).",
                                1);
                });
            } finally { if (connection != null) connection.disconnect(); }
        }).start();
    }

    void viewFile(File tmp, String label) {
        PdfWorkspace.open(this, tmp, label);
    }

    /** Fallback viewer rendering pages through PdfRenderer; refuses documents over 2000 pages. */
    void viewLegacyFile(File tmp, String label) {
        // Private mode is read once, when the viewer opens: either the private world is active, or
        // the current tab is incognito. The isEmpty check keeps a.tab() from being called with no
        // tabs.
        final boolean[] isPrivate = {a.privateWorldActive
                || (!a.tabs.isEmpty() && a.tab().incognito)};
        // One-element array so the adapter and listener lambdas can share the renderer.
        final PdfRenderer[] renderer = new PdfRenderer[1];
        try {
            ParcelFileDescriptor openedPfd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
            // If PdfRenderer rejects the descriptor, it never took ownership, so the descriptor is
            // closed here before the error is rethrown. On success the renderer closes it.
            try { renderer[0] = new PdfRenderer(openedPfd); }
            catch (Throwable e) {
                try { openedPfd.close(); } catch (Throwable ignored) { }
                throw e;
            }
        } catch (Throwable t) {
            // The viewer owns tmp, so every early exit deletes it.
            tmp.delete();
            RabexToast.show(a, "This PDF can't be opened (protected or damaged)", 1);
            return;
        }
        // A document with no pages, or with more than 2000, is closed and deleted before any UI is
        // built.
        if (renderer[0].getPageCount() < 1 || renderer[0].getPageCount() > 2000) {
            renderer[0].close(); tmp.delete();
            RabexToast.show(a, "PDF page limit is 2000", 1);
            return;
        }

        Dialog d = a.regAlert(new Dialog(a, android.R.style.Theme_Material_NoActionBar_Fullscreen));
        RabexMotion.page(d.getWindow());
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF202124);

        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(8));
        TextView title = a.tv((label == null ? "PDF" : label) + "   "
                + renderer[0].getPageCount() + UiText.t(" pages"), 14, 0xFFFFFFFF);
        title.setSingleLine(true); bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // Row width is sw × zoom[0]. Nothing here changes the value, so every row is one screen
        // wide.
        final float[] zoom = {1f};

        final ListView list = new ListView(a);
        list.setDivider(new ColorDrawable(0xFF202124)); list.setDividerHeight(a.dp(8));
        // Screen width in pixels, used as the target raster width for each page.
        final int sw = a.getResources().getDisplayMetrics().widthPixels;
        // Caps rendered pages at 24 × 1024 × 1024 = 25,165,824 bytes, counted by allocation size.
        // A 1080×1527 ARGB_8888 page takes 1080 × 1527 × 4 = 6,596,640 bytes, so three such pages
        // stay cached.
        final LruCache<Integer, Bitmap> legacyCache = new LruCache<Integer, Bitmap>(24 * 1024 * 1024) {
            @Override protected int sizeOf(Integer key, Bitmap bitmap) {
                return bitmap.getAllocationByteCount();
            }
        };
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return renderer[0].getPageCount(); }
            @Override public Object getItem(int p) { return p; }
            @Override public long getItemId(int p) { return p; }
            // Reuses the recycled ImageView and renders a page only on a cache miss. Rendering
            // locks on the renderer because PdfRenderer allows only one page to be open at a time.
            @Override public View getView(int p, View recycled, ViewGroup parent) {
                ImageView page = recycled instanceof ImageView ? (ImageView) recycled : new ImageView(a);
                page.setAdjustViewBounds(true); page.setBackgroundColor(0xFFFFFFFF);
                Bitmap rendered = legacyCache.get(p);
                if (rendered == null) try {
                    synchronized (renderer[0]) {
                        try (PdfRenderer.Page pg = renderer[0].openPage(p)) {
                            int[] dimensions = PdfInput.raster(pg.getWidth(), pg.getHeight(), sw);
                            rendered = Bitmap.createBitmap(dimensions[0], dimensions[1], Bitmap.Config.ARGB_8888);
                            // A new bitmap starts transparent, so it is painted white first.
                            // Otherwise pages without their own background would show the dark
                            // list colour.
                            rendered.eraseColor(Color.WHITE);
                            pg.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        }
                    }
                    if (rendered != null) legacyCache.put(p, rendered);
                } catch (Throwable ignored) { /* keep the stable empty row */ }
                page.setImageBitmap(rendered);
                page.setLayoutParams(new AbsListView.LayoutParams((int) (sw * zoom[0]), -2));
                return page;
            }
        });

        TextView close = a.pbtn("Close"); close.setPadding(a.dp(14),a.dp(6),a.dp(14),a.dp(6));
        TextView share = a.pbtn("Share");
        share.setPadding(a.dp(14),a.dp(6),a.dp(14),a.dp(6));
        // Sharing first publishes a copy to Downloads named UCTurbo-<millis>. The chooser gets
        // read permission for that URI. A null result, on API below 29 or on any failure, shows a
        // toast instead.
        share.setOnClickListener(v -> {
            String nm = "UCTurbo-" + System.currentTimeMillis();
            Uri u = savePdfCopy(tmp, nm);
            if (u != null) a.startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SEND).setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    UiText.t("Share PDF")));
            else RabexToast.show(a, "Could not share (needs Android 10+)", 0);
        });
        TextView visual = a.pbtn("Visual replace");
        visual.setPadding(a.dp(10),a.dp(6),a.dp(10),a.dp(6));
        // The visual editor works on the same temp file this viewer owns.
        visual.setOnClickListener(v -> PdfVisualEditor.open(this, tmp));
        bar.addView(visual);
        TextView ocr = a.pbtn("OCR");
        ocr.setPadding(a.dp(10),a.dp(6),a.dp(10),a.dp(6));
        ocr.setOnClickListener(v -> {
            // OCR is refused when the viewer was opened in private mode.
            if (isPrivate[0]) RabexToast.show(a, "Return to Normal Mode and reopen the PDF for OCR", 1);
            else a.ocr().pdfFile(tmp, false);
        });
        bar.addView(ocr);
        close.setOnClickListener(v -> d.dismiss());
        bar.addView(share); bar.addView(close);
        root.addView(bar);
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        d.setContentView(root);
        // Cleanup order: remove from the set, detach the adapter so no more getView renders run,
        // drop cached bitmaps, close the renderer, then delete the file.
        d.setOnDismissListener(i -> { pdfDialogs.remove(d); list.setAdapter(null); legacyCache.evictAll(); try { renderer[0].close(); } catch (Throwable ignored) { } tmp.delete(); });
        pdfDialogs.add(d);
        try { d.show(); }
        catch (Throwable presentationFailure) {
            d.dismiss(); pdfDialogs.remove(d);
            try { renderer[0].close(); } catch (Throwable ignored) { }
            tmp.delete();
        }
    }

    /**
     * Streams the file into the MediaStore entry in 16 KB chunks. Returns null below API 29, where
     * MediaStore.Downloads does not exist, and on any error.
     */
    Uri savePdfCopy(File source, String name) {
        if (Build.VERSION.SDK_INT < 29) return null;
        try {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name + ".pdf");
            v.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            // Entries land under Download/Rabex Browser/Documents-PDF, the folder named in done's
            // message.
            v.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Rabex Browser/Documents-PDF");
            return MediaStorePublish.publish(a.getContentResolver(), MediaStore.Downloads.EXTERNAL_CONTENT_URI, v,
                    output -> {
                try (InputStream input = new java.io.FileInputStream(source)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                }
            });
        } catch (Throwable e) { return null; }
    }

    Uri savePd(PdfDocument out, String name) {
        if (Build.VERSION.SDK_INT < 29) return null;
        try {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name + ".pdf");
            v.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            v.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Rabex Browser/Documents-PDF");
            // writeTo needs the document still open, so callers close it only after this returns.
            return MediaStorePublish.publish(a.getContentResolver(), MediaStore.Downloads.EXTERNAL_CONTENT_URI, v, out::writeTo);
        } catch (Throwable e) { return null; }
    }

    void done(Uri u, String title) {
        // Runs on the UI thread. A null URI means saving failed; otherwise the card's Open button
        // views the file with a read grant, and a missing viewer app is caught and shown as a
        // toast.
        a.runOnUiThread(() -> {
            if (u == null) { RabexToast.show(a, "Could not save the PDF (needs Android 10 or newer)", 1); return; }
            PlainPopupCard.present(a, a.ab(), title, "Saved in Download/Rabex Browser")
                    .setPositiveButton(UiText.t("Open"), (dialog, which) -> {
                        try { a.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(u, "application/pdf")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
                        catch (Exception e) { RabexToast.show(a, "No PDF app installed", 0); }
                    }).setNegativeButton(UiText.t("OK"), null).show();
        });
    }

    /**
     * Reads only the image bounds, then doubles s while the width halved once more still reaches
     * target. For a width of 4000 and a target of 1600, s=1 gives 2000 ≥ 1600, so s becomes 2;
     * then 1000 < 1600, so it returns 2. It returns 1 if the stream can't be read.
     */
    int sampleFor(Uri u, int target) {
        try (InputStream in = a.getContentResolver().openInputStream(u)) {
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            int s = 1; while (o.outWidth / (s * 2) >= target) s *= 2; return s;
        } catch (Throwable e) { return 1; }
    }

    /**
     * Each decoded image becomes one page of its own size, capped at 1600 pixels wide with the
     * aspect ratio kept. Pages are numbered from 1 through ++pn.
     */
    void imagesToPdf(final ArrayList<Uri> uris) {
        RabexToast.show(a, "Creating PDF...", 0);
        new Thread(() -> {
            Uri out = null;
            try {
                android.graphics.pdf.PdfDocument pd = new android.graphics.pdf.PdfDocument();
                int pn = 0;
                final int PW = 1600;
                for (Uri u : uris) try {
                    Bitmap bm = PdfToolsUi.decodeSampled(a, u, PW);
                    // Images that fail to decode are skipped. The per-image catch means one bad
                    // image does not abort the rest.
                    if (bm == null) continue;
                    // A decoded 3200×2000 bitmap gives w = 1600 and h = 1600 × 2000 / 3200 = 1000.
                    // Max(1, …) keeps very wide images at least one pixel tall.
                    int w = Math.min(bm.getWidth(), PW), h = Math.max(1, (int)((float)w * bm.getHeight() / bm.getWidth()));
                    android.graphics.pdf.PdfDocument.Page pg = pd.startPage(
                            new android.graphics.pdf.PdfDocument.PageInfo.Builder(w, h, ++pn).create());
                    Bitmap scaled = Bitmap.createScaledBitmap(bm, w, h, true);
                    pg.getCanvas().drawBitmap(scaled, 0, 0, null);
                    pd.finishPage(pg);
                    // createScaledBitmap returns the source itself when the size is unchanged, so
                    // the scaled copy is recycled only if it is a separate bitmap.
                    if (scaled != bm) scaled.recycle();
                    bm.recycle();
                } catch (Throwable ignored) { }
                // Saves only if at least one page was added; otherwise out stays null and done
                // reports failure.
                if (pn > 0) out = savePd(pd, "Images-" + System.currentTimeMillis());
                pd.close();
            } catch (Throwable t) { }
            done(out, "Images to PDF");
        }).start();
    }

    /**
     * Rasterizes every kept page of each source at 1240 pixels wide and draws it onto a new page,
     * so the output holds images of the pages. A null page spec keeps every page and names the
     * file Merged-; a spec names it Pages-.
     */
    void mergePdfs(final ArrayList<Uri> uris, final String pages) {
        RabexToast.show(a, "Working...", 0);
        new Thread(() -> {
            Uri out = null;
            try {
                android.graphics.pdf.PdfDocument pd = new android.graphics.pdf.PdfDocument();
                int pn = 0;
                final int PW = 1240;
                try {
                for (Uri u : uris) {
                    // A copy failure escapes to the outer catch and ends the whole job with out
                    // still null.
                    File tmp = toCache(u);
                    PdfRenderer r = null;
                    try {
                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
                    try { r = new PdfRenderer(fd); }
                    catch (Throwable e) { try { fd.close(); } catch (Throwable ignored) { } throw e; }
                    boolean[] keep = pages(pages, r.getPageCount());
                    for (int p = 0; p < r.getPageCount(); p++) {
                        if (!keep[p]) continue;
                        PdfRenderer.Page pg = r.openPage(p);
                        int h;
                        Bitmap bm;
                        try {
                            // The height follows the page's aspect ratio. A 595×842 page gives
                            // 1240 × 842 / 595 = 1754.
                            h = Math.max(1, (int)((float) PW * pg.getHeight() / pg.getWidth()));
                            bm = Bitmap.createBitmap(PW, h, Bitmap.Config.ARGB_8888);
                            bm.eraseColor(Color.WHITE);
                            pg.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                        } finally { pg.close(); }
                        android.graphics.pdf.PdfDocument.Page dp = pd.startPage(
                                new android.graphics.pdf.PdfDocument.PageInfo.Builder(PW, h, ++pn).create());
                        dp.getCanvas().drawBitmap(bm, 0, 0, null);
                        pd.finishPage(dp);
                        bm.recycle();
                    }
                    } finally {
                        // Each source's renderer is closed and its temp copy deleted even when
                        // rendering throws.
                        if (r != null) try { r.close(); } catch (Throwable ignored) { }
                        tmp.delete();
                    }
                }
                if (pn > 0) out = savePd(pd, (pages == null ? "Merged-" : "Pages-") + System.currentTimeMillis());
                } finally { pd.close(); }
            } catch (Throwable t) { }
            done(out, pages == null ? "Merge PDFs" : "Extract pages");
        }).start();
    }

    /**
     * Turns a 1-based spec into a keep mask. For "1-3, 5" with 4 pages, the range marks indexes
     * 0–2 and 5 is out of range, giving [T,T,T,F]. A part that fails to parse, such as "-3" or
     * "x", is skipped by the catch. A null or blank spec keeps every page.
     */
    boolean[] pages(String spec, int count) {
        boolean[] keep = new boolean[count];
        if (spec == null || spec.trim().isEmpty()) { Arrays.fill(keep, true); return keep; }
        for (String part : spec.split(",")) try {
            part = part.trim();
            if (part.contains("-")) {
                String[] e = part.split("-");
                // The upper bound is clipped to count, and each p is checked again, so a range
                // starting below 1 marks only the valid pages.
                for (int p = Integer.parseInt(e[0].trim()), hi = Math.min(count, Integer.parseInt(e[1].trim())); p <= hi; p++)
                    if (p >= 1 && p <= count) keep[p - 1] = true;
            } else {
                int p = Integer.parseInt(part);
                if (p >= 1 && p <= count) keep[p - 1] = true;
            }
        } catch (Exception ignored) { }
        return keep;
    }

    void extract(final Uri u) {
        EditText et = new EditText(a);
        et.setHint(UiText.t("e.g. 1-3, 5")); et.setSingleLine(true);
        a.ab().setTitle(UiText.t("Pages to keep")).setView(et)
                .setPositiveButton(UiText.t("Extract"), (d, w) -> {
                    String spec = et.getText().toString();
                    // A blank spec is rejected here because pages() would treat it as keeping
                    // every page.
                    if (spec.trim().isEmpty()) { RabexToast.show(a, "Enter page numbers", 0); return; }
                    ArrayList<Uri> l = new ArrayList<>(); l.add(u);
                    mergePdfs(l, spec);
                }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    // ---- Google Lens ----------------------------------------------------
    // Opens Google Lens with the image URL in a new tab.
    void lens(String imgUrl) {
        // The image URL is percent-encoded so it survives as a single query parameter.
        a.openInNewTab("https://lens.google.com/uploadbyurl?url="
                + Uri.encode(imgUrl), false);
    }

    // ---- Split view -----------------------------------------------------
    boolean splitVert = true;   // false = side by side
    // Split panes are disabled with explicit user-facing explanation.
    void split(final String top, final String bottom) {
        a.unavailableFeature("Split view",
                "Split view is temporarily unavailable until both panes use the main browser privacy, filtering, security and download policies. Your tabs and saved data are unchanged.");
    }

    // Not called; split(...) shows an unavailable notice instead.
    private void splitLegacyUnwired(final String top, final String bottom) {
        // Private split view is refused.
        if (a.tab().incognito) {
            RabexToast.show(a, "Private split view needs separate profiles. Use private tabs instead.",
                    1);
            return;
        }
        final Dialog d = a.regAlert(new Dialog(a,
                android.R.style.Theme_Material_NoActionBar_Fullscreen));
        RabexMotion.page(d.getWindow());
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF000000);
        WebView wTop = pane(), wBot = pane();
        LinearLayout panes = new LinearLayout(a);
        panes.setOrientation(splitVert ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        TextView tTop = a.tv(top, 11, 0xFFFFFFFF), tBot = a.tv(bottom, 11, 0xFFFFFFFF);
        tTop.setSingleLine(true); tBot.setSingleLine(true);
        // Control bar below the panes.
        LinearLayout pill = new LinearLayout(a); pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(a.dp(8), a.dp(4), a.dp(8), a.dp(4));
        pill.setBackgroundColor(0xFF1B2430);
        for (TextView b : new TextView[]{ a.tv("Swap", 14, 0xFF8FB4FF),
                a.tv("Rotate", 14, 0xFF8FB4FF), a.tv("Open bottom as tab", 14, 0xFF8FB4FF),
                a.tv("Close", 14, 0xFFFFFFFF) }) {
            b.setPadding(a.dp(10), a.dp(8), a.dp(10), a.dp(8));
            pill.addView(b);
        }
        new LinearLayout.LayoutParams(0, 0, 1).setMargins(0, 0, 0, 2);
        panes.addView(wTop, new LinearLayout.LayoutParams(splitVert ? -1 : 0, splitVert ? 0 : -1, 1));
        android.view.View seam = new android.view.View(a); seam.setBackgroundColor(0xFF3F5BFF);
        panes.addView(seam, new LinearLayout.LayoutParams(splitVert ? -1 : a.dp(2), splitVert ? a.dp(2) : -1));
        panes.addView(wBot, new LinearLayout.LayoutParams(splitVert ? -1 : 0, splitVert ? 0 : -1, 1));
        root.addView(panes, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(pill);
        d.setContentView(root);
        wTop.loadUrl(top); wBot.loadUrl(bottom);
        TextView[] b = { (TextView) pill.getChildAt(0), (TextView) pill.getChildAt(1),
                         (TextView) pill.getChildAt(2), (TextView) pill.getChildAt(3) };
        b[0].setOnClickListener(v -> { String t = wTop.getUrl()!=null?wTop.getUrl():top,
                b2 = wBot.getUrl()!=null?wBot.getUrl():bottom; d.dismiss(); split(b2, t); });
        b[1].setOnClickListener(v -> { splitVert = !splitVert; String t = wTop.getUrl()!=null?wTop.getUrl():top,
                b2 = wBot.getUrl()!=null?wBot.getUrl():bottom; d.dismiss(); split(t, b2); });
        b[2].setOnClickListener(v -> { String b2 = wBot.getUrl()!=null?wBot.getUrl():bottom;
                d.dismiss(); a.openInNewTab(b2, false); });
        b[3].setOnClickListener(v -> d.dismiss());
        d.setOnDismissListener(i -> { try { wTop.loadUrl("about:blank"); wTop.destroy();
                wBot.loadUrl("about:blank"); wBot.destroy(); } catch (Throwable ignored) { } });
        d.show();
    }

    WebView pane() {
        WebView w = new WebView(a);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
        s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true);
        w.setWebViewClient(Priv450.paneClient(a));
        return w;
    }

    // ---- Voice search ---------------------------------------------------
    // ---- Voice commands: not just search — control the browser like an app.
    void voice() {
        // Starts free-form speech recognition with the language stored under VoiceLang435.PREF;
        // the result comes back as RC_VOICE through onResult. A device without a recognizer
        // throws, which shows a toast.
        try {
            a.startActivityForResult(VoiceLang435.apply(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PROMPT,
                            UiText.t("Say a command, e.g. \"open youtube\", \"search cricket score\", \"new tab\"")),
                    a.sp.getString(VoiceLang435.PREF, "")), RC_VOICE);
        } catch (Exception e) {
            RabexToast.show(a, "Voice input is not available on this phone", 1);
        }
    }

    /**
     * The first match wins, so the order of checks matters. "open new tab" matches the open prefix
     * before the new-tab check, giving "new tab", then "newtab", then "newtab.com".
     */
    void runVoice(String said) {
        String s = said.toLowerCase().trim();
        RabexToast.show(a, "\"" + said + "\"", 0);
        WebView w = a.tab().wv;
        // navigation / search
        if (s.matches("^(open|go to|kholo|khol)\\s+.+")) {
            // Spoken " dot " becomes a period and the remaining spaces are removed, so "open
            // google dot co dot in" gives google.co.in, while a bare "youtube" gets ".com" added.
            String site = s.replaceFirst("^(open|go to|kholo|khol)\\s+", "")
                    .replace(" dot ", ".").replace(" ", "");
            if (!site.contains(".")) site += ".com";
            a.openUrl(site); return;
        }
        if (s.matches("^(search|search for|dhundo|find)\\s+.+")) {
            // "search for" comes before "search" in the alternation, so "search for weather"
            // strips both words and leaves "weather".
            a.openUrl(s.replaceFirst("^(search for|search|dhundo|find)\\s+", "")); return;
        }
        // tabs & navigation
        if (s.contains("new tab") || s.contains("naya tab")) { a.newTab(false); return; }
        if (s.contains("incognito") || s.contains("private tab")) { a.newTab(true); return; }
        if (s.contains("close tab") || s.contains("tab band")) { a.closeTab(a.cur); return; }
        if (s.equals("back") || s.contains("go back") || s.contains("peeche")) { a.goBack(); return; }
        // Forward, reload and scrolling act on the current tab's WebView and do nothing when it is
        // null.
        if (s.contains("forward") || s.contains("aage")) { if (w != null && w.canGoForward()) w.goForward(); return; }
        if (s.contains("reload") || s.contains("refresh")) { if (w != null) w.reload(); return; }
        if (s.contains("scroll down") || s.contains("neeche")) { if (w != null) w.pageDown(false); return; }
        if (s.contains("scroll up") || s.contains("upar")) { if (w != null) w.pageUp(false); return; }
        // Page up or down with true jumps to the top or bottom. These checks come after the scroll
        // phrases, so "scroll up" pages only once.
        if (s.contains("top")) { if (w != null) w.pageUp(true); return; }
        if (s.contains("bottom")) { if (w != null) w.pageDown(true); return; }
        // page tools
        if (s.contains("bookmark")) { a.addBookmark(); return; }
        if (s.contains("read aloud") || s.contains("read this") || s.contains("padho")) {
            a.readAloud(); return; }
        if (s.contains("reader mode")) { a.readerMode(); return; }
        if (s.contains("download")) { a.showHub(0); return; }
        if (s.contains("screenshot")) { a.st().screenshotMenu(); return; }
        if (s.contains("note")) { a.st().noteFromPage(); return; }
        if (s.contains("settings")) { a.showSettings(); return; }
        if (s.contains("home")) { a.goHome(); return; }
        // Anything unmatched shows the command list, and Try again starts recognition again.
        PlainPopupCard.present(a, a.ab(), "Command not understood",
                UiText.t("You said: \"") + said + UiText.t("\"\n\nTry: open <site>, search <words>, new tab, close tab, back, forward, " +
                        "reload, scroll down, scroll up, bookmark, read aloud, reader mode, " +
                        "downloads, screenshot, note, home."))
                .setPositiveButton(UiText.t("Try again"), (d, w2) -> voice())
                .setNegativeButton(UiText.t("Close"), null).show();
    }

}
