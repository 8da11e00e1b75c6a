// Stand-in for the game's fluid state (class_3610): empty, water or lava.
package net.minecraft;

public final class class_3610 {
    public static final class_3610 EMPTY = new class_3610("empty"), WATER = new class_3610("water"),
            LAVA = new class_3610("lava");

    private final String name;

    private class_3610(String name) {
        this.name = name;
    }

    public boolean method_15769() {
        return this == EMPTY;
    }

    @Override
    public String toString() {
        return name;
    }
}
