// Stand-in for the game's packet byte buffer (class_2540): only passed through here, never read.
package net.minecraft;

public class class_2540 {
}
