// Stand-in for androidx.dynamicanimation's FloatValueHolder: a plain float an animation drives.
package androidx.dynamicanimation.animation;

public final class FloatValueHolder {
    private float value;

    public FloatValueHolder(float value) { this.value = value; }

    public void setValue(float value) { this.value = value; }

    public float getValue() { return value; }
}
