/*
 * Runs an HTTP file transfer for one Item. probe follows up to eight redirects with a one-byte
 * range request to learn the size, whether ranges work, and the ETag or Last-Modified identity.
 * run then checks disk space and any saved segment map, splits the file into byte-range segments,
 * and hands off to coordinate, which starts up to 32 worker threads; each worker picks a segment
 * and streams it with runSeg into one preallocated file. The threads share state only through the
 * Item: the volatile stop, fatal and restartSingle fields end every loop, and each write happens
 * under item.lock. Video items are screened for HLS or DASH manifests, and a server that ignores
 * Range sends the item through fallbackSingle.
 */
package com.privonex.ucturbo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure transfer engine. Platform services live behind Env. */
public class DlCore {
    /**
     * Item.status values: run ends in DONE_TMP on success, in FAILED on error, or through
     * finishStop in PAUSED, CANCELLED or QUEUED. Retry loops set RETRYING, and runSeg switches it
     * back to DOWNLOADING on the first data it receives.
     */
    public static final int QUEUED = 0, DOWNLOADING = 1, PAUSED = 2, COMPLETED = 3, FAILED = 4, RETRYING = 5,
            CANCELLED = 6, DONE_TMP = 7;
    /**
     * Item.stop values: anything other than STOP_NONE ends the worker, coordinator, backoff and
     * cooldown loops. finishStop maps PAUSE, CANCEL and REQUEUE to PAUSED, CANCELLED and QUEUED.
     */
    public static final int STOP_NONE = 0, STOP_PAUSE = 1, STOP_CANCEL = 2, STOP_REQUEUE = 3;
    static final long STEAL_MIN = 1048576L;
    /**
     * Limiter shared by every transfer; it is paced at globalLimitBps, and each read waits for the
     * later of this reservation and the item's own.
     */
    public static final Limiter GLOBAL = new Limiter();
    /** Process-wide bandwidth cap in bytes/second; 0 means unlimited. */
    public static volatile long globalLimitBps = 0;

    /**
     * Host callbacks. A non-empty networkBlock reason makes networkGuard requeue the item and
     * abort. persistFallback decides whether fallbackSingle may go ahead, and changed is called
     * after each status or note change the engine makes.
     */
    public interface Env {
        default String networkBlock(Item item) { return ""; }
        default boolean persistFallback(Item item) { return false; }
        void changed(Item item);
        String cookie(String url);
        long freeSpace(File directory);
        boolean online();
    }

    /**
     * Mutable state of one transfer, shared by the caller, the coordinate loop and up to 32 worker
     * threads. Fields read across threads are volatile or atomic, and segs is a synchronized list
     * that must be iterated while holding the list itself.
     */
    public static class Item {
        public long id, created, startAt;
        public String name, url, mime, referer, ua;
        public String category = "Other", pageUrl = "", finalUri = "", hash = "";
        public boolean priv, noNormalCookies, ranges, probed, chargingOnly,
                wifiOnly, publicMediaTransport, videoDownloaderPolicy, force, conversionSourceReady, singleFallback,
                hashPending;
        public volatile boolean restartRequired, restartSingle, autoPaused, expired, resumedAfterKill;
        /**
         * conns is the target number of worker slots: a worker whose slot index is not below it
         * exits, so lowering conns shrinks the pool. maxConn caps conns. A positive limitKBs sets
         * the item's own cap in KiB per second.
         */
        public int priority = 1, maxConn = 8, usedConns, conns = 4, limitKBs, retries, mp3Kbps, repeat;
        public volatile int networkMode = 0, errCode;
        /**
         * stop is changed under lock by stopNow and is polled by every loop. status is what the
         * host sees.
         */
        public volatile int status = QUEUED, stop = STOP_NONE;
        public volatile boolean running, writersQuiescent = true;
        public volatile long total = -1;
        public long lastDone, activeMs;
        public volatile double speed;
        public double peak;
        public long completedAt, stateGeneration, conversionBytes;
        /**
         * Bytes written across all segments. run recomputes it from the segment positions when
         * resuming.
         */
        public final AtomicLong done = new AtomicLong();
        /**
         * First unrecoverable worker error. A non-null value ends the coordinate loop and becomes
         * item.error.
         */
        public volatile String fatal, note = "";
        public String blocked = "", error = "";
        public String desiredOutput = "original", outputIntentRaw = "", conversionAttempt = "",
                expectedSha256 = "", streamPlan = "", streamAction = "", streamRecoverySet = "",
                publication = "", retainedArtifacts = "";
        public String etag = "", lastMod = "", origin = "", responseDisposition = "", tmp = "";
        public volatile int pendingNetworkMode = -1;
        public String verify = "";
        /**
         * Byte-range plan. Each Seg covers an inclusive range and advances pos as bytes land.
         */
        public final List<Seg> segs = Collections.synchronizedList(new ArrayList<Seg>());
        /**
         * Guards stop changes and each buffer write together with its pos and done updates, so no
         * write is made after stopNow has set stop.
         */
        public final Object lock = new Object();
        /**
         * Item-wide time of the last data; runSeg tolerates read timeouts until 20 s pass without
         * progress.
         */
        volatile long lastProgress;
        /**
         * Open connections, which stopNow and restartSingle disconnect to unblock reads.
         */
        final Set<HttpURLConnection> sockets = Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());
        /**
         * Running worker threads, which stopNow interrupts to cut short their sleeps.
         */
        final Set<Thread> workers = Collections.newSetFromMap(new ConcurrentHashMap<Thread, Boolean>());
        /**
         * Worker errors since the last tuning window; coordinate reads and zeroes it every 5 s.
         */
        final AtomicInteger errWin = new AtomicInteger();
        /**
         * One flag per worker slot. Its length of 32 bounds the pool, and it is read and written
         * only under its own monitor.
         */
        final boolean[] alive = new boolean[32];
        Limiter lim = new Limiter();
    }

    /**
     * Inclusive byte range [start, end] in which pos is the next byte to write. An end of -1 means
     * the length is unknown, and the segment reads until the stream ends.
     */
    public static class Seg {
        public volatile long start, end, pos;
        public volatile boolean active, finished;
        public Seg(long s, long e) { start = s; end = e; pos = s; }
        /**
         * Example: start 0, end 99, pos 40 gives 60 bytes left. An open-ended segment reports
         * Long.MAX_VALUE.
         */
        public long remaining() { return end < 0 ? Long.MAX_VALUE : Math.max(0, end - pos + 1); }
        /**
         * For an open-ended segment only the finished flag can mark completion, because pos > end
         * is always true when end is -1 only after the negative test fails.
         */
        public boolean complete() { return finished || end >= 0 && pos > end; }
    }

    /**
     * Carries the HTTP status and any Retry-After delay in ms. Code 200 with the message
     * "range-ignored" is also raised inside runSeg to report a server that ignored Range.
     */
    public static class HttpErr extends IOException {
        public final int code;
        public final long retryAfterMs;
        public HttpErr(int code, String message) { this(code, message, 0); }
        public HttpErr(int code, String message, long retryAfterMs) {
            super(message);
            this.code = code;
            this.retryAfterMs = retryAfterMs;
        }
    }

    /**
     * Raised when headers or bytes don't match the expected file. The catch sites in run and
     * worker set restartRequired instead of retrying.
     */
    static class IntegrityErr extends IOException { IntegrityErr(String message) { super(message); } }
    /**
     * Pacing by reservation: each call books a slot right after the previous one and returns how
     * many nanoseconds the caller should wait for it.
     */
    public static class Limiter {
        private long next;
        public synchronized long reserve(int bytes, long bps) {
            // A zero or negative rate means unlimited and also clears the schedule, so a later cap
            // starts from now.
            if (bps <= 0) { next = 0; return 0; }
            long now = System.nanoTime();
            long when = Math.max(now, next);
            // Example: 65536 bytes at 1048576 B/s books 62,500,000 ns (62.5 ms), and the next
            // reservation starts after it. The int is widened by the long literal, so the product
            // cannot overflow int.
            next = when + bytes * 1_000_000_000L / bps;
            // Zero if the booked slot is already due; otherwise the gap until it.
            return Math.max(0, when - now);
        }
    }

    final Env env;
    public DlCore(Env env) { this.env = env; }
    /**
     * Maps a failure to a user message in this order: HTTP codes first, then network exception
     * types, then keywords in the message, and finally the two helper mappers.
     */
    public static String human(Throwable throwable) {
        // Codes not listed here, including the internal 200 "range-ignored", get the generic
        // refusal message.
        if (throwable instanceof HttpErr) switch (((HttpErr) throwable).code) {
            case 403: case 401: return "Link expired or blocked by the site";
            case 404: return "File not found on the site";
            case 429: return "The site is busy. Try again in a little while.";
            case 408: return "The site took too long to answer";
            case 500: case 502: case 503: case 504: return "The site has a problem right now";
            default: return "The site refused the download";
        }
        if (throwable instanceof UnknownHostException) return "Server not found (DNS failure)";
        if (throwable instanceof SocketTimeoutException) return "Connection timed out";
        if (throwable instanceof ConnectException) return "Could not connect to server";
        // String.valueOf turns a null message into the text "null", so the keyword checks below
        // never see null.
        String message = String.valueOf(throwable.getMessage());
        // The ENOSPC text is the same one run uses for its free-space check and worker uses for
        // its disk-full test.
        if (message.contains("ENOSPC") || message.toLowerCase().contains("no space")) return "Not enough storage";
        if (message.toLowerCase().contains("reset")) return "Connection reset by server";
        if (message.toLowerCase().contains("permission")) return "Storage permission problem";
        // A non-null netMessage result wins; otherwise Fix453r15.dl supplies the final text.
        String network = Fix453r7.netMessage(message);
        if (network != null) return network;
        return Fix453r15.dl(throwable, message);
    }

    /** Requeue the item and abort when the environment currently blocks the network. */
    void networkGuard(Item item) throws IOException {
        // Called before each open and around every read, so a block set by the host stops a
        // transfer within one buffer.
        String blocked = env.networkBlock(item);
        if (!blocked.isEmpty()) {
            item.blocked = blocked;
            // Uses a requeue rather than a pause, so finishStop returns the item to QUEUED;
            // stopNow ignores this when another stop is already set.
            stopNow(item, STOP_REQUEUE);
            throw new IOException(blocked);
        }
    }

    /** Stop an item and quickly wake active transport without waiting for socket cleanup. */
    static void stopNow(Item item, int reason) {
        // stop changes under item.lock, the same lock runSeg holds while it checks stop and
        // writes, so once this block exits no further buffer is written for the item.
        synchronized (item.lock) {
            // A requeue never overwrites an existing pause or cancel, so a user's choice survives
            // a network block.
            if (reason == STOP_REQUEUE && item.stop != STOP_NONE) return;
            item.stop = reason;
        }
        // Interrupts wake workers sleeping in backoff or limiter waits.
        for (Thread worker : item.workers) worker.interrupt();
        // Each disconnect runs on its own short thread, so this method returns without waiting for
        // socket cleanup while the disconnect ends blocked reads.
        for (HttpURLConnection connection : item.sockets)
            new Thread(() -> { try { connection.disconnect(); } catch (Throwable ignored) {} }, "dl-close").start();
    }

    HttpURLConnection open(Item item, String url, String range) throws IOException {
        return open(item, url, range, false);
    }

    /**
     * Builds the request but does not connect it. It waits out any server cooldown, registers the
     * connection in sockets so stopNow can close it, and sets the headers. Redirects are left to
     * the callers, which vet each Location through RedirectPlan.
     */
    HttpURLConnection open(Item item, String url, String range, boolean mediaPrefix) throws IOException {
        // For an image item under the video policy whose page DlPhotoPolicy matches, a source URL
        // the policy rejects fails before any request is made.
        if (item.videoDownloaderPolicy && item.mime != null && item.mime.startsWith("image/") && DlPhotoPolicy.instagramPage(item.pageUrl) &&
                !DlPhotoPolicy.allowed(url))
            throw new IntegrityErr("Photo source must be HTTPS on the supported CDN");
        // Polls in steps of at most 250 ms while DownloadReliability reports a cooldown for this
        // URL, re-checking the network block, stop and restartSingle on each step.
        for (;;) {
            networkGuard(item);
            long wait = DownloadReliability.remaining(url);
            if (wait <= 0) break;
            if (item.stop != STOP_NONE || item.restartSingle) throw new IOException("Download stopped during server cooldown");
            item.note = "Waiting for server cooldown";
            try { Thread.sleep(Math.min(250, wait)); }
            catch (InterruptedException interrupted) { throw new IOException("Download wait stopped"); }
        }
        HttpURLConnection connection = new DownloadConnection(new URL(url), item.publicMediaTransport, mediaPrefix);
        item.sockets.add(connection);
        // The connection is registered before stop is re-checked. A stopNow that runs after
        // registration still finds it in sockets, and one that ran before is caught here.
        if (item.stop != STOP_NONE) {
            item.sockets.remove(connection);
            throw new IOException("Download stopped");
        }
        // Redirects are followed by hand so that each hop's target and referer pass through
        // RedirectPlan.
        connection.setInstanceFollowRedirects(false);
        // 15 s to connect and 20 s per read. runSeg retries read timeouts until 20 s pass with no
        // progress on the item.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        String userAgent = Dl446.ua(item.ua, url);
        if (userAgent != null && !userAgent.isEmpty()) connection.setRequestProperty("User-Agent", userAgent);
        // The Referer is sent only to the same origin and never over public media transport.
        if (!item.publicMediaTransport && item.referer != null && !item.referer.isEmpty() && RedirectPlan.sameOrigin(item.referer, url))
            connection.setRequestProperty("Referer", item.referer);
        // Cookies come from Env unless the item opts out of normal cookies or uses public media
        // transport.
        String cookie = item.noNormalCookies || item.publicMediaTransport ? null : env.cookie(url);
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        // Identity encoding keeps Content-Length and byte offsets equal to file bytes, which all
        // the range arithmetic relies on.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Accept", "*/*");
        // If-Range is added only after probe has stored a validator. When the file has changed the
        // server may answer 200, and runSeg's sameEntity check then raises an integrity error.
        if (range != null) {
            connection.setRequestProperty("Range", range);
            String condition = validator(item);
            if (item.probed && !condition.isEmpty()) connection.setRequestProperty("If-Range", condition);
        }
        return connection;
    }

    /** Strong ETag when present, otherwise a validator built from Last-Modified. */
    static String validator(Item item) {
        // Only a quoted tag with no W/ prefix counts as strong. For example "abc" in quotes is
        // kept, while W/"abc" falls through to the date-based validator.
        String strong = item.etag == null ? "" : item.etag.trim();
        if (strong.matches("\"[^\"\\r\\n]*\"")) return strong;
        // An empty result means no identity. run and runSeg then refuse to resume saved bytes.
        return Dl450.dateValidator(item.lastMod, item.total, item.ranges);
    }
    /**
     * Items with no stored validator skip the check; otherwise the response's ETag and
     * Last-Modified must match it.
     */
    static void sameEntity(Item item, HttpURLConnection connection) throws IntegrityErr {
        String tag = connection.getHeaderField("ETag"), date = connection.getHeaderField("Last-Modified");
        if (!validator(item).isEmpty() && !Dl450.sameValidator(validator(item), tag, date))
            throw new IntegrityErr("File identity changed or is missing. Tap retry.");
    }

    static long[] contentRange(HttpURLConnection connection) throws IntegrityErr {
        String header = connection.getHeaderField("Content-Range");
        Matcher match = Pattern.compile("(?i)^bytes ([0-9]+)-([0-9]+)/([0-9]+)$").matcher(header == null ? "" : header.trim());
        if (!match.matches()) throw new IntegrityErr("Missing or invalid Content-Range. Tap retry.");
        try {
            long first = Long.parseLong(match.group(1)), last = Long.parseLong(match.group(2)), total = Long.parseLong(match.group(3));
            // Rejects reversed ranges and ranges past the total. Digits too long for a long also
            // reach the catch through parseLong.
            if (first < 0 || last < first || total <= last) throw new NumberFormatException();
            return new long[]{first, last, total};
        } catch (NumberFormatException bad) {
            throw new IntegrityErr("Invalid range bounds. Tap retry.");
        }
    }

    /**
     * A declared length must equal the inclusive range size, so 100-199 needs 100. An absent
     * length (-1) passes.
     */
    static void rangeLength(HttpURLConnection connection, long first, long last) throws IntegrityErr {
        long length = connection.getContentLengthLong();
        if (length >= 0 && length != last - first + 1)
            throw new IntegrityErr("Range length mismatch. Tap retry.");
    }

    /**
     * True for any mpegurl (HLS) type and for the DASH MIME type, after DownloadType.mime has
     * normalized the header.
     */
    static boolean manifestMime(String mime) {
        mime = DownloadType.mime(mime);
        return mime.contains("mpegurl") || mime.equals("application/dash+xml");
    }

    static boolean videoCandidate(Item item) {
        String probe = (item.name == null ? "" : item.name) + " " + (item.url == null ? "" : item.url).split("[?#]", 2)[0];
        return "Video".equals(item.category) || item.mime != null && item.mime.startsWith("video/") ||
                probe.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|webm|mkv|mov|m4v|avi|3gp|ts|wmv)(?: |$).*");
    }

    /**
     * Decides from the first bytes whether a body is an HLS playlist or a DASH MPD, so a manifest
     * mislabeled as video is refused.
     */
    static boolean manifestPrefix(byte[] bytes, int size) {
        Charset charset = StandardCharsets.UTF_8;
        // Picks the charset from a byte-order mark or, without one, from zero bytes at odd or even
        // positions, which is how ASCII looks in UTF-16 little- or big-endian.
        if (size >= 2 && (bytes[0] & 255) == 255 && (bytes[1] & 255) == 254) charset = StandardCharsets.UTF_16LE;
        else if (size >= 2 && (bytes[0] & 255) == 254 && (bytes[1] & 255) == 255) charset = StandardCharsets.UTF_16BE;
        else if (size >= 4 && bytes[1] == 0 && bytes[3] == 0) charset = StandardCharsets.UTF_16LE;
        else if (size >= 4 && bytes[0] == 0 && bytes[2] == 0) charset = StandardCharsets.UTF_16BE;
        String text = new String(bytes, 0, size, charset);
        int length = text.length(), index = 0;
        while (index < length && (Character.isWhitespace(text.charAt(index)) || text.charAt(index) == '\uFEFF')) index++;
        if (text.startsWith("#EXTM3U", index)) return true;
        // Skips the XML prolog (declarations, comments, DOCTYPE) to reach the first element. An
        // unterminated item means the body is not a manifest.
        while (index < length) {
            while (index < length && Character.isWhitespace(text.charAt(index))) index++;
            if (text.startsWith("<?", index)) {
                index = text.indexOf("?>", index + 2);
                if (index < 0) return false;
                index += 2;
            } else if (text.startsWith("<!--", index)) {
                index = text.indexOf("-->", index + 4);
                if (index < 0) return false;
                index += 3;
            } else if (text.startsWith("<!DOCTYPE", index)) {
                // Tracks quotes and internal-subset brackets so that a '>' inside them does not
                // end the DOCTYPE early.
                int bracket = 0;
                char quote = 0;
                index += 9;
                while (index < length) {
                    char current = text.charAt(index);
                    if (quote != 0) {
                        if (current == quote) quote = 0;
                    } else if (text.startsWith("<!--", index)) {
                        index = text.indexOf("-->", index + 4);
                        if (index < 0) return false;
                        // Stops on the '>' of "-->"; the index++ below steps past it.
                        index += 2;
                    } else if (current == '\'' || current == '"') quote = current;
                    else if (current == '[') bracket++;
                    else if (current == ']') bracket--;
                    else if (current == '>' && bracket == 0) break;
                    index++;
                }
                // Unterminated DOCTYPE
                if (index >= length) return false;
                // Steps past the DOCTYPE's closing '>'.
                index++;
            }
            else break;
        }
        // The root must be MPD, with or without a namespace prefix, followed by whitespace, '>' or
        // "/>". "<dash:MPD xmlns=..." matches; "<MPDX>" does not.
        return Pattern.compile("<(?:[A-Za-z_][A-Za-z0-9_.-]*:)?MPD(?:\\s|/?>)")
                .matcher(text).region(index, length).lookingAt();
    }

    /** Read up to the first 64 KiB of the response after checking its range or declared size. */
    byte[] readMediaPrefix(Item item, HttpURLConnection connection, int responseCode) throws IOException {
        // For a 206 the range must be exactly bytes 0 to min(65535, total-1) of the known total.
        // Example: a 1000-byte file must answer "bytes 0-999/1000", and the read is then limited
        // to 1000 bytes.
        if (responseCode != 200 && responseCode != 206) throw new IntegrityErr("Could not verify video prefix");
        long limit;
        if (responseCode == 206) {
            long[] range = contentRange(connection);
            if (range[0] != 0 || range[1] != Math.min(65535, range[2] - 1) ||
                    range[2] <= 0 || item.total >= 0 && range[2] != item.total)
                throw new IntegrityErr("Video prefix range differs from file");
            rangeLength(connection, range[0], range[1]);
            limit = range[1] + 1;
        } else {
            // For a 200 the limit is the declared length capped at 64 KiB, else the known total
            // capped, else -1, which means read until the buffer fills or the stream ends.
            long declared = connection.getContentLengthLong();
            if (item.total >= 0 && declared >= 0 && declared != item.total)
                throw new IntegrityErr("Video prefix size changed");
            limit = declared < 0 ? item.total < 0 ? -1 : Math.min(item.total, 65536) : Math.min(declared, 65536);
        }
        InputStream input = connection.getInputStream();
        byte[] prefix = new byte[65536];
        int filled = 0;
        // Reads in chunks of at most 4096 bytes, charging each to both limiters and re-checking
        // the block and stop between chunks.
        while (filled < prefix.length && (limit < 0 || filled < limit)) {
            networkGuard(item);
            if (item.stop != STOP_NONE) throw new IOException("Video prefix stopped");
            int want = (int) Math.min(4096, limit < 0 ? prefix.length - filled : limit - filled);
            int read = input.read(prefix, filled, want);
            if (read < 0) break;
            filled += read;
            long wait = Math.max(item.lim.reserve(read, item.limitKBs > 0 ? item.limitKBs * 1024L : 0),
                    GLOBAL.reserve(read, globalLimitBps));
            // Waits under 5 ms (5,000,000 ns) are skipped. The reservation still stands, so the
            // next reservation starts after it.
            if (wait > 5_000_000L) try { Thread.sleep(wait / 1_000_000L); }
            catch (InterruptedException interrupted) { throw new IOException("Video prefix stopped"); }
        }
        networkGuard(item);
        // A known limit must be met exactly. An empty body passes only when the file is known to
        // be zero bytes.
        if (limit >= 0 && filled != limit || filled == 0 && item.total != 0)
            throw new IntegrityErr("Video prefix ended early");
        return Arrays.copyOf(prefix, filled);
    }

    /** Reject mislabeled manifests everywhere before an ordinary byte-range downloader can save them. */
    void mediaPrefixGate(Item item) throws IOException {
        // Skipped for non-video items and for known-empty files. run calls this after probe and
        // before any segment is planned or written.
        if (!videoCandidate(item) || item.total == 0) return;
        // Requests the first 64 KiB on a separate connection, which the finally always closes.
        HttpURLConnection connection = open(item, item.url, "bytes=0-65535");
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200 && responseCode != 206) throw responseError(item, connection, responseCode);
            sameEntity(item, connection);
            // A manifest MIME type is refused before any body is read.
            if (manifestMime(connection.getContentType()))
                throw new IntegrityErr("This is a stream, not a file. Open it in Player.");
            byte[] prefix = readMediaPrefix(item, connection, responseCode);
            if (manifestPrefix(prefix, prefix.length)) {
                // If bytes were already saved, restartRequired is set so they are not resumed as
                // video data.
                item.restartRequired = item.done.get() > 0;
                throw new IntegrityErr("This is a stream, not a file. Open it in Player.");
            }
        } finally { item.sockets.remove(connection); connection.disconnect(); }
    }

    /**
     * Retry-After is parsed against the current time. For 429 and 503 the URL also gets a
     * cooldown, which open waits out before any further request to it.
     */
    HttpErr responseError(Item item, HttpURLConnection connection, int code) {
        long delay = DownloadReliability.retryAfter(connection.getHeaderField("Retry-After"),
                System.currentTimeMillis());
        if (code == 429 || code == 503) DownloadReliability.defer(item.url, delay);
        return new HttpErr(code, "http " + code, delay);
    }

    static boolean redirect(int code) { return code == 301 || code == 302 || code == 303 || code == 307 || code == 308; }

    /** Learn size, range support and identity of the file, following redirects. */
    public void probe(Item item) throws IOException {
        // current follows the redirects; item.url is replaced only after a usable answer.
        String current = item.url;
        // At most eight hops. When Dl446.retryPlain asks for a retry, hop is decremented so the
        // retry does not use up a hop.
        for (int hop = 0; hop < 8; hop++) {
            // The one-byte range "bytes=0-0" shows whether ranges work, and Content-Range then
            // gives the total size.
            HttpURLConnection connection = open(item, current, "bytes=0-0");
            try {
                int code = connection.getResponseCode();
                if (Dl446.retryPlain(item.ua, current, code, connection.getContentType(),
                        connection.getHeaderField("cf-mitigated"))) { hop--; continue; }
                // Redirects are refused outright for public media transport.
                if (item.publicMediaTransport && redirect(code))
                    throw new IntegrityErr("Public media segment redirects unsupported");
                if (redirect(code)) {
                    // RedirectPlan picks the next URL and referer; a null result refuses the hop.
                    RedirectPlan redirect = RedirectPlan.resolve(current, connection.getHeaderField("Location"),
                            item.referer);
                    if (redirect == null) throw new HttpErr(code, "refused redirect");
                    current = redirect.url;
                    item.referer = redirect.referer;
                    continue;
                }
                // A 206 with a known total must be exactly byte 0. For example "bytes 0-0/5000"
                // sets total 5000 and turns ranges on.
                if (code == 206 && Dl453Origin.knownTotal(connection)) {
                    long[] range = contentRange(connection);
                    if (range[0] != 0 || range[1] != 0)
                        throw new IntegrityErr("The site changed the file. Tap retry.");
                    rangeLength(connection, 0, 0);
                    item.total = range[2];
                    item.ranges = true;
                } else if (code == 200 || code == 206) {
                    item.total = code == 200 ? connection.getContentLengthLong() : -1;
                    item.ranges = false;
                } else if (code == 416 && "bytes */0".equalsIgnoreCase(connection.getHeaderField("Content-Range"))) {
                    item.total = 0;
                    item.ranges = false;
                } else throw (code == 416 ? new IntegrityErr("The site changed the file. Tap retry.") : responseError(item, connection, code));
                String tag = connection.getHeaderField("ETag"), modified = connection.getHeaderField("Last-Modified");
                String responseMime = connection.getContentType();
                if (videoCandidate(item) && manifestMime(responseMime))
                    throw new IntegrityErr("Segmented media manifest cannot be downloaded as a video file. Use Player.");
                // A generic MIME type is replaced with the server's specific one, and a generic
                // name is rebuilt from the name, URL, Content-Disposition and MIME.
                if (DownloadType.genericMime(item.mime) && !DownloadType.genericMime(responseMime))
                    item.mime = DownloadType.mime(responseMime);
                item.responseDisposition = connection.getHeaderField("Content-Disposition");
                if (DownloadType.genericName(item.name)) {
                    String better = DownloadType.name(item.name, item.url, item.responseDisposition, item.mime, null);
                    better = DlEngine.clean(better);
                    if (!better.equals(item.name)) item.name = better;
                }
                // On a re-probe with saved bytes, a stored ETag or Last-Modified that differs from
                // the new header, or is now missing, forces a restart.
                if (item.probed && item.done.get() > 0 && (!item.etag.isEmpty() && !item.etag.equals(tag) ||
                        !item.lastMod.isEmpty() && !item.lastMod.equals(modified))) {
                    item.restartRequired = true;
                    throw new IntegrityErr("File changed or identity missing. Choose Restart from zero.");
                }
                // The identity is stored, and item.url moves to the final redirect target.
                item.etag = tag == null ? "" : tag;
                item.lastMod = modified == null ? "" : modified;
                item.url = current;
                item.probed = true;
                return;
            } finally { item.sockets.remove(connection); try { connection.disconnect(); } catch (Exception ignored) {} }
        }
        throw new IOException("Too many redirects");
    }

    /** Bind a fresh link to paused saved bytes only if it serves the identical file. */
    public void recheckResume(Item item, String freshUrl) throws IOException {
        // Only a stopped item whose writers have finished, with saved bytes and no stream plan,
        // can be rebound to a new link.
        if (item.running || !item.writersQuiescent || item.done.get() <= 0 || !item.streamPlan.isEmpty())
            throw new IntegrityErr("Transfer must be paused with saved ordinary-file bytes");
        // Without a stored validator there is nothing to compare the fresh link against.
        if (validator(item).isEmpty())
            throw new IntegrityErr("No saved strong file identity. Bytes kept; fresh link alone cannot prove it is the same file");
        // A throwaway Item carries only the fields that shape the request, so probing the fresh
        // link leaves the saved item unchanged until every check passes.
        Item probe = new Item();
        probe.url = freshUrl;
        probe.pageUrl = item.pageUrl;
        probe.ua = item.ua;
        probe.referer = item.referer;
        probe.mime = item.mime;
        probe.noNormalCookies = item.noNormalCookies;
        probe.networkMode = item.networkMode;
        probe.wifiOnly = item.wifiOnly;
        probe.publicMediaTransport = item.publicMediaTransport;
        probe.videoDownloaderPolicy = item.videoDownloaderPolicy;
        probe(probe);
        // A match needs range support, the identical total and the identical validator. The same
        // ETag with a size of 4999 instead of 5000 still fails.
        if (!probe.ranges || probe.total != item.total || !validator(item).equals(validator(probe)))
            throw new IntegrityErr("Range support, exact size or strong identity does not match. Saved bytes kept");
        // The saved segment map must still tile the file and agree with the temp file's length.
        if (!validResume(item, new File(item.tmp)))
            throw new IntegrityErr("Saved segment map or partial bytes cannot be verified. Bytes kept");
        // Every check has passed, so the new URL is committed and the restart and expiry flags are
        // cleared.
        item.url = probe.url; item.ranges = true; item.probed = true; item.restartRequired = false; item.expired = false;
        item.note = "Source checked; saved bytes preserved. Resume continues verified ranges.";
    }

    /**
     * Under 2 MiB gives 1, under 8 MiB gives 2, under 64 MiB gives 4, under 512 MiB gives 8, and
     * otherwise 12; an unknown length gives 1. The result is clamped to [1, maximum], so 100 MiB
     * with a maximum of 6 gives 6.
     */
    public static int autoConns(long length, int maximum) {
        int requested = length < 0 || length < 2097152 ? 1 : length < 8388608 ? 2 : length < 67108864 ? 4 :
                length < 536870912 ? 8 : 12;
        return Math.max(1, Math.min(requested, maximum));
    }

    /**
     * -1 turns off the size check against a previously selected track.
     */
    public void run(Item item) { run(item, -1); }

    /**
     * Runs one attempt: probe with retries, checks, segment planning, then coordinate. A positive
     * previouslyActive is the size the caller expects, and a different probed total aborts with
     * the bytes kept. Every failure ends in fail or finishStop, and the finally always waits for
     * the workers.
     */
    void run(Item item, long previouslyActive) {
        // A stop requested before the start is settled without any network request.
        if (item.stop != STOP_NONE) { finishStop(item); return; }
        // Saved bytes with no identity cannot be resumed, so the item is paused and marked for
        // restart.
        if (item.done.get() > 0 && validator(item).isEmpty()) {
            item.restartRequired = true; item.status = PAUSED;
            item.note = "No trustworthy file identity for resume. Choose Restart from zero.";
            env.changed(item); return;
        }
        item.fatal = null; item.status = DOWNLOADING; item.error = ""; env.changed(item);
        int failedAttempts = 0;
        try {
            // Probe retry loop. Integrity errors, expired links (401/403) and missing files
            // (404/410) end it at once, except that a 401/403 retries when Dl453Origin.first
            // allows it. Other failures back off, and the ninth failure gives up.
            while (true) {
                try { probe(item); break; }
                catch (IntegrityErr error) { throw error; }
                catch (HttpErr failure) {
                    if ((failure.code == 401 || failure.code == 403) && Dl453Origin.first(item)) continue;
                    if (failure.code == 401 || failure.code == 403) {
                        item.expired = true;
                        throw failure;
                    }
                    if (failure.code == 404 || failure.code == 410) throw failure;
                    if (!backoff(item, failure, failedAttempts++)) return;
                } catch (IOException failure) { if (!backoff(item, failure, failedAttempts++)) return; }
                if (failedAttempts > 8) throw new IOException("Server not responding");
            }
            if (item.stop != STOP_NONE) { finishStop(item); return; }
            // The item's total may already have been set by an earlier probe, so this compares
            // against the caller's figure rather than the stored one.
            if (previouslyActive > 0 && item.total != previouslyActive)
                throw new IntegrityErr("Selected track size changed before transfer; bytes kept");
            // Once fallbackSingle has run, the item stays single-stream even if the new probe
            // reports range support.
            if (item.singleFallback) item.ranges = false;
            mediaPrefixGate(item);
            if (item.stop != STOP_NONE) { finishStop(item); return; }
            File out = new File(item.tmp);
            File parent = out.getParentFile();
            if (parent != null) parent.mkdirs();
            // Free space must cover Dl450.startNeed for the total. Bytes already in the file count
            // as present only up to done. A shortfall uses the ENOSPC text, which human maps to
            // "Not enough storage".
            if (item.total > 0) {
                long alreadyPresent = out.exists() ? Math.min(out.length(), Math.max(0, item.done.get())) : 0;
                if (env.freeSpace(parent) < Dl450.startNeed(item.total, alreadyPresent,
                        Dl450.copyAtSave(item))) throw new IOException("ENOSPC no space left");
            }
            // Bytes on disk with no segment map cannot be mapped back to offsets, so the item must
            // restart.
            if (item.segs.isEmpty() && (item.done.get() > 0 || out.exists() && out.length() > 0)) {
                item.restartRequired = true; item.status = PAUSED;
                item.note = "Saved progress has no usable segment map. Choose Restart from zero.";
                env.changed(item); return;
            }
            // Without a validator, parallel ranges cannot be checked for identity, so one
            // connection is used.
            if (validator(item).isEmpty()) item.conns = 1;
            // Single-stream path, taken when there is no range support or no known size: one
            // segment from 0 to total-1, or open-ended. Saved bytes cannot continue here.
            if (!item.ranges || item.total <= 0) {
                if (item.done.get() > 0) {
                    item.restartRequired = true; item.status = PAUSED;
                    item.note = "Server does not support resume. Choose Restart from zero.";
                    env.changed(item); return;
                }
                if (!item.segs.isEmpty()) item.segs.clear();
                item.segs.add(new Seg(0, item.total > 0 ? item.total - 1 : -1));
                item.conns = 1;
            } else {
                // An existing map must validate against the file before any of it is reused.
                if (!item.segs.isEmpty() && !validResume(item, out)) {
                    item.restartRequired = true; item.status = PAUSED;
                    item.note = "Saved progress could not be verified. Choose Restart from zero.";
                    env.changed(item); return;
                }
                // Fresh plan: the counter is zeroed and any stale file is deleted before segments
                // are laid out.
                if (item.segs.isEmpty()) {
                    item.done.set(0);
                    if (out.exists()) //noinspection ResultOfMethodCallIgnored
                        out.delete();
                    // autoConns is used unless the item's own conns lies within 1..maxConn and
                    // priority is not negative. The count is then capped by total, so a 3-byte
                    // file gets at most 3 segments.
                    int planned = validator(item).isEmpty() ? 1 : autoConns(item.total, item.maxConn);
                    if (!validator(item).isEmpty() && item.conns > 0 && item.conns <= item.maxConn && item.priority >= 0)
                        planned = Math.min(Math.max(item.conns, 1), item.maxConn);
                    planned = (int) Math.min(planned, item.total);
                    item.conns = planned;
                    if (Chunk452.on(item)) Chunk452.plan(item);
                    else {
                        // Even split with the remainder on the last segment. For total 10 and 3
                        // connections the chunk is 3, giving 0-2, 3-5 and 6-9.
                        long chunk = item.total / planned;
                        for (int i = 0; i < planned; i++) {
                            long start = i * chunk;
                            long end = i == planned - 1 ? item.total - 1 : (i + 1) * chunk - 1;
                            item.segs.add(new Seg(start, end));
                        }
                    }
                } else {
                    // Resume: done is recounted from the segment positions and stale active flags
                    // from a prior run are cleared. Example: segment 0-99 at pos 40 counts 40
                    // bytes; pos is capped at end+1.
                    long verified = 0;
                    synchronized (item.segs) {
                        for (Seg segment : item.segs) {
                            segment.active = false;
                            verified += Math.min(segment.pos, segment.end + 1) - segment.start;
                        }
                    }
                    item.done.set(verified);
                    item.conns = Math.min(Math.max(1, item.conns), item.maxConn);
                }
                // Sizes the file to the full total so that workers can seek and write at any
                // offset in any order.
                try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
                    if (file.length() != item.total) file.setLength(item.total);
                }
            }
            if (!item.ranges && !out.exists()) out.createNewFile();
            // restartSingle is cleared and lastProgress reset before coordinate blocks until the
            // workers finish.
            item.restartSingle = false;
            item.lastProgress = System.currentTimeMillis();
            env.changed(item);
            coordinate(item, out);
        } catch (HttpErr failure) { fail(item, failure);
        } catch (Throwable failure) {
            // Workers are awaited before status is set so no writer is still running. Integrity
            // errors mark restartRequired, and a requested stop takes precedence over reporting
            // the failure.
            waitWorkers(item);
            if (failure instanceof IntegrityErr) item.restartRequired = true;
            if (item.stop != STOP_NONE) finishStop(item); else fail(item, failure);
        } finally { waitWorkers(item); }
    }

    /**
     * Sorted segments must tile 0..total-1 with no gap or overlap, with each pos in [start, end+1]
     * and finished only at end+1, and the file must reach every started segment's pos. Example:
     * total 100 with 0-49 at pos 50 and 50-99 at pos 60 needs a file of at least 60 bytes.
     */
    boolean validResume(Item item, File output) {
        if (!output.isFile() || item.total <= 0 || output.length() > item.total) return false;
        ArrayList<Seg> copy;
        // Copies under the list lock so that sorting does not reorder the shared list.
        synchronized (item.segs) { copy = new ArrayList<>(item.segs); }
        Collections.sort(copy, (left, right) -> Long.compare(left.start, right.start));
        long expected = 0, truncatedLength = output.length();
        for (Seg segment : copy) {
            if (segment.start != expected || segment.end < segment.start ||
                    segment.end >= item.total || segment.pos < segment.start || segment.pos > segment.end + 1) return false;
            if (segment.pos > segment.start && truncatedLength < segment.pos) return false;
            if (segment.finished && segment.pos != segment.end + 1) return false;
            expected = segment.end + 1;
        }
        return expected == item.total;
    }

    void fail(Item item, Throwable failure) {
        item.error = human(failure);
        // errCode is updated only for HTTP failures; otherwise it keeps its previous value.
        if (failure instanceof HttpErr) item.errCode = ((HttpErr) failure).code;
        item.status = FAILED; item.speed = 0; env.changed(item);
    }

    void finishStop(Item item) {
        item.speed = 0;
        item.status = item.stop == STOP_CANCEL ? CANCELLED : item.stop == STOP_REQUEUE ? QUEUED : PAUSED;
        env.changed(item);
    }

    /**
     * Used by run's probe loop. It returns false on stop or interrupt, or after marking the item
     * failed when the server asks for more than a day.
     */
    boolean backoff(Item item, Throwable failure, int attempt) {
        boolean online = env.online();
        item.status = RETRYING; item.error = Fix453r7.offline(online, Fix453r5.retrying(human(failure)));
        if (online) item.retries++;
        env.changed(item);
        long serverDelay = failure instanceof HttpErr ? ((HttpErr) failure).retryAfterMs : 0;
        if (serverDelay > 24 * 60 * 60_000L) {
            fail(item, new IOException("Server requests a long cooldown. Retry later; bytes kept"));
            return false;
        }
        // DownloadReliability.backoff combines the attempt number, the server's delay and random
        // jitter of 0 to 1000.
        long displayedDelay = DownloadReliability.backoff(attempt, serverDelay, new Random().nextInt(1001));
        long deadline = System.currentTimeMillis() + displayedDelay;
        // Sleeps in 250 ms steps so a stop is noticed within a quarter of a second.
        while (System.currentTimeMillis() < deadline) {
            if (item.stop != STOP_NONE) { finishStop(item); return false; }
            try { Thread.sleep(250); } catch (InterruptedException interrupted) { return false; }
        }
        // After the delay it also waits for connectivity before the caller tries again.
        while (!env.online()) {
            item.note = "Waiting for network";
            if (item.stop != STOP_NONE) { finishStop(item); return false; }
            try { Thread.sleep(500); } catch (InterruptedException interrupted) { return false; }
        }
        item.note = "";
        return true;
    }

    /**
     * An empty map is never complete, so coordinate cannot finish before segments exist.
     */
    boolean allComplete(Item item) { synchronized (item.segs) { if (item.segs.isEmpty()) return false; for (Seg segment : item.segs) if (!segment.complete()) return false; return true; } }
    int aliveCount(Item item) { synchronized (item.alive) { int count = 0; for (boolean working : item.alive) if (working) count++; return count; } }
    /**
     * True if some incomplete segment is unclaimed, or, for ranged items, if the scheduler finds a
     * claimed segment it would hand to another worker.
     */
    boolean hasWork(Item item) {
        synchronized (item.segs) { for (Seg segment : item.segs) if (!segment.complete() && !segment.active) return true;
            // When every incomplete segment is claimed, a ranged item still has work if
            // SegmentScheduler.victim returns a segment.
            return item.ranges && SegmentScheduler.victim(item.segs, System.currentTimeMillis()) != null; }
    }

    /** Supervise workers, tune the connection count and finish once every segment is complete. */
    void coordinate(Item item, File output) throws Exception {
        // Tuning window: every 5 s, for ranged items with a validator, Tune452 picks a new conns
        // from speed, recent errors, throttling and pending work.
        long windowStart = System.currentTimeMillis();
        int previousConnections = item.conns, previousShare = item.maxConn;
        long previousDone = item.done.get();
        Tune452 tuner = new Tune452(item.conns, item.maxConn, windowStart);
        tuner.big = Chunk452.on(item);
        List<Thread> started = new ArrayList<>();
        // Polls every 250 ms until stop, a fatal error, restartSingle or completion.
        while (item.stop == STOP_NONE && item.fatal == null) {
            // Closing every socket makes workers leave blocked reads; fallbackSingle runs only
            // after they have exited.
            if (item.restartSingle) {
                for (HttpURLConnection connection : item.sockets) connection.disconnect();
                break;
            }
            if (allComplete(item)) break;
            if (hasWork(item)) {
                // Fills each empty slot below min(conns, 32). The alive flag is claimed under its
                // lock before the thread starts, so a slot never gets two workers.
                for (int index = 0; index < Math.min(item.conns, 32); index++) {
                    final int slot = index;
                    boolean exists;
                    synchronized (item.alive) { exists = item.alive[slot]; if (!exists) item.alive[slot] = true; }
                    if (!exists) {
                        Thread worker = new Thread(() -> worker(item, output, slot), "dl-" + item.id + "-" + slot);
                        worker.setDaemon(true); worker.start(); started.add(worker);
                    }
                }
            }
            long now = System.currentTimeMillis();
            if (now - windowStart >= 5000 && item.ranges && !validator(item).isEmpty()) {
                item.conns = tuner.step(now, item.conns, item.maxConn, item.speed, item.errWin.getAndSet(0),
                        Tune452.takeLimited(item), hasWork(item));
                if (tuner.note != null) item.note = tuner.note;
                // The tuner's result is clamped to 1..maxConn; workers above the new count stop
                // after their current buffer.
                item.conns = Math.max(1, Math.min(item.conns, item.maxConn));
                item.usedConns = item.conns; windowStart = now;
            }
            try { Thread.sleep(250); } catch (InterruptedException interrupted) { break; }
        }
        // Every worker must exit before the outcome is decided so that the file length and flags
        // are final.
        waitWorkers(item);
        if (item.stop != STOP_NONE) { finishStop(item); return; }
        if (item.restartSingle) { fallbackSingle(item, output); return; }
        if (item.fatal != null) { item.status = FAILED; item.error = item.fatal; item.speed = 0; env.changed(item); return; }
        // The file length must equal a known total. For an unknown size the written length becomes
        // the total, and success leaves DONE_TMP.
        if (allComplete(item)) {
            long actual = output.length();
            if (item.total > 0 && actual != item.total) {
                item.status = FAILED; item.error = "Size mismatch (expected " + item.total + ", got " + actual + "). Tap retry.";
                item.restartRequired = true; item.note = "Size mismatch. Choose Restart from zero.";
                env.changed(item); return;
            }
            if (item.total <= 0) item.total = actual;
            item.speed = 0; item.status = DONE_TMP; env.changed(item);
        }
    }

    /**
     * Entered when a worker saw a 200 for a range request. The ranged partial file is kept, a
     * ledger of its segments is written beside it, and the item restarts as one stream into a new
     * temp file.
     */
    void fallbackSingle(Item item, File output) throws Exception {
        if (item.publicMediaTransport) {
            item.restartRequired = true;
            throw new IOException("Public media segment resume rejected; original segment retained for explicit recovery");
        }
        // Only one fallback per item; a second refusal fails with the bytes kept.
        if (item.singleFallback)
            throw new IOException("Server still refuses a full single transfer; bytes kept");
        String partial = item.tmp;
        long salvaged = item.done.get();
        List<Seg> salvagedSegments = new ArrayList<>(item.segs);
        // The ledger records a format tag, the partial path, total, done, and each segment's
        // start, end and pos. It is flushed and synced to disk before any item state changes.
        File ledger = new File(partial + ".range-retained-" + UUID.randomUUID() + ".ledger");
        try (FileOutputStream raw = new FileOutputStream(ledger);
             DataOutputStream writer = new DataOutputStream(raw)) {
            writer.writeUTF("RABEX-RANGE-RETAINED-1");
            writer.writeUTF(partial); writer.writeLong(item.total); writer.writeLong(salvaged);
            writer.writeInt(salvagedSegments.size());
            for (Seg segment : salvagedSegments) {
                writer.writeLong(segment.start); writer.writeLong(segment.end); writer.writeLong(segment.pos);
            }
            writer.flush(); raw.getFD().sync();
        }
        // The partial file and ledger are recorded as retained artifacts along with their sizes.
        item.retainedArtifacts = RetainedArtifacts.add(item.retainedArtifacts, "partial", partial,
                output == null ? 0 : output.length());
        item.retainedArtifacts = RetainedArtifacts.add(item.retainedArtifacts, "ledger", ledger.getAbsolutePath(),
                ledger.length());
        item.tmp = partial + ".single-" + UUID.randomUUID(); item.singleFallback = true; item.ranges = false;
        item.done.set(0); item.segs.clear(); item.restartSingle = false; item.conns = 1;
        item.note = "Server ignored Range. New single transfer; prior bytes and ledger kept in app storage.";
        // The switched state must be persisted before the new transfer starts. If it isn't, the
        // path, done count and segments are put back and the item is marked for restart.
        if (env.persistFallback(item)) run(item);
        else {
            item.tmp = partial; item.singleFallback = false; item.done.set(salvaged);
            item.segs.addAll(salvagedSegments); item.restartRequired = true;
            throw new IOException("Fallback state could not be saved; original bytes kept");
        }
    }

    /**
     * Polls the alive flags every 50 ms, with writersQuiescent false meanwhile; recheckResume
     * requires it to be true. An interrupt is remembered and restored afterwards so that the wait
     * always completes.
     */
    void waitWorkers(Item item) {
        boolean interrupted = false; item.writersQuiescent = false;
        while (aliveCount(item) > 0) { try { Thread.sleep(50); } catch (InterruptedException ignored) { interrupted = true; } }
        item.writersQuiescent = true;
        if (interrupted) Thread.currentThread().interrupt();
    }
    /**
     * Called under the segs lock so two workers cannot claim the same segment; Chunk452 or
     * SegmentScheduler chooses it.
     */
    Seg pick(Item item) { synchronized (item.segs) { return Chunk452.on(item) ? Chunk452.pick(item, System.currentTimeMillis()) : SegmentScheduler.pick(item, System.currentTimeMillis()); } }

    /**
     * Per-slot loop: pick a segment, transfer it with runSeg, and classify any failure. It exits
     * on stop, a fatal error, restartSingle, when its slot index reaches conns, or when no segment
     * is left.
     */
    void worker(Item item, File output, int self) {
        item.workers.add(Thread.currentThread());
        // Each worker has its own file handle; item.lock serializes the writes themselves.
        try (RandomAccessFile out = new RandomAccessFile(output, "rw")) {
            int failures = 0;
            while (item.stop == STOP_NONE && item.fatal == null && !item.restartSingle && self < item.conns) {
                Seg segment = pick(item); if (segment == null) break;
                try { runSeg(item, segment, out, self); }
                catch (IntegrityErr failure) { item.restartRequired = true; item.fatal = failure.getMessage(); segment.active = false; break; }
                catch (HttpErr failure) {
                    // Releases the segment so that another worker or a later pick can claim it.
                    segment.active = false;
                    item.errWin.incrementAndGet();
                    // 401/403 retry when Dl453Origin.back allows it, otherwise the link is marked
                    // expired. 404/410 are fatal. The internal "range-ignored" 200 triggers the
                    // single-stream fallback. A 416 at the end of the file finishes the segment,
                    // and other 416s are fatal. Anything else retries.
                    if ((failure.code == 401 || failure.code == 403) && Dl453Origin.back(item)) {
                        if (!retryWait(item, failure, failures++)) break;
                    } else if (failure.code == 401 || failure.code == 403) { item.expired = true; item.fatal = human(failure); break; }
                    else if (failure.code == 404 || failure.code == 410) { item.fatal = human(failure); break; }
                    else if (failure.code == 200 && failure.getMessage().startsWith("range-ignored")) { item.restartSingle = true; break; }
                    else if (failure.code == 416) { if (item.total > 0 && segment.pos >= item.total) { segment.finished = true; } else { item.fatal = "Server rejected the byte range (HTTP 416)"; break; } }
                    else { if (!retryWait(item, failure, failures++)) break; }
                    // Skips the reset below so that consecutive failures keep counting toward the
                    // limit of eight.
                    continue;
                }
                catch (IOException failure) {
                    segment.active = false;
                    // Errors caused by restartSingle closing the sockets are not counted.
                    if (item.restartSingle) break;
                    item.errWin.incrementAndGet();
                    // A full disk ends the item rather than retrying.
                    if (String.valueOf(failure.getMessage()).contains("ENOSPC")) { item.fatal = "Not enough storage"; break; }
                    if (!retryWait(item, failure, failures++)) break;
                    continue;
                }
                catch (RuntimeException | Error failure) { segment.active = false; throw failure; }
                // A segment that ends without an exception resets the failure count.
                segment.active = false;
                failures = 0;
            }
        } catch (IOException failure) { if (item.fatal == null) item.fatal = human(failure); }
        finally { item.workers.remove(Thread.currentThread()); synchronized (item.alive) { item.alive[self] = false; } }
    }

    /** Bounded retries with backoff; false means the worker should stop. */
    boolean retryWait(Item item, Throwable failure, int attempt) {
        // Bounded retries: attempts 0 to 7 wait and retry, while attempt 8 sets fatal and stops
        // the worker.
        if (item.stop != STOP_NONE || item.restartSingle) return false;
        if (attempt >= 8) { item.fatal = human(failure); return false; }
        boolean online = env.online(); item.status = RETRYING; item.error = Fix453r7.offline(online, Fix453r5.retrying(human(failure)));
        if (online) item.retries++;
        env.changed(item);
        // Waits for connectivity before the delay, and again after it.
        while (!env.online()) {
            if (item.stop != STOP_NONE || item.fatal != null || item.restartSingle) return false;
            try { Thread.sleep(500); } catch (InterruptedException interrupted) { return false; }
        }
        long serverDelay = failure instanceof HttpErr ? ((HttpErr) failure).retryAfterMs : 0;
        if (serverDelay > 24 * 60 * 60_000L) {
            item.fatal = "Server requests a long cooldown. Retry later; bytes kept";
            return false;
        }
        long displayedDelay = DownloadReliability.backoff(attempt, serverDelay, new Random().nextInt(1001));
        // 429 and 503 get at least 5 s and drop one connection, and Tune452.limited records the
        // throttling, so the server sees fewer parallel requests.
        if (failure instanceof HttpErr && ((HttpErr) failure).code == 429 ||
                failure instanceof HttpErr && ((HttpErr) failure).code == 503) {
            displayedDelay = Math.max(displayedDelay, 5000);
            if (item.conns > 1) item.conns--;
            Tune452.limited(item);
        }
        long deadline = System.currentTimeMillis() + displayedDelay;
        // Polls every 200 ms so that a stop, a fatal error from another worker, or restartSingle
        // ends the wait early.
        while (System.currentTimeMillis() < deadline) {
            if (item.stop != STOP_NONE || item.fatal != null || item.restartSingle) return false;
            try { Thread.sleep(200); } catch (InterruptedException interrupted) { return false; }
        }
        while (!env.online()) {
            item.note = "Waiting for network";
            if (item.stop != STOP_NONE || item.fatal != null || item.restartSingle) return false;
            try { Thread.sleep(500); } catch (InterruptedException interrupted) { return false; }
        }
        item.note = "";
        return true;
    }

    /**
     * Streams one segment from pos toward end: it follows redirects, checks status, range and
     * identity, screens video prefixes, and writes each buffer under item.lock. It returns when
     * the segment completes or when stop, a slot shrink or an interrupt ends it; failures throw
     * for worker to classify.
     */
    void runSeg(Item item, Seg segment, RandomAccessFile out, int self) throws IOException {
        String url = item.url; HttpURLConnection connection = null;
        // Saved bytes without a validator or range support cannot be continued.
        if (item.done.get() > 0 && (validator(item).isEmpty() || !item.ranges)) {
            item.restartRequired = true;
            throw new IntegrityErr(item.ranges ? "No trustworthy file identity for resume. Choose Restart from zero."
                    : "Server does not support resume. Choose Restart from zero.");
        }
        try {
            // The request starts at the current pos, so a retried segment resumes where it
            // stopped. An unknown end gives an open range such as "bytes=500-".
            long requestedStart = segment.pos, requestedEnd = segment.end;
            String rangeHeader = item.ranges ? "bytes=" + requestedStart + "-" + (requestedEnd >= 0 ? requestedEnd : "") : null;
            // At most six hops. Each redirected connection is removed and closed before the next
            // one opens.
            for (int hop = 0; hop < 6; hop++) {
                connection = open(item, url, rangeHeader, true);
                int code = connection.getResponseCode();
                if (item.publicMediaTransport && redirect(code))
                    throw new IntegrityErr("Public media segment redirects unsupported");
                if (!redirect(code)) break;
                RedirectPlan redirect = RedirectPlan.resolve(url, connection.getHeaderField("Location"),
                        item.referer);
                item.sockets.remove(connection); connection.disconnect();
                if (redirect == null) throw new HttpErr(code, "refused redirect");
                url = redirect.url; item.referer = redirect.referer; connection = null;
            }
            // A null connection here means every hop redirected.
            if (connection == null) throw new IOException("Too many redirects");
            int code = connection.getResponseCode();
            // For ranged items identity is checked before the range-ignored test, so a changed
            // file raises an integrity error rather than a fallback.
            if (item.ranges) {
                if (code != 206 && code != 200) throw responseError(item, connection, code);
                sameEntity(item, connection);
                // A 200 for a mid-file range means the server ignored Range; worker turns this
                // into restartSingle.
                if (code == 200 && segment.pos > 0) throw new HttpErr(200, "range-ignored");
            } else if (code != 200 && code != 206) throw responseError(item, connection, code);
            // A 200 also counts at pos 0 when the segment ends before the file does, because the
            // whole file would otherwise pour into a partial segment.
            if (item.ranges && code == 200 && segment.pos == 0 && segment.end >= 0 && segment.end < item.total - 1)
                throw new HttpErr(200, "range-ignored");
            if (code == 206) {
                if (!item.ranges) throw new IntegrityErr("Unexpected partial response to a full download. Tap retry.");
                long[] range = contentRange(connection);
                // The answer must match the request exactly: bytes=1000-1999 of a 5000-byte file
                // needs "bytes 1000-1999/5000".
                if (range[0] != requestedStart || range[1] != requestedEnd || range[2] != item.total)
                    throw new IntegrityErr("Server returned a different byte range. Tap retry.");
                rangeLength(connection, requestedStart, requestedEnd);
            } else if (!item.ranges && item.total > 0 && connection.getContentLengthLong() >= 0 &&
                    connection.getContentLengthLong() != item.total)
                throw new IntegrityErr("The site changed the file. Tap retry.");
            // Also applies to non-ranged items; it is a no-op when no validator is stored.
            sameEntity(item, connection);
            if (videoCandidate(item) && manifestMime(connection.getContentType()))
                throw new IntegrityErr("Segmented media manifest cannot be downloaded as a video file");
            // The 64 KiB pushback buffer lets the prefix be examined and returned to the stream,
            // so the write loop still sees every byte.
            PushbackInputStream input = new PushbackInputStream(connection.getInputStream(), 65536);
            // Prefix bytes already charged to the limiters; pushed back and written below.
            long prefixCharged = 0;
            // Only the first segment of a video candidate is screened. The prefix length is min(64
            // KiB, segment length or total).
            if (videoCandidate(item) && segment.pos == 0) {
                int length = (int) Math.min(65536, segment.end >= 0 ? segment.end - segment.pos + 1 :
                        item.total >= 0 ? item.total : 65536);
                byte[] prefix = new byte[length]; int filled = 0;
                while (filled < length) {
                    networkGuard(item);
                    int read = input.read(prefix, filled, Math.min(4096, length - filled));
                    if (read < 0) break;
                    filled += read;
                    long prefixWait = Math.max(item.lim.reserve(read, item.limitKBs > 0 ? item.limitKBs * 1024L : 0),
                            GLOBAL.reserve(read, globalLimitBps));
                    if (prefixWait > 5_000_000L) try { Thread.sleep(prefixWait / 1_000_000L); }
                    catch (InterruptedException interrupted) { throw new IOException("Prefix stopped"); }
                }
                if (manifestPrefix(prefix, filled))
                    throw new IntegrityErr("Actual stream is a manifest, not video");
                // Pushes the examined bytes back so the write loop below writes them from the
                // start of the segment.
                input.unread(prefix, 0, filled);
                prefixCharged = filled;
            }
            item.lastProgress = System.currentTimeMillis();
            byte[] buffer = new byte[65536];
            // Moves to the resume point; the file was sized to the full total in run.
            out.seek(segment.pos);
            // Checking self < conns inside the loop lets the tuner shrink the pool mid-segment;
            // the segment keeps its pos and is picked again later.
            for (boolean firstData = true; item.stop == STOP_NONE && item.fatal == null && !item.restartSingle && self < item.conns;) {
                if (segment.end >= 0 && segment.pos > segment.end) { segment.finished = true; return; }
                networkGuard(item);
                // Reads no more than the bytes left, so a read never goes past end.
                int want = segment.end >= 0 ? (int) Math.min(buffer.length, segment.end - segment.pos + 1) : buffer.length;
                int count;
                try { count = input.read(buffer, 0, want); }
                catch (SocketTimeoutException timeout) {
                    // Timeouts are tolerated until 20 s pass with no progress from any worker on
                    // this item.
                    if (item.stop != STOP_NONE) return;
                    if (System.currentTimeMillis() - item.lastProgress > 20_000) throw timeout;
                    continue;
                }
                // End of stream is an error while a known end is still ahead; for an open-ended
                // segment it completes the download.
                if (count < 0) {
                    if (segment.end >= 0 && segment.pos <= segment.end) throw new IOException("Connection closed early");
                    segment.finished = true; return;
                }
                networkGuard(item);
                Fix453r16.room(env, item, count);
                // pos and done advance with the write under the lock, so the segment map always
                // matches the file, and no buffer is written after stopNow.
                synchronized (item.lock) {
                    if (item.stop != STOP_NONE) return;
                    out.write(buffer, 0, count);
                    segment.pos += count; item.done.addAndGet(count);
                }
                item.lastProgress = System.currentTimeMillis();
                // The first data after a retry switches the item back to DOWNLOADING and clears
                // the error.
                if (firstData) { if (item.status == RETRYING) { item.status = DOWNLOADING; item.error = ""; env.changed(item); } firstData = false; }
                long limit = item.limitKBs > 0 ? item.limitKBs * 1024L : 0;
                // DownloadReliability.charge takes the prefix allowance into account, which
                // shrinks by each count until it reaches zero.
                int charge = DownloadReliability.charge(count, prefixCharged);
                prefixCharged = Math.max(0, prefixCharged - count);
                long wait = Math.max(item.lim.reserve(charge, limit),
                        GLOBAL.reserve(charge, globalLimitBps));
                // An interrupt, which stopNow sends, ends the segment quietly; worker then sees
                // stop and exits.
                if (wait > 5_000_000L) try { Thread.sleep(wait / 1_000_000L); } catch (InterruptedException interrupted) { return; }
                // Checked after the write so that a segment ends as soon as its last byte is
                // written, without another read.
                if (segment.end >= 0 && segment.pos > segment.end) { segment.finished = true; return; }
            }
        } finally { if (connection != null) { item.sockets.remove(connection); try { connection.disconnect(); } catch (Exception ignored) {} } }
    }
}
