// Stand-in for the game's second rideable animal kind (class_8836): a taller mount, ridden like the horse kind.
package net.minecraft;

public class class_8836 extends class_1496 {
    public class_8836(class_1937 world) {
        super(world);
    }
}
