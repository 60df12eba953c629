package com.privonex.ucturbo;

import java.util.Arrays;

/**
 * The scanner's image work: finding the page's four corners in a photo, the size a page is
 * flattened to, the corner checks of the editor, and the page filters. Quads are four x,y pairs in
 * the order top-left, top-right, bottom-right, bottom-left.
 */
final class PdfScanEdges {
    /** A found page must cover at least this share of the frame. */
    static final double MIN_AREA = 0.10;
    /** A bright region covering more than this share of the frame is the background, not a page. */
    static final double MAX_AREA = 0.97;
    /** The page region must fill its corner quad at least this well to count as a sheet. */
    static final double MIN_FILL = 0.85;
    /** Paper and background must differ at least this much in mean brightness. */
    static final int MIN_CONTRAST = 40;

    private PdfScanEdges() {}

    /** Brightness 0..255 of each ARGB pixel (Rec. 601 weights). */
    static int[] luma(int[] argb) {
        int[] out = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            out[i] = (((p >> 16) & 255) * 299 + ((p >> 8) & 255) * 587 + (p & 255) * 114) / 1000;
        }
        return out;
    }

    /**
     * The corners of the sheet in the frame, as fractions of its width and height, or null when no
     * sheet stands out: the frame is blurred, split into bright and dark by Otsu's threshold, and
     * the largest bright region that is big enough and quad-shaped gives the extreme corners.
     */
    static float[] detect(int[] luma, int w, int h) {
        if (w < 8 || h < 8 || luma.length < w * h) return null;
        int[] blurred = Arrays.copyOf(luma, w * h);
        boxBlur(blurred, w, h, 2);
        int[] hist = new int[256];
        for (int v : blurred) hist[v]++;
        int t = otsu(hist, blurred.length);
        long darkSum = 0, darkN = 0, brightSum = 0, brightN = 0;
        for (int v = 0; v < 256; v++) {
            if (v <= t) { darkSum += (long) v * hist[v]; darkN += hist[v]; }
            else { brightSum += (long) v * hist[v]; brightN += hist[v]; }
        }
        if (darkN == 0 || brightN == 0 || brightSum / brightN - darkSum / darkN < MIN_CONTRAST) return null;

        // Largest 4-connected bright region, tracking its extreme corners while it is filled.
        byte[] seen = new byte[w * h];
        int[] queue = new int[w * h];
        int bestArea = 0;
        int[] best = null;
        for (int start = 0; start < w * h; start++) {
            if (seen[start] != 0 || blurred[start] <= t) continue;
            int head = 0, tail = 0, area = 0;
            // tl: min x+y, br: max x+y, tr: max x-y, bl: min x-y
            int tl = start, br = start, tr = start, bl = start;
            queue[tail++] = start;
            seen[start] = 1;
            while (head < tail) {
                int i = queue[head++];
                area++;
                int x = i % w, y = i / w;
                if (x + y < tl % w + tl / w) tl = i;
                if (x + y > br % w + br / w) br = i;
                if (x - y > tr % w - tr / w) tr = i;
                if (x - y < bl % w - bl / w) bl = i;
                if (x > 0 && seen[i - 1] == 0 && blurred[i - 1] > t) { seen[i - 1] = 1; queue[tail++] = i - 1; }
                if (x < w - 1 && seen[i + 1] == 0 && blurred[i + 1] > t) { seen[i + 1] = 1; queue[tail++] = i + 1; }
                if (y > 0 && seen[i - w] == 0 && blurred[i - w] > t) { seen[i - w] = 1; queue[tail++] = i - w; }
                if (y < h - 1 && seen[i + w] == 0 && blurred[i + w] > t) { seen[i + w] = 1; queue[tail++] = i + w; }
            }
            if (area > bestArea) { bestArea = area; best = new int[]{tl, tr, br, bl}; }
        }
        double frame = (double) w * h;
        if (best == null || bestArea < MIN_AREA * frame || bestArea > MAX_AREA * frame) return null;
        double[] px = new double[8];
        float[] quad = new float[8];
        for (int k = 0; k < 4; k++) {
            px[2 * k] = best[k] % w;
            px[2 * k + 1] = best[k] / w;
            quad[2 * k] = (float) (px[2 * k] / (w - 1));
            quad[2 * k + 1] = (float) (px[2 * k + 1] / (h - 1));
        }
        double quadArea = polyArea(px);
        if (!convex(px) || quadArea < MIN_AREA * frame || bestArea < MIN_FILL * quadArea) return null;
        return quad;
    }

    /**
     * Width and height of the flattened page for a quad in pixels: the longer of each pair of
     * opposite edges, scaled down so the longer side is at most maxDim; each at least 1.
     */
    static int[] outputSize(float[] quad, int maxDim) {
        double top = dist(quad, 0, 1), right = dist(quad, 1, 2), bottom = dist(quad, 2, 3), left = dist(quad, 3, 0);
        double w = Math.max(top, bottom), h = Math.max(left, right);
        double k = Math.min(1.0, maxDim / Math.max(1.0, Math.max(w, h)));
        return new int[]{Math.max(1, (int) Math.round(w * k)), Math.max(1, (int) Math.round(h * k))};
    }

    /** True when the four corners turn the same way at every corner, so no edges cross. */
    static boolean convex(double[] q) {
        int sign = 0;
        for (int k = 0; k < 4; k++) {
            int a = k, b = (k + 1) % 4, c = (k + 2) % 4;
            double cross = (q[2 * b] - q[2 * a]) * (q[2 * c + 1] - q[2 * b + 1])
                    - (q[2 * b + 1] - q[2 * a + 1]) * (q[2 * c] - q[2 * b]);
            if (cross == 0) return false;
            int s = cross > 0 ? 1 : -1;
            if (sign == 0) sign = s;
            else if (s != sign) return false;
        }
        return true;
    }

    /** The area inside the four corners (shoelace formula), in the quad's own units squared. */
    static double polyArea(double[] q) {
        double sum = 0;
        for (int k = 0; k < 4; k++) {
            int n = (k + 1) % 4;
            sum += q[2 * k] * q[2 * n + 1] - q[2 * n] * q[2 * k + 1];
        }
        return Math.abs(sum) / 2;
    }

    /**
     * Applies a page filter in place, by PdfScanCamera.FILTER_NAMES index: 0 Original (unchanged),
     * 1 Magic colour (levels stretched so the paper turns white), 2 B&amp;W (adaptive threshold),
     * 3 Grayscale.
     */
    static void apply(int[] argb, int w, int h, int filter) {
        if (filter == 1) magic(argb);
        else if (filter == 2) blackWhite(argb, w, h);
        else if (filter == 3) {
            int[] y = luma(argb);
            for (int i = 0; i < argb.length; i++) argb[i] = 0xFF000000 | y[i] * 0x010101;
        }
    }

    // Maps the 2nd brightness percentile to black and the 92nd (the paper) to white, per channel.
    private static void magic(int[] argb) {
        int[] y = luma(argb);
        int[] hist = new int[256];
        for (int v : y) hist[v]++;
        int lo = percentile(hist, y.length, 0.02), hi = percentile(hist, y.length, 0.92);
        if (hi - lo < 16) return;
        int[] map = new int[256];
        for (int v = 0; v < 256; v++) map[v] = Math.max(0, Math.min(255, (v - lo) * 255 / (hi - lo)));
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            argb[i] = 0xFF000000 | map[(p >> 16) & 255] << 16 | map[(p >> 8) & 255] << 8 | map[p & 255];
        }
    }

    // Black where a pixel is 12% darker than the mean of its neighbourhood, white elsewhere, so
    // shadows across the page don't turn into black patches.
    private static void blackWhite(int[] argb, int w, int h) {
        int[] y = luma(argb);
        long[] sum = new long[(w + 1) * (h + 1)];
        for (int r = 0; r < h; r++) {
            long row = 0;
            for (int c = 0; c < w; c++) {
                row += y[r * w + c];
                sum[(r + 1) * (w + 1) + c + 1] = sum[r * (w + 1) + c + 1] + row;
            }
        }
        int half = Math.max(7, Math.min(w, h) / 24);
        for (int r = 0; r < h; r++) {
            int r0 = Math.max(0, r - half), r1 = Math.min(h, r + half + 1);
            for (int c = 0; c < w; c++) {
                int c0 = Math.max(0, c - half), c1 = Math.min(w, c + half + 1);
                long s = sum[r1 * (w + 1) + c1] - sum[r0 * (w + 1) + c1] - sum[r1 * (w + 1) + c0] + sum[r0 * (w + 1) + c0];
                long n = (long) (r1 - r0) * (c1 - c0);
                argb[r * w + c] = y[r * w + c] * 100 * n < s * 88 ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
    }

    private static int otsu(int[] hist, int total) {
        long all = 0;
        for (int v = 0; v < 256; v++) all += (long) v * hist[v];
        long below = 0, countBelow = 0;
        double bestVar = -1;
        int best = 127;
        for (int v = 0; v < 255; v++) {
            countBelow += hist[v];
            below += (long) v * hist[v];
            long countAbove = total - countBelow;
            if (countBelow == 0 || countAbove == 0) continue;
            double m0 = (double) below / countBelow, m1 = (double) (all - below) / countAbove;
            double var = (double) countBelow * countAbove * (m0 - m1) * (m0 - m1);
            if (var > bestVar) { bestVar = var; best = v; }
        }
        return best;
    }

    private static int percentile(int[] hist, int total, double share) {
        long need = (long) Math.ceil(total * share), seen = 0;
        for (int v = 0; v < 256; v++) {
            seen += hist[v];
            if (seen >= need) return v;
        }
        return 255;
    }

    private static double dist(float[] q, int a, int b) {
        return Math.hypot(q[2 * b] - q[2 * a], q[2 * b + 1] - q[2 * a + 1]);
    }

    // A (2r+1)-wide running mean over rows, then over columns, edges repeated.
    private static void boxBlur(int[] v, int w, int h, int r) {
        int[] tmp = new int[v.length];
        int d = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int s = 0;
            for (int x = -r; x <= r; x++) s += v[y * w + Math.min(w - 1, Math.max(0, x))];
            for (int x = 0; x < w; x++) {
                tmp[y * w + x] = s / d;
                s += v[y * w + Math.min(w - 1, x + r + 1)] - v[y * w + Math.max(0, x - r)];
            }
        }
        for (int x = 0; x < w; x++) {
            int s = 0;
            for (int y = -r; y <= r; y++) s += tmp[Math.min(h - 1, Math.max(0, y)) * w + x];
            for (int y = 0; y < h; y++) {
                v[y * w + x] = s / d;
                s += tmp[Math.min(h - 1, y + r + 1) * w + x] - tmp[Math.max(0, y - r) * w + x];
            }
        }
    }
}
