// Stand-in for the game's block-entity model renderer types (class_11683) and its crumbling overlay (class_11792).
package net.minecraft;

public class class_11683 {
    /** The block-breaking overlay drawn over a block entity; the stand-in world renderer passes none. */
    public static class class_11792 {
    }
}
