package com.privonex.ucturbo;

import android.animation.ValueAnimator;

/**
 * Animator listener that, on every frame, passes the activity, six captured numbers, the int and
 * the animator to a static PlayerActivity method. The captured values stay fixed; only the
 * animator's progress changes.
 */
public final /* synthetic */ class PlayerActivity$$ExternalSyntheticLambda90 implements ValueAnimator.AnimatorUpdateListener {
    public final /* synthetic */ PlayerActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ float f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ long f$5;
    public final /* synthetic */ float f$6;
    public final /* synthetic */ int f$7;

    public /* synthetic */ PlayerActivity$$ExternalSyntheticLambda90(PlayerActivity playerActivity, long j, long j2, float f, long j3, long j4, float f2, int i) {
        this.f$0 = playerActivity;
        this.f$1 = j;
        this.f$2 = j2;
        this.f$3 = f;
        this.f$4 = j3;
        this.f$5 = j4;
        this.f$6 = f2;
        this.f$7 = i;
    }

    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        PlayerActivity.$r8$lambda$tp7r7pQAbbHCmLyvs33ejWIaLnk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, valueAnimator);
    }
}
