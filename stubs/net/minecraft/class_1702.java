// Stand-in for the game's hunger manager (class_1702), the type class_1657.method_7344 returns: the food level.
package net.minecraft;

public class class_1702 {
    public int foodLevel = 20;

    public int method_7586() {
        return foodLevel;
    }
}
