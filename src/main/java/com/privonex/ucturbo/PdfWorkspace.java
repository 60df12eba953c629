/*
 * Runs a full-screen PDF reader and markup workspace inside a dialog. Pages are rasterised with
 * PdfRenderer on a single worker thread and shown in a PageCanvas nested inside a vertical and a
 * horizontal scroller. They are annotated through a PdfWorkspaceModel that holds the page list,
 * the marks and the undo and redo stacks. Three modes share one content area (reading, marking
 * with a chosen tool, and a page grid for organising), and every switch between them ends in
 * refreshChrome, which relights the toolbar. Edits stay in the model until save or transfer writes
 * a new copy through PdfWorkspaceWriter. Background jobs post back to the UI handler and check the
 * volatile closed flag, and close() queues renderer and file cleanup on the same worker behind any
 * job still running.
 */
package com.privonex.ucturbo;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.HorizontalScrollView;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.Switch;
import java.io.OutputStream;
import android.graphics.DashPathEffect;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.InputFilter;

final class PdfWorkspace {
    /**
     * Values stored in mode. Much of the class compares mode with the literals 0, 1 and 2
     * directly, so these numbers cannot change without changing every literal as well.
     */
    static final int MODE_READ = 0;
    static final int MODE_MARK = 1;
    static final int MODE_PAGES = 2;
    /**
     * Values stored in tool. Most checks test the literal numbers 2, 3, 5, 6, 7, 10, 11 and 12
     * rather than these names, so a renumbering would also have to change each literal.
     */
    static final int TOOL_HIGHLIGHT = 2;
    static final int TOOL_TEXT = 3;
    static final int TOOL_UNDERLINE = 5;
    static final int TOOL_NOTE = 6;
    static final int TOOL_INK = 7;
    static final int TOOL_ERASER = 10;
    static final int TOOL_LASSO = 11;
    static final int TOOL_PLACE = 12;
    static final int TOOL_SELECT = 13;
    /**
     * Ink swatches. PALETTE[0] is the default pen colour, the text box panel offers the first five
     * entries and the selection recolour row the first six.
     */
    static final int[] PALETTE = {
            -15658735, -15056984, -1754827, -14774722,
            -414976, -7461718, -16742021, -1};
    /**
     * Highlighter swatches. hlColor starts on the first one, isHl tests membership, and the ink
     * panel shows these instead of PALETTE while brush 3 is active.
     */
    static final int[] HL_COLORS = {
            -10929, -7609461, -8268550, -481854};

    final MainActivity a;
    final File original;
    /**
     * Fixed at construction: true when the private world was active, or when tabs exist and the
     * current tab is incognito. For the life of this workspace it turns off bookmark persistence,
     * OCR, text selection, merging and adding pages, even if the private state ends later.
     */
    final boolean privateSource;
    String name;
    final Dialog dialog;
    final FrameLayout root;
    final LinearLayout column;
    final TextView title;
    final FrameLayout content;
    final FrameLayout readLayer;
    PdfPinchScroll hScroll;
    PdfVerticalScroll vScroll;
    PageCanvas pageView;
    final FrameLayout pagesLayer;
    final LinearLayout pagePill;
    final TextView pillText;
    final TextView bookmarkBtn;
    final TextView hint;
    final LinearLayout searchBar;
    final EditText searchField;
    final TextView searchCount;
    final FrameLayout toolPanel;
    final LinearLayout toolbar;
    /**
     * Glyph and caption views of the six bottom-toolbar cells, indexed by slot so refreshChrome
     * can tint each pair together.
     */
    final TextView[] toolButtons = new TextView[6];
    final TextView[] toolLabels = new TextView[6];
    /**
     * Single-thread executors. The worker serialises page renders, glyph extraction, thumbnails,
     * page insertion and the final cleanup, so close() can queue renderer closing behind any job
     * still running. searchWorker keeps a long find from holding up renders.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
    /**
     * Files owned by this workspace and deleted on close, starting with the opened file itself.
     * The list also serves as the lock around renderers when worker jobs read or add renderers.
     */
    final ArrayList<File> temporary = new ArrayList<>();
    /**
     * One open PdfRenderer per source file path, keyed by PageRef.file. Every job synchronizes on
     * the renderer while a page is open, because PdfRenderer allows only one open page at a time.
     */
    final HashMap<String, PdfRenderer> renderers = new HashMap<>();
    /**
     * Page ids chosen in the organise grid. This is separate from sel, which holds the marks
     * selected on the page.
     */
    final Set<Integer> selected = new HashSet<>();
    /**
     * Bookmarked page ids. An id follows its page through moves, but only pages from the original
     * file are written to preferences.
     */
    final Set<Integer> bookmarks = new HashSet<>();
    /**
     * Thumbnail cache bounded at 12 MB by each bitmap's real allocation size rather than by entry
     * count. Keys are file:index:rotation.
     */
    final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Glyph lists for up to 12 pages, keyed by key(). An empty list means the page has no text
     * layer, while a missing entry means extraction has not finished yet.
     */
    final LruCache<String, List<PdfTextCore.Glyph>> glyphCache = new LruCache<>(12);

    PdfWorkspaceModel model;
    /**
     * Model version at the last full save. dirty() compares against it, and page-subset exports
     * leave it alone.
     */
    int savedVersion;
    int mode;
    int current;
    /**
     * Reading tone: 0 day, 1 night, 2 sepia. The toolbar cycles it, and it changes only what is
     * drawn on screen.
     */
    int tone;
    int tool = TOOL_INK;
    /**
     * Index into the four ink brushes, in the panel's order pen, pencil, marker and highlighter.
     * The same index selects the brush's entry in widthStep.
     */
    int brush = 0;
    int color = PALETTE[0];
    int hlColor = HL_COLORS[0];
    /**
     * Text box size preset 0, 1 or 2. tap maps it to a font size of 0.022, 0.03 or 0.042 of page
     * width.
     */
    int textSize = 1;
    /**
     * In eraser mode 0 each touched mark is removed whole; in mode 1 only the area under the
     * pointer is erased. eraserSize runs from 1 to 12 through the slider.
     */
    int eraserMode = 1;
    int eraserSize = 4;
    String bookmarkKey;
    GridView grid;
    boolean selecting;
    boolean penOnly;
    /**
     * True while a background job that changes the model or its files runs. Meanwhile the toolbar,
     * panel buttons, page canvas and grid taps ignore input.
     */
    boolean busy;
    /**
     * Read from worker threads. closed stops late callbacks from touching views, and bumping
     * searchGen makes every running search drop its results.
     */
    volatile boolean closed;
    volatile int searchGen;
    /**
     * Stroke weight per brush, from 1 to 30, persisted as pdf_ink_w0 to pdf_ink_w3. liveMark turns
     * a step into a width of step × 0.0012 of the page, so step 8 gives 0.0096.
     */
    final int[] widthStep = {3, 2, 8, 18};
    boolean shapeSnap = true;
    TextView undoBtn;
    TextView redoBtn;
    /**
     * Multiplier on the page view's width, kept between 1 and 4 by setZoom.
     */
    float zoom = 1f;

    boolean placeIsSign;
    /**
     * Zero-based position where merged pages go, or -1 to append them at the end. Every merge
     * attempt resets it, whether it succeeds or fails.
     */
    int insertAt = -1;
    boolean searching;
    /**
     * Search results in document order. Each is tied to a page id, so it survives page moves.
     * hitIndex points at the current result, or is -1 when there is none.
     */
    final ArrayList<Hit> hits = new ArrayList<>();
    int hitIndex = -1;
    String query = "";
    /**
     * Marks currently selected on the shown page for moving, scaling, recolouring or deleting.
     */
    final ArrayList<PdfWorkspaceModel.Mark> sel = new ArrayList<>();
    /**
     * Set by showHit when the hit is on another page. The render callback then scrolls to the hit
     * once the new bitmap has been laid out.
     */
    boolean pendingHitScroll;
    static final int MERGE = 7750;
    /**
     * Workspace waiting for a PDF picker result. It is static because result() receives the
     * activity result without any reference to a workspace.
     */
    static PdfWorkspace pendingMerge;
    /**
     * Where clearSelection returns once image placement (tool 12) ends: read mode, or mark mode
     * with placeReturnTool.
     */
    int placeReturnMode = MODE_READ;
    int placeReturnTool = TOOL_INK;

    final Runnable hideHint = this::fadeHint;
    /**
     * Re-renders the shown page at the current zoom. Setting pending first is required, because
     * render's callback discards any bitmap whose ref is not the pending one.
     */
    final Runnable rerender = () -> {
        if (!closed && pageView.ref != null) {
            pageView.pending = pageView.ref;
            render(pageView.ref, false);
        }
    };
    final Tools7 owner;

    /**
     * Opens the renderer first and rejects documents with no pages or more than 2000, deleting the
     * file. It then restores the ink preferences, builds the view tree, shows the dialog and
     * renders page 0. Any exception reaches open(), which turns it into a toast.
     */
    PdfWorkspace(Tools7 owner, File original, String displayName) throws Exception {
        this.owner = owner;
        a = owner.a;
        this.original = original;
        name = displayName == null ? "Document.pdf" : displayName;
        // && binds tighter than ||, so this reads as private world OR (tabs exist AND the current
        // tab is incognito). The isEmpty test keeps tab() from being called when there are no
        // tabs.
        privateSource = a.privateWorldActive || !a.tabs.isEmpty()
                && a.tab().incognito;
        // Registered before anything can fail, so close() will delete it. The page-limit branch
        // below deletes the file itself, because close() never runs when construction throws.
        temporary.add(original);
        PDFBoxResourceLoader.init(a);
        Pdf450Ws.precheck(a, original);
        PdfRenderer probe = Pdf450Ws.renderer(original);
        renderers.put(original.getPath(), probe);
        if (probe.getPageCount() < 1 || probe.getPageCount() > 2000) {
            probe.close();
            original.delete();
            throw new IOException("2000 page limit");
        }
        model = new PdfWorkspaceModel(original.getPath(), probe.getPageCount());
        savedVersion = model.version;
        tone = PdfReaderExtras.tone(a);
        // Restores the ink settings the panel persists: shape snapping, pen-only input, the
        // per-brush widths and the last ink colour.
        SharedPreferences marks = a.getSharedPreferences("rabex_pdf", 0);
        shapeSnap = marks.getBoolean("pdf_ink_shapes", true);
        penOnly = marks.getBoolean("pdf_ink_pen_only", false);
        for (int i = 0; i < 4; i++) {
            widthStep[i] = marks.getInt("pdf_ink_w" + i, widthStep[i]);
        }
        color = marks.getInt("pdf_ink_color", color);

        dialog = a.regAlert(new Dialog(a,
                android.R.style.Theme_Material_NoActionBar_Fullscreen));
        Window window = dialog.getWindow();
        if (window != null) {
            // No window animation here; the root view fades and slides in instead after show().
            window.setWindowAnimations(0);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
            // Content draws under a transparent status bar. Dark themes keep the light status
            // icons, and light themes ask for dark ones.
            window.getDecorView().setSystemUiVisibility(
                    (PdfUi.dark(a) ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        root = new FrameLayout(a);
        root.setBackground(FeatureTheme.surface(a, 19, false));
        FeatureTheme.pages.put(dialog, 19);
        column = new LinearLayout(a);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        // One-element array used as an out-parameter, so the hero header can hand back its title
        // view.
        TextView[] titleRef = new TextView[1];
        View heroHeader = PdfUi.hero(a, name,
                this::requestClose, this::menu, titleRef);
        title = titleRef[0];
        // The header height and title padding include the status bar inset, because the window
        // lays out full screen.
        int insetTop = PdfUi.statusBar(a);
        heroHeader.setLayoutParams(new LinearLayout.LayoutParams(
                -1, insetTop + dp(72)));
        title.setPadding(dp(100), insetTop, dp(100), 0);
        title.setTextSize(17);
        // Magnifier in the header that opens the in-document search bar.
        TextView headSearch = PdfUi.icon(a, "search", 24,
                PdfUi.dark(a) ? 0xFFFFFFFF : 0xFF5A1410);
        headSearch.setContentDescription(UiText.t("Search in document"));
        headSearch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        headSearch.setBackground(PdfUi.press(a, new ColorDrawable(Color.TRANSPARENT)));
        headSearch.setOnClickListener(v -> toggleSearch(true));
        FrameLayout.LayoutParams headSearchLp = new FrameLayout.LayoutParams(
                dp(48), dp(48), Gravity.TOP | Gravity.RIGHT);
        headSearchLp.topMargin = insetTop + dp(6);
        headSearchLp.rightMargin = dp(50);
        ((FrameLayout) heroHeader).addView(headSearch, headSearchLp);
        column.addView(heroHeader);

        content = new FrameLayout(a);
        content.setClipChildren(true);
        // Zero height with weight 1 lets the content area take all the space between the header
        // and the toolbar.
        column.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        readLayer = new FrameLayout(a);
        readLayer.setBackgroundColor(PdfReaderExtras.paperBg(a, tone));
        content.addView(readLayer, new FrameLayout.LayoutParams(-1, -1));

        // The nesting is horizontal scroller, then vertical scroller, then page canvas. Zoom
        // widens the canvas so the horizontal scroller has something to pan, and the canvas
        // measures its own height from the bitmap's aspect ratio.
        hScroll = new PdfPinchScroll();
        vScroll = new PdfVerticalScroll();
        pageView = new PageCanvas();
        vScroll.setClipToPadding(false);
        // The large bottom padding lets the end of a page scroll above the docked tool panel.
        vScroll.setPadding(0, dp(10), 0, dp(150));
        vScroll.addView(pageView, new FrameLayout.LayoutParams(screenW(), -2));
        hScroll.addView(vScroll);
        hScroll.setFillViewport(true);
        readLayer.addView(hScroll, new FrameLayout.LayoutParams(-1, -1));

        pagesLayer = new FrameLayout(a);
        pagesLayer.setVisibility(View.GONE);
        content.addView(pagesLayer, new FrameLayout.LayoutParams(-1, -1));

        pagePill = PdfUi.row(a);
        pagePill.setBackground(PdfUi.round(PdfUi.dark(a)
                        ? 0xE6231A18 : 0xF2FFFFFF,
                dp(20), PdfUi.line(a), Math.max(1, dp(1))));
        pagePill.setElevation(dp(3));
        pagePill.setPadding(dp(4), 0, dp(4), 0);
        TextView pillUp = PdfUi.icon(a, "keyboard_arrow_up", 22,
                PdfUi.text(a));
        pillUp.setContentDescription(UiText.t("Previous page"));
        // The arrows use go(), which reports the first or last page instead of silently clamping.
        pillUp.setOnClickListener(v -> go(current - 1));
        pagePill.addView(pillUp, new LinearLayout.LayoutParams(dp(48), dp(48)));
        pillText = PdfUi.label(a, "", 14, PdfUi.text(a), true);
        pillText.setGravity(Gravity.CENTER);
        pillText.setPadding(dp(4), 0, dp(4), 0);
        pillText.setContentDescription(UiText.t("Go to page"));
        pillText.setOnClickListener(v -> jump());
        pagePill.addView(pillText, new LinearLayout.LayoutParams(-2, dp(38)));
        TextView pillDown = PdfUi.icon(a, "keyboard_arrow_down", 22,
                PdfUi.text(a));
        pillDown.setContentDescription(UiText.t("Next page"));
        pillDown.setOnClickListener(v -> go(current + 1));
        pagePill.addView(pillDown, new LinearLayout.LayoutParams(dp(48), dp(48)));
        bookmarkBtn = PdfUi.icon(a, "bookmark", 20, PdfUi.sub(a));
        bookmarkBtn.setContentDescription(UiText.t("Bookmark this page"));
        bookmarkBtn.setOnClickListener(v -> toggleBookmark());
        pagePill.addView(bookmarkBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));
        FrameLayout.LayoutParams pillParams = new FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.RIGHT);
        pillParams.topMargin = dp(10);
        pillParams.rightMargin = dp(10);
        readLayer.addView(pagePill, pillParams);
        hint = PdfUi.label(a, "", 13, 0xFFFFFFFF, true);
        hint.setBackground(PdfUi.round(0xE6302523, dp(16), 0, 0));
        hint.setPadding(dp(14), dp(8), dp(14), dp(8));
        // Starts invisible. say() fades it in, and hideHint fades it out again.
        hint.setAlpha(0f);
        hint.setMaxLines(2);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hintParams.topMargin = dp(74);
        hintParams.leftMargin = dp(24);
        hintParams.rightMargin = dp(24);
        content.addView(hint, hintParams);

        // The search bar over the document: query field, match count and
        // prev/next through the hit list.
        searchBar = PdfUi.row(a);
        searchBar.setBackground(PdfUi.round(PdfUi.card(a), dp(26),
                PdfUi.line(a), Math.max(1, dp(1))));
        searchBar.setElevation(dp(4));
        searchBar.setPadding(dp(12), 0, dp(4), 0);
        searchBar.addView(PdfUi.icon(a, "search", 20, PdfUi.sub(a)),
                new LinearLayout.LayoutParams(dp(24), dp(48)));
        searchField = new EditText(a);
        searchField.setSingleLine(true);
        searchField.setHint(UiText.t("Search in document"));
        searchField.setTextSize(15);
        searchField.setTextColor(PdfUi.text(a));
        searchField.setHintTextColor(PdfUi.sub(a));
        searchField.setBackground(null);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setPadding(dp(8), 0, dp(4), 0);
        // Any editor action, not only the search key, runs the search and hides the keyboard.
        searchField.setOnEditorActionListener((tv, action, ev) -> {
            runSearch(searchField.getText().toString());
            hideKeyboard();
            return true;
        });
        searchBar.addView(searchField, new LinearLayout.LayoutParams(0, dp(48), 1));
        searchCount = PdfUi.label(a, "", 13, PdfUi.sub(a), true);
        searchCount.setPadding(dp(4), 0, dp(4), 0);
        searchBar.addView(searchCount);
        TextView prevHit = PdfUi.icon(a, "keyboard_arrow_up", 22,
                PdfUi.text(a));
        prevHit.setContentDescription(UiText.t("Previous match"));
        prevHit.setOnClickListener(v -> stepHit(-1));
        searchBar.addView(prevHit, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView nextHit = PdfUi.icon(a, "keyboard_arrow_down", 22,
                PdfUi.text(a));
        nextHit.setContentDescription(UiText.t("Next match"));
        nextHit.setOnClickListener(v -> stepHit(1));
        searchBar.addView(nextHit, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView closeHit = PdfUi.icon(a, "close", 20, PdfUi.sub(a));
        closeHit.setContentDescription(UiText.t("Close search"));
        closeHit.setOnClickListener(v -> toggleSearch(false));
        searchBar.addView(closeHit, new LinearLayout.LayoutParams(dp(48), dp(48)));
        FrameLayout.LayoutParams searchLp = new FrameLayout.LayoutParams(
                -1, -2, Gravity.TOP);
        searchLp.leftMargin = dp(10);
        searchLp.rightMargin = dp(10);
        searchLp.topMargin = dp(8);
        searchBar.setVisibility(View.GONE);
        content.addView(searchBar, searchLp);

        // Tool options panel, docked at the bottom of the content area.
        toolPanel = new FrameLayout(a);
        toolPanel.setVisibility(View.GONE);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                -1, -2, Gravity.BOTTOM);
        panelLp.leftMargin = dp(8);
        panelLp.rightMargin = dp(8);
        panelLp.bottomMargin = dp(8);
        content.addView(toolPanel, panelLp);

        toolbar = PdfUi.row(a);
        toolbar.setBackgroundColor(PdfUi.card(a));
        toolbar.setElevation(dp(8));
        String[] icons = {"highlight", "draw", "text_fields", "signature",
                "dark_mode", "grid_view"};
        String[] labels = {"Highlight", "Draw", "Text", "Sign", "Night", "Pages"};
        // Slot order must match toolbarTap's switch and refreshChrome's lit index: 0 highlight, 1
        // draw, 2 text, 3 sign, 4 tone, 5 pages.
        for (int index = 0; index < icons.length; index++) {
            LinearLayout cell = new LinearLayout(a);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(PdfUi.press(a, new ColorDrawable(Color.TRANSPARENT)));
            TextView glyph = PdfUi.icon(a, icons[index], 22, PdfUi.sub(a));
            cell.addView(glyph, new LinearLayout.LayoutParams(dp(52), dp(30)));
            TextView caption = PdfUi.label(a, labels[index], 11.5f,
                    PdfUi.sub(a), true);
            PdfUi.centre(caption, 1);
            caption.setPadding(dp(2), 0, dp(2), 0);
            cell.addView(caption, new LinearLayout.LayoutParams(-1, -2));
            toolButtons[index] = glyph;
            toolLabels[index] = caption;
            cell.setContentDescription(labels[index]);
            final int slot = index;
            cell.setOnClickListener(v -> { if (!busy && !closed) toolbarTap(slot); });
            toolbar.addView(cell, new LinearLayout.LayoutParams(0, dp(64), 1));
        }
        column.addView(PdfUi.divider(a));
        column.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(64)));

        dialog.setContentView(root);
        // Back is consumed on both down and up but acted on only on up, so one press steps back
        // exactly once.
        Fix439e.keys(dialog, (d, key, ev) -> {
            if (key != KeyEvent.KEYCODE_BACK) return false;
            if (ev.getAction() == KeyEvent.ACTION_UP) back();
            return true;
        });
        // Every dismiss path, including fadeOutDismiss from requestClose, ends in close().
        dialog.setOnDismissListener(d -> close());
        owner.pdfDialogs.add(dialog);
        root.setAlpha(0f);
        root.setTranslationY(dp(18));
        dialog.show();
        root.animate().alpha(1f).translationY(0f)
                .setDuration(PdfUi.fadeMs(a, 220L))
                .setInterpolator(new DecelerateInterpolator()).start();
        // The first render is queued after show(). screenW still falls back to the display width
        // here, because the content area has not been laid out yet.
        setPage(0, false);
        refreshChrome();
        loadBookmarks();
    }

    /**
     * Wraps construction so that any failure, including the page-limit IOException, becomes a
     * toast rather than an exception in the caller.
     */
    static void open(Tools7 owner, File original, String displayName) {
        try {
            new PdfWorkspace(owner, original, displayName);
        } catch (Throwable throwable) {
            RabexToast.show(owner.a,
                    UiText.t(Pdf450Ws.openFailText(throwable)), 1);
        }
    }

    int dp(float value) {
        return PdfUi.dp(a, value);
    }

    /**
     * Before layout the content width is 0, so the display width is used instead. render and
     * setZoom both take their size from this.
     */
    int screenW() {
        return content == null || content.getWidth() <= 0
                ? a.getResources().getDisplayMetrics().widthPixels
                : content.getWidth();
    }

    void toast(String message) {
        RabexToast.show(a, message, 1);
    }

    void hideKeyboard() {
        try {
            ((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        } catch (Throwable ignored) {}
    }

    void fadeHint() {
        if (hint != null) hint.animate().alpha(0f).setDuration(220).start();
    }

    /**
     * Shows a transient hint. Removing the pending hide first restarts the 2.6 s timer, so each of
     * several rapid messages stays up for the full time.
     */
    void say(String message) {
        if (closed) return;
        hint.setText(UiText.t(message));
        hint.animate().cancel();
        hint.animate().alpha(1f).setDuration(150).start();
        a.ui.removeCallbacks(hideHint);
        a.ui.postDelayed(hideHint, 2600);
    }

    /**
     * Clamps current into range, so callers get a valid page even right after pages were removed.
     */
    PdfWorkspaceModel.PageRef ref() {
        return model.pages.get(Math.max(0, Math.min(model.pages.size() - 1, current)));
    }

    /**
     * Unsaved only when the version has moved since the last full save and the model does not
     * report itself pristine. requestClose skips the save prompt otherwise.
     */
    boolean dirty() {
        return model.version != savedVersion && !model.pristine();
    }

    /**
     * Redraws the page counter, the bookmark state and the toolbar highlight from mode, tool and
     * tone. It is called at the end of most state changes, after clamping current again.
     */
    void refreshChrome() {
        if (closed) return;
        current = Math.max(0, Math.min(model.pages.size() - 1, current));
        pillText.setText((current + 1) + " / " + model.pages.size());
        boolean marked = bookmarks.contains(ref().id);
        bookmarkBtn.setTextColor(marked ? PdfUi.accent(a) : PdfUi.sub(a));
        bookmarkBtn.setBackground(marked
                ? PdfUi.round(PdfUi.soft(a), dp(16), 0, 0) : null);

        // Toolbar slot to light up for the current mode and tool.
        int lit = mode == MODE_PAGES ? 5
                : mode == MODE_MARK
                ? (tool == TOOL_HIGHLIGHT || tool == TOOL_UNDERLINE ? 0
                : tool == TOOL_TEXT || tool == TOOL_NOTE ? 2
                : tool == TOOL_PLACE && placeIsSign ? 3 : 1)
                : -1;
        // For example, mark mode with tool 12 lights slot 3 only for a signature, and slot 1 for a
        // photo or sticker. Slot 4 is lit whenever the tone is not day, whatever the mode.
        for (int index = 0; index < 6; index++) {
            boolean active = index == lit || (index == 4 && tone != 0);
            toolButtons[index].setTextColor(active
                    ? PdfUi.accent(a) : PdfUi.sub(a));
            toolButtons[index].setBackground(active
                    ? PdfUi.round(PdfUi.soft(a), dp(15), 0, 0) : null);
            toolLabels[index].setTextColor(active
                    ? PdfUi.accent(a) : PdfUi.sub(a));
        }
        toolButtons[4].setText(UiText.t(PdfUi.glyph(
                tone == 2 ? "menu_book" : "dark_mode")));
        toolLabels[4].setText(UiText.t(tone == 2 ? "Sepia" : "Night"));
    }

    /**
     * Vertical scroller that leaves touches to the page canvas during text selection and in mark
     * mode. The exception is pen-only input: with nothing selected, a finger on the ink, eraser or
     * lasso tool still scrolls.
     */
    final class PdfVerticalScroll extends ScrollView {
        PdfVerticalScroll() {
            super(a);
            setVerticalScrollBarEnabled(true);
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (selecting) return false;
            if (mode == MODE_MARK) {
                if (penOnly && sel.isEmpty() && event.getToolType(0)
                        == MotionEvent.TOOL_TYPE_FINGER
                        && (tool == TOOL_INK || tool == TOOL_ERASER || tool == TOOL_LASSO)) {
                    return super.onInterceptTouchEvent(event);
                }
                return false;
            }
            return super.onInterceptTouchEvent(event);
        }
    }

    // One text hit: page id + the rects covering it.
    static final class Hit {
        /**
         * rects holds groups of four normalised page coordinates: left, top, right, bottom.
         * runSearch keeps only hits that have at least one full group.
         */
        final int pageId;
        final float[] rects;
        Hit(int pageId, float[] rects) {
            this.pageId = pageId;
            this.rects = rects;
        }
    };;;

    /**
     * Handles a bottom-toolbar tap. The cases compare mode and tool with the numeric values of the
     * MODE_ and TOOL_ constants. Tapping the slot of the tool that is already active returns to
     * read mode, so each of the first three slots toggles.
     */
    void toolbarTap(final int i) {
        RabexHaptics.tick(toolbar);

        // Any toolbar action ends text selection before switching.
        selecting = false;
        switch (i) {
            case 0: // Highlight
                if (mode == 1 && (tool == 2 || tool == 5)) {
                    toRead();
                    return;
                }
                // Keeps underline if that was the current tool; otherwise starts on highlight.
                enterMark(tool == 5 ? 5 : 2);
                break;
            case 1: // Draw / select
                // Placing a photo or sticker (tool 12 without placeIsSign) counts as the draw
                // slot, matching the way refreshChrome lights it.
                if (mode == 1 && (tool == 7
                        || tool == 10
                        || tool == 11
                        || (tool == 12 && !placeIsSign))) {
                    toRead();
                    return;
                }
                enterMark(7);
                break;
            case 2: // Text
                if (mode == 1 && (tool == 3 || tool == 6)) {
                    toRead();
                    return;
                }
                enterMark(3);
                break;
            case 3:
                sign();
                break;
            case 4: // Reading tone, on screen only
                // Cycles 0, 1, 2 and back to 0, and the choice is stored at once.
                tone = (tone + 1) % 3;
                PdfReaderExtras.setTone(a, tone);
                applyTone();
                say(tone == 1 ? "Night reading (only on screen, the PDF is not changed)"
                        : tone == 2 ? "Sepia reading" : "Day reading");
                break;
            case 5: // Pages
                if (mode == 2) { toRead(); return; }
                showPages();
                break;
        }
        refreshChrome();
    }

    /** Tint the reading surface for the current tone. */
    void applyTone() {
        // Animates from the current background when it is a plain colour, and otherwise starts the
        // animation from the target, so nothing visibly fades. The page bitmap changes through the
        // tone colour filter that onDraw rebuilds when tone differs.
        final int tgt = PdfReaderExtras.paperBg(a, tone);
        final android.graphics.drawable.Drawable bg = readLayer.getBackground();
        final int from = bg instanceof ColorDrawable
                ? ((ColorDrawable) bg).getColor() : tgt;
        ValueAnimator va = ValueAnimator.ofArgb(from, tgt);
        va.setDuration(220);
        va.addUpdateListener(anim -> readLayer.setBackgroundColor((int) anim.getAnimatedValue()));
        va.start();
        if (pageView != null) pageView.invalidate();
        refreshChrome();
    }

    void toRead() {
        clearSelection();
        if (mode == 2) swapLayers(false);
        mode = 0;
        hidePanel();
        refreshChrome();
    }

    /**
     * Refuses when Pdf450Ws.blockMarks says so, and on rotated pages, where onTouchEvent also
     * refuses to mark. The text markup tools start glyph extraction right away, so the panel can
     * report whether the page has a text layer.
     */
    void enterMark(int tool) {
        if (Pdf450Ws.blockMarks(a, ref().file)) return;
        if (ref().rotation != 0) {
            toast("Rotate this page back to normal before marking it");
            return;
        }
        if (mode == 2) swapLayers(false);
        clearSelection();
        mode = 1;
        this.tool = tool;
        if (tool == 2 || tool == 5) {
            loadGlyphs(ref(), true);
        }
        showPanel();
        refreshChrome();
        if (tool == 7) {
            say(penOnly ? "Write with the S Pen. One finger scrolls."
                    : "Write with your finger or S Pen. Two fingers scroll and zoom.");
        } else if (tool == 3) {
            say("Tap where the text should go");
        }
    }

    // ---- layer choreography -------------------------------------------------

    void swapLayers(boolean toPages) {
        // Cross-fades between the reading layer and the page grid, returning early when the target
        // already shows alone. After the hidden layer goes GONE its alpha is reset to 1, so the
        // next fade starts from a known state. Search closes on the way into the grid.
        final View show = toPages ? pagesLayer : readLayer;
        final View hide = toPages ? readLayer : pagesLayer;
        if (show.getVisibility() == View.VISIBLE && hide.getVisibility() != View.VISIBLE) return;
        show.setAlpha(0f);
        show.setVisibility(View.VISIBLE);
        show.animate().alpha(1f).setDuration(180).start();
        final View h = hide;
        hide.animate().alpha(0f).setDuration(140).withEndAction(() -> {
            h.setVisibility(View.GONE);
            h.setAlpha(1f);
        }).start();
        if (searchBar.getVisibility() == View.VISIBLE && toPages) toggleSearch(false);
    }

    // ---- chrome --------------------------------------------------------------

    /** Back: first clears the selection, then search, then the mode, then closes. */
    void back() {
        // Each press undoes one level only, so a selection, open search and mark mode take three
        // presses before the close prompt.
        if (sel.size() > 0) {
            clearSelection();
            return;
        }
        if (searchBar.getVisibility() == View.VISIBLE) {
            toggleSearch(false);
            return;
        }
        if (mode != 0) {
            toRead();
            return;
        }
        requestClose();
    }

    // ---- panel factory -------------------------------------------------------

    TextView iconBtn(String glyph, String desc, boolean on, View.OnClickListener l) {
        // Every panel button is gated here on busy and closed, so the listeners passed in do not
        // check these themselves.
        TextView b = PdfUi.icon(a, glyph, 22f,
                on ? PdfUi.accent(a) : PdfUi.text(a));
        b.setContentDescription(desc);
        b.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        b.setBackground(PdfUi.press(a,
                on ? PdfUi.round(PdfUi.soft(a), dp(20), 0, 0)
                        : new ColorDrawable(0)));
        b.setOnClickListener(v -> {
            if (!busy && !closed) l.onClick(v);
        });
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
        return b;
    }

    /**
     * Draws a filled circle inset 6 dp with a faint outline, plus a wider accent ring inset 2 dp
     * when selected. The selected state is set once from on, and the panel is rebuilt after each
     * pick.
     */
    View colorDot(final int c, boolean on, View.OnClickListener l) {
        View dot = new View(a) {
            @Override protected void onDraw(Canvas cv) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                float r = Math.min(getWidth(), getHeight()) / 2f;
                p.setColor(c);
                cv.drawCircle(getWidth() / 2f, getHeight() / 2f, r - dp(6), p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(1));
                p.setColor(0x33000000);
                cv.drawCircle(getWidth() / 2f, getHeight() / 2f, r - dp(6), p);
                if (isSelected()) {
                    p.setStrokeWidth(dp(2));
                    p.setColor(PdfUi.accent(PdfWorkspace.this.a));
                    cv.drawCircle(getWidth() / 2f, getHeight() / 2f, r - dp(2), p);
                }
            }
        };
        dot.setSelected(on);
        dot.setContentDescription(UiText.t("Colour"));
        dot.setOnClickListener(l);
        dot.setLayoutParams(new LinearLayout.LayoutParams(dp(36), dp(36)));
        return dot;
    }

    /** A shadowed card for the slim context panels. */
    LinearLayout panelCard() {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(PdfUi.round(PdfUi.card(a), dp(18),
                PdfUi.line(a), Math.max(1, dp(1))));
        card.setElevation(dp(6));
        card.setPadding(dp(10), dp(6), dp(10), dp(6));
        return card;
    }

    View spacer() {
        View s = new View(a);
        s.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
        return s;
    }

    /**
     * Adds undo, redo and Save to the row, and keeps the two history buttons in fields so
     * updateHistory dims the ones in the latest panel. Undo and redo clear the selection, since
     * the selected mark objects may not be in the restored list.
     */
    LinearLayout historyRow(LinearLayout row) {
        undoBtn = iconBtn("undo", UiText.t("Undo"), false, v -> {
            if (model.undo()) {
                clearSelection();
                afterModelChange(true);
            }
        });
        redoBtn = iconBtn("redo", UiText.t("Redo"), false, v -> {
            if (model.redo()) {
                clearSelection();
                afterModelChange(true);
            }
        });
        row.addView(undoBtn);
        row.addView(redoBtn);
        TextView save = PdfUi.label(a, "Save", 13.5f, 0xFFFFFFFF, true);
        save.setGravity(Gravity.CENTER);
        save.setPadding(dp(14), 0, dp(14), 0);
        save.setBackground(PdfUi.press(a,
                PdfUi.round(0xFFE53935, dp(18), 0, 0)));
        save.setOnClickListener(v -> { if (!busy) save(null); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(36));
        lp.leftMargin = dp(6);
        row.addView(save, lp);
        updateHistory();
        return row;
    }

    /**
     * Dims and disables each button whose stack is empty. Fields set to null by hidePanel are
     * skipped.
     */
    void updateHistory() {
        if (undoBtn != null) {
            undoBtn.setAlpha(model.undo.isEmpty() ? 0.35f : 1f);
            undoBtn.setEnabled(!model.undo.isEmpty());
        }
        if (redoBtn != null) {
            redoBtn.setAlpha(model.redo.isEmpty() ? 0.35f : 1f);
            redoBtn.setEnabled(!model.redo.isEmpty());
        }
    }

    // ---- the context panel ------------------------------------------------------

    void showPanel() {
        // Rebuilds the panel from scratch for the current mode and tool. A null build, as in read
        // mode, hides the panel instead.
        if (closed) return;
        View content = buildPanel();
        if (content == null) {
            hidePanel();
            return;
        }
        // Only the first appearance slides in. An already visible panel swaps its content in
        // place. A panel caught in a fade is stopped and slides in again.
        toolPanel.animate().cancel();
        if (toolPanel.getVisibility() != View.VISIBLE || toolPanel.getAlpha() < 1f) {
            toolPanel.removeAllViews();
            toolPanel.addView(content);
            toolPanel.setVisibility(View.VISIBLE);
            toolPanel.setAlpha(0f);
            toolPanel.setTranslationY(dp(24));
            toolPanel.animate().alpha(1f).translationY(0f).setDuration(190)
                    .setInterpolator(new DecelerateInterpolator()).start();
        } else {
            PdfUi.swap(toolPanel, content);
        }
    }

    /**
     * The history buttons are forgotten at once rather than at the end of the fade, so
     * updateHistory stops touching views that are leaving.
     */
    void hidePanel() {
        if (toolPanel.getVisibility() != View.VISIBLE) return;
        toolPanel.animate().alpha(0f).translationY(dp(20)).setDuration(150)
                .withEndAction(() -> {
                    toolPanel.setVisibility(View.GONE);
                    toolPanel.removeAllViews();
                }).start();
        undoBtn = redoBtn = null;
    }

    /**
     * Picks one layout: selection controls for placement or a non-empty lasso selection, text
     * markup, text box and note, or the ink tools. Organise mode gets the pages panel, and read
     * mode gets none.
     */
    View buildPanel() {
        if (mode == 2) return pagesPanel();
        if (mode != 1) return null;

        LinearLayout wrap = panelCard();

        /* Selection controls. */
        if (tool == 12
                || (tool == 11 && !sel.isEmpty())) {
            LinearLayout srow = PdfUi.row(a);
            TextView hint = PdfUi.label(a,
                    sel.isEmpty() ? "Nothing selected"
                    : (sel.size() == 1 && sel.get(0).type == 8
                    ? UiText.t("Drag to move. Pinch or drag the corner to resize.")
                    : sel.size() + UiText.t(" selected. Drag to move, corner to resize.")),
                    12.5f, PdfUi.sub(a), false);
            hint.setMaxLines(2);
            srow.addView(hint, new LinearLayout.LayoutParams(0, -2, 1f));
            wrap.addView(srow);
            LinearLayout r2 = PdfUi.row(a);
            r2.addView(iconBtn("delete", UiText.t("Delete selection"), false,
                    v -> deleteSelection()));
            // Recolour swatches appear only when the selection is non-empty and contains no image
            // mark (type 8).
            boolean onlyNative = true;
            for (PdfWorkspaceModel.Mark m : sel) {
                if (m.type == 8) onlyNative = false;
            }
            if (onlyNative && !sel.isEmpty()) {
                for (int i = 0; i < 6; i++) {
                    final int c = PALETTE[i];
                    r2.addView(colorDot(c, false, v -> recolorSelection(c)));
                }
            }
            r2.addView(spacer());
            TextView done = PdfUi.label(a, "Done", 13.5f,
                    PdfUi.accent(a), true);
            done.setGravity(Gravity.CENTER);
            done.setPadding(dp(12), 0, dp(12), 0);
            done.setOnClickListener(v -> clearSelection());
            r2.addView(done, new LinearLayout.LayoutParams(-2, dp(40)));
            historyRow(r2);
            wrap.addView(r2);
            return wrap;
        }

        if (tool == 2 || tool == 5) {
            LinearLayout row = PdfUi.row(a);
            TextView hl = PdfUi.chip(a, "Highlight", tool == 2, null);
            TextView ul = PdfUi.chip(a, "Underline", tool == 5, null);
            hl.setOnClickListener(v -> { tool = 2; showPanel(); });
            ul.setOnClickListener(v -> { tool = 5; showPanel(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = dp(6);
            row.addView(hl, lp);
            row.addView(ul, lp);
            // Highlight offers the highlighter swatches and writes hlColor. Underline offers three
            // fixed ink colours and writes color.
            for (int c : tool == 2
                    ? HL_COLORS : new int[]{0xFFE53935, 0xFF1A3FA8, 0xFF1E8E3E}) {
                final int cc = c;
                row.addView(colorDot(cc, (tool == 2 ? hlColor : color) == cc,
                        v -> {
                            if (tool == 2) hlColor = cc; else color = cc;
                            showPanel();
                        }));
            }
            wrap.addView(row);

            LinearLayout r2 = PdfUi.row(a);
            // The help line reads the glyph cache. It is null while extraction runs (loadGlyphs
            // shows the panel again when it finishes) and empty when the page has no text layer.
            List<PdfTextCore.Glyph> gl = glyphCache.get(key(ref()));
            TextView help = PdfUi.label(a,
                    gl == null ? "Reading text positions..."
                            : gl.isEmpty() ? "No text layer on this page: drag a box instead"
                            : "Drag across the words",
                    12.5f, PdfUi.sub(a), false);
            r2.addView(help, new LinearLayout.LayoutParams(0, -2, 1f));
            historyRow(r2);
            wrap.addView(r2);
            return wrap;
        }

        if (tool == 3 || tool == 6) {
            LinearLayout row = PdfUi.row(a);
            TextView t1 = PdfUi.chip(a, "Text box", tool == 3, null);
            TextView t2 = PdfUi.chip(a, "Sticky note", tool == 6, null);
            t1.setOnClickListener(v -> { tool = 3; showPanel(); refreshChrome(); });
            t2.setOnClickListener(v -> {
                tool = 6;
                showPanel();
                refreshChrome();
                say("Tap to pin a note");
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = dp(6);
            row.addView(t1, lp);
            row.addView(t2, lp);
            if (tool == 3) {
                String[] names = {"S", "M", "L"};
                for (int i = 0; i < 3; i++) {
                    final int idx = i;
                    TextView ts = PdfUi.chip(a, names[i], textSize == i,
                            v -> { textSize = idx; showPanel(); });
                    ts.setMinWidth(dp(40));
                    row.addView(ts, lp);
                }
            }
            wrap.addView(row);
            LinearLayout r2 = PdfUi.row(a);
            if (tool == 3) {
                for (int i = 0; i < 5; i++) {
                    final int cc = PALETTE[i];
                    r2.addView(colorDot(cc, color == cc, v -> { color = cc; showPanel(); }));
                }
            } else {
                r2.addView(PdfUi.label(a, "Notes are real PDF comments other apps can read",
                        12.5f, PdfUi.sub(a), false),
                        new LinearLayout.LayoutParams(0, -2, 1f));
            }
            r2.addView(spacer());
            historyRow(r2);
            wrap.addView(r2);
            return wrap;
        }

        /* Ink, eraser and lasso: individual tools in the top action row. */
        LinearLayout row = PdfUi.row(a);
        String[][] keys = {
                {"ink_pen", "Pen"},
                {"edit", "Pencil"},
                {"ink_marker", "Marker"},
                {"ink_highlighter", "Highlighter"},
                {"ink_eraser", "Eraser"},
                {"lasso_select", "Lasso select"}};
        for (int i = 0; i < keys.length; i++) {
            final int idx = i;
            // Slots 0 to 3 are the four brushes of tool 7, slot 4 is the eraser and slot 5 the
            // lasso.
            boolean on = (tool == 7 && idx < 4 && brush == idx)
                    || (tool == 10 && idx == 4)
                    || (idx == 5 && tool == 11);
            row.addView(iconBtn(keys[i][0], keys[i][1], on, v -> {
                clearSelection();
                if (idx < 4) {
                    tool = 7;
                    brush = idx;
                    // Choosing the highlighter brush while the colour is not one of HL_COLORS
                    // switches color to a fixed preset.
                    if (idx == 3 && !isHl(color)) color = 0xFFFFD54F;
                } else {
                    tool = idx == 4 ? 10 : 11;
                }
                showPanel();
                refreshChrome();
                if (idx == 5) say("Draw a loop around what you want to move");
            }));
        }
        row.addView(spacer());
        historyRow(row);
        wrap.addView(row);

        LinearLayout row2 = PdfUi.row(a);
        if (tool == 10) {
            TextView m0 = PdfUi.chip(a, "Stroke", eraserMode == 0, null);
            TextView m1 = PdfUi.chip(a, "Area", eraserMode == 1, null);
            m0.setOnClickListener(v -> { eraserMode = 0; showPanel(); });
            m1.setOnClickListener(v -> { eraserMode = 1; showPanel(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = dp(6);
            row2.addView(m0, lp);
            row2.addView(m1, lp);
            // Eraser size slider from 1 to 12. eraseAt turns a size into a radius of size × 0.006
            // of page width.
            row2.addView(slider(1, 12, eraserSize, v -> eraserSize = v),
                    new LinearLayout.LayoutParams(0, dp(40), 1f));
            wrap.addView(row2);
        } else if (tool == 11) {
            row2.addView(PdfUi.label(a,
                    "Draw a loop around strokes, photos or signatures, then drag them",
                    12.5f, PdfUi.sub(a), false), new LinearLayout.LayoutParams(0, -2, 1f));
            wrap.addView(row2);
        } else {
            HorizontalScrollView cs = new HorizontalScrollView(a);
            cs.setHorizontalScrollBarEnabled(false);
            LinearLayout dots = PdfUi.row(a);
            for (int c : brush == 3 ? HL_COLORS : PALETTE) {
                final int cc = c;
                dots.addView(colorDot(cc, color == cc, v -> {
                    color = cc;
                    a.getSharedPreferences("rabex_pdf", 0).edit()
                            .putInt("pdf_ink_color", cc).apply();
                    showPanel();
                }));
            }
            cs.addView(dots);
            row2.addView(cs, new LinearLayout.LayoutParams(0, -2, 1f));
            final InkPreview prev = new InkPreview();
            row2.addView(prev, new LinearLayout.LayoutParams(dp(40), dp(40)));
            // The width slider edits widthStep for the current brush only, persists it and
            // repaints the preview without rebuilding the panel.
            row2.addView(slider(1, 30, widthStep[brush], v -> {
                widthStep[brush] = v;
                a.getSharedPreferences("rabex_pdf", 0).edit()
                        .putInt("pdf_ink_w" + brush, v).apply();
                prev.invalidate();
            }), new LinearLayout.LayoutParams(dp(120), dp(40)));
            wrap.addView(row2);
        }

        /* Modifiers: shape snapping, pen-only input, photo, sticker and new page. */
        HorizontalScrollView mods = new HorizontalScrollView(a);
        mods.setHorizontalScrollBarEnabled(false);
        LinearLayout mrow = PdfUi.row(a);
        mrow.setPadding(0, dp(2), 0, dp(2));
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-2, -2);
        mlp.rightMargin = dp(6);
        mrow.addView(iconChip("interests", UiText.t("Auto shapes"), shapeSnap, v -> {
            shapeSnap = !shapeSnap;
            a.getSharedPreferences("rabex_pdf", 0).edit()
                    .putBoolean("pdf_ink_shapes", shapeSnap).apply();
            showPanel();
            say(shapeSnap ? "Draw a shape and hold still: it becomes straight"
                    : "Auto shapes off");
        }), mlp);
        // Pen-only is read live by both scrollers' intercept rules and by the canvas, so the
        // toggle takes effect on the next touch.
        mrow.addView(iconChip("stylus", UiText.t("S Pen only"), penOnly, v -> {
            penOnly = !penOnly;
            a.getSharedPreferences("rabex_pdf", 0).edit()
                    .putBoolean("pdf_ink_pen_only", penOnly).apply();
            showPanel();
            say(penOnly ? "Only the S Pen writes. Fingers scroll."
                    : "Finger and S Pen both write");
        }), mlp);
        mrow.addView(iconChip("add_photo_alternate", UiText.t("Photo"), false,
                v -> pickPhoto()), mlp);
        mrow.addView(iconChip("star", UiText.t("Sticker"), false,
                v -> stickers()), mlp);
        mrow.addView(iconChip("note_add", UiText.t("Add page"), false,
                v -> addPageMenu()), mlp);
        mods.addView(mrow);
        wrap.addView(mods);
        return wrap;
    }

    /** Whether the colour is one of the highlighter presets. */
    static boolean isHl(int c) {
        for (int h : HL_COLORS) if (h == c) return true;
        return false;
    }

    /** Sets the icon font on a chip's leading glyph, slightly enlarged. */
    static final class IconSpan extends MetricAffectingSpan {
        /**
         * Applies the same typeface and 1.25 scale in both the measure and the draw callbacks, so
         * the measured width matches what is drawn.
         */
        private final Typeface face;

        IconSpan(Typeface face) {
            this.face = face;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(face);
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
        // The span covers only the icon glyph, so the two spaces and the label keep the chip's
        // normal font.
        TextView chip = PdfUi.chip(a, "", active, click);
        SpannableStringBuilder out = new SpannableStringBuilder();
        out.append(PdfUi.glyph(icon));
        out.setSpan(new IconSpan(PdfUi.iconFace(a)), 0, out.length(), 0);
        out.append("  ").append(label);
        chip.setText(out);
        return chip;
    }

    /** A tinted stroke-thickness slider. */
    SeekBar slider(int min, int max, int value, final IntSet sink) {
        // SeekBar progress starts at 0, so the range is shifted by min. For min 1, max 12 and
        // value 4 the bar gets max 11 and progress 3, and progress p reports p + 1 to the sink.
        // Out-of-range starting values are clamped to the ends.
        SeekBar bar = new SeekBar(a);
        bar.setMax(max - min);
        bar.setProgress(Math.max(0, Math.min(max - min, value - min)));
        bar.setProgressTintList(ColorStateList.valueOf(0xFFE53935));
        bar.setThumbTintList(ColorStateList.valueOf(0xFFE53935));
        final String label = UiText.t("Thickness");
        bar.setContentDescription(label);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean u) {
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
     * Receives slider values already shifted back into the min to max range.
     */
    interface IntSet { void set(int v);}

    /** Refresh the visible page and the chrome after the model changed. */
    void afterModelChange(boolean layoutChanged) {
        // When the page layout may have changed, current is clamped again. The page is re-rendered
        // only if the page now at that position differs from the shown one by file, index or
        // rotation, and the grid is refreshed. A plain mark change only redraws.
        if (closed) return;
        updateHistory();
        if (layoutChanged) {
            pageView.requestLayout();
            current = Math.max(0, Math.min(model.pages.size() - 1, current));
            if (pageView.ref == null || !pageView.ref.file.equals(ref().file)
                    || pageView.ref.index != ref().index
                    || pageView.ref.rotation != ref().rotation) {
                setPage(current, false);
            }
            if (mode == 2 && grid != null) {
                ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
            }
        }
        pageView.invalidate();
        refreshChrome();
    }

    /** Navigation with the page counter and bookmark in sync. */
    void setPage(int page, boolean keepZoom) {
        // Renders only when the position or the page's identity changed. It also starts glyph
        // loading for text markup or text selection, so the new page is ready to drag across.
        if (closed) return;
        int from = current;
        current = Math.max(0, Math.min(model.pages.size() - 1, page));
        PdfWorkspaceModel.PageRef target = ref();
        boolean samePage = pageView.ref != null && pageView.ref.id == target.id
                && pageView.ref.rotation == target.rotation
                && pageView.ref.index == target.index
                && pageView.ref.file.equals(target.file);
        if (from != current || !samePage) {
            clearSelection();
            pageView.pending = target;
            // Moving to another page with keepZoom starts the new page at its top-left corner.
            if (keepZoom && from != current) {
                vScroll.scrollTo(0, 0);
                hScroll.scrollTo(0, 0);
            }
            // The fade-in is used only with keepZoom and an actual change of position.
            render(target, keepZoom && from != current);
        }
        if (mode == 1 && (tool == 2 || tool == 5 || selecting)) {
            loadGlyphs(target, true);
        }
        if (selecting) {
            loadGlyphs(target, false);
        }
        refreshChrome();
    }

    /** Go to a page, with a clear message past either end. */
    void go(int target) {
        // Out-of-range targets only show a hint. In-range ones keep the zoom and fade the new page
        // in.
        if (target < 0) {
            say("This is the first page");
            return;
        }
        if (target >= model.pages.size()) {
            say("This is the last page");
            return;
        }
        setPage(target, true);
    }

    @SuppressWarnings("deprecation")
    void render(final PdfWorkspaceModel.PageRef ref, final boolean animate) {
        // The target width is the view width times zoom, clamped to 320 to 1800 px: at 1080 px and
        // zoom 2 it is 1800. The page is drawn into a bitmap filled white first. The UI callback
        // accepts the result only while this exact ref is still pending, so a fast run of page
        // changes shows only the last page and recycles the rest.
        final int width = Math.min(1800, Math.max(320, (int) (screenW() * zoom)));
        worker.execute(() -> {
            Bitmap out = null;
            try {
                PdfRenderer r = renderers.get(ref.file);
                // Thumbnails and addPage open pages on the same renderer, and PdfRenderer allows
                // one open page at a time.
                synchronized (r) {
                    PdfRenderer.Page page = r.openPage(ref.index);
                    try {
                        int[] dim = PdfInput.raster(page.getWidth(), page.getHeight(), width);
                        out = Bitmap.createBitmap(dim[0], dim[1], Bitmap.Config.ARGB_8888);
                        out.eraseColor(0xFFFFFFFF);
                        page.render(out, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    } finally {
                        page.close();
                    }
                }
                final Bitmap done = out;
                a.ui.post(() -> {
                    if (closed || pageView.pending != ref) { done.recycle(); return; }
                    Bitmap was = pageView.bitmap;
                    pageView.bitmap = done;
                    pageView.ref = ref;
                    pageView.pending = null;
                    pageView.requestLayout();
                    pageView.invalidate();
                    // The old bitmap is recycled only after the view refers to the new one.
                    if (was != null && was != done) was.recycle();
                    if (animate) {
                        pageView.setAlpha(0.35f);
                        pageView.animate().alpha(1f).setDuration(170).start();
                    }
                    if (pendingHitScroll) {
                        pendingHitScroll = false;
                        pageView.post(PdfWorkspace.this::scrollToHit);
                    }
                });
            } catch (Throwable e) {
                if (out != null) out.recycle();
                a.ui.post(() -> { if (!closed) toast("Could not show this page"); });
            }
        });
    }

    /** Clamp the zoom and widen the page view to match. */
    void setZoom(float z) {
        // Clamps to 1 to 4 and ignores changes under 0.01, so small pinch steps cause no relayout.
        // Only the layout width changes here; the sharper bitmap comes from rerenderSoon when the
        // pinch ends.
        z = Math.max(1f, Math.min(4f, z));
        if (Math.abs(z - zoom) < 0.01f) return;
        zoom = z;
        ViewGroup.LayoutParams lp = pageView.getLayoutParams();
        lp.width = (int) (screenW() * zoom);
        pageView.setLayoutParams(lp);
    }

    /** Type a page number and move there. */
    void jump() {
        // Takes a one-based page number. Leaving the grid first matters, because setPage alone
        // does not swap the layers.
        EditText age = PdfUi.field(a, "1 - " + model.pages.size(), null);
        age.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout box = new LinearLayout(a);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(age, new LinearLayout.LayoutParams(-1, -2));
        final AlertDialog dialog = a.ab().setTitle(UiText.t("Go to page")).setView(box)
                .setPositiveButton(UiText.t("Go"), (d, w) -> {
                    try {
                        int n = Integer.parseInt(age.getText().toString().trim());
                        // Out-of-range numbers take the same path as unparsable text.
                        if (n < 1 || n > model.pages.size()) throw new Exception();
                        if (mode == 2) toRead();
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
            dialog.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams
                            .SOFT_INPUT_STATE_VISIBLE);
        } catch (Throwable ok) { }
    }

    // -- text selection and find ----------------------------------------------

    static String key(PdfWorkspaceModel.PageRef ref) {
        // Unlike the thumbnail key, this key leaves rotation out, so a rotated page reuses its
        // glyph list.
        return ref.file + ":" + ref.index;
    }

    /** Extract one page's glyphs off the UI thread, then refresh the page. */
    void loadGlyphs(final PdfWorkspaceModel.PageRef ref, final boolean announce) {
        // Returns at once on a cache hit. Otherwise it extracts reading-order glyphs on the worker
        // and stores an empty list on any failure, so callers see no text rather than waiting
        // forever. Two calls made before the first finishes both extract, and the later put wins.
        String key = key(ref);
        if (glyphCache.get(key) != null) return;
        worker.execute(() -> {
            List<PdfTextCore.Glyph> found;
            try (PdfTextCore.Doc doc = PdfTextCore.open(new File(ref.file))) {
                found = doc.readingOrder(ref.index);
            } catch (Throwable e) {
                found = new ArrayList<PdfTextCore.Glyph>();
            }
            final List<PdfTextCore.Glyph> result = found;
            a.ui.post(() -> {
                if (closed) return;
                glyphCache.put(key, result);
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

    /**
     * Looks up the page actually displayed, not the target of a pending render.
     */
    List<PdfTextCore.Glyph> glyphs() {
        if (pageView.ref == null) return null;
        return glyphCache.get(key(pageView.ref));
    }

    /**
     * Hiding bumps searchGen, so a running search stops at its next page check and drops its
     * posts. It also clears the hits so onDraw stops painting them. While the bar shows, the page
     * pill moves down 58 dp to keep the two apart.
     */
    void toggleSearch(boolean show) {
        if (show) {
            if (mode == 2) toRead();
            if (searchBar.getVisibility() != View.VISIBLE) {
                searchBar.setVisibility(View.VISIBLE);
                searchBar.setAlpha(0f);
                searchBar.setTranslationY(-dp(20));
                searchBar.animate().alpha(1f).translationY(0).setDuration(180).start();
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

    /**
     * Trimmed empty queries are ignored. Each run takes a new generation number, and the worker
     * loop and every posted callback compare it with searchGen, so starting another search or
     * closing abandons this one.
     */
    void runSearch(String raw) {
        String who = raw == null ? "" : raw.trim();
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
            // One text document per source file, opened when first needed and closed in finally.
            HashMap<String, PdfTextCore.Doc> opened = new HashMap<String, PdfTextCore.Doc>();
            final ArrayList<Hit> found = new ArrayList<Hit>();
            final String[] denied = {null};
            try {
                long lastPost = System.currentTimeMillis();
                boolean postedAny = false;
                // Matches over the whole book; the search stops after 999.
                int total = 0;
                // The loop stops at 999 hits, at a newer generation or on close.
                for (int i = 0; i < snapshot.size() && total < 999 && gen == searchGen && !closed; i++) {
                    PdfWorkspaceModel.PageRef entry = snapshot.get(i);
                    try {
                        PdfTextCore.Doc doc = opened.get(entry.file);
                        if (doc == null) {
                            doc = PdfTextCore.open(new File(entry.file));
                            opened.put(entry.file, doc);
                        }
                        for (float[] rects : doc.find(entry.index, who)) {
                            if (rects.length >= 4) {
                                found.add(new Hit(entry.id, rects));
                                total++;
                            }
                        }
                    } catch (Throwable oneFile) {
                        // A failure on one page is swallowed so the search goes on. Only a message
                        // containing "disallows" is kept, to explain an empty result.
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
                        // The batch is a copy, so the worker can clear found while the UI thread
                        // appends it. The first batch that arrives sets hitIndex to 0 and jumps to
                        // that hit.
                        final ArrayList<Hit> batch = new ArrayList<Hit>(found);
                        found.clear();
                        postedAny = true;
                        lastPost = System.currentTimeMillis();
                        a.ui.post(() -> {
                            if (gen != searchGen || closed) return;
                            boolean first = hits.isEmpty();
                            hits.addAll(batch);
                            if (first) { hitIndex = 0; showHit(); }
                            updateCount();
                            pageView.invalidate();
                        });
                    }
                }
                // Hits left in found after the loop are delivered here, for example when the loop
                // stopped at the cap between timed batches.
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
            // The handler runs posts in order, so this runs after every batch post above and
            // clears "Searching" only once all hits are in.
            a.ui.post(() -> {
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

    /**
     * Shows "Searching" before the first hit, then "n of m" with a "+" while more may still
     * arrive. "0 results" appears only after a finished search with a non-empty query.
     */
    void updateCount() {
        searchCount.setText(hits.isEmpty()
                ? (searching ? UiText.t("Searching") : (query.isEmpty() ? "" : UiText.t("0 results")))
                : UiText.f("%1$s of %2$s", hitIndex + 1, hits.size())
                        + (searching ? "+" : ""));
    }

    /**
     * With no hits, a press runs the typed query again unless a search is already under way.
     * Otherwise it steps with wrap-around: with 5 hits, index 0 and delta -1 give (0 - 1 + 5) % 5
     * = 4.
     */
    void stepHit(int delta) {
        if (hits.isEmpty()) {
            if (!searchField.getText().toString().trim().isEmpty() && !searching) {
                runSearch(searchField.getText().toString());
            }
            return;
        }
        hideKeyboard();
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
        // Hits hold page ids, so the position is looked up again each time. A hit whose page was
        // removed reports that instead of jumping.
        if (hitIndex < 0 || hitIndex >= hits.size()) return;
        final Hit hit = hits.get(hitIndex);
        int position = -1;
        for (int i = 0; i < model.pages.size(); i++) {
            if (model.pages.get(i).id == hit.pageId) { position = i; break; }
        }
        if (position < 0) { say("That page was removed from this copy"); return; }
        if (position == current && pageView.ref != null && pageView.ref.id == hit.pageId) {
            scrollToHit();
            pageView.invalidate();
            return;
        }
        pendingHitScroll = true;
        setPage(position, true);
        pageView.invalidate();
    }

    /**
     * Scroll the current hit's top to a third of the way down the view, and when
     * zoomed in, its left edge to a quarter of the way across.
     */
    void scrollToHit() {
        // Worked example: a hit with top 0.5 on a 2000 px tall page, with 30 px top padding and a
        // 1500 px viewport, scrolls to 1000 + 30 - 500 = 530. Horizontally, rects[0] is the left
        // edge of the hit's first rectangle.
        if (hitIndex < 0 || hitIndex >= hits.size() || closed) return;
        Hit hit = hits.get(hitIndex);
        float topFraction = hit.rects[1];
        float centerX = hit.rects[0];
        int target = (int) (topFraction * pageView.getHeight()) + vScroll.getPaddingTop()
                - vScroll.getHeight() / 3;
        vScroll.smoothScrollTo(0, Math.max(0, target));
        if (zoom > 1.01f) {
            hScroll.smoothScrollTo(
                    Math.max(0, (int) (centerX * pageView.getWidth()) - hScroll.getWidth() / 4),
                    0);
        }
    }

    // -- bookmarks --------------------------------------------------------------

    void toggleBookmark() {
        // A null key means hashing has not finished for a normal document. Private documents never
        // get a key, so their bookmarks live only in memory because persistBookmarks returns
        // early. When Set.add reports false the page was already marked, so the bookmark is
        // removed instead.
        int id = ref().id;
        if (bookmarkKey == null && !privateSource) {
            toast("Loading bookmarks, try again in a moment");
            return;
        }
        boolean added = bookmarks.add(id);
        if (!added) bookmarks.remove(id);
        persistBookmarks();
        refreshChrome();
        RabexHaptics.tick(bookmarkBtn);
        say(added ? UiText.t("Page ") + (current + 1) + UiText.t(" bookmarked")
                : UiText.t("Bookmark removed"));
    }

    /**
     * Lists bookmarks by current position, so the numbers follow page moves. The dialog is held in
     * an array so that rows created before show() can dismiss it.
     */
    void bookmarkMenu() {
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
        // The key is the SHA-256 of the opened file in lowercase hex, so the same bytes opened
        // again under another name find the same bookmarks.
        if (privateSource) return;
        worker.execute(() -> {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = new FileInputStream(original)) {
                    byte[] b = new byte[16384];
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
                    // Stored values are zero-based page indices of the original file. Each maps to
                    // every page id that currently shows that index of the original, and
                    // unparsable entries are skipped.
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
                // An empty key means loaded but not storable. toggleBookmark then goes ahead,
                // while persistBookmarks keeps skipping.
                a.ui.post(() -> { if (!closed) bookmarkKey = ""; });
            }
        });
    }

    /**
     * Writes the whole set again each time under the file hash. Bookmarks on inserted or added
     * pages are not written, since only entries whose file is the original qualify.
     */
    void persistBookmarks() {
        if (!canExport() || bookmarkKey == null || bookmarkKey.isEmpty()) return;
        HashSet<String> indices = new HashSet<String>();
        for (PdfWorkspaceModel.PageRef entry : model.pages) {
            if (entry.file.equals(original.getPath()) && bookmarks.contains(entry.id)) {
                indices.add(String.valueOf(entry.index));
            }
        }
        a.getSharedPreferences("pdf-bookmarks", android.content.Context.MODE_PRIVATE)
                .edit().putStringSet(bookmarkKey, indices).apply();
    }

    boolean canExport() {
        return !privateSource && !a.privateWorldActive
                && (a.tabs.isEmpty() || !a.tab().incognito);
    }
    /**
     * Request code sent with the picker intent and matched again in result().
     */
    private static final int RESULT_MERGE = 7750;;

    // ---------------------------------------------------------------------------------------
    // Organise mode: page grid. Tap opens a page, long press selects.
    // ---------------------------------------------------------------------------------------

    void showPages() {
        // The grid and its adapter are built on first use and refreshed on later visits. After the
        // layer swap the grid scrolls to three cells before the current page, or to the first
        // cell.
        clearSelection();
        selecting = false;
        mode = 2;
        if (grid == null) {
            grid = new GridView(a);
            grid.setNumColumns(3);
            grid.setHorizontalSpacing(dp(10));
            grid.setVerticalSpacing(dp(12));
            grid.setPadding(dp(12), dp(12), dp(12), dp(150));
            grid.setClipToPadding(false);
            grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            grid.setBackgroundColor(PdfUi.bg(a));
            grid.setAdapter(new PagesAdapter());
            // the grid fills the layer
            pagesLayer.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        } else {
            ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        }
        swapLayers(true);
        showPanel();
        refreshChrome();
        grid.post(() -> { if (grid != null) grid.setSelection(Math.max(0, current - 3)); });
    }

    /** Grid cell thumbnail: one 220px wide render per (file, index, rotation), cached in the LRU. */
    void thumbnail(ImageView into, final PdfWorkspaceModel.PageRef ref) {
        // The view's tag is set to the key before any async work, and the result is applied only
        // if the tag still matches, so a reused cell never shows another page. Height follows the
        // page's aspect: a 595×842 page gives 220×311, clamped to 1 to 440. Rotation is applied to
        // the bitmap afterwards. Jobs still queued after leaving the grid return without
        // rendering.
        final String key = ref.file + ":" + ref.index + ":" + ref.rotation;
        into.setTag(key);
        Bitmap cached = thumbnails.get(key);
        if (cached != null) { into.setImageBitmap(cached); return; }
        into.setImageDrawable(null);
        worker.execute(() -> {
            if (closed || mode != 2) return;
            Bitmap bitmap = null;
            try {
                PdfRenderer renderer;
                // Reads the map under the same lock that append and addPage hold while adding
                // renderers.
                synchronized (temporary) { renderer = renderers.get(ref.file); }
                synchronized (renderer) {
                    try (PdfRenderer.Page page = renderer.openPage(ref.index)) {
                        int width = 220;
                        int height = Math.max(1, Math.min(440,
                                (int) (page.getHeight() * 220.0F / page.getWidth())));
                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                }
                if (ref.rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(ref.rotation);
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, true);
                    if (rotated != bitmap) bitmap.recycle();
                    bitmap = rotated;
                }
                thumbnails.put(key, bitmap);
                Bitmap ready = bitmap;
                a.ui.post(() -> {
                    if (closed || !key.equals(into.getTag())) return;
                    into.setImageBitmap(ready);
                    into.setAlpha(0f);
                    into.animate().alpha(1f).setDuration(140).start();
                });
            } catch (Throwable ignored) {
                if (bitmap != null) bitmap.recycle();
            }
        });
    }

    // Organise-mode action panel
    View pagesPanel() {
        // With no pages selected it offers add, insert and select all. Otherwise it shows actions
        // on the selected set; each rebuilds through showPanel or afterModelChange.
        LinearLayout bar = panelCard();
        LinearLayout header = PdfUi.row(a);
        if (selected.isEmpty()) {
            TextView hint = PdfUi.label(a,
                    "Tap a page to open it. Hold to select pages.",
                    12.5f, PdfUi.sub(a), false);
            hint.setMaxLines(2);
            header.addView(hint, new LinearLayout.LayoutParams(0, -2, 1f));
            historyRow(header);
            bar.addView(header);
            LinearLayout acts = PdfUi.row(a);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-2, -2);
            ap.rightMargin = dp(6);
            acts.addView(iconChip("note_add", UiText.t("Add page"), false, v -> addPageMenu()), ap);
            acts.addView(iconChip("file_copy", UiText.t("Insert PDF"), false, v -> insertPages()), ap);
            acts.addView(iconChip("check", UiText.t("Select all"), false, v -> {
                for (PdfWorkspaceModel.PageRef ref : model.pages) selected.add(ref.id);
                ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
                showPanel();
            }), ap);
            android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(a);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.addView(acts);
            bar.addView(scroll);
            return bar;
        }
        // action tray over the selected set
        header.addView(PdfUi.label(a, selected.size() + UiText.t(" selected"), 13.5f,
                PdfUi.text(a), true), new LinearLayout.LayoutParams(0, -2, 1f));
        historyRow(header);
        bar.addView(header);
        LinearLayout acts = PdfUi.row(a);
        acts.addView(iconBtn("rotate_right", UiText.t("Rotate"), false, v -> {
            if (Pdf450Zero.blockPages(a, model)) return;

            model.rotate(selected);
            afterModelChange(true);
        }));
        acts.addView(iconBtn("delete", UiText.t("Remove from copy"), false, v -> {
            if (Pdf450Zero.blockPages(a, model)) return;
            try {
                // Only the model changes; the renderer and the file stay until close. A model
                // failure shows a toast.
                model.remove(selected);
                selected.clear();
                afterModelChange(true);
                showPanel();
                say("Removed from this copy. The original file is unchanged.");
            } catch (Exception e) {
                toast("Couldn't do that on this PDF.");
            }
        }));
        acts.addView(iconBtn("keyboard_arrow_up", UiText.t("Move earlier"), false, v -> moveSelection(-1)));
        acts.addView(iconBtn("keyboard_arrow_down", UiText.t("Move later"), false, v -> moveSelection(1)));
        acts.addView(iconBtn("download", UiText.t("Save selected pages"), false,
                v -> save(new HashSet<>(selected))));
        acts.addView(spacer());
        acts.addView(iconBtn("close", UiText.t("Clear selection"), false, v -> {
            selected.clear();
            ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
            showPanel();
        }));
        bar.addView(acts);
        return bar;
    }

    /**
     * Works only with exactly one selected page and moves it one slot; a move past either end is
     * ignored. current follows the moved page, or swaps with it when the neighbour was current, so
     * the reader stays on the same page.
     */
    void moveSelection(int direction) {
        if (Pdf450Zero.blockPages(a, model)) return;

        if (selected.size() != 1) { toast("Select one page to move"); return; }
        for (int from = 0; from < model.pages.size(); from++) {
            if (!selected.contains(model.pages.get(from).id)) continue;
            int to = from + direction;
            if (to < 0 || to >= model.pages.size()) return;
            model.move(from, to);
            if (current == from) current = to;
            else if (current == to) current = from;
            afterModelChange(true);
            grid.smoothScrollToPosition(to);
            return;
        }
    }

    // overflow menu of the less frequent actions
    void menu() {
        // Rows are icon, label and action triples. Each row dismisses the sheet before running its
        // action, so follow-up dialogs do not stack on top of it.
        if (busy) { toast("Wait for the current step to finish"); return; }
        // hoisted dialog so rows can dismiss it before running their action
        final android.app.AlertDialog[] open = new android.app.AlertDialog[1];
        LinearLayout sheet = new LinearLayout(a);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(6), dp(6), dp(6), dp(6));
        Object[][] rows = new Object[][]{
                {"search", "Find in document", (Runnable) () -> toggleSearch(true)},
                {"summarize", "Summary", (Runnable) () -> PdfSummary.open(this)},
                {"numbers", "Go to page", (Runnable) this::jump},
                {"bookmark", "Bookmarks", (Runnable) this::bookmarkMenu},
                {"content_copy", "Select text", (Runnable) this::selectText},
                {"article", "Page text", (Runnable) this::extractedText},
                {"edit_note", "Visual text replace", (Runnable) () -> PdfVisualEditor.open(owner, original)},
                {"document_scanner", "Read with OCR", (Runnable) () -> {
                    if (privateSource) { toast("Return to Normal Mode and reopen for OCR"); return; }
                    a.ocr().pdfFile(original, false);
                }},
                {"dark_mode", "Reading tone: " + PdfReaderExtras.toneName(tone), (Runnable) this::toneMenu},
                {"sticky_note_2", "Notes on this page", (Runnable) this::notesOnPage},
                {"note_add", "Add blank or lined page", (Runnable) this::addPageMenu},
                {"file_copy", "Insert pages from a PDF", (Runnable) this::insertPages},
                {"download", "Save edited copy", (Runnable) () -> save(null)},
                {"share", "Share", (Runnable) () -> transfer(false)},
                {"print", "Print", (Runnable) () -> transfer(true)},
                {"key", "AI summary key", (Runnable) () -> PdfSummary.settings(a)},
                {"info", "About editing", (Runnable) this::aboutEditing}
        };
        for (Object[] row : rows) {
            sheet.addView(PdfUi.listRow(a, (String) row[0], (String) row[1], null, null, v -> {
                if (open[0] != null) open[0].dismiss();
                ((Runnable) row[2]).run();
            }));
        }
        android.widget.ScrollView scroll = new android.widget.ScrollView(a);
        scroll.addView(sheet);
        open[0] = a.ab().setView(scroll).show();
    }

    void toneMenu() {
        String[] names = {"Day", "Night (inverted, keeps colours)", "Sepia (warm paper)"};
        a.ab().setTitle(UiText.t("Reading tone"))
                .setSingleChoiceItems(UiText.t(names), tone, (dialog, which) -> {
                    dialog.dismiss();
                    tone = which;
                    PdfReaderExtras.setTone(a, tone);
                    applyTone();
                }).show();
    }

    void aboutEditing() {
        PlainPopupCard.present(a, a.ab(), "About editing",
            "Saving makes a NEW copy; the original file is never changed.\n\n"
            + "Highlights and underlines on text, and sticky notes, are real PDF annotations. "
            + "Ink, shapes, photos, stickers and signatures are added on top of the page as vectors and images. "
            + "Latin text boxes are real text; Hindi text boxes are added as a sharp image.\n\n"
            + "Not offered: editing the original text, secure redaction, form designing. "
            + "A drawn signature is an image of your signature, not a certified digital signature.")
            .setPositiveButton(UiText.t("OK"), null).show();
    }

    /** Work on the current page's text document, run on the worker thread. */
    interface TextTask { void run(PdfTextCore.Doc doc, PdfWorkspaceModel.PageRef ref) throws Exception;}

    /**
     * Opens the current page's file as a text document on the worker and keeps busy set until the
     * job ends. The finally post clears busy even when the task throws. The ref is captured at the
     * call, so the task works on the page shown then.
     */
    void textWork(TextTask task) {
        PdfWorkspaceModel.PageRef ref = ref();
        busy = true;
        worker.execute(() -> {
            try (PdfTextCore.Doc doc = PdfTextCore.open(new File(ref.file))) {
                task.run(doc, ref);
            } catch (Throwable e) {
                a.ui.post(() -> { if (!closed) toast("Text is not available. Try OCR for scanned pages."); });
            } finally {
                a.ui.post(() -> busy = false);
            }
        });
    }

    /**
     * The text is read on the worker and shown in a selectable view. Copy all is offered only when
     * the page has text.
     */
    void extractedText() {
        if (!canExport()) { toast("Private PDF text is not shown in private mode"); return; }
        textWork((doc, ref) -> {
            String text = doc.pageText(ref.index);
            a.ui.post(() -> {
                if (closed) return;
                TextView body = PdfUi.label(a, text.trim().isEmpty()
                        ? "No text layer on this page. Try Read with OCR." : text, 14f,
                        PdfUi.text(a), false);
                body.setTextIsSelectable(true);
                body.setPadding(dp(16), dp(8), dp(16), dp(8));
                android.widget.ScrollView scroll = new android.widget.ScrollView(a);
                scroll.addView(body);
                android.app.AlertDialog.Builder page = PlainPopupCard.viewer(a, a.ab(), UiText.f("Page %d text", current + 1), scroll)
                        .setNegativeButton(UiText.t("Close"), null);
                if (!text.trim().isEmpty())
                    page.setPositiveButton(UiText.t("Copy all"), (d, w) -> copy(text));
                page.show();
            });
        });
    }

    void copy(String text) {
        if (!canExport()) { toast("Copying is off in private mode"); return; }
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("PDF text", text));
        toast("Copied");
    }

    /**
     * Enters read mode with selecting set, which makes both scrollers hand touches to the canvas.
     * If the glyphs are already cached the hint shows now; otherwise loadGlyphs shows it when
     * extraction ends.
     */
    void selectText() {
        if (privateSource) { toast("Text selection is off for private PDFs"); return; }
        if (mode == 2) swapLayers(false);
        clearSelection();
        mode = 0;
        hidePanel();
        selecting = true;
        refreshChrome();
        loadGlyphs(ref(), false);
        if (glyphs() != null) {
            say(glyphs().isEmpty()
                    ? "No selectable text on this page. Try OCR from the menu."
                    : "Drag across the words to select");
        }
    }

    /**
     * Collects notes in two steps: type 6 marks from this session first, then the page's note
     * annotations read on the worker.
     */
    void notesOnPage() {
        // notes added in this session, then the notes stored in the page's file
        int page = ref().id;
        ArrayList<String> found = new ArrayList<>();
        for (PdfWorkspaceModel.Mark mark : model.marks) {
            if (mark.page == page && mark.type == 6) found.add(mark.text);
        }
        textWork((doc, ref) -> {
            ref.file.equals(original.getPath());
            found.addAll(doc.notes(ref.index));
            a.ui.post(() -> {
                if (closed) return;
                if (found.isEmpty()) toast("No notes on this page");
                else a.ab().setTitle(UiText.t("Notes on page ") + (current + 1))
                        .setItems(found.toArray(new String[0]), (d, w) ->
                                PlainPopupCard.present(a, a.ab(), "Note", found.get(w))
                                        .setPositiveButton(UiText.t("Close"), null).show())
                        .show();
            });
        });
    }

    /** Asks where to insert, then lets the user pick a PDF whose pages go there. */
    void insertPages() {
        // The field asks for a one-based "before page". The default current + 2 inserts after the
        // current page, capped at size + 1, which appends. Entering 1 gives insertAt 0.
        EditText atPage = PdfUi.field(a, UiText.t("Before page (1 - ") + (model.pages.size() + 1) + ")",
                String.valueOf(current + 2 > model.pages.size() + 1 ? model.pages.size() + 1 : current + 2));
        atPage.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout box = new LinearLayout(a);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(atPage, new LinearLayout.LayoutParams(-1, -2));
        a.ab().setTitle(UiText.t("Insert pages from a PDF")).setView(box)
                .setPositiveButton(UiText.t("Choose PDF"), (dialog, which) -> {
                    try {
                        int n = Integer.parseInt(atPage.getText().toString().trim()) - 1;
                        if (n < 0 || n > model.pages.size()) throw new Exception();
                        insertAt = n;
                        merge();
                    } catch (Exception e) { toast("Enter a valid page number"); }
                })
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /**
     * Sets pendingMerge before launching the picker, and clears it again if no picker can be
     * started.
     */
    void merge() {
        if (privateSource) { toast("Adding PDFs is off for private PDFs"); return; }
        pendingMerge = this;
        try {
            a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"), RESULT_MERGE);
        } catch (Exception e) { pendingMerge = null; toast("No file picker found"); }
    }

    /**
     * Returns true for the merge request code in every branch. pendingMerge is cleared first, so a
     * second result cannot reuse the workspace.
     */
    static boolean result(int request, int result, Intent data) {
        if (request != RESULT_MERGE) return false;
        PdfWorkspace owner = pendingMerge;
        pendingMerge = null;
        if (owner == null || owner.closed || result != Activity.RESULT_OK || data == null
                || data.getData() == null) {
            if (owner != null) owner.insertAt = -1;
            return true;
        }
        owner.append(data.getData());
        return true;
    }

    /**
     * Copies the picked document to the cache on the worker, then rejects it if its size plus the
     * known files passes the byte budget, or if twelve renderers are already open. The model and
     * maps change only on the UI thread. If that step fails, or the workspace closed meanwhile,
     * the new renderer and file are released at once.
     */
    void append(Uri uri) {
        if (!a.safeDocumentUri(uri)) { toast("Document source is not allowed"); return; }
        busy = true;
        // Snapshot taken on the UI thread, so the worker sums sizes without reading the shared
        // list.
        final ArrayList<File> knownFiles = new ArrayList<>(temporary);
        worker.execute(() -> {
            File file = null;
            try {
                file = owner.toCache(uri);
                long size = file.length();
                for (File known : knownFiles) size += known.length();
                int open;
                synchronized (temporary) { open = renderers.size(); }
                if (size > 100663296L || open >= 12)
                    throw new java.io.IOException("budget");
                Pdf451.insertCheck(file); // checked before PdfRenderer opens the file
                PdfRenderer renderer = Pdf450Ws.renderer(file);
                int count = renderer.getPageCount();
                File source = file;
                a.ui.post(() -> {
                    busy = false;
                    if (closed) { renderer.close(); source.delete(); return; }
                    try {
                        int where = insertAt >= 0 ? insertAt : model.pages.size();
                        model.insert(source.getPath(), count, where);
                        insertAt = -1;
                        synchronized (temporary) {
                            temporary.add(source);
                            renderers.put(source.getPath(), renderer);
                        }
                        afterModelChange(true);
                        say(count + UiText.t(count == 1 ? " page" : " pages") + UiText.t(" added"));
                    } catch (Throwable e) {
                        renderer.close();
                        source.delete();
                        toast("Couldn't do that on this PDF.");
                    }
                });
            } catch (Throwable e) {
                if (file != null) file.delete();
                a.ui.post(() -> {
                    busy = false;
                    insertAt = -1;
                    if (!closed) toast("Could not add that PDF (32 MB per file, 96 MB in total, password PDFs need Unlock first)");
                });
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // add a blank, lined or grid page after the current one
    // ---------------------------------------------------------------------------------------

    void addPageMenu() {
        // The chosen row index becomes the style passed to addPage: 0 blank, 1 lined, 2 grid.
        if (privateSource) { toast("Adding pages is off for private PDFs"); return; }
        final String[] styles = {"Blank page", "Lined page", "Grid page"};
        a.ab().setTitle(UiText.t("Add a page after page ") + (current + 1))
                .setItems(UiText.t(styles), (dialog, which) -> addPage(which)).show();
    }

    /**
     * Sizes the new page from the page it follows, swapping sides for a quarter-turned page: a
     * 595×842 page rotated 90 gives an 842×595 page. The position is captured at call time and
     * clamped on insert, since pages may be removed before the worker finishes.
     */
    void addPage(final int style) {
        final PdfWorkspaceModel.PageRef after = ref();
        final int at = current + 1;
        busy = true;
        worker.execute(() -> {
            File file = null;
            try {
                // the new page takes the size of the page it follows
                PdfRenderer renderer;
                synchronized (temporary) { renderer = renderers.get(after.file); }
                float width, height;
                synchronized (renderer) {
                    try (PdfRenderer.Page page = renderer.openPage(after.index)) {
                        width = page.getWidth();
                        height = page.getHeight();
                    }
                }
                if (after.rotation % 180 != 0) { float swap = width; width = height; height = swap; } // rotated pages swap sides
                file = PdfReaderExtras.newPage(a, width, height, style);
                PdfRenderer fresh = new PdfRenderer(ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_ONLY));
                File done = file;
                a.ui.post(() -> {
                    busy = false;
                    if (closed) { fresh.close(); done.delete(); return; }
                    try {
                        model.insert(done.getPath(), 1, Math.min(at, model.pages.size()));
                        synchronized (temporary) {
                            temporary.add(done);
                            renderers.put(done.getPath(), fresh);
                        }
                        afterModelChange(true);
                        setPage(at, true);
                        say(UiText.t(style == 1 ? "Lined page added. Write on it with Draw."
                                : style == 2 ? "Grid page added. Write on it with Draw."
                                : "Blank page added. Write on it with Draw."));
                    } catch (Throwable e) {
                        fresh.close();
                        done.delete();
                        toast("Couldn't do that on this PDF.");
                    }
                });
            } catch (Throwable e) {
                if (file != null) file.delete();
                a.ui.post(() -> {
                    busy = false;
                    if (!closed) toast("Could not add the page");
                });
            }
        });
    };

    /** Decode a picked photo into PNG without blocking the UI, then place it through the normal path. */
    void pickPhoto(){
        // The first picked image is converted on the shared pool, and busy blocks other edits
        // until it is done.
        com.privonex.ucturbo.PdfUi.pick(a, "image/*", false, ids -> {
            if (closed || ids.isEmpty()) return;
            busy = true;
            com.privonex.ucturbo.PdfUi.POOL.execute(() -> {
                try {
                    java.io.File png = PdfReaderExtras.importPhoto(a, ids.get(0));
                    a.ui.post(() -> { busy = false;
                        // The PNG joins temporary only on the UI thread, and is deleted instead if
                        // the workspace closed meanwhile.
                        if (closed) { png.delete(); return; } temporary.add(png); placeImage(png, false); });
                } catch (Throwable e) { a.ui.post(() -> { busy = false;
                    if (!closed) toast("Could not read that photo"); }); }
            });
        });
    }

    /** Sticker catalogue with previews. A picked sticker is placed like any other image. */
    void stickers(){
        // Each tile renders its sticker to a PNG in the app's storage and places it through
        // placeImage. The file joins temporary so close() deletes it.
        final android.app.AlertDialog[] box = new android.app.AlertDialog[1];
        android.widget.GridLayout g = new android.widget.GridLayout(a);
        g.setColumnCount(3); g.setPadding(dp(12), dp(8), dp(12), 0);
        for (String name : PdfReaderExtras.STICKERS) {
            android.widget.ImageView tile = new android.widget.ImageView(a);
            tile.setImageBitmap(PdfReaderExtras.stickerPreview(name));
            tile.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            tile.setPadding(dp(8), dp(8), dp(8), dp(8));
            tile.setBackground(PdfUi.press(a, PdfUi.round(-1, dp(12),
                    PdfUi.line(a), Math.max(1, dp(1)))));
            tile.setContentDescription(name);
            android.widget.GridLayout.LayoutParams lp = new android.widget.GridLayout.LayoutParams();
            lp.width = dp(92); lp.height = dp(64); lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            tile.setOnClickListener(v -> {
                if (box[0] != null) box[0].dismiss();
                try {
                    android.graphics.Bitmap s = PdfReaderExtras.sticker(name);
                    java.io.File png = PdfReaderExtras.savePng(a, s, "sticker"); s.recycle();
                    temporary.add(png); placeImage(png, false);
                } catch (Throwable e) { toast("Could not add the sticker"); }
            });
            g.addView(tile, lp);
        }
        android.widget.ScrollView sc = new android.widget.ScrollView(a); sc.addView(g);
        box[0] = a.ab().setTitle(UiText.t("Stickers"))
                .setView(sc).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** Choose a signature and place it on the current page. */
    void sign(){
        // Signatures, like marks, are refused on rotated pages.
        if (ref().rotation != 0) { toast("Rotate this page back to normal before signing it"); return; }
        PdfReaderExtras.chooseSignature(a, png -> { if (!closed) placeImage(png, true); });
    }

    /** Place a picked image (signature/photo PNG) on the current page via the normal placement flow. */
    void placeImage(File png, boolean isSignature) {
        // Sizes the image as a fraction of page width (0.34 for a signature, 0.5 otherwise) and
        // converts that to a height through the image and view aspect ratios, shrinking both so
        // the height is at most 0.55. Example: an image whose sz is {1000, 500} on a 1080×1527
        // view gives h = 0.5 × 0.5 × 0.707 ≈ 0.177.
        if (Pdf450Ws.blockMarks(a, ref().file)) return;
        if (ref().rotation != 0) { toast("Rotate this page back to normal first"); return; }
        float[] sz = PdfReaderExtras.imageSize(png); float pw = Math.max(1, pageView.getWidth()),
                ph = Math.max(1, pageView.getHeight());
        float width = isSignature ? .34f : .5f, ar = sz[1] / sz[0];
        float h = ar * width * (pw / ph); if (h > .55f) { width *= .55f / h; h = .55f; }
        // Signatures go towards the bottom; other images are centred in the visible part of the page.
        float nx = (1f - width) / 2f;
        float ny = isSignature ? Math.min(1f - h - .04f, .74f) : Math.max(.04f, (1f - h) / 2f - .05f);
        // A non-signature image is centred in the part of the page scrolled into view. fitTop / ph
        // is the visible top as a page fraction, and the result is clamped so the image stays on
        // the page.
        if (!isSignature && ph > 0f) { int fitTop = vScroll.getScrollY() - vScroll.getPaddingTop();
            ny = Math.max(0f, Math.min(1f - h, Math.max(0f, fitTop / ph)
                    + (Math.min(1f, vScroll.getHeight() / ph) - h) / 2f)); }
        try {
            // type 8: image mark
            PdfWorkspaceModel.Mark mark = new PdfWorkspaceModel.Mark(ref().id, 8,
                    0, new float[]{nx, ny, nx + width, ny + h}, png.getPath());
            model.add(mark);
            // remember where to go back to once placement ends (tool 12 is placement)
            if (mode != 1) placeReturnMode = 0;
            else { placeReturnMode = 1; placeReturnTool = tool == 12 ? placeReturnTool : tool; }
            // Placement runs as tool 12 in mark mode with the new mark already selected, so a drag
            // or pinch moves it through selectionTouch straight away.
            if (mode == 2) swapLayers(false); mode = 1; tool = 12;
            placeIsSign = isSignature; sel.clear(); sel.add(mark); showPanel();
            refreshChrome(); pageView.invalidate(); updateHistory();
            say(isSignature ? "Drag the signature into place. Pinch to resize."
                            : "Drag to place. Pinch or drag the corner to resize.");
        } catch (Exception e) { toast("Couldn't do that on this PDF."); }
    }
    /**
     * Empties sel and the lasso, and also ends image placement: tool 12 returns to read mode or to
     * the remembered mark tool. In other cases the panel is rebuilt only when something was
     * actually deselected in mark mode.
     */
    void clearSelection(){ boolean had=!sel.isEmpty(); sel.clear(); if(pageView!=null) pageView.lasso=null;
        if (tool==12) { if (placeReturnMode==0) { mode=0; tool=7; placeIsSign=false; hidePanel(); }
            else { tool=placeReturnTool; placeIsSign=false; showPanel(); } refreshChrome(); }
        else if (had && mode==1) showPanel(); if (pageView!=null) pageView.invalidate(); }
    /**
     * Builds a new mark list without the selected marks and hands it to setMarks in a single call.
     * clearSelection still runs after sel.clear() so placement state is reset too.
     */
    void deleteSelection(){ if(sel.isEmpty()) return; ArrayList<PdfWorkspaceModel.Mark> n=new ArrayList<>(model.marks);
        for (PdfWorkspaceModel.Mark m:sel) n.remove(m); model.setMarks(n); sel.clear(); clearSelection(); afterModelChange(false); }
    /**
     * Replaces each selected mark in place by its recoloured copy, keeping list order, then
     * selects the copies so the selection box stays on them. Marks not found in the model are
     * skipped.
     */
    void recolorSelection(int c){ if(sel.isEmpty()) return; ArrayList<PdfWorkspaceModel.Mark> n=new ArrayList<>(model.marks), recolored=new ArrayList<>();
        for (PdfWorkspaceModel.Mark m:sel){ int i=n.indexOf(m); if(i<0) continue; PdfWorkspaceModel.Mark r=m.recolor(c); n.set(i,r); recolored.add(r);}
        model.setMarks(n); sel.clear(); sel.addAll(recolored); afterModelChange(false); }

    /** Bounding box of the selection ([0]=x0,[1]=y0,[2]=x1,[3]=y1). */
    float[] selBounds(){ float x0=1,y0=1,x1=0,y1=0; for (PdfWorkspaceModel.Mark m : sel){float[]b=m.bounds();
        // Starts from an inverted box (1, 1, 0, 0), so the first mark sets every side. With an
        // empty selection the result stays inverted.
        x0=Math.min(x0,b[0]);y0=Math.min(y0,b[1]);x1=Math.max(x1,b[2]);y1=Math.max(y1,b[3]);} return new float[]{x0,y0,x1,y1}; }
    /** Transform every mark currently selected (matched by index), collecting the replacements. */
    List<PdfWorkspaceModel.Mark> transformed(float sx,float sy,float dx,float dy,float ang,List<PdfWorkspaceModel.Mark> orig){
        // Returns a copy of the mark list with each selected mark replaced by PdfInk.transform of
        // it, passing the five numbers through in the order received. onDraw previews with the
        // same call and order, so committed marks match what was shown. orig, when given, receives
        // the new marks.
        ArrayList<PdfWorkspaceModel.Mark> n=new ArrayList<>(model.marks);
        for (PdfWorkspaceModel.Mark m:sel){int i=n.indexOf(m); if(i<0) continue;
            PdfWorkspaceModel.Mark t=PdfInk.transform(m,sx,sy,dx,dy,ang); n.set(i,t); if(orig!=null) orig.add(t);} return n; }

    /** A base file name without a trailing .pdf, for naming copies and print jobs. */
    String baseName()
    { String b = name.replaceFirst("(?i)\\.pdf$", ""); return b.isEmpty() ? "Document" : b; }

    /** Save the working copy + edits; optionally only an exported page subset. Original never touched. */
    void save(Set<Integer> pages) {
        // Asks for a file name and the stamp choice, writes the edited copy, optionally stamps it
        // into a second temp file, and saves whichever file is ready. Both temp files are deleted
        // in finally. savedVersion moves to the version captured when Save was pressed, and only
        // for a full save, so edits made while saving, or a page-subset export, still count as
        // unsaved.
        if (!canExport()) { toast("Return to Normal Mode to save a copy"); return; }
        if (pages == null && model.pristine()) { toast("Nothing changed yet. Mark up the PDF first, "
                + "or use Share to send the original."); return; }
        LinearLayout sheet = new LinearLayout(a);
        sheet.setOrientation(LinearLayout.VERTICAL); sheet.setPadding(dp(20), dp(6), dp(20), 0);
        EditText fname = PdfUi.field(a, "File name",
                baseName() + (pages == null ? "_edited" : "_pages"));
        sheet.addView(fname);
        Switch brand = PdfUi.toggle(a, sheet, "Rabex stamp", UiText.t("Small \"") + PdfWorkspaceWriter.stampText() + UiText.t("\" on the last page"),
                PdfUi.stampOn(a));
        TextView where = PdfUi.label(a, UiText.t("The original stays unchanged. Saved to ") + PdfUi.where() + ".", 12.5f, PdfUi.sub(a), false);
        where.setPadding(0, dp(4), 0, 0); sheet.addView(where);
        a.ab().setTitle(pages == null ? UiText.t("Save edited copy")
                : UiText.t("Save ") + pages.size() + UiText.t(pages.size() == 1 ? " page" : " pages"))
                .setView(sheet).setPositiveButton(UiText.t("Save"), (d, w) -> {
            boolean stamp = brand.isChecked();
            if (stamp != PdfUi.stampOn(a)) PdfUi.setStamp(a, stamp);
            String exportName = PdfUi.safeName(fname.getText().toString(), ".pdf");
            int expectedVersion = model.version, exportedMarks = model.marks.size();
            PdfUi.work(a, "Saving copy", task -> {
                task.set("Writing pages and edits", -1);
                File edited = PdfUi.temp(a, ".pdf"), stamped = null, finalFile; boolean branded = false;
                try {
                    PdfWorkspaceWriter.save(a, model, pages, edited);
                    task.check();
                    finalFile = edited;
                    if (stamp) { task.set("Adding the Rabex stamp", -1); stamped = PdfUi.temp(a, ".pdf");
                        // A failed stamp keeps the unstamped file, and the final message says so.
                        if (PdfWorkspaceWriter.stamp(a, edited, stamped)) { finalFile = stamped; branded = true; } }
                    task.check();
                    task.set("Saving to " + PdfUi.where(), -1);
                    PdfUi.Saved saved = PdfUi.save(a, finalFile, exportName, "application/pdf");
                    return new Object[]{saved, branded};
                } finally { edited.delete(); if (stamped != null) stamped.delete(); }
            }, result -> {
                if (closed) return;
                if (pages == null) savedVersion = expectedVersion;
                PdfUi.Saved saved = (PdfUi.Saved) result[0]; boolean branded = (Boolean) result[1];
                String detail = (pages == null
                        ? (exportedMarks == 1 ? UiText.t("1 edit saved into the PDF.") : UiText.f("%d edits saved into the PDF.", exportedMarks))
                        : UiText.t("Selected pages saved as a new PDF."))
                        + (branded ? " " + UiText.t("Rabex stamp added on the last page.")
                           : stamp ? " " + UiText.t("The stamp could not be added.") : "");
                PdfUi.doneSheet(a, saved, "Copy saved", detail);
            });
        }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** Share or print the document, writing the edits into a copy when there are any. */

    void transfer(boolean print) {
        // An untouched document is shared as it is, or copied byte for byte into the cache for
        // printing, since printFile deletes its file when the job finishes. Otherwise the edits
        // are written into a cache copy after files in pdf-share older than 30 minutes are
        // deleted. Sharing adds the stamp when the stamp setting is on; printing never does.
        if (!canExport()) { toast("Sharing and printing are off in private mode"); return; }
        if (model.pristine()) { if (!print) { PdfUi.share(a, original, "application/pdf", name); return; }
            PdfUi.work(a, "Preparing to print", task -> {
                File shared = new File(a.getCacheDir(), "pdf-share");
                shared.mkdirs();
                File output = File.createTempFile("print-", ".pdf", shared);
                try (InputStream in = new java.io.FileInputStream(original);
                     OutputStream out = new java.io.FileOutputStream(output)) {
                    byte[] buffer = new byte[65536]; int read;
                    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                }
                return output;
            }, output -> printFile(output, model.pages.size())); return; }
        boolean stamp = !print && PdfUi.stampOn(a); int expectedPages = model.pages.size();
        PdfUi.work(a, print ? "Preparing to print" : "Preparing to share", task -> {
            File shared = new File(a.getCacheDir(), "pdf-share");
            shared.mkdirs();
            long stale = System.currentTimeMillis() - 30 * 60_000L;
            File[] old = shared.listFiles(); if (old != null) for (File f : old) if (f.lastModified() < stale) f.delete();
            File edited = File.createTempFile("working-", ".pdf", shared);
            PdfWorkspaceWriter.save(a, model, null, edited);
            if (stamp) { File branded = new File(shared, PdfUi.safeName(baseName() + "_edited", ".pdf"));
                if (PdfWorkspaceWriter.stamp(a, edited, branded)) { edited.delete(); return branded; } }
            File out = new File(shared, PdfUi.safeName(baseName() + "_edited", ".pdf"));
            // If the rename to the readable name fails, the temporary name is shared instead.
            return edited.renameTo(out) ? out : edited;
        }, output -> { if (closed || !canExport()) { output.delete(); return; }
            if (print) printFile(output, expectedPages);
            else PdfUi.share(a, output, "application/pdf", output.getName()); });
    }

    /** Print the file through the Android print framework. */
    void printFile(File file, int pageCount)
    { android.print.PrintManager pm = (android.print.PrintManager)
            a.getSystemService(MainActivity.PRINT_SERVICE);
      // Reports the page count the caller captured in onLayout and copies the requested ranges in
      // onWrite on a new thread. A cancel signal sets a flag passed to PdfPrintCopy. The file is
      // deleted in onFinish, or at once when there is no print service or starting the job throws.
      if (pm == null) { file.delete(); toast("Printing is not available on this phone"); return; }
      try { pm.print(baseName(), new android.print.PrintDocumentAdapter() {
            public void onLayout(android.print.PrintAttributes a,android.print.PrintAttributes b,
                    android.os.CancellationSignal sig,LayoutResultCallback cb,android.os.Bundle md)
            { if(sig.isCanceled()) cb.onLayoutCancelled(); else cb.onLayoutFinished(new
                  android.print.PrintDocumentInfo.Builder(baseName()+".pdf").setContentType(
                  android.print.PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build(),true); }
            public void onWrite(android.print.PageRange[] pages,android.os.ParcelFileDescriptor destination,
                    android.os.CancellationSignal sig,WriteResultCallback cb)
            { final java.util.concurrent.atomic.AtomicBoolean cancelled=new java.util.concurrent.atomic.AtomicBoolean(sig.isCanceled());
              sig.setOnCancelListener(()->cancelled.set(true));
              new Thread(()->{try(OutputStream out=new java.io.FileOutputStream(destination.getFileDescriptor()))
              {int clauses=pages.length;int[][]ranges=new int[clauses][2];for(int i=0;i<pages.length;i++)
              {ranges[i][0]=pages[i].getStart();ranges[i][1]=pages[i].getEnd();}
              PdfPrintCopy.write(file,out,ranges,cancelled);if(cancelled.get())cb.onWriteCancelled();
              else cb.onWriteFinished(pages);}catch(Throwable t){if(cancelled.get())cb.onWriteCancelled();
              else cb.onWriteFailed("Could not send the PDF to the printer");}},
              "rabex-pdf-print").start(); }
            public void onFinish(){file.delete();} },null); }
      catch(Throwable t){file.delete();toast("Printing is not available on this phone");} }

    /** Offer to save or discard edits before leaving the full-screen workspace. */
    void requestClose()
    { if(busy){toast("Wait for the current step to finish");return;} if(!dirty()){PdfUi.fadeOutDismiss(dialog,root);return;}
      // Reached only when dirty. Save copy opens the save dialog, Discard dismisses without
      // saving, and Keep editing just closes the prompt.
      a.ab().setTitle(UiText.t("Save your edits?"))
          .setMessage(UiText.t("Your edits are only in this working copy. Save them as a new PDF, or discard them."))
          .setPositiveButton(UiText.t("Save copy"),(d,w)->save(null))
          .setNegativeButton(UiText.t("Discard"),(d,w)->PdfUi.fadeOutDismiss(dialog,root))
          .setNeutralButton(UiText.t("Keep editing"),null).show(); }

    /**
     * Runs once. It marks the workspace closed and bumps searchGen first, so running jobs drop
     * their results, then queues renderer closing and file deletion on the worker. shutdown still
     * lets that cleanup and any earlier job run but accepts no new jobs. Cached bitmaps are
     * released on the UI thread.
     */
    void close() {
        if (closed) return; closed = true; searchGen++;
        if (pendingMerge == this) pendingMerge = null;
        a.ui.removeCallbacks(hideHint);
        owner.pdfDialogs.remove(dialog);
        worker.execute(() -> {
            for (android.graphics.pdf.PdfRenderer r : renderers.values()) try { r.close(); } catch (Throwable ignored) { }
            for (File f : temporary) { PdfInk.IMAGES.remove(f.getPath()); f.delete(); }
        });
        worker.shutdown(); searchWorker.shutdown();
        thumbnails.evictAll(); glyphCache.evictAll();
        if (pageView != null && pageView.bitmap != null) { pageView.bitmap.recycle(); pageView.bitmap = null; }
    };
    /**
     * Debounces: each call cancels the previous one, so a burst of pinch ends produces one render
     * 220 ms after the last.
     */
    void rerenderSoon() { a.ui.removeCallbacks(rerender); a.ui.postDelayed(rerender, 220); }

  // Horizontal scroller that also handles pinch-to-zoom and page flings.
  final class PdfPinchScroll extends HorizontalScrollView {
    final ScaleGestureDetector pinch;
    final GestureDetector fling;
    /**
     * scaling marks a pinch that was accepted. twoFinger marks the mark-mode two-finger pan that
     * starts by cancelling the one-finger gesture.
     */
    boolean scaling, twoFinger;
    /**
     * Previous pointer centroid; each move pans both scrollers by the centroid's change.
     */
    float lastCx, lastCy;
    PdfPinchScroll() {
      super(a);
      setHorizontalScrollBarEnabled(false);
      pinch = new ScaleGestureDetector(a, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Pinch zoom is refused during text selection, while marks are selected and in the page
        // grid. A selected set is scaled by the canvas's own detector instead.
        @Override public boolean onScaleBegin(ScaleGestureDetector d) {
          scaling = !selecting && sel.isEmpty() && mode != 2;
          return scaling;
        }
        @Override public boolean onScale(ScaleGestureDetector d) {
          // Keeps the focus point fixed: new scroll = (old scroll + focus) × k - focus. At scrollX
          // 100, focus x 200 and k 1.5 this gives 250, so the content point at 300 moves to 450 -
          // 250 = 200, still under the fingers. The scroll is posted because the wider layout from
          // setZoom has not been measured yet.
          float old = zoom;
          float fx = d.getFocusX(), fy = d.getFocusY();
          setZoom(zoom * d.getScaleFactor());
          float k = zoom / old;
          if (k != 1f) {
            final int sx = (int) ((getScrollX() + fx) * k - fx);
            final int sy = (int) ((vScroll.getScrollY() + fy) * k - fy);
            pageView.post(() -> {
              scrollTo(sx, 0);
              vScroll.scrollTo(0, sy);
            });
          }
          return true;
        }
        @Override public void onScaleEnd(ScaleGestureDetector d) {
          rerenderSoon();
        }
      });
      fling = new GestureDetector(a, new GestureDetector.SimpleOnGestureListener() {
        // Page flips happen only in read mode at zoom 1. The fling must be mostly horizontal (1.8
        // times the vertical speed), faster than 700 dp per second and longer than 60 dp. A
        // leftward fling (negative vx) goes to the next page.
        @Override public boolean onFling(MotionEvent a, MotionEvent b, float vx, float vy) {
          if (mode != 0 || selecting || zoom > 1.01f) return false;
          if (a == null) return false;
          if (Math.abs(vx) > Math.abs(vy) * 1.8f && Math.abs(vx) > dp(700)
              && Math.abs(b.getX() - a.getX()) > dp(60)) {
            go(vx < 0 ? current + 1 : current - 1);
            return true;
          }
          return false;
        }
      });
    }
    /**
     * Average x of all pointers; cy does the same for y.
     */
    float cx(MotionEvent e) {
      float s = 0;
      for (int i = 0, n = e.getPointerCount(); i < n; i++) s += e.getX(i);
      return s / e.getPointerCount();
    }
    float cy(MotionEvent e) {
      float s = 0;
      for (int i = 0, n = e.getPointerCount(); i < n; i++) s += e.getY(i);
      return s / e.getPointerCount();
    }
    /**
     * Splits touch handling three ways: a two-finger pan and zoom in mark mode, a plain scroller
     * outside read mode or during selection, and read mode with pinch zoom and page flings.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
      int act = ev.getActionMasked();
      // Mode 1 with nothing selected: two fingers pan or pinch-zoom the page. The
      // one-finger gesture under way is cancelled and both scrollers are moved by hand.
      if (mode == 1 && sel.isEmpty() && (twoFinger || ev.getPointerCount() > 1)) {
        if (!twoFinger) { // stop the one-finger gesture mid-stream
          twoFinger = true;
          MotionEvent c = MotionEvent.obtain(ev);
          c.setAction(MotionEvent.ACTION_CANCEL);
          super.dispatchTouchEvent(c);
          c.recycle();
          lastCx = cx(ev);
          lastCy = cy(ev);
        }
        pinch.onTouchEvent(ev);
        switch (act) {
          case MotionEvent.ACTION_POINTER_DOWN:
          case MotionEvent.ACTION_POINTER_UP:
            lastCx = cx(ev);
            lastCy = cy(ev);
            // On ACTION_POINTER_UP the lifting finger is still counted, so the centroid would
            // include it. The remaining finger's own position is used instead, which avoids a jump
            // on the next move.
            if (act == MotionEvent.ACTION_POINTER_UP && ev.getPointerCount() == 2) {
              int keep = ev.getActionIndex() == 0 ? 1 : 0;
              lastCx = ev.getX(keep);
              lastCy = ev.getY(keep);
            }
            break;
          case MotionEvent.ACTION_MOVE:
            float cx = cx(ev), cy = cy(ev);
            scrollBy((int) (lastCx - cx), 0);
            vScroll.scrollBy(0, (int) (lastCy - cy));
            lastCx = cx;
            lastCy = cy;
            break;
        }
        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
          twoFinger = false;
          scaling = false;
        }
        // Every event of the gesture is consumed here, so the canvas receives nothing after the
        // cancel until all fingers are up.
        return true;
      }
      if (mode != 0 || selecting) return super.dispatchTouchEvent(ev);
      pinch.onTouchEvent(ev);
      // Two fingers are a pinch; once one lifts, the lone finger left behind must
      // stay a no-op instead of scrolling the page from where the pinch ended.
      if (ev.getPointerCount() > 1 || scaling) {
        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) scaling = false;
        return true; // never deliver multi-touch to the page's scrollers
      }
      // Flings are detected only at zoom 1, where there is nothing to pan sideways.
      if (zoom <= 1.01f) fling.onTouchEvent(ev);
      return super.dispatchTouchEvent(ev);
    }
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
      if (selecting) return false;
      if (mode == 1) {
        // In mode 1 the scroller leaves touches to the page, except that with penOnly
        // a finger still scrolls while tool 7, 10 or 11 is chosen and nothing is selected.
        if (!penOnly || !sel.isEmpty() || ev.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER
            || tool != 7 && tool != 10 && tool != 11)
          return false;
        return super.onInterceptTouchEvent(ev);
      }
      return super.onInterceptTouchEvent(ev);
    }}

  // content in page units 0..1
  final class PageCanvas extends View {
    /**
     * ref is the page whose bitmap is shown. pending is the page a render was last requested for,
     * and render's callback accepts only a result for that exact object.
     */
    PdfWorkspaceModel.PageRef ref;
    PdfWorkspaceModel.PageRef pending;
    Bitmap bitmap;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG),
        bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Tone the bitmap colour filter was last built for; -1 forces a build on the first draw.
     */
    int filterTone = -1;

    /**
     * The stroke being drawn as x, y pairs in 0..1 of the view, with one smoothed pressure per
     * pair in prs.
     */
    final ArrayList<Float> pts = new ArrayList<>();
    final ArrayList<Float> prs = new ArrayList<>();
    float[] preview, box; // rects being previewed; line or rect endpoints
    boolean erased;
    ArrayList<Float> lasso;
    float[] snapped; // stroke replaced by a recognized shape; null = free stroke
    boolean capturing;
    String snapName;
    boolean useP;
    float lastP = 0.5f;

    /**
     * Glyph indices where a text drag started and where it currently ends, or -1 when no drag is
     * on a glyph.
     */
    int g0 = -1, g1 = -1;

    /**
     * ink posts this 650 ms after touch-down and posts it again 600 ms after each move of more
     * than 6 dp, so it fires only once the pen pauses. It needs at least four points and snaps
     * once per stroke. Points are scaled to page pixels before recognition, and the shape is
     * scaled back and clamped to 0..1.
     */
    final Runnable snap = () -> { // turns the stroke being drawn into the shape it resembles
      if (!capturing || !shapeSnap || snapped != null || pts.size() < 8) return;
      float w = paperW(), h = paperH(); // judge the shape on the page, not a squashed square
      float[] xy = new float[pts.size()];
      for (int i = 0; i < xy.length; i += 2) {
        xy[i] = pts.get(i) * w;
        xy[i + 1] = pts.get(i + 1) * h;
      }
      String[] name = new String[1];
      float[] neat = PdfInk.recognize(xy, name);
      if (neat == null) return;
      float[] scaled = new float[neat.length];
      for (int i = 0; i < neat.length; i += 2) {
        scaled[i] = Math.max(0f, Math.min(1f, neat[i] / w));
        scaled[i + 1] = Math.max(0f, Math.min(1f, neat[i + 1] / h));
      }
      snapped = scaled;
      snapName = name[0];
      RabexHaptics.tick(this);
      say(UiText.t("Straightened into a ") + UiText.t(name[0]));
      invalidate();
    };
    /**
     * Pinch detector for resizing the selected marks. Its scale is drawn live and committed by
     * selectionTouch on release.
     */
    final ScaleGestureDetector selPinch;
    // Drag / pinch of the current selection, applied live to a preview.
    int drag; // 0 = none, 3 = pinch-scaling the selection
    /**
     * drag states are -1 for a press outside the selection while placing, 0 none, 1 moving, 2
     * resizing from the corner and 3 pinch-scaling. The live transform is the offset curDx, curDy
     * in page units and the scale curS about pivX, pivY.
     */
    float downX, downY, curDx, curDy, curS = 1f;
    float[] dragB; // original bounds
    float pivX, pivY;
    float startDist;
    ArrayList<PdfWorkspaceModel.Mark> override; // drawn in place of the model's marks when set
    boolean moved; // selection actually changed place
    float holdX, holdY;
    float ex = -1, ey = -1; // live eraser-radius position, -1 = none

    PageCanvas() {
      super(a);
      setLayerType(LAYER_TYPE_SOFTWARE, null);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setFilterBitmap(true);
      selPinch = new ScaleGestureDetector(a,
          new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override public boolean onScaleBegin(ScaleGestureDetector d) {
          if (sel.isEmpty() || mode != 1) return false;
          drag = 3;
          dragB = selBounds();
          pivX = (dragB[0] + dragB[2]) / 2f;
          pivY = (dragB[1] + dragB[3]) / 2f;
          curS = 1;
          curDx = curDy = 0;
          moved = true;
          return true;
        }
        @Override public boolean onScale(ScaleGestureDetector d) {
          // Scale stays within 0.15 to 6 whatever the fingers do, the same limits as the corner
          // drag.
          curS = Math.max(0.15f, Math.min(6f, curS * d.getScaleFactor()));
          invalidate();
          return true;
        }
      });
    }
    /**
     * Height follows the bitmap's aspect, or 1.414 before the first bitmap arrives. For a
     * quarter-turned page the ratio inverts, because the bitmap is rendered unrotated and onDraw
     * rotates it. Example: width 1080 with a 1000×1414 bitmap rotated 90 gives 1080 × 1000 / 1414
     * ≈ 763.
     */
    @Override protected void onMeasure(int wSpec, int hSpec) {
      int w = MeasureSpec.getSize(wSpec);
      float h_ratio = bitmap == null ? 1.414f : (float) bitmap.getHeight() / bitmap.getWidth();
      if (ref != null && ref.rotation % 180 != 0) h_ratio = 1f / h_ratio;
      int h = (int) (w * h_ratio);
      setMeasuredDimension(w, h);
      Pdf450Ws.layer(this, w, h);
    }

    /**
     * Unrotated page size. At 90 or 270 degrees the view's sides swap, because onDraw rotates the
     * canvas before drawing in page space.
     */
    int paperW() { return ref != null && ref.rotation % 180 != 0 ? getHeight() : getWidth(); }
    int paperH() { return ref != null && ref.rotation % 180 != 0 ? getWidth() : getHeight(); }

    /**
     * paint is shared by every drawing step, so each step that changes xfermode, shader, dash,
     * typeface, alpha or style restores it here. Colour and stroke width are not reset, so every
     * step sets its own.
     */
    void reset() {
      paint.setXfermode(null);
      paint.setShader(null);
      paint.setPathEffect(null);
      paint.setTypeface(Typeface.DEFAULT);
      paint.setAlpha(255);
      paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws in page space after rotating the canvas. The order is bitmap, search hits, marks (or
     * the eraser's working copy), the moving selection, the live stroke, text previews, the drag
     * box, lasso, selection box and eraser ring, so later items sit on top.
     */
    @Override protected void onDraw(Canvas canvas) {
      if (bitmap == null || ref == null) { canvas.drawColor(0xFFFFFFFF); return; }
      canvas.save();
      // Each rotation moves the origin to the corner that becomes the page's top-left, so page
      // coordinates 0..W and 0..H land inside the view.
      if (ref.rotation == 90) {
        canvas.translate(getWidth(), 0);
        canvas.rotate(90);
      } else if (ref.rotation == 180) {
        canvas.translate(getWidth(), getHeight());
        canvas.rotate(180);
      } else if (ref.rotation == 270) {
        canvas.translate(0, getHeight());
        canvas.rotate(270);
      }
      float W = paperW(), H = paperH();
      if (filterTone != tone) {
        bmp.setColorFilter(PdfReaderExtras.filter(tone));
        filterTone = tone;
      }
      canvas.drawBitmap(bitmap, null, new RectF(0, 0, W, H), bmp);
      reset();
      float half = dp(1.5f);
      // Hit rectangles are widened by 1.5 dp on each side. The current hit gets a stronger fill
      // and an outline.
      for (int i = 0; i < hits.size(); i++) {
        Hit h = hits.get(i);
        if (h.pageId != ref.id) continue;
        boolean cur = i == hitIndex;
        for (int r = 0; r + 3 < h.rects.length; r += 4) {
          RectF box = new RectF(
              h.rects[r] * W - half, h.rects[r + 1] * H - half,
              h.rects[r + 2] * W + half, h.rects[r + 3] * H + half);
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(cur ? 0x88FF9100 : 0x66FFD54F);
          canvas.drawRoundRect(box, dp(3), dp(3), paint);
          if (cur) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            paint.setColor(0xFFE65100);
            canvas.drawRoundRect(box, dp(3), dp(3), paint);
          }
        }
      }
      for (PdfWorkspaceModel.Mark mark : override != null ? override : model.marks) {
        if (mark.page != ref.id) continue;
        // A moving mark is drawn once, transformed — not twice.
        if (drag != 0 && moved && sel.contains(mark)) continue;
        drawMark(canvas, mark, W, H);
      }
      if (drag != 0 && moved) {
        // Draw the moving set transformed, on top of everything still.
        for (PdfWorkspaceModel.Mark mark : sel) {
          drawMark(canvas, PdfInk.transform(mark, curDx, curDy, curS, pivX, pivY), W, H);
        }
      }
      if (capturing) {
        PdfWorkspaceModel.Mark mark = liveMark();
        if (mark != null) drawMark(canvas, mark, W, H);
      }
      reset();
      if (preview != null) {
        // The selection preview is blue and the underline preview red. The highlight preview uses
        // the highlighter colour with its alpha forced to 0x77.
        paint.setColor(selecting ? 0x554FA3EE : tool == 5 ? 0x55E53935 : (hlColor & 0xffffff) | 0x77000000);
        for (int i = 0; i + 3 < preview.length; i += 4) {
          canvas.drawRect(preview[i] * W, preview[i + 1] * H, preview[i + 2] * W, preview[i + 3] * H, paint);
        }
      }
      if (box != null) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(0xFFE53935);
        paint.setPathEffect(new DashPathEffect(new float[] { dp(6), dp(4) }, 0));
        // An underline drag with no text under it previews as a line; every other box previews as
        // a rectangle.
        if (tool == 5 && !selecting) {
          canvas.drawLine(box[0] * W, box[1] * H, box[2] * W, box[3] * H, paint);
        } else {
          canvas.drawRect(Math.min(box[0], box[2]) * W, Math.min(box[1], box[3]) * H, Math.max(box[0], box[2]) * W,
              Math.max(box[1], box[3]) * H, paint);
        }
        reset();
      }
      // Dashed lasso outline
      if (lasso != null && lasso.size() >= 4) {
        Path lp = new Path();
        lp.moveTo(lasso.get(0) * W, lasso.get(1) * H);
        for (int i = 2; i + 1 < lasso.size(); i += 2) lp.lineTo(lasso.get(i) * W, lasso.get(i + 1) * H);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(0xFF1A73E8);
        paint.setPathEffect(new DashPathEffect(new float[] { dp(6), dp(5) }, 0));
        canvas.drawPath(lp, paint);
        reset();
      }
      // Dashed box with a round handle at the bottom-right around the selection.
      if (!sel.isEmpty()) {
        float[] b = selBounds();
        // While dragging, the box follows the same scale about the pivot plus offset as the marks:
        // each corner maps to pivot + (corner - pivot) × curS + offset.
        if (drag != 0 && moved) {
          b = new float[] { pivX + (b[0] - pivX) * curS + curDx, pivY + (b[1] - pivY) * curS + curDy,
              pivX + (b[2] - pivX) * curS + curDx, pivY + (b[3] - pivY) * curS + curDy };
        }
        float pad = dp(6);
        RectF box = new RectF(b[0] * W - pad, b[1] * H - pad, b[2] * W + pad, b[3] * H + pad);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(0xFF1A73E8);
        paint.setPathEffect(new DashPathEffect(new float[] { dp(6), dp(4) }, 0));
        canvas.drawRect(box, paint);
        reset();
        paint.setColor(0xFFFFFFFF);
        // The handle sits on the padded box's corner. selectionTouch tests the same corner, offset
        // 6 dp, within 30 dp.
        canvas.drawCircle(box.right, box.bottom, dp(11), paint);
        paint.setColor(0xFF1A73E8);
        canvas.drawCircle(box.right, box.bottom, dp(8), paint); // handle, bottom-right
      }
      // Eraser radius ring while the eraser tool is in use.
      if (ex >= 0 && tool == 10 && mode == 1) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(0xAA555555);
        // The ring radius matches eraseAt's radius of eraserSize × 0.006 of page width, but is
        // never below 4 dp: size 4 on a 1000 px page gives 24 px.
        canvas.drawCircle(ex * W, ey * H, Math.max(dp(4), eraserSize * 0.006f * W), paint);
        reset();
      }
      canvas.restore();
    }                        // drag box for underline / highlight

        /**
         * Draws one mark into a page space of pw × ph and restores the shared paint afterwards.
         * The types drawn are 2 box highlight, 9 text highlight or underline, 3 text box, 6
         * sticky-note icon and 8 image; any other type is vector ink.
         */
        void drawMark(Canvas c, PdfWorkspaceModel.Mark mark, float pw, float ph) {
            Paint p = paint;
            reset();
            // dark-mode reading: lighten dark ink strokes and text so they stay readable
            if (tone == 1 && (PdfInk.isInk(mark) || mark.type == 3)) {
                int col = mark.color;
                // Only the drawn copy is recoloured; the model keeps the real colour. With lum's
                // weights black scores 0 and turns light, while a mid grey of 0x80 scores about
                // 0.5 and stays as it is.
                if (lum(col) < 0.30f) mark = mark.recolor(0xFFECECEC);
            }
            float[] r = mark.xy;
            switch (mark.type) {
                case 2:
                    p.setColor(mark.color);
                    // Alpha 102 of 255 is 40 % opacity, and it replaces the alpha of mark.color.
                    p.setAlpha(102);
                    c.drawRect(Math.min(r[0], r[2]) * pw, Math.min(r[1], r[3]) * ph,
                            Math.max(r[0], r[2]) * pw, Math.max(r[1], r[3]) * ph, p);
                    break;
                case 9:
                    // Brush 1 on type 9 is the underline form: one line under each text rectangle,
                    // at least 1.2 dp thick or 8 % of the line height.
                    if (mark.brush == 1) {
                        p.setColor(mark.color);
                        p.setStyle(Paint.Style.STROKE);
                        for (int i = 0; i + 3 < r.length; i += 4) {
                            float th = (r[i + 3] - r[i + 1]) * ph;
                            p.setStrokeWidth(Math.max(PdfWorkspace.this.dp(1.2f), th * 0.08f));
                            float y = r[i + 3] * ph - p.getStrokeWidth() / 2f;   // underneath the text
                            c.drawLine(r[i] * pw, y, r[i + 2] * pw, y, p);
                        }
                        break;
                    }
                    // highlight: a translucent multiply wash that keeps the text visible
                    p.setColor(mark.color);
                    // Outside night tone the wash multiplies with the page, which darkens only, so
                    // text under it stays visible. In night tone a lower plain alpha of 110 is
                    // used without multiply.
                    p.setAlpha(tone == 1 ? 110 : 150);
                    if (tone != 1) {
                        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                    }
                    for (int i = 0; i + 3 < r.length; i += 4) {
                        c.drawRect(r[i] * pw, r[i + 1] * ph, r[i + 2] * pw, r[i + 3] * ph, p);
                    }
                    break;
                case 3:
                    p.setColor(mark.color);
                    // A positive width is the font size as a fraction of page width, as tap stores
                    // it: 0.03 on a 1080 px page gives 32.4 px, drawn with its top at the stored
                    // y.
                    if (mark.width > 0) {
                        // text box with its own size, no clip
                        float ts = mark.width * pw;
                        p.setTextSize(ts);
                        c.drawText(mark.text != null ? mark.text : "", r[0] * pw, r[1] * ph + ts, p);
                        break;
                    }
                    // fixed metrics scaled from a 1400px-wide box
                    float ts = Math.min(pw - r[0] * pw, Math.max(80f, (r[2] - r[0]) * pw));
                    // For marks with no size, the text scales from a 1400 px reference box whose
                    // width is the mark's width. That width is at least 80 px and no wider than
                    // the rest of the page, and drawing is clipped to the box.
                    p.setTextSize(64f * ts / 1400f);
                    c.save();
                    c.clipRect(r[0] * pw, r[1] * ph, r[0] * pw + ts, r[1] * ph + 180f * ts / 1400f);
                    c.drawText(mark.text != null ? mark.text : "", r[0] * pw + 8f * ts / 1400f,
                            r[1] * ph + 92f * ts / 1400f, p);
                    c.restore();
                    break;
                case 6: {
                    // Notes draw at a fixed 26 dp whatever the zoom, anchored at the mark's
                    // top-left corner.
                    float sz = dp(26);
                    float x = r[0] * pw;
                    float y = r[1] * ph;
                    p.setColor(0xFFFFC857);
                    c.drawRoundRect(new RectF(x, y, x + sz, y + sz), dp(5), dp(5), p);
                    p.setColor(0xFF6D4C00);
                    p.setTypeface(PdfUi.iconFace(a));
                    p.setTextSize(dp(18));
                    p.setTextAlign(Paint.Align.CENTER);
                    c.drawText(PdfUi.glyph("sticky_note_2"), x + sz / 2f, y + sz * .76f, p);
                    p.setTextAlign(Paint.Align.LEFT);
                    break;
                }
                case 8: {
                    RectF dst = new RectF(Math.min(r[0], r[2]) * pw, Math.min(r[1], r[3]) * ph,
                            Math.max(r[0], r[2]) * pw, Math.max(r[1], r[3]) * ph);
                    Bitmap b = PdfInk.image(mark.text, this);
                    if (b != null && !b.isRecycled()) {
                        // When a tone filter is set on bmp, images are drawn with the plain paint,
                        // so photos and signatures keep their colours.
                        c.drawBitmap(b, null, dst,
                                bmp.getColorFilter() == null ? bmp : p);
                    } else {
                        // Grey placeholder when PdfInk.image returns null or a recycled bitmap.
                        p.setColor(0x22000000);
                        c.drawRect(dst, p);
                    }
                    break;
                }
                default:
                    // everything else is vector ink
                    PdfInk.drawInk(c, mark, pw, ph, p);
                    break;
            }
            reset();
        }

        /** The in-progress shape / free stroke as a mark; null until there is geometry or on failure. */
        PdfWorkspaceModel.Mark liveMark() {
            try {
                float[] xy;
                if (snapped != null) {
                    xy = snapped;
                } else {
                    if (pts.size() < 2) return null;
                    xy = toArr(pts);
                    // A single point becomes a segment 0.0005 wide, so a dot still draws and is
                    // saved as a stroke.
                    if (xy.length == 2) {
                        xy = new float[]{xy[0], xy[1], Math.min(1f, xy[0] + 0.0005f), xy[1]};
                    }
                }
                if (xy.length > 4000) xy = thin(xy);
                // a snapped shape is drawn flat; free stylus strokes keep their per-point pressure
                float[] pres = snapped == null && useP ? toArr(prs) : null;
                // Ink marks are type 7. A snapped shape records its shape name in the text field
                // as "shape:" plus the name.
                PdfWorkspaceModel.Mark m = new PdfWorkspaceModel.Mark(ref.id, 7, color,
                        xy, snapped != null ? "shape:" + snapName : null,
                        widthStep[brush] * 0.0012f, brush, pres);
                return m;
            } catch (Throwable t) {
                return null;
            }
        }

        float[] toArr(List<Float> src) {
            float[] o = new float[src.size()];
            for (int i = 0; i < o.length; i++) o[i] = src.get(i);
            return o;
        }

        /** Resample a long stroke down to 1999 points, keeping the first and last pen position. */
        float[] thin(float[] src) {
            int n = src.length / 2;
            float[] o = new float[3998];
            for (int i = 0; i < o.length / 2; i++) {
                // k spreads evenly over the source. With 3000 source points, i = 0 maps to 0 and i
                // = 1998 to round(1998 × 2999 / 1998) = 2999, the last point.
                int k = Math.round(i * (n - 1f) / (o.length / 2 - 1f));
                o[i * 2] = src[k * 2];
                o[i * 2 + 1] = src[k * 2 + 1];
            }
            return o;
        }

        /**
         * Perceived brightness in 0..1 using the Rec. 601 luma weights; the alpha byte is ignored.
         */
        float lum(int argb) {
            return (((argb >> 16) & 0xFF) * 0.299f + ((argb >> 8) & 0xFF) * 0.587f + (argb & 0xFF) * 0.114f) / 255f;
        }

        /**
         * Converts pixels to a page fraction clamped to 0..1. The width or height is taken as at
         * least 1 to avoid dividing by zero before layout.
         */
        float nx(float px) { return Math.max(0f, Math.min(1f, px / Math.max(1, getWidth()))); }
        float ny(float py) { return Math.max(0f, Math.min(1f, py / Math.max(1, getHeight()))); }

        /**
         * Routes touches by mode and tool. Nothing is handled while busy or before the first
         * bitmap. In read mode only text selection uses the canvas, and on rotated pages touches
         * are swallowed with a toast instead of marking.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            if (busy || bitmap == null || ref == null) return false;
            int act = e.getActionMasked();

            if (mode == 0) {
                if (!selecting) return false;
                if (ref.rotation != 0) {
                    if (act == MotionEvent.ACTION_DOWN) toast("Rotate this page back to normal first");
                    return true;          // don't let it pan the read-mode viewer under a rotated bitmap
                }
                return textFlow(e, true);
            }
            if (mode != 1) return false;

            if (ref.rotation != 0) {
                if (act == MotionEvent.ACTION_DOWN) toast("Rotate this page back to normal before marking it");
                return true;
            }

            // stylus-only mode: a finger on these tools is not handled here
            boolean pen = e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS
                    || e.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER;
            if (act == MotionEvent.ACTION_DOWN && penOnly && !pen && sel.isEmpty()
                    && (tool == 7 || tool == 10 || tool == 11)) return false;
            // Placement and lasso take every event, even a second finger's, because the selection
            // pinch detector needs them.
            if (tool == 12 || tool == 11) {
                return selectionTouch(e);
            }
            if (act == MotionEvent.ACTION_POINTER_DOWN) {   // second finger → stop drawing
                cancelLive();
                return true;
            }
            switch (tool) {
                case 7:
                    // A stylus's eraser end erases even while a pen tool is chosen.
                    if (e.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) return eraser(e);
                    return ink(e, pen);
                case 3:
                case 6:
                    return tap(e);
                case 10:
                    return eraser(e);
                case 2:
                case 5:
                    return textFlow(e, false);
            }
            return false;
        }

        /**
         * Drops every gesture in progress without touching the model: stroke, snap timer,
         * previews, eraser working copy, lasso and drag.
         */
        void cancelLive() {
            removeCallbacks(snap);   // no snap may fire on state we're throwing away
            capturing = false;
            pts.clear(); prs.clear(); snapped = null; preview = null; box = null;
            g0 = g1 = -1;
            if (override != null) override = null;
            ex = -1;
            lasso = null;
            drag = 0; moved = false;
            invalidate();
        }

        /**
         * Collects a stroke while down and commits it as one mark on release.
         * requestDisallowInterceptTouchEvent keeps the scrollers from taking the stroke, and the
         * UP or CANCEL path hands control back to them.
         */
        boolean ink(MotionEvent e, boolean pen) {
            int act = e.getActionMasked();
            float px = e.getX(), py = e.getY();
            switch (act) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    capturing = true;
                    pts.clear(); prs.clear(); snapped = null;
                    // per-point pressure only for a stylus on the first two brushes
                    useP = pen && (brush == 0 || brush == 1);
                    lastP = e.getPressure();
                    add(px, py, lastP);
                    holdX = px; holdY = py;
                    if (shapeSnap) { removeCallbacks(snap); postDelayed(snap, 650); }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Once the stroke has snapped into a shape, further movement is ignored until
                    // release.
                    if (capturing && snapped == null) {
                        // Historical samples batched into one MOVE are added first, so fast
                        // strokes keep their detail.
                        for (int i = 0; i < e.getHistorySize(); i++) {
                            add(e.getHistoricalX(i), e.getHistoricalY(i), e.getHistoricalPressure(i));
                        }
                        add(px, py, e.getPressure());
                        if (Math.abs(px - holdX) > dp(6) || Math.abs(py - holdY) > dp(6)) {
                            holdX = px; holdY = py;
                            if (shapeSnap) { removeCallbacks(snap); postDelayed(snap, 600); }
                        }
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP: {
                    removeCallbacks(snap);
                    if (capturing) {
                        capturing = false;
                        PdfWorkspaceModel.Mark mark = liveMark();
                        pts.clear(); prs.clear(); snapped = null;
                        if (mark != null) {
                            try {
                                model.add(mark);
                                afterModelChange(false);
                            } catch (Exception oom) {
                                toast("Couldn't do that on this PDF.");
                            }
                        }
                    }
                    getParent().requestDisallowInterceptTouchEvent(false);
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    cancelLive();
                    return true;
            }
            return true;
        }

        /**
         * Drops a point closer than about 1.2 px to the previous one (squared distance under 1.4)
         * and stops at 3998 floats. Pressure is smoothed: from 0.5, a raw 1.0 gives 0.5 × 0.55 +
         * 1.0 × 0.45 = 0.725.
         */
        void add(float px, float py, float pressure) {
            float nx = nx(px);
            float ny = ny(py);
            int n = pts.size();
            if (n >= 2) {
                float dx = (nx - pts.get(n - 2)) * getWidth();
                float dy = (ny - pts.get(n - 1)) * getHeight();
                if (dx * dx + dy * dy < 1.4f) return;
            }
            // cap the stroke at 1999 points
            if (n >= 3998) return;
            pts.add(nx);
            pts.add(ny);
            // smooth the reported pressure (the raw value jitters)
            lastP = lastP * 0.55f + Math.max(0f, Math.min(1f, pressure)) * 0.45f;
            prs.add(lastP);
        }

        /** Erases under the pointer: whole marks or just the touched area, depending on eraserMode;
         *  the result is applied once when the stroke ends. */
        boolean eraser(MotionEvent e) {
            int act = e.getActionMasked();
            if (act == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);
                override = new ArrayList<>(model.marks);   // one apply per stroke, not per sample
                erased = false;
            }
            // With no working copy the DOWN was missed or a CANCEL cleared it, so the rest of the
            // stroke is ignored.
            if (override == null) return true;
            if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE) {
                for (int i = 0; i < e.getHistorySize(); i++) {
                    eraseAt(nx(e.getHistoricalX(i)), ny(e.getHistoricalY(i)));
                }
                eraseAt(nx(e.getX()), ny(e.getY()));
                invalidate();
                return true;
            }
            if (act == MotionEvent.ACTION_UP) {
                if (erased) {
                    model.setMarks(override);
                    override = null;
                    afterModelChange(false);
                }
                override = null;
                ex = -1;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            }
            if (act == MotionEvent.ACTION_CANCEL) cancelLive(); // CANCEL must not save half an erase
            return true;
        }

        /**
         * The radius is a fraction of page width, and the page's height-to-width ratio pHW is
         * passed along with it. Stroke mode walks the working copy from the end, so each removal
         * does not shift the indices still to visit.
         */
        void eraseAt(float px, float py) {
            ex = px;
            ey = py;
            float r = Math.max(0.004f, eraserSize * 0.006f);   // touch radius (normalized width)
            float pHW = (float) paperH() / Math.max(1, paperW());
            if (eraserMode == 0) {
                for (int i = override.size() - 1; i >= 0; i--) {
                    PdfWorkspaceModel.Mark mk = override.get(i);
                    if (mk.page == ref.id && PdfInk.hit(mk, px, py, r, pHW)) {
                        override.remove(i);
                        erased = true;
                    }
                }
            } else if (PdfInk.eraseArea(override, ref.id, px, py, r, pHW)) {
                erased = true;
            }
        }

        /**
         * Distance is zero inside a glyph box and grows outward. Vertical distance counts 2.5
         * times in the squared sum, so a pointer between lines prefers its own line: 10 px left of
         * one glyph scores 100, while 10 px above another scores 250. Newline glyphs are skipped,
         * and -1 is returned when the best is farther than pad.
         */
        int nearest(List<PdfTextCore.Glyph> g, float x, float y, float pad) {
            // pixel distance from the pointer to each glyph box
            float gw = getWidth(), gh = getHeight();
            float best = Float.MAX_VALUE;
            int bi = -1;
            for (int i = 0; i < g.size(); i++) {
                PdfTextCore.Glyph h = g.get(i);
                if (h.text.equals("\n")) continue;
                float dx = Math.max(0, Math.max(h.x * gw - x * gw, x * gw - (h.x + h.w) * gw));
                float dy = Math.max(0, Math.max(h.y * gh - y * gh, y * gh - (h.y + h.h) * gh));
                float d = dx * dx + dy * dy * 2.5f;    // rows beat neighbours in x
                if (d < best) { best = d; bi = i; }
            }
            return bi >= 0 && Math.sqrt(best) <= pad ? bi : -1;
        }

        /**
         * Drives text markup and copy selection. A press within 36 dp of a glyph starts a glyph
         * range that then follows the finger anywhere on the page; otherwise, outside copy-only
         * mode, a free box is dragged. On release the range becomes a type 9 mark, with brush 1
         * for underline, or in copy mode a popup offering Copy or Highlight.
         */
        boolean textFlow(MotionEvent e, boolean copyOnly) {
            int act = e.getActionMasked();
            float nx = nx(e.getX()), ny = ny(e.getY());
            List<PdfTextCore.Glyph> g = glyphs();

            if (act == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);
                preview = null;
                box = null;
                g1 = -1;
                g0 = -1;
                if (g != null && !g.isEmpty()) {
                    g0 = nearest(g, nx, ny, dp(36));
                }
                if (g0 >= 0) {
                    g1 = g0;
                    preview = PdfTextCore.rects(g, g0, g1);
                } else if (!copyOnly || (g != null && g.isEmpty())) {
                    box = new float[]{nx, ny, nx, ny};
                } // else: no glyph near the pointer while only copying — nothing to select
                invalidate();
                return true;
            }
            if (act == MotionEvent.ACTION_MOVE) {
                if (g0 >= 0 && g != null) {
                    int g1New = nearest(g, nx, ny, Float.MAX_VALUE);
                    if (g1New >= 0) {
                        g1 = g1New;
                        preview = PdfTextCore.rects(g, Math.min(g0, g1), Math.max(g0, g1));
                    }
                } else if (box != null) {
                    box[2] = nx;
                    box[3] = ny;
                }
                invalidate();
                return true;
            }
            if (act == MotionEvent.ACTION_UP) {
                getParent().requestDisallowInterceptTouchEvent(false);
                if (g0 >= 0 && g != null && preview != null && preview.length >= 4) {
                    int i0 = Math.min(g0, g1);
                    int i1 = Math.max(g0, g1);
                    float[] xy = preview;
                    if (copyOnly) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = i0; i <= i1 && i < g.size(); i++) sb.append(g.get(i).text);
                        String text = sb.toString().trim();
                        if (!text.isEmpty()) {
                            PlainPopupCard.present(a, a.ab(), "Selected text", text)
                                    .setPositiveButton(UiText.t("Copy"), (dialog, which) -> copy(text))
                                    .setNeutralButton(UiText.t("Highlight"), (dialog, which) -> {
                                        try {
                                            // The highlight's text is capped at 500 characters.
                                            model.add(new PdfWorkspaceModel.Mark(ref.id, 9, hlColor, xy,
                                                    text.length() > 500 ? text.substring(0, 500) : text, 0f, 0, null));
                                            afterModelChange(false);
                                        } catch (Exception oom) {
                                            toast("Couldn't do that on this PDF.");
                                        }
                                    })
                                    .setNegativeButton(UiText.t("Close"), null)
                                    .show();
                        }
                    } else {
                        try {
                            model.add(new PdfWorkspaceModel.Mark(ref.id, 9,
                                    tool == 5 ? color : hlColor, xy, null, 0f, tool == 5 ? 1 : 0, null));
                            afterModelChange(false);
                        } catch (Exception oom) {
                            toast("Couldn't do that on this PDF.");
                        }
                    }
                } else if (box != null && !copyOnly) {
                    // Box fallback for pages without text. An underline needs to span more than 1
                    // % of page width, and a highlight also more than 0.4 % of its height; smaller
                    // drags add nothing.
                    float ab = Math.abs(box[2] - box[0]);
                    float ah = Math.abs(box[3] - box[1]);
                    try {
                        if (tool == 5) {
                            if (ab > .01f) {
                                model.add(new PdfWorkspaceModel.Mark(ref.id, 5, color,
                                        new float[]{box[0], box[1], box[2], box[3]}, null, 0.002f, 0, null));
                                afterModelChange(false);
                            }
                        } else if (ab > .01f && ah > .004f) {
                            model.add(new PdfWorkspaceModel.Mark(ref.id, 2, hlColor, new float[]{box[0], box[1], box[2], box[3]}, null));
                            afterModelChange(false);
                        }
                    } catch (Exception oom) {
                        toast("Couldn't do that on this PDF.");
                    }
                }
                preview = null;
                box = null;
                g1 = -1;
                g0 = -1;
                invalidate();
                return true;
            }
            if (act == MotionEvent.ACTION_CANCEL) cancelLive();
            return true;
        }

        /** A tap places a text box (single line) or, with tool 6, a sticky note (several lines). */
        boolean tap(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX(); downY = e.getY();
                    return true;
                case MotionEvent.ACTION_UP: {
                    // A press that moved more than 12 dp in either direction adds nothing.
                    if (Math.abs(e.getX() - downX) > dp(12) || Math.abs(e.getY() - downY) > dp(12))
                        return true;
                    final float nx = nx(e.getX()), ny = ny(e.getY());
                    boolean note = tool == 6;
                    final int pg = ref.id;
                    // Notes take up to 500 characters over several lines, text boxes 120 on one
                    // line.
                    final EditText in = PdfUi.field(a, note ? "Note" : "Text", null);
                    in.setSingleLine(!note);
                    if (note) { in.setMinLines(3); in.setGravity(Gravity.TOP); }
                    in.setFilters(new InputFilter[]{new InputFilter.LengthFilter(note ? 500 : 120)});
                    LinearLayout box = new LinearLayout(a);
                    box.setPadding(dp(20), dp(8), dp(20), 0);
                    box.addView(in, new LinearLayout.LayoutParams(-1, -2));
                    AlertDialog d = a.ab().setTitle(UiText.t(note ? "Sticky note" : "Text box"))
                            .setView(box)
                            .setPositiveButton(UiText.t("Add"), (x, w) -> {
                                final String txt = in.getText().toString().trim();
                                if (txt.isEmpty()) return;
                                try {
                                    if (note) {
                                        model.add(new PdfWorkspaceModel.Mark(pg, 6,
                                                0xFFFFC857, new float[]{nx, ny,
                                                    Math.min(1f, nx + 0.04f), Math.min(1f, ny + 0.03f)}, txt));
                                    } else {
                                        // textSize is clamped to 0..2 before indexing the size
                                        // table.
                                        int sz = Math.max(0, Math.min(2, textSize));
                                        float fs = new float[]{0.022f, 0.03f, 0.042f}[sz];
                                        // Keep the first line of text on the page.
                                        float h = Math.min(ny, 1f - (paperW() * fs / Math.max(1, paperH())));
                                        // Example: on a 1000×1414 page at size M (0.03), one line
                                        // is 30 px, or 0.0212 of the height, so a tap at y 0.99 is
                                        // moved up to 0.9788.
                                        model.add(new PdfWorkspaceModel.Mark(pg, 3,
                                                color, new float[]{nx, h,
                                                    Math.min(1f, nx + 0.50f), Math.min(1f, ny + 0.05f)}, txt, fs, 0, null));
                                    }
                                    afterModelChange(false);
                                } catch (Exception ex) { toast("Couldn't do that on this PDF."); }
                            })
                            .setNegativeButton(UiText.t("Cancel"), null)
                            .create();
                    d.show();
                    // Open the keyboard.
                    in.requestFocus();
                    try { d.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); } catch (Throwable ig) {}
                    return true;
                }
            }
            return true;
        }

        /** Moves, scales or lasso-selects marks while a selection tool is active. */
        boolean selectionTouch(MotionEvent e) {
            // The pinch detector sees every event first. Once it begins, drag is 3 and the rest of
            // the gesture only redraws until release or cancel commits.
            selPinch.onTouchEvent(e);
            int a = e.getActionMasked();
            float nx = nx(e.getX()), ny = ny(e.getY());

            if (drag == 3) {
                if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) commitDrag();
                else invalidate();
                return true;
            }
            switch (a) {
                case MotionEvent.ACTION_DOWN: {
                    // Claim the stream so the parent doesn't scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    moved = false; downX = nx; downY = ny; curS = 1f; curDx = curDy = 0f;
                    drag = 0;
                    if (!sel.isEmpty()) {
                        float[] b = selBounds();
                        dragB = b;
                        float W = getWidth(), H = getHeight();
                        float hx = b[2] * W + dp(6), hy = b[3] * H + dp(6);
                        // The corner handle is tested first, within 30 dp of the padded
                        // bottom-right corner. A resize pivots on the selection's top-left and
                        // scales by the finger's distance from it over the starting diagonal.
                        if (Math.hypot(e.getX() - hx, e.getY() - hy) < dp(30)) {
                            drag = 2; pivX = b[0]; pivY = b[1];
                            startDist = (float) Math.hypot((b[2] - b[0]) * W, (b[3] - b[1]) * H);
                            return true;
                        }
                        // Otherwise a press inside the bounds, widened by 16 dp on each side,
                        // starts a move.
                        if (nx >= b[0] - dp(16) / W && nx <= b[2] + dp(16) / W
                                && ny >= b[1] - dp(16) / H && ny <= b[3] + dp(16) / H) {
                            drag = 1; pivX = b[0]; pivY = b[1];
                            return true;
                        }
                        // With tool 12 a press outside the selection clears it on release.
                        if (tool == 12) { drag = -1; return true; }
                        // Outside the selection: drop it and start again from scratch.
                        sel.clear(); showPanel();
                    }
                    if (tool == 11) {
                        lasso = new ArrayList<>();
                        lasso.add(nx); lasso.add(ny);
                    }
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (drag == 1) {
                        curDx = nx - downX; curDy = ny - downY;
                        if (Math.abs(curDx) * getWidth() > dp(3) || Math.abs(curDy) * getHeight() > dp(3)) moved = true;
                    } else if (drag == 2) {
                        float W = getWidth(), H = getHeight();
                        float d = (float) Math.hypot(e.getX() - pivX * W, e.getY() - pivY * H);
                        // Example: a 300 px starting diagonal with the finger now 450 px from the
                        // pivot gives a scale of 1.5.
                        curS = Math.max(0.15f, Math.min(6f, startDist > 0 ? d / startDist : 1f));
                        moved = true;
                    } else if (lasso != null && lasso.size() < 1998) {
                        // The lasso keeps at most 999 points.
                        lasso.add(nx); lasso.add(ny);
                    }
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (drag == 1 || drag == 2) { commitDrag(); return true; }
                    if (drag == -1) {
                        drag = 0;
                        clearSelection();
                        return true;
                    }
                    if (lasso != null) {
                        float[] poly = toArr(lasso);
                        lasso = null;
                        // A loop needs at least three points (six floats) to enclose anything.
                        // Marks on this page inside it join the selection.
                        if (poly.length >= 6) {
                            for (PdfWorkspaceModel.Mark m : model.marks) {
                                if (m.page == ref.id && PdfInk.lassoed(m, poly)) sel.add(m);
                            }
                        }
                        if (sel.isEmpty()) say("Nothing inside the loop");
                        showPanel();
                    }
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    drag = 0; moved = false; lasso = null;
                    invalidate();
                    return true;
            }
            return true;
        }

        /**
         * Writes the live transform to the model only if the selection really moved, then selects
         * the new mark objects so the selection refers to marks now in the model. The live
         * transform is reset either way. The local mode holds the drag state being ended.
         */
        void commitDrag() {
            int mode = drag; drag = 0;
            if (moved && mode > 0) {
                ArrayList<PdfWorkspaceModel.Mark> moved = new ArrayList<>();
                model.setMarks(transformed(curDx, curDy, curS, pivX, pivY, moved));
                sel.clear();          // select the transformed marks
                sel.addAll(moved);
                afterModelChange(false);
            }
            moved = false; curDx = curDy = 0; curS = 1f;
            invalidate();
        }};;

    /**
     * Swatch that previews the current brush's colour, alpha and width at the page view's current
     * scale.
     */
    final class InkPreview extends View {
        InkPreview() { super(a); }
        @Override protected void onDraw(Canvas c) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A white brush drawn on a white ground shows nothing, so it previews in light grey.
            p.setColor(color == 0xFFFFFFFF ? 0xFFDDDDDD : color);
            p.setAlpha(Math.round(PdfInk.alpha(brush) * 255));
            // Preview width follows the current weight step and brush.
            float w = Math.max(2f, Math.min(getWidth() * 0.8f,
                widthStep[brush] * 0.0012f * pageView.getWidth() * PdfInk.widthFactor(brush)));
            // Flat-cap brushes preview as a square, round ones as a dot.
            if (PdfInk.flatCap(brush)) {
                c.drawRect(getWidth() / 2f - w / 2, getHeight() / 2f - w / 2,
                    getWidth() / 2f + w / 2, getHeight() / 2f + w / 2, p);
            } else c.drawCircle(getWidth() / 2f, getHeight() / 2f, w / 2, p);
        }}

    /**
     * Grid adapter over the model's page list. Item ids are page ids, so they survive moves. Each
     * cell shows a thumbnail, a tick when selected, a bookmark tab, and the position with the
     * count of marks on that page.
     */
    final class PagesAdapter extends BaseAdapter {
        public int getCount() { return model.pages.size(); }
        public Object getItem(int i) { return model.pages.get(i); }
        public long getItemId(int i) { return model.pages.get(i).id; }
        /**
         * A new cell is built on every call, and thumbnail() fetches the image through the cache.
         */
        public View getView(int i, View cv, ViewGroup p) {
            final PdfWorkspaceModel.PageRef pr = model.pages.get(i);
            LinearLayout cell = new LinearLayout(a);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            final boolean sel = selected.contains(pr.id);
            FrameLayout frame = new FrameLayout(a);
            frame.setBackground(PdfUi.round(0xFFFFFFFF, dp(10),
                sel ? PdfUi.accent(a) : PdfUi.line(a), sel ? dp(2) : Math.max(1, dp(1))));
            frame.setPadding(dp(3), dp(3), dp(3), dp(3));
            ImageView iv = new ImageView(a);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frame.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            if (sel) {
                TextView tick = PdfUi.icon(a, "check", 16, 0xFFFFFFFF);
                tick.setBackground(PdfUi.round(PdfUi.accent(a), dp(12), 0, 0));
                FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(dp(24), dp(24),
                    Gravity.RIGHT | Gravity.TOP);
                bp.topMargin = dp(4); bp.rightMargin = dp(4);
                frame.addView(tick, bp);
            }
            if (bookmarks.contains(pr.id)) {
                TextView tab = PdfUi.icon(a, "bookmark", 16, PdfUi.accent(a));
                FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(dp(22), dp(22),
                    Gravity.LEFT | Gravity.TOP);
                tp.topMargin = dp(2); tp.leftMargin = dp(2);
                frame.addView(tab, tp);
            }
            cell.addView(frame, new LinearLayout.LayoutParams(-1, dp(150)));
            int annCount = model.marksOn(pr.id);
            TextView cap = PdfUi.label(a,
                (i + 1) + (annCount > 0 ? "  ·  " + annCount + UiText.t(" edits") : ""),
                12, i == current ? PdfUi.accent(a) : PdfUi.sub(a), i == current);
            cap.setGravity(Gravity.CENTER);
            cap.setPadding(0, dp(4), 0, 0);
            cell.addView(cap);
            thumbnail(iv, pr);
            // While any page is selected a tap toggles selection; otherwise it opens the page in
            // read mode.
            cell.setOnClickListener(v -> {
                if (busy) return;
                if (!selected.isEmpty()) {
                    if (!selected.add(pr.id)) selected.remove(pr.id);
                    notifyDataSetChanged(); showPanel();
                } else { toRead(); setPage(i, true); }
            });
            // A long press always toggles the page, which is the only way selection starts.
            cell.setOnLongClickListener(v -> {
                RabexHaptics.tick(v);
                if (busy) return true;
                if (!selected.add(pr.id)) selected.remove(pr.id);
                notifyDataSetChanged(); showPanel();
                return true;
            });
            return cell;
        }}}
