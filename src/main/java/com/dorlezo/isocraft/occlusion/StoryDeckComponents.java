/*
 * Splits a set of packed XZ cells into groups that connect through their four side neighbours,
 * using a breadth-first flood fill. pack keeps x in the high 32 bits and z in the low 32 bits, so
 * signed coordinates round-trip through unpackX and unpackZ. partition takes seeds in sorted
 * packed order and shares one remaining set across every fill, so each cell lands in exactly one
 * component. The result is an immutable list of unmodifiable sorted sets.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Signed, sparse XZ partition using 4-neighbourhood story-deck components. */
public final class StoryDeckComponents {
    private StoryDeckComponents() {}

    public static long pack(int x, int z) {
        // Masking z stops a negative z from sign-extending into the x half. For example, pack(1,
        // -1) gives 0x00000001_FFFFFFFF, which unpacks to x 1 and z -1.
        return ((long) x << 32) | ((long) z & 0xffff_ffffL);
    }

    public static int unpackX(long packed) {
        // The arithmetic shift restores the sign of x. The cast in unpackZ keeps only the low 32
        // bits.
        return (int) (packed >> 32);
    }

    public static int unpackZ(long packed) {
        return (int) packed;
    }

    public static List<LongSet> partition(LongSet structuralCells) {
        if (structuralCells == null) throw new IllegalArgumentException("structuralCells");
        if (structuralCells.isEmpty()) return List.of();
        long[] orderedSeeds = structuralCells.toLongArray();
        // Sorting makes the output independent of hash-set iteration order. Each component is
        // emitted when its smallest packed key is reached.
        Arrays.sort(orderedSeeds);
        LongOpenHashSet remaining = new LongOpenHashSet(structuralCells);
        List<LongSet> components = new ArrayList<>();
        for (long seed : orderedSeeds) {
            // Removal doubles as the visited check, so seeds already absorbed by an earlier fill
            // are skipped.
            if (!remaining.remove(seed)) continue;
            LongArrayList queue = new LongArrayList();
            LongAVLTreeSet component = new LongAVLTreeSet();
            queue.add(seed);
            // The queue grows while it is scanned, and the cursor index walks it without
            // dequeuing.
            for (int cursor = 0; cursor < queue.size(); cursor++) {
                long current = queue.getLong(cursor);
                component.add(current);
                int x = unpackX(current), z = unpackZ(current);
                // The bound checks stop x + 1 at MAX_VALUE from wrapping to MIN_VALUE, which would
                // join cells at opposite ends of the int range.
                if (x < Integer.MAX_VALUE) enqueue(pack(x + 1, z), remaining, queue);
                if (x > Integer.MIN_VALUE) enqueue(pack(x - 1, z), remaining, queue);
                if (z < Integer.MAX_VALUE) enqueue(pack(x, z + 1), remaining, queue);
                if (z > Integer.MIN_VALUE) enqueue(pack(x, z - 1), remaining, queue);
            }
            components.add(LongSets.unmodifiable(component));
        }
        return List.copyOf(components);
    }

    private static void enqueue(long packed, LongOpenHashSet remaining, LongArrayList queue) {
        // Removing before queuing ensures each cell is queued at most once.
        if (remaining.remove(packed)) queue.add(packed);
    }
}
