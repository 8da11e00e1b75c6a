// Stand-in for the game's block-entity render state (class_11954): what is drawn for one block entity in a frame.
package net.minecraft;

public class class_11954 {
    public final class_2338 pos;

    public class_11954(class_2338 pos) {
        this.pos = pos;
    }
}
