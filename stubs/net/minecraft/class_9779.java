// Stand-in for the game's render tick counter (class_9779): the progress between ticks a frame is drawn at.
package net.minecraft;

public class class_9779 {
    /** 1 right after a tick in the stand-in, since each frame follows its tick: the latest state is shown. */
    private float tickProgress = 1.0F;

    public float tickProgress() {
        return tickProgress;
    }

    public void setTickProgress(float tickProgress) {
        this.tickProgress = tickProgress;
    }
}
