package com.privonex.ucturbo;

import android.widget.SeekBar;

/**
 * Runnable that passes its captured arrays, seek bar and follow-up runnable to
 * PlayerActivity.stepSleepMinutes on each run. The arrays are shared by reference, so changes
 * in one run carry into the next.
 */
public final class SleepStepRunnable implements Runnable {
    public final int[] minutes;
    public final int delta;
    public final boolean[] endOfMedia;
    public final SeekBar bar;
    public final Runnable show;

    public SleepStepRunnable(int[] minutes, int delta, boolean[] endOfMedia, SeekBar bar, Runnable show) {
        this.minutes = minutes;
        this.delta = delta;
        this.endOfMedia = endOfMedia;
        this.bar = bar;
        this.show = show;
    }

    public final void run() {
        PlayerActivity.stepSleepMinutes(this.minutes, this.delta, this.endOfMedia, this.bar, this.show);
    }
}
