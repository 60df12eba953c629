/*
 * Records failed update downloads in SharedPreferences and decides whether a build code is held
 * back. failed() stores the code, a try count and a time. blocked() reads them back and holds the
 * same build for WAIT_MS after a failure, or indefinitely once MAX tries are reached. clear()
 * removes the count and the time.
 */
package com.privonex.ucturbo;

/** Upd451 — throttles retries of an update build whose download failed. */
final class Upd451 {
    static final String K_TRIES = "updFailedTries451";
    static final String K_AT = "updFailedAt451";
    static final int MAX = 3;
    static final long WAIT_MS = 30 * 60 * 1000L;
    static final String OLD_LABEL_SUFFIX = "-beta";

    private Upd451() {}
/**
 * Only the build code that failed is held. Example: 1 try failed 10 minutes ago is blocked, while
 * at 40 minutes it is allowed; 3 tries stay blocked. A stored time later than now does not block
 * by time.
 */
static boolean blocked(int failedCode, int code, int tries, long at, long now) {
        return code > 0 && failedCode == code
                && (tries >= MAX || (now >= at && now - at < WAIT_MS));
    }

    static boolean blocked(android.content.SharedPreferences sp, int code) {
        try {
            return blocked(sp.getInt("updFailedCode", 0), code,
                    sp.getInt(K_TRIES, 0), sp.getLong(K_AT, 0),
                    System.currentTimeMillis());
        } catch (Throwable ignored) { return false; }
    }
/** The code when it is held back by a recent failure, else 0. */
    static int heldFailed(android.content.SharedPreferences sp, int code) {
        return blocked(sp, code) ? code : 0;
    }
/** A different build restarts the retry count. */
    static int nextTries(int failedCode, int code, int currentTries) {
        // Example: with failedCode 7, code 7 and 2 tries the result is 3, while code 8 gives 1.
        return failedCode == code ? Math.max(0, currentTries) + 1 : 1;
    }
    static boolean badBytes(String msg) {
        return msg != null && msg.contains("Update size or SHA-256 did not match");
    }

    /**
     * Returns the message unchanged and records a failure only for a size or SHA-256 mismatch.
     */
    static String thrown(java.io.File file, android.content.SharedPreferences sp,
                                BetaRelease release, Throwable error) {
        String msg = error == null ? null : error.getMessage();
        try {
            if (release != null && sp != null && file != null && badBytes(msg))
                failed(sp, release.code, msg, new BetaTransfer(file));
        } catch (Throwable ignored) {}
        return msg;
    }
static void failed(android.content.SharedPreferences sp, int code, String msg,
                          BetaTransfer t) {
        int tries = nextTries(sp.getInt("updFailedCode", 0), code,
                sp.getInt(K_TRIES, 0));
        sp.edit().putInt("updFailedCode", code).putInt(K_TRIES, tries)
                .putLong(K_AT, System.currentTimeMillis()).apply();
        // Downloaded files are discarded only while tries remain below MAX.
        if (badBytes(msg) && tries < MAX && t != null) {
            try { BetaUpdater.discardFiles(t); } catch (Throwable ignored) {}
        }
    }
/**
 * The stored failed code is kept, but without a count or time blocked() no longer holds it.
 */
static void clear(android.content.SharedPreferences sp) {
        sp.edit().remove(K_TRIES).remove(K_AT).apply();
    }
    /**
     * Matches the exact label or the label with the "-beta" suffix.
     */
    static boolean label(Object value, String label) {
        return value instanceof String && label != null && !label.isEmpty()
                && (((String) value).equals(label) || ((String) value).equals(label + OLD_LABEL_SUFFIX));
    }

}
