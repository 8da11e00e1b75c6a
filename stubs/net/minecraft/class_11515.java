// Stand-in for the game's block render layers (class_11515): each layer draws its terrain with one pipeline.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_11515 {
    /** Solid. */
    public static final class_11515 field_60923 = new class_11515(0, class_10799.terrain("solid_terrain", null, false));
    /** Cutout. */
    public static final class_11515 field_60925 = new class_11515(1, class_10799.terrain("cutout_terrain", 0.5f, false));
    /** Translucent. */
    public static final class_11515 field_60926 = new class_11515(2, class_10799.terrain("translucent_terrain", 0.01f, true));
    /** Tripwire. */
    public static final class_11515 field_60927 = new class_11515(3, class_10799.terrain("tripwire_terrain", 0.1f, true));
    static final int COUNT = 4;

    /** 0..COUNT-1, for per-layer arrays. */
    final int index;
    private final RenderPipeline field_60928;

    private class_11515(int index, RenderPipeline pipeline) {
        this.index = index;
        this.field_60928 = pipeline;
    }

    /** The pipeline this layer's terrain is drawn with. */
    public RenderPipeline pipeline() {
        return field_60928;
    }
}
