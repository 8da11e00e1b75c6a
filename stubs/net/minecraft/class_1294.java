// Stand-in for the game's status effects (class_1294): the effects the code asks a living entity about.
package net.minecraft;

public final class class_1294 {
    public static final class_1294 field_5899 = new class_1294("poison");
    public static final class_1294 field_5920 = new class_1294("wither");
    private final String name;

    private class_1294(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
