/*
 * Appends a smaller red "Coming Soon" suffix to a text view's text and gives the view a matching
 * spoken description. markFirst searches a view tree depth-first for the first non-empty TextView
 * to tag, and append skips text that already holds the suffix, so repeated calls never stack it.
 */
package com.privonex.ucturbo;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adds a consistent, accessible "Coming Soon" marker to placeholder controls.
 */
final class ComingSoonTag {
    static CharSequence label(String base) {
        SpannableString s = new SpannableString(base + "  Coming Soon");
        // The spans start at the base length, so for "Sync" they cover characters 4 to 15: the two
        // spaces plus the suffix.
        int start = base.length();
        s.setSpan(new ForegroundColorSpan(0xFFE34C55), start,
                s.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(0.74f), start, s.length(),
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    static void append(TextView tv) {
        String base = tv.getText().toString();
        if (base.contains("Coming Soon")) return;
        tv.setText(label(base));
        tv.setContentDescription(UiText.t(base) + UiText.t(". Coming Soon. Not available yet."));
    }

    /** Marks the first non-empty text inside the view and returns the view. */
    static View marked(View v) {
        markFirst(v);
        return v;
    }

    /**
     * Returns true once a TextView is tagged, which stops every enclosing loop; empty TextViews
     * and other leaf views return false.
     */
    static boolean markFirst(View v) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            if (tv.getText().length() == 0) return false;
            append(tv);
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (markFirst(group.getChildAt(i))) return true;
            }
        }
        return false;
    }
}
