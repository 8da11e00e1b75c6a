// Stand-in for the game's camera submersion type (class_5636): what fluid the camera is in.
package net.minecraft;

public enum class_5636 {
    field_27886, // water
    field_27885, // lava
    field_27888  // none
}
