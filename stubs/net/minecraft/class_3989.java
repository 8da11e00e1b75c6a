// Stand-in for the game's travelling trader kind (class_3989): a living entity one trades with.
package net.minecraft;

public class class_3989 extends class_1309 {
    public class_3989(class_1937 world) {
        super(world, "wandering_trader", 0.6f, 1.95f, 1.62f);
    }
}
