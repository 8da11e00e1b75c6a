// Stand-in for the game's block state (class_2680): a block plus property values, with its shapes, fluid and tags.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public class class_2680 {
    private static int nextId;

    final int id = nextId++;
    private final class_2248 block;
    private final Map<class_2741<?>, Object> values;
    private class_265 collision, outline;

    class_2680(class_2248 block, Map<class_2741<?>, Object> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 block) {
        return this.block == block;
    }

    public boolean method_26215() {
        return block.has(class_2248.AIR);
    }

    /** Opaque and filling the whole cell. */
    public boolean method_26216() {
        return !block.has(class_2248.NOT_OPAQUE) && class_2248.method_9614(shape(false));
    }

    /** Whether placing a block here replaces this one. */
    public boolean method_45474() {
        return block.has(class_2248.REPLACEABLE);
    }

    public class_3610 method_26227() {
        return block.fluid;
    }

    /**
     * A block has one tag at most here, unlike the game, where it can be in many.
     */
    public boolean method_26164(class_3481 tag) {
        return block.tag == tag;
    }

    public class_2464 method_26217() {
        return method_26215() || !block.fluid.method_15769() ? class_2464.INVISIBLE : class_2464.field_11458;
    }

    public boolean method_28498(class_2741<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_11654(class_2741<T> property) {
        Object value = values.get(property);
        if (value == null) throw new IllegalArgumentException(block + " has no property " + property);
        return (T) value;
    }

    /** Stand-in only: the same block with one property changed. */
    public <T> class_2680 with(class_2741<T> property, T value) {
        method_11654(property);
        Map<class_2741<?>, Object> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    <T> class_2680 withParsed(class_2741<T> property, String value) {
        return with(property, property.parse(value));
    }

    /** Seed for the block's model variant, from its position. */
    public long method_26190(class_2338 pos) {
        return pos.method_10063() * 0x9E3779B97F4A7C15L;
    }

    /**
     * World and position are ignored here; in the game a block's shape can depend on them.
     */
    public class_265 method_26220(class_1937 world, class_2338 pos) {
        return shape(false);
    }

    public class_265 method_26218(class_1937 world, class_2338 pos) {
        return shape(true);
    }

    /** The collision or outline shape; it depends on the state only, so it is kept once made. */
    class_265 shape(boolean outline) {
        if (outline) return this.outline != null ? this.outline : (this.outline = block.shape(this, true));
        return collision != null ? collision : (collision = block.shape(this, false));
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return block.name;
        StringJoiner j = new StringJoiner(",", block.name + "[", "]");
        values.forEach((p, v) -> j.add(p.name + "=" + class_2741.name(v)));
        return j.toString();
    }
}
