// Stand-in for a block the player uses by interacting with it (class_3711).
package net.minecraft;

public class class_3711 extends class_2248 {
}
