/*
 * On each default-network report, detects replacement by a different known network, then stops
 * every resumable download with a note and recorded time, pauses its ETA, and marks, notifies and
 * kicks the engine.
 */
package com.privonex.ucturbo;

/** Process-wide observer for default-network replacement during downloads. */
final class NetSwitch452 {
    private NetSwitch452() {}

    /**
     * Stays null until the first non-null report, so that report never counts as a switch.
     */
    static volatile Object last;

    static void seen(DlEngine engine, Object current) {
        if (current == null) return;
        Object previous = last;
        last = current;
        if (!Net452.switched(previous, current)) return;

        long now = System.currentTimeMillis();
        int moved = 0;
        synchronized (engine) {
            for (DlCore.Item x : engine.items) {
                if (!Net452.resumable(x)) continue;
                DlCore.stopNow(x, 3);
                x.blocked = Net452.NOTE;
                Net452.moved(x, now);
                Eta452 e = Eta452.peek(x);
                if (e != null) e.pause();
                moved++;
            }
            if (moved > 0) { engine.dirty = true; engine.changed(null); }
        }
        // Kick only after leaving the engine lock.
        if (moved > 0) engine.kick();
    }
}
