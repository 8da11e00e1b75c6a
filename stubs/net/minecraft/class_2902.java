// Stand-in for the game's heightmap (class_2902); class_2903 names which blocks count toward a column's top.
package net.minecraft;

public class class_2902 {
    public enum class_2903 {
        field_13203; // blocks that stop motion, and fluids

        boolean counts(class_2680 state) {
            return !state.shape(false).method_1110() || !state.method_26227().method_15769();
        }
    }
}
