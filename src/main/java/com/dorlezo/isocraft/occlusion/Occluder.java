package com.dorlezo.isocraft.occlusion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One foreground occluder with its position, category and weight. */
@Environment(EnvType.CLIENT)
public record Occluder(double x, double y, double z, OccluderCategory category, float weight) {
}
