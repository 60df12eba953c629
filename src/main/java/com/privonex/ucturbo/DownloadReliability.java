/*
 * Holds helpers for retrying and verifying downloads, plus one shared map of per-origin wait
 * deadlines. retryAfter() turns a Retry-After value into a delay, defer() records it under the
 * scheme, host and port from host(), and remaining() reports how long that origin must still wait.
 * backoff() combines such a hint with an exponential delay. The hash helpers stream a file through
 * SHA-256 with an abort check, and verifyExpected() compares the result with an expected hex
 * digest. Smaller helpers parse HH:mm times, test time windows, subtract relief from a byte charge
 * and pick advice text from an error message.
 */
package com.privonex.ucturbo;

import java.util.TimeZone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class DownloadReliability {
    /**
     * retryAfter() reports any delay over a day as DAY + 1, which defer() then caps to DAY.
     */
    final static long DAY = 86_400_000L;
    /**
     * Accessed only through the synchronized defer() and remaining(); keys come from host(), and
     * values are absolute wall-clock deadlines.
     */
    final static Map<String, Long> HOST_WAIT = new HashMap<>();

    /**
     * Accepts delta-seconds or an HTTP date. For example, "120" gives 120000, "90000" gives DAY +
     * 1, a date ten seconds ahead gives 10000 and a past date gives 0. Null or unparsable values
     * give 0.
     */
    static long retryAfter(String value, long now) {
        if (value == null) return 0;
        value = value.trim();
        try {
            if (value.matches("[0-9]+")) {
                long seconds = Long.parseLong(value);
                return seconds <= 86_400 ? seconds * 1000 : DAY + 1;
            }
        } catch (NumberFormatException e) {
            return DAY + 1;
        }
        // Tried in order and parsed strictly in GMT; setting the zone matters for the last form,
        // which carries none.
        String[] formats = {"EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"};
        for (String format : formats) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setLenient(false);
                parser.setTimeZone(TimeZone.getTimeZone("GMT"));
                ParsePosition position = new ParsePosition(0);
                Date date = parser.parse(value, position);
                // The parse must consume the whole value, so trailing text rejects a format
                // instead of being ignored.
                if (date != null && position.getIndex() == value.length())
                    return Math.max(0, Math.min(DAY + 1, date.getTime() - now));
            } catch (RuntimeException ignored) {}
        }
        return 0;
    }

    /**
     * Lowercases the host and fills in the default port, so an http URL with an uppercase host and
     * no port shares a key with its lowercase form plus :80. Every unparsable URL maps to one
     * shared key.
     */
    static String host(String url) {
        try {
            URL parsed = new URL(url);
            return parsed.getProtocol() + "://"
                + parsed.getHost().toLowerCase(Locale.ROOT) + ":"
                + (parsed.getPort() < 0 ? parsed.getDefaultPort() : parsed.getPort());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Extends a deadline and never shortens it; non-positive waits are ignored and waits over a
     * day are capped at one day. Above 128 entries, expired ones are pruned first; at 256 or more,
     * only origins already present are updated, which keeps the map bounded.
     */
    static synchronized void defer(String url, long milliseconds) {
        if (milliseconds <= 0) return;
        long now = System.currentTimeMillis();
        long until = now + Math.min(DAY, milliseconds);
        String key = host(url);
        if (HOST_WAIT.size() > 128)
            HOST_WAIT.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (HOST_WAIT.size() < 256 || HOST_WAIT.containsKey(key))
            HOST_WAIT.put(key, Math.max(HOST_WAIT.getOrDefault(key, 0L), until));
    }

    static synchronized long remaining(String url) {
        // Zero for an unknown origin or once its deadline has passed.
        long until = HOST_WAIT.getOrDefault(host(url), 0L);
        return Math.max(0, until - System.currentTimeMillis());
    }

    /**
     * Attempt is clamped to 0..6 and the base doubles from 1 s; attempt 6 would give 64 s and is
     * capped at 60 s. Jitter is clamped to 0..1000 ms, and the server hint sets the minimum.
     * Attempt 3 with jitter 250 and no hint gives 8250.
     */
    static long backoff(int attempt, long serverHintMillis, int jitterMillis) {
        int safe = Math.max(0, Math.min(attempt, 6));
        long base = Math.min(60_000, 1_000L << safe);
        long jitter = Math.max(0, Math.min(1_000, jitterMillis));
        return Math.max(serverHintMillis, base + jitter);
    }

    static boolean sha256(String value) {
        return value != null && value.matches("[0-9a-fA-F]{64}");
    }

    static int minute(String value) {
        // Returns minutes since midnight, e.g. "07:30" gives 450. Hours 24 to 29 pass the pattern
        // but return -1, as do null and malformed values.
        if (value == null || !value.matches("[0-2][0-9]:[0-5][0-9]")) return -1;
        int hour = Integer.parseInt(value.substring(0, 2));
        return hour > 23 ? -1 : hour * 60 + Integer.parseInt(value.substring(3));
    }

    static int charge(int bytes, long relief) {
        // Relief is clamped to bytes first, so the result fits an int and never goes below zero.
        // For 1000 bytes, relief 300 gives 700 and relief 5000 gives 0.
        return (int) Math.max(0, bytes - Math.min((long) bytes, relief));
    }

    static void verifyExpected(File file, String expected, BooleanSupplier abort)
            throws Exception {
        // A malformed expected digest is rejected before the file is read. The comparison uses
        // lowercase ASCII hex because hash() emits lowercase.
        if (!sha256(expected))
            throw new IOException("Invalid expected SHA-256; not published");
        String actual = hash(file, abort);
        if (!MessageDigest.isEqual(
                actual.getBytes("US-ASCII"),
                expected.toLowerCase(Locale.ROOT).getBytes("US-ASCII")))
            throw new IOException("SHA-256 mismatch. Not published; working bytes kept");
    }

    static String hash(File file) throws Exception {
        return hash(file, () -> false);
    }

    static String hash(File file, BooleanSupplier abort) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Checked after each 64 KiB read and before the update, so a stop throws rather
                // than returning a digest of part of the file.
                if (abort.getAsBoolean())
                    throw new IOException("Hash check stopped; bytes kept");
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters in all.
        for (byte value : digest.digest())
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        return result.toString();
    }

    static boolean inWindow(int minute, int start, int end) {
        // The window is half-open in minutes, and start above end wraps past midnight. With 1320
        // to 360 (22:00 to 06:00), 1400 and 100 are inside and 720 is not.
        if (start == end) return true;
        return start < end ? minute >= start && minute < end
                           : minute >= start || minute < end;
    }

    static String advice(String error, boolean hasPartial) {
        // A partial file outranks any error text. Otherwise the first matching keyword wins, so an
        // error containing both "hash" and "403" gets the hash advice.
        if (hasPartial)
            return "Saved bytes kept. Recheck source identity or choose Start fresh (keeps partial).";
        String value = error == null ? "" : error.toLowerCase(Locale.ROOT);
        if (value.contains("hash") || value.contains("sha-256"))
            return "Do not open or install. Compare the publisher SHA-256 and retry a fresh trusted source; bytes kept.";
        if (value.contains("403") || value.contains("401") || value.contains("expired"))
            return "Reopen the original page and get a permitted fresh link. No authentication or access bypass.";
        if (value.contains("404") || value.contains("410"))
            return "Check the source page for a moved or removed file.";
        if (value.contains("429") || value.contains("503"))
            return "Wait for the server cooldown; adding connections can make throttling worse.";
        if (value.contains("storage") || value.contains("space"))
            return "Free storage or change the supported destination. Partial bytes stay unless you confirm removal.";
        if (value.contains("permission"))
            return "Restore Android storage permission, then retry. Do not clear app data.";
        return "Check the connection and selected network/charging/battery rules, then retry. Resume needs the same strong file identity.";
    }
}
