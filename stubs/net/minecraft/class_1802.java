// Stand-in for the game's item list (class_1802), plus a stand-in-only lookup by name (block names give block items).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1802 {
    private static final Map<String, class_1792> BY_NAME = new HashMap<>();
    static final class_1792 AIR = reg(new class_1792("air"));
    public static final class_1792 field_8639 = reg(new class_1781()); // firework rocket

    static {
        reg(new class_1753());
        reg(new class_1764());
        reg(new class_1792("arrow"));
        reg(new Thrown("snowball"));
        reg(new Thrown("egg"));
        reg(new class_1792("diamond", class_1814.field_8907, false));
        reg(new class_1792("golden_apple", class_1814.field_8903, false));
        reg(new class_1792("enchanted_golden_apple", class_1814.field_8904, true));
    }

    /** A thrown projectile item such as a snowball. */
    static final class Thrown extends class_1792 implements class_9463 {
        Thrown(String name) {
            super(name);
        }
    }

    private class_1802() {
    }

    private static class_1792 reg(class_1792 item) {
        BY_NAME.put(item.name, item);
        return item;
    }

    /** Stand-in only: the item named so, or the block item of the block named so; null if neither. */
    public static class_1792 byName(String name) {
        class_1792 item = BY_NAME.get(name);
        if (item == null) {
            class_2248 block = class_2246.byName(name);
            if (block != null && !block.method_9564().method_26215()) item = reg(new class_1747(block));
        }
        return item;
    }
}
