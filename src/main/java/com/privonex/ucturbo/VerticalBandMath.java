package com.privonex.ucturbo;

/** Maps a touch on a vertical slider to its progress: the bottom is 0, the top is max. */
final class VerticalBandMath {
    private VerticalBandMath() {}

    /** For height 200 and max 180, a touch at y 50 gives 135; touches outside are clamped. */
    static int progress(float y, int height, int max) {
        if (height <= 0 || max <= 0) return 0;
        float f = 1f - Math.max(0f, Math.min(1f, y / height));
        return Math.round(f * max);
    }
}
