// Stand-in for the game's stairs block (class_2510): a half slab plus a raised half toward its facing.
package net.minecraft;

public class class_2510 extends class_2248 {
    @Override
    class_265 shape(class_2680 s, boolean outline) {
        // Straight stairs only; the game also forms inner and outer corners.
        return new class_265(plate(vertical(s.method_11654(class_2741.field_12518)), 0.5),
                plate(s.method_11654(class_2741.field_12481), 0.5));
    }
}
