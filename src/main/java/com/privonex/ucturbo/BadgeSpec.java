package com.privonex.ucturbo;

/**
 * Colours and glyphs of {@link RabexFileIcon}'s file badges. Rows are [0 light, 1 night]; columns
 * are the file kinds 0 video, 1 audio, 2 image, 3 app (APK), 4 archive, 5 other document.
 */
final class BadgeSpec {
    private BadgeSpec() {}

    /** Body gradient, top and bottom. */
    static final int[][] TOP = {
            {0xFFFF7A7A, 0xFFB58CFF, 0xFF66D99A, 0xFF9BDB6A, 0xFFFFC968, 0xFF78B2FF},
            {0xFFD9545E, 0xFF8A62D6, 0xFF3DAA72, 0xFF6AAE45, 0xFFD89B3A, 0xFF4C82D9}};
    static final int[][] BOT = {
            {0xFFE23B50, 0xFF7B4ADB, 0xFF2AA564, 0xFF4E9E36, 0xFFE58A22, 0xFF336FDF},
            {0xFFA92A3C, 0xFF5B34A8, 0xFF1E7A4A, 0xFF3C7527, 0xFFA8651A, 0xFF2350A8}};
    /** Strength of the glossy top band, 0..1. */
    static final float[][] GLOSS = {
            {0.34f, 0.34f, 0.34f, 0.34f, 0.34f, 0.34f},
            {0.20f, 0.20f, 0.20f, 0.20f, 0.20f, 0.20f}};
    /** Colour at the top of the inner rim glint, fading to clear. */
    static final int[] GLINT = {0xA6FFFFFF, 0x59FFFFFF};
    /** Outer rim. */
    static final int[] RIM = {0x2E000000, 0x3DFFFFFF};
    /** Glyph colour. */
    static final int[][] INK = {
            {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF},
            {0xFFF3F7FF, 0xFFF3F7FF, 0xFFF3F7FF, 0xFFF3F7FF, 0xFFF3F7FF, 0xFFF3F7FF}};

    /**
     * Glyph ops on the 54-unit grid: {1, l, t, r, b, radius, width} stroked round rect,
     * {2, width, x, y, ...} polyline, {3, x, y, ...} filled polygon, {4, l, t, r, b} filled oval,
     * {5, width, x1, y1, x2, y2} line.
     */
    static final float[][][] GLYPH = {
            // video: a play triangle in a screen
            {{1, 14, 16, 40, 38, 4, 2.4f}, {3, 23, 21, 23, 33, 32, 27}},
            // audio: a note
            {{4, 15, 30, 25, 39}, {2, 2.6f, 24, 34.5f, 24, 15, 36, 18, 36, 24}},
            // image: a framed hill and sun
            {{1, 14, 16, 40, 38, 4, 2.4f}, {3, 17, 35, 25, 25, 31, 31, 34, 28, 38, 35}, {4, 30, 19, 35, 24}},
            // app: a box with an arrow into it
            {{1, 16, 23, 38, 39, 4, 2.4f}, {5, 2.6f, 27, 13, 27, 31}, {2, 2.6f, 21, 25, 27, 31, 33, 25}},
            // archive: a zipped folder
            {{1, 17, 14, 37, 40, 4, 2.4f}, {5, 2.4f, 27, 14, 27, 18}, {5, 2.4f, 27, 21, 27, 25}, {1, 24, 27, 30, 33, 1.5f, 2.2f}},
            // document: a page with lines
            {{2, 2.4f, 18, 13, 31, 13, 37, 19, 37, 41, 18, 41, 18, 13}, {5, 2.2f, 22, 25, 33, 25}, {5, 2.2f, 22, 30, 33, 30}, {5, 2.2f, 22, 35, 29, 35}}};
}
