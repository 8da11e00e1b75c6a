// Stand-in for a block the player uses by interacting with it (class_3962).
package net.minecraft;

public class class_3962 extends class_2248 {
}
