// Stand-in for the game's render tick counter (class_9779): the progress between ticks a frame is drawn at.
package net.minecraft;

public class class_9779 {
    /** 1: in the stand-in each frame directly follows its tick, so the latest state is shown. */
    public float tickProgress() {
        return 1.0F;
    }
}
