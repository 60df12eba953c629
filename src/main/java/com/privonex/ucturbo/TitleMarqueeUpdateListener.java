package com.privonex.ucturbo;

import android.animation.ValueAnimator;

/**
 * Animator listener that, on every frame, passes the activity, six captured numbers, the int and
 * the animator to a static PlayerActivity method. The captured values stay fixed; only the
 * animator's progress changes.
 */
public final /* synthetic */ class TitleMarqueeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final /* synthetic */ PlayerActivity activity;
    public final /* synthetic */ long total;
    public final /* synthetic */ long scrollEnd;
    public final /* synthetic */ float scrollDistance;
    public final /* synthetic */ long holdEnd;
    public final /* synthetic */ long exitEnd;
    public final /* synthetic */ float exitDistance;
    public final /* synthetic */ int width;

    public /* synthetic */ TitleMarqueeUpdateListener(PlayerActivity activity, long total, long scrollEnd, float scrollDistance, long holdEnd, long exitEnd, float exitDistance, int width) {
        this.activity = activity;
        this.total = total;
        this.scrollEnd = scrollEnd;
        this.scrollDistance = scrollDistance;
        this.holdEnd = holdEnd;
        this.exitEnd = exitEnd;
        this.exitDistance = exitDistance;
        this.width = width;
    }

    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        PlayerActivity.titleMarqueeFrame(this.activity, this.total, this.scrollEnd, this.scrollDistance, this.holdEnd, this.exitEnd, this.exitDistance, this.width, valueAnimator);
    }
}
