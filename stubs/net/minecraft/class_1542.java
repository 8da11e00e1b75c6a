// Stand-in for the game's dropped item (class_1542): falls, and after a short delay goes into a touching player's hotbar.
package net.minecraft;

public class class_1542 extends class_1297 {
    private final class_1799 stack;
    private int pickupDelay = 10;

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        super(world, "item", 0.25f, 0.25f, 0.2125f);
        this.stack = stack;
        setPos(x, y, z);
    }

    public class_1799 method_6983() {
        return stack;
    }

    @Override
    public void tick() {
        super.tick();
        if (removed || pickupDelay > 0 && pickupDelay-- > 0) return;
        for (class_1297 e : world.method_8333(this, method_5829().method_1014(1.0), e -> e instanceof class_1657)) {
            if (((class_1657) e).giveItem(stack) || stack.method_7960()) {
                removed = true;
                return;
            }
        }
    }
}
