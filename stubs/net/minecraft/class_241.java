// Stand-in for the game's 2D float vector (class_241), e.g. the movement input (x sideways, y forward).
package net.minecraft;

public class class_241 {
    public final float x, y;

    public class_241(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Unit vector; a (near) zero vector stays zero. */
    public class_241 method_35581() {
        float len = (float) Math.sqrt(x * x + y * y);
        return len < 1.0e-4f ? new class_241(0f, 0f) : new class_241(x / len, y / len);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
