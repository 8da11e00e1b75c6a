// Stand-in for the game's item frame (class_1533): a hittable thing on a wall; using it turns its rotation.
package net.minecraft;

public class class_1533 extends class_1297 {
    public int rotation;

    public class_1533(class_1937 world) {
        super(world, "item_frame", 0.75f, 0.75f, 0.375f);
    }

    @Override
    protected void tickPhysics() {
        // hangs in place
    }

    @Override
    public boolean method_5863() {
        return !removed;
    }
}
