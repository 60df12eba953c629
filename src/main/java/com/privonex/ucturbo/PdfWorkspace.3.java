/*
 * Drives a PDF reader view. It keeps a current position into the model's page list, renders that
 * page to a bitmap on a background worker, and swaps the bitmap into the page view on the UI
 * thread. Find-in-book and bookmarks are built around that position. File work (rendering, glyph
 * extraction, hashing the source for bookmarks) runs on executors and posts back through the
 * activity, where a result is dropped if the workspace has closed or the request was superseded.
 * Search runs over a snapshot of the pages and is cancelled by bumping a generation counter. Hits
 * and bookmarks name pages by stable id, and navigation in this class goes through setPage, which
 * clamps the index and refreshes the chrome.
 */
package com.privonex.ucturbo;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The PDF reader workspace: the shown page, page navigation, find in the book
 * and bookmarks. The pages and where each one lives in its file are held by
 * {@link PdfWorkspaceModel}.
 */
@SuppressWarnings("deprecation")
final class PdfWorkspace {

    final MainActivity a;
    /**
     * The source file whose content hash keys saved bookmarks; only pages taken from this path are
     * stored or restored.
     */
    final File original;
    /**
     * When set, bookmarks are never loaded or persisted, and toggling does not wait for a bookmark
     * key.
     */
    final boolean privateSource;

    /**
     * Compared only with 1 and 2 here: in 2 the grid adapter is refreshed and toRead() is called
     * before reading, and tool-driven glyph loading happens only in 1.
     */
    int mode;
    /**
     * Read from worker threads, hence volatile; each posted callback checks it before touching
     * views.
     */
    volatile boolean closed;

    PdfWorkspaceModel model;
    /**
     * Kept within 1 to 4 by setZoom; it scales both the page view's width and the render width.
     */
    float zoom = 1f;

    /** One renderer per source file. */
    final HashMap<String, PdfRenderer> renderers = new HashMap<>();
    /**
     * A single thread, so renders, glyph extraction and bookmark hashing run one at a time in
     * submission order.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();

    final LinearLayout pagePill;
    final TextView bookmarkBtn;
    final LinearLayout searchBar;
    final EditText searchField;
    final TextView searchCount;

    PdfVerticalScroll vScroll;
    PdfPinchScroll hScroll;
    PageCanvas pageView;
    GridView grid;

    /** The page currently in view, and the bookmarks by the stable id of its page. */
    int current;
    /**
     * Null until loadBookmarks delivers; an empty string when hashing failed or export is not
     * allowed, which makes persistBookmarks return without storing.
     */
    String bookmarkKey;
    final Set<Integer> bookmarks = new HashSet<>();

    /** Glyphs per page, keyed by file and page index. */
    final LruCache<String, List<PdfTextCore.Glyph>> glyphCache = new LruCache<>(12);

    /** Read-mode tools. */
    int tool = 7;
    /**
     * While true, each page change loads that page's glyphs and a message says whether it has
     * selectable text.
     */
    boolean selecting;

    /** Search over the whole book, in model order. */
    final ArrayList<Hit> hits = new ArrayList<>();
    /**
     * Index into hits of the match in view; -1 means none.
     */
    int hitIndex = -1;
    String query = "";
    /**
     * Each search captures its own value; incrementing it makes a running search stop at its next
     * page and makes its queued results be dropped.
     */
    volatile int searchGen = 0;
    final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
    /**
     * True while a search is running; it adds "+" to the count and holds off a new search from
     * stepHit.
     */
    boolean searching;
    /** After a hit in another page lands, scroll it into view on the next render. */
    boolean pendingHitScroll;

    /** One match, by stable page id so it survives reorders. */
    static final class Hit {
        final int pageId;
        /**
         * Holds at least 4 values; scrollToHit reads [0] and [1] as fractions of the page view's
         * width and height.
         */
        final float[] rects;
        Hit(int pageId, float[] rects) { this.pageId = pageId; this.rects = rects; }
    }

    /** Sets the icon font on a chip's leading glyph, slightly enlarged. */
    static final class IconSpan extends MetricAffectingSpan {
        private final Typeface face;

        IconSpan(Typeface face) {
            this.face = face;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(face);
            // Draw and measure both scale by 1.25, so the glyph is measured at the size it is
            // drawn; 16px chip text gives a 20px icon.
            tp.setTextSize(tp.getTextSize() * 1.25f);
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            tp.setTypeface(face);
            tp.setTextSize(tp.getTextSize() * 1.25f);
        }
    }

    /** A chip whose drawn label is an icon glyph before the label text. */
    TextView iconChip(String icon, String label, boolean active,
                      View.OnClickListener click) {
        TextView chip = PdfUi.chip(a, "", active, click);
        SpannableStringBuilder out = new SpannableStringBuilder();
        out.append(PdfUi.glyph(icon));
        // The span is set over the glyph alone, before the label is appended, so the label keeps
        // the chip's normal font and size.
        out.setSpan(new IconSpan(PdfUi.iconFace(a)), 0, out.length(), 0);
        out.append("  ").append(label);
        chip.setText(out);
        return chip;
    }

    /** A tinted stroke-thickness slider. */
    SeekBar slider(int min, int max, int value, final IntSet sink) {
        SeekBar bar = new SeekBar(a);
        // The bar runs from 0 to max - min and is offset by min; with min 2, max 20 and value 5
        // the bar gets max 18 and progress 3, and a value below min clamps to 0.
        bar.setMax(max - min);
        bar.setProgress(Math.max(0, Math.min(max - min, value - min)));
        bar.setProgressTintList(ColorStateList.valueOf(0xFFE53935));
        bar.setThumbTintList(ColorStateList.valueOf(0xFFE53935));
        final String label = UiText.t("Thickness");
        bar.setContentDescription(label);
        // Attached after the initial setProgress, so building the bar does not call sink.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Moving the bar to 10 with min 2 sends 12.
                sink.set(p + min);
            }
            @Override
            public void onStartTrackingTouch(SeekBar s) { }
            @Override
            public void onStopTrackingTouch(SeekBar s) { }
        });
        return bar;
    }

    /**
     * Receives each new slider value.
     */
    interface IntSet { void set(int v); }

    /** Refresh the visible page and the chrome after the model changed. */
    void afterModelChange(boolean layoutChanged) {
        if (closed) return;
        updateHistory();
        if (layoutChanged) {
            pageView.requestLayout();
            // With 10 pages and current 12 this gives 9.
            current = Math.max(0, Math.min(model.pages.size() - 1, current));
            // Re-renders only if the view shows a different file, index or rotation from the page
            // now at current.
            if (pageView.ref == null || !pageView.ref.file.equals(ref().file)
                    || pageView.ref.index != ref().index
                    || pageView.ref.rotation != ref().rotation) {
                setPage(current, false);
            }
            if (mode == 2 && grid != null) {
                ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
            }
        }
        // Invalidates even when the layout did not change, so overlays redraw.
        pageView.invalidate();
        refreshChrome();
    }

    /** Navigation with the page counter and bookmark in sync. */
    void setPage(int page, boolean keepZoom) {
        if (closed) return;
        int from = current;
        // Clamps to the model; a target of -3 becomes 0.
        current = Math.max(0, Math.min(model.pages.size() - 1, page));
        PdfWorkspaceModel.PageRef target = ref();
        // True when the view already shows exactly this page (id, rotation, index and file), so no
        // render is needed.
        boolean samePage = pageView.ref != null && pageView.ref.id == target.id
                && pageView.ref.rotation == target.rotation
                && pageView.ref.index == target.index
                && pageView.ref.file.equals(target.file);
        // Renders when the position moved or the page at this position changed, for instance after
        // a rotation.
        if (from != current || !samePage) {
            clearSelection();
            // The render callback keeps its bitmap only if pending still equals its ref, so a
            // later setPage discards an older render that finishes late.
            pageView.pending = target;
            // Only a real page move with keepZoom scrolls to the top and fades the new page in.
            if (keepZoom && from != current) {
                vScroll.scrollTo(0, 0);
                hScroll.scrollTo(0, 0);
            }
            render(target, keepZoom && from != current);
        }
        // Loads with announce so the tool panel opens once the glyphs arrive.
        if (mode == 1 && (tool == 2 || tool == 5 || selecting)) {
            loadGlyphs(target, true);
        }
        if (selecting) {
            // Loads without announce; in mode 1 this can follow the call above for the same page.
            loadGlyphs(target, false);
        }
        refreshChrome();
    }

    /** Go to a page, with a clear message past either end. */
    void go(int target) {
        // Targets out of range only show a message and leave the page unchanged.
        if (target < 0) {
            say("This is the first page");
            return;
        }
        if (target >= model.pages.size()) {
            say("This is the last page");
            return;
        }
        // keepZoom makes the view scroll to the top of the new page.
        setPage(target, true);
    }

    @SuppressWarnings("deprecation")
    void render(final PdfWorkspaceModel.PageRef ref, final boolean animate) {
        // Screen width times zoom, clamped to 320 to 1800 pixels; 1080 at zoom 2 gives 2160, which
        // becomes 1800.
        final int width = Math.min(1800, Math.max(320, (int) (screenW() * zoom)));
        worker.execute(() -> {
            Bitmap out = null;
            try {
                PdfRenderer r = renderers.get(ref.file);
                // A PdfRenderer holds one open page at a time, so the page is opened and closed
                // under the renderer's lock.
                synchronized (r) {
                    PdfRenderer.Page page = r.openPage(ref.index);
                    try {
                        // dim holds the bitmap width and height.
                        int[] dim = PdfInput.raster(page.getWidth(), page.getHeight(), width);
                        out = Bitmap.createBitmap(dim[0], dim[1], Bitmap.Config.ARGB_8888);
                        // PdfRenderer draws onto the bitmap without painting a background, so the
                        // page is filled white first.
                        out.eraseColor(0xFFFFFFFF);
                        page.render(out, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    } finally {
                        page.close();
                    }
                }
                final Bitmap done = out;
                a.ui.post(() -> {
                    // Dropped and recycled if the workspace closed or a newer request replaced
                    // pending.
                    if (closed || pageView.pending != ref) { done.recycle(); return; }
                    Bitmap was = pageView.bitmap;
                    pageView.bitmap = done;
                    pageView.ref = ref;
                    pageView.pending = null;
                    pageView.requestLayout();
                    pageView.invalidate();
                    // The old bitmap is recycled only after the view holds the new one, so the
                    // view never draws a recycled bitmap.
                    if (was != null && was != done) was.recycle();
                    if (animate) {
                        pageView.setAlpha(0.35f);
                        pageView.animate().alpha(1f).setDuration(170).start();
                    }
                    if (pendingHitScroll) {
                        pendingHitScroll = false;
                        // Posted to the view so the scroll uses the height laid out for the new
                        // bitmap.
                        pageView.post(PdfWorkspace.this::scrollToHit);
                    }
                });
            } catch (Throwable e) {
                // Recycles any bitmap made before the failure; the page view keeps what it showed.
                if (out != null) out.recycle();
                a.ui.post(() -> { if (!closed) toast("Could not show this page"); });
            }
        });
    }

    /** Clamp the zoom and widen the page view to match. */
    void setZoom(float z) {
        // Clamps to 1 to 4 and ignores changes under 0.01; the bitmap is not re-rendered here, and
        // the next render takes the new zoom into its width.
        z = Math.max(1f, Math.min(4f, z));
        if (Math.abs(z - zoom) < 0.01f) return;
        zoom = z;
        ViewGroup.LayoutParams lp = pageView.getLayoutParams();
        lp.width = (int) (screenW() * zoom);
        pageView.setLayoutParams(lp);
    }

    /** Type a page number and move there. */
    void jump() {
        // The hint shows the valid range, for example "1 - 42".
        EditText age = PdfUi.field(a, "1 - " + model.pages.size(), null);
        age.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout box = new LinearLayout(a);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(age, new LinearLayout.LayoutParams(-1, -2));
        final AlertDialog dialog = a.ab().setTitle(UiText.t("Go to page")).setView(box)
                .setPositiveButton(UiText.t("Go"), (d, w) -> {
                    try {
                        int n = Integer.parseInt(age.getText().toString().trim());
                        // Out-of-range input is thrown into the catch, so it gets the same message
                        // as text that does not parse.
                        if (n < 1 || n > model.pages.size()) throw new Exception();
                        if (mode == 2) toRead();
                        // The typed number is 1-based; the model index is 0-based.
                        setPage(n - 1, true);
                    } catch (Exception e) {
                        toast(UiText.t("Enter a page from 1 to ") + model.pages.size());
                    }
                }).setNegativeButton(UiText.t("Cancel"), null).create();
        // Submitting from the keyboard acts like the Go button.
        age.setOnEditorActionListener((v, actionId, event) -> {
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        });
        dialog.show();
        age.requestFocus();
        try {
            // Opens the keyboard with the dialog; a failure here is ignored.
            dialog.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams
                            .SOFT_INPUT_STATE_VISIBLE);
        } catch (Throwable ok) { }
    }

    // -- text selection and find ----------------------------------------------

    static String key(PdfWorkspaceModel.PageRef ref) {
        // Rotation is not part of the key, so one page has one cache entry at any rotation.
        return ref.file + ":" + ref.index;
    }

    /** Extract one page's glyphs off the UI thread, then refresh the page. */
    void loadGlyphs(final PdfWorkspaceModel.PageRef ref, final boolean announce) {
        String key = key(ref);
        // A cached page returns at once, without the announce or selection message.
        if (glyphCache.get(key) != null) return;
        worker.execute(() -> {
            List<PdfTextCore.Glyph> found;
            // Each call opens the file afresh; on failure an empty list is cached, so that page is
            // not read again while it stays cached.
            try (PdfTextCore.Doc doc = PdfTextCore.open(new File(ref.file))) {
                found = doc.readingOrder(ref.index);
            } catch (Throwable e) {
                found = new ArrayList<PdfTextCore.Glyph>();
            }
            final List<PdfTextCore.Glyph> result = found;
            a.ui.post(() -> {
                if (closed) return;
                glyphCache.put(key, result);
                // Checked at delivery, so the panel opens only if mode and tool still call for it.
                if (announce && mode == 1 && (tool == 2 || tool == 5)) {
                    showPanel();
                }
                if (selecting) {
                    say(result.isEmpty() ? "No selectable text on this page. Try OCR from the menu."
                            : "Drag across the words to select");
                }
                pageView.invalidate();
            });
        });
    }

    List<PdfTextCore.Glyph> glyphs() {
        // Null when no page is shown or its glyphs have not arrived.
        if (pageView.ref == null) return null;
        return glyphCache.get(key(pageView.ref));
    }

    void toggleSearch(boolean show) {
        if (show) {
            if (mode == 2) toRead();
            if (searchBar.getVisibility() != View.VISIBLE) {
                searchBar.setVisibility(View.VISIBLE);
                searchBar.setAlpha(0f);
                searchBar.setTranslationY(-dp(20));
                searchBar.animate().alpha(1f).translationY(0).setDuration(180).start();
                // The page pill slides down 58dp to clear the search bar.
                pagePill.animate().translationY(dp(58)).setDuration(180).start();
            }
            searchField.requestFocus();
            try {
                ((InputMethodManager) a.getSystemService(
                        android.content.Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(searchField, 0);
            } catch (Throwable ok) { }
        } else {
            hideKeyboard();
            // Hiding bumps the generation, so a running search stops and its queued results are
            // ignored.
            searchGen++;
            searching = false;
            hits.clear();
            hitIndex = -1;
            searchCount.setText("");
            searchBar.animate().alpha(0f).translationY(-dp(16)).setDuration(150)
                    .withEndAction(() -> searchBar.setVisibility(View.GONE)).start();
            pagePill.animate().translationY(0).setDuration(160).start();
            pageView.invalidate();
        }
    }

    void runSearch(String raw) {
        String who = raw == null ? "" : raw.trim();
        // A blank query keeps the previous hits and query.
        if (who.isEmpty()) return;
        query = who;
        final int gen = ++searchGen;
        hits.clear();
        hitIndex = -1;
        searching = true;
        updateCount();
        pageView.invalidate();
        // Snapshot the pages so a concurrent organize cannot change them mid-search.
        final ArrayList<PdfWorkspaceModel.PageRef> snapshot =
                new ArrayList<PdfWorkspaceModel.PageRef>();
        for (PdfWorkspaceModel.PageRef entry : model.pages) snapshot.add(entry.copy());
        searchWorker.execute(() -> {
            // Each file is opened once, on its first page, and closed in the finally block.
            HashMap<String, PdfTextCore.Doc> opened = new HashMap<String, PdfTextCore.Doc>();
            final ArrayList<Hit> found = new ArrayList<Hit>();
            final String[] denied = {null};
            try {
                long lastPost = System.currentTimeMillis();
                boolean postedAny = false;
                // Matches over the whole book; the search stops after 999.
                int total = 0;
                // The cap is checked per page, so one page can carry the total past 999; 990 hits
                // plus a page with 20 gives 1010.
                for (int i = 0; i < snapshot.size() && total < 999 && gen == searchGen && !closed; i++) {
                    PdfWorkspaceModel.PageRef entry = snapshot.get(i);
                    try {
                        PdfTextCore.Doc doc = opened.get(entry.file);
                        if (doc == null) {
                            doc = PdfTextCore.open(new File(entry.file));
                            opened.put(entry.file, doc);
                        }
                        for (float[] rects : doc.find(entry.index, who)) {
                            // Match arrays with fewer than 4 values are skipped.
                            if (rects.length >= 4) {
                                found.add(new Hit(entry.id, rects));
                                total++;
                            }
                        }
                    } catch (Throwable oneFile) {
                        // A failing page is skipped; a message containing "disallows" records the
                        // denial text shown if nothing matches.
                        if (oneFile.getMessage() != null
                                && oneFile.getMessage().contains("disallows")) {
                            denied[0] = "This PDF does not allow its text to be searched";
                        }
                    }
                    // Stream results: publish the first hits at once, then in timed
                    // batches, so a find over a large book shows movement early.
                    if (!found.isEmpty() && (!postedAny
                            || System.currentTimeMillis() - lastPost > 400
                            || i == snapshot.size() - 1)) {
                        // The batch is copied and found cleared, so each hit is posted once.
                        final ArrayList<Hit> batch = new ArrayList<Hit>(found);
                        found.clear();
                        postedAny = true;
                        lastPost = System.currentTimeMillis();
                        a.ui.post(() -> {
                            if (gen != searchGen || closed) return;
                            boolean first = hits.isEmpty();
                            hits.addAll(batch);
                            // The first batch selects hit 0 and brings it into view; later batches
                            // only grow the count.
                            if (first) { hitIndex = 0; showHit(); }
                            updateCount();
                            pageView.invalidate();
                        });
                    }
                }
                // Posts hits left over when the loop stopped early, at the cap, on cancel or on
                // close, before their timed batch was due.
                if (!found.isEmpty()) {
                    final ArrayList<Hit> batch = new ArrayList<Hit>(found);
                    a.ui.post(() -> {
                        if (gen != searchGen || closed) return;
                        boolean first = hits.isEmpty();
                        hits.addAll(batch);
                        if (first) { hitIndex = 0; showHit(); }
                        updateCount();
                        pageView.invalidate();
                    });
                }
            } finally {
                for (PdfTextCore.Doc d : opened.values()) {
                    try { d.close(); } catch (Throwable ok) { }
                }
            }
            a.ui.post(() -> {
                // Only the current generation clears searching and reports no matches.
                if (gen != searchGen || closed) return;
                searching = false;
                updateCount();
                if (hits.isEmpty()) {
                    say(denied[0] != null ? denied[0]
                            : "No matches. Scanned pages need OCR first (menu, Read with OCR).");
                }
            });
        });
    }

    void updateCount() {
        // Shows, for example, "3 of 12+" while a search is still running, and nothing when there
        // is no query.
        searchCount.setText(hits.isEmpty()
                ? (searching ? UiText.t("Searching") : (query.isEmpty() ? "" : UiText.t("0 results")))
                : UiText.f("%1$s of %2$s", hitIndex + 1, hits.size())
                        + (searching ? "+" : ""));
    }

    void stepHit(int delta) {
        if (hits.isEmpty()) {
            // With no hits, next or previous reruns the search if the field has text and no search
            // is running.
            if (!searchField.getText().toString().trim().isEmpty() && !searching) {
                runSearch(searchField.getText().toString());
            }
            return;
        }
        hideKeyboard();
        // Wraps around; with 12 hits at index 0, a delta of -1 gives (0 - 1 + 12) % 12 = 11.
        hitIndex = (hitIndex + delta + hits.size()) % hits.size();
        showHit();
        updateCount();
    }

    /**
     * Bring the current hit's page into view, then scroll so the hit itself is
     * in sight rather than leaving the reader to find a small highlighted
     * rectangle on a tall page.
     */
    void showHit() {
        if (hitIndex < 0 || hitIndex >= hits.size()) return;
        final Hit hit = hits.get(hitIndex);
        int position = -1;
        // Finds the hit's page by id, since pages may have moved since the search.
        for (int i = 0; i < model.pages.size(); i++) {
            if (model.pages.get(i).id == hit.pageId) { position = i; break; }
        }
        if (position < 0) { say("That page was removed from this copy"); return; }
        // The hit's page is already shown, so it only scrolls.
        if (position == current && pageView.ref != null && pageView.ref.id == hit.pageId) {
            scrollToHit();
            pageView.invalidate();
            return;
        }
        // The render callback for the new page scrolls to the hit once it is laid out.
        pendingHitScroll = true;
        setPage(position, true);
        pageView.invalidate();
    }

    /**
     * Scroll the current hit's top to a third of the way down the view, and when
     * zoomed in, its left edge to a quarter of the way across.
     */
    void scrollToHit() {
        if (hitIndex < 0 || hitIndex >= hits.size() || closed) return;
        Hit hit = hits.get(hitIndex);
        float topFraction = hit.rects[1];
        float centerX = hit.rects[0];
        // A hit top at 0.5 on a 2000px page with no padding, in a 900px viewport, gives 1000 - 300
        // = 700.
        int target = (int) (topFraction * pageView.getHeight()) + vScroll.getPaddingTop()
                - vScroll.getHeight() / 3;
        vScroll.smoothScrollTo(0, Math.max(0, target));
        if (zoom > 1.01f) {
            // With a 2160px page, a 1080px viewport and rects[0] at 0.6, this gives 1296 - 270 =
            // 1026.
            hScroll.smoothScrollTo(
                    Math.max(0, (int) (centerX * pageView.getWidth()) - hScroll.getWidth() / 4),
                    0);
        }
    }

    // -- bookmarks --------------------------------------------------------------

    void toggleBookmark() {
        int id = ref().id;
        // Until the key arrives, persistBookmarks would return without storing, so the toggle is
        // refused instead.
        if (bookmarkKey == null && !privateSource) {
            toast("Loading bookmarks, try again in a moment");
            return;
        }
        // add returns false when the id is already present, which turns the call into a removal.
        boolean added = bookmarks.add(id);
        if (!added) bookmarks.remove(id);
        persistBookmarks();
        refreshChrome();
        RabexHaptics.tick(bookmarkBtn);
        say(added ? UiText.t("Page ") + (current + 1) + UiText.t(" bookmarked")
                : UiText.t("Bookmark removed"));
    }

    void bookmarkMenu() {
        // Positions follow the current page order and hold only pages whose id is bookmarked.
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < model.pages.size(); i++) {
            if (bookmarks.contains(model.pages.get(i).id)) positions.add(i);
        }
        if (positions.isEmpty()) {
            toast("No bookmarks yet. Tap the bookmark next to the page number.");
            return;
        }
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(8), dp(4), dp(8), 0);
        // A one-element holder lets the row handlers, built before the dialog, dismiss it.
        final AlertDialog[] opened = new AlertDialog[1];
        for (final int page : positions) {
            list.addView(PdfUi.listRow(a, "bookmark",
                    UiText.t("Page ") + (page + 1), null, null, v -> {
                        if (opened[0] != null) opened[0].dismiss();
                        if (mode == 2) toRead();
                        setPage(page, true);
                    }));
        }
        ScrollView scroll = new ScrollView(a);
        scroll.addView(list);
        opened[0] = a.ab().setTitle(UiText.t("Bookmarks")).setView(scroll)
                .setNegativeButton(UiText.t("Close"), null).show();
    }

    /** Bookmarks are keyed by the original file's content hash, off the UI thread. */
    void loadBookmarks() {
        if (privateSource) return;
        worker.execute(() -> {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = new FileInputStream(original)) {
                    byte[] b = new byte[16384];
                    // Reads the whole file in 16 KB chunks; the key is the 64-character lowercase
                    // hex SHA-256 digest.
                    for (int n; (n = in.read(b)) != -1; ) md.update(b, 0, n);
                }
                StringBuilder hex = new StringBuilder();
                for (byte x : md.digest()) hex.append(String.format(Locale.US, "%02x", x & 0xff));
                String k = hex.toString();
                final Set<String> stored = a.getSharedPreferences("pdf-bookmarks",
                        android.content.Context.MODE_PRIVATE).getStringSet(k, new HashSet<String>());
                a.ui.post(() -> {
                    // If the workspace became unexportable while hashing, the key is left empty
                    // and nothing is stored.
                    if (closed) return;
                    if (!canExport()) { bookmarkKey = ""; return; }
                    bookmarkKey = k;
                    // Stored strings are page indices in the original file; each is matched to
                    // every page entry from that file with that index, so duplicated pages all get
                    // the bookmark, and entries that do not parse are skipped.
                    for (String index : stored) {
                        try {
                            int page = Integer.parseInt(index);
                            for (PdfWorkspaceModel.PageRef entry : model.pages) {
                                if (entry.file.equals(original.getPath()) && entry.index == page) {
                                    bookmarks.add(entry.id);
                                }
                            }
                        } catch (Exception ignore) { }
                    }
                    refreshChrome();
                });
            } catch (Throwable e) {
                // On failure the key becomes empty, so toggling works but nothing is stored.
                a.ui.post(() -> { if (!closed) bookmarkKey = ""; });
            }
        });
    }

    void persistBookmarks() {
        if (!canExport() || bookmarkKey == null || bookmarkKey.isEmpty()) return;
        HashSet<String> indices = new HashSet<String>();
        for (PdfWorkspaceModel.PageRef entry : model.pages) {
            // Only pages from the original file are saved, by their source index; bookmarks on
            // pages from other files stay in memory.
            if (entry.file.equals(original.getPath()) && bookmarks.contains(entry.id)) {
                indices.add(String.valueOf(entry.index));
            }
        }
        a.getSharedPreferences("pdf-bookmarks", android.content.Context.MODE_PRIVATE)
                .edit().putStringSet(bookmarkKey, indices).apply();
    }

    boolean canExport() {
        // Also false when the current tab is incognito; with no tabs open that check passes.
        return !privateSource && !a.privateWorldActive
                && (a.tabs.isEmpty() || !a.tab().incognito);
    }
}
