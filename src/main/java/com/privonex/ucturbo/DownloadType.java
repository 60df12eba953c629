package com.privonex.ucturbo;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** File types of downloads: MIME normalising, the usual extension of a type, and file names from a response. */
final class DownloadType {
    static final class Type {
        final String ext, category;
        Type(String ext, String category) { this.ext = ext; this.category = category; }
    }

    /** Known MIME types with their usual extension and the download category they file under. */
    static final Map<String, Type> MIME = new HashMap<>();
    static {
        String[][] rows = {
                {"video/mp4", "mp4", "Video"}, {"video/webm", "webm", "Video"}, {"video/x-matroska", "mkv", "Video"},
                {"video/quicktime", "mov", "Video"}, {"video/3gpp", "3gp", "Video"}, {"video/x-msvideo", "avi", "Video"},
                {"video/mp2t", "ts", "Video"}, {"audio/mpeg", "mp3", "Audio"}, {"audio/mp4", "m4a", "Audio"},
                {"audio/aac", "aac", "Audio"}, {"audio/ogg", "ogg", "Audio"}, {"audio/opus", "opus", "Audio"},
                {"audio/wav", "wav", "Audio"}, {"audio/x-wav", "wav", "Audio"}, {"audio/flac", "flac", "Audio"},
                {"image/jpeg", "jpg", "Image"}, {"image/png", "png", "Image"}, {"image/gif", "gif", "Image"},
                {"image/webp", "webp", "Image"}, {"image/bmp", "bmp", "Image"}, {"image/heic", "heic", "Image"},
                {"image/avif", "avif", "Image"}, {"application/pdf", "pdf", "Document"}, {"text/plain", "txt", "Document"},
                {"text/csv", "csv", "Document"}, {"application/msword", "doc", "Document"},
                {"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx", "Document"},
                {"application/vnd.ms-excel", "xls", "Document"},
                {"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx", "Document"},
                {"application/vnd.ms-powerpoint", "ppt", "Document"},
                {"application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx", "Document"},
                {"application/epub+zip", "epub", "Document"}, {"application/rtf", "rtf", "Document"},
                {"application/vnd.android.package-archive", "apk", "App"}, {"application/zip", "zip", "Archive"},
                {"application/x-rar-compressed", "rar", "Archive"}, {"application/vnd.rar", "rar", "Archive"},
                {"application/x-7z-compressed", "7z", "Archive"}, {"application/gzip", "gz", "Archive"},
                {"application/x-tar", "tar", "Archive"}};
        for (String[] row : rows) MIME.put(row[0], new Type(row[1], row[2]));
    }

    private DownloadType() {}

    /** Lower case without parameters: "Text/Plain; charset=UTF-8" gives "text/plain"; null gives "". */
    static String mime(String raw) {
        if (raw == null) return "";
        String m = raw.trim().toLowerCase(Locale.ROOT);
        int semi = m.indexOf(';');
        return (semi >= 0 ? m.substring(0, semi) : m).trim();
    }

    /** The lower-case extension of a name, or "" (see Dl450.extOf). */
    static String ext(String name) {
        return Dl450.extOf(name == null ? null : name.trim()).toLowerCase(Locale.ROOT);
    }

    /** Types that say nothing about the file. */
    static boolean genericMime(String raw) {
        String m = mime(raw);
        return m.isEmpty() || m.equals("application/octet-stream") || m.equals("binary/octet-stream")
                || m.equals("application/binary") || m.equals("application/unknown") || m.equals("application/force-download")
                || m.equals("application/x-download") || m.equals("application/download") || m.equals("*/*");
    }

    /** Names a server answer may replace: empty, a bare "download" or "file", or without an extension. */
    static boolean genericName(String name) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty() || ext(n).isEmpty()) return true;
        String stem = n.substring(0, n.lastIndexOf('.')).toLowerCase(Locale.ROOT);
        return stem.equals("download") || stem.equals("file");
    }

    static final Pattern EXTENDED = Pattern.compile("(?i)filename\\*\\s*=\\s*([^';]*)'[^']*'([^;]+)");
    static final Pattern PLAIN = Pattern.compile("(?i)(?:^|;)\\s*filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)");

    /** The file name a Content-Disposition header gives (RFC 6266 filename* first), or "". */
    static String disposition(String cd) {
        if (cd == null) return "";
        Matcher extended = EXTENDED.matcher(cd);
        if (extended.find()) {
            try {
                String charset = extended.group(1).trim().isEmpty() ? "UTF-8" : extended.group(1).trim();
                return base(java.net.URLDecoder.decode(extended.group(2).trim().replace("+", "%2B"), charset));
            } catch (Exception ignored) {}
        }
        Matcher plain = PLAIN.matcher(cd);
        if (!plain.find()) return "";
        String value = plain.group(2) != null ? plain.group(2) : plain.group(1).trim();
        return base(Dl450.decodeName(value));
    }

    /** Only the last path part of a name, so a header cannot point outside the folder. */
    static String base(String name) {
        String n = name == null ? "" : name.trim();
        return n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1).trim();
    }

    /** The last path segment of a URL, decoded, or "". */
    static String fromUrl(String url) {
        try {
            String path = new URL(url).getPath();
            return base(Dl450.decodeName(path == null ? "" : path));
        } catch (Exception malformed) {
            return "";
        }
    }

    /**
     * A name for the file: the server's Content-Disposition name, else a non-generic current name,
     * else the URL's last segment, else the fallback, else "download"; a name without an
     * extension gets the usual one of its MIME type.
     */
    static String name(String current, String url, String cd, String mime, String fallback) {
        String n = disposition(cd);
        if (n.isEmpty() && !genericName(current)) n = current.trim();
        if (n.isEmpty()) n = fromUrl(url);
        if (n.isEmpty() && fallback != null) n = fallback.trim();
        if (n.isEmpty() && current != null) n = current.trim();
        if (n.isEmpty()) n = "download";
        Type type = MIME.get(mime(mime));
        if (ext(n).isEmpty() && type != null) n = n + "." + type.ext;
        return n;
    }
}
