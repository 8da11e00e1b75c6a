/*
 * Finds the sections that hold blocks present in the envelope but absent from the target, and
 * returns them as an unmodifiable set of packed section positions. Unlike the mesh dependency
 * rule, each leftover block maps only to its own section, with no neighbour across a boundary.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.minecraft.class_2338;
import net.minecraft.class_4076;

/** Pure immutable ownership delta between two section envelopes. */
public final class SectionRetirementRequirement {
    private SectionRetirementRequirement() {}

    public static LongSet ownerSections(LongSet envelope, LongSet target) {
        if (envelope == null || target == null) {
            throw new IllegalArgumentException("section retirement requirement");
        }
        // Nothing is left over here, so an empty envelope, or one fully covered by the target,
        // returns the shared empty set without iterating.
        if (envelope.isEmpty() || target.containsAll(envelope)) return LongSets.EMPTY_SET;

        LongOpenHashSet sections = new LongOpenHashSet();
        LongIterator blocks = envelope.iterator();
        while (blocks.hasNext()) {
            long packed = blocks.nextLong();
            if (!target.contains(packed)) {
                // Several leftover blocks in the same section collapse into one entry.
                sections.add(class_4076.method_18685(
                        class_4076.method_18675(class_2338.method_10061(packed)),
                        class_4076.method_18675(class_2338.method_10071(packed)),
                        class_4076.method_18675(class_2338.method_10083(packed))));
            }
        }
        return sections.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(sections);
    }
}
