// Stand-in for the game's chunk renderer region (class_853): the block and fluid reads a section mesh is built from.
package net.minecraft;

public class class_853 {
    private final class_1937 world;

    public class_853(class_1937 world) {
        this.world = world;
    }

    public class_2680 method_8320(class_2338 pos) {
        return world.method_8320(pos);
    }

    public class_3610 method_8316(class_2338 pos) {
        return world.method_8316(pos);
    }
}
