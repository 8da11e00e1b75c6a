// Stand-in for the game's scaffolding block (class_3736): climbable frame; only its top deck stops motion.
package net.minecraft;

public class class_3736 extends class_2248 {
    @Override
    class_265 shape(class_2680 s, boolean outline) {
        return outline ? class_265.FULL_CUBE : new class_265(plate(class_2741.direction(0, 1, 0), 0.125));
    }
}
