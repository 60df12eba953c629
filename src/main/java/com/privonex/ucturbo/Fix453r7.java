package com.privonex.ucturbo;

/** Download and update messages, network failure classification and small
 *  helpers (FTS5 detection, out-of-memory detection, size formatting). */
final class Fix453r7 {
    private Fix453r7() {}

    static final String NO_NET = "No internet — will retry when connected";
    /** The plain message when the network is live, else the no-internet line. */
    static String offline(boolean netLive, String plain) {
        return netLive ? plain : NO_NET;
    }
    static boolean noNet(String message) { return NO_NET.equals(message); }

    /** Friendly line for a dropped connection or unreachable network, or null
     *  when the text isn't one of those (keep the real error). Matches on the
     *  exception's text. */
    static String netMessage(String raw) {
        if (raw == null) return null;
        String m = raw.toLowerCase(java.util.Locale.ROOT);
        // Substring match on lowercased text. Anything unmatched returns null.
        if (m.contains("connection abort") || m.contains("econnaborted"))
            return CONN_LOST;
        if (m.contains("network is unreachable") || m.contains("enetunreach"))
            return "No internet connection";
        return null;
    }
    /** "Connection lost" — the mid-download message. */
    static final String CONN_LOST = "Connection lost";

    /** True when the compile options list ENABLE_FTS5. */
    static boolean fts5(Iterable<String> compileOptions) {
        if (compileOptions == null) return false;
        for (String o : compileOptions)
            if (o != null && o.trim().equalsIgnoreCase("ENABLE_FTS5")) return true;
        return false;
    }

    /** True when the throwable or one of its first causes is an OutOfMemoryError. */
    static boolean isOom(Throwable t) {
        // The depth limit of 8 also ends a cause chain that loops back on itself.
        for (int d = 0; t != null && d < 8; d++, t = t.getCause())
            if (t instanceof OutOfMemoryError) return true;
        return false;
    }

    static String mb(long bytes) {
        // Binary megabytes, one decimal. 1,572,864 gives "1.5 MB". Locale.ROOT keeps the dot as
        // the separator.
        return String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    static final int POST_NOW = 0;
    static final int HOLD = 1;

    static String downloading(boolean hindi) {
        return hindi ? "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0939\u094b \u0930\u0939\u093e \u0939\u0948\u2026"
            : DOWNLOADING;
    }

    static String downloaded(boolean hindi) {
        return hindi ? "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0939\u094b \u0917\u092f\u093e \u2713 \u2014 \u0907\u0902\u0938\u094d\u091f\u0949\u0932 \u0926\u092c\u093e\u0928\u0947 \u092a\u0930 \u092b\u093f\u0930 \u0938\u0947 \u091c\u093e\u0901\u091a\u093e \u091c\u093e\u090f\u0917\u093e"
            : "Downloaded ✓ — checked again when you tap Install";
    }

    static final int RESERVE_BYTES = 128 * 1024;

    static final String DOWNLOADING = "Downloading…";
    static final String DOWNLOADED =
        "Downloaded ✓ — checked again when you tap Install";

    /** Minimum quiet between two failure messages with the same id. */
    static final long DEDUPE_MS = 10 * 60 * 1000L;
    static final String NO_ROUTE = "No internet connection";

    static boolean quiet(int id, int lastId, long lastMs, long now) {
        // Never quiet for id <= 0, for no earlier message (lastMs 0), or when now is before
        // lastMs.
        return id > 0 && id == lastId && lastMs > 0L
            && now >= lastMs && now - lastMs < DEDUPE_MS;
    }

    /** HOLD when verb is set and either of the other flags is set, else POST_NOW. */
    static int route(boolean verb, boolean liveNet, boolean route) {
        return verb && (liveNet || route) ? HOLD : POST_NOW;
    }

    static final String SAVED_DONE =
        "Update %1$s is downloaded (%2$s). Tap Install — it is checked again before installing.";

    static final String OOM_LOG = "OutOfMemoryError: Rabex Browser ran out of memory.";

    /** Adds the Hindi rows the table does not have yet. */
    static void hi(java.util.Map<String, String> table) {
        // Existing entries win, so this can run more than once.
        for (String[] e : HI) table.putIfAbsent(e[0], e[1]);
    }

    static final String[][] HI = {
        {NO_NET, "\u0907\u0902\u091f\u0930\u0928\u0947\u091f \u0928\u0939\u0940\u0902 \u0939\u0948 \u2014 \u091c\u0941\u0921\u093c\u0924\u0947 \u0939\u0940 \u0905\u092a\u0928\u0947-\u0906\u092a \u092b\u093f\u0930 \u0915\u094b\u0936\u093f\u0936 \u0939\u094b\u0917\u0940"},
        {CONN_LOST, "\u0915\u0928\u0947\u0915\u094d\u0936\u0928 \u091f\u0942\u091f \u0917\u092f\u093e"},
        {NO_ROUTE, "\u0907\u0902\u091f\u0930\u0928\u0947\u091f \u0915\u0928\u0947\u0915\u094d\u0936\u0928 \u0928\u0939\u0940\u0902 \u0939\u0948"},
        {SAVED_DONE, "\u0905\u092a\u0921\u0947\u091f %1$s \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0939\u094b \u0917\u092f\u093e \u0939\u0948 (%2$s)\u0964 \u0907\u0902\u0938\u094d\u091f\u0949\u0932 \u0926\u092c\u093e\u090f\u0901 \u2014 \u0907\u0902\u0938\u094d\u091f\u0949\u0932 \u0938\u0947 \u092a\u0939\u0932\u0947 \u0907\u0938\u0947 \u092b\u093f\u0930 \u0938\u0947 \u091c\u093e\u0901\u091a\u093e \u091c\u093e\u090f\u0917\u093e\u0964"},
    };
}
