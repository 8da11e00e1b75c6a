// Stand-in for the game's chest block (class_2281): a container slightly smaller than the cell, with a block entity.
package net.minecraft;

public class class_2281 extends class_2343 {
    @Override
    class_265 shape(class_2680 s, boolean outline) {
        return new class_265(new class_238(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375));
    }
}
