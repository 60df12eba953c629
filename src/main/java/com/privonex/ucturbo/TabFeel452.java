/*
 * Gives haptic ticks for row swipes and holds a short-lived deck-close flag. drag ticks whenever a
 * row's finger moves between the centre zone and either side, remembering each row's last side in
 * a weak map until up clears it. deckClose stamps the time, and consume reports once whether that
 * stamp is at most 2.5 s old.
 */
package com.privonex.ucturbo;

import android.os.SystemClock;
import android.view.View;

import java.util.WeakHashMap;

final class TabFeel452 {

    static final long DECK_CLOSE_MS = 2500L;

    private static long deckCloseAt;

    private static final WeakHashMap<View, Integer> armed = new WeakHashMap<>();

    private TabFeel452() {}

    static int side(float finger, float width) {
        // With width 100, fingers from -38 to 38 give 0, 39 gives 1 and -50 gives -1.
        if (width <= 0f || Math.abs(finger) <= width * 0.38f) return 0;
        return finger < 0 ? -1 : 1;
    }

    static boolean crossed(int lastSide, int side) {
        return lastSide != side;
    }

    static boolean fresh(long now, long markedAt) {
        return markedAt > 0L && now >= markedAt && now - markedAt <= DECK_CLOSE_MS;
    }

    static void close(View v) {
        try { RabexHaptics.tick(v); } catch (Throwable ignored) {}
    }

    static void drag(View row, float finger, float width) {
        if (row == null) return;
        int side = side(finger, width);
        Integer last = armed.get(row);
        if (!crossed(last == null ? 0 : last, side)) return;
        armed.put(row, side);
        try { RabexHaptics.tick(row); } catch (Throwable ignored) {}
    }

    static void up(View row) { if (row != null) armed.remove(row); }

    static void deckClose() { deckCloseAt = SystemClock.uptimeMillis(); }

    static boolean consume() {
        long at = deckCloseAt;
        deckCloseAt = 0L;
        return fresh(SystemClock.uptimeMillis(), at);
    }
}
