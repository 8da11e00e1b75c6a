// Stand-in for the game's frame object allocator (class_9922), handed to the world render; the stand-in allocates nothing.
package net.minecraft;

public class class_9922 {
}
