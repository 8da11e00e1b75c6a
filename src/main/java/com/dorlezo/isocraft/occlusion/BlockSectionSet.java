/*
 * Maps a set of packed longs to the set produced by unpacking each value with three class_2338
 * accessors, passing each result through class_4076.method_18675, and repacking the three with
 * class_4076.method_18685. Inputs that map to the same value collapse into one entry, so the
 * result can be smaller than the input.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.minecraft.class_2338;
import net.minecraft.class_4076;

public final class BlockSectionSet {
    private BlockSectionSet() {}

    public static LongSet fromBlocks(LongSet blocks) {
        if (blocks == null) throw new IllegalArgumentException("blocks");
        // An empty input returns the shared empty set without allocating.
        if (blocks.isEmpty()) return LongSets.EMPTY_SET;
        LongOpenHashSet sections = new LongOpenHashSet();
        LongIterator iterator = blocks.iterator();
        while (iterator.hasNext()) {
            long packed = iterator.nextLong();
            sections.add(class_4076.method_18685(
                class_4076.method_18675(class_2338.method_10061(packed)),
                class_4076.method_18675(class_2338.method_10071(packed)),
                class_4076.method_18675(class_2338.method_10083(packed))));
        }
        return LongSets.unmodifiable(sections);
    }
}
