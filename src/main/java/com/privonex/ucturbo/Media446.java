/*
 * Builds the hint text shown when a media list is empty. Hindi or English is chosen from the
 * current UiText language code, and a separate wording is used for audio and for video lists.
 */
package com.privonex.ucturbo;

final class Media446 {
    private Media446() {}

    static boolean hi() {
        // Any error while reading the language code falls back to English.
        try { return "hi".equals(UiText.code()); } catch (Throwable t) { return false; }
    }

    /** Empty-state trailer: the per-tab hint, only when nothing is listed and not filtered. */
    static String empty(int count, boolean filtered, boolean audio) {
        // Example: count 0, not filtered, audio true gives a newline plus the music hint; count 3
        // or filtered gives an empty string.
        return count <= 0 && !filtered ? "\n" + hint(hi(), audio) : "";
    }

    static String hint(boolean hindi, boolean audio) {
        if (audio) {
            return hindi ? "\u0905\u092d\u0940 \u0915\u094b\u0908 \u0917\u093e\u0928\u093e \u0928\u0939\u0940\u0902 \u2014 \u092b\u093c\u094b\u0928 \u0915\u0947 \u0917\u093e\u0928\u0947 \u092f\u0939\u093e\u0901 \u0926\u093f\u0916\u0947\u0902\u0917\u0947"
                    : "No music yet \u2014 songs on your phone will show here";
        }
        // Both languages' hints are fixed here and are not passed through UiText.t.
        return hindi ? "\u0905\u092d\u0940 \u0915\u094b\u0908 \u0935\u0940\u0921\u093f\u092f\u094b \u0928\u0939\u0940\u0902 \u2014 \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0915\u093f\u090f \u092f\u093e \u092b\u093c\u094b\u0928 \u0915\u0947 \u0935\u0940\u0921\u093f\u092f\u094b \u092f\u0939\u093e\u0901 \u0926\u093f\u0916\u0947\u0902\u0917\u0947"
                : "No videos yet \u2014 downloaded or phone videos will show here";
    }
}
