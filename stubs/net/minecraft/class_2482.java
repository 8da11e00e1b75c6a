// Stand-in for the game's slab block (class_2482): the bottom or top half of the cell.
package net.minecraft;

public class class_2482 extends class_2248 {
    @Override
    class_265 shape(class_2680 s, boolean outline) {
        return new class_265(plate(vertical(s.method_11654(class_2741.field_12518)), 0.5));
    }
}
