// Stand-in for the game's block render type (class_2464).
package net.minecraft;

public enum class_2464 {
    field_11458, // drawn from its block model
    INVISIBLE    // air: nothing drawn (stand-in name)
}
