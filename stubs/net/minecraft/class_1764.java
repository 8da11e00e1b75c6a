// Stand-in for the game's crossbow (class_1764): loaded when its stack holds charged projectiles.
package net.minecraft;

public class class_1764 extends class_1792 {
    public class_1764() {
        super("crossbow");
    }

    public static boolean method_7781(class_1799 stack) {
        return !stack.method_58695(class_9334.field_49649, class_9278.field_49298).isEmpty();
    }
}
