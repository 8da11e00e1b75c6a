// Stand-in for the game's movement input (class_744): the key snapshot and the movement vector (x = left, y = forward).
package net.minecraft;

public class class_744 {
    public class_10185 field_54155 = class_10185.DEFAULT;
    protected class_241 field_55868 = new class_241(0f, 0f);

    /** Input tick; this plain input holds still. */
    public void method_3129() {
    }
}
