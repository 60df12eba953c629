/*
 * Trusts a Content-Length only for a 2xx response with a positive length up to 512 MiB, no
 * encoding other than identity, and no mpegurl or dash+xml type. The type must also be audio,
 * video, or one VdPhotoSource maps to an extension; anything else gives -1.
 */
package com.privonex.ucturbo;

final class VdHeaderSize {
    static long verified(int code, String contentType, String encoding, long length) {
        String type = DetectedMedia.mimeToken(contentType);
        if (code < 200 || code >= 300 || length <= 0L || length > 512L * 1024L * 1024L
                || (encoding != null && !encoding.isEmpty() && !encoding.equalsIgnoreCase("identity"))
                || type.contains("mpegurl") || type.contains("dash+xml")) return -1L;
        boolean accepted = type.startsWith("video/") || type.startsWith("audio/")
            || !VdPhotoSource.extension(type).isEmpty();
        return accepted ? length : -1L;
    }
}
