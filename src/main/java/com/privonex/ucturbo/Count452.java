package com.privonex.ucturbo;

/** Byte counts on the download cards: sizes with units, and a count that eases toward the bytes read. */
final class Count452 {
    private Count452() {}

    /** A byte count with its unit (DlEngine.size); fractions and negatives round down to whole bytes. */
    static String fmt(double bytes) {
        return DlEngine.size((long) Math.max(0, Math.floor(bytes)));
    }

    /** "12.3 MB / 40.0 MB" while the total is known (the count never shows past it), else the count alone. */
    static String pair(double done, long total) {
        if (total <= 0) return fmt(done);
        return fmt(Math.min(done, total)) + " / " + fmt(total);
    }

    /**
     * The shown count of one card. It follows its target with an exponential ease (a quarter second
     * time constant) and never counts backwards: a lower target, or one seen after a long gap,
     * jumps. lastTarget is the time the target was last set (Dl452r3.reusable reads it).
     */
    static final class Smooth {
        static final double TAU_MS = 250;
        /** Beyond this gap between frames the count snaps to its target. */
        static final long SNAP_MS = 2000;
        boolean init;
        double shown;
        long goal, lastTarget, lastFrame;

        void jump(long target, long now) {
            init = true;
            shown = goal = Math.max(0, target);
            lastTarget = lastFrame = now;
        }

        void target(long target, long now) {
            if (!init || target < shown) { jump(target, now); return; }
            if (target != goal) value(now);
            goal = target;
            lastTarget = now;
        }

        /** The count to show at now. */
        double value(long now) {
            if (!init) return 0;
            long dt = now - lastFrame;
            lastFrame = now;
            if (dt <= 0) return shown;
            if (dt > SNAP_MS || goal - shown < 1) shown = goal;
            else {
                shown += (goal - shown) * (1 - Math.exp(-dt / TAU_MS));
                if (goal - shown < 1) shown = goal;
            }
            return shown;
        }

        /** Still easing toward its target. */
        boolean moving(long now) { return init && goal - shown >= 1; }
    }
}
