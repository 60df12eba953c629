/*
 * Picks an on-device text recognizer and runs it, then offers helpers for acting on and hiding
 * recognized text. Engines sit in a static list in registration order. first() returns the
 * earliest engine whose available() succeeds, and status, language and recognition calls all go
 * through it, so availability is re-tested on each call. Redaction helpers clip the requested box
 * to the bitmap and draw on a mutable ARGB_8888 copy. When the box is missing or too small, they
 * return that copy unchanged.
 */
package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Pipeline helpers plus engine registration.  No fake engine lives here:
 * recognition is delegated only to a registered engine that reports itself available. */
final class OcrCore {
    /**
     * READY when first() finds an engine, UNSUPPORTED otherwise.
     */
    enum Status { READY, UNSUPPORTED }

    /**
     * One recognized piece of text with its pixel box in the source image.
     */
    static final class Block {
        final String text;
        final Rect box;
        Block(String text, Rect box) { this.text = text; this.box = box; }
    }

    static final class Result {
        final String text;
        final List<Block> blocks;
        final String engineId;
        final String language;
        Result(String text, List<Block> blocks, String engineId, String language) {
            // A null text becomes an empty string and a null block list becomes an empty list, so
            // callers need not test for them; engine id and language are stored as given.
            this.text = text == null ? "" : text;
            this.blocks = blocks == null ? Collections.emptyList() : blocks;
            this.engineId = engineId;
            this.language = language;
        }
    }

    /** An on-device recogniser. */
    interface Engine {
        String id();
        boolean available();
        String[] languages();
        Result recognize(Bitmap image, String language) throws Exception;
    }

    private static final ArrayList<Engine> ENGINES = new ArrayList<>();
    private OcrCore() {}

    /** Explicit registration hook; at most one engine per class. */
    static synchronized void register(Engine engine) {
        // Ignores null, an instance already present by equals, and any engine whose exact class is
        // already registered, so the first instance of each class stays.
        if (engine == null || ENGINES.contains(engine)) return;
        for (Engine old : ENGINES)
            if (old != null && old.getClass() == engine.getClass()) return;
        ENGINES.add(engine);
    }

    /**
     * Registration order is priority order; an engine whose available() throws is skipped as
     * unavailable, and null means none qualifies.
     */
    static Engine first() {
        synchronized (OcrCore.class) {
            for (Engine engine : ENGINES) {
                try { if (engine.available()) return engine; } catch (Throwable ignored) {}
            }
            return null;
        }
    }

    /**
     * Empty array when no engine is available or its languages() throws.
     */
    static String[] installedLanguages() {
        Engine engine = first();
        if (engine != null) {
            try { return engine.languages(); } catch (Throwable ignored) {}
        }
        return new String[0];
    }

    static Status status() { return first() != null ? Status.READY : Status.UNSUPPORTED; }

    static String statusText() {
        Engine engine = first();
        if (engine == null)
            return "OCR is not available in this build: no on-device text recognition engine is installed. "
                + "Nothing is faked or sent to a server.";
        // If languages() throws or returns null, the language suffix is simply left off.
        StringBuilder langs = new StringBuilder();
        try {
            String[] ids = engine.languages();
            for (int i = 0; i < ids.length; i++) {
                if (i > 0) langs.append(", ");
                langs.append(ids[i]);
            }
        } catch (Throwable ignored) {}
        return "OCR engine: " + engine.id() + (langs.length() > 0
                ? " (languages: " + langs + ")" : "");
    }

    static Result recognize(Bitmap image, String language) throws Exception {
        // The engine is chosen before the image is checked, so a build without one reports that
        // even for a bad image; images under 8 pixels in either dimension are rejected.
        Engine engine = first();
        if (engine == null) throw new UnsupportedOperationException(statusText());
        if (image == null || image.isRecycled() || image.getWidth() < 8 || image.getHeight() < 8)
            throw new IllegalArgumentException("No usable image");
        if (language == null) language = "eng";
        return engine.recognize(image, language);
    }

    // ---------------------------------------------------------------------
    // Post-processing.
    // ---------------------------------------------------------------------

    static String webSearchUrl(String query, String engineTemplate) {
        // The encoded query is appended to the template as is, so a template must end where the
        // query belongs, like the default ending in q=; e.g. "red cat" gives
        // ...search?q=red%20cat.
        String q = query == null ? "" : query.trim();
        String enc = Uri_encode(q);
        String template = (engineTemplate == null || engineTemplate.isEmpty())
                ? "https://www.google.com/search?q=" : engineTemplate;
        return template + enc;
    }

    static String translateUrl(String text) {
        String q = text == null ? "" : text.trim();
        // Source language is left to auto-detection and the target is English; null or blank text
        // gives an empty text parameter.
        return "https://translate.google.com/?sl=auto&tl=en&text=" + Uri_encode(q);
    }

    /**
     * Trims first, then cuts to max characters; max must not be negative, or substring throws.
     */
    static String trimForAction(String text, int max) {
        if (text == null) return "";
        text = text.trim();
        return text.length() > max ? text.substring(0, max) : text;
    }

    private static String Uri_encode(String s) {
        try {
            // If Uri.encode throws, only spaces are escaped and other reserved characters pass
            // through.
            return Uri.encode(s);
        } catch (Throwable ignored) {
            return s.replace(" ", "%20");
        }
    }

    // ---------------------------------------------------------------------
    // Screenshot redaction.  All return a new mutable bitmap and leave the
    // source untouched.
    // ---------------------------------------------------------------------

    static Bitmap redactRegion(Bitmap source, Rect box, int color) {
        // A null source gives null, a missing or under-2-pixel box gives an untouched copy, and a
        // failed copy gives null; otherwise the clipped box is filled with the solid color.
        if (source == null) return null;
        Rect r = clamp(box, source);
        if (r == null) return copyOf(source);
        Bitmap out = copyOf(source);
        if (out == null) return null;
        new Canvas(out).drawRect(r, fill(color));
        return out;
    }

    static Bitmap pixelateRegion(Bitmap source, Rect box, int cell) {
        if (source == null) return null;
        Rect r = clamp(box, source);
        if (r == null) return copyOf(source);
        Bitmap out = copyOf(source);
        if (out == null) return null;
        // Cells are at least 4 pixels wide.
        if (cell < 4) cell = 4;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas(out);
        // Walks the box in cell-sized squares from its top-left corner, with the last row and
        // column cut at the box edge. Each square takes the color of the pixel at its center,
        // clamped to the bitmap; with cell 8, the square at x=16 samples x=20.
        for (int y = r.top; y < r.bottom; y += cell) {
            for (int x = r.left; x < r.right; x += cell) {
                int px = Math.min(out.getWidth() - 1, x + cell / 2);
                int py = Math.min(out.getHeight() - 1, y + cell / 2);
                paint.setColor(out.getPixel(px, py));
                canvas.drawRect(x, y, Math.min(x + cell, r.right), Math.min(y + cell, r.bottom), paint);
            }
        }
        return out;
    }

    static Bitmap blurRegion(Bitmap source, Rect box, int radius) {
        if (source == null) return null;
        Rect r = clamp(box, source);
        if (r == null) return copyOf(source);
        Bitmap out = copyOf(source);
        if (out == null) return null;
        // Radius is held to 2..25, so each pass averages a window of 5 to 51 pixels.
        if (radius < 2) radius = 2;
        if (radius > 25) radius = 25;
        int w = r.width();
        int h = r.height();
        // Only the box is read out, with stride w, blurred and written back, so pixels outside it
        // stay as they were.
        int[] pixels = new int[w * h];
        out.getPixels(pixels, 0, w, r.left, r.top, w, h);
        // Two passes give a smoother falloff than a single box blur.
        boxBlur(pixels, w, h, radius);
        boxBlur(pixels, w, h, radius);
        out.setPixels(pixels, 0, w, r.left, r.top, w, h);
        return out;
    }

    /**
     * Separable sliding-window mean: a horizontal pass into tmp, then a vertical pass from tmp
     * back into pixels. Each channel is summed separately over 2·radius+1 samples, and indices
     * past an edge are clamped to the edge pixel; radius 2 at x=0 averages pixels 0, 0, 0, 1, 2.
     * Each pixel costs constant work whatever the radius.
     */
    private static void boxBlur(int[] pixels, int w, int h, int radius) {
        int[] tmp = new int[pixels.length];
        for (int y = 0; y < h; y++) {
            long a = 0, red = 0, green = 0, blue = 0;
            int row = y * w;
            for (int x = -radius; x <= radius; x++) {
                int p = pixels[row + Math.min(w - 1, Math.max(0, x))];
                // Alpha uses >>> so its byte is taken without sign extension.
                a += (p >>> 24) & 0xff; red += (p >> 16) & 0xff; green += (p >> 8) & 0xff; blue += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                long d = radius * 2 + 1;
                tmp[row + x] = ((int) (a / d) << 24) | ((int) (red / d) << 16)
                        | ((int) (green / d) << 8) | (int) (blue / d);
                // After writing x the window shifts to x+1: x+radius+1 enters and x-radius leaves,
                // both clamped to the row.
                int add = pixels[row + Math.min(w - 1, x + radius + 1)];
                int sub = pixels[row + Math.max(0, x - radius)];
                a += ((add >>> 24) & 0xff) - ((sub >>> 24) & 0xff);
                red += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                green += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                blue += (add & 0xff) - (sub & 0xff);
            }
        }
        // The vertical pass reads the horizontal result in tmp so the two passes compose.
        for (int x = 0; x < w; x++) {
            long a = 0, red = 0, green = 0, blue = 0;
            for (int y = -radius; y <= radius; y++) {
                int p = tmp[Math.min(h - 1, Math.max(0, y)) * w + x];
                a += (p >>> 24) & 0xff; red += (p >> 16) & 0xff; green += (p >> 8) & 0xff; blue += p & 0xff;
            }
            for (int y = 0; y < h; y++) {
                long d = radius * 2 + 1;
                pixels[y * w + x] = ((int) (a / d) << 24) | ((int) (red / d) << 16)
                        | ((int) (green / d) << 8) | (int) (blue / d);
                int add = tmp[Math.min(h - 1, y + radius + 1) * w + x];
                int sub = tmp[Math.max(0, y - radius) * w + x];
                a += ((add >>> 24) & 0xff) - ((sub >>> 24) & 0xff);
                red += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                green += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                blue += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static Paint fill(int color) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL); p.setColor(color); return p;
    }

    private static Bitmap copyOf(Bitmap source) {
        if (source == null) return null;
        // Mutable ARGB_8888 so Canvas and setPixels can draw on it; any failure, such as running
        // out of memory, yields null.
        try { return source.copy(Bitmap.Config.ARGB_8888, true); }
        catch (Throwable ignored) { return null; }
    }

    private static Rect clamp(Rect box, Bitmap bitmap) {
        if (box == null) return null;
        // Corners are ordered, then clipped to the bitmap; box (50, 40, 10, 10) on a 30×30 bitmap
        // becomes (10, 10, 30, 30).
        Rect r = new Rect(
                Math.max(0, Math.min(box.left, box.right)),
                Math.max(0, Math.min(box.top, box.bottom)),
                Math.min(bitmap.getWidth(), Math.max(box.left, box.right)),
                Math.min(bitmap.getHeight(), Math.max(box.top, box.bottom)));
        // A region under 2 pixels wide or tall counts as nothing to edit.
        return (r.width() < 2 || r.height() < 2) ? null : r;
    }
}
