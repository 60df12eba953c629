/*
 * Runs a PDF workspace with three modes (reading, marking, pages) from one toolbar, and builds the
 * context panel shown above it while marking or viewing pages. toolbarTap sends each button to
 * enterMark, toRead, showPages or the tone cycle, and tapping the button of the tool already in
 * use goes back to reading. buildPanel reads the shared state (mode, tool, brush, colours, widths,
 * sel) and builds a new view tree each time. Every option click changes a field and then calls
 * showPanel, which slides a hidden panel in or swaps the content of a visible one. hidePanel fades
 * the panel out and drops the undo/redo button references that updateHistory checks for null.
 * Switching between reading and pages cross-fades the two layers.
 */
package com.privonex.ucturbo;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/**
 * One file, three modes, one toolbar:
 *
 *  READ   — paper colours (day / night / sepia, toned for this screen only).
 *  WRITE  — marking happens on the page itself, with a context panel above
 *           the toolbar holding the tool options, undo/redo and save.
 *  PAGES  — the pages panel.
 */
final class PdfWorkspace {

    /** Ink and text colour presets. */
    static final int[] PALETTE = {
            0xFF111111, 0xFF1A3FA8, 0xFFE53935, 0xFF1E8E3E,
            0xFFF9AB00, 0xFF8E24AA, 0xFF00897B, 0xFFFFFFFF
    };
    /**
     * Highlighter presets: the highlight tool and the highlighter brush offer these instead of
     * PALETTE, and isHl tests a colour against them.
     */
    static final int[] HL_COLORS = {0xFFFFD54F, 0xFF8BE38B, 0xFF81D4FA, 0xFFF8A5C2};

    final MainActivity a;
    /**
     * Glyph lists keyed by key(ref()), at most 12 entries since sizeOf is not overridden.
     * buildPanel reads three states from it: null means not loaded yet, empty means the page has
     * no text layer, otherwise words can be dragged across.
     */
    final LruCache<String, List<PdfTextCore.Glyph>> glyphCache = new LruCache<>(12);

    PdfWorkspaceModel model;
    PageCanvas pageView;

    /** Reading tone: 0 day, 1 night, 2 sepia. */
    int tone;

    /** 0 = reading, 1 = writing, 2 = pages. */
    int mode;
    boolean closed;
    boolean busy;

    /**
     * Tool codes as this code uses them: 2 highlight, 3 text box, 5 underline, 6 sticky note, 7
     * ink, 10 eraser, 11 lasso, 12 selection.
     */
    int tool = 7;                      // ink
    /**
     * Indexes widthStep and the first four buttons of the ink row: 0 pen, 1 pencil, 2 marker, 3
     * highlighter.
     */
    int brush = 0;                     // 0 pen .. 3 highlighter
    int color = 0xFF111111;
    int hlColor = 0xFFFFD54F;
    /**
     * Index of the S/M/L chips, 0 to 2.
     */
    int textSize = 1;

    /** Stroke width per brush; remembered. */
    final int[] widthStep = {3, 2, 8, 18};

    /** Hold-to-straighten for drawn shapes. */
    boolean shapeSnap = true;

    /** false = a finger draws too; remembered. */
    boolean penOnly;

    /**
     * Marks currently selected. While it is non-empty, back() only clears it, and with the lasso
     * tool it turns the panel into the selection controls.
     */
    final ArrayList<PdfWorkspaceModel.Mark> sel = new ArrayList<>();
    boolean selecting;

    /**
     * With tool 12, true means the Draw button does not count as the active tool, so tapping it
     * enters ink instead of returning to reading.
     */
    boolean placeIsSign;

    /** 0 = remove whole strokes, 1 = wipe where dragged. */
    int eraserMode = 1;
    /**
     * Set by the eraser slider, range 1 to 12.
     */
    int eraserSize = 4;

    final FrameLayout readLayer;
    final FrameLayout toolPanel;
    final LinearLayout toolbar;
    final FrameLayout pagesLayer;
    final LinearLayout searchBar;
    /**
     * Reassigned by each historyRow call and nulled by hidePanel, so updateHistory only touches
     * the buttons of the live panel.
     */
    TextView undoBtn;
    TextView redoBtn;

    /**
     * Each marking button toggles: if the workspace is already marking with one of that button's
     * tools, it returns to reading and skips the final refreshChrome, because toRead calls it
     * itself.
     */
    void toolbarTap(final int i) {
        RabexHaptics.tick(toolbar);

        selecting = false;
        switch (i) {
            case 0: // Highlight
                // From reading with tool still 5, enterMark(5) reopens underline, so the
                // highlight/underline choice survives a trip back to reading. In marking mode tool
                // 5 has already returned above.
                if (mode == 1 && (tool == 2 || tool == 5)) {
                    toRead();
                    return;
                }
                enterMark(tool == 5 ? 5 : 2);
                break;
            case 1: // Draw / select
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
                // Cycles 0 → 1 → 2 → 0, so day goes to night, then to sepia, then back to day.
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
        // Runs after every case that did not return early.
        refreshChrome();
    }

    /** Tint the reading surface for the current tone. */
    void applyTone() {
        // Animates from the current background colour to the tone's colour. If the background is
        // not a ColorDrawable, from equals tgt and the 220 ms animation holds the target colour.
        final int tgt = PdfReaderExtras.paperBg(a, tone);
        final android.graphics.drawable.Drawable bg = readLayer.getBackground();
        final int from = bg instanceof ColorDrawable
                ? ((ColorDrawable) bg).getColor() : tgt;
        ValueAnimator va = ValueAnimator.ofArgb(from, tgt);
        va.setDuration(220);
        va.addUpdateListener(anim -> readLayer.setBackgroundColor((int) anim.getAnimatedValue()));
        va.start();
        // The page view is redrawn so the page picks up the new tone.
        if (pageView != null) pageView.invalidate();
        refreshChrome();
    }

    void toRead() {
        clearSelection();
        // Leaving pages mode must bring the reading layer back before mode is reset, or the pages
        // layer would stay on screen.
        if (mode == 2) swapLayers(false);
        mode = 0;
        hidePanel();
        refreshChrome();
    }

    /**
     * Two preconditions must pass before anything changes: marks are not blocked for this file,
     * and the page has rotation 0. On either failure mode and tool keep their old values.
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
        // Text positions are loaded for highlight and underline. Until they arrive, the panel
        // built below shows "Reading text positions...".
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
        // Returns early when the target layer is already showing alone. Otherwise the target fades
        // in over 180 ms and the other fades out over 140 ms.
        final View show = toPages ? pagesLayer : readLayer;
        final View hide = toPages ? readLayer : pagesLayer;
        if (show.getVisibility() == View.VISIBLE && hide.getVisibility() != View.VISIBLE) return;
        show.setAlpha(0f);
        show.setVisibility(View.VISIBLE);
        show.animate().alpha(1f).setDuration(180).start();
        final View h = hide;
        // After hiding, alpha goes back to 1 so the view is not left invisible if it is later
        // shown without this fade.
        hide.animate().alpha(0f).setDuration(140).withEndAction(() -> {
            h.setVisibility(View.GONE);
            h.setAlpha(1f);
        }).start();
        // Search is only closed when moving to pages; returning to reading leaves it as it was.
        if (searchBar.getVisibility() == View.VISIBLE && toPages) toggleSearch(false);
    }

    // ---- chrome --------------------------------------------------------------

    /** Back: first clears the selection, then search, then the mode, then closes. */
    void back() {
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

    View colorDot(final int c, boolean on, View.OnClickListener l) {
        // Draws a filled circle inset 6 dp with a faint dark outline, so white or yellow presets
        // stay visible on the card. Selected dots get an accent ring inset only 2 dp. In a 36 dp
        // dot, r is 18 dp, so the fill has a 12 dp radius and the ring 16 dp.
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
        // Rounded 18 dp card with a hairline border of at least 1 px and 6 dp elevation; every
        // mode-1 panel is built inside one.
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
        // Zero width with weight 1 takes the free space, pushing the views after it to the row's
        // end.
        s.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
        return s;
    }

    /**
     * Appends undo, redo and save to the given row. Undo and redo clear the selection and refresh
     * only when the model reports that a step was applied.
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
        // Save is ignored while busy and passes null to save.
        save.setOnClickListener(v -> { if (!busy) save(null); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(36));
        lp.leftMargin = dp(6);
        row.addView(save, lp);
        // Sets the new buttons' initial state from the model's stacks.
        updateHistory();
        return row;
    }

    void updateHistory() {
        if (undoBtn != null) {
            // An empty stack dims the button to 35% and disables it.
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
        // buildPanel returns null in reading mode, which hides the panel.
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
            // A fresh slide starts 24 dp low and fully transparent, then eases up over 190 ms.
            toolPanel.setTranslationY(dp(24));
            toolPanel.animate().alpha(1f).translationY(0f).setDuration(190)
                    .setInterpolator(new DecelerateInterpolator()).start();
        } else {
            PdfUi.swap(toolPanel, content);
        }
    }

    void hidePanel() {
        if (toolPanel.getVisibility() != View.VISIBLE) return;
        toolPanel.animate().alpha(0f).translationY(dp(20)).setDuration(150)
                .withEndAction(() -> {
                    toolPanel.setVisibility(View.GONE);
                    toolPanel.removeAllViews();
                }).start();
        // Cleared at once, while the views are still fading, so updateHistory stops changing
        // buttons that are about to be removed.
        undoBtn = redoBtn = null;
    }

    /**
     * Branches are checked in order: pages, reading, selection, highlight or underline, text or
     * note. Any other tool value, including 7, 10 and 11 with nothing selected, falls through to
     * the ink row.
     */
    View buildPanel() {
        if (mode == 2) return pagesPanel();
        if (mode != 1) return null;

        LinearLayout wrap = panelCard();

        /* Selection controls. */
        if (tool == 12
                || (tool == 11 && !sel.isEmpty())) {
            LinearLayout srow = PdfUi.row(a);
            // A single mark of type 8 gets the resize hint; otherwise the count is shown, for
            // example "3 selected…".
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
            // Any type 8 mark in the selection hides the recolour dots, which offer only the first
            // six PALETTE entries.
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
            // Underline has its own three colours. The dot compares against hlColor for highlight
            // but color for underline, so an underline colour also becomes the ink and text
            // colour.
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
            // The help line follows the glyph cache state described above.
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
            // Size chips appear only for text boxes, and text uses the first five PALETTE colours.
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
            // Buttons 0–3 are active when ink uses that brush, button 4 for the eraser, button 5
            // for the lasso. With tool 7 and brush 2, Marker is lit.
            boolean on = (tool == 7 && idx < 4 && brush == idx)
                    || (tool == 10 && idx == 4)
                    || (idx == 5 && tool == 11);
            row.addView(iconBtn(keys[i][0], keys[i][1], on, v -> {
                clearSelection();
                if (idx < 4) {
                    tool = 7;
                    brush = idx;
                    // Switching to the highlighter with a colour outside HL_COLORS picks the first
                    // preset; otherwise the highlighter dot row would show no selected dot.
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
            // The slider writes eraserSize directly without rebuilding the panel.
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
            // The highlighter brush shows HL_COLORS and every other brush PALETTE. The chosen
            // colour is saved in shared preferences under pdf_ink_color.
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
            // Width 1–30 for the current brush is saved under a per-brush key, for example
            // pdf_ink_w2 for the marker. Only the preview is redrawn, not the panel, so the slider
            // keeps its drag.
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
        // Each toggle flips its flag, saves it in shared preferences, rebuilds the panel so the
        // chip shows its new state, then announces the result.
        mrow.addView(iconChip("interests", UiText.t("Auto shapes"), shapeSnap, v -> {
            shapeSnap = !shapeSnap;
            a.getSharedPreferences("rabex_pdf", 0).edit()
                    .putBoolean("pdf_ink_shapes", shapeSnap).apply();
            showPanel();
            say(shapeSnap ? "Draw a shape and hold still: it becomes straight"
                    : "Auto shapes off");
        }), mlp);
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
        // Linear scan over the four presets; exact ARGB match only.
        for (int h : HL_COLORS) if (h == c) return true;
        return false;
    }
}
