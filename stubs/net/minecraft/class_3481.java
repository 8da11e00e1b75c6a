// Stand-in for the game's block tags (class_3481); each constant is itself the tag here.
package net.minecraft;

public final class class_3481 {
    public static final class_3481 field_15503 = new class_3481("leaves");
    public static final class_3481 field_15475 = new class_3481("logs");
    public static final class_3481 field_22414 = new class_3481("climbable");

    private final String name;

    private class_3481(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "#" + name;
    }
}
