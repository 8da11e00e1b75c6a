// Stand-in for the game's block half value (class_2760), e.g. of stairs, slabs and trapdoors.
package net.minecraft;

public enum class_2760 {
    field_12617, // bottom
    TOP;         // stand-in name; the project only names the bottom

    @Override
    public String toString() {
        return this == TOP ? "top" : "bottom";
    }
}
