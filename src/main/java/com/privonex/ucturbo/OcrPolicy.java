package com.privonex.ucturbo;

import java.util.Arrays;
import java.util.regex.Pattern;

/** The rules for which OCR models and languages may be used, and how large an image is decoded. */
final class OcrPolicy {
    /** Longest side an image is decoded at before OCR; OcrUi scales it down to 2400 after. */
    static final int DECODE_SIDE = 4800;
    // Tesseract model codes: three letters with an optional script or variant, e.g. eng, chi_sim.
    private static final Pattern CODE = Pattern.compile("[a-z]{3}(_[a-z]{2,8})?");

    private OcrPolicy() {}

    /** A recognition model: a plain code, and not orientation detection (osd) or equations (equ). */
    static boolean model(String code) {
        return code != null && CODE.matcher(code).matches() && !"osd".equals(code) && !"equ".equals(code);
    }

    /** One model code, or several joined by '+', each distinct and among the installed ones. */
    static boolean language(String language, String[] installed) {
        if (language == null || language.isEmpty() || installed == null) return false;
        String[] parts = language.split("\\+", -1);
        for (int i = 0; i < parts.length; i++) {
            if (!model(parts[i]) || !Arrays.asList(installed).contains(parts[i])) return false;
            for (int j = 0; j < i; j++) if (parts[j].equals(parts[i])) return false;
        }
        return true;
    }

    /** Power-of-two inSampleSize keeping the longest side at or under DECODE_SIDE; 1 for unknown sizes. */
    static int sample(int width, int height) {
        int longest = Math.max(width, height);
        int sample = 1;
        while (longest / sample > DECODE_SIDE) sample *= 2;
        return sample;
    }
}
