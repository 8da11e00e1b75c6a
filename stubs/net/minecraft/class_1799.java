// Stand-in for the game's item stack (class_1799): an item, a count and a map of data components.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 EMPTY = new class_1799(class_1802.AIR, 0);
    private final class_1792 item;
    int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.AIR : item;
    }

    public boolean method_7960() {
        return item == class_1802.AIR || count <= 0;
    }

    /** Stand-in: uses up n items. */
    public void decrement(int n) {
        count -= n;
    }

    public boolean method_7958() {
        return method_7909().glint;
    }

    public class_1814 method_7932() {
        return method_7909().rarity;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_58695(class_9331<T> type, T fallback) {
        // Only components set on this stack are seen here, unlike the game, where the item's
        // default components also answer before the fallback.
        return (T) components.getOrDefault(type, fallback);
    }

    public <T> void set(class_9331<T> type, T value) {
        components.put(type, value);
    }

    @Override
    public String toString() {
        return method_7960() ? "empty" : count + " " + item;
    }
}
