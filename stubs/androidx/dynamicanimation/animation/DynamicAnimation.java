// Stand-in for androidx.dynamicanimation (not served by a registry here): the members RabexMotion
// calls. The animation really steps on Choreographer frames and calls its update and end listeners.
package androidx.dynamicanimation.animation;

import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;

public abstract class DynamicAnimation<T extends DynamicAnimation<T>> {
    public static final float MIN_VISIBLE_CHANGE_PIXELS = 1f;

    /** A float property of a view that an animation drives. */
    public abstract static class ViewProperty {
        public abstract void setValue(View view, float value);
        public abstract float getValue(View view);
    }

    public static final ViewProperty ALPHA = new ViewProperty() {
        @Override public void setValue(View v, float value) { v.setAlpha(value); }
        @Override public float getValue(View v) { return v.getAlpha(); }
    };
    public static final ViewProperty SCALE_X = new ViewProperty() {
        @Override public void setValue(View v, float value) { v.setScaleX(value); }
        @Override public float getValue(View v) { return v.getScaleX(); }
    };
    public static final ViewProperty SCALE_Y = new ViewProperty() {
        @Override public void setValue(View v, float value) { v.setScaleY(value); }
        @Override public float getValue(View v) { return v.getScaleY(); }
    };

    public interface OnAnimationUpdateListener {
        void onAnimationUpdate(DynamicAnimation animation, float value, float velocity);
    }

    public interface OnAnimationEndListener {
        void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity);
    }

    /**
     * The library lowers this default for alpha and scale properties; this stub keeps one pixel
     * for all.
     */
    float value, velocity, minVisibleChange = MIN_VISIBLE_CHANGE_PIXELS;
    boolean running;
    private long lastFrameNanos;
    private final ArrayList<OnAnimationUpdateListener> updates = new ArrayList<>();
    private final ArrayList<OnAnimationEndListener> ends = new ArrayList<>();
    private final Choreographer.FrameCallback frame = this::onFrame;

    abstract float read();
    abstract void write(float v);
    /** Advances value and velocity by dt seconds; returns true when the animation has settled. */
    abstract boolean step(float dt);

    @SuppressWarnings("unchecked")
    public T setStartVelocity(float v) { velocity = v; return (T) this; }

    @SuppressWarnings("unchecked")
    public T setMinimumVisibleChange(float change) {
        if (change <= 0) throw new IllegalArgumentException("Minimum visible change must be positive.");
        minVisibleChange = change;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addUpdateListener(OnAnimationUpdateListener l) { updates.add(l); return (T) this; }

    @SuppressWarnings("unchecked")
    public T addEndListener(OnAnimationEndListener l) { ends.add(l); return (T) this; }

    public boolean isRunning() { return running; }

    /** Starts on the next frame; must be called on the main thread. */
    public void start() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new AndroidRuntimeException("Animations may only be started on the main thread");
        if (running) return;
        running = true;
        value = read();
        lastFrameNanos = 0;
        Choreographer.getInstance().postFrameCallback(frame);
    }

    /**
     * The library's cancel throws AndroidRuntimeException off the main thread; this stub cancels
     * from any thread.
     */
    public void cancel() {
        if (!running) return;
        Choreographer.getInstance().removeFrameCallback(frame);
        finish(true);
    }

    private void onFrame(long nanos) {
        if (!running) return;
        // The library's first frame only records its time and moves nothing; this stub steps a
        // fixed 1/60 s.
        float dt = lastFrameNanos == 0 ? 1f / 60f : Math.min(0.064f, (nanos - lastFrameNanos) / 1e9f);
        lastFrameNanos = nanos;
        boolean done = step(Math.max(dt, 0.001f));
        write(value);
        for (OnAnimationUpdateListener l : new ArrayList<>(updates)) l.onAnimationUpdate(this, value, velocity);
        if (done) finish(false);
        else Choreographer.getInstance().postFrameCallback(frame);
    }

    private void finish(boolean canceled) {
        running = false;
        for (OnAnimationEndListener l : new ArrayList<>(ends)) l.onAnimationEnd(this, canceled, value, velocity);
    }
}
