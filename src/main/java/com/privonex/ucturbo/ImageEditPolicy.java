package com.privonex.ucturbo;

import android.net.Uri;

import java.util.Locale;

/** Rules of the image viewer: which addresses it fetches, how far it samples, how a crop maps to pixels. */
final class ImageEditPolicy {
    private ImageEditPolicy() {}

    /** The decoded working copy stays within this many pixels (64 MB as ARGB) and this edge. */
    static final long MAX_PIXELS = 16_000_000L;
    static final int MAX_EDGE = 8192;

    /** An http or https address with a host; everything else is not fetched from the network. */
    static boolean http(String url) {
        if (url == null) return false;
        String lower = url.trim().toLowerCase(Locale.ROOT);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false;
        try {
            String host = Uri.parse(url.trim()).getHost();
            return host != null && !host.isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The power-of-two inSampleSize that brings a w × h image within MAX_PIXELS and MAX_EDGE; 1 for
     * sizes that already fit or are unknown. For example 12000 × 9000 gives 4 (3000 × 2250).
     */
    static int sample(int w, int h) {
        if (w <= 0 || h <= 0) return 1;
        int s = 1;
        while (s < 1 << 10 && ((long) (w / s) * (h / s) > MAX_PIXELS || Math.max(w / s, h / s) > MAX_EDGE)) s <<= 1;
        return s;
    }

    /**
     * A selection given as fractions 0–1 of the bitmap, dragged in any direction, as { x, y, width,
     * height } in pixels of a w × h bitmap: inside it and at least one pixel each way.
     */
    static int[] crop(float left, float top, float right, float bottom, int w, int h) {
        float l = clamp(Math.min(left, right)), r = clamp(Math.max(left, right));
        float t = clamp(Math.min(top, bottom)), b = clamp(Math.max(top, bottom));
        int x = Math.min(Math.max(0, Math.round(l * w)), Math.max(0, w - 1));
        int y = Math.min(Math.max(0, Math.round(t * h)), Math.max(0, h - 1));
        int cw = Math.max(1, Math.min(w - x, Math.round(r * w) - x));
        int ch = Math.max(1, Math.min(h - y, Math.round(b * h) - y));
        return new int[]{x, y, cw, ch};
    }

    private static float clamp(float f) {
        return Float.isNaN(f) ? 0f : Math.max(0f, Math.min(1f, f));
    }
}
