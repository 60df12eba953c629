/*
 * Builds the PDF hub screen and opens PDFs from it, another app or the recent list. open lays out
 * the search field, buttons, tool tiles and filter chips, then drawList rebuilds the recent cards
 * from PdfRecent each time the query, filter or window focus changes. Each card asks renderThumb
 * for a first-page bitmap, made on one background thread and kept in a shared byte-bounded cache.
 * openUri and externalOpener both run probe on a cached copy, record the file unless privateNow is
 * true, then view it or send locked files to the password tool. A per-page State carries the
 * filter, the query and a stopped flag that close sets.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The PDF hub: a search field, "Open PDF" and "Scan" buttons, a strip of tool
 * tiles, and a filterable list of recent PDFs with first-page thumbnails.
 */
final class PdfHub {
    /** Thumbnails kept in memory; LRU up to 5 MB of pixels. */
    private static final LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(5 << 20) {
        // Sizing by getByteCount makes the 5 << 20 limit (5,242,880) a byte budget: a full 160x220
        // ARGB_8888 thumbnail costs 160*220*4 = 140,800 bytes, so about 37 fit before the least
        // recently used are evicted.
        @Override protected int sizeOf(String key, Bitmap b) { return b.getByteCount(); }
    };
    /** Thumbnails render here, one at a time, off the main thread. */
    private static final ExecutorService render = Executors.newSingleThreadExecutor(r -> {
        // With a single thread, queued renders run one after another in submission order, and the
        // minimum priority keeps them behind UI work.
        Thread t = new Thread(r, "pdf-hub-preview"); t.setPriority(Thread.MIN_PRIORITY); return t;
    });
    /** Thumbnail width in px. */
    private static final int THUMB_W = 160;
    /** Set false to fall back to the old thumbnail path. */
    static boolean THUMB_SAFE440 = true;
    /** Renders that failed are not retried in a loop (scroll churn, broken file). */
    private static final Set<String> thumbFailed =
        Collections.synchronizedSet(new HashSet<String>());

    // --- the tools menu ---
    static final String[] TOOLS437 = {
        "Output settings", "Clear recent list", "Classic PDF workspace"};

    /**
     * st is a one-slot array because the menu callback is created before open builds the State;
     * reading st[0] at pick time sees the later value.
     */
    static void toolsMenu437(MainActivity a, State[] st) {
        // When HeroMenu.open returns non-null the menu was shown and the a.ab() fallback below is
        // skipped; each Runnable passes its label index to toolsPick437.
        if (com.privonex.ucturbo.HeroMenu.open(a, com.privonex.ucturbo.HeroMenu.tapped(), 19, TOOLS437, new Runnable[] {
            () -> toolsPick437(a, st, 0),
            () -> toolsPick437(a, st, 1),
            () -> toolsPick437(a, st, 2)}) != null) return;
        // Fallback path: the same labels go through UiText.t and the chosen index goes to
        // toolsPick437.
        a.ab().setItems(UiText.t(TOOLS437), (d, which) -> toolsPick437(a, st, which)).show();
    }
    /**
     * Index 0 opens output settings, 1 asks before clearing, and any other index, including 2,
     * goes to a.t7().classicStudio().
     */
    static void toolsPick437(MainActivity a, State[] st, int which) {
        if (which == 0) {
            PdfToolsUi.outputSettings(a);
        } else if (which == 1) {
            a.ab().setTitle("Clear recent PDFs?")
                .setMessage(UiText.t("Only the list is cleared. Your files stay on your phone."))
                .setNegativeButton(UiText.t("Cancel"), null)
                .setPositiveButton(UiText.t("Clear"), (d, w) -> {
                    PdfRecent.clear(a);
                    // st[0] is null only if clearing happens before open assigned the State;
                    // otherwise the cards are rebuilt at once so the emptied list shows.
                    if (st[0] != null) drawList(st[0]);
                }).show();
        } else a.t7().classicStudio();
    }

    /**
     * Per-page state shared by the listeners, drawList and the thumbnail tasks.
     */
    private static final class State {
        final MainActivity a; final PdfUi.Page pg;
        /**
         * Null until open has built the card container; drawList returns early until then.
         */
        LinearLayout list;
        /**
         * Compared to each item's source by equals, except "all", which lets every source through.
         */
        String filter = "all";     // all|download|whatsapp|scan|rabex
        /**
         * Kept trimmed and lower-cased with Locale.ROOT; the empty string matches every name.
         */
        String query = "";
        /**
         * Set when the page closes; pending thumbnail tasks and posted UI updates check it and do
         * nothing.
         */
        boolean stopped;
        State(MainActivity a, PdfUi.Page pg) { this.a = a; this.pg = pg; }
    }

    /**
     * Steps run top to bottom into pg.body, so the views appear in this order; drawList runs last,
     * once st.list exists.
     */
    static void open(MainActivity a) {
        final State[] sref = new State[1];
        // The tools callback reads sref, which is filled on the next line once the page exists.
        PdfUi.Page pg = PdfUi.page(a, "PDF Tools", () -> toolsMenu437(a, sref));
        State st = new State(a, pg); sref[0] = st;
        // Redraw the recent list whenever the window regains focus.
        ViewTreeObserver.OnWindowFocusChangeListener refocus =
            hasFocus -> { if (hasFocus && !st.stopped) drawList(st); };
        // Focus returns after leaving for another screen or app, so the list is rebuilt to show
        // files added or removed elsewhere.
        pg.root.getViewTreeObserver().addOnWindowFocusChangeListener(refocus);
        pg.onClose = () -> {
            st.stopped = true;
            // The listener is removed on close; any failure, such as an observer that is no longer
            // alive, is swallowed so closing always completes.
            try { pg.root.getViewTreeObserver().removeOnWindowFocusChangeListener(refocus); }
            catch (Throwable ignored) {}
        };

        // Filters the recent list as the user types.
        EditText search = PdfUi.field(a, "Search recent PDFs", "");
        search.setSingleLine(true);
        search.setCompoundDrawablePadding(PdfUi.dp(a, 8));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int c, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int b, int c) {
                // Lower-casing with Locale.ROOT matches how drawList lower-cases names, so
                // "Report" and "REPORT" both match "report". A change fired before st.list is set
                // is ignored by drawList.
                st.query = s.toString().trim().toLowerCase(Locale.ROOT); drawList(st);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        pg.body.addView(search, new LinearLayout.LayoutParams(-1, -2));

        // --- hero: Open PDF + Scan ---
        LinearLayout hero = PdfUi.row(a);
        hero.setPadding(0, PdfUi.dp(a, 14), 0, 0);
        LinearLayout open = PdfUi.button(a, "folder_open", "Open PDF", true,
            v -> pickOpen(a));
        LinearLayout scan = PdfUi.button(a, "document_scanner", "Scan", false,
            v -> PdfScan.open(a));
        // Weights 1 and 0.7 split the row: after the 9dp gap, Open gets 1/1.7 (about 59%) and Scan
        // the rest.
        hero.addView(open, new LinearLayout.LayoutParams(0, PdfUi.dp(a, 52), 1f));
        LinearLayout.LayoutParams lip = new LinearLayout.LayoutParams(
            0, PdfUi.dp(a, 52), 0.7f);
        lip.leftMargin = PdfUi.dp(a, 9);
        hero.addView(scan, lip);
        pg.body.addView(hero);

        // --- tile strip: the tools ---
        pg.body.addView(PdfUi.section(a, "TOOLS"));
        HorizontalScrollView strip = new HorizontalScrollView(a);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout tiles = PdfUi.row(a);
        tiles.setPadding(PdfUi.dp(a, 2), PdfUi.dp(a, 3), PdfUi.dp(a, 2), PdfUi.dp(a, 5));
        strip.addView(tiles);
        pg.body.addView(strip);

        // Each tile opens the matching PdfToolsUi operation.
        tile(a, tiles, "merge", "Merge", () -> PdfToolsUi.merge(a));
        // Tool tiles pass null where a file can be given, so the tool starts without one; the
        // recent card menu passes its URI instead.
        tile(a, tiles, "call_split", "Split &\nOrganize", () -> PdfToolsUi.organize(a, null));
        tile(a, tiles, "compress", "Compress", () -> PdfToolsUi.compress(a, null));
        tile(a, tiles, "lock", "Lock /\nUnlock", () -> PdfToolsUi.password(a, null, false));
        tile(a, tiles, "branding_watermark", "Watermark", () -> PdfToolsUi.watermark(a, null));
        tile(a, tiles, "format_list_numbered", "Page No.", () -> PdfToolsUi.pageNumbers(a, null));
        tile(a, tiles, "image", "PDF→Image", () -> PdfToolsUi.toImage(a, null));
        tile(a, tiles, "text_snippet", "PDF→Text", () -> PdfToolsUi.toText(a, null));
        tile(a, tiles, "photo_library", "Images→PDF", () -> PdfToolsUi.imagesToPdf(a));
        tile(a, tiles, "signature", "Sign", () -> PdfToolsUi.sign(a, null));

        // --- recent: filter chips + cards ---
        pg.body.addView(PdfUi.section(a, "Recent PDFs"));
        HorizontalScrollView chips = new HorizontalScrollView(a);
        chips.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = PdfUi.row(a);
        chipRow.setPadding(0, PdfUi.dp(a, 3), 0, PdfUi.dp(a, 8));
        chips.addView(chipRow);
        pg.body.addView(chips);
        String[][] filters = {
            {"All", "all"}, {"Downloads", "download"}, {"WhatsApp", "whatsapp"},
            {"Scans", "scan"}, {"RABEX", "rabex"}
        };
        // f is a new variable each pass, so each chip's lambda keeps its own label and key pair.
        for (String[] f : filters) {
            // The third argument marks the chip for the current filter, so "All" starts selected.
            TextView c = PdfUi.chip(a, f[0], f[1].equals(st.filter), v -> {
                st.filter = f[1];
                // Selection is recomputed over every child: only the tapped view gets the on
                // state, the others are turned off.
                for (int i = 0; i < chipRow.getChildCount(); i++) {   // one selected chip
                    View ch = chipRow.getChildAt(i);
                    if (ch instanceof TextView) PdfUi.chipState(a, (TextView) ch, ch == v);
                }
                drawList(st);
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.rightMargin = PdfUi.dp(a, 7);
            chipRow.addView(c, cp);
        }
        // Cards are added here by drawList; it is created after the chips so it sits below them.
        st.list = new LinearLayout(a);
        st.list.setOrientation(LinearLayout.VERTICAL);
        pg.body.addView(st.list);
        drawList(st);
    }

    /**
     * Builds one fixed 83dp-wide tile with a round 50dp icon over a label and appends it to row;
     * taps run act.
     */
    private static void tile(MainActivity a, LinearLayout row, String icon, String label,
                             Runnable act) {
        LinearLayout t = new LinearLayout(a);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setMinimumWidth(PdfUi.dp(a, 83));
        t.setPadding(0, PdfUi.dp(a, 2), 0, PdfUi.dp(a, 2));
        t.setPadding(PdfUi.dp(a, 4), 0, PdfUi.dp(a, 4), 0);
        TextView img = PdfUi.icon(a, icon, 24, PdfUi.accent(a));
        img.setBackground(PdfUi.round(PdfUi.soft(a), PdfUi.dp(a, 25), 0, 0));
        t.addView(img, new LinearLayout.LayoutParams(PdfUi.dp(a, 50), PdfUi.dp(a, 50)));
        TextView lab = PdfUi.label(a, label, 11, PdfUi.text(a), false);
        PdfUi.centre(lab, 2);
        lab.setMinLines(2);    // one- and two-line labels keep the icon row aligned
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = PdfUi.dp(a, 3);
        t.addView(lab, lp);
        // Newlines in labels such as "Split &\nOrganize" become spaces for accessibility text.
        t.setContentDescription(label.replace('\n', ' '));
        t.setOnClickListener(v -> act.run());
        row.addView(t, new LinearLayout.LayoutParams(PdfUi.dp(a, 83), -2));
    }

    /**
     * Only the first picked URI is opened; an empty pick does nothing.
     */
    private static void pickOpen(MainActivity a) {
        PdfUi.pick(a, "application/pdf", false, uris -> {
            if (!uris.isEmpty()) openUri(a, uris.get(0), PdfUi.nameOf(a, uris.get(0))); });
    }

    /**
     * Rebuilds every card from scratch on each call, so it may be called as often as needed;
     * nothing is reused from the last pass.
     */
    private static void drawList(State st) {
        if (st.list == null || st.stopped) return;
        MainActivity a = st.a;
        st.list.removeAllViews();
        // The check is made on each redraw, so turning private mode on hides the list at the next
        // focus change or keystroke.
        if (privateNow(a)) {
            // No recent PDFs are shown while private mode is on.
            LinearLayout c = PdfUi.cardBox(a);
            c.addView(PdfUi.label(a, "Private mode is on. Recent PDFs are hidden here, "
                + "and files you open are not added to the list.", 14, PdfUi.sub(a), false));
            st.list.addView(c); return;
        }
        List<PdfRecent.Item> items = PdfRecent.list(a);
        int shown = 0;
        for (PdfRecent.Item it : items) {
            // An item is kept only if the filter is "all" or equals its source; items whose source
            // is "other" therefore appear only under All.
            if (!st.filter.equals("all") && !st.filter.equals(it.source)) continue;
            // Substring match on the lower-cased name, e.g. query "inv" keeps "Invoice_May.pdf".
            if (!it.name.toLowerCase(Locale.ROOT).contains(st.query)) continue;
            shown++;
            LinearLayout card = PdfUi.cardBox(a);
            card.setPadding(PdfUi.dp(a, 8), PdfUi.dp(a, 6), PdfUi.dp(a, 5), PdfUi.dp(a, 6));
            LinearLayout line = PdfUi.row(a);
            line.setGravity(Gravity.CENTER_VERTICAL);
            ImageView thumb = new ImageView(a);
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumb.setBackground(PdfUi.round(PdfUi.soft(a), PdfUi.dp(a, 8), 0, 0));
            // The fallback icon sits over the thumbnail and stays visible until a bitmap arrives;
            // locked files show a lock instead of the PDF icon.
            TextView fb = PdfUi.icon(a, it.locked ? "lock" : "picture_as_pdf", 24, PdfUi.accent(a));
            FrameLayout tf = new FrameLayout(a);
            tf.addView(thumb, new FrameLayout.LayoutParams(-1, -1));
            tf.addView(fb, new FrameLayout.LayoutParams(PdfUi.dp(a, 34), PdfUi.dp(a, 34), Gravity.CENTER));
            line.addView(tf, new LinearLayout.LayoutParams(PdfUi.dp(a, 58), PdfUi.dp(a, 72)));
            LinearLayout meta = new LinearLayout(a);
            meta.setOrientation(LinearLayout.VERTICAL);
            meta.setPadding(PdfUi.dp(a, 12), 0, 0, 0);
            TextView title = PdfUi.label(a, it.name, 14, PdfUi.text(a), true);
            title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            meta.addView(title);
            // The page part is left out when pages is 0 or less; otherwise e.g. 12 pages gives "12
            // pages · " before the size and date, and 1 gives "1 page".
            String sub = (it.pages > 0 ? (it.pages == 1 ? UiText.t("1 page") : UiText.f("%d pages", Integer.valueOf(it.pages))) + " · " : "")
                + PdfUi.size(it.bytes) + " · " + date(it.time);
            meta.addView(PdfUi.label(a, sub, 12, PdfUi.sub(a), false));
            line.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));
            if (it.locked) line.addView(PdfUi.icon(a, "lock", 18, PdfUi.sub(a)),
                new LinearLayout.LayoutParams(PdfUi.dp(a, 24), PdfUi.dp(a, 30)));
            TextView more = PdfUi.icon(a, "more_vert", 22, PdfUi.sub(a));
            more.setContentDescription(UiText.f("More options for %s", it.name));
            more.setOnClickListener(v -> {
                com.privonex.ucturbo.HeroMenu.tap(v);
                more(st, it); });
            line.addView(more, new LinearLayout.LayoutParams(PdfUi.dp(a, 44), PdfUi.dp(a, 48)));
            line.setOnClickListener(v -> openUri(a, it.uri, it.name));
            // Long press opens the same menu as the more button, first passing that button to
            // HeroMenu.tap just as a tap on it would.
            line.setOnLongClickListener(v -> { com.privonex.ucturbo.HeroMenu.tap(more);
                more(st, it); return true; });
            card.addView(line);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, -2);
            cl.bottomMargin = PdfUi.dp(a, 8);
            st.list.addView(card, cl);
            // Called after the card is attached; it either sets a cached bitmap at once or queues
            // a background render.
            renderThumb(st, it, thumb, fb);
        }
        // shown counts only cards that passed both filters, so an empty list and a list filtered
        // to nothing both land here.
        if (shown == 0) {
            LinearLayout c = PdfUi.cardBox(a);
            // The first message appears only with no query and the All filter, i.e. when the
            // recent list itself is empty.
            c.addView(PdfUi.label(a, st.query.isEmpty() && st.filter.equals("all")
                ? "Your PDFs will show up here after you open one."
                : "No PDFs match this search or filter.", 14, PdfUi.sub(a), false));
            LinearLayout o = PdfUi.button(a, "folder_open", "Open PDF", true, v -> pickOpen(a));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.topMargin = PdfUi.dp(a, 14); c.addView(o, p);
            st.list.addView(c);
        }
    }

    /**
     * Turns an epoch-millisecond time into a relative label, counting whole 24-hour spans back
     * from now rather than calendar days.
     */
    private static String date(long t) {
        if (t <= 0) return UiText.t("Unknown date");
        // A time in the future gives a negative age, clamped to 0 so it reads "Today".
        long age = Math.max(0, System.currentTimeMillis() - t);
        if (age < 86400000L) return UiText.t("Today");
        if (age < 2 * 86400000L) return UiText.t("Yesterday");
        // Integer division floors the count: an age of 3.5 days (302,400,000 ms) shows "3 days
        // ago".
        if (age < 7 * 86400000L) return UiText.f("%d days ago", (int) (age / 86400000L));
        // Seven days or older falls back to a medium date in the default locale.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(t));
    }

    /** Renders the first page as a thumbnail on the single render thread; blank pages are dropped. */
    private static void renderThumb(State st, PdfRecent.Item it, ImageView iv, View fallback) {
        // The flag is read on every call, so changing it affects the next card drawn.
        if (!THUMB_SAFE440) { renderThumbOld(st, it, iv, fallback); return; }   // OLD path
        // The time is part of the key, so the same URI recorded at a new time gets a fresh render
        // and a new failure record.
        final String key = it.uri + ":" + it.time;
        Bitmap cached = thumbs.get(key);
        if (cached != null) { iv.setImageBitmap(cached); fallback.setVisibility(View.GONE); return; }
        // Locked files and keys that failed before get no task, leaving the fallback icon in
        // place.
        if (it.locked || thumbFailed.contains(key)) return;
        render.execute(() -> {
            // Tasks queued before the page closed return here instead of opening files.
            if (st.stopped) return;
            ParcelFileDescriptor pfd = null;
            File temp = null;
            Bitmap thumb = null;
            try {
                try {
                    // Opening the URI directly avoids a copy; the two exceptions caught next
                    // return before the failure set is updated, so those files are tried again on
                    // a later redraw.
                    pfd = st.a.getContentResolver().openFileDescriptor(it.uri, "r");
                } catch (FileNotFoundException | SecurityException e) {
                    return;    // no grant and no file: keep the neutral row
                } catch (Throwable ignored) {}   // other failures fall back to a cached copy
                // A null descriptor, from another failure or from the resolver, switches to a
                // cached copy; files over 32 << 20 bytes (33,554,432) are skipped without being
                // marked failed.
                if (pfd == null) {
                    // No descriptor: render from a cached copy, up to 32 MB.
                    if (it.bytes > 32 << 20) return;
                    temp = PdfUi.toCache(st.a, it.uri, ".pdf");
                    pfd = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY);
                }
                // Opening the renderer also yields the page count, which is stored for the card's
                // subtitle even when the thumbnail is dropped.
                try (PdfRenderer pr = new PdfRenderer(pfd)) {
                    int pages = pr.getPageCount();
                    PdfRecent.markPages(st.a, it.uri, pages);
                    if (pages > 0) {
                        try (PdfRenderer.Page p = pr.openPage(0)) {
                            // Height keeps the page aspect at 160 px wide, clamped to 1..220: a
                            // 595x842 page gives 226, cut to 220; a 792x612 page gives 124.
                            int h = Math.max(1, Math.min(220, Math.round(THUMB_W * (float) p.getHeight()
                                / (float) Math.max(1, p.getWidth()))));
                            Bitmap b = Bitmap.createBitmap(THUMB_W, h, Bitmap.Config.ARGB_8888);
                            // The page is drawn over existing pixels, so a white fill gives
                            // transparent areas a paper background.
                            b.eraseColor(Color.WHITE);
                            boolean blank;
                            try {
                                p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                int[] px = new int[THUMB_W * h];
                                b.getPixels(px, 0, THUMB_W, 0, 0, THUMB_W, h);
                                // The full pixel array is read back so PdfRecent.blankThumb440 can
                                // decide whether the page drew anything.
                                blank = PdfRecent.blankThumb440(px);
                            } catch (Throwable e) {
                                b.recycle();
                                throw e;
                            }
                            // A blank result is freed and treated like a failure, so it is never
                            // cached and is added to thumbFailed.
                            if (blank) { b.recycle(); b = null; }
                            thumb = b;
                        }
                    }
                }
            } catch (SecurityException e) {
                // Marking the item locked means later redraws show the lock icon and skip the
                // render.
                PdfRecent.setLocked(st.a, it.uri, true);   // PdfRenderer refuses encrypted files
            } catch (Throwable ignored) {
            } finally {
                // Cleanup runs on every path, including the early returns above; the temporary
                // copy exists only for the copy path.
                if (pfd != null) { try { pfd.close(); } catch (Throwable ignored) {} }
                if (temp != null) temp.delete();
            }
            // Only a usable bitmap is cached; any other outcome is recorded in thumbFailed so
            // later redraws skip this key.
            if (thumb != null) {
                thumbs.put(key, thumb);
                final Bitmap done = thumb;
                // The bitmap is set on the UI thread only if the page is still open and the view
                // still has a parent.
                st.a.ui.post(() -> { if (!st.stopped && iv.getParent() != null) {
                    iv.setImageBitmap(done); fallback.setVisibility(View.GONE); } });
            } else thumbFailed.add(key);   // remembered so scrolling never retries
        });
    }

    /** Previous thumbnail path, used when THUMB_SAFE440 is false. */
    private static void renderThumbOld(State st, PdfRecent.Item it, ImageView iv, View fallback) {
        // Same key, cache and descriptor steps as renderThumb, without the blank check or the
        // failure set.
        final String key = it.uri + ":" + it.time;
        Bitmap cached = thumbs.get(key);
        if (cached != null) { iv.setImageBitmap(cached); fallback.setVisibility(View.GONE); return; }
        // Unlike renderThumb, a failed render is not remembered, so each drawList queues another
        // attempt for that file.
        if (it.locked) return;   // a known-encrypted file is not re-opened
        render.execute(() -> {
            if (st.stopped) return;
            ParcelFileDescriptor pfd = null;
            File temp = null;
            Bitmap thumb = null;
            try {
                try {
                    pfd = st.a.getContentResolver().openFileDescriptor(it.uri, "r");
                } catch (FileNotFoundException | SecurityException e) {
                    return;    // no grant and no file: keep the neutral row
                } catch (Throwable ignored) {}   // other failures fall back to a cached copy
                if (pfd == null) {
                    // No descriptor: render from a cached copy, up to 32 MB.
                    if (it.bytes > 32 << 20) return;
                    temp = PdfUi.toCache(st.a, it.uri, ".pdf");
                    pfd = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY);
                }
                try (PdfRenderer pr = new PdfRenderer(pfd)) {
                    int pages = pr.getPageCount();
                    PdfRecent.markPages(st.a, it.uri, pages);
                    // No pages means no thumbnail; the finally block still closes the descriptor.
                    if (pages <= 0) return;
                    try (PdfRenderer.Page p = pr.openPage(0)) {
                        int w = 160, h = Math.max(1, Math.min(220,
                            Math.round(w * (float) p.getHeight() / Math.max(1, p.getWidth()))));
                        // RGB_565 uses 2 bytes per pixel, half the ARGB_8888 cost: 160*220*2 =
                        // 70,400 bytes.
                        thumb = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                        thumb.eraseColor(Color.WHITE);
                        p.render(thumb, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                }
            } catch (SecurityException e) {
                PdfRecent.setLocked(st.a, it.uri, true);   // PdfRenderer refuses encrypted files
            } catch (Throwable ignored) {
            } finally {
                if (pfd != null) { try { pfd.close(); } catch (Throwable ignored) {} }
                if (temp != null) temp.delete();
            }
            if (thumb != null) {
                thumbs.put(key, thumb);
                final Bitmap done = thumb;
                st.a.ui.post(() -> { if (!st.stopped && iv.getParent() != null) {
                    iv.setImageBitmap(done); fallback.setVisibility(View.GONE); } });
            }
        });
    }

    /**
     * Shows the five actions for one recent item; the index chosen goes to morePick437.
     */
    private static void more(State st, PdfRecent.Item it) {
        MainActivity a = st.a;
        String[] items = {"Open", "Share", "Compress", "Lock / Unlock", "Remove from list"};
        if (com.privonex.ucturbo.HeroMenu.open(a, com.privonex.ucturbo.HeroMenu.tapped(), 19, items, new Runnable[] {
            () -> morePick437(st, it, 0),
            () -> morePick437(st, it, 1),
            () -> morePick437(st, it, 2),
            () -> morePick437(st, it, 3),
            () -> morePick437(st, it, 4)}) != null) return;
        // Fallback list when HeroMenu.open returns null, titled with the file name.
        a.ab().setTitle(it.name)
            .setItems(UiText.t(items), (d, w) -> morePick437(st, it, w)).show();
    }
    /**
     * Indexes follow the items array in more; an index outside 0..4 does nothing.
     */
    static void morePick437(State st, PdfRecent.Item it, int w) {
        MainActivity a = st.a;
        // Share and the tools take the original URI, so they act on the source file, not on a
        // cached copy.
        if (w == 0) openUri(a, it.uri, it.name);
        else if (w == 1) PdfUi.shareUri(a, it.uri, "application/pdf");
        else if (w == 2) PdfToolsUi.compress(a, it.uri);
        else if (w == 3) PdfToolsUi.password(a, it.uri, it.locked);
        else if (w == 4) { PdfRecent.remove(a, it.uri); drawList(st); }
    }

    /** Copies the PDF to cache, probes it off the main thread, records it and shows it. */
    static void openUri(MainActivity a, Uri uri, String name) {
        // Scheme rules: content URIs must also pass a.safeDocumentUri; any scheme other than
        // content or file is refused with a toast.
        if (uri == null) return;
        if ("content".equalsIgnoreCase(uri.getScheme()) && !a.safeDocumentUri(uri)) {
            PdfUi.toast(a, "This document source is not allowed"); return;
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())
                && !"file".equalsIgnoreCase(uri.getScheme())) {
            PdfUi.toast(a, "This PDF location is not supported"); return;
        }
        // A blank or missing name is replaced by the name looked up from the URI.
        final String n = (name == null || name.trim().isEmpty()) ? PdfUi.nameOf(a, uri) : name;
        // The first lambda copies and probes the file and returns an Opened; the second receives
        // that result and records and shows it.
        PdfUi.work(a, "Opening PDF", job -> {
            job.set("Checking the document", -1);
            File src;
            // Access errors become a message about opening the file again; other IOExceptions
            // become a message about access and the 32 MB limit.
            try { src = PdfUi.toCache(a, uri, ".pdf"); }
            catch (FileNotFoundException | SecurityException e) {
                throw new IOException("Rabex Browser can no longer open this file. " +
                    "Open it again from Files or WhatsApp, or remove it from the list.");
            }
            catch (IOException e) { throw new IOException("Could not open this PDF. Check access and the 32 MB limit."); }
            Opened probed;
            // The cached copy is deleted if probing fails or job.check throws, so nothing is left
            // in cache on an error.
            try { probed = probe(a, src); } catch (IOException e) { src.delete(); throw e; }
            try { job.check(); return probed; } catch (IOException e) { src.delete(); throw e; }
        }, o -> {
            // While privateNow is true nothing is recorded; the file is still opened below.
            if (!privateNow(a)) {
                // Size comes from the original URI, and the source key from guessSource, which
                // decides the chip the item appears under.
                PdfRecent.add(a, uri, n, PdfUi.sizeOf(a, uri), guessSource(uri, n));
                PdfRecent.setLocked(a, uri, o.locked);
                if (o.pages >= 0) PdfRecent.markPages(a, uri, o.pages);
            }
            // A locked file's cached copy is deleted and the password tool gets the original URI;
            // otherwise the cached copy is viewed.
            if (o.locked) { o.file.delete(); PdfToolsUi.password(a, uri, true); }
            else a.t7().viewFile(o.file, n);
        });
    }

    /** Result of probing a cached PDF: the file, whether it is encrypted, and its page count. */
    private static final class Opened {
        /**
         * pages is -1 when no count was read, for example for locked files.
         */
        final File file; final boolean locked; final int pages;
        Opened(File f, boolean l, int p) { file = f; locked = l; pages = p; }
    }

    /** Counts pages with PdfRenderer, falling back to PDFBox when that fails; a file
     *  refused as encrypted by either is reported locked. */
    static Opened probe(Context a, File f) throws IOException {
        // PdfRenderer is tried first; a SecurityException there means encrypted, so locked is set
        // and pages stays -1.
        boolean locked = false; int pages = -1;
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer r = new PdfRenderer(fd)) {
            pages = r.getPageCount();
        } catch (SecurityException e) {
            locked = true;
        } catch (Exception first) {
            // Any other failure falls back to PDFBox, whose resource loader is set up before
            // loading; setupTempFileOnly keeps parsed data in temp files rather than memory.
            try {
                PDFBoxResourceLoader.init(a);
                try (PDDocument d = PDDocument.load(f, MemoryUsageSetting.setupTempFileOnly())) {
                    pages = d.getNumberOfPages();
                }
            } catch (InvalidPasswordException e) {
                // A password error from PDFBox also reports locked; any other failure becomes a
                // "damaged or not a PDF" IOException.
                locked = true;
            } catch (Exception e) {
                throw new IOException("This file is damaged or is not a PDF.");
            }
        }
        // The same file is returned, so the caller owns it and deletes it when needed.
        return new Opened(f, locked, pages);
    }

    /** Probes a file opened from another app and returns the step that records and shows it. */
    static Runnable externalOpener(MainActivity a, Uri uri, File f) {
        // Probing runs now on the caller's thread; only recording and showing are deferred to the
        // returned Runnable.
        final String name = PdfUi.nameOf(a, uri);
        Opened o = null;
        // Any probe failure still lets the file be shown, treated as unlocked with an unknown page
        // count.
        try { o = probe(a, f); } catch (Throwable e) { o = new Opened(f, false, -1); }
        // Size is the cached file's length, unlike openUri, which asks the URI for its size.
        final Opened fin = o; final long bytes = f.length();
        // With PdfRecent.ONLY_PDF440 false every file counts as ok; otherwise the file must pass
        // PdfRecent.pdfHeader440. ok only gates recording, not viewing.
        final boolean ok = !PdfRecent.ONLY_PDF440 || PdfRecent.pdfHeader440(f);
        return () -> {
            if (!privateNow(a) && ok) {
                PdfRecent.add(a, uri, name, bytes, guessSource(uri, name));
                PdfRecent.setLocked(a, uri, fin.locked);
                if (fin.pages >= 0) PdfRecent.markPages(a, uri, fin.pages);
            }
            if (fin.locked) { f.delete(); PdfToolsUi.password(a, uri, true); }
            else a.t7().viewFile(f, name);
        };
    }

    /** True while a private world or an incognito tab is active; recent PDFs are
     *  then neither shown nor recorded. */
    private static boolean privateNow(MainActivity a) {
        // tab() is called only when the tab list is non-empty.
        return a.privateWorldActive || (!a.tabs.isEmpty() && a.tab().incognito);
    }

    /** Guesses the source chip from the URI and the file name. */
    static String guessSource(Uri uri, String name) {
        // The URI and name are joined and lower-cased so a key word in either one matches.
        String u = (uri.toString() + " " + name).toLowerCase(Locale.ROOT);
        // Checks run in order and the first hit wins: "…/Download/scan_1.pdf" gives "download",
        // not "scan".
        if (u.contains("whatsapp") || u.contains("com.whatsapp")) return "whatsapp";
        if (u.contains("download")) return "download";
        if (u.contains("scan")) return "scan";
        if (u.contains("rabex")) return "rabex";
        // "other" matches no chip key, so such items show only under All.
        return "other";
    }
}
