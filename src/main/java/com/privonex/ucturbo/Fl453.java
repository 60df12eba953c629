package com.privonex.ucturbo;

/**
 * Posts a runnable fifteen times, one second apart, after clearing its earlier posts.
 */
final class Fl453 {
    static final long STEP_MS = 1000L;
    static final int TIMES = 15;

    private Fl453() {}

    static void poll(MainActivity activity, Runnable step) {
        if (activity == null || step == null) return;
        // Clearing first means a repeated call restarts the series instead of stacking duplicate
        // posts.
        activity.ui.removeCallbacks(step);
        for (int i = 1; i <= TIMES; i++) {
            // The first run is at 1000 ms and the last at 15000 ms.
            activity.ui.postDelayed(step, i * STEP_MS);
        }
    }
}
