// Stand-in for a block the player uses by interacting with it (class_2428).
package net.minecraft;

public class class_2428 extends class_2248 {
}
