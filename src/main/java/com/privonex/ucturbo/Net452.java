package com.privonex.ucturbo;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Tracks downloads paused by a default-network replacement. */
final class Net452 {
    private Net452() {}

    static final String NOTE = "Network changed \u00b7 resuming from saved bytes";
    static final long SHOW_MS = 15_000L;
    /**
     * Weak keys let items dropped elsewhere leave the map; the wrapper synchronizes each get and
     * put.
     */
    static final Map<DlCore.Item, Long> MOVED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Both known and not equal: the default network was replaced. */
    static boolean switched(Object previous, Object current) {
        // A null on either side is no switch, so the first network seen never pauses anything.
        return previous != null && current != null && !previous.equals(current);
    }

    /** Only running, range-capable work with a validator and no pending stream,
     *  publication or restart step may be paused and resumed. */
    static boolean resumable(DlCore.Item x) {
        return x != null && x.running && (x.status == 1 || x.status == 5)
                && x.stop == 0 && x.ranges && x.total > 0
                && !DlCore.validator(x).isEmpty()
                && x.streamPlan.isEmpty() && x.streamAction.isEmpty()
                && x.publication.isEmpty()
                && !x.restartRequired && !x.restartSingle;
    }

    static void moved(DlCore.Item x, long now) {
        if (x != null) MOVED.put(x, now);
    }

    /** Expired/terminal entries read as absent. */
    static boolean recent(DlCore.Item x, long now) {
        Long v = x == null ? null : MOVED.get(x);
        // Shown for 15 s after the pause; status 3 or 4 hides the entry though it stays in the
        // map.
        return v != null && now - v < SHOW_MS
                && x.status != 3 && x.status != 4;
    }

    static int count(DlCore.Item x) {
        // Unlike recent, ignores both expiry and status.
        return MOVED.containsKey(x) ? 1 : 0;
    }
}
