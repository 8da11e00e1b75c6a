// Stand-in for the game's sound category (class_3419).
package net.minecraft;

/**
 * The game has more categories.
 */
public enum class_3419 {
    field_15250, // master
    field_15253, // music
    field_15246, // ambient
    field_61058, // interface
    field_15245  // blocks and other world sounds
}
