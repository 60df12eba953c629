/*
 * Builds and shows a bottom-sheet dialog of link actions, where each label in `labels` is paired
 * by position with a Runnable in `actions`. `show` lays out a header (an icon or the host's letter
 * as avatar, plus title and optional subtitle), then up to four tiles for labels that have a spec
 * row in `rows`, then a scrolling list of the other labels. `bigIndices` and `spec` link labels to
 * spec rows, read as label, icon key and tile caption. Every tile and list item calls `run`, which
 * dismisses the dialog before running the chosen action. The list is capped at 52% of the window
 * height after its first layout.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

/**
 * Link action sheet: a header with avatar, title and subtitle, an optional
 * row of prominent icon tiles, and a scrolling list of the remaining actions.
 */
final class ActionSheet437 {

    private ActionSheet437() {}

    /**
     * Indices of up to {@code maxTiles} actions that get a prominent
     * icon tile row at the top of the sheet, in the order of {@code rows}.
     */
    static int[] bigIndices(List<String> labels, String[][] rows, int maxTiles) {
        // The scratch array is sized to rows.length because each spec row adds at most one index;
        // the result is then trimmed to the n entries found. Example: labels [Open, Copy, Share],
        // rows for Share, Missing and Open, maxTiles 4 gives [2, 0].
        int[] idx = new int[rows.length];
        int n = 0;
        for (String[] row : rows) {
            int i = labels.indexOf(row[0]);
            // Rows whose label is not in labels are skipped. Once maxTiles indices are collected,
            // later rows are ignored. indexOf picks the first matching label.
            if (i >= 0 && n < maxTiles) idx[n++] = i;
        }
        int[] out = new int[n];
        System.arraycopy(idx, 0, out, 0, n);
        return out;
    }

    /**
     * Linear search that returns the first row whose element 0 equals label, or null when no row
     * matches.
     */
    static String[] spec(String[][] rows, String label) {
        for (String[] r : rows) if (r[0].equals(label)) return r;
        return null;
    }

    /**
     * Per-item icon keys: the row's icon when the label has a spec in
     * {@code rows}, else the icon {@link LinkSheet436#icon} picks for the label.
     */
    static String[] glyphs(List<String> labels, String[][] rows) {
        int k = labels.size();
        String[] g = new String[k];
        for (int i = 0; i < k; i++) {
            // With a null rows table, every label falls back to LinkSheet436.icon.
            String[] r = rows == null ? null : spec(rows, labels.get(i));
            g[i] = r != null ? r[1] : LinkSheet436.icon(labels.get(i));
        }
        return g;
    }

    static Dialog show(final MainActivity a, int tint, String title, String subtitle,
                       String host, String heroIcon, List<String> labels,
                       final List<Runnable> actions, String[][] rows,
                       final Set<String> sel, boolean priv) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        // One-element holder so that click handlers, created before the dialog exists, read the
        // dialog at tap time. It is filled just after bsheet returns.
        final Dialog[] hh = new Dialog[1];
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(a.dp(2), 0, 0, a.dp(8));
        FrameLayout avatar = new FrameLayout(a);
        avatar.setBackground(a.round(FeatureTheme.withAlpha(tint, a.dark()?0x33:0x1F), 10));
        if (heroIcon != null) {
            avatar.addView(new IconView(a, heroIcon, tint).stroke(1.8f),
                    new FrameLayout.LayoutParams(a.dp(20), a.dp(20), Gravity.CENTER));
        } else {
            // Without a hero icon, the avatar shows a letter taken from the host. A null host
            // passes an empty string.
            TextView av = a.tv(LinkSheet436.letter(host == null ? "" : LinkSheet436.host(host)), 15, tint);
            av.setTypeface(Typeface.DEFAULT_BOLD);
            av.setGravity(Gravity.CENTER);
            av.setTag("rabexKeepInk");
            avatar.addView(av, new FrameLayout.LayoutParams(-1, -1));
            // The cached site icon is bound only outside private mode and only when a host is
            // known. Any failure is swallowed, so the letter stays in place.
            if (!priv && host != null) { try { a.icons().bindCached(avatar, host); } catch (Throwable ignored) {} }
        }
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(avatar, new LinearLayout.LayoutParams(a.dp(36), a.dp(36)));
        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(a.dp(10), 0, 0, 0);
        TextView t1 = a.tv(title == null ? "" : title, 14.5f, a.cText());
        t1.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t1.setMaxLines(2);
        t1.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(t1);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView sub = a.tv(subtitle, 12, a.cSub());
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            sub.setTag("rabexKeepInk");
            text.addView(sub);
        }
        head.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(head);
        // Marks the labels shown as tiles, so the list loop skips them and each action appears
        // once.
        final boolean[] isBig = new boolean[labels.size()];
        int[] bigIdx = bigIndices(labels, rows, 4);
        if (bigIdx.length > 0) {
            LinearLayout bigRow = new LinearLayout(a);
            bigRow.setBaselineAligned(false);
            for (int k : bigIdx) {
                isBig[k] = true;
                // This is never null here, because bigIndices only returns indices whose label
                // matched a spec row.
                final String[] row = spec(rows, labels.get(k));
                boolean selk = sel != null && sel.contains(labels.get(k));
                // A label in sel is drawn in a fixed highlight colour chosen by theme instead of
                // the tint.
                final int color = selk ? (a.dark() ? 0xFFFFB4AB : 0xFFB33149) : tint;
                LinearLayout tile = new LinearLayout(a);
                tile.setOrientation(LinearLayout.VERTICAL);
                tile.setGravity(Gravity.CENTER_HORIZONTAL);
                tile.setPadding(0, a.dp(7), 0, a.dp(6));
                tile.setBackground(a.round(FeatureTheme.withAlpha(color, a.dark()?0x2A:0x16), 14));
                tile.addView(new IconView(a, row[1], color).stroke(1.8f),
                        new LinearLayout.LayoutParams(a.dp(22), a.dp(22)));
                TextView tl = a.tv(row[2], 12, a.cText());
                tl.setGravity(Gravity.CENTER);
                tl.setSingleLine(true);
                tl.setEllipsize(TextUtils.TruncateAt.END);
                tl.setPadding(a.dp(2), a.dp(4), a.dp(2), 0);
                tile.addView(tl);
                tile.setContentDescription(labels.get(k));
                tile.setFocusable(true);
                RabexMotion.press(tile);
                // k is the label's index into actions, so tapping the tile dismisses the sheet and
                // runs the matching Runnable.
                tile.setOnClickListener(v -> { run(hh[0], actions, k); });
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                tp.setMargins(a.dp(3), 0, a.dp(3), 0);
                bigRow.addView(tile, tp);
            }
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.bottomMargin = a.dp(8);
            root.addView(bigRow, bp);
        }
        final ScrollView sv = new ScrollView(a);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        for (int i = 0; i < labels.size(); i++) {
            if (isBig[i]) continue;
            String lab = labels.get(i);
            final boolean selrow = sel != null && sel.contains(lab);
            final int col = selrow ? (a.dark() ? 0xFFFFB4AB : 0xFFB33149) : a.cText();
            final int idx = i;
            LinearLayout item = new LinearLayout(a);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setMinimumHeight(a.dp(44));
            item.setPadding(a.dp(8), 0, a.dp(8), 0);
            // List items always take their icon from LinkSheet436.icon, even when a spec row
            // exists for the label.
            item.addView(new IconView(a, LinkSheet436.icon(lab), selrow ? col : a.cSub()).stroke(1.7f),
                    new LinearLayout.LayoutParams(a.dp(20), a.dp(20)));
            TextView lt = a.tv(lab, 14, col);
            lt.setPadding(a.dp(12), 0, 0, 0);
            lt.setSingleLine(true);
            lt.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(lt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            item.setContentDescription(lab);
            item.setFocusable(true);
            item.setBackground(a.round(0, 12));
            RabexMotion.press(item);
            item.setOnClickListener(v -> { run(hh[0], actions, idx); });
            list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        root.addView(sv, new LinearLayout.LayoutParams(-1, -2));
        Dialog d = a.bsheet(root);
        // Assigned before show(), so any tap already finds the dialog to dismiss.
        hh[0] = d;
        if (priv && d.getWindow() != null) MainActivity.secureWindow(d.getWindow());
        // The cap is 52% of SplitWindow443.h. For example, 2000 px gives 1040 px.
        final int cap = (int) (SplitWindow443.h(a) * 0.52f);
        // Cap the list at about half the window height once it has been laid out.
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Runs once and then unregisters itself. If the first layout makes the ScrollView
                // taller than cap (say 1300 against 1040), it gets a fixed height of cap so the
                // list scrolls. A later growth in content is not re-capped.
                if (sv.getHeight() > cap) sv.setLayoutParams(new LinearLayout.LayoutParams(-1, cap));
                sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        d.show();
        return d;
    }

    static void run(Dialog h, List<Runnable> acts, int idx) {
        // Any dismiss failure is ignored, so the action still runs. With a null dialog, only the
        // action runs. idx must be a valid index into acts.
        if (h != null) try { h.dismiss(); } catch (Throwable ignored) {}
        acts.get(idx).run();
    }
}
