// Stand-in for a block the player uses by interacting with it (class_3717).
package net.minecraft;

public class class_3717 extends class_2248 {
}
