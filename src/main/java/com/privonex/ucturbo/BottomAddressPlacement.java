/*
 * Positions the address field inside the toolbar and places its suggestions list just above or
 * below the field, depending on where the chrome sits. Layout is touched only when a position
 * actually changes.
 */
package com.privonex.ucturbo;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Places the address field and its suggestions list for top or bottom chrome. */
final class BottomAddressPlacement {
    private BottomAddressPlacement() {}

    /**
     * Compact mode places the field before the forward button, otherwise before the back button.
     * It returns false when any view is missing or not a child of the bar.
     */
    static boolean apply(LinearLayout bar, View url, View back, View forward, boolean compact) {
        if (bar == null || url == null || back == null || forward == null ||
            url.getParent() != bar || back.getParent() != bar || forward.getParent() != bar) return false;
        LinearLayout.LayoutParams urlParams = (LinearLayout.LayoutParams) url.getLayoutParams();
        int backIndex = bar.indexOfChild(back);
        int forwardIndex = bar.indexOfChild(forward);
        if (backIndex < 0 || forwardIndex < 0) return false;
        int insertIndex = compact ? forwardIndex : backIndex;
        int current = bar.indexOfChild(url);
        // For example, with the field at index 0 and back at 3, removing the field shifts back to
        // 2, so it is inserted at 2.
        if (current < insertIndex) insertIndex--; // account for the imminent removal
        if (current == insertIndex) return true; // already in place; do not invalidate
        bar.removeView(url);
        bar.addView(url, insertIndex, urlParams);
        return true;
    }

    static void suggestions(FrameLayout root, View field, ScrollView list,
                                    boolean bottomChrome, int gapPx) {
        // A field without a window token has no valid position yet.
        if (root == null || field == null || list == null || field.getWindowToken() == null) return;
        int[] rootAt = new int[2];
        int[] fieldAt = new int[2];
        root.getLocationInWindow(rootAt);
        field.getLocationInWindow(fieldAt);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) list.getLayoutParams();
        int gravity = params.gravity;
        int top = params.topMargin;
        int bottom = params.bottomMargin;
        if (bottomChrome) {
            params.gravity = Gravity.BOTTOM;
            params.topMargin = 0;
            // Places the list bottom gapPx above the field. For example, root height 2000, field
            // top 1850 and gap 8 give a margin of 158.
            params.bottomMargin = Math.max(0, root.getHeight() -
                (fieldAt[1] - rootAt[1]) + gapPx);
        } else {
            params.gravity = Gravity.TOP;
            params.bottomMargin = 0;
            // Places the list top gapPx below the field's bottom edge.
            params.topMargin = Math.max(0, (fieldAt[1] - rootAt[1]) +
                field.getHeight() + gapPx);
        }
        // Params are set only on a change, which avoids needless relayout.
        if (gravity != params.gravity || top != params.topMargin || bottom != params.bottomMargin) {
            list.setLayoutParams(params);
        }
    }
}
