/*
 * Sorts Android memory-trim levels into real memory pressure and turns that into a short sleep
 * length.
 */
package com.privonex.ucturbo;

final class Trim448 {
    static final int COMPLETE = 80;
    static final int MODERATE = 60;
    static final int RUNNING_LOW = 10;
    static final int RUNNING_CRITICAL = 15;
    static final int UI_HIDDEN = 20;
    static final int BACKGROUND = 40;

    private Trim448() {}

    /**
     * True for RUNNING_LOW, RUNNING_CRITICAL, MODERATE and COMPLETE; UI_HIDDEN and BACKGROUND do
     * not count.
     */
    static boolean realLow(int level) {
        return level == RUNNING_LOW
               || level == RUNNING_CRITICAL
               || level >= MODERATE;
    }

    /**
     * The result is capped at 2: level 15 with desired 5 gives 2, while level 20 or 40 gives 0.
     */
    static int sleepMinutes(int level, int desired) {
        return realLow(level) && desired > 0 ? Math.min(2, desired) : 0;
    }
}
