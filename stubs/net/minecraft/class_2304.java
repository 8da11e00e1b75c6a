// Stand-in for a block the player uses to craft (class_2304).
package net.minecraft;

public class class_2304 extends class_2248 {
}
