// Stand-in for the game's item rarity (class_1814), the type class_1799.method_7932 returns.
package net.minecraft;

public enum class_1814 {
    field_8906, // common
    field_8907, // uncommon
    field_8903, // rare
    field_8904  // epic
}
