// Stand-in for the game's player abilities (class_1656), the type class_1657.method_31549 returns.
package net.minecraft;

public class class_1656 {
    public boolean field_7479; // flying
}
