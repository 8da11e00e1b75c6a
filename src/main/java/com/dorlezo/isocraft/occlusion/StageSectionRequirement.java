/*
 * Adds positions to a block-position requirement set. expand unpacks each position in the base set
 * and the raw footprint into the 16-block section holding it, then adds every hidden-envelope
 * position that falls in one of those sections. includeVisible unions a set of visible hidden
 * positions into the base. Both methods return the base set instance unchanged when nothing new
 * would be added; otherwise they return an unmodifiable copy.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

/** Pure section expander for the bounded raw hidden body on an active stage. */
public final class StageSectionRequirement {
	private StageSectionRequirement() {}

	public static LongSet expand(LongSet baseRequirement, LongSet rawFootprint, LongSet hiddenEnvelope) {
		if (baseRequirement == null || rawFootprint == null || hiddenEnvelope == null) {
			throw new IllegalArgumentException("stage section requirement");
		}
		LongOpenHashSet touchedSections = new LongOpenHashSet();
		collectSections(baseRequirement, touchedSections);
		collectSections(rawFootprint, touchedSections);
		// Without a touched section or a hidden position nothing can be added, so the caller gets
		// its own set back.
		if (touchedSections.isEmpty() || hiddenEnvelope.isEmpty()) {
			return baseRequirement;
		}

		// The copy is made only on the first real addition, so the base set is returned unchanged
		// when every hidden position is skipped.
		LongOpenHashSet expanded = null;
		for (LongIterator hidden = hiddenEnvelope.iterator(); hidden.hasNext();) {
			long packed = hidden.nextLong();
			// A hidden position is skipped when it is already required or lies in a section that
			// no base or footprint position touches.
			if (baseRequirement.contains(packed) || !touchedSections.contains(sectionKey(packed)))
				continue;
			if (expanded == null)
				expanded = new LongOpenHashSet(baseRequirement);
			expanded.add(packed);
		}
		return expanded == null ? baseRequirement : LongSets.unmodifiable(expanded);
	}

	/** Adds the visible hidden blocks to the requirement. */
	public static LongSet includeVisible(LongSet baseRequirement, LongSet visibleHidden) {
		if (baseRequirement == null || visibleHidden == null) {
			throw new IllegalArgumentException("visible stage requirement");
		}
		// containsAll avoids building a copy when every visible block is already required.
		if (visibleHidden.isEmpty() || baseRequirement.containsAll(visibleHidden))
			return baseRequirement;
		LongOpenHashSet combined = new LongOpenHashSet(baseRequirement);
		combined.addAll(visibleHidden);
		return LongSets.unmodifiable(combined);
	}

	private static void collectSections(LongSet positions, LongOpenHashSet out) {
		for (LongIterator iterator = positions.iterator(); iterator.hasNext();)
			out.add(sectionKey(iterator.nextLong()));
	}

	/**
	 * Splits the packed long into x (top 26 bits), z (next 26) and y (low 12) with sign extension,
	 * then shifts each by 4 to get its section. The shift rounds negative values down, so block
	 * x=35 gives section 2 and x=-1 gives section -1. The section fields are masked to 22, 22 and
	 * 20 bits before packing.
	 */
	private static long sectionKey(long packedBlockPos) {
		int x = (int) (packedBlockPos >> 38);
		int y = (int) (packedBlockPos << 52 >> 52);
		int z = (int) (packedBlockPos << 26 >> 38);
		return ((long) (x >> 4 & 0x3fffff) << 42)
				| ((long) (z >> 4 & 0x3fffff) << 20)
				| ((long) (y >> 4 & 0xfffff));
	}
}
