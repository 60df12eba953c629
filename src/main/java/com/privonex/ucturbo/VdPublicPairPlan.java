/*
 * An immutable, validated description of one video-plus-audio source pair: the constructor rejects
 * unsupported codecs, a wrong page identity, unexpected URLs and impossible sizes before any field
 * is set. json() serializes it and read() rebuilds it through the same constructor, so a stored
 * plan is validated again on load. The job compares json() text exactly against its saved
 * pair.json, so any change to what json() emits makes earlier work be treated as a different pair.
 */
package com.privonex.ucturbo;

import android.os.Build;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class VdPublicPairPlan {
    final String id, page, video, audio; final long videoBytes, audioBytes;
    final int height; final String videoCodec, audioCodec, container;

    /**
     * Defaults to h264 video, aac audio and an mp4 container.
     */
    VdPublicPairPlan(String id, String page, String v, String a, long vb, long ab, int h)
            throws IOException { this(id, page, v, a, vb, ab, h, "h264", "aac", "mp4"); }
    VdPublicPairPlan(String id, String page, String v, String a, long vb, long ab,
            int h, String vc, String ac, String mix) throws IOException {
        // The codec and container combination is checked against the running SDK level before any
        // other validation.
        if (!VdPairCodecs.pair(vc, ac, mix, Build.VERSION.SDK_INT))
            throw new IOException("Unsupported codec/container on this Android version");
        // The id must be exactly 11 characters from letters, digits, underscore and hyphen, and
        // page must be exactly the watch URL built from that id.
        if (!id.matches("[A-Za-z0-9_-]{11}")
                || !page.equals("https://www.youtube.com/watch?v=" + id))
            throw new IOException("Wrong source identity");
        checked(v); checked(a);
        // Both tracks must have different URLs and positive sizes, and height must lie in 1 to
        // 4320.
        if (v.equals(a) || vb <= 0 || ab <= 0 || h <= 0 || h > 4320)
            throw new IOException("Unsupported source pair");
        VdLargePolicy.pairBytes(vb, ab);
        this.id = id; this.page = page; video = v; audio = a;
        videoBytes = vb; audioBytes = ab; height = h;
        // Stored codec names are what the VdPairCodecs calls return, not the raw arguments.
        videoCodec = VdPairCodecs.video(vc); audioCodec = VdPairCodecs.audio(ac);
        container = mix;
    }

    String mime() { return "video/" + container; }
    String extension() { return "." + container; }

    /**
     * Any parse failure or rule break becomes the same IOException: over 8192 characters, control
     * or format characters, a scheme other than https, a host not ending in the expected suffix,
     * user info, a fragment, or an explicit port other than 443.
     */
    static void checked(String value) throws IOException { try {
        URI u = new URI(value); String h = u.getHost();
        if (value.length() > 8192 || !value.equals(value.replaceAll("[\\p{Cntrl}\\p{Cf}]", "")) ||
                !"https".equals(u.getScheme()) || h == null ||
                !h.toLowerCase(Locale.ROOT).endsWith(".googlevideo.com") ||
                u.getRawUserInfo() != null || u.getFragment() != null ||
                u.getPort() != -1 && u.getPort() != 443) throw new Exception();
    } catch (Exception e) { throw new IOException("Unsupported public source URL"); } }

    String json() throws JSONException { JSONObject o = new JSONObject()
            .put("schema", "vd-public-pair-1").put("id", id).put("page", page)
            .put("video", video).put("audio", audio).put("videoBytes", videoBytes)
            .put("audioBytes", audioBytes).put("height", height)
            .put("videoCodec", videoCodec).put("audioCodec", audioCodec);
        // read() falls back to "mp4" when container is absent.
        if (!videoCodec.equals("h264")) o.put("container", container);
        return o.toString(); }
    /**
     * The 20,000 character limit matches the cap the job uses when reading pair.json; IOExceptions
     * from the constructor pass through unchanged, and missing keys or bad JSON are wrapped.
     */
    static VdPublicPairPlan read(String value) throws IOException { try {
        if (value.length() > 20000) throw new IOException("Pair plan too large");
        JSONObject o = new JSONObject(value);
        if (!o.getString("schema").equals("vd-public-pair-1"))
            throw new IOException("Unsupported source contract");
        return new VdPublicPairPlan(o.getString("id"), o.getString("page"),
                o.getString("video"), o.getString("audio"), o.getLong("videoBytes"),
                o.getLong("audioBytes"), o.getInt("height"),
                o.getString("videoCodec"), o.getString("audioCodec"),
                o.optString("container", "mp4"));
    } catch (IOException e) { throw e; } catch (Exception e) {
        throw new IOException("Invalid source pair", e); } }
}
