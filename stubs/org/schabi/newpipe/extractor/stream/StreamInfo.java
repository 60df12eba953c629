// Stands in for NewPipe Extractor's org.schabi.newpipe.extractor.stream.StreamInfo (not served
// by any Maven registry here): getInfo(url) asks the site's player endpoint for one video and
// reads its details and adaptive formats into the stream data types. The site's address stays the
// default; the system property "rabex.youtube.host" (e.g. "http://127.0.0.1:8080") points runs
// and tests at a local server. Formats without a plain URL (signature ciphers) are left out, as
// there is no deciphering here.
package org.schabi.newpipe.extractor.stream;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.MediaFormat;

public final class StreamInfo {
    private static final Pattern ID = Pattern.compile(
            "(?:[?&]v=|youtu\\.be/|/shorts/|/embed/)([A-Za-z0-9_-]{11})(?:[?&#/]|$)");
    private static final Pattern CODECS = Pattern.compile("codecs=\"([^\"]+)\"");

    private final String id, name;
    private final StreamType streamType;
    private final long duration;
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    private StreamInfo(String id, String name, StreamType streamType, long duration) {
        this.id = id; this.name = name; this.streamType = streamType; this.duration = duration;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public StreamType getStreamType() { return streamType; }
    /** Length in seconds; 0 for a live stream. */
    public long getDuration() { return duration; }
    public List<VideoStream> getVideoOnlyStreams() { return videoOnlyStreams; }
    public List<AudioStream> getAudioStreams() { return audioStreams; }

    /**
     * Fetches with HttpURLConnection directly and only for YouTube links; NewPipe Extractor
     * instead picks the service from the URL and downloads through the Downloader given to
     * NewPipe.init, which must run first.
     */
    public static StreamInfo getInfo(String url) throws IOException {
        Matcher m = ID.matcher(url == null ? "" : url);
        // Unrecognised links, like unplayable videos below, raise IOException here, where NewPipe
        // Extractor reports such cases as ExtractionException subclasses.
        if (!m.find()) throw new IOException("Not a YouTube video link");
        String videoId = m.group(1);
        JsonObject client = new JsonObject();
        client.put("clientName", "ANDROID");
        client.put("clientVersion", "19.09.37");
        client.put("hl", "en");
        JsonObject context = new JsonObject();
        context.put("client", client);
        JsonObject body = new JsonObject();
        body.put("videoId", videoId);
        body.put("context", context);
        String host = System.getProperty("rabex.youtube.host", "https://www.youtube.com");
        HttpURLConnection c = (HttpURLConnection) new URL(host + "/youtubei/v1/player?prettyPrint=false")
                .openConnection();
        JsonObject root;
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(JsonWriter.string(body).getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) throw new IOException("Player response " + c.getResponseCode());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (bytes.size() + n > 4 * 1024 * 1024) throw new IOException("Player response too large");
                    bytes.write(buffer, 0, n);
                }
            }
            root = JsonParser.object().from(bytes.toString("UTF-8"));
        } catch (com.grack.nanojson.JsonParserException e) {
            throw new IOException("Unreadable player response", e);
        } finally {
            c.disconnect();
        }
        JsonObject playability = root.getObject("playabilityStatus", new JsonObject());
        if (!"OK".equals(playability.getString("status", "")))
            throw new IOException(playability.getString("reason", "Video unavailable"));
        JsonObject details = root.getObject("videoDetails", new JsonObject());
        // A finished broadcast flagged isLiveContent counts as live with duration 0 here, whereas
        // NewPipe Extractor's StreamType has a separate POST_LIVE_STREAM type for it.
        boolean live = details.getBoolean("isLive", false) || details.getBoolean("isLiveContent", false);
        long seconds;
        try { seconds = Long.parseLong(details.getString("lengthSeconds", "0")); }
        catch (NumberFormatException e) { seconds = 0; }
        StreamInfo info = new StreamInfo(details.getString("videoId", ""), details.getString("title", ""),
                live ? StreamType.LIVE_STREAM : StreamType.VIDEO_STREAM, live ? 0 : seconds);
        // Only adaptiveFormats are read, and there is no getVideoStreams list of muxed streams,
        // unlike NewPipe Extractor's StreamInfo.
        JsonArray formats = root.getObject("streamingData", new JsonObject())
                .getArray("adaptiveFormats", new JsonArray());
        for (int i = 0; i < formats.size(); i++) {
            JsonObject f = formats.getObject(i);
            if (f == null) continue;
            String content = f.getString("url", null);
            String mime = f.getString("mimeType", "");
            Matcher codecs = CODECS.matcher(mime);
            if (content == null || !codecs.find()) continue;
            String type = mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            String codec = codecs.group(1).split(",")[0].trim();
            String itag = String.valueOf(f.getInt("itag", 0));
            // Streams served in pieces ("OTF") are DASH; the rest are one progressive file.
            DeliveryMethod delivery = "FORMAT_STREAM_TYPE_OTF".equals(f.getString("type", ""))
                    ? DeliveryMethod.DASH : DeliveryMethod.PROGRESSIVE_HTTP;
            if (type.startsWith("video/")) {
                MediaFormat format = type.equals("video/webm") ? MediaFormat.WEBM
                        : type.equals("video/mp4") ? MediaFormat.MPEG_4 : null;
                if (format != null) info.videoOnlyStreams.add(new VideoStream(itag, content, true, format,
                        delivery, true, f.getInt("height", 0), codec));
            } else if (type.startsWith("audio/")) {
                MediaFormat format = type.equals("audio/webm") ? MediaFormat.WEBMA_OPUS
                        : type.equals("audio/mp4") ? MediaFormat.M4A : null;
                if (format != null) info.audioStreams.add(new AudioStream(itag, content, true, format,
                        delivery, codec));
            }
        }
        return info;
    }
}
