// Stand-in for a block the player uses to repair items (class_2199).
package net.minecraft;

public class class_2199 extends class_2248 {
}
