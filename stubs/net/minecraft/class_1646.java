// Stand-in for the game's villager (class_1646).
package net.minecraft;

public class class_1646 extends class_1309 {
    public class_1646(class_1937 world) {
        super(world, "villager", 0.6f, 1.95f, 1.62f);
    }
}
