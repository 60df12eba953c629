/*
 * Decides whether a file counts as playable video or audio and builds the intent that opens a
 * single file in PlayerActivity. media trusts a specific MIME type and falls back to the file name
 * only when the type is missing or generic.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

/**
 * Recognises video/audio files and builds the intent that opens one in PlayerActivity.
 */
final class Own448 {
    /**
     * Matched case-insensitively against the end of the trimmed name.
     */
    static final String[] EXT = {".mp4", ".m4v", ".mkv", ".webm", ".3gp", ".3gpp", ".mov", ".avi", ".ts",
            ".flv", ".mpg", ".mpeg", ".mp3", ".m4a", ".aac", ".ogg", ".oga", ".opus", ".wav", ".flac",
            ".amr", ".wma", ".wmv"};

    private Own448() {
    }

    static boolean media(String mime, String name) {
        String type = mime == null ? "" : mime.trim().toLowerCase(Locale.ROOT);
        if (type.startsWith("video/") || type.startsWith("audio/")) return true;
        // Missing or generic types fall back to the file extension.
        if (!type.isEmpty() && !type.equals("*/*") && !type.equals("application/octet-stream")
                && !type.equals("binary/octet-stream")) return false;
        String file = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        for (String ext : EXT) {
            if (file.endsWith(ext)) return true;
        }
        return false;
    }

    static Intent player(Context context, Uri uri, String mime, String name) {
        boolean explicit = mime != null && !mime.isEmpty() && !mime.equals("*/*");
        Intent intent = PlayerGate447.mark(new Intent(context, PlayerActivity.class));
        Intent mark = Trust449.mark(context, intent);
        mark.setDataAndType(uri, explicit ? mime : null);
        if (mark.getType() == null) mark.setData(uri);
        // The player receives a one-entry playlist at index 0, and the read grant lets it open
        // content URIs owned by other apps.
        return mark.putExtra("uris", new String[]{uri.toString()})
                .putExtra("names", new String[]{name == null ? "" : name})
                .putExtra("index", 0)
                .putExtra("playOrigin", "direct")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
