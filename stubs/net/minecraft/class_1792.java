// Stand-in for the game's item (class_1792): a named kind of thing with a rarity and an optional glint.
package net.minecraft;

public class class_1792 {
    final String name;
    final class_1814 rarity;
    final boolean glint;

    public class_1792(String name) {
        this(name, class_1814.field_8906, false);
    }

    public class_1792(String name, class_1814 rarity, boolean glint) {
        this.name = name;
        this.rarity = rarity;
        this.glint = glint;
    }

    @Override
    public String toString() {
        return name;
    }
}
