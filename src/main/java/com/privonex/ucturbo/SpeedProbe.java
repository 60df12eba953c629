/*
 * Measures download speed against a speed-test server in two phases. First, three zero-byte
 * requests give the fastest response time. Then repeated downloads of up to 25,000,000 bytes each
 * run until about nine seconds pass or 100,000,000 bytes arrive. Transport opens connections and
 * can veto progress through check(), and Clock supplies the time. cancel() may come from another
 * thread: it sets a flag that check() turns into an IOException, and it disconnects the live
 * connection.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

/** Bounded sustained-rate download test with cancellation. */
final class SpeedProbe {
    interface Clock { long nanos(); }
    interface Transport {
        HttpURLConnection open(java.net.URL url) throws java.io.IOException;
        void check() throws java.io.IOException;
    }
    interface Progress {
        default void stage(String status) {}
        default void response(long milliseconds) {}
        void sample(float downloadMbps, long bytes);
    }
    static final class Result {
        final long latency, bytes, elapsedNanos; final double mbps; final boolean capped;
        Result(long latency, long bytes, double mbps, long elapsedNanos, boolean capped) {
            this.latency = latency; this.bytes = bytes; this.mbps = mbps;
            this.elapsedNanos = elapsedNanos; this.capped = capped;
        }
    }
    static final long MAX_TOTAL = 100_000_000L;
    static final int BYTES = 25_000_000;
    static final long DURATION = 9_000_000_000L;
    final Transport transport;
    final Clock clock;
    /**
     * This is volatile because cancel() reads it from another thread. It holds only the connection
     * in use and is cleared after each disconnect.
     */
    volatile HttpURLConnection connection;
    volatile boolean cancelled;
    volatile long receivedBytes; volatile double partialMbps;

    /**
     * The speed server, Cloudflare's by default; the system property "rabex.speed.base" points
     * runs and tests at another (scheme://host:port).
     */
    static String base() { return System.getProperty("rabex.speed.base", "https://speed.cloudflare.com"); }

    SpeedProbe(Transport transport) { this(transport, System::nanoTime); }
    SpeedProbe(Transport transport, Clock clock) { this.transport = transport; this.clock = clock; }

    void check() throws IOException { if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("Cancelled"); transport.check(); }

    void cancel() {
        cancelled = true;
        HttpURLConnection current = connection;
        // The disconnect runs on its own thread, so cancel() returns without waiting for it.
        if (current != null) new Thread(current::disconnect, "rabex-speed-cancel").start();
    }

    HttpURLConnection open(int size) throws IOException {
        check();
        // A random nonce makes every URL unique, so no cache can answer with an earlier body.
        String url = base() + "/__down?bytes=" + size + "&rabex_nonce=" +
                java.util.UUID.randomUUID();
        HttpURLConnection c = transport.open(new java.net.URL(url)); connection = c;
        // The 1 s read timeout is a default; run() raises it to 4 s after each open.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(5000); c.setReadTimeout(1000);
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        c.setRequestProperty("Pragma", "no-cache");
        // The connection is stored before this second check, so a cancel that arrives while
        // opening can still disconnect it.
        check(); return c;
    }
    void validate(HttpURLConnection c) throws IOException {
        if (c.getResponseCode() != 200) throw new IOException("Download HTTP failure");
        String age = c.getHeaderField("Age"); if (age != null && !age.trim().equals("0")) throw new IOException("Cached response refused");
        String h = c.getHeaderField("CF-Cache-Status"); if (h != null && (h.equalsIgnoreCase("HIT") || h.equalsIgnoreCase("STALE") || h.equalsIgnoreCase("UPDATING"))) throw new IOException("Cached response refused");
        String e = c.getContentEncoding(); if (e != null && !e.equalsIgnoreCase("identity")) throw new IOException("Compressed response refused");
        // An unknown length (-1) passes; only zero or more than BYTES is rejected.
        long n = c.getContentLengthLong(); if (n > BYTES || n == 0) throw new IOException("Unexpected response length");
    }
    Result run(Progress p) throws Exception {
        p.stage("Measuring response time...");
        // Long.MAX_VALUE means no probe has succeeded yet. Taking the minimum keeps the fastest of
        // the three.
        long latency = Long.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            HttpURLConnection c = null;
            // The timing covers getResponseCode(), which waits for the headers. A timeout is
            // ignored unless it hits the third attempt with no success yet; other IOExceptions
            // propagate.
            try { c = open(0); c.setReadTimeout(4000); long t = clock.nanos(); if (c.getResponseCode() != 200) throw new IOException("Response HTTP failure"); latency = Math.min(latency, (clock.nanos() - t) / 1_000_000L); }
            catch (SocketTimeoutException e) { if (i == 2 && latency == Long.MAX_VALUE) throw e; }
            finally { if (c != null) c.disconnect(); connection = null; }
            check();
        }
        p.response(latency);
        p.stage("Downloading for about 9 seconds...");
        long start = clock.nanos(), checkedAt = start, lastAt = start, lastBytes = 0, total = 0; byte[] buffer = new byte[65536];
        while (checkedAt - start < DURATION && total < MAX_TOTAL) {
            check(); HttpURLConnection c = null;
            try {
                // The request size is capped by what remains. For example, after 90,000,000 bytes,
                // min(25,000,000, 10,000,000) asks for 10,000,000, landing exactly on MAX_TOTAL.
                int needed = (int) Math.min(BYTES, MAX_TOTAL - total); c = open(needed); c.setReadTimeout(4000);
                // A header timeout skips this request. The finally block still disconnects before
                // the loop goes on.
                try { validate(c); } catch (SocketTimeoutException ignored) { checkedAt = clock.nanos(); continue; }
                int got = 0;
                try (InputStream in = c.getInputStream()) { int read;
                    while (clock.nanos() - start < DURATION) {
                        check();
                        // The slice never exceeds the bytes still owed, so got cannot pass needed.
                        int slice = Math.min(buffer.length, needed - got);
                        try { read = in.read(buffer, 0, slice); }
                        catch (SocketTimeoutException watchdog) { clock.nanos(); break; }
                        // End of stream counts as success only if every requested byte arrived.
                        if (read < 0) { if (got == needed) break; throw new IOException("Incomplete response"); }
                        if (read == 0) continue;
                        got += read; total += read; receivedBytes = total;
                        long now = clock.nanos();
                        // This is the average over the whole run, published for polling.
                        partialMbps = rate(total, now - start);
                        if (now - lastAt >= 250_000_000L) {
                            // A sample covers only the bytes since the last one. For example,
                            // 3,000,000 bytes in 250,000,000 ns gives 96 Mbps.
                            p.sample((float) rate(total - lastBytes, now - lastAt), total);
                            lastAt = now; lastBytes = total;
                        }
                        if (got == needed) break;
                    }
                }
            } finally {
                if (c != null) c.disconnect(); connection = null;
            }
            checkedAt = clock.nanos();
        }
        check(); long elapsed = clock.nanos() - start;
        // The loop exits only on time or on the cap, so this mainly rejects runs that received
        // nothing. Reaching the cap before nine seconds marks the result as capped.
        if (total < 1 || (elapsed < DURATION && total < MAX_TOTAL)) throw new IOException("No complete sustained sample");
        return new Result(latency, total, rate(total, elapsed), elapsed, total >= MAX_TOTAL && elapsed < DURATION);
    }
    static double rate(long bytes, long nanos) throws IOException {
        if (bytes < 1 || nanos < 1) throw new IOException("No sample");
        // Bytes × 8 ÷ microseconds gives Mbps. For example, 25,000,000 bytes in 2,000,000,000 ns
        // gives 100.
        double m = bytes * 8000.0 / nanos;
        if (!Double.isFinite(m) || m <= 0) throw new IOException("Invalid sample");
        return m;
    }
}
