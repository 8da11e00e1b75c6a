// Stand-in for a block the player uses to brew (class_2260).
package net.minecraft;

public class class_2260 extends class_2343 {
}
