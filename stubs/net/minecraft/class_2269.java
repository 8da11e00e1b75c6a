// Stand-in for a block the player presses (class_2269).
package net.minecraft;

public class class_2269 extends class_2248 {
}
