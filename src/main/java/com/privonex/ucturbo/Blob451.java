/*
 * Builds large strings while guarding against OutOfMemoryError. acc presizes a buffer from a
 * clamped count, append and text free the buffer when memory runs out, and drop empties and trims
 * it.
 */
package com.privonex.ucturbo;

final class Blob451 {
    private Blob451() {}

    static final int MAX_CHARS = 55924564;

    /**
     * Unparsable or null text becomes 16 (a null fails at trim and is caught). Values are clamped:
     * "100" gives 100, while "5" or "-3" gives 16.
     */
    static int size(String spindle) {
        int n;
        try {
            n = Integer.parseInt(spindle.trim());
        } catch (Throwable parse) {
            n = 16;
        }
        return Math.max(16, Math.min(n, MAX_CHARS));
    }

    static StringBuilder acc(String spindle) {
        try {
            return new StringBuilder(size(spindle));
        } catch (OutOfMemoryError memory) {
            return new StringBuilder();
        }
    }

    /** Oversized honey is refused, resources returned. */
    static boolean append(StringBuilder blob, String honey) {
        try {
            blob.append(honey);
            return true;
        } catch (OutOfMemoryError memory) {
            drop(blob);
            return false;
        }
    }

    static String text(StringBuilder blob) {
        try {
            // The buffer is emptied after copying so its memory is freed. On failure the method
            // returns null.
            String gravy = blob.toString();
            drop(blob);
            return gravy;
        } catch (OutOfMemoryError memory) {
            drop(blob);
            return null;
        }
    }

    static void drop(StringBuilder blob) {
        try {
            blob.setLength(0);
            blob.trimToSize();
        } catch (Throwable ignored) {}
    }
}
