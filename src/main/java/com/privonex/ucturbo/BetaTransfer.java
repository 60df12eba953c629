/*
 * Downloads a beta release file into a private storage directory using resumable HTTP range
 * requests. fetch reads bounded release metadata and follows at most two redirects. download
 * probes the first byte to get a strong ETag and saves it with the release JSON. It then resumes
 * from the partial file's length using If-Range, writes with RandomAccessFile and passes the
 * finished file to release.verify. pause may run on another thread and shares the stopped and
 * connection fields: stopped is checked between steps and before each read, and disconnecting the
 * live connection ends a blocked request.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// The network/file half. Metadata is bounded and validated, redirects are checked,
// and the partial file is synced before it is closed.
class BetaTransfer {
    /**
     * Receives bytes written so far and the expected total; download reports on the first chunk,
     * then at most once per 200 ms, and once more at the end.
     */
    interface Progress { void update(long done, long total); }

    final File root;
    final File state;
    final File part;
    /**
     * The request in progress, published so pause can disconnect it from another thread; each
     * request path clears it in its finally block.
     */
    volatile HttpURLConnection connection;
    volatile boolean stopped;
    /**
     * The root is canonicalized and created if missing, so state and part always refer to an
     * existing directory or construction fails.
     */
    BetaTransfer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        if (!this.root.isDirectory() && !this.root.mkdirs()) throw new IOException("Update storage unavailable");
        state = new File(this.root, "release.json");
        part = new File(this.root, "update.part");
    }
    /**
     * Fails before a chunk would push the total past max; with max 262144 and 262000 bytes already
     * read, a 4096-byte chunk is rejected since only 144 bytes remain.
     */
    static byte[] readBounded(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096]; int n;
        while ((n = in.read(buffer)) != -1) {
            if (n > max - out.size()) throw new IOException("Update metadata too large");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
    void check() throws IOException { if (!UpdateChannelPolicy.publicBeta()) throw new IOException("Updates are off in this build"); if (stopped) throw new IOException("Paused. Saved progress kept."); }
    /**
     * Sets stopped first so the next check fails, then disconnects the captured connection on a
     * new thread so pause returns without waiting for it.
     */
    void pause() {
        stopped = true; final HttpURLConnection c = connection;
        if (c != null) new Thread(c::disconnect, "beta-update-pause").start();
    }
    /**
     * Redirects are disabled so each hop in fetch comes back through BetaRelease.allowed, and
     * identity encoding keeps byte offsets equal to file offsets. The second check catches a pause
     * that arrived while the connection was being built.
     */
    HttpURLConnection open(String url, String range, String ifRange) throws Exception {
        check(); BetaRelease.allowed(url);
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000); connection.setReadTimeout(10000); connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (range != null) connection.setRequestProperty("Range", range);
        if (ifRange != null && !ifRange.isEmpty()) connection.setRequestProperty("If-Range", ifRange);
        check(); return connection;
    }
    BetaRelease fetch() throws Exception {
        HttpURLConnection c = null;
        try {
            String url = BetaRelease.endpoint(); c = open(url, null, null);
            // A null target from Net450.redirect stops following, and a 3xx still present after
            // two hops fails the 200 check below.
            for (int redirect = 0; redirect < 2 && c.getResponseCode() / 100 == 3; redirect++) {
                String target = Net450.redirect(c.getURL().toString(), c.getHeaderField("Location"));
                if (target == null) break;
                c.disconnect(); url = target; c = open(url, null, null);
            }
            // A 404 yields null rather than an error.
            if (c.getResponseCode() == 404) return null;
            if (c.getResponseCode() != 200) throw new IOException("Could not read the update information");
            try (InputStream in = c.getInputStream()) { return new BetaRelease(new JSONObject(new String(readBounded(in, 262144), "UTF-8"))); }
        } finally { if (c != null) c.disconnect(); connection = null; }
    }
    JSONObject load() throws Exception {
        if (!state.exists()) {
            // A partial file whose metadata is gone is refused rather than restarted, because its
            // ETag can no longer be recovered.
            if (part.exists() && part.length() > 0) throw new IOException("Saved update metadata unavailable. Partial file kept; no automatic restart.");
            return null;
        }
        try (InputStream in = new FileInputStream(state)) { return new JSONObject(new String(readBounded(in, 262144), "UTF-8")); }
    }
    void save(BetaRelease release, String etag) throws Exception {
        // The JSON is written to a temporary file and synced before the rename, so release.json is
        // only replaced by fully written content.
        JSONObject json = release.json().put("etag", etag); File tmp = new File(root, "release.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(json.toString().getBytes("UTF-8")); out.getFD().sync(); }
        if (!tmp.renameTo(state)) throw new IOException("Could not save update resume metadata");
    }
    static String tag(HttpURLConnection c) throws IOException {
        String etag = c.getHeaderField("ETag");
        // Only a quoted strong ETag passes; a weak one such as W/"x" fails the pattern and cannot
        // be sent as If-Range.
        if (etag == null || !etag.matches("\"[^\"\\r\\n]*\"")) throw new IOException("Site has no strong resume validator. Download paused without removing progress.");
        return etag;
    }
    static void range(HttpURLConnection c, long start, long end, long total) throws IOException {
        if (c.getResponseCode() != 206) throw new IOException("Site did not honor resume range. Saved progress kept; no automatic restart.");
        // A missing Content-Range becomes the string "null" and fails the match.
        Matcher m = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matcher(String.valueOf(c.getHeaderField("Content-Range")));
        // For start 100, end 999, total 1000 the header must read bytes 100-999/1000 and
        // Content-Length must be 900.
        try { if (!m.matches() || Long.parseLong(m.group(1)) != start || Long.parseLong(m.group(2)) != end || Long.parseLong(m.group(3)) != total || c.getContentLengthLong() != end - start + 1) throw new IOException("Update range or size mismatch. Saved progress kept."); }
        catch (NumberFormatException e) { throw new IOException("Invalid update range"); }
        String encoding = c.getContentEncoding(); if (encoding != null && !"identity".equalsIgnoreCase(encoding)) throw new IOException("Compressed update refused");
    }
    void download(BetaRelease release, Progress progress) throws Exception {
        JSONObject saved = load(); long length = part.exists() ? part.length() : 0; String etag = "";
        if (saved != null) {
            BetaRelease old = new BetaRelease(saved);
            // A different release only replaces a partial file when its code is higher; an equal
            // or lower code keeps the old partial and stops.
            if (!BetaRelease.same(old, release) && length > 0 && release.code <= old.code) throw new IOException("A different update is partially saved. Finish it first; its progress was kept.");
            if (!BetaRelease.same(old, release) && length > 0) { BetaUpdater.discardFiles(this); saved = null; length = 0; }
            // The saved ETag is reused only when the metadata describes this same release.
            if (saved != null && BetaRelease.same(old, release)) etag = saved.optString("etag", "");
        }
        if (length > release.size) throw new IOException("Saved update is larger than expected. Kept; installation blocked.");
        // A complete file skips the network and is only verified.
        if (length == release.size) { release.verify(part); return; }
        // Resuming without a valid ETag could append bytes from a different version of the file.
        if (length > 0 && !etag.matches("\"[^\"\\r\\n]*\"")) throw new IOException("Saved resume validator unavailable. Partial file kept.");
        // A fresh start probes with a one-byte range to confirm range support and capture the
        // ETag, and saves it before any body bytes are written so a later resume finds its
        // validator.
        if (length == 0) {
            HttpURLConnection c = null;
            try {
                c = open(release.url, "bytes=0-0", null);
                range(c, 0, 0, release.size); etag = tag(c);
                try (InputStream in = c.getInputStream()) {
                    // Exactly one byte must arrive: the first read returns data and the second
                    // hits end of stream.
                    if (in.read() < 0 || in.read() != -1) throw new IOException("Couldn't open the update. Try again.");
                }
            } finally { if (c != null) c.disconnect(); connection = null; }
            save(release, etag);
        }
        check();
        HttpURLConnection c = null;
        try {
            // With If-Range, a changed file gets a full 200 response, which range rejects instead
            // of appending it.
            c = open(release.url, "bytes=" + length + "-" + (release.size - 1), etag);
            range(c, length, release.size - 1, release.size);
            if (!etag.equals(tag(c))) throw new IOException("Update changed on the server. Saved progress kept.");
            try (InputStream in = c.getInputStream(); RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                // Catches the part file changing between the earlier length read and this open.
                if (out.length() != length) throw new IOException("Saved update changed"); out.seek(length);
                byte[] buffer = new byte[65536]; int n; long next = 0;
                try {
                    while (length < release.size) {
                        // Each read is capped at the bytes still missing, so the loop never writes
                        // past release.size.
                        check(); n = in.read(buffer, 0, (int) Math.min(buffer.length, release.size - length));
                        if (n < 0) throw new IOException("Connection ended. Resume keeps saved progress.");
                        // Requires 16 MiB of free space on top of the chunk being written.
                        if (n == 0) continue; check(); if (root.getUsableSpace() < n + 16L * 1024 * 1024) throw new IOException("Not enough storage. Saved update progress kept.");
                        out.write(buffer, 0, n); length += n;
                        long now = System.currentTimeMillis(); if (now - next > 200) { progress.update(length, release.size); next = now; }
                    }
                    // The body must end exactly at the declared size.
                    if (in.read() != -1) throw new IOException("Update exceeded declared size");
                } finally { out.getFD().sync(); }
            }
        } finally { if (c != null) c.disconnect(); connection = null; }
        check(); release.verify(part); progress.update(release.size, release.size);
    }
}
