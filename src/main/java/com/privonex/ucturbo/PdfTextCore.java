/*
 * Loads a PDF with PdfBox using temp-file-only buffering and extracts its text in two forms. One
 * is plain text per page, cached in a whole-document index that search scans. The other is
 * per-glyph boxes given as fractions of the rotated page. sortGlyphs regroups glyphs into visual
 * lines and inserts synthetic spaces and newlines. findIn then matches a query ignoring case and
 * whitespace, and rects turns each matched glyph range into one rectangle per line. boundedText
 * caps extracted text so oversized pages fail with IOException, and Doc must be closed to release
 * the document.
 */
package com.privonex.ucturbo;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class PdfTextCore {
    private PdfTextCore() {}

    /**
     * Wraps one loaded PDDocument, created only through open, together with a lazily built
     * per-page text index.
     */
    static final class Doc implements Closeable {
        private final PDDocument doc;
        /**
         * Null until index() succeeds; afterwards it holds each page's text by zero-based page
         * number, read by pageText and search.
         */
        private String[] index;

        private Doc(PDDocument doc) { this.doc = doc; }

        List<Glyph> glyphs(int pageIndex) throws IOException {
            if (!doc.getCurrentAccessPermission().canExtractContent())
                throw new IOException("PDF disallows text extraction");
            if (pageIndex < 0 || pageIndex >= doc.getNumberOfPages())
                throw new IllegalArgumentException("Page out of range");
            PDPage page = doc.getPage(pageIndex);
            PDRectangle box = page.getCropBox();
            // Normalises rotation to 0..359 so negative values work: -90 becomes ((-90 % 360) +
            // 360) % 360 = 270.
            int rotation = ((page.getRotation() % 360) + 360) % 360;
            float pageWidth = rotation == 90 || rotation == 270 ? box.getHeight() : box.getWidth();
            float pageHeight = rotation == 90 || rotation == 270 ? box.getWidth() : box.getHeight();
            ArrayList<Glyph> result = new ArrayList<>();
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override protected void processTextPosition(TextPosition position) {
                    // Stops at 30000 glyphs and skips positions with no Unicode or a non-zero
                    // direction. An empty page box is also skipped, which avoids dividing by zero.
                    if (result.size() < 30000 && position.getUnicode() != null
                            && pageWidth > 0 && pageHeight > 0 && position.getDir() == 0) {
                        float x = position.getX(), y = position.getY(), w = position.getWidthDirAdj(), h = position.getHeight();
                        // Glyph boxes are normalised to the rotated page, with width and height swapped for 90/270
                        switch (rotation) {
                            case 90: { float t = w; w = h; h = t; } break;
                            case 180: x -= w; break;
                            case 270: x -= h; y -= w; { float t = w; w = h; h = t; } break;
                            default: y -= h; break;
                        }
                        // Dividing by the rotated page size stores fractions: x = 150 on a
                        // 600-wide page becomes 0.25.
                        result.add(new Glyph(position.getUnicode(), x / pageWidth, y / pageHeight, w / pageWidth, h / pageHeight));
                    }
                    // Calling the parent keeps the stripper's own text output going, so
                    // boundedText still enforces its 500000-character cap even though that text is
                    // discarded.
                    super.processTextPosition(position);
                }
            };
            stripper.setStartPage(pageIndex + 1);
            stripper.setEndPage(pageIndex + 1);
            boundedText(stripper, doc);
            return result;
        }

        /**
         * Only text annotations with non-null contents are kept, each truncated to 3000
         * characters, and collection stops at 50.
         */
        List<String> notes(int pageIndex) throws IOException {
            ArrayList<String> result = new ArrayList<>();
            for (PDAnnotation annotation : doc.getPage(pageIndex).getAnnotations()) {
                if (!(annotation instanceof PDAnnotationText)) continue;
                String text = annotation.getContents();
                if (text == null) continue;
                result.add(text.substring(0, Math.min(text.length(), 3000)));
                if (result.size() >= 50) break;
            }
            return result;
        }

        List<Glyph> readingOrder(int pageIndex) throws IOException {
            return sortGlyphs(glyphs(pageIndex));
        }

        /**
         * Matches run against reading-order glyphs, so inserted spaces and newlines don't matter;
         * at most 200 arrays are returned, one per match.
         */
        List<float[]> find(int pageIndex, String query) throws IOException {
            return findIn(readingOrder(pageIndex), query, 200);
        }

        int pageCount() { return doc.getNumberOfPages(); }

        String pageText(int pageIndex) throws IOException {
            if (!doc.getCurrentAccessPermission().canExtractContent())
                throw new IOException("PDF disallows text extraction");
            if (pageIndex < 0 || pageIndex >= doc.getNumberOfPages())
                throw new IllegalArgumentException("page out of range");
            // Uses the cached text once index() has run; otherwise this page is extracted alone
            // and the cache stays unfilled.
            if (index != null && index[pageIndex] != null) return index[pageIndex];
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            stripper.setStartPage(pageIndex + 1);
            stripper.setEndPage(pageIndex + 1);
            String text = boundedText(stripper, doc);
            return text == null ? "" : text;
        }

        /**
         * Synchronized so the index is built by one thread at a time. It is stored only after
         * every page succeeds, so a failure leaves index null and a later call starts over.
         */
        synchronized String[] index() throws IOException {
            if (!doc.getCurrentAccessPermission().canExtractContent())
                throw new IOException("PDF disallows text extraction");
            if (index != null) return index;
            int pages = doc.getNumberOfPages();
            String[] built = new String[pages];
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            int total = 0;
            for (int i = 0; i < pages; i++) {
                stripper.setStartPage(i + 1);
                stripper.setEndPage(i + 1);
                String text = boundedText(stripper, doc);
                total += text.length();
                // This limit counts characters across all pages, on top of boundedText's per-page
                // limit.
                if (total > 2_000_000) throw new IOException("Document text limit");
                built[i] = text == null ? "" : text;
            }
            index = built;
            return index;
        }

        List<Hit> search(String query, int maxHits) throws IOException {
            ArrayList<Hit> result = new ArrayList<>();
            // Null or blank queries and a maxHits below 1 give an empty list.
            if (query == null || query.trim().isEmpty() || maxHits < 1) return result;
            // Lowercasing char by char is the same on every device locale and keeps offsets
            // aligned with the page text.
            String needle = lowerSameLength(query.trim());
            String[] pages = index();
            for (int page = 0; page < pages.length && result.size() < maxHits; page++) {
                String lower = lowerSameLength(pages[page]);
                int from = 0;
                while (result.size() < maxHits) {
                    int at = lower.indexOf(needle, from);
                    if (at < 0) break;
                    // Example: page text "Hello world" and query " WORLD " give needle "world" and
                    // at = 6. The snippet runs from max(0, -34) = 0 to min(11, 51) = 11, so the
                    // result is Hit(page, 6, "Hello world").
                    int begin = Math.max(0, at - 40);
                    int end = Math.min(pages[page].length(), at + needle.length() + 40);
                    result.add(new Hit(page, at, pages[page].substring(begin, end).replace('\n', ' ').trim()));
                    // Skipping past the whole match reports non-overlapping hits only: searching
                    // "aaaa" for "aa" gives offsets 0 and 2.
                    from = at + needle.length();
                }
            }
            return result;
        }

        private static String lowerSameLength(String s) {
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) chars[i] = Character.toLowerCase(chars[i]);
            return new String(chars);
        }

        @Override public void close() throws IOException { doc.close(); }
    }

    /**
     * Position and size as fractions of the rotated page; sortGlyphs also creates synthetic " "
     * and "\n" glyphs of this type.
     */
    static final class Glyph {
        final String text;
        final float x, y, w, h;
        Glyph(String text, float x, float y, float w, float h) {
            this.text = text; this.x = x; this.y = y; this.w = w; this.h = h;
        }
    }

    /**
     * page is zero-based, and offset is the char index within index()[page]. snippet holds up to
     * 40 characters of context on each side, with newlines turned into spaces.
     */
    static final class Hit {
        final int page, offset; final String snippet;
        Hit(int page, int offset, String snippet) { this.page = page; this.offset = offset; this.snippet = snippet; }
    }

    /**
     * Writes the stripper's output through a counting writer and throws once more than 500000
     * characters have arrived, so a huge page fails instead of filling memory.
     */
    static String boundedText(PDFTextStripper stripper, PDDocument document) throws IOException {
        StringWriter text = new StringWriter();
        stripper.writeText(document, new Writer() {
            int count;
            @Override public void write(char[] chars, int offset, int length) throws IOException {
                count += length;
                if (count > 500_000) throw new IOException("Page text limit");
                text.write(chars, offset, length);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return text.toString();
    }

    static List<Glyph> sortGlyphs(List<Glyph> input) {
        ArrayList<Glyph> filtered = new ArrayList<>();
        for (Glyph glyph : input) if (glyph.text != null && !glyph.text.isEmpty()
                && glyph.w >= 0 && glyph.h > 0) filtered.add(glyph);
        if (filtered.isEmpty()) return filtered;
        ArrayList<ArrayList<Glyph>> lines = new ArrayList<>();
        ArrayList<float[]> stats = new ArrayList<>();
        ArrayList<Glyph> sorted = new ArrayList<>(filtered);
        // Sorting by vertical center creates lines top to bottom, and the output keeps that order.
        Collections.sort(sorted, (a, b) -> Float.compare(a.y + a.h / 2f, b.y + b.h / 2f));
        for (Glyph glyph : sorted) {
            float center = glyph.y + glyph.h / 2f;
            int joined = -1;
            // Only the last three lines are candidates; stats hold the running center and max height
            for (int i = Math.max(0, lines.size() - 3); i < lines.size(); i++) {
                float[] state = stats.get(i);
                // Later candidates overwrite joined, so a glyph fitting several recent lines goes
                // into the newest one. Example: line center 0.100 and height 0.020, glyph center
                // 0.104: the difference 0.004 is within 0.010, so the glyph joins and the center
                // becomes (0.100 + 0.104) / 2 = 0.102.
                if (Math.abs(center - state[0]) <= Math.max(state[1], glyph.h) * 0.5f) joined = i;
            }
            if (joined < 0) {
                ArrayList<Glyph> line = new ArrayList<>(); line.add(glyph); lines.add(line);
                stats.add(new float[]{center, glyph.h});
            } else {
                lines.get(joined).add(glyph);
                float[] state = stats.get(joined);
                int count = lines.get(joined).size();
                state[0] = (state[0] * (count - 1) + center) / count;
                state[1] = Math.max(state[1], glyph.h);
            }
        }
        ArrayList<Glyph> output = new ArrayList<>();
        for (ArrayList<Glyph> line : lines) {
            Collections.sort(line, (a, b) -> Float.compare(a.x, b.x));
            Glyph previous = null;
            for (Glyph glyph : line) {
                if (previous != null) {
                    float gap = glyph.x - (previous.x + previous.w);
                    // A space is added when the gap exceeds 18% of the taller neighbour. Example:
                    // previous x 0.10, w 0.01, h 0.02 and next x 0.115 give a gap of 0.005, which
                    // is above 0.0036.
                    if (gap > Math.max(previous.h, glyph.h) * 0.18f && !previous.text.equals(" ") && !glyph.text.equals(" "))
                        output.add(new Glyph(" ", previous.x + previous.w, previous.y, Math.max(0, gap), previous.h));
                }
                output.add(glyph);
                previous = glyph;
            }
            // Each line ends with a zero-width "\n" glyph, which rects skips and findIn drops as
            // whitespace.
            if (previous != null) output.add(new Glyph("\n", previous.x + previous.w, previous.y, 0, previous.h));
        }
        return output;
    }

    static List<float[]> findIn(List<Glyph> glyphs, String query, int maxRects) {
        ArrayList<float[]> result = new ArrayList<>();
        if (query == null) return result;
        // Whitespace is removed from both the query and the glyph text, so matches ignore spacing
        // and can cross lines. Example: glyphs "A", "B", " ", "C" give haystack "abc" with map [0,
        // 1, 3], and "b c" matches glyphs 1 to 3.
        String needle = query.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
        if (needle.isEmpty()) return result;
        StringBuilder joined = new StringBuilder();
        ArrayList<Integer> map = new ArrayList<>();
        for (int g = 0; g < glyphs.size(); g++) {
            String text = glyphs.get(g).text.toLowerCase(Locale.ROOT);
            for (int i = 0; i < text.length(); i++) if (!Character.isWhitespace(text.charAt(i))) {
                joined.append(text.charAt(i)); map.add(g);
            }
        }
        String haystack = joined.toString();
        int from = 0;
        while (result.size() < maxRects) {
            int at = haystack.indexOf(needle, from);
            if (at < 0) break;
            result.add(rects(glyphs, map.get(at), map.get(at + needle.length() - 1)));
            from = at + Math.max(1, needle.length());
        }
        return result;
    }

    /** Returns one clamped left, top, right, bottom quadruple per visual line of the glyph range. */
    static float[] rects(List<Glyph> glyphs, int start, int end) {
        ArrayList<Float> value = new ArrayList<>();
        float x0 = 0, y0 = 0, x1 = 0, y1 = 0, prevY = -1, prevH = 0;
        boolean active = false;
        for (int i = Math.max(0, start); i <= Math.min(glyphs.size() - 1, end); i++) {
            Glyph glyph = glyphs.get(i);
            if (glyph.text.equals("\n")) continue;
            // A glyph extends the current rectangle when its vertical center is within half the
            // taller height of the previous glyph's and it starts no more than 0.002 left of the
            // rectangle. Otherwise the rectangle is emitted and a new one begins.
            boolean same = active && Math.abs((glyph.y + glyph.h / 2f) - (prevY + prevH / 2f))
                    <= Math.max(glyph.h, prevH) * 0.5f && glyph.x >= x0 - 0.002f;
            if (!same) {
                if (active) {
                    value.add(x0); value.add(y0); value.add(x1); value.add(y1);
                }
                x0 = glyph.x; y0 = glyph.y; x1 = glyph.x + glyph.w; y1 = glyph.y + glyph.h; active = true;
            } else {
                x0 = Math.min(x0, glyph.x); y0 = Math.min(y0, glyph.y);
                x1 = Math.max(x1, glyph.x + glyph.w); y1 = Math.max(y1, glyph.y + glyph.h);
            }
            prevY = glyph.y; prevH = glyph.h;
        }
        if (active) {
            value.add(x0); value.add(y0); value.add(x1); value.add(y1);
        }
        float[] result = new float[value.size()];
        // An empty or out-of-range span yields an empty array, and each coordinate is clamped to
        // 0..1.
        for (int i = 0; i < result.length; i++) result[i] = Math.max(0, Math.min(1, value.get(i)));
        return result;
    }

    static Doc open(File file) throws IOException {
        try { return new Doc(PDDocument.load(file, MemoryUsageSetting.setupTempFileOnly())); }
        catch (IOException e) {
            // Every load failure becomes one of two messages, chosen by whether the original
            // message mentions "password"; the original exception is not attached as the cause.
            String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
            throw new IOException(m.contains("password") ? "PDF is password-protected" : "PDF can't be opened (protected or damaged)");
        }
    }
}
