// Stand-in for the game's fence gate block (class_2349): a bar across the cell that stops nothing when open.
package net.minecraft;

public class class_2349 extends class_2248 {
    @Override
    class_265 shape(class_2680 s, boolean outline) {
        if (!outline && s.method_11654(class_2741.field_12537)) return class_265.EMPTY;
        boolean alongX = s.method_11654(class_2741.field_12481).method_10165() != 0;
        // Collision stays one cell tall here; the game's closed gate collides 1.5 tall.
        return new class_265(alongX ? new class_238(0, 0, 0.375, 1, 1, 0.625) : new class_238(0.375, 0, 0, 0.625, 1, 1));
    }
}
