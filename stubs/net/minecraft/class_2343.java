// Stand-in for a block the player uses by interacting with it (class_2343); the containers, furnace, bed, enchanting table and brewing stand are ones.
package net.minecraft;

public class class_2343 extends class_2248 {
}
