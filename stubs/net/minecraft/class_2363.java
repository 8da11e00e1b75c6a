// Stand-in for a block the player uses to smelt (class_2363).
package net.minecraft;

public class class_2363 extends class_2343 {
}
