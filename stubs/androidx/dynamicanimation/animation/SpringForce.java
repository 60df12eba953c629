// Stand-in for androidx.dynamicanimation's SpringForce: a damped spring towards a final position.
package androidx.dynamicanimation.animation;

/**
 * Holds the final position, stiffness and damping ratio with the library's defaults and checks,
 * but unlike the library class it computes no spring motion.
 */
public final class SpringForce {
    float finalPosition, stiffness = 1500f, dampingRatio = 0.5f;

    public SpringForce(float finalPosition) { this.finalPosition = finalPosition; }

    public SpringForce setStiffness(float stiffness) {
        if (stiffness <= 0) throw new IllegalArgumentException("Spring stiffness constant must be positive.");
        this.stiffness = stiffness;
        return this;
    }

    public SpringForce setDampingRatio(float ratio) {
        if (ratio < 0) throw new IllegalArgumentException("Damping ratio must be non-negative");
        this.dampingRatio = ratio;
        return this;
    }

    public float getFinalPosition() { return finalPosition; }
}
