/*
 * Turns an X/Twitter post link into downloadable media choices. statusId pulls the numeric post id
 * from the link. endpoint builds a public metadata URL from that id and its token. start fetches
 * the JSON on a worker thread, and parse reduces it to MP4 variants or photos. The results are
 * offered through the result callback on the UI thread. The captured tab, WebView, permission
 * epoch and source are checked again after the network call, and the finish runnable is run or
 * posted on each path that queues nothing.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VdTwitterSource {
    /**
     * Compares exactly, so the host must already be lower-cased and non-null, as statusId ensures;
     * both bare domains and their subdomains pass.
     */
    static boolean matches(String host) {
        return host.equals("twitter.com") || host.endsWith(".twitter.com") || host.equals("x.com")
                || host.endsWith(".x.com");
    }

    static final class Variant { String url; long bitrate; int width, height; }
    static final class Photo { String url, orig, mime; }

    static final class Parsed {
        String title = "X post video"; String poster = ""; boolean sensitive;
        final List<Variant> variants = new ArrayList<>(); final List<Photo> photos = new ArrayList<>();
        String fail = "";
    }

    static String statusId(String url) {
        try {
            java.net.URI u = new java.net.URI(url);
            // Only https links without user info are accepted, so an http link or one with a user
            // part yields null.
            if (!"https".equalsIgnoreCase(u.getScheme()) || u.getRawUserInfo() != null) return null;
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if (!matches(host)) return null;
            String path = u.getPath() == null ? "" : u.getPath();
            // The path must be one account segment, then "status", then 1 to 25 digits, with
            // anything allowed after it; for example "/someone/status/123/photo/1" yields "123".
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("^/[^/]+/status/(\\d{1,25})(?:/.*)?$").matcher(path);
            return m.matches() ? m.group(1) : null;
        } catch (Exception e) { return null; }
    }

    // Syndication token: id / 1e15 * pi written in base 36, with every '0' and '.' removed.
    static String token(String id) {
        double value = Double.parseDouble(id) / 1e15 * Math.PI;
        char[] digits = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
        StringBuilder out = new StringBuilder();
        long whole = (long) Math.floor(value);
        // Only a whole part of zero needs an explicit digit, because the loop below writes nothing
        // for it; that '0' is stripped again at the end.
        if (whole == 0) out.append('0');
        // A positive long has at most 13 base-36 digits, so 20 slots are enough; digits come out
        // least significant first and are reversed into out.
        char[] small = new char[20];
        int n = 0;
        while (whole > 0) { small[n++] = digits[(int) (whole % 36)]; whole /= 36; }
        while (n > 0) out.append(small[--n]);
        out.append('.');
        double fraction = value - Math.floor(value);
        // Exactly 12 fraction digits are taken; for an id of 1e15 the value is pi, giving "3."
        // then 5, 3 and so on, which becomes "353…" after cleaning.
        int tokenChars = 12;
        for (int i = 0; i < tokenChars; ++i) {
            fraction *= 36;
            int digit = (int) fraction;
            out.append(digits[digit]);
            fraction -= digit;
        }
        StringBuilder clean = new StringBuilder(out.length());
        for (int i = 0; i < out.length(); ++i) {
            char c = out.charAt(i);
            if (c != '0' && c != '.') clean.append(c);
        }
        return clean.toString();
    }

    /**
     * The syndication host; the system property "rabex.x.syndication" (for example
     * "http://127.0.0.1:8080") points runs and tests at a local server.
     */
    static String endpoint(String id) {
        return System.getProperty("rabex.x.syndication", "https://cdn.syndication.twimg.com")
                + "/tweet-result?id=" + id + "&lang=en&token=" + token(id);
    }

    /**
     * Admits only https URLs without user info on a twimg.com subdomain; malformed URLs are
     * rejected rather than thrown.
     */
    static boolean admitMedia(String url) {
        try {
            java.net.URI u = new java.net.URI(url);
            if (!"https".equalsIgnoreCase(u.getScheme()) || u.getRawUserInfo() != null) return false;
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            return host.equals("video.twimg.com") || host.endsWith(".twimg.com");
        } catch (Exception ignored) { return false; }
    }

    /**
     * Asks for the original-size image in one of three ways: an existing name parameter is
     * rewritten (query "format=jpg&name=small" becomes "format=jpg&name=orig"), a path ending in
     * an image extension gets ":orig", and otherwise name=orig is appended with '?' or '&'.
     */
    static String origVariant(String url) {
        try {
            java.net.URI u = new java.net.URI(url);
            String query = u.getQuery() == null ? "" : u.getQuery();
            if (query.contains("name=")) return url.replaceAll("([?&])name=[^&]*", "$1name=orig");
            String path = u.getPath() == null ? "" : u.getPath();
            if (path.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg|png|webp)$")) return url + ":orig";
            return url + (u.getQuery() == null ? "?" : "&") + "name=orig";
        } catch (Exception ignored) { return url; }
    }

    /**
     * A format query parameter wins over the path extension, so a ".png" path with "format=jpg"
     * gives image/jpeg. Only jpg, jpeg, png and webp map to a type, and an empty result makes
     * parse drop the photo.
     */
    static String photoMime(String url) {
        try {
            java.net.URI u = new java.net.URI(url);
            String query = u.getQuery() == null ? "" : u.getQuery().toLowerCase(Locale.ROOT);
            java.util.regex.Matcher qm = java.util.regex.Pattern
                    .compile("(?:^|[?&])format=([a-z0-9]+)").matcher(query);
            String ext = qm.find() ? qm.group(1) : "";
            if (ext.isEmpty()) {
                String path = u.getPath() == null ? "" : u.getPath();
                java.util.regex.Matcher pm = java.util.regex.Pattern
                        .compile("\\.([a-z0-9]{3,5})$").matcher(path.toLowerCase(Locale.ROOT));
                if (pm.find()) ext = pm.group(1);
            }
            switch (ext) {
                case "jpg": case "jpeg": return "image/jpeg";
                case "png": return "image/png";
                case "webp": return "image/webp";
                default: return "";
            }
        } catch (Exception ignored) { return ""; }
    }

    static Parsed parse(String json) {
        Parsed out = new Parsed();
        try {
            // The 1,000,000-character cap matches the byte cap in start, and a null body is turned
            // into the same catch path as malformed JSON.
            if (json == null || json.length() > 1000000) throw new JSONException("metadata limit");
            JSONObject root = new JSONObject(json);
            // Control and invisible format characters become spaces before trimming, and the title
            // is cut to 120 characters. An empty text keeps the default title.
            String text = root.optString("text", "").replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").trim();
            if (!text.isEmpty()) out.title = text.length() > 120 ? text.substring(0, 120) : text;
            out.sensitive = root.optBoolean("possibly_sensitive", false);
            JSONArray details = root.optJSONArray("mediaDetails");
            if (details == null || details.length() == 0) { out.fail = "No video found in this X post. Nothing queued."; return out; }
            JSONObject video = null; int excluded = 0;
            for (int i = 0; i < details.length(); ++i) {
                JSONObject media = details.optJSONObject(i); if (media == null) continue;
                // Only the first entry with video_info is used, and the poster comes from that
                // same entry; later videos are ignored while photos keep being collected.
                if (media.optJSONObject("video_info") != null) { if (video == null) { video = media.optJSONObject("video_info"); out.poster = media.optString("media_url_https", ""); } }
                else if ("photo".equals(media.optString("type", ""))) {
                    String photoUrl = media.optString("media_url_https", "");
                    if (admitMedia(photoUrl)) { Photo p = new Photo(); p.url = photoUrl; p.orig = origVariant(photoUrl); p.mime = photoMime(photoUrl); if (!p.mime.isEmpty()) out.photos.add(p); }
                }
            }
            // A photo-only post is a success, with fail left empty; only a post with neither video
            // nor admitted photo fails here.
            if (video == null) {
                if (out.photos.isEmpty()) out.fail = "No video or photo found in this X post. Nothing queued.";
                return out;
            }
            JSONArray variants = video.optJSONArray("variants");
            if (variants != null) for (int i = 0; i < variants.length(); ++i) {
                JSONObject data = variants.optJSONObject(i); if (data == null) continue;
                String type = data.optString("content_type", "").toLowerCase(Locale.ROOT), url = data.optString("url", "");
                // HLS and DASH variants are counted but never offered, so the count only decides
                // which failure message is shown below.
                if (type.contains("mpegurl") || type.contains("dash")) excluded++;
                else if (type.equals("video/mp4") && admitMedia(url)) {
                    Variant v = new Variant(); v.url = url; v.bitrate = data.optLong("bitrate", 0);
                    // Dimensions come from a "/vid/WxH/" path segment, for example
                    // "/vid/1280x720/" gives 1280 and 720; without one they stay 0.
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("/vid/(\\d+)x(\\d+)/").matcher(url); if (m.find()) { v.width = Integer.parseInt(m.group(1)); v.height = Integer.parseInt(m.group(2)); }
                    out.variants.add(v);
                }
            }
            // Variants are sorted by descending bitrate, so the first option is the highest
            // bitrate; missing bitrates count as 0 and sort last.
            if (out.variants.isEmpty() && out.photos.isEmpty()) out.fail = excluded > 0
                    ? "This X video can't be downloaded."
                    : "No directly downloadable public MP4 source exposed. Nothing queued.";
            else Collections.sort(out.variants, (a, b) -> Long.compare(b.bitrate, a.bitrate));
        } catch (Exception e) { out.variants.clear(); out.fail = "X public metadata could not be read within supported limits. Nothing queued."; }
        return out;
    }

    final MainActivity a; final String requested; final BooleanSupplier attached;
    final VdPageResolver.Result result; final String id;
    /**
     * Set by cancel from any thread and read by both the worker and the UI callback, hence
     * volatile.
     */
    volatile boolean ended;

    VdTwitterSource(MainActivity activity, String requested,
                    BooleanSupplier attached, VdPageResolver.Result result) throws IOException {
        this.a = activity; this.requested = requested; this.attached = attached; this.result = result;
        // Rejecting non-post links here means every constructed source has a usable numeric id.
        String found = statusId(requested); if (found == null) throw new IOException("Not a direct X/Twitter post link"); id = found;
    }

    void start(MainActivity.Tab tab) {
        // The epoch, source and WebView are captured now, so later checks detect a tab that
        // navigated or changed permission during the fetch.
        long epoch = tab.permissionEpoch; String source = requested; WebView web = tab.wv;
        String ua = Vd450Tw.ua(web); a.mediaQuality().bindResolved(
                tab, web, epoch, source, attached);
        // finish is the cleanup run or posted on every path that queues nothing.
        Runnable finish = a.mediaQuality().resolvedFinish(tab, web, epoch, source);
        String api = endpoint(id);
        new Thread(() -> {
            String fail = ""; String json = null; HttpURLConnection c = null;
            try {
                // A detached caller is detected before any network traffic is sent.
                if (!attached.getAsBoolean()) { a.ui.post(finish); return; }
                c = (HttpURLConnection) new URL(api).openConnection();
                // Redirects are not followed, and an empty Cookie header is sent. Connect and read
                // each time out after 10 seconds.
                c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(10000);
                c.setRequestProperty("User-Agent", ua); c.setRequestProperty("Cookie", "");
                int code = c.getResponseCode();
                // 404 and 410 get a specific unavailable message; any other non-2xx code gets a
                // generic retry message.
                if (code == 404 || code == 410) fail = "This X post is unavailable, protected or deleted. Nothing queued.";
                else if (code < 200 || code >= 300) fail = "Couldn't reach X. Try again.";
                else {
                    InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int total = 0;
                    while (true) {
                        int read = in.read(buffer); if (read == -1) break; total += read;
                        // Reading stops with an exception once more than 1,000,000 bytes arrive,
                        // which the catch turns into the connection failure message.
                        if (total > 1000000) throw new IOException("metadata limit"); out.write(buffer, 0, read);
                    }
                    json = out.toString("UTF-8");
                }
            } catch (Exception ignored) {
                // A failure message already chosen from the status code is kept rather than
                // overwritten.
                if (fail.isEmpty()) fail = "Could not reach X public metadata. Check connection. Nothing queued.";
            } finally { if (c != null) c.disconnect(); }
            // Cancellation or detachment after the fetch queues nothing; parsing happens on this
            // worker thread, not the UI thread.
            if (ended || !attached.getAsBoolean()) { a.ui.post(finish); return; }
            Parsed metadata = fail.isEmpty() ? parse(json) : null;
            List html = fail.isEmpty() ? Vd450Tw.videoGroups(json) : null;
            String unavailable = metadata == null ? fail : metadata.fail;
            a.ui.post(() -> {
                // Re-checked on the UI thread because cancel or detachment can happen between
                // posting and running.
                if (ended || !attached.getAsBoolean()) { a.ui.post(finish); return; }
                // Private mode, an incognito tab or a stale page context discards the result even
                // if parsing succeeded.
                if (a.privateWorldActive || tab.incognito || !a.mediaQuality().current(tab, web, epoch, source)) {
                    finish.run();
                    result.unavailable(UiText.t("Source context changed. Nothing queued.")); return;
                }
                if (!unavailable.isEmpty()) { finish.run(); result.unavailable(unavailable); return; }
                List<DetectedMedia.Item> items = new ArrayList<>();
                // With MP4 variants, Vd450Tw decides from the raw JSON whether to build several
                // items. Otherwise one item carries every variant in bitrate order, labelled like
                // "720p" when the height is known and "MP4" otherwise.
                if (!metadata.variants.isEmpty() && Vd450Tw.multi(html)) Vd450Tw.addItems(items, metadata.title, metadata.poster, html);
                else if (!metadata.variants.isEmpty()) {
                    DetectedMedia.Item item = new DetectedMedia.Item(); item.title = metadata.title; item.poster = metadata.poster;
                    for (Variant v : metadata.variants) { DetectedMedia.Option option = new DetectedMedia.Option(); option.url = v.url; option.mime = "video/mp4"; option.kind = "video"; option.width = v.width; option.height = v.height; option.label = v.height > 0 ? v.height + "p" : "MP4"; item.options.add(option); }
                    items.add(item);
                } else for (int index = 0; index < metadata.photos.size(); index++) {
                    Photo photo = metadata.photos.get(index); DetectedMedia.Item item = new DetectedMedia.Item();
                    item.title = "X post photo" + (metadata.photos.size() > 1 ? " " + (index + 1) + " of " + metadata.photos.size() : "");
                    item.poster = photo.url; DetectedMedia.Option option = new DetectedMedia.Option(); option.url = photo.orig; option.mime = photo.mime;
                    option.label = "Largest published candidate; dimensions unverified"; option.kind = "image"; item.options.add(option);
                    // The original-size URL is offered first, and the page URL is added as a
                    // fallback only when origVariant changed it.
                    if (!photo.orig.equals(photo.url)) { DetectedMedia.Option fall = new DetectedMedia.Option(); fall.url = photo.url; fall.mime = photo.mime; fall.label = "Page photo candidate; dimensions unverified"; fall.kind = "image"; item.options.add(fall); }
                    items.add(item);
                }
                result.ready(items, tab, web, epoch, source, ua);
            });
        }, "vd-twitter-meta").start();
    }
    /**
     * Does not interrupt a running request; the worker and UI callback notice the flag and queue
     * nothing.
     */
    void cancel() { ended = true; }
}
