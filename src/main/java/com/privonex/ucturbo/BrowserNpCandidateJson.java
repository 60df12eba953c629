/*
 * Serializes a checked list of stream candidates for one video into a size-bounded JSON string.
 * encode first checks the video id, the duration and the list size. It then rechecks each
 * candidate URL through BrowserNpFormatAdapter.checked and rejects repeated ids or kinds other
 * than video and audio. A video and an audio candidate must both be present before the root object
 * is built, and the written text is refused above 262144 UTF-8 bytes.
 */
package com.privonex.ucturbo;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class BrowserNpCandidateJson {
    static String encode(
            String videoId,
            String title,
            long duration,
            List<BrowserNpFormatAdapter.Candidate> candidates
    ) throws IOException {
        // The id must be exactly 11 characters from letters, digits, underscore and hyphen. The
        // 40-candidate cap matches the limit that BrowserNpFormatAdapter.map trims to.
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}") ||
                !VdMetadataContract.validDuration(duration) ||
                candidates == null || candidates.isEmpty() ||
                candidates.size() > 40) {
            throw new IOException("Invalid metadata contract");
        }
        JsonArray formats = new JsonArray();
        Set<String> ids = new HashSet<>();
        boolean video = false, audio = false;
        for (BrowserNpFormatAdapter.Candidate candidate : candidates) {
            // A URL that breaks the host or scheme rules throws here, so one bad candidate fails
            // the whole encoding.
            BrowserNpFormatAdapter.checked(candidate.url);
            // Set.add returns false for an id already seen, so two candidates sharing one id abort
            // the call instead of producing an ambiguous format list.
            if (!ids.add(candidate.id)) throw new IOException("Ambiguous format");
            boolean visual = "video".equals(candidate.kind);
            boolean sound = "audio".equals(candidate.kind);
            if (!visual && !sound) throw new IOException("Unsupported source kind");
            video |= visual;
            audio |= sound;
            JsonObject item = new JsonObject();
            item.put("id", candidate.id);
            item.put("url", candidate.url);
            item.put("kind", candidate.kind);
            item.put("ext", candidate.ext);
            // A video entry puts its codec in vcodec and "none" in acodec, and audio does the
            // reverse, so each entry declares exactly one stream.
            item.put("vcodec", visual ? candidate.codec : "none");
            item.put("acodec", sound ? candidate.codec : "none");
            item.put("height", candidate.height);
            item.put("headers", new JsonObject());
            formats.add(item);
        }
        if (!video || !audio) throw new IOException("Missing source pair");
        JsonObject root = new JsonObject();
        root.put("id", videoId);
        // A null title falls back to a fixed label. Longer titles keep only their first 160 chars,
        // so a 200-char title keeps indexes 0 to 159.
        root.put("title", title == null ? "YouTube video" :
                title.substring(0, Math.min(160, title.length())));
        root.put("duration", duration);
        root.put("formats", formats);
        root.put("notice", "Unverified source candidates, not download-ready");
        String json = JsonWriter.string(root);
        // The bound is measured on encoded UTF-8 bytes rather than chars, because non-ASCII text
        // takes more than one byte per char.
        if (json.getBytes(StandardCharsets.UTF_8).length >
                262144) throw new IOException("Metadata bound");
        return json;
    }
}
