// Stand-in for the game's container handler (class_1703): the identity a container screen and the player share.
package net.minecraft;

public class class_1703 {
}
