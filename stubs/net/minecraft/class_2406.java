// Stand-in for a block the player uses by interacting with it (class_2406).
package net.minecraft;

public class class_2406 extends class_2248 {
}
