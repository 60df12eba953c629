/*
 * Fetches YouTube video metadata from a configured HTTPS catalog server, keeps only entries the
 * server marks as verified, and holds the last result list in a static cache. list serves a cached
 * query while it is still fresh; otherwise it calls request or searchRequest, which both go
 * through transport for the HTTP exchange, and passes each returned object through parse. verify
 * re-checks one video ID against the server with a much tighter freshness window. The cache fields
 * and lastAttempt are shared static state; list is synchronized on the class, while request,
 * searchRequest and verify do not touch the cache.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// Server-backed YouTube discovery only. The public app does not contain a
// YouTube/Google API key, YouTube OAuth secret, or service-account credential.
// HTTP 429 is surfaced as a quota/rate-limit status instead of being hidden.
final class YouTubeCatalog {
    static final String BASE = "";
    /**
     * Six hours, which is 21,600,000 ms; it bounds both the cache age in list and the
     * checkedAt-to-expiresAt span that fresh accepts.
     */
    static final long TTL_MS = 6L * 3600L * 1000L;
    /**
     * One minute; fresh accepts a checkedAt up to this far ahead of the local clock, and verify
     * allows at most this span between checkedAt and expiresAt.
     */
    static final long STATUS_TTL_MS = 60_000L;
    /**
     * checkedAt and expiresAt come from the server and are compared directly with
     * System.currentTimeMillis, so they are read as epoch milliseconds.
     */
    static final class Video {
        String id, title, channel, published, thumbnail, source;
        long checkedAt, expiresAt;
    }

    /**
     * Result of the most recent successful list call; it is only read or replaced inside the
     * synchronized list.
     */
    static final ArrayList<Video> cached = new ArrayList<>();
    static String cachedQuery = "";
    /**
     * loadedAt is stamped after a successful load; lastAttempt is stamped before the network call,
     * so a failed request also starts the one-minute wait.
     */
    static long loadedAt, lastAttempt;

    static boolean configured() { return !BASE.isEmpty() && AudiusCatalog.safeHttps(BASE); }
    /**
     * Missing fields parse as 0, which fails both checkedAt > 0 and expiresAt > now. Example:
     * checkedAt = now - 1,000 and expiresAt = now + 3,600,000 gives a span of 3,601,000 ms, within
     * six hours, so the video is fresh.
     */
    static boolean fresh(Video v, long now) {
        return v != null && v.checkedAt > 0 && v.checkedAt <= now + STATUS_TTL_MS
                && v.expiresAt > now && v.expiresAt - v.checkedAt <= TTL_MS;
    }

    static Video parse(JSONObject o, long now) {
        // Every verification flag must be explicitly true and regionCode exactly "IN"; a missing
        // key counts as false and drops the entry.
        if (o == null || !o.optBoolean("notAgeRestrictedVerified", false)
                || !o.optBoolean("regionAllowedVerified", false)
                || !"IN".equals(o.optString("regionCode"))
                || !o.optBoolean("embeddableTrueVerified", false)
                || !o.optBoolean("madeForKidsFalseVerified", false)
                || !o.optBoolean("publicVerified", false)) return null;
        String id = o.optString("videoId");
        // A missing videoId becomes the empty string and fails this pattern, as does any ID that
        // is not exactly 11 URL-safe characters.
        if (!id.matches("[A-Za-z0-9_-]{11}")) return null;
        Video v = new Video();
        v.id = id;
        v.title = o.optString("title").trim();
        v.channel = o.optString("channelTitle").trim();
        v.published = o.optString("publishedAt");
        v.checkedAt = o.optLong("checkedAt", 0);
        v.expiresAt = o.optLong("expiresAt", 0);
        v.thumbnail = o.optString("thumbnailHttps");
        v.source = o.optString("canonicalSourceURL");
        try {
            java.net.URI u = new java.net.URI(v.source);
            if (!"https".equals(u.getScheme()) || !"www.youtube.com".equals(u.getHost())
                    || !"/watch".equals(u.getPath())
                    || !("v=" + id).equals(u.getRawQuery())
                    || u.getUserInfo() != null) return null;
        } catch (Exception e) { return null; }
        // Titles and channels are checked after trimming, so whitespace-only values also reject
        // the entry.
        if (v.title.isEmpty() || v.channel.isEmpty() || !fresh(v, now)) return null;
        // An unusable thumbnail only blanks the thumbnail; the video itself is kept.
        if (!AudiusCatalog.safeHttps(v.thumbnail)) v.thumbnail = "";
        return v;
    }

    /**
     * Sends a GET when post is null and a JSON POST otherwise, and returns the response body of at
     * most 1 MiB; any failure is thrown as an exception.
     */
    static byte[] transport(String endpoint, byte[] post) throws Exception {
        if (!AudiusCatalog.safeHttps(endpoint)) throw new IOException("Invalid catalog configuration");
        // HttpURLConnection would consult a process-wide CookieHandler, so the request is refused
        // outright when one is installed.
        if (CookieHandler.getDefault() != null) throw new IOException("Ambient cookies unavailable for isolated catalog request");
        if (post != null && post.length > 1024) throw new IOException("Query too long");
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            // Redirects are not followed, so any 3xx reply falls into the non-200 branch below.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(12_000);
            c.setReadTimeout(15_000);
            c.setUseCaches(false);
            c.setRequestMethod(post == null ? "GET" : "POST");
            c.setRequestProperty("User-Agent", "Rabex Browser YouTube catalog");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Cookie", "");
            if (post != null) {
                c.setRequestProperty("Content-Type", "application/json");
                c.setDoOutput(true);
                // The body length is known in advance, so it streams with a fixed Content-Length
                // instead of buffering.
                c.setFixedLengthStreamingMode(post.length);
            }
            // Lets an interrupt, such as shutdownNow on the embed activity's worker, abort before
            // any bytes are sent.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (post != null) try (OutputStream out = c.getOutputStream()) { out.write(post); }
            int code = c.getResponseCode();
            if (code == 429) throw new IOException("YouTube quota or rate limit reached. Retry later.");
            if (code != 200) throw new IOException("YouTube catalog unavailable.");
            String type = c.getContentType();
            if (type == null || !type.toLowerCase(java.util.Locale.ROOT).contains("application/json"))
                throw new IOException("Invalid catalog response");
            // getContentLength is -1 when the length is not declared, so this catches only
            // declared oversize bodies; the read loop enforces the cap for the rest.
            if (c.getContentLength() > 1_048_576) throw new IOException("Catalog response too large");
            try (java.io.InputStream in = c.getInputStream();
                 ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096]; int n;
                while ((n = in.read(chunk)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    // Example: with 1,046,000 bytes buffered and a 4,096-byte chunk, the total
                    // 1,050,096 exceeds 1,048,576 and the read stops with an error.
                    if (buf.size() + n > 1_048_576) throw new IOException("Catalog response too large");
                    buf.write(chunk, 0, n);
                }
                return buf.toByteArray();
            }
        } finally { c.disconnect(); }
    }

    static JSONObject request(String path) throws Exception {
        if (!configured()) throw new IOException("YouTube catalog setup is Coming Soon. No API key is stored in this app.");
        // A body that is not a JSON object makes the JSONObject constructor throw, which
        // propagates to the caller.
        return new JSONObject(new String(transport(BASE + path, null), "UTF-8"));
    }

    static JSONObject searchRequest(String query) throws Exception {
        if (!configured()) throw new IOException("YouTube catalog setup is Coming Soon.");
        // 160 characters is also the limit that list checks and that the search dialog's input
        // filter applies.
        if (query == null || query.length() > 160) throw new IOException("Query too long");
        byte[] body = new JSONObject().put("query", query).toString().getBytes("UTF-8");
        return new JSONObject(new String(transport(BASE + "/catalog/search", body), "UTF-8"));
    }

    static synchronized ArrayList<Video> list(String query, boolean force) throws Exception {
        if (query == null || query.length() > 160) throw new IOException("Query too long");
        long now = System.currentTimeMillis();
        // The cache is used only for the same query, without force, within six hours; each video
        // is re-checked, and if none is still fresh the call falls through to a network fetch.
        if (query.equals(cachedQuery) && !force && now - loadedAt < TTL_MS) {
            ArrayList<Video> fresh = new ArrayList<>();
            for (Video v : cached) if (fresh(v, now)) fresh.add(v);
            if (!fresh.isEmpty()) return fresh;
        }
        // The throttle is checked after the cache, so cache hits are never delayed, but forced
        // refreshes within a minute of the last attempt are refused.
        if (now - lastAttempt < 60_000L) throw new IOException("Wait a minute before refreshing YouTube again.");
        if (!configured()) throw new IOException("YouTube catalog setup is Coming Soon. No API key is stored in this app.");
        lastAttempt = now;
        // An empty query asks for the latest list by GET; any other query is sent as a search
        // POST.
        JSONArray a = (query.isEmpty() ? request("/catalog/latest") : searchRequest(query))
                .optJSONArray("videos");
        if (a == null) throw new IOException("YouTube catalog is unavailable. Retry later.");
        ArrayList<Video> out = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
        // Keeps at most 12 videos, skipping invalid entries and repeated IDs. Example: if entries
        // 3 and 5 share an ID, only entry 3 counts toward the 12.
        for (int i = 0; i < a.length() && out.size() < 12; i++) {
            Video v = parse(a.optJSONObject(i), System.currentTimeMillis());
            if (v != null && seen.add(v.id)) out.add(v);
        }
        // The cache is replaced only after the whole response parses; an earlier exception leaves
        // the previous cache in place.
        YouTubeCatalog.cachedQuery = query;
        YouTubeCatalog.loadedAt = System.currentTimeMillis();
        cached.clear();
        cached.addAll(out);
        return out;
    }

    // Required fresh check by the embed activity. Fail closed if unavailable.
    static Video verify(String expectedId) throws Exception {
        // The ID is checked before it is appended to the request path as a query value.
        if (expectedId == null || !expectedId.matches("[A-Za-z0-9_-]{11}")) throw new IOException("Invalid YouTube video");
        JSONObject root = request("/catalog/video?id=" + expectedId);
        Video v = parse(root.optJSONObject("video"), System.currentTimeMillis());
        // The server status must span at most 60 seconds, against six hours in list. Example:
        // checkedAt 1,000 and expiresAt 70,000 give 69,000 ms, so verification fails.
        if (v == null || !v.id.equals(expectedId) || v.expiresAt - v.checkedAt > STATUS_TTL_MS) {
            throw new IOException("Video unavailable or embed status could not be verified.");
        }
        return v;
    }
}
