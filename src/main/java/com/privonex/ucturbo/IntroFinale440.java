/*
 * Draws the final intro page as one custom view whose whole animation is computed from the seconds
 * since the page became active. Static timing helpers turn a time into how many tiles have landed,
 * the mark's size and its fill level, and onDraw reads them on every frame. Before BURST it paints
 * the orbiting tiles around the growing mark and flies each tile along a curve into the centre;
 * from BURST on it paints the flash, sparks and drops, the settled mark and the title and payoff
 * text. setActive starts the clock, moments fires each haptic, note and button reveal once from
 * inside the draw pass, and skip jumps the clock to END.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import java.util.Random;

/**
 * Page 8: the orbiting tiles dive one by one into the centre and assemble the
 * mark, then the title, the payoff line and the button are revealed.
 *
 * All beats are timed against absolute seconds since the page became active.
 */
final class IntroFinale440 {

    static final boolean ENABLED = true;

    static final boolean ORBIT_GROWS = true;

    // geometry is authored in dp and scaled to the page's real size at draw time
    static final float ORX = 128f;
    static final float ORY = 50f;
    static final float OICON = 30f;
    static final float S_SMALL = 62f;
    static final float S_FULL = 132f;
    // fill level of the mark once every tile has landed
    static final float LEVEL_FULL = 0.88f;

    static final int N = IntroOrbit440.items();
    /**
     * Fewer tiles get a longer gap between dives. Worked example with N = 8: GAP is 0.22, BURST =
     * 0.6 + 0.22 * 7 + 0.32 + 0.35 = 2.81 s, TITLE 3.01, SUB 3.21, BUTTON 3.41 and END 3.86.
     */
    static final float GAP = N > 7 ? 0.22f : 0.28f;

    static final float D0 = 0.6f;
    static final float FLY = 0.32f;
    static final float POP = 0.18f;
    // a beat after the last dive lands
    static final float BURST = D0 + GAP * (N - 1) + FLY + 0.35f;
    static final float TITLE = BURST + 0.20f;
    static final float SUB = TITLE + 0.20f;
    static final float BUTTON = SUB + 0.20f;
    static final float END = BUTTON + 0.45f;

    /**
     * Tile i starts its dive at D0 + GAP * i and lands FLY seconds later, so tile 0 lands at 0.92
     * s.
     */
    static float landAt(int i) {
        return D0 + GAP * i + FLY;
    }

    static int landed(float t) {
        int n = 0;
        // Counts tiles rather than dividing time by GAP, so the result stays within 0..N for any
        // t, including negative times.
        for (int i = 0; i < N; i++) if (t >= landAt(i)) n++;
        return n;
    }

    /** Displayed size in dp, before the page scale. Rises as icons land, pops as
     * each one does, and swells just before the burst. */
    static float logoSize(float t) {
        if (t >= BURST) {
            // clamped so the reveal settles at full size
            float g = IntroV2.spring((t - BURST) / 0.55f);
            // Because of the min, the size never exceeds S_FULL. With g = 0 it is 0.55 * 132 =
            // 72.6 dp, and it reaches 132 once g is 1 or more.
            return S_FULL * Math.min(1f, 0.55f + 0.45f * g);
        }
        // The base grows linearly from S_SMALL with no tiles landed to 62 + 70 = 132, which is
        // S_FULL, once all N have landed, so the pre-burst size meets the post-burst target.
        float s = S_SMALL + 70f * landed(t) / N;
        for (int i = 0; i < N; i++) {
            float p = (t - landAt(i)) / POP;
            // Each landing multiplies the size by a sine bump lasting POP seconds, peaking at 1.12
            // when p = 0.5, that is 0.09 s after the landing.
            if (p >= 0f && p < 1f) s *= 1f + 0.12f * (float) Math.sin(p * Math.PI);
        }
        // swell slightly entering the burst
        s *= 1f + 0.10f * IntroV2.sm((t - (BURST - 0.33f)) / 0.33f);
        return s;
    }

    /** Fill level of the mark: rising as tiles land, then settling after the burst. */
    static float liquid(float t) {
        if (t >= BURST) return 0.30f;
        // A small positive floor is returned instead of zero while no tile has landed. With 4 of 8
        // landed the level is 0.88 * 4 / 8 = 0.44.
        return Math.max(0.0001f, LEVEL_FULL * landed(t) / N);
    }

    /** First sentence of the payoff, ending at a danda or at ". ". */
    static String firstSentence(String s) {
        if (s == null) return "";
        int a = s.indexOf("\u0964"), b = s.indexOf(". ");
        // The earlier of the two markers wins, and the cut keeps the danda or the period. For
        // "Ready. Go now" b is 5, e is 6 and the result is "Ready."; with neither marker present
        // the whole string is kept.
        int e = a >= 0 && (b < 0 || a < b) ? a + 1 : (b >= 0 ? b + 1 : s.length());
        return s.substring(0, e).trim();
    }

    /**
     * The title is element [1][0] and the payoff element [2][0] of the language table selected by
     * hi.
     */
    static String title(boolean hi) { return (hi ? IntroV2.HI : IntroV2.EN)[1][0]; }
    static String line(boolean hi) {
        return firstSentence((hi ? IntroV2.HI : IntroV2.EN)[2][0]);
    }

    static View page(IntroV2 a) {
        FrameLayout root = new FrameLayout(a.a);
        // The view fills the page inside this padding, and the outline below clips its drawing to
        // a rounded rectangle of the view's own size.
        root.setPadding(a.a.dp(16f), 0, a.a.dp(16f), a.a.dp(6f));
        FinaleView v = new FinaleView(a);
        int ac = IntroV2.pageColor(8);
        v.setBackground(new SettingsFinish(a.dark, a.a.dp(26f), 0).glassColor(ac));
        v.setClipToOutline(true);
        final float rr = a.a.dp(26f) * ThemeStudio.cornerK;
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline o) {
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), rr);
            }
        });
        root.addView(v, new FrameLayout.LayoutParams(-1, -1));
        // an inert placeholder so this page also has a word layer
        View w = new View(a.a);
        root.addView(w, new FrameLayout.LayoutParams(0, 0));
        a.words[8] = w;
        a.cards[8] = v;
        a.finale440 = v;

        // Accessibility reads the title and the first payoff sentence, because the text is drawn
        // on the canvas rather than held in child views.
        v.setContentDescription(title(a.hindi) + ". " + line(a.hindi));
        return root;
    }

    // ------------------------------------------------------------------------

    static final class FinaleView extends View {
        final IntroV2 a;
        final int color;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();

        /**
         * active tracks setActive; started means the clock in t0 is running; burstFired,
         * buttonShown and fired record which timeline events moments has already played, so each
         * one plays once.
         */
        boolean active, started, burstFired, buttonShown;
        long t0;
        /**
         * The halo's clock value at activation, added to the ring angle so the orbit continues
         * from where the halo left it.
         */
        float phase0;
        int fired;

        final Path path = new Path();

        /**
         * Per spark: angle, travel distance, size and spin rate. Per drop: angle, travel distance
         * and radius. Both are filled once from a fixed seed, so every run shows the same pattern.
         */
        final float[][] sparks = new float[14][4];
        final float[][] drops = new float[18][3];

        FinaleView(IntroV2 a) {
            super(a.a);
            this.a = a;
            color = IntroV2.pageColor(8);
            Random r = new Random(7);
            for (float[] s : sparks) {
                s[0] = (float) (r.nextFloat() * 2 * Math.PI);   // angle
                s[1] = 150 + r.nextFloat() * 120;               // distance (dp)
                s[2] = 7 + r.nextFloat() * 8;                   // size
                s[3] = 4 + r.nextFloat() * 5;                   // spin
            }
            for (float[] z : drops) {
                z[0] = (float) (r.nextFloat() * 2 * Math.PI);
                z[1] = 90 + r.nextFloat() * 160;
                z[2] = 2.5f + r.nextFloat() * 3;
            }
            // tap anywhere to skip straight to the settled result
            setOnClickListener(v -> skip());
        }

        /**
         * Pixels per design dp, shrunk so a 340 x 470 dp layout fits. With d = 3, w = 900 and h =
         * 1500: 900 / 1020 = 0.88 and 1500 / 1410 = 1.06, so u = 3 * 0.88 = 2.65.
         */
        float unit() {
            float s = a.d;
            return s * Math.min(1f, Math.min(getWidth() / (340f * s),
                    getHeight() / (470f * s)));
        }
        float cx() { return getWidth() / 2f; }
        float cy() { return getHeight() * 0.38f; }

        float time() {
            // In still mode the time is always past END, so every frame draws the settled state
            // and every time check treats all beats as finished.
            if (a.still) return END + 1f;
            if (!started) return 0f;
            return (SystemClock.uptimeMillis() - t0) / 1000f;
        }

        /** Centre, radii and icon size of this page's orbit, relative to the pager's
         * parent; false while the page is not laid out. */
        boolean orbitOnScreen(float[] out) {
            View page = a.pages[8];
            // Callers must pass an array of at least five floats. The position adds the pager,
            // page and view offsets but only the page's horizontal translation.
            if (page == null || getWidth() <= 0) return false;
            float u = unit();
            out[0] = a.pager.getLeft() + page.getLeft() + page.getTranslationX()
                    + getLeft() + cx();
            out[1] = a.pager.getTop() + page.getTop() + getTop() + cy();
            out[2] = ORX * u; out[3] = ORY * u; out[4] = OICON * u;
            return true;
        }

        void setActive(boolean on) {
            // Repeated calls with the same value are ignored, so the clock is not restarted while
            // the page stays active.
            if (on == active) return;
            active = on;
            if (on) {
                started = true;
                t0 = SystemClock.uptimeMillis();
                fired = 0; burstFired = false; buttonShown = false;
                // The orbit keeps spinning from the halo's current phase rather than from zero.
                phase0 = a.halo440 != null ? a.halo440.t() : 0f;
                if (!a.still) {
                    a.next.animate().cancel();
                    a.next.setEnabled(false);
                    a.next.animate().alpha(0f).setDuration(140).start();
                } else showButton(false);
            } else {
                started = false;
                // Leaving the page enables the button and sets it fully visible at scale 1 without
                // animation.
                showButton(false);
            }
            invalidate();
        }

        void showButton(boolean anim) {
            buttonShown = true;
            a.next.animate().cancel();
            a.next.setEnabled(true);
            if (anim && !a.still) {
                a.next.setAlpha(0f);
                a.next.setScaleX(0.6f); a.next.setScaleY(0.6f);
                a.next.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(420)
                        .setInterpolator(new OvershootInterpolator(1.6f))
                        .start();
            } else {
                a.next.setAlpha(1f); a.next.setScaleX(1f); a.next.setScaleY(1f);
            }
        }

        void skip() {
            if (!active || a.still || time() >= END) return;
            // Shifting t0 back by END seconds makes time() return END at once. Setting fired and
            // burstFired stops moments from replaying the skipped landings and the burst on the
            // next frame.
            t0 = SystemClock.uptimeMillis() - (long) (END * 1000f);
            fired = N; burstFired = true;
            try { RabexHaptics.confirm(this); } catch (Throwable ignore) {}
            if (!buttonShown) showButton(true);
            invalidate();
        }

        /** Haptics and sounds fire from the frame loop, keyed to the timeline. */
        void moments(float t) {
            if (a.still) return;
            int land = landed(t);
            // A while loop rather than an if, so a long frame that crosses several landings still
            // plays one haptic and one note for each. With N = 8, 8 * 2 / 5 = 3, so tiles 0 to 2
            // tick and the rest use soft.
            while (fired < land) {
                int i = fired++;
                try {
                    if (i < N * 2 / 5) RabexHaptics.tick(this);
                    else RabexHaptics.soft(this);
                } catch (Throwable ignore) {}
                // one note per landed tile, in order
                IntroFeel440.play(getContext(),
                        new float[] { IntroFeel440.noteHz(i + 1) }, 170, 0.16f);
            }
            if (t >= BURST && !burstFired) {
                burstFired = true;
                try { RabexHaptics.burst(this); } catch (Throwable ignore) {}
                // a major arpeggio for the burst
                IntroFeel440.play(getContext(),
                        new float[] { 523.25f, 659.2427f, 783.9855f, 1046.5f }, 460, 0.15f);
            }
            // The button reveal is tied to the frame loop, so it only happens while the view keeps
            // being drawn.
            if (t >= BUTTON && !buttonShown) showButton(true);
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float t = time(), u = unit();
            float cx = cx(), cy = cy();
            // Events fire only while active, but the frame is drawn for any time.
            if (active) moments(t);

            // soft aura behind the mark
            p.setStyle(Paint.Style.FILL);
            p.setShader(new RadialGradient(cx, cy, 170 * u,
                    FeatureTheme.withAlpha(color, 48), FeatureTheme.withAlpha(color, 0),
                    Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, 170 * u, p);
            p.setShader(null);

            IntroLogo440 logo = a.logo440();
            float sizePx = logoSize(t) * u;
            float fill = liquid(t);
            int landed = landed(t);
            // the ring continues from the halo's clock instead of restarting
            float angle = phase0 + 2.2f * t;

            if (t < BURST) {
                // the orbit's far tiles, behind the growing mark
                ring(c, t, angle, u, cx, cy, false);
                // the forming mark fades in as tiles land
                int fillA = (int) ((0.55f + 0.45f * landed / N) * 255f);
                // The mark layer's alpha rises with landings: with none landed it is (int) (0.55 *
                // 255) = 140, and with all landed it is 255.
                int mark = c.saveLayerAlpha(0, 0, w, h, fillA);
                logo.draw(c, cx, cy, sizePx, landed == 0 ? 3f : t + 3f, landed == 0,
                        a.dark, color, 0f, fill);
                c.restoreToCount(mark);
                // Far tiles are painted before the mark and near tiles after it, giving a depth
                // order around the mark.
                ring(c, t, angle, u, cx, cy, true);
                // the divers, drawn full colour on top while they fly
                for (int i = 0; i < N; i++) dive(c, i, t, u, cx, cy, sizePx);
            } else {
                float bt = t - BURST;
                burst(c, bt, u, cx, cy);
                // the settled mark
                logo.draw(c, cx, cy, sizePx,
                        a.still ? 3f : t - BURST + 3f, a.still, a.dark, color, 0f, 0.30f);
                // the payoff, rising in below the mark
                float e = IntroV2.eo((t - TITLE) / 0.45f);
                float se = IntroV2.eo((t - SUB) / 0.40f);
                float baseY = cy + S_FULL * u / 2f;
                // The text slides up by 14 u (the title) and 10 u (the payoff) as its easing value
                // goes from 0 to 1, positioned below the mark's full-size half height.
                text(c, title(a.hindi), cx, baseY + 40f * u + 14f * u * (1f - e),
                        26f, true, a.a.cText(), e, w - 32f * a.d);
                text(c, line(a.hindi), cx, baseY + 74f * u + 10f * u * (1f - se),
                        13.5f, false, a.a.cSub(), se, w - 40f * a.d);
            }
            // keep animating while active and visible
            if (active && !a.still && isShown()) postInvalidateOnAnimation();
        }

        /** The N class tiles circling. {@code upper} selects the tiles with positive
         * depth, which the caller paints after the mark; the others are painted
         * before it, so the mark hides what is behind it. */
        void ring(Canvas c, float t, float angle, float u, float cx, float cy,
                  boolean upper) {
            // Until the page has started, nothing is drawn here when a halo440 exists.
            if (!started && a.halo440 != null) return;
            for (int i = 0; i < N; i++) {
                // A tile is removed from the ring at the moment its dive starts, so it never
                // appears twice.
                if (t >= D0 + GAP * i) continue;         // this one has dived
                IntroOrbit440.place(i, N, angle, ORX * u, ORY * u, 0f, orbitOut);
                // orbitOut[2] is the depth sign used to split tiles between the pass behind the
                // mark and the pass in front of it.
                if ((orbitOut[2] > 0f) != upper) continue;
                IntroOrbit440.icon(c, p, rect, i, cx + orbitOut[0], cy + orbitOut[1],
                        OICON * u * IntroOrbit440.depthScale(orbitOut[2]),
                        IntroOrbit440.depthAlpha(orbitOut[2]), false, a.dark);
            }
        }

        final float[] orbitOut = new float[3];

        void dive(Canvas c, int i, float t, float u, float cx, float cy, float sizePx) {
            float start = D0 + GAP * i, end = start + FLY;
            if (t < start || t >= end) {
                // Before its start the tile is drawn only by ring(). After landing it plays a 0.45
                // s dissolve, then draws nothing.
                if (t < end) return;
                // dissolve: a ring and eight dots spread out from the mark
                float k = (t - end) / 0.45f;
                if (k >= 1f) return;
                int tint = FeatureTheme.tile(IntroOrbit440.itemFamily(i));
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(u * (2.2f * (1f - k) + 0.5f));
                p.setColor(FeatureTheme.withAlpha(Color.WHITE, (int) (255 * 0.8f * (1f - k))));
                c.drawCircle(cx, cy, sizePx * 0.5f + 30f * u * IntroV2.eo(k), p);
                p.setStyle(Paint.Style.FILL);
                for (int q = 0; q < 8; q++) {
                    // The eight dots are 45 degrees apart, and each tile offsets them by 0.4 rad
                    // so successive dissolves do not overlap exactly.
                    double ang = q * Math.PI / 4 + i * 0.4;
                    float rr = sizePx * 0.45f + 38f * u * IntroV2.eo(k);
                    p.setColor(FeatureTheme.withAlpha(tint, (int) (255 * (1f - k))));
                    c.drawCircle(cx + rr * (float) Math.cos(ang), cy + rr * (float) Math.sin(ang),
                            u * (2.6f * (1f - k) + 0.6f), p);
                }
                return;
            }
            IntroOrbit440.place(i, N, 2.2f * start + phase0, ORX * u, ORY * u, 0f, orbitOut);
            float sx = cx + orbitOut[0], sy = cy + orbitOut[1];
            // curve each tile in toward the centre
            float kx = (sx + cx) / 2f + (sy - cy) * 0.6f;
            float ky = (sy + cy) / 2f - (sx - cx) * 0.35f - 40f * u;
            float k = (t - start) / FLY;
            for (int trail = 6; trail >= 0; trail--) {
                // Seven copies are drawn, each trailing the head by 0.06 of the flight, with tk
                // clamped to 0 so trail copies wait at the start. Squaring gives slow departure
                // and fast arrival.
                float tk = Math.max(0f, k - trail * 0.06f);
                float e = tk * tk;
                // quadratic bezier start -> control -> centre
                float iq = (1f - e) * (1f - e), am = 2f * (1f - e) * e, ke = e * e;
                float px = iq * sx + am * kx + ke * cx;
                float py = iq * sy + am * ky + ke * cy;
                IntroOrbit440.icon(c, p, rect, i, px, py,
                        OICON * u * (1f - 0.65f * e),
                        trail == 0 ? 1f : 0.28f * (1f - trail / 7f), false, a.dark);
            }
        }

        void burst(Canvas c, float bt, float u, float cx, float cy) {
            if (a.still) return;
            // The white flash and the coloured ring last 0.6 s, the sparks 0.9 s and the drops 1
            // s. After that this method draws nothing.
            if (bt < 0.6f) {
                float k = bt / 0.6f;
                float r = (60f + 260f * IntroV2.eo(k)) * u;
                p.setShader(new RadialGradient(cx, cy, r,
                        FeatureTheme.withAlpha(Color.WHITE, (int) (230f * (1f - k))),
                        0x00FFFFFF, Shader.TileMode.CLAMP));
                c.drawCircle(cx, cy, r, p);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(u * 3f);
                p.setColor(FeatureTheme.withAlpha(color, (int) (179f * (1f - k))));
                c.drawCircle(cx, cy, (70f + 200f * IntroV2.eo(k)) * u, p);
                p.setStyle(Paint.Style.FILL);
            }
            // sparks fly outward and fall
            float k = bt / 0.9f;
            float fade = Math.max(0f, 1f - k);
            if (fade > 0f) {
                for (float[] s : sparks) {
                    float r = (59.399998f + s[1] * IntroV2.eo(Math.min(1f, k))) * u;
                    float px = cx + r * (float) Math.cos(s[0]);
                    // The bt-squared term adds a downward fall on top of the outward travel, and
                    // grows faster than the outward spread.
                    float py = cy + r * (float) Math.sin(s[0]) + 60f * u * bt * bt;
                    float size = s[2] * u;
                    c.save();
                    c.translate(px, py);
                    // Each spark turns at its own rate s[3] in radians per second, converted to
                    // degrees for the canvas.
                    c.rotate((float) Math.toDegrees(s[3] * bt));
                    path.reset();
                    path.moveTo(-size * 0.5f, -size * 0.3f);
                    path.lineTo(size * 0.6f, -size * 0.1f);
                    path.lineTo(-size * 0.1f, size * 0.6f);
                    path.close();
                    p.setColor(FeatureTheme.withAlpha(Color.WHITE, (int) (191f * fade)));
                    c.drawPath(path, p);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(u);
                    p.setColor(FeatureTheme.withAlpha(color, (int) (255 * 0.6f * fade)));
                    c.drawPath(path, p);
                    p.setStyle(Paint.Style.FILL);
                    c.restore();
                }
            }
            float fade2 = Math.max(0f, 1f - bt);
            if (fade2 > 0f) {
                for (float[] z : drops) {
                    float d = z[1] * IntroV2.eo(Math.min(1f, bt / 0.8f)) * u;
                    p.setColor(FeatureTheme.withAlpha(color, (int) (191f * fade2)));
                    c.drawCircle(cx + d * (float) Math.cos(z[0]),
                            cy + d * (float) Math.sin(z[0]) + 140f * u * bt * bt,
                            z[2] * (1f - 0.4f * bt) * u, p);
                }
            }
        }

        void text(Canvas c, String s, float cx, float y, float sp, boolean bold,
                  int col, float alpha, float max) {
            if (alpha <= 0.01f || s == null || s.isEmpty()) return;
            float size = sp * getResources().getDisplayMetrics().scaledDensity;
            tp.setTypeface(a.face(bold));
            tp.setTextSize(size);
            float mw = tp.measureText(s);
            // The text is shrunk in proportion to fit max. A 300 px measurement against a 250 px
            // limit scales the size by 250 / 300.
            if (mw > max) tp.setTextSize(size * max / mw);
            tp.setTextAlign(Paint.Align.CENTER);
            // The fade multiplies the colour's own alpha instead of replacing it.
            tp.setColor(FeatureTheme.withAlpha(col, (int) (((col >>> 24) & 0xff) * alpha)));
            // Subtracting the negative ascent makes y the top of the text rather than its
            // baseline.
            c.drawText(s, cx, y - tp.ascent(), tp);
        }
    }
}
