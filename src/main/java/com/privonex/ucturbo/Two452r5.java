/*
 * Draws a download's progress as a band of per-piece blocks and builds a scrollable row of action
 * chips. The color helpers derive each block color from one base color and a day or night flag
 * through Card452. Strip turns SegmentScheduler.Pieces into block fractions and states, and band
 * paints a Strip. pieces decides whether an item gets the band at all, and that choice also sets
 * its bottom padding.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

final class Two452r5 {
    static final boolean ON = true;

    static final int OVERALL_DAY = 112;
    static final int ACTIVE_DAY = 112;
    static final int PENDING_DAY = 64;
    static final int ACTIVE_NIGHT = 128;
    static final int PENDING_NIGHT = 80;
    static final int OVERALL_NIGHT = 112;

    static final double DARKER = 0.30;

    static final double LIGHTER_DAY = 0.15;
    static final double LIGHTER_NIGHT = 0.30;

    static final int TRACK_DAY = 0xD9FFFFFF;
    static final int TRACK_NIGHT = 0x8C0A121A;

    /**
     * Block states stored in Strip.kind; band colors ACTIVE and PART alike and lays their partial
     * fill on top.
     */
    static final byte PENDING = 0;
    static final byte ACTIVE = 1;
    static final byte DONE = 2;
    static final byte PART = 3;

    static final int INSET = 3;
    static final int BAND = 5;
    static final int PAD_BOTTOM = 12;
    static final int SIDE = 12;
    static final int CHIP_GAP = 6;
    /**
     * Upper bound on blocks; read doubles its unit until the plan fits.
     */
    static final int MAX_BLOCKS = 400;

    static final String OVERALL = "Whole file";
    static final String LEGEND = "Dark fill = whole file · light blocks = pieces";
    static final String NO_PIECES = "One connection: no separate pieces";

    static final int CHIP_H = 32;
    static final int CHIP_ICON = 15;
    /**
     * SEL and SEL_ICON are parallel by index, and chips colors index 3 differently, so reordering
     * one means updating the others.
     */
    static final String[] SEL = {"Pause", "Resume", "Priority", "Remove", "Clear"};
    static final String[] SEL_ICON =
            {"pause", "play", "up", "trash", "x"};

    private Two452r5() {}

    static int darker(int base) {
        return Card452.mix(base, 0xFF000000, DARKER);
    }

    static int lighter(int base, boolean dark) {
        return Card452.mix(base, 0xFFFFFFFF, dark ? LIGHTER_NIGHT : LIGHTER_DAY);
    }

    static int overall(int base, boolean dark) {
        return Card452.tint(darker(base), dark ? OVERALL_NIGHT : OVERALL_DAY);
    }

    static int pending(int base, boolean dark) {
        return Card452.tint(lighter(base, dark), dark ? PENDING_NIGHT : PENDING_DAY);
    }

    static int activeTrack(int base, boolean dark) {
        return Card452.tint(lighter(base, dark), dark ? ACTIVE_NIGHT : ACTIVE_DAY);
    }

    static int track(boolean dark) {
        return dark ? TRACK_NIGHT : TRACK_DAY;
    }

    static int piece(int base, boolean dark) {
        // Keeps the lighter color's RGB but forces full opacity.
        return 0xFF000000 | (lighter(base, dark) & 0x00FFFFFF);
    }

    /**
     * Returns the lowest contrast of base against the track over each theme ground, both bare and
     * with the overall tint laid over it; 99 is only a starting ceiling.
     */
    static double worst(int base, int card, boolean dark) {
        double min = 99;
        int[] grounds = dark ? Card452.DARK_BASES : Card452.LIGHT_BASES;
        int trackTint = dark ? 0x15182838 : 0x18FFFFFF;
        for (int ground : grounds) {
            int track = Card452.over(trackTint, ground);

            min = Math.min(min, Card452.contrast(base, track));

            min = Math.min(min,
                    Card452.contrast(base, Card452.over(overall(card, dark), track)));
        }
        return min;
    }

    static float width(float fraction, float track) {
        // The fraction is clamped to 0..1, so 1.4 gives the full track and -0.2 gives zero.
        return track * Math.max(0, Math.min(1, fraction));
    }

    static boolean pieces(DlCore.Item item) {
        // There is no band when the size is unknown, for statuses 3, 6 and 7, or when a stream
        // plan is set. Otherwise Chunk452 can enable it, or it appears when two or more segments
        // are found, read under the segs lock.
        if (item == null || item.total <= 0
                || item.status == 3
                || item.status == 6
                || item.status == 7) return false;
        if (item.streamPlan != null && !item.streamPlan.isEmpty()) return false;
        if (Chunk452.on(item)) return true;
        synchronized (item.segs) {
            return item.segs.size() >= 2;
        }
    }

    static int rows(DlCore.Item item) {
        // At least one piece is passed, so rows is never asked for zero.
        return Chunk452.rows(Math.max(1, Chunk452.pieces(item)));
    }

    static int padBottom(DlCore.Item item) {
        return pieces(item) ? PAD_BOTTOM : 6;
    }

    static void band(Canvas canvas, Paint p, Strip strip, float x, float cy,
                     float w, float h, float inset, int base, boolean dark) {
        int piece = piece(base, dark);
        int pend = pending(base, dark);
        int activeFill = activeTrack(base, dark);
        p.setColor(track(dark));
        // The track is drawn inset pixels larger on every side so it frames the blocks.
        canvas.drawRect(x - inset, cy - inset, x + w + inset, cy + h + inset, p);
        for (int i = 0; i < strip.n; i++) {
            float fromX = x + strip.x0[i] * w;
            float toX = x + strip.x1[i] * w;
            // Blocks wider than three insets lose inset pixels on the right as a gap, narrower
            // ones touch, and each block is at least 1 pixel wide.
            if (toX - fromX > 3 * inset) toX = toX - inset;
            p.setColor(strip.kind[i] == ACTIVE || strip.kind[i] == PART ? activeFill
                    : strip.kind[i] == DONE ? piece : pend);
            canvas.drawRect(fromX, cy, Math.max(fromX + 1, toX), cy + h, p);
            if (strip.kind[i] == ACTIVE || strip.kind[i] == PART) {
                float filled = strip.fill[i];
                if (filled > 0) {
                    p.setColor(piece);
                    // ACTIVE and PART blocks draw their finished share from the left in the piece
                    // color.
                    canvas.drawRect(fromX, cy, fromX + (toX - fromX) * filled, cy + h, p);
                }
            }
        }
    }

    /**
     * Reusable flat arrays for one pass of blocks: x0 and x1 are fractions of the whole file, fill
     * and got hold the done share, and bytes holds the size; n, done and active are the counts
     * from the last read.
     */
    static final class Strip {
        float[] x0 = new float[64];
        float[] x1 = new float[64];
        float[] fill = new float[64];
        byte[] kind = new byte[64];
        long[] bytes = new long[64];
        long[] got = new long[64];
        int n;
        int done;
        int active;

        void ensure(int need) {
            // Grows to the larger of need and double the current size; contents are dropped, which
            // works only because read calls it before adding any block.
            if (need <= x0.length) return;
            int n = Math.max(need, x0.length * 2);
            x0 = new float[n];
            x1 = new float[n];
            fill = new float[n];
            kind = new byte[n];
            bytes = new long[n];
            got = new long[n];
        }

        void read(SegmentScheduler.Pieces pc, long total, long unit) {
            n = 0;
            done = 0;
            active = 0;
            // n is reset to zero, so an unsegmented or sizeless item yields no blocks.
            if (pc == null || !pc.segmented || total <= 0) return;

            int planned = 0;
            for (int i = 0; i < pc.n; i++) planned += split(pc, i, unit);
            if (planned > MAX_BLOCKS) {
                // Doubling stops once the plan fits, or when the unit reaches the total size or is
                // not positive, so more than MAX_BLOCKS can remain in those cases.
                while (planned > MAX_BLOCKS && unit > 0 && unit < total) {
                    unit *= 2;
                    planned = 0;
                    for (int i = 0; i < pc.n; i++) planned += split(pc, i, unit);
                }
            }
            ensure(planned);
            for (int i = 0; i < pc.n; i++) {
                long start = pc.st[i];
                long end = pc.en[i];
                long got = pc.ps[i];
                int parts = split(pc, i, unit);
                // Started or active segments stay one block; untouched ones are cut into
                // unit-sized pending blocks, and the last one ends at the segment end so it takes
                // the remainder.
                if (parts <= 1) {
                    add(start, end, got, pc.act[i], total);
                } else {
                    for (int k = 0; k < parts; k++) {
                        long pa = start + k * unit;
                        long pb = k == parts - 1 ? end : pa + unit - 1;
                        // got equals the block start, so each split block is recorded with no
                        // bytes done.
                        add(pa, pb, pa, false, total);
                    }
                }
            }
        }

        static int split(SegmentScheduler.Pieces pc, int i, long unit) {
            long seg = pc.en[i] - pc.st[i] + 1;
            boolean untouched = !pc.act[i] && pc.ps[i] <= pc.st[i];
            // Example with unit 1000: a 2500-byte untouched segment gives 3 blocks, 2400 gives 2
            // because the 400-byte tail is under half a unit, and 1400 stays as 1 because it is
            // not over 1.5 units.
            if (untouched && unit > 0) {
                long half = unit / 2;
                if (seg > unit + half) {
                    long up = (seg + unit - 1) / unit;
                    long down = up - 1;
                    // a tail shorter than half a unit joins the previous block
                    return (int) Math.max(1, Math.min(0x1FFFFFFF, seg - unit * down < half ? down : up));
                }
            }
            return 1;
        }

        void add(long start, long end, long got, boolean streaming, long total) {
            long bytes = Math.max(1, end - start + 1);
            // Bytes done are clamped to the block, so start 0, end 999 and got 250 store 1000
            // bytes, 250 done, fill 0.25, and PART when not streaming.
            long at = Math.max(0, Math.min(bytes, got - start));
            x0[n] = SegmentScheduler.Pieces.frac(start, total);
            x1[n] = SegmentScheduler.Pieces.frac(end + 1, total);
            this.bytes[n] = bytes;
            this.got[n] = at;
            fill[n] = (float) at / bytes;
            // DONE wins over the streaming flag; only DONE and ACTIVE blocks are counted.
            kind[n] = at >= bytes ? DONE : streaming ? ACTIVE : at > 0 ? PART : PENDING;
            if (kind[n] == DONE) done++;
            else if (kind[n] == ACTIVE) active++;
            n++;
        }

        int cells(int slots, float[] fill, byte[] kind) {
            if (n == 0 || slots <= 0) return 0;
            // Packs n blocks into at most slots cells of group blocks each: n 10 and slots 4 give
            // group 3 and 4 cells of 3, 3, 3 and 1 blocks. The cells are written into the caller's
            // arrays, which need room for that many.
            int group = (n + slots - 1) / slots;
            int cells = (n + group - 1) / group;
            for (int cell = 0; cell < cells; cell++) {
                int from = cell * group;
                int to = Math.min(n, (cell + 1) * group);
                long bytes = 0, at = 0;
                boolean live = false, finished = true;
                for (int i = from; i < to; i++) {
                    bytes += this.bytes[i];
                    at += got[i];
                    live |= this.kind[i] == ACTIVE;
                    finished &= this.kind[i] == DONE;
                }
                // Fill is weighted by bytes; a cell is DONE only if all its blocks are, ACTIVE if
                // any block is, then PART if any bytes are done.
                fill[cell] = bytes <= 0 ? 0 : (float) at / bytes;
                kind[cell] = finished ? DONE : live ? ACTIVE : at > 0 ? PART : PENDING;
            }
            return cells;
        }
    }

    /**
     * Adds a translation for each of the three labels, keyed by the English text, without
     * replacing an existing entry.
     */
    static void hi(Map<String, String> map) {
        map.putIfAbsent(LEGEND,
                "\u0917\u0939\u0930\u093e \u0930\u0902\u0917 = \u092a\u0942\u0930\u0940 \u092b\u093c\u093e\u0907\u0932 \u00b7 \u0939\u0932\u094d\u0915\u0947 \u092c\u094d\u0932\u0949\u0915 = \u091f\u0941\u0915\u0921\u093c\u0947");
        map.putIfAbsent(OVERALL, "\u092a\u0942\u0930\u0940 \u092b\u093c\u093e\u0907\u0932");
        map.putIfAbsent(NO_PIECES,
                "\u090f\u0915 \u0915\u0928\u0947\u0915\u094d\u0936\u0928: \u0905\u0932\u0917 \u091f\u0941\u0915\u0921\u093c\u0947 \u0928\u0939\u0940\u0902");
    }

    static View chips(MainActivity activity, int textColor,
                      android.view.View.OnClickListener listener) {
        android.widget.HorizontalScrollView scroller =
                new android.widget.HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        android.widget.LinearLayout row = new android.widget.LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(14), 0, activity.dp(14), activity.dp(6));
        scroller.addView(row);
        for (int i = 0; i < SEL.length; i++) {
            // Index 3 gets a fixed color instead of textColor.
            int color = i == 3 ? 0xFFD8434C : textColor;
            View chip = chip(activity, SEL[i], SEL_ICON[i], color);
            // The English label is the tag, so the shared listener can tell chips apart through
            // getTag.
            chip.setTag(SEL[i]);
            // Each click gives haptic feedback through RabexHaptics.tick before passing the view
            // on to listener.
            chip.setOnClickListener(v -> {
                RabexHaptics.tick(v);
                listener.onClick(v);
            });
            android.widget.LinearLayout.LayoutParams params =
                    new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                            activity.dp(CHIP_H));
            params.rightMargin = activity.dp(CHIP_GAP);
            row.addView(chip, params);
        }
        return scroller;
    }

    static View chip(MainActivity activity, String label, String icon, int textColor) {
        boolean dark = activity.dark();
        android.widget.LinearLayout chip = new android.widget.LinearLayout(activity);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(activity.dp(10), 0, activity.dp(12), 0);
        // The background, icon and label colors come from the Card452 pill helpers for the current
        // day or night setting.
        chip.setBackground(activity.round(Card452.pillBg(textColor, dark), 16));
        chip.setMinimumHeight(activity.dp(CHIP_H));
        View iconView = new IconView(activity, icon, Card452.pillText(textColor, dark)).stroke(1.7f);
        chip.addView(iconView, new android.widget.LinearLayout.LayoutParams(activity.dp(CHIP_ICON), activity.dp(CHIP_ICON)));
        TextView text = activity.tv(label, 13, Card452.pillText(textColor, dark));
        one(text);
        text.setPadding(activity.dp(6), 0, 0, 0);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        chip.addView(text, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        // The label doubles as the accessibility description.
        chip.setContentDescription(text.getText());
        RabexMotion.press(chip);
        return chip;
    }

    /**
     * Forces a single unhyphenated line with no font padding so the label stays centered in the
     * fixed-height chip.
     */
    static void one(TextView text) {
        text.setSingleLine(true);
        text.setMaxLines(1);
        text.setIncludeFontPadding(false);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);
        text.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE);
    }
}
