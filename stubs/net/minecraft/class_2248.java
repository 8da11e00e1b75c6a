// Stand-in for the game's block (class_2248): name, flags, properties, tag, fluid, light and shape; states are interned.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2248 {
    static final int AIR = 1, NOT_OPAQUE = 2, REPLACEABLE = 4, CUTOUT = 8, TRANSLUCENT = 16, BLOCK_ENTITY = 32,
            NO_COLLISION = 64;

    String name;
    int flags;
    class_3610 fluid = class_3610.EMPTY;
    class_3481 tag;
    int light;
    final List<class_2741<?>> props = new ArrayList<>();
    private final Map<Map<class_2741<?>, Object>, class_2680> states = new HashMap<>();
    private class_2680 defaultState;

    void init(String name, int flags, class_2741<?>... props) {
        this.name = name;
        this.flags = flags;
        Map<class_2741<?>, Object> values = new LinkedHashMap<>();
        for (class_2741<?> p : props) {
            this.props.add(p);
            values.put(p, p.parse(p.defaultValue));
        }
        defaultState = state(values);
    }

    boolean has(int flag) {
        return (flags & flag) != 0;
    }

    class_2680 state(Map<class_2741<?>, Object> values) {
        return states.computeIfAbsent(values, v -> new class_2680(this, v));
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    /** Whether the shape fills the whole cell. */
    public static boolean method_9614(class_265 shape) {
        // Only a single box covering the cell counts here. The game also accepts several boxes
        // that together fill the cell exactly, and rejects shapes that reach outside it.
        for (class_238 b : shape.boxes()) {
            if (b.field_1323 <= 0 && b.field_1322 <= 0 && b.field_1321 <= 0
                    && b.field_1320 >= 1 && b.field_1325 >= 1 && b.field_1324 >= 1) return true;
        }
        return false;
    }

    /** The state's raw id. */
    public static int method_9507(class_2680 state) {
        return state.id;
    }

    /** The state's collision or outline shape. Subclasses with other shapes override this. */
    class_265 shape(class_2680 state, boolean outline) {
        if (has(AIR) || !fluid.method_15769()) return class_265.EMPTY;
        return !outline && has(NO_COLLISION) ? class_265.EMPTY : class_265.FULL_CUBE;
    }

    /** A slab of thickness t against the cell side that d points to. */
    static class_238 plate(class_2350 d, double t) {
        int x = d.method_10148(), y = d.method_10164(), z = d.method_10165();
        return new class_238(x > 0 ? 1 - t : 0, y > 0 ? 1 - t : 0, z > 0 ? 1 - t : 0,
                x < 0 ? t : 1, y < 0 ? t : 1, z < 0 ? t : 1);
    }

    static class_2350 vertical(class_2760 half) {
        return class_2741.direction(0, half == class_2760.TOP ? 1 : -1, 0);
    }

    @Override
    public String toString() {
        return name;
    }
}
