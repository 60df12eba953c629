/*
 * Hands each animation frame of a title marquee to PlayerActivity.titleMarqueeFrame, together with
 * the timings, distances and width fixed when the listener was built.
 */
package com.privonex.ucturbo;

import android.animation.ValueAnimator;

public final class TitleMarqueeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final PlayerActivity activity;
    public final long total;
    public final long scrollEnd;
    public final float scrollDistance;
    public final long holdEnd;
    public final long exitEnd;
    public final float exitDistance;
    public final int width;

    /**
     * The values are only stored here; none of them is checked or changed afterwards.
     */
    public TitleMarqueeUpdateListener(PlayerActivity activity, long total, long scrollEnd, float scrollDistance, long holdEnd, long exitEnd, float exitDistance, int width) {
        this.activity = activity;
        this.total = total;
        this.scrollEnd = scrollEnd;
        this.scrollDistance = scrollDistance;
        this.holdEnd = holdEnd;
        this.exitEnd = exitEnd;
        this.exitDistance = exitDistance;
        this.width = width;
    }

    /**
     * Runs once per frame and passes every stored field plus the animator, so the static method
     * reads the current frame from it.
     */
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        PlayerActivity.titleMarqueeFrame(this.activity, this.total, this.scrollEnd, this.scrollDistance, this.holdEnd, this.exitEnd, this.exitDistance, this.width, valueAnimator);
    }
}
