package com.privonex.ucturbo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The input side of the PDF screens: copying a source into a working file, and the bitmap size a
 *  page is drawn at. */
final class PdfInput {
    /** Largest bitmap a page is drawn into, in pixels, so a very tall page can't exhaust memory. */
    static final long MAX_PIXELS = 4096L * 4096L;

    private PdfInput() {}

    /** Copies the whole stream into out (replacing it) and closes the stream; a null stream, which
     *  a provider gives for a missing document, is an IOException. */
    static void copy(InputStream in, File out) throws IOException {
        try (InputStream source = in; OutputStream target = new FileOutputStream(out)) {
            if (source == null) throw new IOException("No file data");
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = source.read(buffer)) > 0; ) target.write(buffer, 0, n);
        }
    }

    /** Width and height in pixels for a page of w x h points drawn width pixels wide, keeping its
     *  shape; each side at least 1, the whole at most MAX_PIXELS. */
    static int[] raster(int w, int h, int width) {
        double scale = (double) Math.max(1, width) / Math.max(1, w);
        double pw = Math.max(1, w) * scale, ph = Math.max(1, h) * scale;
        if (pw * ph > MAX_PIXELS) {
            double fit = Math.sqrt(MAX_PIXELS / (pw * ph));
            pw *= fit; ph *= fit;
        }
        return new int[]{Math.max(1, (int) Math.round(pw)), Math.max(1, (int) Math.round(ph))};
    }
}
