/*
 * Turns extractor output for one video into a bounded list of Candidate entries that
 * BrowserNpCandidateJson can encode. map checks the id, stream type and duration, then keeps
 * progressive-HTTP streams whose codec and container pair up. Each kept stream goes through add,
 * which filters ids and validates the URL with checked. Above 40 candidates, a selection pass
 * keeps one audio per codec family, then the tallest video per height and codec, then fills in
 * original order. The result must still hold both a video and an audio candidate.
 */
package com.privonex.ucturbo;

import android.os.Build;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.Stream;
import org.schabi.newpipe.extractor.stream.StreamType;
import org.schabi.newpipe.extractor.stream.VideoStream;

final class BrowserNpFormatAdapter {
    static final class Candidate {
        final String id, url, kind, codec, ext;
        final int height;
        Candidate(String id, String url, String kind, String codec, int height) {
            this.id = id; this.url = url; this.kind = kind;
            this.codec = codec; this.height = height;
            // ext follows from kind and codec family: vp9 video maps to webm and other video to
            // mp4, while opus audio maps to webm and other audio to m4a.
            this.ext = kind.equals("video") ?
                    (VdPairCodecs.video(codec).equals("vp9") ? "webm" : "mp4") :
                    (VdPairCodecs.audio(codec).equals("opus") ? "webm" : "m4a");
        }
    }

    /**
     * Any parse failure or broken rule ends in the same IOException, because the inner throw is
     * caught by the catch-all. A null value also lands there, since the URI constructor throws on
     * null. Accepted URLs are at most 8192 chars with no control or format characters, use https,
     * and have a host ending in .googlevideo.com in any case. They also carry no user info or
     * fragment and use no explicit port or 443.
     */
    static void checked(String value) throws IOException {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (value.length() > 8192 ||
                    !value.equals(value.replaceAll("[\\p{Cntrl}\\p{Cf}]", "")) ||
                    !"https".equals(uri.getScheme()) || host == null ||
                    !host.toLowerCase(Locale.ROOT).endsWith(".googlevideo.com") ||
                    uri.getRawUserInfo() != null || uri.getFragment() != null ||
                    uri.getPort() != -1 && uri.getPort() != 443)
                throw new Exception();
        } catch (Exception e) {
            throw new IOException("Unsupported public source URL");
        }
    }

    static List<Candidate> map(
            String videoId,
            String extractedId,
            StreamType type,
            long duration,
            List<VideoStream> videos,
            List<AudioStream> audios
    ) throws IOException {
        // extractedId must equal the requested id and the type must be VIDEO_STREAM, so mismatched
        // or non-video results are refused before any stream is read.
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}") ||
                !videoId.equals(extractedId) || type != StreamType.VIDEO_STREAM ||
                !VdMetadataContract.validDuration(duration))
            throw new IOException("Unsupported finite exact video");
        if (videos == null || audios == null ||
                videos.size() > 160 || audios.size() > 160)
            throw new IOException("Source count exceeds bound");
        List<Candidate> output = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        // Video is kept only as a URL delivered by progressive HTTP, video-only, with height 1 to
        // 4320. Its codec must be accepted by VdPairCodecs for this SDK level, and its container
        // must be WEBM for vp9 or MPEG_4 for anything else.
        for (VideoStream stream : videos) {
            if (stream == null || !stream.isUrl() ||
                    stream.getDeliveryMethod() != DeliveryMethod.PROGRESSIVE_HTTP ||
                    !stream.isVideoOnly() || stream.getHeight() <= 0 ||
                    stream.getHeight() > 4320) continue;
            String codec = stream.getCodec();
            if (!VdPairCodecs.videoSupported(codec, Build.VERSION.SDK_INT))
                continue;
            boolean vp9 = VdPairCodecs.video(codec).equals("vp9");
            if ((vp9 && stream.getFormat() != MediaFormat.WEBM) ||
                    (!vp9 && stream.getFormat() != MediaFormat.MPEG_4)) continue;
            add(output, ids, stream, "video", codec, stream.getHeight());
        }
        for (AudioStream stream : audios) {
            if (stream == null || !stream.isUrl() ||
                    stream.getDeliveryMethod() != DeliveryMethod.PROGRESSIVE_HTTP) continue;
            String codec = stream.getCodec();
            String family = VdPairCodecs.audio(codec);
            // Audio is kept as AAC in M4A on any SDK, or Opus in WEBMA_OPUS only from SDK 29.
            // Other families are dropped without error.
            if ((family.equals("aac") && stream.getFormat() == MediaFormat.M4A) ||
                    (family.equals("opus") &&
                            Build.VERSION.SDK_INT >= 29 &&
                            stream.getFormat() == MediaFormat.WEBMA_OPUS))
                add(output, ids, stream, "audio", codec, 0);
        }
        // Trimming happens only above 40. With 2 aac, 1 opus and 60 videos, the first pass keeps
        // one aac and the opus. The second walks videos tallest first, keeping the first per
        // height and codec pair until 40 are selected, and the last pass fills any room left in
        // output order.
        if (output.size() > 40) {
            List<Candidate> selected = new ArrayList<>();
            Set<String> reserved = new HashSet<>();
            for (Candidate candidate : output) {
                if (candidate.kind.equals("audio") &&
                        reserved.add("audio:" + VdPairCodecs.audio(candidate.codec)))
                    selected.add(candidate);
            }
            List<Candidate> newestVideo = new ArrayList<>(output);
            // List.sort is stable, so among equal heights the earlier candidate in output reserves
            // its height and codec key first.
            newestVideo.sort((left, right) ->
                    Integer.compare(right.height, left.height));
            for (Candidate candidate : newestVideo) {
                if (candidate.kind.equals("video") &&
                        selected.size() < 40 &&
                        reserved.add(candidate.height + ":" +
                                VdPairCodecs.video(candidate.codec)))
                    selected.add(candidate);
            }
            // Candidate does not override equals, so contains matches by identity and skips
            // exactly the entries already selected.
            for (Candidate candidate : output) {
                if (selected.size() < 40 &&
                        !selected.contains(candidate)) selected.add(candidate);
            }
            output = selected;
        }
        // The pair check runs after trimming, so both kinds must still be present in the final
        // list.
        boolean video = false, audio = false;
        for (Candidate candidate : output) {
            video |= candidate.kind.equals("video");
            audio |= candidate.kind.equals("audio");
        }
        if (!video || !audio) throw new IOException("No supported lossless source pair");
        return output;
    }

    /**
     * Streams with a missing, empty, over-64-char or otherwise-charactered id are skipped quietly.
     * A bad URL, a repeated id or a 321st candidate throws and aborts the whole map.
     */
    static void add(
            List<Candidate> output,
            Set<String> ids,
            Stream stream,
            String kind,
            String codec,
            int height
    ) throws IOException {
        String id = stream.getId();
        if (id == null || id.isEmpty() || id.length() > 64 ||
                !id.matches("[A-Za-z0-9_.-]+")) return;
        checked(stream.getContent());
        if (!ids.add(id)) throw new IOException("Ambiguous format identity");
        if (output.size() >= 320)
            throw new IOException("Candidate count exceeds bound");
        output.add(new Candidate(id, stream.getContent(), kind, codec, height));
    }
}
