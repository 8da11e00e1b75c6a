// Stand-in for the game's armor stand (class_1531): a living entity that may be a marker; using it swaps the held item.
package net.minecraft;

public class class_1531 extends class_1309 {
    public boolean marker;

    public class_1531(class_1937 world) {
        super(world, "armor_stand", 0.5f, 1.975f);
    }

    public boolean method_6912() {
        return marker;
    }
}
