package com.dorlezo.isocraft.input;

import net.minecraft.class_238;
import net.minecraft.class_243;

/**
 * Shared broadphase volume for iso cursor entity picking: the box spanning the ray, expanded by
 * vanilla's 1.0 margin.
 */
public final class EntityRaySearchBounds {
    private static final double VANILLA_BROADPHASE_MARGIN = 1.0;

    private EntityRaySearchBounds() {}

    public static class_238 around(class_243 origin, class_243 end) {
        // The box's corners are origin and end, inflated by 1.0 on every side so that entities
        // whose boxes poke into the ray's span are still gathered.
        return new class_238(origin, end).method_1014(VANILLA_BROADPHASE_MARGIN);
    }
}
