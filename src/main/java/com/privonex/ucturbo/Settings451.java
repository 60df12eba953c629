/*
 * Restyles an already built settings page into a denser layout and estimates the heights that
 * layout takes. compactMain walks the page's direct children once and sends each one to searchBar,
 * group or label, matched by its background type or child structure. group in turn sends each row
 * to row. The OLD_ constants hold the larger sizes the page is first built with, and label and row
 * scale text by the OLD/new ratio. Because scaling multiplies the current pixel size, both methods
 * check their padding first so a second pass does not shrink text again.
 */
package com.privonex.ucturbo;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Settings451 {
    /**
     * Compact sizes in dp, passed through MainActivity.dp before use, except the *_SP text sizes
     * and the two MAX_LINES counts.
     */
    static final int ROW_MIN = 48, ROW_PAD_V = 5, ROW_PAD_L = 6, ROW_PAD_R = 4, TEXT_PAD_L = 10,
            TEXT_PAD_R = 8, ICON = 24, ICON_PAD = 5, CHEVRON = 18, CHEVRON_PAD = 4, CARD_GAP = 4,
            SEC_TOP = 12, SEC_BOTTOM = 4, DIVIDER_LEFT = 40, DIVIDER_RIGHT = 12, GROUP_PAD_H = 8,
            GROUP_PAD_V = 2, GROUP_RADIUS = 18, LABEL_PAD_TOP = 10, LABEL_PAD_BOTTOM = 4,
            LABEL_BAR_H = 10, SEARCH_PAD_V = 8, SEARCH_GLYPH = 20, RX_PAD_H = 8, RX_PAD_V = 2,
            RX_RADIUS = 18, RX_TOP = 4, WHATSNEW_GAP = 4, MIN_TOUCH = 48, TITLE_MAX_LINES = 2,
            SUB_MAX_LINES = 2;
    static final float TITLE_SP = 13.5f, SUB_SP = 12f, LABEL_SP = 11f;

    /**
     * These equal the sizes SettingsDiscovery builds with (60 dp minimum row, 7 dp row padding, 30
     * dp icon, 22 dp chevron, 48 dp divider inset, 24 dp radius), so they describe a page before
     * compaction.
     */
    static final int OLD_ROW_MIN = 60, OLD_ROW_PAD_V = 7, OLD_TEXT_PAD_L = 12, OLD_ICON = 30,
            OLD_ICON_PAD = 7, OLD_CHEVRON = 22, OLD_CHEVRON_PAD = 5, OLD_CARD_GAP = 5,
            OLD_SEC_TOP = 16, OLD_DIVIDER_LEFT = 48, OLD_GROUP_PAD_H = 10, OLD_GROUP_PAD_V = 3,
            OLD_GROUP_RADIUS = 24, OLD_LABEL_PAD_TOP = 14, OLD_LABEL_PAD_BOTTOM = 6,
            OLD_LABEL_BAR_H = 11, OLD_SEARCH_PAD_V = 10, OLD_SEARCH_GLYPH = 22, OLD_RX_PAD_H = 10,
            OLD_RX_PAD_V = 3, OLD_RX_TOP = 6, OLD_WHATSNEW_GAP = 6;
    static final float OLD_TITLE_SP = 14f, OLD_LABEL_SP = 11.5f;

    private Settings451() {
    }

    /**
     * Approximates one rendered text line as 1.34 times the font size, e.g. 13.5 sp gives about
     * 18.09 dp.
     */
    static float lineDp(float sp) {
        return sp * 1.34f;
    }

    /**
     * Padding plus title and description lines, never below ROW_MIN; rowDp(1, 1) = round(10 +
     * 18.09 + 16.08) = 34, so the result is 48.
     */
    static int rowDp(int titleLines, int descLines) {
        return Math.max(ROW_MIN, Math.round(ROW_PAD_V * 2
                + titleLines * lineDp(TITLE_SP)
                + descLines * lineDp(SUB_SP)));
    }

    /**
     * Uses the OLD padding and floor with the compact text sizes; oldRowDp(1, 1) = round(14 +
     * 18.09 + 16.08) = 48, raised to 60.
     */
    static int oldRowDp(int titleLines, int descLines) {
        return Math.max(OLD_ROW_MIN, Math.round(OLD_ROW_PAD_V * 2
                + titleLines * lineDp(TITLE_SP)
                + descLines * lineDp(SUB_SP)));
    }

    /**
     * 10 + 4 + round(14.74) = 29 dp.
     */
    static int labelDp() {
        return LABEL_PAD_TOP + LABEL_PAD_BOTTOM + Math.round(lineDp(LABEL_SP));
    }

    /**
     * 14 + 6 + round(15.41) = 35 dp.
     */
    static int oldLabelDp() {
        return OLD_LABEL_PAD_TOP + OLD_LABEL_PAD_BOTTOM + Math.round(lineDp(OLD_LABEL_SP));
    }

    /**
     * Label plus bottom gap plus one-title, one-description rows, with a 1 dp divider between rows
     * but not after the last; sectionDp(3) = 29 + 4 + 3 × 48 + 2 = 179, and zero rows gives 33.
     */
    static int sectionDp(int rows) {
        int out = labelDp() + SEC_BOTTOM;
        for (int i = 0; i < rows; i++) {
            out += rowDp(1, 1) + (i < rows - 1 ? 1 : 0);
        }
        return out;
    }

    /**
     * Same sum with OLD sizes and a 6 dp gap: oldSectionDp(3) = 35 + 6 + 3 × 60 + 2 = 223.
     */
    static int oldSectionDp(int rows) {
        int out = oldLabelDp() + 6;
        for (int i = 0; i < rows; i++) {
            out += oldRowDp(1, 1) + (i < rows - 1 ? 1 : 0);
        }
        return out;
    }

    /**
     * True when a row with the longest allowed description still clears the touch minimum:
     * rowDp(1, 2) = round(10 + 18.09 + 32.16) = 60 > 48.
     */
    static boolean sane() {
        return rowDp(1, SUB_MAX_LINES) > MIN_TOUCH;
    }

    /**
     * Null arguments do nothing. The background type is checked first, so a search bar or grouped
     * panel is never treated as a label.
     */
    static void compactMain(final MainActivity activity, final LinearLayout content) {
        if (activity == null || content == null) return;
        try {
            for (int i = 0; i < content.getChildCount(); i++) {
                final int index = i;
                final View child = content.getChildAt(i);
                // Each child has its own catch, so one child that fails to restyle leaves the rest
                // of the page still processed.
                try {
                    if (!(child instanceof LinearLayout)) continue;
                    final LinearLayout group = (LinearLayout) child;
                    if (group.getBackground() instanceof KnowledgeSearchFinish) {
                        searchBar(activity, group);
                    } else if (group.getBackground() instanceof SettingsFinish
                            && ((SettingsFinish) group.getBackground()).grouped) {
                        // The index > 0 test keeps isWhatsNewSlot from reading the child at -1.
                        group(activity, group, index > 0 && isWhatsNewSlot(content, index));
                    } else if (isLabel(group)) {
                        label(activity, group);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Expects index ≥ 1; true when the child just before is the search bar, so the group directly
     * under it gets the smaller bottom gap.
     */
    static boolean isWhatsNewSlot(LinearLayout content, int index) {
        View previous = content.getChildAt(index - 1);
        return previous instanceof LinearLayout
                && ((LinearLayout) previous).getBackground()
                instanceof KnowledgeSearchFinish;
    }

    /**
     * Matches the structure SettingsDiscovery.label builds: a plain View bar (exact class, so
     * subclasses fail) followed by a TextView tagged "rabexKeepInk".
     */
    static boolean isLabel(LinearLayout group) {
        return group.getChildCount() == 2
                && group.getChildAt(0).getClass() == View.class
                && group.getChildAt(1) instanceof TextView
                && "rabexKeepInk".equals(group.getChildAt(1).getTag());
    }

    /**
     * Sets label padding, shortens the bar and scales the heading from OLD_LABEL_SP to LABEL_SP
     * (11/11.5, about 0.957).
     */
    static void label(MainActivity a, LinearLayout group) {
        // Already compacted: skip so the text is not scaled twice.
        if (group.getPaddingTop() == a.dp(LABEL_PAD_TOP)
                && group.getPaddingBottom() == a.dp(LABEL_PAD_BOTTOM)) {
            return;
        }
        group.setPadding(group.getPaddingLeft(), a.dp(LABEL_PAD_TOP),
                group.getPaddingRight(), a.dp(LABEL_PAD_BOTTOM));
        // The bar's layout params may be null, in which case only the padding and text change.
        View rail = group.getChildAt(0);
        ViewGroup.LayoutParams railParams = rail.getLayoutParams();
        if (railParams != null) {
            railParams.height = a.dp(LABEL_BAR_H);
            rail.setLayoutParams(railParams);
        }
        TextView text = (TextView) group.getChildAt(1);
        scaleText(text, OLD_LABEL_SP, LABEL_SP);
    }

    /**
     * Sets absolute sizes only, so running it again leaves the same result; the glyph is resized
     * only when it is the first child.
     */
    static void searchBar(MainActivity a, LinearLayout group) {
        group.setPadding(group.getPaddingLeft(), a.dp(SEARCH_PAD_V),
                group.getPaddingRight(), a.dp(SEARCH_PAD_V));
        if (group.getChildCount() > 0 && group.getChildAt(0) instanceof IconView) {
            IconView glyph = (IconView) group.getChildAt(0);
            ViewGroup.LayoutParams params = glyph.getLayoutParams();
            if (params != null) {
                params.width = a.dp(SEARCH_GLYPH);
                params.height = a.dp(SEARCH_GLYPH);
                glyph.setLayoutParams(params);
            }
        }
    }

    /**
     * Replaces the panel background with a smaller-radius one and tightens padding, then adjusts
     * dividers and rows inside.
     */
    static void group(MainActivity a, LinearLayout group,
                      boolean whatsNew) {
        group.setPadding(a.dp(GROUP_PAD_H), a.dp(GROUP_PAD_V),
                a.dp(GROUP_PAD_H), a.dp(GROUP_PAD_V));
        // A new drawable is built rather than edited; marking it grouped keeps compactMain
        // recognising this panel on any later pass.
        SettingsFinish panel = new SettingsFinish(a.dark(),
                a.dp(GROUP_RADIUS), 0).glass(a, 4);
        panel.grouped = true;
        group.setBackground(panel);
        if (whatsNew) {
            ViewGroup.LayoutParams params = group.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins =
                        (ViewGroup.MarginLayoutParams) params;
                margins.bottomMargin = a.dp(WHATSNEW_GAP);
                group.setLayoutParams(params);
            }
        }
        // Plain View children are the 1 dp dividers and get the compact inset; LinearLayout
        // children are rows.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getClass() == View.class) {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (!(params instanceof ViewGroup.MarginLayoutParams)) continue;
                ViewGroup.MarginLayoutParams margins =
                        (ViewGroup.MarginLayoutParams) params;
                margins.leftMargin = a.dp(DIVIDER_LEFT);
                margins.rightMargin = a.dp(DIVIDER_RIGHT);
                child.setLayoutParams(params);
            } else if (child instanceof LinearLayout) {
                row(a, (LinearLayout) child);
            }
        }
    }

    /**
     * Only rows whose first child is an icon tile and that have at least one more child are
     * touched.
     */
    static void row(MainActivity a, LinearLayout row) {
        if (row.getChildCount() < 2
                || !(row.getChildAt(0) instanceof IconView)) {
            return;
        }
        // Already compacted rows keep their title size, so the text is not scaled twice.
        final boolean compacted = row.getPaddingTop() == a.dp(ROW_PAD_V)
                && row.getPaddingBottom() == a.dp(ROW_PAD_V);
        // The compacted flag above is read before this padding is set, since setting it would make
        // every row look compacted.
        row.setMinimumHeight(a.dp(ROW_MIN));
        row.setPadding(a.dp(ROW_PAD_L), a.dp(ROW_PAD_V),
                a.dp(ROW_PAD_R), a.dp(ROW_PAD_V));
        View tile = row.getChildAt(0);
        tile.setPadding(a.dp(ICON_PAD), a.dp(ICON_PAD),
                a.dp(ICON_PAD), a.dp(ICON_PAD));
        ViewGroup.LayoutParams tileParams = tile.getLayoutParams();
        if (tileParams != null) {
            tileParams.width = a.dp(ICON);
            tileParams.height = a.dp(ICON);
            tile.setLayoutParams(tileParams);
        }

        View textPart = row.getChildAt(1);
        if (textPart instanceof LinearLayout) {
            LinearLayout text = (LinearLayout) textPart;
            text.setPadding(a.dp(TEXT_PAD_L), 0,
                    a.dp(TEXT_PAD_R), 0);
            for (int i = 0; i < text.getChildCount(); i++) {
                View value = text.getChildAt(i);
                if (!(value instanceof TextView)) continue;
                TextView textView = (TextView) value;
                // Every TextView in the text column, description included, may wrap to two lines
                // and is cut with an ellipsis after that.
                textView.setSingleLine(false);
                textView.setMaxLines(TITLE_MAX_LINES);
                // Only the first TextView, the title, is scaled: 14 sp becomes 13.5 sp (ratio
                // about 0.964); the description is already 12 sp in both layouts.
                if (i == 0 && !compacted) {
                    scaleText(textView, OLD_TITLE_SP, TITLE_SP);
                }
                textView.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        // The identity check keeps the icon tile from being handled as the chevron.
        View chevron = row.getChildAt(row.getChildCount() - 1);
        if (chevron instanceof IconView && chevron != tile) {
            chevron.setPadding(a.dp(CHEVRON_PAD), a.dp(CHEVRON_PAD),
                    a.dp(CHEVRON_PAD), a.dp(CHEVRON_PAD));
            ViewGroup.LayoutParams params = chevron.getLayoutParams();
            if (params != null) {
                params.width = a.dp(CHEVRON);
                params.height = a.dp(CHEVRON);
                chevron.setLayoutParams(params);
            }
        }
    }

    /**
     * Multiplies the current pixel size by newSp/oldSp, so each call compounds; e.g. a 42 px title
     * scaled 14 to 13.5 becomes 40.5 px. A non-positive oldSp returns early, which avoids dividing
     * by zero.
     */
    static void scaleText(TextView text, float oldSp, float newSp) {
        if (text == null || oldSp <= 0f) return;
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                text.getTextSize() * (newSp / oldSp));
    }
}
