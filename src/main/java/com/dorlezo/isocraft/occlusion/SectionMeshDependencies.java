/*
 * Expands a packed block position into the packed positions of the sections whose meshes it
 * touches. That is its own section plus, on each axis where the block's low four bits are 0 or 15,
 * the neighbour across that face. forEach streams those sections to a consumer, and affects
 * answers the same question for one candidate section. Both use the same per-axis edge rule, so
 * they always agree.
 */
package com.dorlezo.isocraft.occlusion;

import java.util.function.LongConsumer;

import net.minecraft.class_2338;
import net.minecraft.class_4076;

/**
 * A changed block affects its own section mesh and, when it lies on a section boundary, the
 * adjacent section meshes across that boundary.
 */
public final class SectionMeshDependencies {
    /**
     * Selects the low four bits of a coordinate, which are tested against 0 and 15 to detect a
     * section edge.
     */
    private static final int SECTION_MASK = 15;

    private SectionMeshDependencies() {}

    public static void forEach(long pos, LongConsumer consumer) {
        if (consumer == null) {
            throw new IllegalArgumentException("consumer");
        }
        int x = class_2338.method_10061(pos);
        int y = class_2338.method_10071(pos);
        int z = class_2338.method_10083(pos);
        int sectionX = class_4076.method_18675(x);
        int sectionY = class_4076.method_18675(y);
        int sectionZ = class_4076.method_18675(z);

        // Each axis spans at most two sections, because the low bits cannot be both 0 and 15. A
        // block at x=32, y=5, z=47 (low bits 0, 5, 15) gets offset ranges -1..0, 0..0 and 0..1, so
        // four sections; a corner block yields up to eight.
        int minOffsetX = (x & SECTION_MASK) == 0 ? -1 : 0;
        int maxOffsetX = (x & SECTION_MASK) == SECTION_MASK ? 1 : 0;
        int minOffsetY = (y & SECTION_MASK) == 0 ? -1 : 0;
        int maxOffsetY = (y & SECTION_MASK) == SECTION_MASK ? 1 : 0;
        int minOffsetZ = (z & SECTION_MASK) == 0 ? -1 : 0;
        int maxOffsetZ = (z & SECTION_MASK) == SECTION_MASK ? 1 : 0;

        for (int offsetX = minOffsetX; offsetX <= maxOffsetX; offsetX++) {
            for (int offsetY = minOffsetY; offsetY <= maxOffsetY; offsetY++) {
                for (int offsetZ = minOffsetZ; offsetZ <= maxOffsetZ; offsetZ++) {
                    // Each combination is passed to the consumer exactly once per call. Overlaps
                    // between calls for different blocks are left for the consumer to absorb, as
                    // the journal's sets do.
                    consumer.accept(class_4076.method_18685(
                            sectionX + offsetX, sectionY + offsetY, sectionZ + offsetZ));
                }
            }
        }
    }

    public static boolean affects(long changedPos, long sectionPos) {
        int blockX = class_2338.method_10061(changedPos);
        int blockY = class_2338.method_10071(changedPos);
        int blockZ = class_2338.method_10083(changedPos);
        int changedSectionX = class_4076.method_18675(blockX);
        int changedSectionY = class_4076.method_18675(blockY);
        int changedSectionZ = class_4076.method_18675(blockZ);
        int sectionX = class_4076.method_18686(sectionPos);
        int sectionY = class_4076.method_18689(sectionPos);
        int sectionZ = class_4076.method_18690(sectionPos);
        return axisAffects(blockX, changedSectionX, sectionX)
                && axisAffects(blockY, changedSectionY, sectionY)
                && axisAffects(blockZ, changedSectionZ, sectionZ);
    }

    private static boolean axisAffects(int blockCoordinate, int changedSection, int section) {
        int localCoordinate = blockCoordinate & SECTION_MASK;
        // Builds the same inclusive range that forEach uses for one axis and tests whether the
        // candidate section falls inside it.
        int first = localCoordinate == 0 ? changedSection - 1 : changedSection;
        int last = localCoordinate == SECTION_MASK ? changedSection + 1 : changedSection;
        return section >= first && section <= last;
    }
}
