// Stand-in for the game's firework rocket item (class_1781), a projectile item.
package net.minecraft;

public class class_1781 extends class_1792 implements class_9463 {
    public class_1781() {
        super("firework_rocket");
    }
}
