// Stand-in for the game's render layer (class_12249): a named kind of buffered geometry and the pipeline it is drawn with.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class class_12249 {
    private static final class_12249 TRANSLUCENT_BLOCKS = new class_12249("translucent_moving_block",
            class_10799.terrain("translucent_moving_block", 0.01f, true));

    public final String name;
    public final RenderPipeline pipeline;

    private class_12249(String name, RenderPipeline pipeline) {
        this.name = name;
        this.pipeline = pipeline;
    }

    /** Translucent block geometry drawn during the world pass. */
    public static class_12249 method_75977() {
        return TRANSLUCENT_BLOCKS;
    }

    @Override
    public String toString() {
        return name;
    }
}
