package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/**
 * Icon orbit for the intro tour: the app's own glass tiles, in the hue they wear on
 * the home grid, ride an ellipse that wraps the current feature card.
 */
final class IntroOrbit440 {

    /**
     * Entry i is the family of STARTER_ICON[i]. starters() counts STARTER_ICON, so both arrays
     * must keep the same length.
     */
    static final boolean CARRY_440 = true;

    // Starter modules at the head of the ellipse: icon names from the shared IconView,
    // families from the home grid.
    static final String[] STARTER_ICON = { "incog", "play", "doc" };
    static final int[] STARTER_FAMILY = { 18, 1, 19 };

    /**
     * At t = PERIOD the angle in placeF has advanced one full turn.
     */
    static final float PERIOD = 9f;                 // seconds per idle orbit
    static final float HALO_IN = 6f;                // dp inset: orbit clear of the card corners.
    static final float HALO_TOP = 6f;               // dp: orbit centre below the card top
    static final float HALO_RY = 17f;               // dp: vertical radius
    static final float HALO_ICON = 22f;             // dp: icon size

    static int starters() { return STARTER_ICON.length; }
    /**
     * Ring order is the starters first, then ORB_ICON in order. For example, with 3 starters,
     * index 3 is ORB_ICON[0].
     */
    static int items() { return starters() + IntroV2.ORB_ICON.length; }

    static String itemIcon(int i) {
        int s = starters();
        return i < s ? STARTER_ICON[i] : IntroV2.ORB_ICON[i - s];
    }

    static int itemFamily(int i) {
        int s = starters();
        return i < s ? STARTER_FAMILY[i] : IntroV2.ORB_FAMILY[i - s];
    }

    // Page -> ring index: card k rests on the k-th carried module.
    static int itemOfCard(int card) { return starters() + card - 1; }
    // Modules on the ring for a page: starters show from the start, card k
    // brings one more module.
    static int onRing(int page) {
        // Page 0 or below adds no carried module. Pages past ORB_ICON.length add none either.
        int joined = Math.max(0, Math.min(IntroV2.ORB_ICON.length, page));
        return starters() + joined;
    }
    static int welcomeItems() { return starters(); }

    // ---- geometry: ONE ellipse wraps every card -------------------------------------

    static void place(int i, int n, float t, float rx, float ry, float rotDeg, float[] out) {
        placeF(i, n, t, rx, ry, rotDeg, out);
    }

    /** Place module i of n on the ellipse at clock t. out = {x, y, depth}: depth
     * in [-1,1] sets scale/alpha and back-to-front draw order. */
    static void placeF(float i, float n, float t, float rx, float ry, float rotDeg,
                       float[] out) {
        // n may be fractional while modules join, so positions slide instead of jumping.
        double a = i * 2.0 * Math.PI / Math.max(1f, n) - Math.PI / 2
                 + t * 2.0 * Math.PI / PERIOD;
        // The angle starts at -π/2, so at t = 0 module 0 sits at the top of the ellipse (y = -ry)
        // with depth -1, the back.
        double rr = Math.toRadians(rotDeg);
        double ex = rx * Math.cos(a), ey = ry * Math.sin(a);
        // This is a 2D rotation by rotDeg about the centre. onDraw passes 0, so the ellipse stays
        // axis-aligned.
        out[0] = (float) (ex * Math.cos(rr) - ey * Math.sin(rr));
        out[1] = (float) (ex * Math.sin(rr) + ey * Math.cos(rr));
        // Depth comes from the unrotated angle: the lower half of the ellipse is the front (depth
        // > 0).
        out[2] = (float) Math.sin(a);
    }

    // A resting module's scale/alpha by depth.
    static float depthScale(float d) { return 0.72f + 0.40f * (d + 1f) / 2f; }
    /**
     * Scale runs from 0.72 at depth -1, through 0.92 at 0, to 1.12 at 1. Alpha runs from 0.55 to
     * 1.0.
     */
    static float depthAlpha(float d) { return 0.55f + 0.45f * (d + 1f) / 2f; }

    // Every carried module is lit from its first appearance.
    static boolean lit(int i, int page) { return true; }

    // Ease-in-out cubic on a clamped 0..1 input.
    static float eio(float t) {
        float x = clamp01(t);
        // For example, 0.25 gives 0.0625, 0.5 gives 0.5 and 0.75 gives 0.9375.
        return x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2f * x + 2f, 3) / 2f;
    }

    static float clamp01(float f) { return Math.max(0f, Math.min(1f, f)); }

    static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    // ---- the draw ------------------------------------------------------------------

    static final class Halo extends View {
        final IntroV2 w; final float d;
        final long t0 = SystemClock.uptimeMillis(); int maxPage = 0;
        /**
         * Indexed by card number 1..8, and slot 0 stays unused. Item indices read in onDraw reach
         * min(maxPage, ORB_ICON.length), so they must stay within 8.
         */
        final long[] joinAt = new long[9];                          // card k -> join start
        final float[][] src = new float[9][2];                      // bloom sources
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF(), cardB = new RectF(), tmp = new RectF();
        final float[] out = new float[3];
        final float[] fin = new float[5];                          // finale pearl frame
        /**
         * onRing(maxPage) must not exceed these 12 rows.
         */
        final float[][] ring = new float[12][4];                   // x, y, depth, size per module

        Halo(IntroV2 w) {
            super(w.a);
            this.w = w; this.d = w.d;
            // The overlay is decorative. It takes no clicks or focus, so touches and focus reach
            // the views beneath.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setClickable(false); setFocusable(false);
        }

        /**
         * Reduce-motion freezes the orbit at one fixed clock, so positions are the same every
         * frame.
         */
        float t() { return w.still ? 0.64285713f : (SystemClock.uptimeMillis() - t0) / 1000f; }

        /** The feature card's on-screen rect. */
        boolean settled(int page, RectF out) {
            View c = w.cards[page], pv = w.pages[page];
            // A zero width means the card is not laid out yet, and the caller retries.
            if (c == null || pv == null || c.getWidth() <= 0) return false;
            float x = w.pager.getLeft() + pv.getLeft();
            float y = w.pager.getTop() + pv.getTop();
            // The card may sit one container below the page. That container's offset is added, one
            // level only.
            View inner = (c.getParent() instanceof View) ? (View) c.getParent() : null;
            if (inner != null && inner != pv) { x += inner.getLeft(); y += inner.getTop(); }
            // A scrolled page moves its card up by the scroll amount.
            if (pv instanceof ScrollView) y -= pv.getScrollY();
            float l = x + c.getLeft(), tp = y + c.getTop();
            out.set(l, tp, l + c.getWidth(), tp + c.getHeight());
            return true;
        }

        /** Records join times for newly reached cards and where each card sits, so a
         * new module can bloom from its source card. */
        void reach(int page) {
            long now = SystemClock.uptimeMillis();
            // Only newly reached cards are recorded, capped at 8 to fit joinAt.
            for (int k = maxPage + 1; k <= Math.min(page, 8); k++) {
                joinAt[k] = w.still ? now - 10000 : now; // reduce-motion: they appear, not bloom
                // Card 8 takes its bloom source from card 7's rect.
                if (settled(Math.min(k, 7), tmp)) { src[k][0] = tmp.centerX(); src[k][1] = tmp.centerY(); }
            }
            // maxPage never decreases, so modules stay on the ring when paging back.
            maxPage = Math.max(maxPage, page);
        }

        float ringSize(long now) {                      // fractional: joins ease in
            float size = starters();
            for (int k = 1; k <= Math.min(maxPage, IntroV2.ORB_ICON.length); k++) {
                // Each join grows the ring over 550 ms. For example, 275 ms in it counts as half a
                // slot.
                float f = w.still ? 1f : eio((now - joinAt[k]) / 550f);
                size += f;
            }
            // The floor of 1 keeps the angular spacing in placeF defined.
            return Math.max(1f, size);
        }

        @Override protected void onDraw(Canvas cv) {
            if (w.closing) return;
            float pos = w.pos;
            // Rounding counts a page once a swipe passes halfway, so its module joins before the
            // page settles.
            reach(Math.max(w.page, Math.round(pos)));
            // The overlay fades in over the first 0.6 of a page.
            float y = IntroV2.sm(pos / 0.6f);
            // Past page 7 the orbit either converges into the finale pearls or fades out.
            boolean hasFinale = w.finale440 != null;
            // The finale ramps from 0 to 1 as pos goes from 7 to 8.
            float toFinale = pos > 7f ? IntroV2.sm(clamp01(pos - 7f)) : 0f;
            if (!hasFinale) { y *= (1f - toFinale); toFinale = 0f; }
            // Once the finale runs it owns the light.
            if (hasFinale && w.finale440.started) y = 0f;
            // When nearly invisible, nothing is drawn and no further frame is requested.
            if (y <= 0.01f) return;

            // The nearest card is clamped to 1..7, so page 0 wraps card 1.
            if (!settled(Math.max(1, Math.min(7, Math.round(pos))), cardB)) {
                // Card not laid out yet: try again next frame.
                if (!w.still) postInvalidateOnAnimation();
                return;
            }
            // The centre sits HALO_TOP dp below the card top, so the ellipse straddles the top
            // edge.
            float cx = cardB.centerX(), cy = cardB.top + HALO_TOP * d;
            float hw = cardB.width() / 2f - HALO_IN * d;
            float rx = hw, ry = HALO_RY * d, isz = HALO_ICON * d;
            // fin holds {cx, cy, rx, ry, icon size}. Convergence happens only when the finale
            // reports an on-screen frame.
            if (toFinale > 0f && w.finale440.orbitOnScreen(fin)) { // converge into the real pearls
                cx = lerp(cx, fin[0], toFinale); cy = lerp(cy, fin[1], toFinale);
                rx = lerp(rx, fin[2], toFinale); ry = lerp(ry, fin[3], toFinale);
                isz = lerp(isz, fin[4], toFinale);
            }
            long now = SystemClock.uptimeMillis();
            float t = t(), n = ringSize(now);
            int vis = onRing(maxPage), st = starters();
            // sel is the ring index of the current card's module. It is -1 on page 0 and past the
            // last module.
            int sel = Math.round(pos) >= 1 && Math.round(pos) <= IntroV2.ORB_ICON.length
                ? itemOfCard(Math.round(pos)) : -1;

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, d * 0.8f));
            p.setColor(FeatureTheme.withAlpha(IntroV2.pageColor(Math.max(1, Math.min(8, Math.round(pos)))),
                (int) (77 * y)));                                       // ~30%
            r.set(cx - rx, cy - ry, cx + rx, cy + ry);
            cv.drawOval(r, p);
            p.setStyle(Paint.Style.FILL);

            // Join blooms: interpolate from the revealing card toward the resting
            // angle over ~500ms with ease-out cubic.
            float[][] sp = ring;
            for (int i = 0; i < vis; i++) {
                placeF(i, n, t, rx, ry, 0f, out);
                sp[i][0] = cx + out[0]; sp[i][1] = cy + out[1]; sp[i][2] = out[2];
                sp[i][3] = 1f;                                  // size factor
                // i = st gives card 1. Starters give an item of 0 or less and never bloom.
                int item = i - st + 1;                          // carried module or starter
                if (item >= 1 && !w.still) {
                    // Ease-out cubic over 500 ms. For example, u = 0.5 gives e = 0.875.
                    float u = clamp01((now - joinAt[item]) / 500f);
                    if (u < 1f) {
                        float e = 1f - (float) Math.pow(1f - u, 3);
                        sp[i][0] = lerp(src[item][0], sp[i][0], e);
                        sp[i][1] = lerp(src[item][1], sp[i][1], e);
                        // Depth starts at 1, so a blooming module draws in front of the rest.
                        sp[i][2] = lerp(1f, sp[i][2], e);
                        sp[i][3] = IntroV2.spring(u);
                    }
                }
            }
            // Draw back to front: each pass picks the deepest module not drawn yet.
            boolean[] drawn = new boolean[vis];
            // Each pass picks the smallest remaining depth, and ties keep ring order.
            for (int step = 0; step < vis; step++) {
                int idx = -1;
                for (int k = 0; k < vis; k++)
                    if (!drawn[k] && (idx < 0 || sp[k][2] < sp[idx][2])) idx = k;
                drawn[idx] = true;
                float dep = sp[idx][2];
                boolean spark = toFinale > .5f || lit(idx - st, maxPage);
                boolean selZ = toFinale < .5f && idx == sel;
                float sz = sp[idx][3] * isz * depthScale(dep) * (selZ
                    ? 1.28f * (w.still ? 1f : 1f + .06f * (float) Math.sin(t * 6f)) : 1f);
                int cs = cv.save();
                // The back half is clipped at the card top, so it seems to pass behind the card.
                // This stops once convergence passes halfway.
                if (dep <= 0f && toFinale < .5f) cv.clipRect(0f, 0f, getWidth(), cardB.top); // horizon
                // The focused module glows in its own tile colour.
                if (selZ) {
                    int c = FeatureTheme.tile(itemFamily(idx));
                    // The glow radius is 1.3× the icon, at alpha y·80 fading to 0 at the rim.
                    p.setShader(new RadialGradient(sp[idx][0], sp[idx][1], 1.3f * sz,
                        FeatureTheme.withAlpha(c, (int) (y * 80)), FeatureTheme.withAlpha(c, 0),
                        Shader.TileMode.CLAMP));
                    cv.drawCircle(sp[idx][0], sp[idx][1], 1.3f * sz, p);
                    p.setShader(null);
                }
                IntroOrbit440.icon(cv, p, r, idx,
                    sp[idx][0], sp[idx][1], sz, (spark ? 1f : .85f) * (depthAlpha(dep) * y), !spark, w.dark);
                // This undoes the per-module horizon clip.
                cv.restoreToCount(cs);
            }
            // The animation loop runs only while shown and motion is allowed.
            if (!w.still && isShown()) postInvalidateOnAnimation();
        }

    }

    /** Icon = the app's grid tile (gradient, gloss and soft rim) carrying a white glyph
     * (IconView strokes). A back tile is a frosted pad with a coloured rim and glyph,
     * fainter in dark mode. */
    static void icon(Canvas cv, Paint p, RectF r, int item,
                     float cx, float cy, float sz, float a, boolean back, boolean dark) {
        // Invisible or sub-pixel tiles are skipped.
        if (a <= .01f || sz <= 1f) return;
        // Forces the tile colour opaque, so transparency comes only from a.
        int col = FeatureTheme.tile(itemFamily(item)) | 0xFF000000;
        // For example, sz 40 with cornerK 1 gives a radius of 12.8.
        float rad = 0.32f * sz * ThemeStudio.cornerK;
        r.set(cx - sz / 2f, cy - sz / 2f, cx + sz / 2f, cy + sz / 2f);
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        if (back) {
            p.setColor(FeatureTheme.withAlpha(-1, (int) ((dark ? 36 : 140) * a)));
            cv.drawRoundRect(r, rad, rad, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, sz * 0.045f));
            p.setColor(FeatureTheme.withAlpha(col, (int) (191 * a)));
            cv.drawRoundRect(r, rad, rad, p);
        } else {
            p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                new int[] { IntroV2.bright(col), col, IntroV2.deeper(col) }, new float[] { 0f, .48f, 1f },
                Shader.TileMode.CLAMP));
            // The alpha also applies while a shader is set, so the body and gloss fade with a.
            p.setAlpha((int) (a * 255));
            cv.drawRoundRect(r, rad, rad, p);
            p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                new int[] { 0x60FFFFFF, 0x00FFFFFF }, new float[] { 0f, .45f }, Shader.TileMode.CLAMP));
            cv.drawRoundRect(r, rad, rad, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            // The rim width follows the radius: a radius of 11 gives 1.4 px.
            p.setStrokeWidth(Math.max(1f, 1.4f * rad / 11f));
            p.setColor(FeatureTheme.withAlpha(0xA8FFFFFF, (int) (168 * a)));
            cv.drawRoundRect(r, rad, rad, p);
        }
        p.setStyle(Paint.Style.FILL);
        // The paint is shared, so alpha is reset before the glyph colour is set.
        p.setAlpha(255);
        // The glyph inside, drawn on a 24-unit grid: tile colour on a back tile, white otherwise.
        int glyph = back ? col : -1;
        float g = sz * 0.62f, gx = cx - g / 2f, gy = cy - g / 2f;
        cv.save();
        cv.translate(gx, gy);
        // Stroke width 2 is in grid units, i.e. 2·g/24 px. For example, sz 40 gives g 24.8 and
        // about 2.07 px.
        cv.scale(g / 24f, g / 24f);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(FeatureTheme.withAlpha(glyph, (int) (a * 255 * (back ? .85f : 1f))));
        IconView.draw(cv, itemIcon(item), p);
        cv.restore();
        p.setStyle(Paint.Style.FILL);
        // Leaves the shared paint as FILL with width 1. Cap and join stay round.
        p.setStrokeWidth(1f);
    }

    // ---- attach --------------------------------------------------------------------

    static void attach(IntroV2 w) {
        // Any failure building or adding the overlay is swallowed, and the intro runs without the
        // orbit.
        try {
            Halo halo = new Halo(w);
            w.halo440 = halo;
            // -1 is match-parent both ways, so the overlay fills the root.
            w.root.addView(halo, new FrameLayout.LayoutParams(-1, -1));
        } catch (Throwable ignored) { }
    }
}
