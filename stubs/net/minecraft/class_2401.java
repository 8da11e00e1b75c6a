// Stand-in for a block the player toggles (class_2401).
package net.minecraft;

public class class_2401 extends class_2248 {
}
