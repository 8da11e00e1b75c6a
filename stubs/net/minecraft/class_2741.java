// Stand-in for the game's block state properties (class_2741); each constant is itself a property here.
package net.minecraft;

import java.util.function.Function;

public final class class_2741<T> {
    public static final class_2741<Boolean> field_12537 = new class_2741<>("open", "false", Boolean::valueOf);
    public static final class_2741<class_2350> field_12481 = new class_2741<>("facing", "north", class_2741::facing);
    public static final class_2741<class_2760> field_12518 =
            new class_2741<>("half", "bottom", s -> s.equals("top") ? class_2760.TOP : class_2760.field_12617);

    final String name;
    final String defaultValue;
    private final Function<String, T> parser;

    private class_2741(String name, String defaultValue, Function<String, T> parser) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    /**
     * An unknown value parses to false for open and to bottom for half in this stub, while the
     * game's property parse gives an empty result for a value it does not know.
     */
    T parse(String value) {
        return parser.apply(value);
    }

    /** The direction with the given unit offset. */
    static class_2350 direction(int x, int y, int z) {
        for (class_2350 d : class_2350.values()) {
            if (d.method_10148() == x && d.method_10164() == y && d.method_10165() == z) return d;
        }
        throw new IllegalArgumentException(x + "," + y + "," + z);
    }

    static class_2350 facing(String name) {
        return switch (name) {
            case "north" -> direction(0, 0, -1);
            case "south" -> direction(0, 0, 1);
            case "west" -> direction(-1, 0, 0);
            case "east" -> direction(1, 0, 0);
            default -> throw new IllegalArgumentException("facing " + name);
        };
    }

    static String name(Object value) {
        if (value instanceof class_2350 d) {
            return d.method_10148() > 0 ? "east" : d.method_10148() < 0 ? "west" : d.method_10165() > 0 ? "south"
                    : d.method_10165() < 0 ? "north" : d.method_10164() > 0 ? "up" : "down";
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
