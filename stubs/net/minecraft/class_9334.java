// Stand-in for the game's data component types (class_9334).
package net.minecraft;

public final class class_9334 {
    public static final class_9331<class_9278> field_49649 = new class_9331<>(); // charged projectiles

    private class_9334() {
    }
}
