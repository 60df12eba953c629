/*
 * Keeps at most MAX validated Edit records in insertion order. add rejects the 101st, undo drops
 * only the newest and does nothing when empty, and snapshot returns a read-only copy that later
 * add or undo calls don't change.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Bounded list of visual text replacements with undo. */
final class PdfVisualEdits {
    static final int MAX = 100;
    final ArrayList<Edit> edits = new ArrayList<>();

    void add(Edit edit) {
        if (edits.size() >= MAX) throw new IllegalArgumentException("Maximum 100 replacements");
        edits.add(edit);
    }

    void undo() { if (!edits.isEmpty()) edits.remove(edits.size() - 1); }

    List<Edit> snapshot() { return Collections.unmodifiableList(new ArrayList<>(edits)); }

    static final class Edit {
        final int page;
        final float left, top, right, bottom, size;
        final String text;
        final int ink, background;

        Edit(int page, float l, float t, float r, float b, String text, float fontFraction,
             int ink, int background) {
            // Summing the five floats lets one finite check catch any NaN, infinity or overflowing
            // sum. The box must lie in 0..1 with left < right and top < bottom, so 0.1, 0.2, 0.5,
            // 0.3 passes while left = right = 0.5 fails. ink and background are not checked.
            if (page < 0 || !Float.isFinite(l + t + r + b + fontFraction) ||
                    l < 0 || t < 0 || r > 1 || b > 1 || l >= r || t >= b ||
                    fontFraction <= 0 || fontFraction > 1 || text == null || text.length() > 300 ||
                    text.indexOf('\n') >= 0) {
                throw new IllegalArgumentException("Invalid edit");
            }
            this.page = page; left = l; top = t; right = r; bottom = b;
            this.text = text; size = fontFraction; this.ink = ink; this.background = background;
        }
    }
}
