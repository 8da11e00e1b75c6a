// Stand-in for the game's shader uniform type (class_10789).
package net.minecraft;

public enum class_10789 {
    /** A uniform block backed by a GPU buffer. */
    field_60031
}
