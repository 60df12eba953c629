// Stand-in for androidx.dynamicanimation's SpringAnimation: integrates the spring force each frame
// (unit mass) until the value rests at the final position within the minimum visible change.
package androidx.dynamicanimation.animation;

import android.view.View;

public final class SpringAnimation extends DynamicAnimation<SpringAnimation> {
    private final FloatValueHolder holder;
    private final View view;
    private final ViewProperty property;
    private SpringForce spring;

    public SpringAnimation(FloatValueHolder holder) { this.holder = holder; view = null; property = null; }

    public SpringAnimation(View view, ViewProperty property) { this.view = view; this.property = property; holder = null; }

    public SpringAnimation setSpring(SpringForce force) { spring = force; return this; }

    public SpringForce getSpring() { return spring; }

    @Override float read() { return holder != null ? holder.getValue() : property.getValue(view); }

    @Override void write(float v) { if (holder != null) holder.setValue(v); else property.setValue(view, v); }

    @Override boolean step(float dt) {
        // The library throws this from start(); this stub waits for the first frame.
        if (spring == null) throw new UnsupportedOperationException("Incomplete SpringAnimation: Either final position or a spring force needs to be set.");
        double k = spring.stiffness, c = 2 * spring.dampingRatio * Math.sqrt(k);
        double x = value - spring.finalPosition, v = velocity;
        int n = Math.max(1, (int) Math.ceil(dt / 0.002f));
        double h = dt / n;
        for (int i = 0; i < n; i++) {
            v += (-k * x - c * v) * h;
            x += v * h;
        }
        value = (float) (spring.finalPosition + x);
        velocity = (float) v;
        // The library settles within 0.75 of the minimum visible change; this stub uses the whole
        // value.
        if (Math.abs(x) < minVisibleChange && Math.abs(v) < minVisibleChange * 62.5f) {
            value = spring.finalPosition;
            velocity = 0;
            return true;
        }
        return false;
    }
}
