// Stand-in for the game's trapdoor block (class_2533): a thin lid at its half, or against the wall behind its facing when open.
package net.minecraft;

public class class_2533 extends class_2248 {
    @Override
    class_265 shape(class_2680 s, boolean outline) {
        return new class_265(plate(s.method_11654(class_2741.field_12537)
                ? s.method_11654(class_2741.field_12481).method_10153()
                : vertical(s.method_11654(class_2741.field_12518)), 3 / 16.0));
    }
}
