package com.privonex.ucturbo;

/**
 * The texts a crash or event leaves on the phone: fixed codes and messages only, never an
 * exception's own text, which can hold addresses, file names or page content.
 */
final class SafeReport {
    private SafeReport() {}

    /** The stop code of an uncaught crash, worded for private playback when that was running. */
    static String crash(boolean privatePlayback) {
        return privatePlayback ? Fix453r8.PRIVATE_CODE : Fix453r8.STOP_CODE;
    }

    /** The code of a part that failed on its own: the welcome tour, an intro, or another part. */
    static String stage(String where) {
        String w = where == null ? "" : where.toLowerCase(java.util.Locale.ROOT);
        if (w.startsWith("welcome")) return "RABEX_WELCOME_ERROR";
        if (w.contains("intro")) return "RABEX_INTRO_ERROR";
        return "RABEX_APP_ERROR";
    }

    /** A known event type as it is, anything else as "other". */
    static String eventKey(String type) {
        return "render".equals(type) ? "render" : "other";
    }

    /** The fixed message kept for an event type. */
    static String event(String key) {
        return "render".equals(key) ? "Page process stopped" : "App event";
    }
}
