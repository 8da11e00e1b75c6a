// Stand-in for a block the player uses by interacting with it (class_3718).
package net.minecraft;

public class class_3718 extends class_2248 {
}
