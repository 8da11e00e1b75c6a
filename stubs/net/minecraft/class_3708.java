// Stand-in for a container block the player opens (class_3708).
package net.minecraft;

public class class_3708 extends class_2343 {
}
