// Stand-in for the game's data component type (class_9331<T>), the type of class_9334's constants: a key for a stack's component value.
package net.minecraft;

public final class class_9331<T> {
}
