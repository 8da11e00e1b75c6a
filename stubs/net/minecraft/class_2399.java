// Stand-in for the game's ladder block (class_2399): a thin plate on the wall behind its facing.
package net.minecraft;

public class class_2399 extends class_2248 {
    @Override
    class_265 shape(class_2680 s, boolean outline) {
        return new class_265(plate(s.method_11654(class_2741.field_12481).method_10153(), 3 / 16.0));
    }
}
