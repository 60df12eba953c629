/*
 * Stores a JSON tab-state string on disk in a framed format (an ASCII header line with a magic
 * tag, the body length and a hex CRC32, then the UTF-8 body) and accepts it back only when every
 * header field checks out. TabStore keeps the newest JSON in memory under a generation counter.
 * save debounces writes onto one daemon thread, while saveNow writes on the caller's thread, and
 * both go through writeGen, which writes the primary file and then the backup under one I/O lock.
 * A written counter records the highest generation on disk, so stale or repeated writes are
 * skipped. Reads prefer the in-memory copy, then the primary file, then the backup.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * File-backed tab state store. Each file holds a header with the payload
 * length and CRC32, and is written through a temporary file that is synced
 * and then renamed over the target. The primary file and its backup are
 * written one after the other.
 */
final class Fix440f {
    static final boolean TAB_STATE_SAFE_STORE = true;
    static final boolean TAB_STATE_SLIM_FALLBACK = false;

    static final String NIGHT_SUB = "Dark pages automatically from %1$s to %2$s";
    static final boolean AUTO_NIGHT_REAL_HOURS = true;
    static final boolean LIBRARY_LAST_TAB = true;
    static final boolean INDEX_SINGLE_DELETE = true;

    static final String TAB_PREFS = "tabstore440";
    static final String TAB_FILE = "tab-state-440.json";
    static final String TAB_MARK = "tab-state-440.ok";
    static final String MAGIC = "RABEXTABS1";
    /**
     * Delay between the first save of a burst and its disk write; saves inside that window only
     * update the in-memory copy.
     */
    static final long TAB_DEBOUNCE_MS = 500L;

    /** Test hooks that simulate a crash part-way through a write. */
    static volatile int testCrashSkip;
    /**
     * When set, a simulated crash halts the whole process right after syncing the partial bytes,
     * instead of throwing.
     */
    static volatile boolean testHalt;

    /**
     * Byte offset at which writeAtomic stops writing and fails; -1 turns the simulated crash off.
     * While testCrashSkip is above zero the crash is suppressed, and each completed writeAtomic
     * call lowers the skip count by one.
     */
    static volatile long testCrashAfter = -1L;

    private Fix440f() { }

    /**
     * Formats the two times into the caller's template. A null template uses NIGHT_SUB, and so
     * does a template that makes String.format throw, such as one that asks for a third argument.
     */
    static String nightSub(String template, String a, String b) {
        try {
            return String.format(Locale.ROOT,
                    template == null ? NIGHT_SUB : template, a, b);
        } catch (RuntimeException e) {
            return String.format(Locale.ROOT, NIGHT_SUB, a, b);
        }
    }

    /**
     * Audio starts only when the tab asked for it and is still live.
     */
    static boolean libraryStartAudio(boolean tabRequested, boolean live) {
        return tabRequested && live;
    }

    /**
     * Maps a list key to its index kind: "history" stays "history", "bookmarks" becomes the
     * singular "bookmark", and any other key, including null, yields null.
     */
    static String indexKind(String key) {
        if ("history".equals(key)) return "history";
        if ("bookmarks".equals(key)) return "bookmark";
        return null;
    }

    /**
     * True only for a known list and a non-empty URL when no still-present row
     * has the same URL.
     */
    static boolean indexDropAllowed(String key, String url, Iterable<String> current) {
        if (indexKind(key) == null || url == null || url.isEmpty()) return false;
        if (current != null) {
            // Matching is exact string equality, so URLs that differ only by a trailing slash
            // count as different; a null entry never matches.
            for (String u : current) if (url.equals(u)) return false;
        }
        return true;
    }

    /**
     * A null argument is stored as an empty JSON array. The length is counted in UTF-8 bytes
     * rather than characters, so "é" adds 2 to it, and the CRC is written as lowercase hex without
     * leading zeros.
     */
    static byte[] encode(String json) {
        byte[] body = (json == null ? "[]" : json).getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(body, 0, body.length);
        byte[] header = (MAGIC + " " + body.length + " "
                + Long.toHexString(crc.getValue()) + "\n")
                .getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[header.length + body.length];
        System.arraycopy(header, 0, out, 0, header.length);
        System.arraycopy(body, 0, out, header.length, body.length);
        return out;
    }

    /** Returns null for absent, corrupt, truncated, checksum-failed, or foreign data. */
    static String decode(byte[] data) {
        if (data == null || data.length == 0) return null;
        int newline = -1;
        // The header must end within the first 64 bytes. The 10-character magic, two spaces, at
        // most 10 length digits and at most 8 hex digits fit well inside that.
        for (int i = 0; i < data.length && i < 64; i++) {
            if (data[i] == '\n') { newline = i; break; }
        }
        if (newline < 0) return null;
        String header = new String(data, 0, newline, StandardCharsets.US_ASCII);
        String[] parts = header.split(" ");
        // Exactly three space-separated fields are required, and the first must be the exact
        // magic; any other tag is rejected.
        if (parts.length != 3 || !MAGIC.equals(parts[0])) return null;
        int len;
        long checksum;
        try {
            len = Integer.parseInt(parts[1]);
            checksum = Long.parseLong(parts[2], 16);
        } catch (RuntimeException e) {
            return null;
        }
        // The body must have exactly the declared length, so a truncated write and trailing bytes
        // both fail. Example: a newline at index 30 with len 2 requires a 33-byte array.
        if (len < 0 || data.length - newline - 1 != len) return null;
        CRC32 crc = new CRC32();
        crc.update(data, newline + 1, len);
        // CRC32 values lie in 0..2^32-1, so a negative or oversized parsed checksum can never
        // match.
        if (crc.getValue() != checksum) return null;
        return new String(data, newline + 1, len, StandardCharsets.UTF_8);
    }

    static String readFile(File f) {
        if (f == null || !f.isFile()) return null;
        long length = f.length();
        // Files that are empty or larger than 64 MiB are treated as absent and are not read.
        if (length <= 0L || length > (64L << 20)) return null;
        try (InputStream in = new FileInputStream(f)) {
            // The length is capped at 64 MiB above, so the int cast cannot overflow. The loop
            // still reads to end of stream in case the file grew in the meantime.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) length);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return decode(out.toByteArray());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Writes the encoded bytes to a sibling ".tmp" file in 16 KiB chunks and syncs it to the
     * device. Only then is it renamed over the target, so the target is replaced only by a fully
     * synced file.
     */
    static void writeAtomic(File f, String json) throws IOException {
        byte[] bytes = encode(json);
        File tmp = new File(f.getPath() + ".tmp");
        File parent = f.getParentFile();
        // mkdirs can return false when another thread created the folder first, so the directory
        // is checked once more before giving up.
        if (parent != null && !parent.isDirectory()
                && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("no folder");
        }
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            int done = 0;
            while (done < bytes.length) {
                int n = Math.min(16384, bytes.length - done);
                long crash = testCrashSkip > 0 ? -1L : testCrashAfter;
                // When the next chunk would pass the crash offset, only the bytes before it are
                // written and synced. Example: with an offset of 100 and done 0, 100 bytes reach
                // the temp file and the target is never renamed.
                if (crash >= 0 && done + n > crash) {
                    out.write(bytes, done, (int) Math.max(0L, crash - done));
                    out.flush();
                    out.getFD().sync();
                    if (testHalt) Runtime.getRuntime().halt(137);
                    throw new IOException("simulated crash mid-write");
                }
                out.write(bytes, done, n);
                done += n;
            }
            out.flush();
            out.getFD().sync();
        }
        // A successful write uses up one skip. With testCrashSkip at 1, the primary file of a pair
        // is written normally and the crash hits the backup.
        if (testCrashSkip > 0) testCrashSkip--;
        // renameTo reports failure by returning false, not by throwing, so it is turned into an
        // IOException here.
        if (!tmp.renameTo(f)) throw new IOException("rename failed");
    }

    private static TabStore shared;

    /**
     * Creates the process-wide store lazily; later calls return the same instance even when they
     * pass another directory.
     */
    static synchronized TabStore shared(File dir) {
        if (shared == null) shared = new TabStore(dir);
        return shared;
    }

    /**
     * Returns null until shared(File) has run, so callers can flush without creating a store.
     */
    static synchronized TabStore sharedOrNull() { return shared; }

    /**
     * gen counts every save, saveNow and migrate-independent update, written is the highest gen
     * known to be on disk, and latest is the JSON for gen. Those fields and scheduled are guarded
     * by the store's monitor, and io serializes file writes. The io lock is always taken before
     * this, never the other way round.
     */
    static final class TabStore {
        /**
         * Called from flushPending when a debounced write fails; any exception it throws is
         * swallowed.
         */
        interface Failed { void failed(); }

        final File base;
        final File bak;
        final File mark;
        private final Object io = new Object();
        private ScheduledExecutorService executor;
        /**
         * True while a debounced flushPending is queued, so later saves only replace latest.
         */
        private boolean scheduled;
        private long gen;
        private long written;
        private String latest;

        /**
         * writes counts completed primary-and-backup pairs, and lastWriter names the thread that
         * made the latest one; both change only under the io lock.
         */
        volatile int writes;
        volatile String lastWriter;
        volatile Failed onFail;

        /**
         * Only names the primary file, its ".bak" copy and the marker inside dir; nothing is
         * created until a write.
         */
        TabStore(File dir) {
            base = new File(dir, TAB_FILE);
            bak = new File(dir, TAB_FILE + ".bak");
            mark = new File(dir, TAB_MARK);
        }

        /**
         * The marker is written last by migrate, only after both data files read back correctly.
         */
        boolean migrated() { return mark.isFile(); }

        synchronized String latest() { return latest; }

        /**
         * Returns the in-memory state once anything was saved, so a queued debounced write is
         * already visible. Otherwise it reads the primary file, then the backup when the primary
         * is missing or fails its checks; the disk reads run outside the lock.
         */
        String read() {
            synchronized (this) { if (latest != null) return latest; }
            String json = readFile(base);
            if (json == null) json = readFile(bak);
            return json;
        }

        /**
         * Writes both files and then the marker, reading each back to verify
         * it before the store is considered migrated.
         */
        boolean migrate(String json) {
            // Turns null into an empty JSON array so the read-back comparisons below have a
            // non-null value.
            if (json == null) json = "[]";
            long g0;
            synchronized (io) {
                // Snapshots the generation before writing, so saves made during the writes can be
                // told apart afterwards.
                synchronized (this) { g0 = gen; }
                try {
                    writeAtomic(base, json);
                    writeAtomic(bak, json);
                    // Both files must decode to exactly the written JSON before the marker is
                    // written; a mismatch leaves no marker and migrated() stays false.
                    if (!json.equals(readFile(base)) || !json.equals(readFile(bak)))
                        return false;
                    writeAtomic(mark, "ok");
                    if (!"ok".equals(readFile(mark))) return false;
                } catch (IOException e) {
                    return false;
                } catch (RuntimeException e) { return false; }
            }
            synchronized (this) {
                // A save made while the files were written is newer and stays in memory.
                if (gen == g0) latest = json;
                // Everything up to the generation seen before writing counts as persisted, so a
                // pending debounced write of older state becomes a no-op.
                if (g0 > written) written = g0;
            }
            return true;
        }

        /**
         * The first save of a burst schedules flushPending TAB_DEBOUNCE_MS later, and later saves
         * only replace latest and bump gen. So three saves within 500 ms give one disk write of
         * the third. If scheduling throws, the write runs at once on the caller's thread.
         */
        void save(String json) {
            synchronized (this) {
                latest = json;
                gen++;
                if (scheduled) return;
                scheduled = true;
            }
            try {
                exec().schedule(this::flushPending, TAB_DEBOUNCE_MS,
                        TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) { flushPending(); }
        }

        /** Runs a pending debounced write now on the writer thread. */
        void flush() {
            // Returns when nothing is queued or all is on disk. Otherwise it queues an immediate
            // write ahead of the delayed task, which later finds nothing newer and returns.
            synchronized (this) { if (!scheduled || written >= gen) return; }
            try {
                exec().execute(this::flushPending);
            } catch (RuntimeException e) { flushPending(); }
        }

        /**
         * Writes on the caller's thread with a fresh generation. It also returns true when a
         * concurrent write already stored this generation or a newer one.
         */
        boolean saveNow(String json) {
            long g;
            synchronized (this) {
                latest = json;
                g = ++gen;
            }
            return writeGen(g, json);
        }

        /**
         * Repeatedly submits an empty task to the writer thread and waits for it, which lets
         * earlier immediate tasks finish, then checks whether a debounced write is still queued,
         * sleeping 20 ms between rounds. It returns true only when nothing is queued and the
         * newest generation is on disk; a timeout, interruption or executor error gives false.
         */
        boolean drain(long ms) {
            long deadline = System.currentTimeMillis() + ms;
            while (true) {
                try {
                    exec().submit(() -> {}).get(
                            Math.max(1L, deadline - System.currentTimeMillis()),
                            TimeUnit.MILLISECONDS);
                } catch (Exception e) { return false; }
                synchronized (this) {
                    if (!scheduled) return written >= gen;
                }
                if (System.currentTimeMillis() > deadline) return false;
                try { Thread.sleep(20L); } catch (InterruptedException e) { return false; }
            }
        }

        void flushPending() {
            String json;
            long g;
            synchronized (this) {
                // scheduled is cleared before latest is read, so a save that arrives during the
                // write schedules a new task rather than being lost.
                scheduled = false;
                json = latest;
                g = gen;
                // This is a no-op when there is no state or the generation is already on disk, for
                // example after saveNow or migrate stored it.
                if (json == null || written >= g) return;
            }
            if (!writeGen(g, json)) {
                Failed failed = onFail;
                if (failed != null) try { failed.failed(); }
                    catch (RuntimeException ignored) { }
            }
        }

        /**
         * Skips the write when g is already covered. written advances only after both the primary
         * file and the backup succeed, so a failed write is never counted as persisted.
         */
        private boolean writeGen(long g, String json) {
            synchronized (io) {
                synchronized (this) { if (g <= written) return true; }
                try {
                    writeAtomic(base, json);
                    writeAtomic(bak, json);
                    writes++;
                    lastWriter = Thread.currentThread().getName();
                } catch (IOException e) {
                    return false;
                } catch (RuntimeException e) { return false; }
                synchronized (this) { if (g > written) written = g; }
                return true;
            }
        }

        /**
         * Creates the single writer thread on first use. It is a daemon, so it does not keep the
         * process alive, and delayed writes stay set to run even if the executor is shut down.
         */
        private synchronized ScheduledExecutorService exec() {
            if (executor == null) {
                ScheduledThreadPoolExecutor ex =
                        new ScheduledThreadPoolExecutor(1, runnable -> {
                            Thread t = new Thread(runnable, "rabex-tabstore");
                            t.setDaemon(true);
                            return t;
                        });
                ex.setExecuteExistingDelayedTasksAfterShutdownPolicy(true);
                executor = ex;
            }
            return executor;
        }
    }
}
