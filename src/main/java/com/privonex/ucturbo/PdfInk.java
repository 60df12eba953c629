/*
 * Turns ink samples stored as page-relative coordinates (0..1) into Android Canvas drawing and
 * PdfBox page content, and edits a caller-owned list of marks. Screen drawing goes from smooth()
 * or path() into drawInk(); PDF export goes from smooth() or curve() into writeInk(). Both paths
 * share the per-brush helpers alpha(), flatCap(), widthFactor() and pw(), so on-screen and
 * exported strokes use the same widths, caps and transparency. recognize() snaps freehand strokes
 * to shapes with closedDp(), dp() and segDist(), and hit(), eraseArea(), lassoed() and transform()
 * edit marks. IMAGES and LOADING are static state shared between the UI thread and pool threads,
 * used by image().
 */
package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.LruCache;
import android.view.View;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers for ink, shape and lasso editing: smoothing, path building, shape
 * recognition, hit-testing, erase, lasso ops, the off-thread image cache and
 * PDF export primitives.
 */
final class PdfInk {

    /**
     * Never instantiated; every member is static.
     */
    private PdfInk() {
    }

    static final float WIDTH_UNIT = 0.0012f;

    // ---- style per brush ----

    static float alpha(int brush) {
        // Opacity per brush, scaled by 255 in drawInk and passed to the ExtGState in writeInk.
        // Brush 0 and any unknown value fall through to fully opaque, matching brushName's "Pen"
        // default.
        switch (brush) {
            case 1:
                return 0.78f;
            case 2:
                return 0.62f;
            case 3:
                return 0.34f;
            default:
                return 1f;
        }
    }

    /**
     * Marker and highlighter get butt ends (PDF cap style 0 in writeInk). All other brushes get
     * round ends.
     */
    static boolean flatCap(int brush) {
        return brush == 2
                || brush == 3;
    }

    /**
     * Only the pencil is drawn thinner than its stored width. For example, width 0.003 on an 800
     * px page gives 2.4 px, times 0.72 is about 1.73 px.
     */
    static float widthFactor(int brush) {
        if (brush == 1) {
            return 0.72f;
        }
        return 1f;
    }

    /**
     * Unknown brush values fall back to "Pen", like the defaults in alpha and widthFactor.
     */
    static String brushName(int brush) {
        switch (brush) {
            case 1:
                return "Pencil";
            case 2:
                return "Marker";
            case 3:
                return "Highlighter";
            default:
                return "Pen";
        }
    }

    /** Clamped pressure -> multiplier. */
    static float pw(float p) {
        // Maps pressure to a width multiplier in 0.32..1.22. For example, p = 0.5 gives 0.32 +
        // 0.45 = 0.77. Out-of-range input is clamped first, so 1.5 gives 1.22 and -1 gives 0.32.
        return 0.32f + 0.9f * Math.max(0f, Math.min(1f, p));
    }

    // ---- pressure smoothing ----

    /**
     * Turns raw touch samples into a denser curve sample list: [x, y, w] per
     * point (w = brush width multiplier, 1.0 when there is no pressure data).
     * Quadratic in-between points keep curves smooth and carry pressure along;
     * shapes and strokes with fewer than two points are copied as they are.
     */
    static float[] smooth(float[] xy, float[] press, boolean shape) {
        // An odd trailing value in xy is ignored. When press is non-null it must have at least n
        // entries.
        int n = xy.length / 2;
        // Shapes keep their exact corners, so they are never curved. Their widths are still
        // derived from pressure.
        if (n < 2 || shape) {
            float[] out = new float[n * 3];
            for (int i = 0; i < n; i++) {
                out[i * 3] = xy[i * 2];
                out[i * 3 + 1] = xy[i * 2 + 1];
                out[i * 3 + 2] = press == null ? 1f : pw(press[i]);
            }
            return out;
        }
        List<Float> o = new ArrayList<>();
        float px = xy[0], py = xy[1];
        float pw = press == null ? 1f : pw(press[0]);
        o.add(px);
        o.add(py);
        o.add(pw);
        // Each input segment yields four output samples, so n points become 1 + 4(n - 1) samples.
        // For example, 3 points give 9 samples, which is 27 floats.
        final int sub = 4;
        for (int i = 1; i < n; i++) {
            float cx = xy[i * 2], cy = xy[i * 2 + 1];
            float cwv = press == null ? 1f : pw(press[i]);
            float mx, my, mw;
            // Each quadratic uses the raw point as its control and ends at the midpoint to the
            // next point, the same scheme path() uses. The curve therefore passes through
            // midpoints, not through the raw samples.
            if (i < n - 1) {
                mx = (cx + xy[(i + 1) * 2]) / 2f;
                my = (cy + xy[(i + 1) * 2 + 1]) / 2f;
                mw = press == null ? 1f : (cwv + pw(press[i + 1])) / 2f;
            } else {
                mx = cx;
                my = cy;
                mw = cwv;
            }
            for (int j = 1; j <= sub; j++) {
                float tt = j / (float) sub;
                float inv = 1f - tt;
                // Quadratic Bezier (1-t)²·P + 2(1-t)t·C + t²·M. At t = 1 it lands on M.
                o.add(inv * inv * px + 2f * inv * tt * cx + tt * tt * mx);
                o.add(inv * inv * py + 2f * inv * tt * cy + tt * tt * my);
                // Width is interpolated linearly from the segment start to the midpoint width, not
                // along the curve.
                o.add(inv * pw + tt * mw);
            }
            // The midpoint becomes the next segment's start, so consecutive pieces join without
            // gaps.
            px = mx;
            py = my;
            pw = mw;
        }
        float[] out = new float[o.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = o.get(i);
        }
        return out;
    }

    // ---- path (canvas space) ----

    /**
     * Page-space path for a stroke: straight segments when flat, quadratic
     * curves through the midpoints otherwise.
     */
    static Path path(float[] xy, float pageW, float pageH, boolean flat) {
        // Returns an empty path for no points. Relative coordinates are scaled to pixels by pageW
        // and pageH.
        Path p = new Path();
        int n = xy.length / 2;
        if (n < 1) {
            return p;
        }
        p.moveTo(xy[0] * pageW, xy[1] * pageH);
        if (n == 1) {
            // A zero-length path would draw nothing, so a 0.1 px line lets the stroke cap render a
            // visible dot.
            p.lineTo(xy[0] * pageW + 0.1f, xy[1] * pageH); // dot
            return p;
        }
        // Two points have no interior control point, and shapes must keep straight edges, so both
        // cases use a polyline.
        if (flat || n == 2) {
            for (int i = 1; i < n; i++) {
                p.lineTo(xy[i * 2] * pageW, xy[i * 2 + 1] * pageH);
            }
        } else {
            // Each interior point is a control, and each curve ends at the midpoint to the next
            // point. The trailing lineTo then closes the last half-segment to the final point.
            for (int i = 1; i < n - 1; i++) {
                p.quadTo(xy[i * 2] * pageW, xy[i * 2 + 1] * pageH,
                        (xy[i * 2] + xy[(i + 1) * 2]) / 2f * pageW,
                        (xy[i * 2 + 1] + xy[(i + 1) * 2 + 1]) / 2f * pageH);
            }
            p.lineTo(xy[(n - 1) * 2] * pageW, xy[(n - 1) * 2 + 1] * pageH);
        }
        return p;
    }

    /**
     * Draws a committed mark's ink, plus a ~30%-alpha offset duplicate for
     * pencil. Pressure-bearing freehand pen strokes render as segments of
     * varying thickness; everything else uses the quadratic path with the
     * average pressure width.
     */
    static void drawInk(Canvas c, PdfWorkspaceModel.Mark m, float pageW, float pageH, Paint paint) {
        // Base width in pixels, at least 1. A non-positive width falls back to 0.003 of the page
        // width. For example, pencil width 0.002 on an 800 px page gives 1.6 × 0.72 = 1.152 px.
        int brush = m.brush;
        float base = Math.max(1f,
                (m.width > 0 ? m.width : 0.003f) * pageW * widthFactor(brush));
        // The Paint comes from the caller, so a leftover shader or path effect is cleared before
        // drawing.
        paint.setShader(null);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(flatCap(brush) ? Paint.Cap.BUTT : Paint.Cap.ROUND);
        paint.setColor(m.color);
        paint.setAlpha(Math.round(255 * alpha(brush)));
        boolean flat = m.shape();
        // Only pen strokes with pressure that are not shapes get variable thickness.
        if (brush == 0 && m.pressure != null && !flat) {
            float[] s = smooth(m.xy, m.pressure, false);
            // Each line runs from sample i-3 to sample i. Its width is the mean of the two
            // samples' multipliers (s[i-1] and s[i+2]) times base.
            for (int i = 3; i < s.length; i += 3) {
                paint.setStrokeWidth(Math.max(1f, base * (s[i - 1] + s[i + 2]) / 2f));
                c.drawLine(s[i - 3] * pageW, s[i - 2] * pageH,
                        s[i] * pageW, s[i + 1] * pageH, paint);
            }
            // A single sample produces no segments, so a filled circle with diameter base ×
            // multiplier stands in as a dot.
            if (s.length == 3) {
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(s[0] * pageW, s[1] * pageH, base * s[2] / 2f, paint);
            }
            // Alpha is restored to opaque because the Paint is shared with later drawing.
            paint.setAlpha(255);
            return;
        }
        // Non-pressure drawing uses the mean pressure multiplier for the whole path. For example,
        // pressures 0 and 1 give (0.32 + 1.22) / 2 = 0.77.
        float pw = 1f;
        if (m.pressure != null) {
            float sum = 0f;
            for (float p : m.pressure) {
                sum += pw(p);
            }
            pw = sum / m.pressure.length;
        }
        paint.setStrokeWidth(base * pw);
        Path p = path(m.xy, pageW, pageH, flat);
        c.drawPath(p, paint);
        // The pencil gets a second pass at alpha 80 (about 31%) and 45% width, offset by (0.35,
        // 0.25) × base pixels.
        if (brush == 1) {
            paint.setAlpha(80);
            paint.setStrokeWidth(Math.max(1f, base * pw * 0.45f));
            // save/restore keeps the translation from leaking into later drawing on the canvas.
            c.save();
            c.translate(base * 0.35f, base * 0.25f);
            c.drawPath(p, paint);
            c.restore();
        }
        paint.setAlpha(255);
    }

    // ---- recognition ----

    /**
     * Snaps a freehand stroke to a clean shape. message receives the matched
     * kind ("line" / "rectangle" / "circle" / "ellipse" / "triangle" /
     * "shape"). Returns the points to replace the ink, or null when nothing
     * matches.
     */
    static float[] recognize(float[] raw, String[] message) {
        // Thresholds 24 and 12 below are absolute values in the same units as raw, not page
        // fractions. Fewer than four points are never recognized.
        int n = raw.length / 2;
        if (n < 4) {
            return null;
        }
        float perimeter = 0f;
        for (int i = 1; i < n; i++) {
            perimeter += dist(raw[(i - 1) * 2], raw[(i - 1) * 2 + 1], raw[i * 2], raw[i * 2 + 1]);
        }
        // perimeter is the length of the open path through all samples, not a closed loop.
        if (perimeter < 24f) {
            return null;
        }
        // The gap between first and last points decides the kind of stroke. For example, path
        // length 100 with gap 90 exceeds 86 and becomes a line.
        float gap = dist(raw[0], raw[1], raw[(n - 1) * 2], raw[(n - 1) * 2 + 1]);
        if (gap > perimeter * 0.86f) { // open stroke: line
            float ax = raw[0], ay = raw[1];
            float bx = raw[(n - 1) * 2], by = raw[(n - 1) * 2 + 1];
            double ang = Math.toDegrees(Math.atan2(by - ay, bx - ax));
            // Folds the angle into [0, 90). For example, -93° gives -3 % 90 = -3, then 87 % 90 =
            // 87, which counts as near vertical.
            ang = ((ang % 90) + 90) % 90;
            if (ang < 7 || ang > 83) { // near horizontal/vertical
                // The dominant axis wins, and the other end coordinate is copied from the start
                // point.
                if (Math.abs(bx - ax) > Math.abs(by - ay)) {
                    by = ay;
                } else {
                    bx = ax;
                }
            }
            if (message != null) {
                message[0] = "line";
            }
            return new float[]{ax, ay, bx, by};
        }
        // Gaps between 28% and 86% of the path length match neither a line nor a closed shape.
        if (gap > perimeter * 0.28f) { // too open to be a closed shape
            return null;
        }
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, raw[i * 2]);
            maxX = Math.max(maxX, raw[i * 2]);
            minY = Math.min(minY, raw[i * 2 + 1]);
            maxY = Math.max(maxY, raw[i * 2 + 1]);
        }
        float w = maxX - minX;
        float hgt = maxY - minY;
        // A bounding box under 12 units on either side is too thin to classify.
        if (w < 12f || hgt < 12f) { // vertical/horizontal scribble, not a shape
            return null;
        }
        // The shoelace sum treats the stroke as closed: the j wrap joins the last point back to
        // the first.
        float sa = 0f; // shoelace
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            sa += raw[i * 2] * raw[j * 2 + 1] - raw[j * 2] * raw[i * 2 + 1];
        }
        float area = Math.abs(sa) / 2f;
        // fill is area over bounding box: about 1 for a rectangle, π/4 ≈ 0.785 for an ellipse,
        // about 0.5 for a triangle. circ is 4πA/P², which is 1 for a circle and about 0.785 for a
        // square. For example, radius 50 gives area 7854 and P 314, so circ ≈ 1.0.
        float fill = area / (w * hgt);
        float circ = (float) (4 * Math.PI * area / (perimeter * perimeter));
        // The 4.5% tolerance counts corners. Four to six points allow extra points near where the
        // loop closes.
        float eps = perimeter * 0.045f;
        int corners = closedDp(raw, eps).length / 2;
        if (fill > 0.84f && corners >= 4 && corners <= 6) { // rectangle
            if (message != null) {
                message[0] = "rectangle";
            }
            // The rectangle is replaced by its axis-aligned bounding box, closed by repeating the
            // first corner (five points).
            return new float[]{minX, minY, maxX, minY, maxX, maxY, minX, maxY, minX, minY};
        }
        if (circ > 0.78f && fill > 0.66f && fill <= 0.86f) { // ellipse
            // It counts as a circle when width and height differ by less than 16% of the larger
            // one. For example, 100×90 gives 10 < 16, so the radius is 190 / 4 = 47.5.
            boolean circle = Math.abs(w - hgt) < Math.max(w, hgt) * 0.16f;
            if (message != null) {
                message[0] = circle ? "circle" : "ellipse";
            }
            float cx = (minX + maxX) / 2f;
            float cy = (minY + maxY) / 2f;
            float rx = w / 2f;
            float ry = hgt / 2f;
            if (circle) {
                rx = (w + hgt) / 4f;
                ry = rx;
            }
            // The loop runs to seg + 1, giving 74 points; the last two revisit the start and go
            // one step past it, so the outline overlaps itself slightly.
            int seg = 72;
            float[] o = new float[(seg + 2) * 2];
            for (int i = 0; i <= seg + 1; i++) {
                double t = 2 * Math.PI * i / seg;
                o[i * 2] = (float) (cx + rx * Math.cos(t));
                o[i * 2 + 1] = (float) (cy + ry * Math.sin(t));
            }
            return o;
        }
        // A coarser 7% tolerance is used for the triangle and four-corner tests, so wobbly edges
        // collapse to fewer corners.
        float[] loop = closedDp(raw, perimeter * 0.07f);
        if (loop.length / 2 == 3 && fill > 0.3f && fill < 0.7f) {
            if (message != null) {
                message[0] = "triangle";
            }
            return new float[]{loop[0], loop[1], loop[2], loop[3], loop[4], loop[5], loop[0], loop[1]};
        }
        // Any four-corner loop that failed the rectangle test is returned as a closed
        // quadrilateral.
        if (loop.length / 2 == 4) {
            if (message != null) {
                message[0] = "shape";
            }
            return new float[]{loop[0], loop[1], loop[2], loop[3], loop[4], loop[5],
                    loop[6], loop[7], loop[0], loop[1]};
        }
        // Reached when the loop has neither three nor four corners, or a three-corner loop's fill
        // is outside 0.3..0.7.
        return null;
    }

    /**
     * Plain Euclidean distance, used in raw units and in aspect-corrected page units alike.
     */
    static float dist(float ax, float ay, float bx, float by) {
        float dx = bx - ax;
        float dy = by - ay;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Ramer-Douglas-Peucker on a closed loop; returns kept points in order. */
    static float[] closedDp(float[] p, float eps) {
        // Splits the loop at p0 and at the point farthest from it, simplifies both halves with dp,
        // then merges the kept indices.
        int n = p.length / 2;
        int far = 0;
        float farD = -1;
        for (int i = 1; i < n; i++) { // anchor = farthest point from p0
            float d = dist(p[0], p[1], p[i * 2], p[i * 2 + 1]);
            if (d > farD) {
                farD = d;
                far = i;
            }
        }
        List<Integer> keep = new ArrayList<>();
        dp(p, 0, far, eps, keep);
        List<Integer> b = new ArrayList<>();
        dp(p, far, n - 1, eps, b);
        // The TreeSet removes the endpoints both halves share and sorts by index, so kept points
        // follow the stroke order.
        TreeSet<Integer> all = new TreeSet<>(keep);
        all.addAll(b);
        all.add(0);
        all.add(far);
        List<Integer> idx = new ArrayList<>(all);
        if (idx.size() > 1) {
            int last = idx.get(idx.size() - 1);
            // A last kept point within 1.5 × eps of the start is treated as the loop closing onto
            // itself, not as a corner.
            if (dist(p[0], p[1], p[last * 2], p[last * 2 + 1]) < eps * 1.5f) {
                idx.remove(idx.size() - 1); // it is a loop, drop duplicate tail
            }
        }
        boolean changed = true;
        // Removes one corner at a time if it lies within 0.8 × eps of the segment joining its
        // neighbours, then rescans. It never goes below three points.
        while (changed && idx.size() > 3) { // merge near-collinear corners
            changed = false;
            for (int i = 0; i < idx.size(); i++) {
                int a = idx.get((i - 1 + idx.size()) % idx.size());
                int c = idx.get(i);
                int b2 = idx.get((i + 1) % idx.size());
                float d = segDist(p[c * 2], p[c * 2 + 1],
                        p[a * 2], p[a * 2 + 1], p[b2 * 2], p[b2 * 2 + 1]);
                if (d < eps * 0.8f) {
                    idx.remove(i);
                    changed = true;
                    break;
                }
            }
        }
        float[] out = new float[idx.size() * 2];
        for (int i = 0; i < idx.size(); i++) {
            out[i * 2] = p[idx.get(i) * 2];
            out[i * 2 + 1] = p[idx.get(i) * 2 + 1];
        }
        return out;
    }

    /**
     * Recursive simplification that appends index pairs to out, with duplicates left for the
     * caller to remove. When i and j are adjacent, there is nothing between them to test.
     */
    static void dp(float[] p, int i, int j, float eps, List<Integer> out) {
        if (j <= i + 1) {
            out.add(i);
            out.add(j);
            return;
        }
        float max = -1;
        int idx = i;
        for (int k = i + 1; k < j; k++) {
            float d = segDist(p[k * 2], p[k * 2 + 1], p[i * 2], p[i * 2 + 1], p[j * 2], p[j * 2 + 1]);
            if (d > max) {
                max = d;
                idx = k;
            }
        }
        // If the farthest interior point exceeds eps, both sides of it are simplified. Otherwise
        // only the two ends are kept.
        if (max > eps) {
            dp(p, i, idx, eps, out);
            dp(p, idx, j, eps, out);
        } else {
            out.add(i);
            out.add(j);
        }
    }

    /**
     * Distance from P to segment AB. The projection t is clamped to [0, 1], so points beyond an
     * end measure to that endpoint.
     */
    static float segDist(float px, float py, float ax, float ay, float bx, float by) {
        float dx = bx - ax;
        float dy = by - ay;
        float len2 = dx * dx + dy * dy;
        // A zero-length segment gives t = 0, so the distance is to A.
        float t = len2 == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        return dist(px, py, ax + t * dx, ay + t * dy);
    }

    // ---- hit testing ----

    static boolean isInk(PdfWorkspaceModel.Mark m) {
        // These four type codes are treated as ink: they are hit-tested along their segments and
        // split by the eraser.
        return m.type == 7 || m.type == 1
                || m.type == 4 || m.type == 5;
    }

    /**
     * x and y are page-relative. Multiplying y by aspect puts both axes in x units, so tol and
     * stroke width act as circular distances.
     */
    static boolean hit(PdfWorkspaceModel.Mark m, float x, float y, float tol, float aspect) {
        if (isInk(m)) {
            // The hit radius is tol plus half the stroke width, with the same 0.003 fallback
            // drawInk uses.
            float tr = tol + (m.width > 0 ? m.width : 0.003f) / 2f;
            float[] xy = m.xy;
            if (xy.length == 2) {
                return dist(x, y * aspect, xy[0], xy[1] * aspect) < tr;
            }
            for (int i = 2; i < xy.length; i += 2) {
                if (segDist(x, y * aspect, xy[i - 2], xy[i - 1] * aspect,
                        xy[i], xy[i + 1] * aspect) < tr) {
                    return true;
                }
            }
            return false;
        }
        float[] b = m.bounds();
        // For type 9, xy holds four values per cell (left, top, right, bottom), and only those
        // rectangles count. The y tolerance is divided by aspect to stay in y units.
        if (m.type == 9) {
            // Tables are hit only through their cells.
            for (int i = 0; i + 3 < m.xy.length; i += 4) {
                if (x < m.xy[i] - tol || x > m.xy[i + 2] + tol) {
                    continue;
                }
                float top = m.xy[i + 1], bot = m.xy[i + 3];
                if (y >= top - tol / aspect && y <= bot + tol / aspect) {
                    return true;
                }
            }
            return false;
        }
        // All other marks hit anywhere inside their bounds grown by tol.
        return x >= b[0] - tol && x <= b[2] + tol
                && y >= b[1] - tol / aspect && y <= b[3] + tol / aspect;
    }

    // ---- erase: removes touched marks, splits strokes under the cursor ----

    /**
     * Erases the marks hit around (x, y); ink strokes are split around the
     * cursor and their surviving runs put back. Returns true when anything
     * changed.
     */
    static boolean eraseArea(List<PdfWorkspaceModel.Mark> marks, int page,
                             float x, float y, float radius, float aspect) {
        boolean changed = false;
        // Walks backwards so that removing index i and inserting replacement runs at i never moves
        // marks that have not yet been visited.
        for (int i = marks.size() - 1; i >= 0; i--) {
            PdfWorkspaceModel.Mark m = marks.get(i);
            if (m.page != page || !hit(m, x, y, radius, aspect)) {
                continue;
            }
            marks.remove(i);
            changed = true;
            // Non-ink marks and type 5 are removed whole. Other ink is split.
            if (!isInk(m) || m.type == 5) {
                continue; // erased whole
            }
            // Pressure rides along per kept sample so split strokes keep
            // their thick/thin character.
            float[] xy = m.xy;
            float[] pr = m.pressure;
            int n = xy.length / 2;
            ArrayList<float[]> runs = new ArrayList<>();
            ArrayList<float[]> runProfs = new ArrayList<>();
            ArrayList<Float> run = new ArrayList<>();
            ArrayList<Float> runProf = new ArrayList<>();
            // k reaches n as a sentinel that flushes the final run.
            for (int k = 0; k <= n; k++) {
                // A sample survives only when it is farther from the cursor than half the stroke
                // width plus radius, measured with aspect correction.
                boolean keep = k < n
                        && dist(x, y * aspect, xy[k * 2], xy[k * 2 + 1] * aspect)
                        > (m.width > 0 ? m.width : 0.003f) / 2f + radius;
                if (keep) {
                    run.add(xy[k * 2]);
                    run.add(xy[k * 2 + 1]);
                    if (pr != null) {
                        runProf.add(pr[k]);
                    }
                } else {
                    // A run needs at least two points (four floats). Single leftover points are
                    // dropped.
                    if (run.size() >= 4) { // at least 2 points survive
                        float[] arr = new float[run.size()];
                        for (int a = 0; a < arr.length; a++) {
                            arr[a] = run.get(a);
                        }
                        runs.add(arr);
                        float[] prarr = null;
                        if (pr != null) {
                            prarr = new float[runProf.size()];
                            for (int a = 0; a < prarr.length; a++) {
                                prarr[a] = runProf.get(a);
                            }
                        }
                        runProfs.add(prarr);
                    }
                    run.clear();
                    runProf.clear();
                }
            }
            // Each run is inserted at i in turn, pushing earlier ones up, so the pieces end up in
            // reverse stroke order. A run the constructor rejects is skipped.
            for (int u = 0; u < runs.size(); u++) {
                try {
                    marks.add(i, new PdfWorkspaceModel.Mark(m.page, m.type, m.color,
                            runs.get(u), m.text, m.width, m.brush, runProfs.get(u)));
                } catch (Throwable ignored) {
                }
            }
        }
        return changed;
    }

    // ---- lasso ----

    /** Point-in-polygon (even-odd), polygon flat in x,y pairs. */
    static boolean inside(float[] poly, float x, float y) {
        // Even-odd ray cast: each edge crossing the horizontal line through y to the right of x
        // toggles the result.
        boolean in = false;
        int n = poly.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = poly[i * 2], yi = poly[i * 2 + 1];
            float xj = poly[j * 2], yj = poly[j * 2 + 1];
            if (((yi > y) != (yj > y))
                    && x < (xj - xi) * (y - yi) / (yj - yi + 1e-9f) + xi) {
                in = !in;
            }
        }
        return in;
    }

    /**
     * Non-ink marks: bounds center inside; otherwise at least 60% of the
     * points must be inside.
     */
    static boolean lassoed(PdfWorkspaceModel.Mark m, float[] lasso) {
        // Fewer than three lasso points enclose no area.
        if (lasso.length < 6) {
            return false;
        }
        float[] b = m.bounds();
        // Non-ink marks are selected when their bounds centre is inside. Ink, and non-ink whose
        // centre is outside, fall through to the point count.
        if (inside(lasso, (b[0] + b[2]) / 2f, (b[1] + b[3]) / 2f)
                && !isInk(m)) {
            return true;
        }
        int in = 0;
        int total = 0;
        for (int i = 0; i + 1 < m.xy.length; i += 2) {
            total++;
            if (inside(lasso, m.xy[i], m.xy[i + 1])) {
                in++;
            }
        }
        // Integer form of 60%. For example, 6 of 10 points inside gives 60 ≥ 60, so it is
        // selected.
        return total > 0 && in * 10 >= total * 6; // 60% of the path selects
    }

    /** Moves and scales a mark around (acx, acy) (page-rel), kept on the page. */
    static PdfWorkspaceModel.Mark transform(PdfWorkspaceModel.Mark m, float dx, float dy,
                                            float scale, float acx, float acy) {
        // Works on a copy of the points, so the original mark stays unchanged.
        float[] xy = m.xy.clone();
        float[] b = m.bounds();
        // keep the bounds inside the page
        float nx0 = acx + (b[0] - acx) * scale + dx;
        float nx1 = acx + (b[2] - acx) * scale + dx;
        float ny0 = acy + (b[1] - acy) * scale + dy;
        float ny1 = acy + (b[3] - acy) * scale + dy;
        if (nx0 < 0) {
            dx -= nx0;
        }
        if (nx1 > 1) {
            dx -= nx1 - 1;
        }
        if (ny0 < 0) {
            dy -= ny0;
        }
        if (ny1 > 1) {
            dy -= ny1 - 1;
        }
        // Per-point clamping still catches a box larger than the page, where both shift
        // corrections apply.
        for (int i = 0; i + 1 < xy.length; i += 2) {
            xy[i] = Math.max(0, Math.min(1, acx + (xy[i] - acx) * scale + dx));
            xy[i + 1] = Math.max(0, Math.min(1, acy + (xy[i + 1] - acy) * scale + dy));
        }
        // Stroke width scales with the mark but is capped at 0.3 of the page width.
        return m.with(xy, Math.min(0.3f, m.width * scale));
    }

    // ---- image cache (off main thread; LRU, byte-budgeted) ----

    static final LruCache<String, Bitmap> IMAGES =
            new LruCache<String, Bitmap>(16 * 1024 * 1024) {
                @Override
                protected int sizeOf(String k, Bitmap v) {
                    return v.getAllocationByteCount();
                }
            };
    /**
     * Paths with a decode in flight. The set is synchronized because pool threads remove entries
     * while the UI thread adds them.
     */
    static final Set<String> LOADING =
            Collections.synchronizedSet(new HashSet<String>());

    /**
     * Cached decode of a file (null while loading; view is invalidated when
     * it arrives). Decodes on the shared pool at a capped sample size.
     */
    static Bitmap image(final String path, final View view) {
        if (path == null) {
            return null;
        }
        Bitmap hit = IMAGES.get(path);
        if (hit != null) {
            return hit;
        }
        // add returns false when the path is already loading, so each path has at most one decode
        // running at a time.
        if (LOADING.add(path)) {
            PdfUi.POOL.execute(() -> {
                try {
                    Bitmap b = decode(new File(path), 1400);
                    if (b != null) {
                        IMAGES.put(path, b);
                    }
                } catch (Throwable ignored) {
                }
                // Cleared even when decoding fails. A failure is not cached, so a later call
                // retries.
                LOADING.remove(path);
                if (view != null) {
                    // postInvalidate can be called from the pool thread. The redraw calls image()
                    // again and now hits the cache.
                    view.postInvalidate();
                }
            });
        }
        return null;
    }

    static Bitmap decode(File f, int maxDim) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions, allocating no pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        int sample = 1;
        // The sample size doubles until the longest side fits. For example, 4000 px with max 1400:
        // 2000 is still too large, 1000 fits, so sample = 4.
        while (Math.max(o.outWidth, o.outHeight) / sample > maxDim) {
            sample *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getPath(), o2);
    }

    // ---- PDF export primitives ----

    /** Maps relative page coords to PDF page space. */
    interface Map {
        /**
         * Returns [x, y] in PDF page units for a page-relative point.
         */
        float[] at(float rx, float ry);
    }

    /**
     * Applies the same constant alpha to strokes and fills.
     */
    static PDExtendedGraphicsState gs(float a) {
        PDExtendedGraphicsState s = new PDExtendedGraphicsState();
        s.setStrokingAlphaConstant(a);
        s.setNonStrokingAlphaConstant(a);
        return s;
    }

    /**
     * Mirrors the screen drawing (including segment-wise pressure strokes)
     * with a real ExtGState w/ alpha for pencil/marker/highlighter so real
     * viewers match.
     */
    static void writeInk(PDPageContentStream cs, PdfWorkspaceModel.Mark m, Map map, float pageW)
            throws IOException {
        // Only type 7 uses its brush. Other ink types export as opaque pen strokes with straight
        // segments.
        int brush = m.type == 7 ? m.brush : 0;
        // The floor is 0.4 PDF units here, where drawInk uses 1 px.
        float base = Math.max(0.4f,
                (m.width > 0 ? m.width : 0.003f) * pageW * widthFactor(brush));
        float a = m.type == 7 ? alpha(brush) : 1f;
        boolean flat = m.shape() || m.type != 7;
        cs.saveGraphicsState();
        if (a < 1f) {
            cs.setGraphicsStateParameters(gs(a));
        }
        // Only the RGB bytes of the packed colour are used. Transparency comes from the ExtGState.
        cs.setStrokingColor((m.color >> 16) & 0xFF, (m.color >> 8) & 0xFF, m.color & 0xFF);
        // In PDF, line join 1 is round, and cap 1 is round while cap 0 is butt.
        cs.setLineJoinStyle(1);
        cs.setLineCapStyle(flatCap(brush) ? 0 : 1);
        if (brush == 0 && m.pressure != null && !flat) {
            float[] s = smooth(m.xy, m.pressure, false);
            int i = 3;
            // Each outer pass starts a polyline at the previous sample. The first inner step
            // always matches its own width, so i always advances.
            while (i < s.length) {
                // Batch consecutive samples with about the same width into
                // one polyline.
                float w = base * (s[i - 1] + s[i + 2]) / 2f;
                float[] p0 = map.at(s[i - 3], s[i - 2]);
                cs.setLineWidth(Math.max(0.25f, w));
                cs.moveTo(p0[0], p0[1]);
                while (i < s.length) {
                    float wi = base * (s[i - 1] + s[i + 2]) / 2f;
                    // Extends the polyline while each segment's width stays within 6% of the run's
                    // starting width. For example, w = 2.0 continues at 2.1 but breaks at 2.2.
                    if (Math.abs(wi - w) > w * 0.06f) {
                        break;
                    }
                    float[] pi = map.at(s[i], s[i + 1]);
                    cs.lineTo(pi[0], pi[1]);
                    i += 3;
                }
                cs.stroke();
            }
            // A single sample gets a 0.05-unit line, drawn at the base width so the cap makes a
            // dot.
            if (s.length == 3) {
                float[] p0 = map.at(s[0], s[1]);
                cs.setLineWidth(base);
                cs.moveTo(p0[0], p0[1]);
                cs.lineTo(p0[0] + 0.05f, p0[1]);
                cs.stroke();
            }
            cs.restoreGraphicsState();
            return;
        }
        float pw = 1f;
        if (m.pressure != null) {
            float sum = 0f;
            for (float p : m.pressure) {
                sum += pw(p);
            }
            pw = sum / m.pressure.length;
        }
        cs.setLineWidth(base * pw);
        curve(cs, m.xy, map, flat);
        cs.stroke();
        if (brush == 1 && m.type == 7) {
            // The lighter alpha replaces the brush alpha only until restoreGraphicsState below.
            cs.setGraphicsStateParameters(gs(0.3f));
            cs.setLineWidth(Math.max(0.2f, base * pw * 0.45f));
            // Converts the pixel offset (both parts divided by pageW) to relative units, then maps
            // it. Differencing two mapped points yields the offset in PDF units whatever direction
            // the map's y axis runs.
            float[] o = map.at(0, 0);
            float[] d = map.at(base * 0.35f / pageW, base * 0.25f / pageW);
            final float dx = d[0] - o[0], dy = d[1] - o[1];
            curve(cs, m.xy, (rx, ry) -> {
                float[] q = map.at(rx, ry);
                return new float[]{q[0] + dx, q[1] + dy};
            }, flat);
            cs.stroke();
        }
        cs.restoreGraphicsState();
    }

    /** Builds the stroke path in the content stream (smoothed like path()). */
    static void curve(PDPageContentStream cs, float[] xy, Map map, boolean flat)
            throws IOException {
        // Follows path()'s midpoint scheme. PDF has only cubic curves, so each quadratic is raised
        // to a cubic.
        int n = xy.length / 2;
        float[] p0 = map.at(xy[0], xy[1]);
        cs.moveTo(p0[0], p0[1]);
        if (n == 1) {
            cs.lineTo(p0[0] + 0.05f, p0[1]);
            return;
        }
        if (flat || n == 2) {
            for (int i = 1; i < n; i++) {
                float[] q = map.at(xy[i * 2], xy[i * 2 + 1]);
                cs.lineTo(q[0], q[1]);
            }
            return;
        }
        float cx, cy, tx, ty; // current point + segment end, in page space
        float[] c0 = map.at(xy[2], xy[3]);
        float[] t0 = map.at((xy[2] + xy[4]) / 2f, (xy[3] + xy[5]) / 2f);
        cx = p0[0];
        cy = p0[1];
        tx = t0[0];
        ty = t0[1];
        // First segment as quadratic via cubic control = lerp(P0, C, 2/3).
        cs.curveTo(cx + (c0[0] - cx) * 0.6666667f, cy + (c0[1] - cy) * 0.6666667f,
                tx + (c0[0] - tx) * 0.6666667f, ty + (c0[1] - ty) * 0.6666667f, tx, ty);
        cx = tx;
        cy = ty;
        // Starts at the second interior point, since the first was emitted above.
        for (int i = 2; i < n - 1; i++) {
            float[] ci = map.at(xy[i * 2], xy[i * 2 + 1]);
            float[] ti = map.at((xy[i * 2] + xy[(i + 1) * 2]) / 2f,
                    (xy[i * 2 + 1] + xy[(i + 1) * 2 + 1]) / 2f);
            cs.curveTo(cx + (ci[0] - cx) * 0.6666667f, cy + (ci[1] - cy) * 0.6666667f,
                    ti[0] + (ci[0] - ti[0]) * 0.6666667f, ti[1] + (ci[1] - ti[1]) * 0.6666667f,
                    ti[0], ti[1]);
            cx = ti[0];
            cy = ti[1];
        }
        // Final straight piece from the last midpoint to the last point, as in path().
        float[] last = map.at(xy[(n - 1) * 2], xy[(n - 1) * 2 + 1]);
        cs.lineTo(last[0], last[1]);
    }

    /** Draws an image mark's file into its rectangle (decoded up to 2200px). */
    static void writeImage(PDDocument doc, PDPageContentStream cs, PdfWorkspaceModel.Mark m,
                           Map map) throws IOException {
        // m.text holds the image file path, and xy[0..3] are two opposite corners.
        File f = m.text == null ? null : new File(m.text);
        if (f == null || !f.isFile()) {
            return;
        }
        Bitmap bmp = decode(f, 2200);
        if (bmp == null) {
            return;
        }
        try {
            PDImageXObject x;
            // PNG files with alpha go lossless to keep transparency. Everything else is
            // JPEG-compressed at quality 0.88.
            if (bmp.hasAlpha() && f.getName().endsWith(".png")) {
                x = LosslessFactory.createFromImage(doc, bmp);
            } else {
                x = JPEGFactory.createFromImage(doc, bmp, 0.88f);
            }
            float left = Math.min(m.xy[0], m.xy[2]);
            float top = Math.min(m.xy[1], m.xy[3]);
            float right = Math.max(m.xy[0], m.xy[2]);
            float bot = Math.max(m.xy[1], m.xy[3]);
            // Image space (0,0) is the image's bottom-left, so the origin maps to the mark's
            // larger-y edge. The x axis runs to the right corner and the y axis toward the
            // smaller-y edge.
            float[] tl = map.at(left, bot);
            float[] tr = map.at(right, bot);
            float[] bl = map.at(left, top);
            cs.saveGraphicsState();
            // unit square -> mapped corners of the image rectangle
            cs.drawImage(x, new Matrix(tr[0] - tl[0], tr[1] - tl[1],
                    bl[0] - tl[0], bl[1] - tl[1], tl[0], tl[1]));
            cs.restoreGraphicsState();
        } finally {
            // Recycling in finally frees the pixel memory even when encoding or drawing throws.
            bmp.recycle();
        }
    }

    /** Highlight / underline -> a REAL text-markup annotation + appearance. */
    static boolean writeMarkup(PDDocument doc, PDPage page, PdfWorkspaceModel.Mark m, Map map) {
        try {
            // Brush 1 exports as an underline annotation; any other brush exports as a highlight.
            PDAnnotationTextMarkup a = new PDAnnotationTextMarkup(
                    m.brush == 1 ? "Underline" : "Highlight");
            // xy holds four values (x0, y0, x1, y1) per rectangle, producing eight quad-point
            // values each.
            int quads = m.xy.length / 4;
            float[] qp = new float[quads * 8];
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int q = 0; q < quads; q++) {
                float x0 = m.xy[q * 4];
                float y0 = m.xy[q * 4 + 1];
                float x1 = m.xy[q * 4 + 2];
                float y1 = m.xy[q * 4 + 3];
                // Corners are stored in the order (x0,y0), (x1,y0), (x0,y1), (x1,y1).
                float[][] corners = {map.at(x0, y0), map.at(x1, y0),
                        map.at(x0, y1), map.at(x1, y1)};
                for (int c = 0; c < 4; c++) {
                    qp[q * 8 + c * 2] = corners[c][0];
                    qp[q * 8 + c * 2 + 1] = corners[c][1];
                    minX = Math.min(minX, corners[c][0]);
                    maxX = Math.max(maxX, corners[c][0]);
                    minY = Math.min(minY, corners[c][1]);
                    maxY = Math.max(maxY, corners[c][1]);
                }
            }
            a.setQuadPoints(qp);
            // The annotation rectangle is the bounding box of every quad, padded by 1 unit on each
            // side.
            a.setRectangle(new PDRectangle(
                    minX - 1, minY - 1, (maxX - minX) + 2, (maxY - minY) + 2));
            a.setColor(new PDColor(new float[]{((m.color >> 16) & 0xFF) / 255f,
                    ((m.color >> 8) & 0xFF) / 255f, (m.color & 0xFF) / 255f},
                    PDDeviceRGB.INSTANCE));
            if (m.brush != 1) {
                // Highlights are drawn at 45% opacity; underlines stay opaque.
                a.setConstantOpacity(0.45f);
            }
            a.setPrinted(true);
            a.setTitlePopup("RABEX");
            a.setCreationDate(Calendar.getInstance());
            // The annotation is added only if an appearance stream was produced. Any failure
            // returns false without touching the page.
            a.constructAppearances(doc);
            if (a.getNormalAppearanceStream() != null) {
                page.getAnnotations().add(a);
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

}
