/*
 * Holds the annotation state (tool, brush, colours, paper tone, eraser settings, selected marks)
 * that the inner PageCanvas view reads while it draws a page's marks and turns touches into new
 * marks. Each touch first passes the gates in onTouchEvent: busy, a missing bitmap or ref, mode,
 * page rotation and pen-only. It is then routed by tool to ink, eraser, textFlow, tap or
 * selectionTouch. Each gesture builds transient state in page coordinates normalized to 0..1:
 * points and pressures, an erase copy of the marks, or a glyph preview or drag box. On ACTION_UP
 * that state becomes a Mark added to model, followed by afterModelChange(false), while cancelLive
 * discards it. drawMark multiplies the normalized coordinates by the page's pixel size, so marks
 * follow any zoom.
 */
package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

final class PdfWorkspace {

    final MainActivity a;

    PdfWorkspaceModel model;
    int mode;
    boolean selecting;
    /**
     * The starting tool 7 sends touches to ink(), or to eraser() when the stylus reports its
     * eraser end.
     */
    int tool = 7;

    // ink brushes
    int brush = 0;
    int color = 0xFF111111;           // ink
    int hlColor = 0xFFFFD54F;         // highlight / underline
    boolean busy;
    /**
     * Only value 1 is tested: it lightens dark ink and text in drawMark and drops the multiply
     * blend on highlights.
     */
    int tone;                          // paper filter (dark-mode reading)
    boolean penOnly;
    /**
     * Value 0 removes whole marks that are hit; any other value erases only the touched area
     * through PdfInk.eraseArea.
     */
    int eraserMode = 1;
    /**
     * Scaled by 0.006 into a normalized radius with a floor of 0.004, so the default 4 gives 0.024
     * of the page width.
     */
    int eraserSize = 4;
    /**
     * Indexed by brush; liveMark multiplies the entry by 0.0012, so brush 0 gives a width of
     * 0.0036 of the page width.
     */
    final int[] widthStep = {3, 2, 8, 18};
    boolean shapeSnap = true;         // hold the pen still during a stroke to snap it to a shape
    /**
     * While this is non-empty, a finger touch is still accepted in pen-only mode.
     */
    final ArrayList<PdfWorkspaceModel.Mark> sel = new ArrayList<>();

    /**
     * Draws one page's marks and handles its touches; ref and bitmap must both be set before any
     * touch is taken.
     */
    final class PageCanvas extends View {

        PdfWorkspaceModel.PageRef ref;
        Bitmap bitmap;

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // free-draw / stroke builders in normalized page coordinates
        final ArrayList<Float> pts = new ArrayList<>();
        final ArrayList<Float> prs = new ArrayList<>();
        boolean capturing;
        float lastP = 0.5f;
        boolean useP;                       // pen input → capture per-point pressure, variable width
        /**
         * Index of the glyph where a text drag started, with -1 meaning no glyph was hit; g1
         * follows the pointer.
         */
        int g0 = -1;
        int g1 = -1;
        float[] preview;
        ArrayList<PdfWorkspaceModel.Mark> override;   // in-progress erase copy, applied once when the stroke ends
        float ex = -1, ey = -1;                       // last erase point, normalized
        boolean erased;
        ArrayList<Float> lasso;                       // selection-lasso path, normalized
        int drag;                                     // selected-mark drag mode
        boolean moved;
        float holdX, holdY;                 // pen position for shape-snap hold detection
        float[] snapped;                    // normalized coords for a recognised shape
        String snapName;
        /**
         * Holds x0,y0,x1,y1; the first corner stays where the finger went down and only the second
         * follows it.
         */
        float[] box;                        // drag box for underline / highlight

        /**
         * Draws one mark by its type, multiplying its normalized xy by the page size pw x ph;
         * reset() runs both before and after, so each mark starts from the same paint state.
         */
        void drawMark(Canvas c, PdfWorkspaceModel.Mark mark, float pw, float ph) {
            Paint p = paint;
            reset();
            // dark-mode reading: lighten dark ink strokes and text so they stay readable
            if (tone == 1 && (PdfInk.isInk(mark) || mark.type == 3)) {
                int col = mark.color;
                if (lum(col) < 0.30f) mark = mark.recolor(0xFFECECEC);
            }
            float[] r = mark.xy;
            switch (mark.type) {
                case 2:
                    p.setColor(mark.color);
                    // setAlpha must follow setColor, because setColor also sets the alpha channel;
                    // 102/255 is about 40% coverage.
                    p.setAlpha(102);
                    c.drawRect(Math.min(r[0], r[2]) * pw, Math.min(r[1], r[3]) * ph,
                            Math.max(r[0], r[2]) * pw, Math.max(r[1], r[3]) * ph, p);
                    break;
                case 9:
                    if (mark.brush == 1) {
                        p.setColor(mark.color);
                        p.setStyle(Paint.Style.STROKE);
                        // Each group of four floats is one line box (left, top, right, bottom); an
                        // incomplete group at the end is skipped.
                        for (int i = 0; i + 3 < r.length; i += 4) {
                            float th = (r[i + 3] - r[i + 1]) * ph;
                            // The width is the larger of dp(1.2) and 8% of the line height, so a
                            // 50 px tall line gets a 4 px underline.
                            p.setStrokeWidth(Math.max(PdfWorkspace.this.dp(1.2f), th * 0.08f));
                            // Moving up by half the stroke keeps the whole line inside the line
                            // box instead of straddling its bottom edge.
                            float y = r[i + 3] * ph - p.getStrokeWidth() / 2f;   // underneath the text
                            c.drawLine(r[i] * pw, y, r[i + 2] * pw, y, p);
                        }
                        break;
                    }
                    // highlight: a translucent multiply wash that keeps the text visible
                    p.setColor(mark.color);
                    // In normal tone the multiply blend tints the paper while dark glyphs stay
                    // dark; in tone 1 a plainer blend at lower alpha is used.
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
                    // A positive width is the text size as a fraction of page width, and the
                    // baseline is set one text size below r[1] so that r[1] is the top edge.
                    if (mark.width > 0) {
                        // text box with its own size, no clip
                        float ts = mark.width * pw;
                        p.setTextSize(ts);
                        c.drawText(mark.text != null ? mark.text : "", r[0] * pw, r[1] * ph + ts, p);
                        break;
                    }
                    // fixed metrics scaled from a 1400px-wide box
                    float ts = Math.min(pw - r[0] * pw, Math.max(80f, (r[2] - r[0]) * pw));
                    p.setTextSize(64f * ts / 1400f);
                    c.save();
                    c.clipRect(r[0] * pw, r[1] * ph, r[0] * pw + ts, r[1] * ph + 180f * ts / 1400f);
                    c.drawText(mark.text != null ? mark.text : "", r[0] * pw + 8f * ts / 1400f,
                            r[1] * ph + 92f * ts / 1400f, p);
                    c.restore();
                    break;
                case 6: {
                    // The note icon has a fixed dp size, so it does not scale with page zoom; only
                    // the corner r[0], r[1] is used.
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
                    // min/max let the two corners come in any order.
                    RectF dst = new RectF(Math.min(r[0], r[2]) * pw, Math.min(r[1], r[3]) * ph,
                            Math.max(r[0], r[2]) * pw, Math.max(r[1], r[3]) * ph);
                    Bitmap b = PdfInk.image(mark.text, this);
                    if (b != null && !b.isRecycled()) {
                        c.drawBitmap(b, null, dst,
                                bmp.getColorFilter() == null ? bmp : p);
                    } else {
                        // When no usable bitmap is returned, a faint 0x22-alpha box marks the
                        // image's place.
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
                // A recognised shape replaces the raw points completely.
                if (snapped != null) {
                    xy = snapped;
                } else {
                    if (pts.size() < 2) return null;
                    xy = toArr(pts);
                    // One recorded point becomes a tiny segment so it still draws as a dot: (0.3,
                    // 0.4) becomes (0.3, 0.4, 0.3005, 0.4).
                    if (xy.length == 2) {
                        xy = new float[]{xy[0], xy[1], Math.min(1f, xy[0] + 0.0005f), xy[1]};
                    }
                }
                // Anything above 2000 points is resampled to 1999 points.
                if (xy.length > 4000) xy = thin(xy);
                // a snapped shape is drawn flat; free stylus strokes keep their per-point pressure
                float[] pres = snapped == null && useP ? toArr(prs) : null;
                // The result is a type 7 vector-ink mark for the current page and brush; shapes
                // carry "shape:" plus the recognised name in the text slot.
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
            // Unboxes each Float in order; the list must not contain nulls.
            for (int i = 0; i < o.length; i++) o[i] = src.get(i);
            return o;
        }

        /** Resample a long stroke down to 1999 points, keeping the first and last pen position. */
        float[] thin(float[] src) {
            // Sample i is taken from source point round(i*(n-1)/1998), so i = 0 takes the first
            // point and i = 1998 takes point n-1.
            int n = src.length / 2;
            float[] o = new float[3998];
            for (int i = 0; i < o.length / 2; i++) {
                int k = Math.round(i * (n - 1f) / (o.length / 2 - 1f));
                o[i * 2] = src[k * 2];
                o[i * 2 + 1] = src[k * 2 + 1];
            }
            return o;
        }

        /**
         * Uses the weighted luma of the RGB channels (0.299, 0.587, 0.114) and ignores alpha; the
         * result lies in 0..1.
         */
        float lum(int argb) {
            return (((argb >> 16) & 0xFF) * 0.299f + ((argb >> 8) & 0xFF) * 0.587f + (argb & 0xFF) * 0.114f) / 255f;
        }

        /**
         * Divides by the view size, with a floor of 1 so an unlaid-out view cannot divide by zero,
         * then clamps to 0..1. On a 600 px wide view, 300 gives 0.5 and -20 gives 0.
         */
        float nx(float px) { return Math.max(0f, Math.min(1f, px / Math.max(1, getWidth()))); }
        float ny(float py) { return Math.max(0f, Math.min(1f, py / Math.max(1, getHeight()))); }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Returning false here refuses the gesture, so the following events of that gesture go
            // elsewhere, such as to a scrolling parent.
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
            // The check runs only on ACTION_DOWN; declining the down leaves the whole finger
            // gesture to the parent, which can then scroll.
            if (act == MotionEvent.ACTION_DOWN && penOnly && !pen && sel.isEmpty()
                    && (tool == 7 || tool == 10 || tool == 11)) return false;
            if (tool == 12 || tool == 11) {
                return selectionTouch(e);
            }
            // A second pointer drops the current stroke, erase or text drag, so a pinch does not
            // leave a stray mark.
            if (act == MotionEvent.ACTION_POINTER_DOWN) {   // second finger → stop drawing
                cancelLive();
                return true;
            }
            // Tools 3 and 6 go to tap(), and tools 2 and 5 drag over text for highlight or
            // underline; any other tool is not handled.
            switch (tool) {
                case 7:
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
         * Puts every gesture builder back to its idle value and redraws without saving anything to
         * model.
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
         * Builds a free stroke from DOWN to UP and commits it once on UP; CANCEL discards it.
         */
        boolean ink(MotionEvent e, boolean pen) {
            int act = e.getActionMasked();
            float px = e.getX(), py = e.getY();
            switch (act) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps a scrolling parent from taking the stroke partway through.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    capturing = true;
                    pts.clear(); prs.clear(); snapped = null;
                    // per-point pressure only for a stylus on the first two brushes
                    useP = pen && (brush == 0 || brush == 1);
                    lastP = e.getPressure();
                    add(px, py, lastP);
                    holdX = px; holdY = py;
                    // Holding still for 650 ms after touching down fires the snap callback; any
                    // earlier callback is removed first so only one is pending.
                    if (shapeSnap) { removeCallbacks(snap); postDelayed(snap, 650); }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Once a shape has snapped, further motion is ignored until the pen lifts.
                    if (capturing && snapped == null) {
                        // Batched historical samples are added first, so fast strokes keep their
                        // curve.
                        for (int i = 0; i < e.getHistorySize(); i++) {
                            add(e.getHistoricalX(i), e.getHistoricalY(i), e.getHistoricalPressure(i));
                        }
                        add(px, py, e.getPressure());
                        // Moves of 6 dp or less count as holding still; a larger move restarts a
                        // 600 ms hold timer from the new position.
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
                        // The mark must be built before the point lists are cleared, because
                        // liveMark reads them.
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
         * Appends one normalized point with its pressure, skipping points that barely moved and
         * any point past the cap.
         */
        void add(float px, float py, float pressure) {
            float nx = nx(px);
            float ny = ny(py);
            int n = pts.size();
            if (n >= 2) {
                float dx = (nx - pts.get(n - 2)) * getWidth();
                float dy = (ny - pts.get(n - 1)) * getHeight();
                // Points closer than about 1.18 px (squared distance below 1.4) to the previous
                // point are dropped.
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
            // If no DOWN set up the copy, the rest of the gesture is ignored.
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
                // A stroke that touched nothing leaves the model and its change handling alone.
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

        void eraseAt(float px, float py) {
            ex = px;
            ey = py;
            // An eraserSize of 1 gives 0.006; sizes of 0 or below fall back to the 0.004 floor.
            float r = Math.max(0.004f, eraserSize * 0.006f);   // touch radius (normalized width)
            // The paper's height-to-width ratio is passed on so hit tests can turn normalized y
            // into the same units as x.
            float pHW = (float) paperH() / Math.max(1, paperW());
            if (eraserMode == 0) {
                // Walking backward lets marks be removed without skipping the next one; only marks
                // on this page are tested.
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
         * Returns the index of the glyph closest to x,y (normalized), or -1 when that glyph is
         * farther than pad pixels.
         */
        int nearest(List<PdfTextCore.Glyph> g, float x, float y, float pad) {
            // pixel distance from the pointer to each glyph box
            float gw = getWidth(), gh = getHeight();
            float best = Float.MAX_VALUE;
            int bi = -1;
            for (int i = 0; i < g.size(); i++) {
                PdfTextCore.Glyph h = g.get(i);
                // Newline entries have no box to hit.
                if (h.text.equals("\n")) continue;
                // Each distance is zero when the pointer lies inside the glyph's span on that
                // axis.
                float dx = Math.max(0, Math.max(h.x * gw - x * gw, x * gw - (h.x + h.w) * gw));
                float dy = Math.max(0, Math.max(h.y * gh - y * gh, y * gh - (h.y + h.h) * gh));
                // Example: a glyph 10 px to the side scores 100, while one 8 px above scores 64 *
                // 2.5 = 160, so the glyph on the same row wins.
                float d = dx * dx + dy * dy * 2.5f;    // rows beat neighbours in x
                if (d < best) { best = d; bi = i; }
            }
            return bi >= 0 && Math.sqrt(best) <= pad ? bi : -1;
        }

        /**
         * Selects text from glyph to glyph when a glyph is near the touch, or else drags a free
         * box; copyOnly shows a copy/highlight card instead of adding a mark right away.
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
                    // The first glyph must lie within 36 dp; after that any distance is accepted.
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
                    // While dragging, the end follows the nearest glyph however far away it is.
                    int g1New = nearest(g, nx, ny, Float.MAX_VALUE);
                    if (g1New >= 0) {
                        g1 = g1New;
                        // Sorting the ends lets the user drag backward through the text.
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
                // A glyph selection takes priority over the box; both need a preview with at least
                // one box.
                if (g0 >= 0 && g != null && preview != null && preview.length >= 4) {
                    int i0 = Math.min(g0, g1);
                    int i1 = Math.max(g0, g1);
                    float[] xy = preview;
                    if (copyOnly) {
                        StringBuilder sb = new StringBuilder();
                        // The upper bound also stops at the glyph list's end.
                        for (int i = i0; i <= i1 && i < g.size(); i++) sb.append(g.get(i).text);
                        String text = sb.toString().trim();
                        if (!text.isEmpty()) {
                            PlainPopupCard.present(a, a.ab(), "Selected text", text)
                                    .setPositiveButton(UiText.t("Copy"), (dialog, which) -> copy(text))
                                    .setNeutralButton(UiText.t("Highlight"), (dialog, which) -> {
                                        try {
                                            // The stored text is cut to its first 500 characters.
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
                            // Tool 5 makes an underline (brush 1, ink colour); every other tool
                            // here makes a highlight in hlColor.
                            model.add(new PdfWorkspaceModel.Mark(ref.id, 9,
                                    tool == 5 ? color : hlColor, xy, null, 0f, tool == 5 ? 1 : 0, null));
                            afterModelChange(false);
                        } catch (Exception oom) {
                            toast("Couldn't do that on this PDF.");
                        }
                    }
                } else if (box != null && !copyOnly) {
                    float ab = Math.abs(box[2] - box[0]);
                    float ah = Math.abs(box[3] - box[1]);
                    try {
                        if (tool == 5) {
                            // Drags narrower than 0.01 of the page width are treated as taps and
                            // add nothing.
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
                // All text-drag state is cleared after every UP, whether or not a mark was added.
                preview = null;
                box = null;
                g1 = -1;
                g0 = -1;
                invalidate();
                return true;
            }
            // CANCEL keeps no partial selection.
            if (act == MotionEvent.ACTION_CANCEL) cancelLive();
            return true;
        }

    }
}
