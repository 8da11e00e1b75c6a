package com.dorlezo.isocraft.menu;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Capability the screen mixins implement: expose the bubble's current layout and centered origin.
 */
@Environment(EnvType.CLIENT)
public interface IsoBubbleScreen {
    /** Recompute the bubble layout. */
    void isocraft$computeBubble();

    /**
     * True only while the bubble is showing; callers treat false as no iso menu open.
     */
    boolean isocraft$bubbleActive();

    float isocraft$bubbleX();

    float isocraft$bubbleY();

    float isocraft$centeredX();

    float isocraft$centeredY();

    /**
     * Scale applied to the bubble layout.
     */
    float isocraft$bubbleScale();
}
