// Stand-in for the game's action result (class_1269): whether an interaction was taken up.
package net.minecraft;

public enum class_1269 {
    SUCCESS, PASS, FAIL
}
