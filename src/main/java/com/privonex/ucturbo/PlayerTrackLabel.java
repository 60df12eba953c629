/*
 * Builds the display name of an audio or subtitle track, trying a language name first, then the
 * codec, then a numbered fallback, and adding a channel note for audio.
 */
package com.privonex.ucturbo;

import java.util.Locale;

final class PlayerTrackLabel {
    static String clean(String raw) {
        if (raw == null) return "";
        // Strips control and format characters, trims, and cuts to 80 characters; text with no
        // letter or digit becomes empty, so it falls through to the next choice.
        String s = raw.replaceAll("[\\p{Cntrl}\\p{Cf}]", "").trim();
        if (s.length() > 80) s = s.substring(0, 80).trim();
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetterOrDigit(s.charAt(i))) return s;
        }
        return "";
    }

    static String label(String codec, String lang, int index, int channels,
                        boolean audio) {
        String cleanLang = clean(lang);
        String display = "";
        if (!cleanLang.isEmpty()
                && !cleanLang.equalsIgnoreCase("und")
                && !cleanLang.equalsIgnoreCase("zxx")) {
            String normalized = cleanLang.replace('_', '-');
            Locale parsed = Locale.forLanguageTag(normalized);
            String raw = parsed.getLanguage();
            String name = parsed.getDisplayLanguage(Locale.getDefault());
            // The name is used only when Locale resolves a language and returns something other
            // than the code itself: "en_US" becomes "en-US" and shows a language name, while a tag
            // Locale cannot name falls through to the codec.
            if (!raw.isEmpty() && !name.equalsIgnoreCase(raw)
                    && !name.equalsIgnoreCase(normalized)) display = name;
        }
        String cleanCodec = clean(codec);
        if (display.isEmpty()) display = cleanCodec;
        if (display.isEmpty()) {
            display = UiText.t(audio ? "Audio" : "Subtitle") + " " + (index + 1);
        }
        if (audio && channels > 0) {
            String ch = channels == 1 ? UiText.t("Mono")
                    : channels == 2 ? UiText.t("Stereo")
                    : channels + " " + UiText.t("channels");
            display += " (" + ch + ")";
        }
        return display;
    }
}
