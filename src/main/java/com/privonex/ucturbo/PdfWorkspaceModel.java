/*
 * Holds an editable PDF workspace: an ordered list of page references (source file, page index,
 * stable id, rotation) plus normalized annotation marks, with bounded undo and redo snapshots.
 * Mutating methods call checkpoint before they change state, which snapshots pages and marks,
 * clears redo and bumps version. Undo and redo trade snapshots between the two stacks. pristine
 * tells whether the workspace still matches the opened file, and pdf maps normalized points into
 * PDF space for a page's rotation.
 */
package com.privonex.ucturbo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Rotation-aware page composition and normalized mark geometry for the PDF workspace. */
final class PdfWorkspaceModel {
    static final int MAX_PAGES = 2_000;
    static final int MAX_MARKS = 4_000;
    static final int T_INK_OLD = 1, T_RECT = 2, T_TEXT = 3, T_SIGN_OLD = 4, T_LINE = 5, T_NOTE = 6, T_INK = 7, T_IMAGE = 8, T_MARKUP = 9;
    static final int B_PEN = 0, B_PENCIL = 1, B_MARKER = 2, B_HIGHLIGHTER = 3;

    /**
     * Rises on every checkpoint and every restore, including undo and redo, and never falls.
     */
    int version;
    final ArrayList<PageRef> pages = new ArrayList<>();
    final ArrayList<Mark> marks = new ArrayList<>();
    final ArrayDeque<State> undo = new ArrayDeque<>();
    final ArrayDeque<State> redo = new ArrayDeque<>();
    final String originalFile;
    final int originalCount;
    /**
     * Only grows, so page ids stay unique across appends even after removals; rotate and remove
     * select pages by id, not position.
     */
    int nextId;

    PdfWorkspaceModel(String filePath, int pageCount) {
        if (pageCount < 1 || pageCount > MAX_PAGES) throw new IllegalArgumentException("Maximum 2000 pages");
        originalFile = filePath;
        originalCount = pageCount;
        for (int i = 0; i < pageCount; i++) pages.add(new PageRef(filePath, i, nextId++));
    }

    static final class PageRef {
        final String file;
        final int index;
        final int id;
        int rotation;
        PageRef(String f, int i, int id) { file = f; index = i; this.id = id; }
        /**
         * Snapshots need real copies because rotation is mutable on live pages.
         */
        PageRef copy() { PageRef p = new PageRef(file, index, id); p.rotation = rotation; return p; }
    }

    static final class Mark {
        final int page, type, color, brush;
        final float width;
        final float[] xy, pressure;
        final String text;
        Mark(int page, int type, int color, float[] xy, String text) {
            this(page, type, color, xy, text, 0f, 0, null);
        }
        Mark(int page, int type, int color, float[] xy, String text, float width, int brush, float[] pressure) {
            // xy holds x,y pairs, so at least two points and an even length are required.
            if (xy == null || xy.length < 4 || xy.length > MAX_MARKS || xy.length % 2 != 0) throw new IllegalArgumentException("Invalid mark");
            // Values up to 0.0001 outside [0,1] are accepted and later clamped, so -0.00005 is
            // stored as 0.
            for (float v : xy) if (!Float.isFinite(v) || v < -.0001f || v > 1.0001f) throw new IllegalArgumentException("Invalid coordinates");
            if (text != null && text.length() > 600) throw new IllegalArgumentException("Text limit");
            // A pressure array whose length differs from the point count is dropped rather than
            // rejected; a bad width falls back to 0.
            if (pressure != null && pressure.length != xy.length / 2) pressure = null;
            if (!Float.isFinite(width) || width < 0 || width > .3f) width = 0f;
            // Arrays are cloned so the caller's arrays can't change a stored mark; with and
            // recolor build new marks instead of editing.
            this.page = page; this.type = type; this.color = color; this.xy = xy.clone();
            for (int i = 0; i < this.xy.length; i++) this.xy[i] = Math.max(0f, Math.min(1f, this.xy[i]));
            this.text = text; this.width = width; this.brush = brush; this.pressure = pressure == null ? null : pressure.clone();
        }
        Mark with(float[] nextXy, float nextWidth) { return new Mark(page, type, color, nextXy, text, nextWidth, brush, pressure); }
        Mark recolor(int nextColor) { return new Mark(page, type, nextColor, xy, text, width, brush, pressure); }
        boolean shape() { return text != null && text.startsWith("shape:"); }
        float[] bounds() {
            // Starts from inverted extremes so the first point sets each edge.
            float left = 1f, top = 1f, right = 0f, bottom = 0f;
            for (int i = 0; i + 1 < xy.length; i += 2) {
                left = Math.min(left, xy[i]); right = Math.max(right, xy[i]);
                top = Math.min(top, xy[i + 1]); bottom = Math.max(bottom, xy[i + 1]);
            }
            // Text reserves a box from its first point, clipped to the page: a point at (0.8, 0.5)
            // gives right 1.0 and bottom at least 0.54.
            if (type == T_TEXT) { right = Math.max(right, Math.min(1f, xy[0] + .30f)); bottom = Math.max(bottom, Math.min(1f, xy[1] + .04f)); }
            if (type == T_NOTE) { left = xy[0]; top = xy[1]; right = Math.min(1f, xy[0] + .04f); bottom = Math.min(1f, xy[1] + .03f); }
            return new float[]{left, top, right, bottom};
        }
    }

    static final class State {
        final ArrayList<PageRef> pages = new ArrayList<>();
        final ArrayList<Mark> marks;
        State(PdfWorkspaceModel m) { for (PageRef p : m.pages) pages.add(p.copy()); marks = new ArrayList<>(m.marks); }
    }

    /**
     * push adds at the head, so trimming from the tail drops the oldest beyond 60.
     */
    void checkpoint() { undo.push(new State(this)); while (undo.size() > 60) undo.removeLast(); redo.clear(); version++; }
    /**
     * The limit is checked before checkpoint, so a rejected add leaves history untouched.
     */
    void add(Mark m) { if (marks.size() >= MAX_MARKS) throw new IllegalArgumentException("Maximum 4000 marks on one document"); checkpoint(); marks.add(m); }
    void setMarks(List<Mark> next) { checkpoint(); marks.clear(); marks.addAll(next); }
    /**
     * to is an index after removal: moving 0 to 2 in [A,B,C] gives [B,C,A].
     */
    void move(int from, int to) { if (from < 0 || to < 0 || from >= pages.size() || to >= pages.size() || from == to) return; checkpoint(); PageRef p = pages.remove(from); pages.add(to, p); }
    void rotate(Set<Integer> ids) { if (ids.isEmpty()) return; checkpoint(); for (PageRef p : pages) if (ids.contains(p.id)) p.rotation = (p.rotation + 90) % 360; }
    /**
     * Survivors are counted first, so removing every page throws before any snapshot.
     */
    void remove(Set<Integer> ids) { int kept = 0; for (PageRef p : pages) if (!ids.contains(p.id)) kept++; if (kept < 1) throw new IllegalArgumentException("Keep at least one page"); checkpoint(); pages.removeIf(p -> ids.contains(p.id)); }
    /**
     * Appends, then moves the new tail into place under the single checkpoint taken by append:
     * [A,B] with two pages inserted at 1 becomes [A,X0,X1,B].
     */
    void insert(String file, int count, int position) { if (position < 0 || position > pages.size()) throw new IllegalArgumentException("Insert position"); int first = pages.size(); append(file, count); ArrayList<PageRef> moved = new ArrayList<>(pages.subList(first, pages.size())); pages.subList(first, pages.size()).clear(); pages.addAll(position, moved); }
    void append(String file, int count) { if (count < 1 || pages.size() + count > MAX_PAGES) throw new IllegalArgumentException("Maximum 2000 pages"); checkpoint(); for (int i = 0; i < count; i++) pages.add(new PageRef(file, i, nextId++)); }
    /**
     * The current state goes onto redo first; restore copies refs so the popped snapshot stays
     * intact.
     */
    boolean undo() { if (undo.isEmpty()) return false; redo.push(new State(this)); restore(undo.pop()); return true; }
    boolean redo() { if (redo.isEmpty()) return false; undo.push(new State(this)); restore(redo.pop()); return true; }
    private void restore(State s) { pages.clear(); for (PageRef p : s.pages) pages.add(p.copy()); marks.clear(); marks.addAll(s.marks); version++; }
    /**
     * Each page i must come from the original file at index i, unrotated, with no marks anywhere.
     */
    boolean pristine() { if (!marks.isEmpty() || pages.size() != originalCount) return false; for (int i = 0; i < pages.size(); i++) { PageRef p = pages.get(i); if (!p.file.equals(originalFile) || p.index != i || p.rotation != 0) return false; } return true; }
    int marksOn(int page) { int n = 0; for (Mark m : marks) if (m.page == page) n++; return n; }

    /** Maps a normalized point on the rotated page to PDF coordinates inside the given box. */
    static float[] pdf(float x, float y, int rotation, float left, float bottom, float width, float height) {
        // Folds negative angles, so -90 acts as 270; any other non-multiple of 90 uses the
        // unrotated case. Normalized y grows downward while PDF y grows upward, hence 1 - y there.
        // At 90, (0.25, 0.5) in a 200x100 box at the origin maps to (100, 25).
        switch ((rotation % 360 + 360) % 360) {
            case 90: return new float[]{left + y * width, bottom + x * height};
            case 180: return new float[]{left + (1 - x) * width, bottom + y * height};
            case 270: return new float[]{left + (1 - y) * width, bottom + (1 - x) * height};
            default: return new float[]{left + x * width, bottom + (1 - y) * height};
        }
    }
}
