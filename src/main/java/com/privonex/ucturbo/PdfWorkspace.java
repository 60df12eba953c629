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

final class PdfWorkspace {
    static final int MODE_READ = 0;
    static final int MODE_MARK = 1;
    static final int MODE_PAGES = 2;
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
     * Colours are ARGB stored as signed ints; the ink colour starts at the first entry.
     */
    static final int[] PALETTE = {
            -15658735, -15056984, -1754827, -14774722,
            -414976, -7461718, -16742021, -1};
    static final int[] HL_COLORS = {
            -10929, -7609461, -8268550, -481854};

    final MainActivity a;
    final File original;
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
     * Six slots, one per toolbar cell built in the constructor loop.
     */
    final TextView[] toolButtons = new TextView[6];
    final TextView[] toolLabels = new TextView[6];
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
    final ArrayList<File> temporary = new ArrayList<>();
    final HashMap<String, PdfRenderer> renderers = new HashMap<>();
    final Set<Integer> selected = new HashSet<>();
    final Set<Integer> bookmarks = new HashSet<>();
    /**
     * The budget is in bytes because sizeOf returns each bitmap's allocation size; 12 * 1024 *
     * 1024 = 12582912 bytes holds about 26 ARGB_8888 thumbnails of 300x400 (480000 bytes each).
     */
    final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Unlike the thumbnails, this cache counts entries: at most 12 glyph lists are kept.
     */
    final LruCache<String, List<PdfTextCore.Glyph>> glyphCache = new LruCache<>(12);

    PdfWorkspaceModel model;
    int savedVersion;
    int mode;
    int current;
    int tone;
    int tool = TOOL_INK;
    int brush = 0;
    int color = PALETTE[0];
    int hlColor = HL_COLORS[0];
    int textSize = 1;
    int eraserMode = 1;
    int eraserSize = 4;
    String bookmarkKey;
    GridView grid;
    boolean selecting;
    boolean penOnly;
    boolean busy;
    boolean closed;
    int searchGen;
    final int[] widthStep = {3, 2, 8, 18};
    boolean shapeSnap = true;
    TextView undoBtn;
    TextView redoBtn;
    float zoom = 1f;

    boolean placeIsSign;
    int insertAt = -1;
    boolean searching;
    final ArrayList<Hit> hits = new ArrayList<>();
    int hitIndex = -1;
    String query = "";
    final ArrayList<PdfWorkspaceModel.Mark> sel = new ArrayList<>();
    boolean pendingHitScroll;
    static final int MERGE = 7750;
    static PdfWorkspace pendingMerge;
    int placeReturnMode = MODE_READ;
    int placeReturnTool = TOOL_INK;

    final Runnable hideHint = this::fadeHint;
    /**
     * Skipped once closed or when there is no page yet; pending is set to the same ref before
     * render is called.
     */
    final Runnable rerender = () -> {
        if (!closed && pageView.ref != null) {
            pageView.pending = pageView.ref;
            render(pageView.ref, false);
        }
    };
    final Tools7 owner;

    PdfWorkspace(Tools7 owner, File original, String displayName) throws Exception {
        this.owner = owner;
        a = owner.a;
        this.original = original;
        name = displayName == null ? "Document.pdf" : displayName;
        // && binds tighter than ||, so this reads privateWorldActive || (tabs not empty && current
        // tab incognito); a.tab() is reached only when the tab list is non-empty.
        privateSource = a.privateWorldActive || !a.tabs.isEmpty()
                && a.tab().incognito;
        // The source file is tracked with the temporary files from the start.
        temporary.add(original);
        PDFBoxResourceLoader.init(a);
        Pdf450Ws.precheck(a, original);
        PdfRenderer probe = Pdf450Ws.renderer(original);
        renderers.put(original.getPath(), probe);
        // Outside 1..2000 pages the renderer is closed and the file deleted before throwing, so
        // open() only sees the exception.
        if (probe.getPageCount() < 1 || probe.getPageCount() > 2000) {
            probe.close();
            original.delete();
            throw new IOException("2000 page limit");
        }
        model = new PdfWorkspaceModel(original.getPath(), probe.getPageCount());
        // Baseline for dirty(); setting it again is what marks the document as saved.
        savedVersion = model.version;
        tone = PdfReaderExtras.tone(a);
        SharedPreferences marks = a.getSharedPreferences("rabex_pdf", 0);
        shapeSnap = marks.getBoolean("pdf_ink_shapes", true);
        penOnly = marks.getBoolean("pdf_ink_pen_only", false);
        // Four stored widths under pdf_ink_w0..pdf_ink_w3; any missing key keeps the default from
        // widthStep.
        for (int i = 0; i < 4; i++) {
            widthStep[i] = marks.getInt("pdf_ink_w" + i, widthStep[i]);
        }
        color = marks.getInt("pdf_ink_color", color);

        dialog = a.regAlert(new Dialog(a,
                android.R.style.Theme_Material_NoActionBar_Fullscreen));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(0);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The theme is fullscreen, but clearing FLAG_FULLSCREEN brings the status bar back;
            // the layout flags still draw under it, which is why insetTop pads the header.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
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
        TextView[] titleRef = new TextView[1];
        View heroHeader = PdfUi.hero(a, name,
                this::requestClose, this::menu, titleRef);
        title = titleRef[0];
        int insetTop = PdfUi.statusBar(a);
        // Header height is the status bar inset plus 72dp, e.g. 24dp + 72dp = 96dp.
        heroHeader.setLayoutParams(new LinearLayout.LayoutParams(
                -1, insetTop + dp(72)));
        // 100dp on each side keeps the centred title clear of the header buttons.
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
        // Zero height with weight 1 gives the content whatever is left between the header and the
        // toolbar.
        column.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        readLayer = new FrameLayout(a);
        readLayer.setBackgroundColor(PdfReaderExtras.paperBg(a, tone));
        content.addView(readLayer, new FrameLayout.LayoutParams(-1, -1));

        hScroll = new PdfPinchScroll();
        vScroll = new PdfVerticalScroll();
        pageView = new PageCanvas();
        vScroll.setClipToPadding(false);
        // clipToPadding false with 150dp bottom padding lets the page end scroll above the area
        // where the tool panel sits.
        vScroll.setPadding(0, dp(10), 0, dp(150));
        // Width comes from screenW(), the display width at this point, since content has not been
        // laid out yet.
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
        // Every editor action, not only IME_ACTION_SEARCH, runs the search and is consumed.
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
            // Taps are ignored while busy or after close, so a tool can't change mid-operation.
            cell.setOnClickListener(v -> { if (!busy && !closed) toolbarTap(slot); });
            toolbar.addView(cell, new LinearLayout.LayoutParams(0, dp(64), 1));
        }
        column.addView(PdfUi.divider(a));
        column.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(64)));

        dialog.setContentView(root);
        // Both the down and up events of Back are consumed, but back() runs only on up, so one
        // press acts once.
        Fix439e.keys(dialog, (d, key, ev) -> {
            if (key != KeyEvent.KEYCODE_BACK) return false;
            if (ev.getAction() == KeyEvent.ACTION_UP) back();
            return true;
        });
        // Every way of dismissing the dialog runs close(), not only the header's close action.
        dialog.setOnDismissListener(d -> close());
        owner.pdfDialogs.add(dialog);
        // Starts transparent and 18dp low, then the animation below fades and slides it into
        // place.
        root.setAlpha(0f);
        root.setTranslationY(dp(18));
        dialog.show();
        root.animate().alpha(1f).translationY(0f)
                .setDuration(PdfUi.fadeMs(a, 220L))
                .setInterpolator(new DecelerateInterpolator()).start();
        setPage(0, false);
        refreshChrome();
        loadBookmarks();
    }

    /**
     * Any Throwable from construction, including the page-limit IOException, becomes a toast; no
     * workspace is returned.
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
     * Before layout the content width is 0, so the display width is used; this is the case when
     * the page view is sized in the constructor.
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
     * Removing the pending hide first restarts the 2600 ms timer, so a newer message isn't faded
     * by an older one's timer.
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
     * Clamps current into 0..size-1, e.g. current 7 with 5 pages gives index 4.
     */
    PdfWorkspaceModel.PageRef ref() {
        return model.pages.get(Math.max(0, Math.min(model.pages.size() - 1, current)));
    }

    /**
     * Unsaved only when the version moved since the last save and the model is not back to
     * pristine; edits that return it to pristine do not count.
     */
    boolean dirty() {
        return model.version != savedVersion && !model.pristine();
    }

    void refreshChrome() {
        if (closed) return;
        // Clamped before the pill text and bookmark state are built from it, so a page removal
        // can't leave "6 / 5".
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
        for (int index = 0; index < 6; index++) {
            // Night (slot 4) stays lit whenever a tone is set, whatever the mode.
            boolean active = index == lit || (index == 4 && tone != 0);
            toolButtons[index].setTextColor(active
                    ? PdfUi.accent(a) : PdfUi.sub(a));
            toolButtons[index].setBackground(active
                    ? PdfUi.round(PdfUi.soft(a), dp(15), 0, 0) : null);
            toolLabels[index].setTextColor(active
                    ? PdfUi.accent(a) : PdfUi.sub(a));
        }
        // Tone 2 shows as Sepia; every other tone uses the Night icon and label.
        toolButtons[4].setText(UiText.t(PdfUi.glyph(
                tone == 2 ? "menu_book" : "dark_mode")));
        toolLabels[4].setText(UiText.t(tone == 2 ? "Sepia" : "Night"));
    }

    final class PdfVerticalScroll extends ScrollView {
        PdfVerticalScroll() {
            super(a);
            setVerticalScrollBarEnabled(true);
        }

        /**
         * While text is being selected the scroll never steals the gesture. In mark mode it only
         * scrolls for a finger when pen-only is on, nothing is selected and the tool is ink,
         * eraser or lasso; every other mark-mode touch goes to the page.
         */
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
        final int pageId;
        final float[] rects;
        Hit(int pageId, float[] rects) {
            this.pageId = pageId;
            this.rects = rects;
        }
    }
}
