// Stand-in for the game's tameable animal (class_1321): a wolf-sized living entity that may be tamed.
package net.minecraft;

public class class_1321 extends class_1309 {
    public boolean tamed;

    public class_1321(class_1937 world) {
        super(world, "wolf", 0.6f, 0.85f);
    }

    public boolean method_6181() {
        return tamed;
    }
}
