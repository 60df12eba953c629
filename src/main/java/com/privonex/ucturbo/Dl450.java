/*
 * Collects helpers for the download engine: row ids, filename clipping and extension handling,
 * free-space checks, sealing into encrypted private files, plaintext streams, and cleanup of MP3
 * conversion sources. It also handles resume validators, kill recovery, WorkManager scheduling and
 * a cached playable-prefix check. Static state is shared across calls. syncWhen compares its
 * wanted jobs with the last armed flags and only enqueues or cancels on a change. PREFIX and its
 * single-thread pool hold background prefix answers. idFloor keeps ids increasing. resumeWorkers
 * picks the work policy returned by waitPolicy.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.net.URLDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class Dl450 {
    // Unique WorkManager job names and the last armed state for each.
    static final String W_CHARGE = "rabex450_dl_charge";
    static final String W_AT = "rabex450_dl_at";
    static final String W_REVIVE = "rabex450_dl_revive";
    static volatile boolean chargeArmed;
    /**
     * -1 matches nextStart's "none", so a first sync with nothing scheduled neither enqueues nor
     * cancels W_AT.
     */
    static volatile long atArmed = -1L;
    /**
     * Starts at 0, so the first sync with a running row always enqueues the revive job.
     */
    static volatile long reviveAt;

    // Per item id: {done MiB bucket, playable (1/0), check pending (1/0)}.
    static final ConcurrentHashMap<Long, long[]> PREFIX = new ConcurrentHashMap<>();
    /**
     * Prefix checks run one at a time, and the daemon thread does not keep the process alive.
     */
    static final ExecutorService PREFIX_POOL = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dl450-prefix");
        thread.setDaemon(true);
        return thread;
    });

    // Last id handed out, so ids keep increasing.
    private static long idFloor;

    private Dl450() {
    }

    /**
     * Ids start from now*100, which leaves room for many per millisecond, and never drop below
     * idFloor+1. For example, with now=1000 and idFloor=100050 the candidate is 100051. If a row
     * already holds 100051, the id becomes 100052. Synchronized because idFloor is shared.
     */
    static synchronized long nextId(List<DlCore.Item> rows, long now) {
        long id = Math.max(now * 100L, idFloor + 1L);
        boolean seen = true;
        // The scan restarts after every bump, because the new id may collide with a row checked
        // earlier.
        while (seen) {
            seen = false;
            if (rows != null) {
                for (DlCore.Item item : rows) {
                    if (item != null && item.id == id) {
                        id++;
                        seen = true;
                        break;
                    }
                }
            }
        }
        idFloor = id;
        return id;
    }

    /** Byte size for a Java string under UTF-8. */
    static int utf8(String s) {
        return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Clip a filename to 110 UTF-16 units and the given UTF-8 byte budget,
     * keeping a short extension. Cuts fall only between code points.
     */
    static String clip(String name, int max) {
        if (name == null) {
            return null;
        }
        int total = utf8(name);
        if (name.length() <= 110 && total <= max) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        // An extension is only taken when the last dot is not at index 0 and the dot plus suffix
        // is at most 8 chars. "movie.mkv" keeps ".mkv", while ".bashrc" keeps none.
        String ext = dot > 0 && name.length() - dot <= 8 ? name.substring(dot) : "";
        String base = ext.isEmpty() ? name : name.substring(0, dot);
        // The stem always gets at least 16 bytes, even when the extension uses most of the byte
        // budget.
        int limitBytes = Math.max(16, max - utf8(ext));
        StringBuilder out = new StringBuilder();
        int bytes = 0;
        int chars = 0;
        for (int i = 0; i < base.length();) {
            int cp = base.codePointAt(i);
            int width = Character.charCount(cp);
            // UTF-8 width comes from the code point: 'é' is 2 bytes, '€' is 3, and a supplementary
            // emoji is 4 bytes in 2 UTF-16 units.
            int cpBytes = cp < 0x80 ? 1
                    : (cp < 0x800 ? 2 : (cp < 0x10000 ? 3 : 4));
            // Stops at the first code point that would pass either limit. Since whole code points
            // are appended, a surrogate pair is never split.
            if (bytes + cpBytes > limitBytes || chars + width > 110) {
                break;
            }
            out.appendCodePoint(cp);
            bytes += cpBytes;
            chars += width;
            i += width;
        }
        // Trimming can empty a stem that is all spaces, which then becomes "download".
        String head = out.toString().trim();
        if (head.isEmpty()) {
            head = "download";
        }
        // The 110-unit limit applies to the stem only. For a 300-char ASCII stem plus ".pdf" with
        // max 180, limitBytes is 176, so the 110-char limit ends the loop first, giving 110 chars
        // + ".pdf".
        return head + ext;
    }

    /** Decode a %-encoded file name; a literal '+' is kept. */
    static String decodeName(String value) {
        // Decodes only when at least one %XX escape is present. Other values, including ones with
        // '+' or a stray '%', come back unchanged.
        if (value == null || !value.matches("(?s).*%[0-9A-Fa-f]{2}.*")) {
            return value;
        }
        try {
            // URLDecoder would turn '+' into a space, so it is escaped first: "a+b%20c" becomes
            // "a+b c". A malformed escape throws, and the input is returned.
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Throwable ignored) {
            return value;
        }
    }

    /** Extension of 1-8 alphanumerics with at least one letter, else empty. */
    static String extOf(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // A leading dot (hidden file) or a trailing dot yields no extension.
        if (dot <= 0 || dot == name.length() - 1) {
            return "";
        }
        // For example, "file.tar.gz" gives "gz" and "v1.33" gives "".
        String ext = name.substring(dot + 1);
        // Extensions may begin with a digit (7z, mp3), but a letter is
        // required so numeric tails such as .33 are not taken as one.
        return ext.matches("[A-Za-z0-9]{1,8}") && ext.matches(".*[A-Za-z].*")
                ? ext : "";
    }

    /** Append the extension of ext only when current has none. */
    static String keepExt(String current, String ext) {
        if (current == null || current.isEmpty()) {
            return current;
        }
        if (!extOf(current).isEmpty()) {
            return current;
        }
        // The ext argument goes through extOf too, so it needs a dot. keepExt("report", "x.pdf")
        // gives "report.pdf", but keepExt("report", "pdf") gives "report".
        ext = extOf(ext);
        return ext.isEmpty() ? current : current + "." + ext;
    }

    /** Inner extensions that containerKeeps never keeps in front of an archive type. */
    static final Set<String> NOT_CONTAINER = new HashSet<>(Arrays.asList(
            "pdf", "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif",
            "avif", "svg", "ico", "tif", "tiff",
            "mp4", "m4v", "mkv", "webm", "mov", "avi", "3gp", "flv", "wmv", "ts",
            "mp3", "m4a", "aac", "wav", "flac", "ogg", "oga", "opus", "wma",
            "txt", "csv", "rtf", "html", "htm", "xml", "json", "js", "css",
            "doc", "xls", "ppt",
            "exe", "msi", "iso", "dmg", "bin", "dat", "download"));

    /**
     * name is one candidate inner extension, tested whole after lowercasing. It is kept only in
     * front of zip, rar, 7z, gz or tar and only when it is absent from NOT_CONTAINER. ("tar",
     * "gz") gives true; ("pdf", "zip") and ("tar", "pdf") give false.
     */
    static boolean containerKeeps(String name, String type) {
        if (name == null || name.isEmpty() || type == null) {
            return false;
        }
        if (!(type.equals("zip") || type.equals("rar") || type.equals("7z")
                || type.equals("gz") || type.equals("tar"))) {
            return false;
        }
        String ext = name.toLowerCase(Locale.ROOT);
        return ext.matches("[a-z0-9]{1,8}") && !NOT_CONTAINER.contains(ext);
    }

    /**
     * Bytes that must be free before a transfer starts: the remaining length
     * plus an 8 MiB floor, and the total once more for a growable file of
     * known length.
     */
    static long startNeed(long total, long done, boolean growable) {
        // Example: total 100 MiB, done 40 MiB and growable give 60 + 8 + 100 = 168 MiB. An unknown
        // total of 0 or less gives just the 8 MiB floor.
        long remaining = Math.max(0L, total - done);
        long need = remaining + (8L << 20);
        return growable && total > 0 ? need + total : need;
    }

    /** Non-private saves on Android 10+ are copied at save time. */
    static boolean copyAtSave(DlCore.Item item) {
        return item != null && !item.priv
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    static void publishSpace(DlEngine engine, File destination) throws IOException {
        // An empty or missing destination skips the check. Otherwise the app files directory needs
        // the file's length plus 4 MiB free.
        long bytes = destination == null ? 0L : destination.length();
        if (bytes <= 0L) {
            return;
        }
        if (engine.freeSpace(engine.ctx.getFilesDir()) < (4L << 20) + bytes) {
            throw new IOException("ENOSPC no space left to save this file");
        }
    }

    /**
     * Encrypt source into dir as a private file and verify its length and
     * digest. Returns null on any failure; source itself is left in place.
     */
    static File sealPrivate(Context context, File source, File dir, String name) {
        try {
            if (context == null || source == null || !source.isFile() || dir == null) {
                return null;
            }
            long size = source.length();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            long free = dir.getUsableSpace();
            if (free < size + (16L << 20)) { // 16 MiB headroom
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // writeNew fills this one-element counter and updates the digest as it writes, so both
            // describe exactly the bytes that were encrypted.
            long[] written = new long[1];
            File out;
            try (InputStream in = new FileInputStream(source)) {
                out = PrivateFileCipher.writeNew(context, in, dir,
                        clip(name == null ? "download" : name, 240 - 60),
                        Long.MAX_VALUE, new LocalFileGuard.ImportControl(), digest, written);
            }
            try {
                // The byte count must equal the source length, and the output is then passed to
                // verify with the digest. Any failure deletes the new file, so no unchecked copy
                // is left behind.
                if (written[0] != size) {
                    throw new IOException("Encrypted size mismatch");
                }
                PrivateFileCipher.verify(context, out, size, digest.digest());
                return out;
            } catch (Exception e) {
                //noinspection ResultOfMethodCallIgnored
                out.delete();
                return null;
            }
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Open a file as plaintext. Ordinary files are returned directly. Private
     * files are decrypted into a pipe by a daemon thread; a decrypt failure is
     * handed to the returned stream.
     */
    static InputStream plainIn(Context context, String path) throws IOException {
        File source = new File(path);
        if (!PrivateFileCipher.isEncFile(source)) {
            return new FileInputStream(source);
        }
        // 64 KiB pipe buffer between the decrypt thread and the reader.
        PipedInputStream reader = new PipedInputStream(64 * 1024);
        PipedOutputStream writer = new PipedOutputStream(reader);
        // A one-element array carries a decrypt failure from the thread to the stream returned by
        // Dl451.failing.
        IOException[] producerError = new IOException[1];
        Thread decryptor = new Thread(() -> {
            try {
                PrivateFileCipher.decryptTo(
                        context, source, writer, null);
            } catch (Throwable error) {
                producerError[0] = new IOException("Couldn't read the private file", error);
            } finally {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }, "dl450-plain");
        // A daemon thread, so an unfinished decrypt does not keep the process alive.
        decryptor.setDaemon(true);
        decryptor.start();
        return Dl451.failing(reader, producerError);
    }
    /** Delete the MP3 conversion source files once the committed MP3 state is saved. */
    static void dropMp3Source(DlEngine engine, DlCore.Item item) {
        try {
            // The checks, the item edits and the save happen under the engine lock, so other
            // engine code holding that lock cannot see a half-updated row.
            synchronized (engine) {
                // Acts only on a finished (status 3), idle row whose committed publication is the
                // MP3 and whose conversion source is still marked ready.
                if (item == null || item.running || item.status != 3
                        || !"mp3-committed".equals(item.publication)
                        || !item.conversionSourceReady) {
                    return;
                }
                File dir = new File(engine.ctx.getFilesDir(), "dl").getCanonicalFile();
                File source = new File(item.tmp);
                // Only a non-linked file directly inside the dl directory.
                if (!source.getAbsoluteFile().equals(source.getCanonicalFile())
                        || !dir.equals(source.getCanonicalFile().getParentFile())) return;
                File[] entries = dir.listFiles();
                if (entries == null) return;
                String sourceName = source.getName();
                String oldNote = item.note;
                // The new state is saved before anything is deleted. If the save fails, the flag
                // and note are restored and no file is touched, so the stored state never marks a
                // deleted source as ready.
                item.conversionSourceReady = false;
                item.note = "MP3 saved.";
                if (!engine.save()) { item.conversionSourceReady = true; item.note = oldNote; return; }
                // Delete the source and its "source.*" siblings.
                for (File entry : entries) {
                    String candidate = entry.getName();
                    // Matches the source and its suffixed siblings, such as "abc.tmp" and
                    // "abc.tmp.part".
                    if (!candidate.equals(sourceName)
                            && !candidate.startsWith(sourceName + ".")) continue;
                    deleteTree(entry, dir);
                }
            }
            // Reached only after the delete path. The early returns inside the lock leave the
            // method without notifying.
            engine.changed(item);
        } catch (Throwable ignored) {
        }
    }

    static void deleteTree(File target, File owner) {
        try {
            // Skips symlinked targets and anything not strictly below owner's path. Children are
            // removed first, so the directory delete can succeed.
            if (!target.getAbsoluteFile().equals(target.getCanonicalFile())
                    || !target.getCanonicalPath().startsWith(owner.getPath() + File.separator)) return;
            if (target.isDirectory()) {
                File[] children = target.listFiles();
                if (children != null) for (File child : children) deleteTree(child, owner);
            }
            target.delete();
        } catch (IOException ignored) {
        }
    }

    /** Insert " (index)" before a short extension. */
    static String numbered(String name, int index) {
        // "song.mp3" with 2 gives "song (2).mp3", "a.tar.gz" gives "a.tar (2).gz", and a name
        // without a dot just gets " (2)" appended.
        if (name == null) name = "download";
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 && name.length() - dot <= 8 ? name.substring(dot) : "";
        String stem = ext.isEmpty() ? name : name.substring(0, dot);
        return stem + " (" + index + ")" + ext;
    }

    /** A strictly parsed HTTP-date validator for a ranged transfer of known length, else empty. */
    static String dateValidator(String value, long length, boolean ranged) {
        // Only a ranged transfer of known length keeps a date validator. Any other case stores
        // nothing.
        if (!ranged || length <= 0L || value == null) return "";
        String trimmed = value.trim();
        // Reject empty, oversized or CR/LF values.
        if (trimmed.isEmpty() || trimmed.length() > 64
                || trimmed.indexOf('\r') >= 0 || trimmed.indexOf('\n') >= 0) {
            return "";
        }
        try {
            // Non-lenient parsing in a US locale rejects out-of-range fields or names. The trimmed
            // input, not a reformatted date, is returned.
            SimpleDateFormat format = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setLenient(false);
            return format.parse(trimmed) == null ? "" : trimmed;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * An empty stored validator always matches. One starting with a quote is an ETag and must
     * equal etag exactly. Anything else is compared with the trimmed Last-Modified, where null
     * counts as "".
     */
    static boolean sameValidator(String stored, String etag, String lastModified) {
        if (stored == null || stored.isEmpty()) return true;
        return stored.startsWith("\"")
                ? stored.equals(etag)
                : stored.equals(lastModified == null ? "" : lastModified.trim());
    }

    /** Enter the foreground with a minimal notification, then leave it again. */
    static void fgFallback(android.app.Service service) {
        try {
            android.app.Notification notification;
            // From Android O the builder needs a channel, so a low-importance "uct_dl" channel is
            // created when absent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.app.NotificationManager nm =
                        (android.app.NotificationManager) service.getSystemService(
                                android.content.Context.NOTIFICATION_SERVICE);
                if (nm != null
                        && nm.getNotificationChannel("uct_dl") == null) {
                    nm.createNotificationChannel(new android.app.NotificationChannel(
                            "uct_dl", UiText.t("Downloads in progress"),
                            android.app.NotificationManager.IMPORTANCE_LOW));
                }
                notification = new android.app.Notification.Builder(
                        service, "uct_dl")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(UiText.t("Downloads"))
                        .build();
            } else {
                notification = new android.app.Notification.Builder(service)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(UiText.t("Downloads")).build();
            }
            // From Android Q the data-sync foreground type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                service.startForeground(0x1B59,
                        notification,
                        android.content.pm.ServiceInfo
                                .FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                service.startForeground(0x1B59, notification);
            }
        } catch (Throwable ignored) {
        }
        try {
            // Runs even if startForeground failed and removes the notification. Each step swallows
            // its own errors.
            service.stopForeground(true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Whether a row interrupted by a process kill goes back to the queue: only
     * when enabled, not flagged for restart, in status 1 or 5, with no stream
     * plan, original output and no publication.
     */
    static boolean requeueAfterKill(
            boolean enabled, int status, String streamPlan, String desired,
            String publication, boolean restartRequired) {
        if (!enabled || restartRequired || (status != 1 && status != 5)) {
            return false;
        }
        if (streamPlan != null && !streamPlan.isEmpty()) {
            return false;
        }
        if (desired != null && !desired.isEmpty() && !"original".equals(desired)) {
            return false;
        }
        return publication == null || publication.isEmpty();
    }

    /** Status for a row interrupted by a process kill: 0 when requeued, else 2. */
    static int killedStatus(DlCore.Item item, android.content.SharedPreferences prefs) {
        return requeueAfterKill(
                        prefs == null || prefs.getBoolean("dlResumeAfterKill", true),
                        item.status, item.streamPlan, item.desiredOutput,
                        item.publication, item.restartRequired)
                ? 0 : 2;
    }

    static void killNotice(DlEngine engine) {
        try {
            // No notice when engine.resumable reports no held rows.
            int held = engine.resumable();
            if (held <= 0) {
                return;
            }
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) engine.ctx.getSystemService(
                            android.content.Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            // From API 33 posting needs POST_NOTIFICATIONS, so the notice is skipped without it.
            if (Build.VERSION.SDK_INT >= 33
                    && engine.ctx.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return;
            }
            String title = held == 1
                    ? UiText.t("1 download paused when Rabex Browser closed")
                    : UiText.f("%s downloads paused when Rabex Browser closed",
                    String.valueOf(held));
            android.app.Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new android.app.Notification.Builder(engine.ctx, "uct_dl_done")
                    : new android.app.Notification.Builder(engine.ctx);
            // Skip when the channel is missing.
            if (Build.VERSION.SDK_INT >= 26
                    && nm.getNotificationChannel("uct_dl_done") == null) return;
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(title)
                    .setContentText(UiText.t("Tap to open Downloads and resume"))
                    .setAutoCancel(true)
                    .setContentIntent(engine.openApp());
            // A fixed tag and id make a later kill notice replace the earlier one.
            nm.notify("download-killed", 4502, builder.build());
        } catch (Throwable ignored) {
            // Best effort only.
        }
    }

    /** Number of active resume workers. */
    static final java.util.concurrent.atomic.AtomicInteger resumeWorkers
            = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * An unmatched decrement that drops the count to -1 is reset to 0, so waitPolicy never sees a
     * negative count.
     */
    static void resumeActive(boolean active) {
        if (active) {
            resumeWorkers.incrementAndGet();
        } else if (resumeWorkers.decrementAndGet() < 0) {
            resumeWorkers.set(0);
        }
    }

    /** Append while a resume worker is active, otherwise replace. */
    static ExistingWorkPolicy waitPolicy() {
        return resumeWorkers.get() > 0
                ? ExistingWorkPolicy.APPEND_OR_REPLACE
                : ExistingWorkPolicy.REPLACE;
    }

    /** Earliest stamp after now, or -1 when there is none. */
    static long nextStart(long[] stamps, long now) {
        // Example: stamps {500, 2000, 1500} with now 1000 give 1500. An empty array gives -1.
        long best = -1L;
        for (long stamp : stamps) {
            if (stamp > now) {
                best = best < 0L ? stamp : Math.min(best, stamp);
            }
        }
        return best;
    }

    /**
     * Arm or cancel the charging, start-time and revive WorkManager jobs to
     * match the current rows.
     */
    static void syncWhen(Context context, DlEngine engine) {
        try {
            long now = System.currentTimeMillis();
            boolean live = false;
            boolean charging = false;
            // Future start times of waiting rows.
            java.util.ArrayList<Long> future = new java.util.ArrayList<>();
            // A running row marks the queue live. For waiting rows (status 0 or 5), a future
            // startAt goes into the list, while a due row with chargingOnly asks for the charging
            // job.
            for (DlCore.Item item : engine.items) {
                if (item.running) {
                    live = true;
                } else if (item.status == 0
                        || item.status == 5) {
                    if (item.startAt > now) {
                        future.add(item.startAt);
                    } else if (item.chargingOnly) {
                        charging = true;
                    }
                }
            }
            if (charging && engine.charging()) {
                charging = false;     // already met now
            }
            long[] copy = new long[future.size()];
            for (int index = 0; index < copy.length; index++) copy[index] = future.get(index);
            long scheduled = nextStart(copy, now);

            WorkManager manager = WorkManager.getInstance(
                    context.getApplicationContext());
            // Enqueues or cancels only when the wanted state differs from the last armed one, so
            // repeated syncs cost no WorkManager calls. The flags live in memory and reset in a
            // new process.
            if (charging != chargeArmed) {
                if (charging) {
                    manager.enqueueUniqueWork(W_CHARGE, ExistingWorkPolicy.REPLACE,
                            new OneTimeWorkRequest.Builder(DlResume448.class)
                            .setConstraints(new Constraints.Builder()
                                    .setRequiresCharging(true).build())
                            .build());
                } else {
                    manager.cancelUniqueWork(W_CHARGE);
                }
                chargeArmed = charging;
            }
            if (scheduled != atArmed) {
                if (scheduled > 0L) {
                    // REPLACE swaps the old delay for the earliest start, measured from now and
                    // clamped at zero.
                    manager.enqueueUniqueWork(W_AT, ExistingWorkPolicy.REPLACE,
                            new OneTimeWorkRequest.Builder(DlResume448.class)
                            .setInitialDelay(Math.max(0L, scheduled - now),
                                    TimeUnit.MILLISECONDS)
                            .build());
                } else {
                    manager.cancelUniqueWork(W_AT);
                }
                atArmed = scheduled;
            }
            if (live && now - reviveAt > 300_000L) {
                // While a transfer runs, keep a revive job 15 minutes out,
                // re-enqueued at most every 5 minutes.
                manager.enqueueUniqueWork(W_REVIVE, ExistingWorkPolicy.KEEP,
                        new OneTimeWorkRequest.Builder(DlResume448.class)
                                .setInitialDelay(
                                        15L, java.util.concurrent.TimeUnit.MINUTES)
                                .setConstraints(new Constraints.Builder()
                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                        .build())
                                .build());
                reviveAt = now;
            }
        } catch (Throwable ex) {
            try {
                RingLog439.note(context, "dl.when450", ex);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Cached answer whether an item's partial has a playable prefix. A stale
     * entry is rechecked in the background, and the listener is posted when
     * the answer changes.
     */
    static boolean prefixCached(DlEngine engine, DlCore.Item item) {
        if (item == null) {
            return false;
        }
        // Progress bucket in whole MiB: 5,300,000 done bytes gives bucket 5.
        long bucket = item.done.get() >> 20;
        long[] cached = PREFIX.get(item.id);
        // Reuses the cache when the MiB bucket is unchanged or a check is still pending, so at
        // most one check per item is queued.
        if (cached != null && (cached[0] == bucket || cached[2] == 1L)) {
            return cached[1] == 1L;
        }
        // While the check runs, the entry keeps the previous answer with pending=1.
        long previous = cached == null ? 0 : cached[1];
        PREFIX.put(item.id, new long[]{bucket, previous, 1});
        try {
            PREFIX_POOL.execute(() -> {
                boolean value = false;
                try {
                    value = Boolean.TRUE.equals(DlPrefix.prefixPlayableV2(item));
                } catch (Throwable ignored) {
                }
                // The result is stored with pending cleared, under the bucket that was current
                // when the check was queued.
                PREFIX.put(item.id, new long[]{bucket, value ? 1 : 0, 0});
                // The listener is posted on the UI handler only when the answer flips.
                if (value != (previous == 1L) && engine != null) {
                    Runnable listener = engine.listener;
                    if (listener != null) {
                        engine.ui.post(listener);
                    }
                }
            });
        } catch (Throwable ignored) {
            // If the pool rejects the task, the entry is removed so the next call retries.
            PREFIX.remove(item.id);
        }
        // Returns the previous answer. A fresh result only shows up on a later call.
        return previous == 1L;
    }

    static boolean dropPartial(File f) {
        // True when there is nothing to remove or the file was deleted. False for a directory or a
        // failed delete.
        return f == null || !f.exists() || (f.isFile() && f.delete());
    }

    /** Localizes the ETA unit suffixes for Hindi. */
    static String eta(String english) {
        if (english == null || english.isEmpty()
                || !"hi".equals(UiText.code())) {
            return english;
        }
        return etaHi(english);
    }

    static String etaHi(String s) {
        // Each unit letter must directly follow digits, so "2h 5m" becomes "2 घंटे 5 मिनट". Days,
        // hours, minutes and seconds are replaced in that order.
        return s.replaceAll("(\\d+)d", "$1 दिन")
                .replaceAll("(\\d+)h", "$1 घंटे")
                .replaceAll("(\\d+)m", "$1 मिनट")
                .replaceAll("(\\d+)s", "$1 सेकंड");
    }
}
