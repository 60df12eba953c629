package com.privonex.ucturbo;

import java.io.IOException;

/** The pixel budget of the visual editor's image copy: 8 megapixels shared by all its pages. */
final class PdfEditRaster {
    static final long TOTAL_PIXELS = 8_000_000L;
    static final int MAX_PAGES = 10;
    /** An A4 page in square inches (8.27 x 11.69). */
    static final double A4_SQUARE_INCHES = 8.27 * 11.69;

    private PdfEditRaster() {}

    /** Pixel width and height for a page of w x h points in a copy of the given page count: the
     *  page's share of the budget, shape kept. Over 10 pages, or a page with no size, is refused. */
    static int[] size(int w, int h, int pages) throws IOException {
        if (pages < 1 || pages > MAX_PAGES || w < 1 || h < 1) throw new IOException("Copy raster budget");
        double k = Math.sqrt((double) (TOTAL_PIXELS / pages) / ((double) w * h));
        return new int[]{Math.max(1, (int) (w * k)), Math.max(1, (int) (h * k))};
    }

    /** The resolution an A4 page gets at this page count, rounded down. */
    static int a4Dpi(int pages) {
        return (int) Math.sqrt((double) (TOTAL_PIXELS / Math.max(1, pages)) / A4_SQUARE_INCHES);
    }
}
