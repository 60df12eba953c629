/*
 * Holds eight captured values and, on each animation frame, passes them in order to a static
 * MediaLibrary method together with the animator.
 */
package com.privonex.ucturbo;

import android.animation.ValueAnimator;

public final class MediaLibrary$$ExternalSyntheticLambda50 implements ValueAnimator.AnimatorUpdateListener {
    public final MediaLibrary f$0;
    public final long f$1;
    public final long f$2;
    public final float f$3;
    public final long f$4;
    public final long f$5;
    public final float f$6;
    public final int f$7;

    public MediaLibrary$$ExternalSyntheticLambda50(MediaLibrary mediaLibrary, long j, long j2, float f, long j3, long j4, float f2, int i) {
        this.f$0 = mediaLibrary;
        this.f$1 = j;
        this.f$2 = j2;
        this.f$3 = f;
        this.f$4 = j3;
        this.f$5 = j4;
        this.f$6 = f2;
        this.f$7 = i;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        MediaLibrary.$r8$lambda$NEqTVatw0QIxGK1C34RgjbqLON0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, valueAnimator);
    }
}
