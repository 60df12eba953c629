/*
 * Two helpers. One clears Incog448's before and hostNew collections under its class lock and
 * ignores any error. The other adds an entry and saves it, handing orphans to the caller only on
 * success and otherwise restoring the prior items and clearing orphans.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.List;

final class Low451 {
    private Low451() {}

    static void incogForget() {
        try { synchronized (Incog448.class) { Incog448.before.clear(); Incog448.hostNew.clear(); } }
        catch (Throwable ignore) {}
    }

    /** Adds and saves; on a failed save the previous items are restored. */
    static boolean addSave(PageStore435 store, PageStore435.Entry entry,
                      List<String> orphans) {
        // The snapshot copies the items after list() and before the add, and serves as the
        // rollback point.
        store.list(); ArrayList<PageStore435.Entry> snapshot = new ArrayList<>(store.items);
        store.add(entry);
        if (store.save()) { orphans.addAll(store.orphans); return true; }
        store.items.clear(); store.items.addAll(snapshot); store.orphans.clear(); return false;
    }
}
