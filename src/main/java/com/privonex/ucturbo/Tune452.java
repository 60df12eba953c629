/*
 * Adapts how many parallel connections a download uses, based on measured speed and errors. Each
 * call to step returns the count to use next and updates the held state: a cap that grows by only
 * one probe at a time, the best speed seen and its connection count, a cooldown deadline, and a
 * pending probe. LIMITED is a shared weak map that callers fill through limited and drain through
 * takeLimited.
 */
package com.privonex.ucturbo;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class Tune452 {
    static final double GAIN = 1.08;

    static final double BIG_GAIN = 1.12;

    static final long ERR_COOL = 15_000;

    static final long RATE_COOL = 30_000;

    static final long REPROBE = 60_000;

    /**
     * Weak keys let dropped items fall out of the map; takeLimited removes the entry, so each
     * report is consumed once.
     */
    static final Map<DlCore.Item, Long> LIMITED =
            Collections.synchronizedMap(new WeakHashMap<DlCore.Item, Long>());

    int cap;

    int bestConns;

    double bestSpeed;

    long coolUntil;

    int stagnant;

    boolean big;

    long calmSince;

    boolean probing;

    int probeFrom;

    double probeBase;

    String note;

    Tune452(int settingConns, int settingCap, long now) {
        cap = Math.max(1, settingCap);
        bestConns = Math.max(1, settingConns);
        calmSince = now;
    }

    static void limited(DlCore.Item it) {
        if (it != null) LIMITED.put(it, System.currentTimeMillis());
    }

    static boolean takeLimited(DlCore.Item it) {
        return it != null && LIMITED.remove(it) != null;
    }

    int step(long now, int askedConns, int settingConns, double speedBps,
             int fails, boolean rateLimited, boolean restOk) {
        note = null;
        int limit = Math.max(1, settingConns);
        // The cap is clamped to the range 1..settingConns, so lowering the setting takes effect at
        // once.
        cap = Math.max(1, Math.min(cap, limit));

        int cur = Math.max(1, Math.min(askedConns, limit));

        // Checks run in priority order: a rate limit, then repeated errors, then cooldown, then a
        // pending probe, then ramp-up, then a reprobe.
        if (rateLimited) {

            probing = false;
            cap = Math.max(1, Math.min(cap, cur));
            coolUntil = now + RATE_COOL;
            stagnant = 0;
            calmSince = now;
            note = "Site busy · fewer connections for now";
            return cur;
        }
        // Three or more failures drop one connection and pin the cap there; with a single
        // connection this branch is skipped.
        if (fails >= 3 && cur > 1) {

            probing = false;
            cur = cur - 1;
            cap = cur;
            coolUntil = now + ERR_COOL;
            stagnant = 0;
            calmSince = now;
            note = "Reduced connections after errors";
            return cur;
        }

        if (fails > 0) calmSince = now;

        // During a cooldown the count is held and only the best speed is tracked.
        if (now < coolUntil) {
            if (speedBps > bestSpeed) { bestSpeed = speedBps; bestConns = cur; }
            return cur;
        }

        if (probing) {
            probing = false;
            calmSince = now;
            stagnant = 0;
            // A probe is kept only if it beat the speed measured before it by 8 percent with no
            // failures; otherwise the cap returns to the count used before the probe.
            if (fails == 0 && speedBps > probeBase * GAIN) {
                bestSpeed = speedBps;
                bestConns = cur;
                return cur;
            }

            cap = Math.max(1, Math.min(probeFrom, limit));
            bestConns = cap;
            bestSpeed = Math.max(probeBase, 0);
            return Math.min(cur, cap);
        }

        if (fails == 0 && restOk && speedBps > 0 && cur < cap) {
            // Example: cur 4, cap 6, bestSpeed 10 MB/s. A speed of 11 MB/s beats 10.8 and moves to
            // 5. A speed of 10.5 MB/s counts as stagnant, and a second stagnant step sets the cap
            // back to bestConns.
            if (speedBps > bestSpeed * GAIN) {
                int step = (big && speedBps > bestSpeed * BIG_GAIN) ? 2 : 1;
                bestSpeed = speedBps;
                bestConns = cur;
                stagnant = 0;
                return Math.min(cap, cur + step);
            }

            if (++stagnant >= 2) {
                cap = Math.max(1, bestConns);
                stagnant = 0;
                calmSince = now;
                return cap;
            }
            return Math.min(cap, cur + 1);
        }

        if (speedBps > bestSpeed) { bestSpeed = speedBps; bestConns = cur; }
        // After REPROBE of calm at the cap, one extra connection is tried and judged on the next
        // step.
        if (fails == 0 && restOk && cur >= cap && cap < limit
                && now - calmSince >= REPROBE) {
            cap = cap + 1;
            probing = true;
            probeFrom = cur;
            probeBase = speedBps;
            bestSpeed = speedBps;
            bestConns = cur;
            stagnant = 0;
            calmSince = now;
            return cur + 1;
        }
        return cur;
    }
}
