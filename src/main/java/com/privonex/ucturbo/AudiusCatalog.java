package com.privonex.ucturbo;

import android.os.Bundle;

import androidx.media3.common.MediaMetadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audius, the open music catalog behind the media home: trending and search listings, one track's
 * current state, artwork bytes and the stream address the player opens. Only publicly streamable,
 * ungated tracks are offered. Requests carry no cookies and follow no redirects.
 */
final class AudiusCatalog {
    /** The Audius API host. Runs and tests point the rabex.audius.api system property elsewhere. */
    static final String API = "https://api.audius.co";
    static final String APP = "RabexBrowser";
    static final int MAX_TRACKS = 30;

    private AudiusCatalog() {}

    static String base() {
        String b = System.getProperty("rabex.audius.api", API);
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    static final class Track {
        String id = "", title = "", artist = "", art = "", page = "", license = "", genre = "";
        long durationMs;

        /** The stream address; PlayerHttpCore re-checks the track on every open of it. */
        String stream() {
            return base() + "/v1/tracks/" + id + "/stream?app_name=" + APP;
        }

        String credit() {
            StringBuilder b = new StringBuilder();
            b.append(title).append('\n').append(UiText.t("Artist: ")).append(artist);
            if (!genre.isEmpty()) b.append('\n').append(UiText.t("Genre: ")).append(genre);
            if (!license.isEmpty()) b.append('\n').append(UiText.t("License: ")).append(license);
            if (!page.isEmpty()) b.append('\n').append(UiText.t("Source: ")).append(page);
            b.append("\n\n").append(UiText.t("Music provided by Audius. Rights stay with the artist."));
            return b.toString();
        }
    }

    /** https only, with a host, no user info, no blanks, at most 2048 characters. */
    static boolean safeHttps(String url) {
        if (url == null || url.isEmpty() || url.length() > 2048) return false;
        for (int i = 0; i < url.length(); i++) if (url.charAt(i) <= ' ') return false;
        try {
            URI u = new URI(url);
            return "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null
                    && !u.getHost().isEmpty() && u.getRawUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /** A stream address of this catalog: the API origin and /v1/tracks/{id}/stream. */
    static boolean isStream(String url) {
        if (!safeHttps(url)) return false;
        try {
            URI u = new URI(url), b = new URI(base());
            return origin(u).equals(origin(b)) && u.getRawPath() != null
                    && u.getRawPath().matches("/v1/tracks/[A-Za-z0-9]{1,32}/stream");
        } catch (Exception e) {
            return false;
        }
    }

    static String origin(URI u) {
        int port = u.getPort() == -1 ? 443 : u.getPort();
        return u.getScheme().toLowerCase(Locale.US) + "://" + u.getHost().toLowerCase(Locale.US) + ":" + port;
    }

    /** Trending tracks for an empty query, otherwise search results; at most MAX_TRACKS. */
    static ArrayList<Track> list(String query) throws IOException {
        String q = query == null ? "" : query.trim();
        String path = q.isEmpty() ? "/v1/tracks/trending?app_name=" + APP
                : "/v1/tracks/search?query=" + URLEncoder.encode(q, "UTF-8") + "&app_name=" + APP;
        JSONArray data = json(path).optJSONArray("data");
        ArrayList<Track> out = new ArrayList<>();
        if (data == null) throw new IOException(UiText.t("Audius sent an unexpected answer"));
        for (int i = 0; i < data.length() && out.size() < MAX_TRACKS; i++) {
            Track t = parse(data.optJSONObject(i));
            if (t != null) out.add(t);
        }
        return out;
    }

    /** The track as Audius has it now; fails when it is gone, gated or not streamable. */
    static Track refresh(String id) throws IOException {
        if (id == null || !id.matches("[A-Za-z0-9]{1,32}")) throw new IOException("Invalid Audius track");
        Track t = parse(json("/v1/tracks/" + id + "?app_name=" + APP).optJSONObject("data"));
        if (t == null || !t.id.equals(id)) throw new IOException(UiText.t("This Audius track is not available"));
        register(t);
        return t;
    }

    /** Null for anything that is not a public, streamable, ungated track with an id and title. */
    static Track parse(JSONObject o) {
        if (o == null || !o.optBoolean("is_streamable", false) || o.optBoolean("is_delete", false)
                || (o.has("stream_conditions") && !o.isNull("stream_conditions"))) return null;
        Track t = new Track();
        t.id = o.optString("id", "");
        t.title = PlayerTrackLabel.clean(o.optString("title", ""));
        if (!t.id.matches("[A-Za-z0-9]{1,32}") || t.title.isEmpty()) return null;
        JSONObject user = o.optJSONObject("user");
        t.artist = user == null ? "" : PlayerTrackLabel.clean(user.optString("name", ""));
        if (t.artist.isEmpty()) t.artist = UiText.t("Unknown artist");
        JSONObject art = o.optJSONObject("artwork");
        if (art != null) {
            String a = art.optString("480x480", art.optString("150x150", ""));
            t.art = safeHttps(a) ? a : "";
        }
        String permalink = o.optString("permalink", "");
        t.page = permalink.startsWith("/") ? "https://audius.co" + permalink : "";
        t.license = o.isNull("license") ? "" : o.optString("license", "");
        t.genre = o.optString("genre", "");
        t.durationMs = Math.max(0, o.optLong("duration", 0)) * 1000L;
        return t;
    }

    static JSONObject json(String path) throws IOException {
        byte[] body = read(base() + path, 2 * 1024 * 1024);
        try {
            return new JSONObject(new String(body, "UTF-8"));
        } catch (Exception e) {
            throw new IOException(UiText.t("Audius sent an unexpected answer"));
        }
    }

    /** The body of an https GET, refused above max bytes or on any status but 200. */
    static byte[] read(String url, int max) throws IOException {
        if (!safeHttps(url)) throw new IOException("Invalid Audius address");
        if (CookieHandler.getDefault() != null) throw new IOException("Ambient cookies unavailable for isolated catalog request");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(12_000);
            c.setReadTimeout(15_000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "Rabex Browser Audius");
            c.setRequestProperty("Accept-Encoding", "identity");
            int code = c.getResponseCode();
            if (code != 200) throw new IOException(UiText.t("Audius answered HTTP ") + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    if (out.size() + n > max) throw new IOException("Audius response too large");
                    out.write(buf, 0, n);
                }
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /** Tracks handed to the player, by stream address; the oldest of 300 drops out. */
    static final Map<String, Track> registered = new LinkedHashMap<String, Track>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Track> e) { return size() > 300; }
    };

    static void register(Track track) {
        if (track == null) return;
        synchronized (registered) { registered.put(track.stream(), track); }
    }

    static Track lookup(String uri) {
        if (uri == null) return null;
        synchronized (registered) { return registered.get(uri); }
    }

    static MediaMetadata metadata(Track track) {
        Bundle extras = new Bundle();
        extras.putLong("durationMs", track.durationMs);
        return new MediaMetadata.Builder().setTitle(track.title).setArtist(track.artist)
                .setExtras(extras).build();
    }
}
