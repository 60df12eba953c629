package com.privonex.ucturbo;

import java.io.File;
import java.util.Locale;

/** Small guards for destructive file paths. */
final class Fix439c {
    static final boolean HIDE_RECORD_SAFE = true,
            HIDE_MANIFEST_KEEP = true;
    /**
     * These are the result codes of recordOrRollBack.
     */
    static final int COMMITTED = 0, ROLLED_BACK = 1, KEPT_COPY = 2,
            MANIFEST_LIMIT = 8 * 1024 * 1024,
            MANIFEST_LIMIT_438 = 1024 * 1024;
    static final boolean FILE_URI_SAFE = true, SIZE_ROLLOVER = true,
            ETA_NONNEG = true, BULK_RECORDS = true;
    static final String HIDE_FAILED =
            "Couldn't hide, the file is safe in its place";

    private Fix439c() {}
    static int manifestLimit() { return MANIFEST_LIMIT; }

    /**
     * Zero or one failure uses the singular message.
     */
    static String hideFailedText(int failures) {
        if (failures <= 1) return UiText.t(HIDE_FAILED);
        return UiText.t("Couldn't hide ") + failures + UiText.t(" files, they are safe in their place");
    }

    interface RecordStore { void write() throws Exception; boolean verify(); void undo(); }
    interface Check { boolean ok(); }

    /** Writes the records and verifies them, trying twice at most. */
    static boolean commit(RecordStore records) {
        if (records == null) return false;
        // Every Throwable, including Errors, just uses up the attempt. A failed verify leads to a
        // second write.
        for (int i = 0; i < 2; i++) try { records.write(); if (records.verify()) return true; }
            catch (Throwable ignored) {}
        return false;
    }

    /** Commits the records; on failure, undoes them only if the file is confirmed removed. */
    static int recordOrRollBack(RecordStore records, File finalFile,
            Check fileRemoved) {
        if (commit(records)) return COMMITTED;
        boolean removed;
        // A throwing check counts as "not removed", so the records are kept.
        try { removed = fileRemoved != null && fileRemoved.ok(); }
        catch (Throwable ignored) { removed = false; }
        // Records are undone only once finalFile is absent or deleted, so a record is never
        // dropped for a file still on disk.
        if (removed && finalFile != null && (!finalFile.exists() || finalFile.delete())) {
            try { records.undo(); } catch (Throwable ignored) {}
            return ROLLED_BACK;
        }
        // The file is kept, so the record is not undone.
        Fix439d.keptWithoutRecord(records, finalFile);
        return KEPT_COPY;
    }
    static boolean sameLength(long actual, long expected) {
        // An unknown or zero expected size never matches.
        return expected > 0 && actual == expected;
    }
    static String outwardKind(boolean active, boolean enabled, String pageUrl, boolean isMp3) {
        // Only file: URLs get an outward kind.
        if (active || !enabled || pageUrl == null || !pageUrl.startsWith("file:")) return "";
        return isMp3 ? "mp3" : "file";
    }

    /** A servable file is a real, non-symlinked file directly inside one of the given roots. */
    static boolean servable(File file, File... roots) {
        try {
            if (file == null || !file.isFile()) return false;
            File canonical = file.getCanonicalFile();
            // An absolute path that differs from its canonical form (a symlink or "..") is
            // rejected.
            if (!file.getAbsoluteFile().equals(canonical)) return false;
            // Only the parent directory is compared, so files in subfolders of a root are refused.
            File dir = canonical.getParentFile();
            for (File root : roots)
                if (root != null && dir != null && dir.equals(root.getCanonicalFile())) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /** Never print an unknown size as zero. */
    static String size(long bytes) {
        if (bytes < 0) return "?";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) {
            double kb = bytes / 1024.0;
            // Values that round to 1024 KB go on to MB, so 1048500 bytes prints "1.0 MB", not
            // "1024 KB". MB is handled the same way.
            if (Math.round(kb) < 1024) return String.format(Locale.US, "%.0f KB", kb);
        }
        if (bytes < 1024L * 1024 * 1024) {
            double mb = bytes / (1024.0 * 1024.0);
            if (Math.round(mb * 10) < 10240) return String.format(Locale.US, "%.1f MB", mb);
        }
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /** Remaining time, or empty when the rate or the byte counts are unusable. */
    static String eta(double bytesPerSec, long total, long received) {
        if (bytesPerSec < 1 || total <= 0 || received >= total) return "";
        // Seconds are truncated; 3725 s prints "1h 2m".
        long s = (long) ((total - received) / bytesPerSec);
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m " + (s % 60) + "s";
        return (s / 3600) + "h " + ((s % 3600) / 60) + "m";
    }
}
