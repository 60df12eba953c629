/*
 * Holds the editing state of a PDF workspace and the views that read and change it. That state
 * covers the current page, the selected and bookmarked page ids, the active tool, brush, colour
 * and text size, and the marks selected on the page. PageCanvas turns a tap into a text box or
 * sticky note through a dialog. With a selection tool it turns touches into moving, scaling or
 * lasso-selecting marks, and commitDrag writes the result back to the model and reselects the new
 * marks. PagesAdapter builds one thumbnail cell per page, where clicks either toggle page
 * selection or open the page. InkPreview and IconSpan render the brush sample and icon-font
 * glyphs.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * PDF page manager and annotator.
 */
final class PdfWorkspace {
    /**
     * While true, page-cell clicks do nothing and long presses only give haptic feedback.
     */
    boolean busy;
    /**
     * Position of the open page in model.pages; the adapter compares it with the cell index to
     * highlight that caption.
     */
    int current;
    /**
     * Ids of pages picked in the grid; while it is non-empty, a cell click toggles membership
     * instead of opening the page.
     */
    final Set<Integer> selected = new HashSet<>();
    final Set<Integer> bookmarks = new HashSet<>();
    /**
     * Active tool code; the code here tests 6 (sticky note on tap), 11 (lasso) and 12 (a press
     * outside the selection clears it).
     */
    int tool = 7;
    /**
     * Index into widthStep and argument to the PdfInk brush queries, so it must stay within 0..3.
     */
    int brush = 0;
    int color = 0xFF111111;
    /**
     * Index into the three text-box font sizes; tap clamps it to 0..2 before use.
     */
    int textSize = 1;
    final int[] widthStep = {3, 2, 8, 18};
    /**
     * Marks currently selected on the page canvas; commitDrag replaces them with their transformed
     * copies.
     */
    final ArrayList<PdfWorkspaceModel.Mark> sel = new ArrayList<>();
    final MainActivity a;
    PdfWorkspaceModel model;
    final Dialog dialog;
    PageCanvas pageView;

    /** Draws committed marks + the live stroke, and feeds touches to the tool engine. */
    final class PageCanvas extends View {
        /**
         * Page drawn by this view; its id tags new marks and limits lasso hits to this page.
         */
        PdfWorkspaceModel.PageRef ref;

        /**
         * Pixel coordinates in tap but normalised coordinates in selectionTouch.
         */
        float downX, downY;
        /**
         * Set once a move passes 3dp or any scaling happens; commitDrag writes to the model only
         * when it is set.
         */
        boolean moved;

        // Selection gesture state, one drag op at a time
        int drag;                 // 0 none, 1 moving, 2 scaling, 3 pinching, -1 tap outside
        float pivX, pivY;         // scale pivot, normalised
        /**
         * startDist is the selection's pixel diagonal when scaling starts; curDx and curDy are the
         * normalised move offset.
         */
        float startDist, curDx, curDy;
        float curS = 1f;
        float[] dragB;            // selection bounds at gesture start (normalised)
        ArrayList<Float> lasso;   // free-draw loop in progress (normalised x,y pairs)
        /**
         * Receives every selection touch before the switch runs.
         */
        final ScaleGestureDetector selPinch;

        /** A tap places a text box (single line) or, with tool 6, a sticky note (several lines). */
        boolean tap(MotionEvent e) {
            // ACTION_DOWN records the press in pixels; ACTION_UP opens the dialog only if the
            // finger stayed near that point.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX(); downY = e.getY();
                    return true;
                case MotionEvent.ACTION_UP: {
                    // A release 15dp away on either axis counts as a drag, so no dialog opens.
                    if (Math.abs(e.getX() - downX) > dp(12) || Math.abs(e.getY() - downY) > dp(12))
                        return true;
                    // The position and page id are captured now because the Add lambda runs later,
                    // after ref may have changed.
                    final float nx = nx(e.getX()), ny = ny(e.getY());
                    boolean note = tool == 6;
                    final int pg = ref.id;
                    final EditText in = PdfUi.field(a, note ? "Note" : "Text", null);
                    in.setSingleLine(!note);
                    if (note) { in.setMinLines(3); in.setGravity(Gravity.TOP); }
                    // Notes take up to 500 characters over several lines; text boxes take 120 on
                    // one line.
                    in.setFilters(new InputFilter[]{new InputFilter.LengthFilter(note ? 500 : 120)});
                    LinearLayout box = new LinearLayout(a);
                    box.setPadding(dp(20), dp(8), dp(20), 0);
                    box.addView(in, new LinearLayout.LayoutParams(-1, -2));
                    AlertDialog d = a.ab().setTitle(UiText.t(note ? "Sticky note" : "Text box"))
                            .setView(box)
                            .setPositiveButton(UiText.t("Add"), (x, w) -> {
                                final String txt = in.getText().toString().trim();
                                // Input that is empty after trimming adds no mark.
                                if (txt.isEmpty()) return;
                                try {
                                    if (note) {
                                        // A note is kind 6 in a fixed colour, with a small 0.04 ×
                                        // 0.03 box clamped so it stays inside the page.
                                        model.add(new PdfWorkspaceModel.Mark(pg, 6,
                                                0xFFFFC857, new float[]{nx, ny,
                                                    Math.min(1f, nx + 0.04f), Math.min(1f, ny + 0.03f)}, txt));
                                    } else {
                                        // The clamp keeps the array index valid; textSize 1 gives
                                        // a font size of 0.03.
                                        int sz = Math.max(0, Math.min(2, textSize));
                                        float fs = new float[]{0.022f, 0.03f, 0.042f}[sz];
                                        // Keep the first line of text on the page.
                                        float h = Math.min(ny, 1f - (paperW() * fs / Math.max(1, paperH())));
                                        // A text mark is kind 3 and reaches half a page to the
                                        // right, clamped at the edge.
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
                    // Any failure is swallowed, so the dialog still works if the keyboard cannot
                    // be forced open.
                    try { d.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); } catch (Throwable ig) {}
                    return true;
                }
            }
            return true;
        }

        /** Moves, scales or lasso-selects marks while a selection tool is active. */
        boolean selectionTouch(MotionEvent e) {
            selPinch.onTouchEvent(e);
            // Here a is the action code, which hides the activity field of the same name.
            int a = e.getActionMasked();
            float nx = nx(e.getX()), ny = ny(e.getY());

            // While pinching, only release or cancel matter, and either one commits the pinch.
            if (drag == 3) {
                if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) commitDrag();
                else invalidate();
                return true;
            }
            switch (a) {
                case MotionEvent.ACTION_DOWN: {
                    // Claim the stream so the parent doesn't scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Each press resets the gesture; the scale starts at 1 and the offset at zero.
                    moved = false; downX = nx; downY = ny; curS = 1f; curDx = curDy = 0f;
                    drag = 0;
                    if (!sel.isEmpty()) {
                        float[] b = selBounds();
                        dragB = b;
                        float W = getWidth(), H = getHeight();
                        // The scale handle sits 6dp beyond the bottom-right corner of the
                        // selection. A press within 30dp of it scales about the top-left corner.
                        float hx = b[2] * W + dp(6), hy = b[3] * H + dp(6);
                        if (Math.hypot(e.getX() - hx, e.getY() - hy) < dp(30)) {
                            drag = 2; pivX = b[0]; pivY = b[1];
                            startDist = (float) Math.hypot((b[2] - b[0]) * W, (b[3] - b[1]) * H);
                            return true;
                        }
                        // The 16dp grab margin is converted into normalised units by dividing by
                        // the view size.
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
                        // The 3dp threshold keeps a plain tap on the selection from counting as a
                        // move.
                        if (Math.abs(curDx) * getWidth() > dp(3) || Math.abs(curDy) * getHeight() > dp(3)) moved = true;
                    } else if (drag == 2) {
                        float W = getWidth(), H = getHeight();
                        float d = (float) Math.hypot(e.getX() - pivX * W, e.getY() - pivY * H);
                        // The scale is the pivot distance over startDist, clamped to 0.15..6; a
                        // 200px start and a 300px finger distance give 1.5.
                        curS = Math.max(0.15f, Math.min(6f, startDist > 0 ? d / startDist : 1f));
                        moved = true;
                    } else if (lasso != null && lasso.size() < 1998) {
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
                        // At least three points (six floats) are needed to form a polygon.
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
                // Cancel drops the gesture and the lasso without changing the model.
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    drag = 0; moved = false; lasso = null;
                    invalidate();
                    return true;
            }
            return true;
        }

        void commitDrag() {
            // drag is cleared first, so later touches start from none even if the commit fails.
            int mode = drag; drag = 0;
            // Only a real move, scale or pinch is applied; a tap or a press outside the selection
            // leaves the model unchanged.
            if (moved && mode > 0) {
                ArrayList<PdfWorkspaceModel.Mark> moved = new ArrayList<>();
                // transformed builds the new mark list and fills the local list, which hides the
                // field named moved, with the changed marks.
                model.setMarks(transformed(curDx, curDy, curS, pivX, pivY, moved));
                sel.clear();          // select the transformed marks
                sel.addAll(moved);
                afterModelChange(false);
            }
            moved = false; curDx = curDy = 0; curS = 1f;
            invalidate();
        }

    }

    interface IntSet { void set(int value); }

    /**
     * Draws one centred sample of the current brush in the current colour.
     */
    final class InkPreview extends View {
        InkPreview() { super(a); }
        @Override protected void onDraw(Canvas c) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A white brush drawn on a white ground shows nothing, so it previews in light grey.
            p.setColor(color == 0xFFFFFFFF ? 0xFFDDDDDD : color);
            // Opacity comes from the brush, so brushes whose alpha is below 1 preview translucent.
            p.setAlpha(Math.round(PdfInk.alpha(brush) * 255));
            // Preview width follows the current weight step and brush.
            float w = Math.max(2f, Math.min(getWidth() * 0.8f,
                widthStep[brush] * 0.0012f * pageView.getWidth() * PdfInk.widthFactor(brush)));
            // Flat-cap brushes preview as a square, round ones as a dot.
            if (PdfInk.flatCap(brush)) {
                // Brush 0 on a 1000px page gives 3 × 0.0012 × 1000 = 3.6px times the brush factor.
                // The result is then kept between 2px and 80% of the preview width.
                c.drawRect(getWidth() / 2f - w / 2, getHeight() / 2f - w / 2,
                    getWidth() / 2f + w / 2, getHeight() / 2f + w / 2, p);
            } else c.drawCircle(getWidth() / 2f, getHeight() / 2f, w / 2, p);
        }
    }

    /**
     * Applies an icon typeface 1.25 times larger in both the measure and draw passes, so layout
     * matches what is drawn; 16px becomes 20px.
     */
    static final class IconSpan extends MetricAffectingSpan {
        final Typeface f;
        IconSpan(Typeface f) { this.f = f; }
        @Override public void updateDrawState(TextPaint ds) {
            ds.setTypeface(f); ds.setTextSize(ds.getTextSize() * 1.25f);
        }
        @Override public void updateMeasureState(TextPaint ds) {
            ds.setTypeface(f); ds.setTextSize(ds.getTextSize() * 1.25f);
        }
    }

    /**
     * Pairs a page id with an array of rectangle coordinates.
     */
    static final class Hit {
        final int pageId; final float[] rects;
        Hit(int pageId, float[] rects) { this.pageId = pageId; this.rects = rects; }
    }

    /**
     * Item ids are the page ids, and each getView builds a fresh cell without reusing cv.
     */
    final class PagesAdapter extends BaseAdapter {
        public int getCount() { return model.pages.size(); }
        public Object getItem(int i) { return model.pages.get(i); }
        public long getItemId(int i) { return model.pages.get(i).id; }
        public View getView(int i, View cv, ViewGroup p) {
            final PdfWorkspaceModel.PageRef pr = model.pages.get(i);
            LinearLayout cell = new LinearLayout(a);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            // This local sel means the page is in the grid selection and hides the mark-selection
            // field.
            final boolean sel = selected.contains(pr.id);
            FrameLayout frame = new FrameLayout(a);
            // Selected pages get a 2dp accent border; others get a 1dp line colour border, never
            // less than 1px.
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
            // The caption is the 1-based page number plus the mark count, so index 2 with 4 marks
            // reads "3  ·  4 edits". The current page is accented.
            TextView cap = PdfUi.label(a,
                (i + 1) + (annCount > 0 ? "  ·  " + annCount + UiText.t(" edits") : ""),
                12, i == current ? PdfUi.accent(a) : PdfUi.sub(a), i == current);
            cap.setGravity(Gravity.CENTER);
            cap.setPadding(0, dp(4), 0, 0);
            cell.addView(cap);
            thumbnail(iv, pr);
            // A failed add means the id was already present, so it is removed; this toggles the
            // page.
            cell.setOnClickListener(v -> {
                if (busy) return;
                if (!selected.isEmpty()) {
                    if (!selected.add(pr.id)) selected.remove(pr.id);
                    notifyDataSetChanged(); showPanel();
                } else { toRead(); setPage(i, true); }
            });
            // The haptic tick comes before the busy check, so a long press gives feedback even
            // while busy. Otherwise it always toggles the page, which starts selection mode.
            cell.setOnLongClickListener(v -> {
                RabexHaptics.tick(v);
                if (busy) return true;
                if (!selected.add(pr.id)) selected.remove(pr.id);
                notifyDataSetChanged(); showPanel();
                return true;
            });
            return cell;
        }
    }

    /**
     * Work run against one page's text document; it may throw.
     */
    interface TextTask { void run(PdfTextCore.Doc doc, PdfWorkspaceModel.PageRef pr) throws Exception; }

}
