// Stand-in for the game's player (class_1657): hotbar with a selected slot, hunger, abilities, reach and screen handlers.
package net.minecraft;

public class class_1657 extends class_1309 {
    public final class_1799[] hotbar = new class_1799[9];
    public int selectedSlot;
    public final class_1703 field_7498 = new class_1703(); // the player's own inventory handler
    public class_1703 field_7512 = field_7498; // the open container's handler
    private final class_1702 hunger = new class_1702();
    private final class_1656 abilities = new class_1656();

    public class_1657(class_1937 world) {
        super(world, "player", 0.6f, 1.8f, 1.62f);
        java.util.Arrays.fill(hotbar, class_1799.EMPTY);
    }

    @Override public class_1799 method_6047() { return hotbar[selectedSlot]; }

    @Override
    public void setStackInHand(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) hotbar[selectedSlot] = stack;
        else super.setStackInHand(hand, stack);
    }

    /** Stand-in: puts the stack into the hotbar (same item first, then an empty slot); false when no room. */
    public boolean giveItem(class_1799 stack) {
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int i = 0; i < 9 && !stack.method_7960(); i++) {
                class_1799 s = hotbar[i];
                if (pass == 0 && !s.method_7960() && s.method_7909() == stack.method_7909()) {
                    // Caps at 64 and ignores components, unlike the game's per-item limit and
                    // component match.
                    int n = Math.min(64 - s.count, stack.count);
                    s.count += n;
                    stack.count -= n;
                } else if (pass == 1 && s.method_7960()) {
                    hotbar[i] = new class_1799(stack.method_7909(), stack.count);
                    stack.count = 0;
                }
            }
        }
        return stack.method_7960();
    }

    public class_1702 method_7344() { return hunger; }
    public class_1656 method_31549() { return abilities; }
    public double method_55754() { return 4.5; } // block reach
    public double method_55755() { return 3.0; } // entity reach
    @Override protected boolean flying() { return abilities.field_7479; }
}
