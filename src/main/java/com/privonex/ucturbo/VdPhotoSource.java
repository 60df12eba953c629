package com.privonex.ucturbo;

import java.util.Locale;

/** The photo formats the video saver downloads, and the file names they get. */
final class VdPhotoSource {
    private VdPhotoSource() {}

    /**
     * File extension of a photo MIME type, parameters and case ignored ("image/JPEG; q=1" gives
     * "jpg"). Any other type, null included, gives "".
     */
    static String extension(String mime) {
        String type = mime == null ? "" : mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        switch (type) {
            case "image/jpeg": return "jpg";
            case "image/png": return "png";
            case "image/webp": return "webp";
            case "image/heic": return "heic";
            case "image/heif": return "heif";
            case "image/avif": return "avif";
            default: return "";
        }
    }

    /**
     * The last path segment of url without its extension, plus the extension of mime: for
     * ".../media/AbC.jpg?name=orig" and image/webp, "AbC.webp". Characters outside letters,
     * digits, "-" and "_" become "_", the base is cut to 80 characters, and an empty one is
     * "photo".
     */
    static String suggestedName(String url, String mime) {
        String path = url == null ? "" : url.replaceFirst("[?#].*$", "");
        String base = path.substring(path.lastIndexOf('/') + 1);
        int dot = base.lastIndexOf('.');
        if (dot >= 0) base = base.substring(0, dot);
        // X photo paths may end in ":orig" after the extension was cut off.
        base = base.replaceFirst(":[a-z]+$", "").replaceAll("[^A-Za-z0-9_-]", "_");
        if (base.length() > 80) base = base.substring(0, 80);
        if (base.replace("_", "").isEmpty()) base = "photo";
        String ext = extension(mime);
        return ext.isEmpty() ? base : base + "." + ext;
    }
}
