// Stand-in for the game's light type (class_1944).
package net.minecraft;

public enum class_1944 {
    field_9284, // sky
    field_9282  // block
}
