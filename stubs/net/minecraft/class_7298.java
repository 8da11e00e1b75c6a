// Stand-in for the game's helper mob kind (class_7298): a small living entity one gives items to.
package net.minecraft;

public class class_7298 extends class_1309 {
    public class_7298(class_1937 world) {
        super(world, "allay", 0.35f, 0.6f);
    }
}
