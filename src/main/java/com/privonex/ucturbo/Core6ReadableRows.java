/*
 * Reworks rows built by MainActivity so their text wraps instead of being cut off. row builds a
 * row with mrow and can stack a subtitle under the first plain TextView. shieldToggle resizes a
 * row that holds a switch. Both call wrap, which walks the whole view tree.
 */
package com.privonex.ucturbo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Core6ReadableRows {
    private Core6ReadableRows() {
    }

    /**
     * Removes the single-line limit, line cap, ellipsis and horizontal scrolling from every
     * TextView in the tree. CompoundButton subclasses such as switches and checkboxes are
     * TextViews too, so they are skipped to keep their own layout.
     */
    static void wrap(View view) {
        if (view instanceof TextView && !(view instanceof CompoundButton)) {
            TextView textView = (TextView) view;
            textView.setSingleLine(false);
            textView.setMaxLines(Integer.MAX_VALUE);
            textView.setEllipsize(null);
            textView.setHorizontallyScrolling(false);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) wrap(group.getChildAt(i));
        }
    }

    // Turns a title row into a two-level row: the existing title on top and the
    // subtitle wrapping beneath it, keeping the row's action and theme colours.
    static View row(MainActivity activity, String title, String subtitle, Runnable action) {
        View row = activity.mrow(title, null, action);
        // A null or empty subtitle leaves the row from mrow unchanged apart from wrapping.
        if (row instanceof LinearLayout && subtitle != null && !subtitle.isEmpty()) {
            LinearLayout parent = (LinearLayout) row;
            TextView titleView = null;
            int titleIndex = -1;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child instanceof TextView && !(child instanceof CompoundButton)) {
                    titleView = (TextView) child;
                    titleIndex = i;
                    break;
                }
            }
            if (titleView != null) {
                // The title's old layout params are reused, so the new text column takes over the
                // title's size and weight.
                LinearLayout.LayoutParams oldParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
                // The title must be detached first, because a view that still has a parent cannot
                // be added to another one.
                parent.removeView(titleView);
                LinearLayout text = new LinearLayout(activity);
                text.setOrientation(LinearLayout.VERTICAL);
                text.addView(titleView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView description = activity.tv(subtitle, 12.5f, activity.cSub());
                description.setPadding(0, activity.dp(2), 0, 0);
                text.addView(description, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Inserted at the title's old index to keep child order around any switch or icon.
                parent.addView(text, titleIndex, oldParams);
                // Sets 8dp vertical padding to fit the two stacked lines.
                parent.setPadding(parent.getPaddingLeft(), activity.dp(8), parent.getPaddingRight(), activity.dp(8));
            }
        }
        wrap(row);
        return row;
    }

    // Gives the row's switch a fixed compact size and lets its text block take the remaining width.
    static void shieldToggle(MainActivity activity, View row) {
        // Wrapping is done first, so a row that is not a LinearLayout still gets multi-line text.
        wrap(row);
        if (!(row instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) row;
        // Baseline alignment is turned off so that the 48dp switch does not shift to line up with
        // the first text line.
        parent.setBaselineAligned(false);
        parent.setClipChildren(false);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            LinearLayout.LayoutParams params;
            if (child instanceof CompoundButton) {
                params = new LinearLayout.LayoutParams(activity.dp(56), activity.dp(48));
                params.leftMargin = activity.dp(8);
                params.rightMargin = activity.dp(8);
                child.setMinimumWidth(0);
                child.setPadding(0, 0, 0, 0);
            } else if (child instanceof LinearLayout) {
                // With zero width and weight 1, the text block takes whatever space remains after
                // the 56dp switch and its 16dp of margins.
                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            } else {
                // Other children keep their existing layout params.
                continue;
            }
            child.setLayoutParams(params);
        }
    }
}
