package com.dorlezo.isocraft.occlusion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Foreground occluder classes, each with a display color. */
@Environment(EnvType.CLIENT)
public enum OccluderCategory {
    ROOF(0xFF5050),
    WALL(0x50A8FF),
    LEAVES(0x50FF70);

    private final int rgb;

    OccluderCategory(int rgb) { this.rgb = rgb; }

    /** Category color with an alpha derived from the weight, clamped to 0.2..1. */
    public int colorWithAlpha(float weight) {
        // Example: weight 0.5 gives alpha 127. Weights below 0.2, including negative ones, give
        // 51.
        final int a = (int)(Math.max(0.2F, Math.min(1F, weight)) * 255F);
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
