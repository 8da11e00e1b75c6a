// Stand-in for the game's key binding (class_304): name, default and bound key, category, held state and queued presses.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();
    private static final Map<class_3675.class_306, List<class_304>> BY_KEY = new HashMap<>();

    private final String name;
    private final class_3675.class_306 defaultKey;
    private final class_11900 category;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String name, class_3675.class_307 type, int code, class_11900 category) {
        this.name = name;
        this.defaultKey = type.method_1447(code);
        this.boundKey = defaultKey;
        this.category = category;
        ALL.add(this);
        BY_KEY.computeIfAbsent(boundKey, k -> new ArrayList<>()).add(this);
    }

    public String name() {
        return name;
    }

    public class_3675.class_306 boundKey() {
        return boundKey;
    }

    /** Held now. */
    public boolean method_1434() {
        return pressed;
    }

    /** Takes one queued press, if any. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Rebinds; the key lookup follows on the next method_1426. */
    public void method_1422(class_3675.class_306 key) {
        boundKey = key;
    }

    /** The bound key's display text. */
    public class_2561 method_16007() {
        return class_2561.method_43470(boundKey.displayName());
    }

    /** Rebuilds the key-to-bindings lookup from the bound keys. */
    public static void method_1426() {
        BY_KEY.clear();
        for (class_304 b : ALL) BY_KEY.computeIfAbsent(b.boundKey, k -> new ArrayList<>()).add(b);
    }

    /** Stand-in key event: a press holds and queues one press on every binding of the key, a release lets go. */
    public static void onKey(class_3675.class_306 key, boolean down) {
        if (key == class_3675.field_16237) return;
        for (class_304 b : BY_KEY.getOrDefault(key, List.of())) {
            b.pressed = down;
            if (down) b.timesPressed++;
        }
    }

    /** Lets go of every binding (a screen opened). */
    public static void unpressAll() {
        for (class_304 b : ALL) b.pressed = false;
    }

    public static class class_11900 {
        private final class_2960 id;

        private class_11900(class_2960 id) {
            this.id = id;
        }

        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
