// Stand-in for a block the player uses to enchant (class_2331).
package net.minecraft;

public class class_2331 extends class_2343 {
}
