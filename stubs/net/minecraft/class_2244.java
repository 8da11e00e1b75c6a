// Stand-in for a block the player sleeps in (class_2244).
package net.minecraft;

public class class_2244 extends class_2343 {
}
