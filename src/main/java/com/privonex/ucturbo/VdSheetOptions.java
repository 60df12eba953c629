package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Which of a found item's sources the download sheet offers on its MP3 / Audio tab and on its
 * Video tab, and how a source's format and size read on a tile.
 */
final class VdSheetOptions {
    private VdSheetOptions() {}

    /** Formats that name an audio file by the address alone. */
    static final String AUDIO_FORMATS = "MP3|M4A|AAC|OGG|WAV";

    /**
     * An audio source: the server's MIME (else the page's) is audio/*, the page element is an
     * audio element, or with no MIME at all the address names an audio format.
     */
    static boolean audio(DetectedMedia.Option o) {
        String mime = DetectedMedia.mimeToken(o.reportedMime.isEmpty() ? o.mime : o.reportedMime);
        if (!mime.isEmpty()) return mime.startsWith("audio/");
        return "audio".equals(o.kind) || DetectedMedia.format(o.url).matches(AUDIO_FORMATS);
    }

    /**
     * Positions of the item's options shown on the audio tab (audio true) or the video tab, in
     * source order. Photos are on neither.
     */
    static List<Integer> visible(DetectedMedia.Item item, boolean audio) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < item.options.size(); i++) {
            DetectedMedia.Option o = item.options.get(i);
            if ("image".equals(o.kind)) continue;
            if (audio(o) == audio) out.add(i);
        }
        return out;
    }

    /** The verified size, or that it is still unknown. */
    static String size(DetectedMedia.Option o) {
        return o.reportedSize >= 0 ? DlEngine.size(o.reportedSize) : UiText.t("Size unknown");
    }

    /**
     * The container named by the MIME when neither a known MIME nor the address does: HLS and
     * DASH manifests by name, otherwise the subtype in capitals ("video/x-matroska" gives
     * "X-MATROSKA"), and "Original" when there is no MIME.
     */
    static String format(DetectedMedia.Option o) {
        String mime = DetectedMedia.mimeToken(o.reportedMime.isEmpty() ? o.mime : o.reportedMime);
        if (mime.contains("mpegurl")) return "HLS";
        if (mime.contains("dash+xml")) return "DASH";
        if (mime.isEmpty()) return UiText.t("Original");
        return mime.substring(mime.indexOf('/') + 1).toUpperCase(Locale.ROOT);
    }
}
