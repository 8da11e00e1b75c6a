// Stand-in for a block the player uses by interacting with it (class_3713).
package net.minecraft;

public class class_3713 extends class_2248 {
}
