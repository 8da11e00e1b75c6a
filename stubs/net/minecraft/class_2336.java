// Stand-in for a container block the player opens (class_2336).
package net.minecraft;

public class class_2336 extends class_2343 {
}
