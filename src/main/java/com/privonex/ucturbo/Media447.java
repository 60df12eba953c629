/*
 * Builds localized prompt, loading and status strings for the audio and video media tabs, passing
 * each fixed piece through UiText.t.
 */
package com.privonex.ucturbo;

final class Media447 {
    private Media447() {}

    static String allow(boolean audio) {
        return UiText.t(audio ? "Allow audio access" : "Allow video access");
    }

    static String loading(boolean audio) {
        return UiText.t(audio ? "Loading audio..." : "Loading videos...");
    }

    /** The localized folder-tab status line, prefixed with PRIVATE unless {@code isPublic}. */
    static String status(boolean isPublic, String raw,
                                 int folders, int videos, boolean audio) {
        // A non-null raw is translated and the counts are ignored. Example: public, raw null,
        // folders 2, videos 1, video tab gives "2" + t(" folders · ") + "1" + t(" video").
        return (isPublic ? "" : UiText.t("PRIVATE \u00b7 "))
            + (raw != null ? UiText.t(raw)
                : folders + UiText.t(" folders \u00b7 ") + videos
                  + UiText.t(audio ? (videos == 1 ? " track" : " tracks")
                                   : (videos == 1 ? " video" : " videos")));
    }
}
