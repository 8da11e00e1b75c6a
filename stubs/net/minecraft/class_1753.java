// Stand-in for the game's bow (class_1753): draw progress from the ticks it has been held.
package net.minecraft;

public class class_1753 extends class_1792 {
    public class_1753() {
        super("bow");
    }

    /** 0..1 draw, eased: a full draw takes 20 ticks. */
    public static float method_7722(int useTicks) {
        float f = useTicks / 20f;
        f = (f * f + f * 2f) / 3f;
        return Math.min(f, 1f);
    }
}
