// Stand-in for the game's door block (class_2323): a thin panel, swung a quarter turn when open (one cell tall here).
package net.minecraft;

public class class_2323 extends class_2248 {
    @Override
    class_265 shape(class_2680 s, boolean outline) {
        class_2350 f = s.method_11654(class_2741.field_12481);
        // Opening turns one way here; the game's door also turns by hinge side.
        if (s.method_11654(class_2741.field_12537)) f = class_2741.direction(-f.method_10165(), 0, f.method_10148());
        return new class_265(plate(f, 3 / 16.0));
    }
}
