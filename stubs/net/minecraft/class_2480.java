// Stand-in for a container block the player opens (class_2480).
package net.minecraft;

public class class_2480 extends class_2343 {
}
