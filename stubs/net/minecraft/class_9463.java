// Stand-in for the game's projectile item kind (class_9463): items that are thrown or shot.
package net.minecraft;

public interface class_9463 {
}
