package com.privonex.ucturbo;

import java.util.Locale;

/** The sections a media option is listed under in the download sheet, and their order. */
final class MediaOptionGroups {
    private MediaOptionGroups() {}

    private static final String[] ORDER = {"Video", "Audio", "Streams", "Photos", "Other"};

    static String[] order() { return ORDER.clone(); }

    /**
     * HLS and DASH manifests are Streams whatever the page called them; then the page's kind or
     * the MIME family picks Photos, Audio or Video; anything else is Other.
     */
    static String group(String kind, String mime) {
        String type = mime == null ? "" : mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (type.contains("mpegurl") || type.contains("dash+xml")) return "Streams";
        if ("image".equals(kind) || type.startsWith("image/")) return "Photos";
        if ("audio".equals(kind) || type.startsWith("audio/")) return "Audio";
        if ("video".equals(kind) || type.startsWith("video/")) return "Video";
        return "Other";
    }
}
