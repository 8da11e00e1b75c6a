// Stand-in for the game's hostile mob kind (class_1569): a zombie-sized living entity.
package net.minecraft;

public class class_1569 extends class_1309 {
    public class_1569(class_1937 world) {
        super(world, "zombie", 0.6f, 1.95f, 1.74f);
    }
}
