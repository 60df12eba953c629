/*
 * Classifies a downloaded or hidden file and decides which follow-up offers apply. expectedSize
 * picks the size to check against, state turns the result of a file check into one of four codes,
 * and the predicates map those codes to offers. remember and keptWithoutRecord share a
 * synchronized weak map of one-shot keep callbacks per owner; Fix439c.recordOrRollBack calls
 * keptWithoutRecord with its record store as the owner when the file stays but its record failed.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Download and hiding guards. */
final class Fix439d {
    static final boolean DL_QUEUE_KEEP = true, DL_PARTIAL_CLEANUP = true,
            DL_SERVICE_FAIL_RESET = true, HIDE_ORIGIN_UNKNOWN_RECORD = true,
            RESTORE_UNSURE_NO_DELETE = true,
            RENDERER_GONE_ALL = true;
    /**
     * Codes returned by state.
     */
    static final int GONE = 0, UNSURE = 1, FOUND = 2, PRESENT = 3;
    interface Keep { boolean keep(); }
    /** Pending keep actions, weakly keyed by their owner. */
    private static final Map<Object, Keep> KEEPS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private Fix439d() {}

    /** The declared size wins when known; otherwise the sidecar size, unless declared uncompressed. */
    static long expectedSize(long declared, long sidecar, boolean declaredUncompressed) {
        // Example: declared 0 and sidecar 5000 give 5000, or -1 when declaredUncompressed is true.
        if (declared > 0) return declared;
        return !declaredUncompressed && sidecar > 0 ? sidecar : -1;
    }

    static int state(boolean ensureSucceeded, boolean exists, long length,
            long expectedBytes) {
        // A failed check is UNSURE whatever else is known. An existing file is PRESENT only on an
        // exact, positive size match; otherwise, including an unknown expected size of -1, it is
        // FOUND.
        if (!ensureSucceeded) return UNSURE;
        if (!exists) return GONE;
        return expectedBytes > 0 && length > 0 && length == expectedBytes
                ? PRESENT : FOUND;
    }

    /**
     * Deletion is suggested only after an exact size match.
     */
    static boolean deleteSuggestionAllowed(int state) { return state == PRESENT; }
    /** Present or found files may be offered to hide; only a gone file loses the offer. */
    static boolean offerHide(int state) { return state == FOUND || state == PRESENT; }
    static boolean markOfferDone(int state) { return state == GONE; }
    static void remember(Object context, Keep keep) {
        // Null owners or callbacks are ignored; a second call for the same owner replaces the
        // first.
        if (context != null && keep != null) KEEPS.put(context, keep);
    }
    static boolean keptWithoutRecord(Object context, File verified) {
        if (context == null) return false;
        // The callback is removed before the file is checked, so it runs at most once even when
        // verification fails.
        Keep keep = KEEPS.remove(context);
        if (keep == null || verified == null || !verified.isFile()) return false;
        try { return keep.keep(); } catch (Throwable ignored) { return false; }
    }

    static String hexName(String data) {
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per UTF-8 byte; masking with 15 drops the sign bits of negative
        // bytes. Example: "A" gives "41".
        for (byte item : data.getBytes(StandardCharsets.UTF_8))
            out.append(Character.forDigit(item >> 4 & 15, 16))
                    .append(Character.forDigit(item & 15, 16));
        return out.toString();
    }
    static boolean restoreAsNoRecord(boolean verified) { return verified; }
    static String keptQueueName(long stamp) { return "dl_queue.unreadable-" + stamp + ".json"; }

    static boolean dropPartial(File partial, long expectedBytes) {
        if (partial == null || !partial.isFile()) return false;
        // Only a file shorter than expected is deleted; with an expected size of zero or less,
        // nothing is ever dropped.
        return partial.length() < expectedBytes && partial.delete();
    }
}
