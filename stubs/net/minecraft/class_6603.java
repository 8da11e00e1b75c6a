// Stand-in for the game's chunk data packet payload (class_6603); class_6605 visits its block entities.
package net.minecraft;

public class class_6603 {
    public interface class_6605 {
    }
}
