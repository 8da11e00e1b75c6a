package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Set;

/** Keeps already-presented sections that did not change when a new mesh payload replaces the source set. */
public final class PresentedSectionCarryover {
	private PresentedSectionCarryover() {}

	/**
	 * Does nothing after a world change or when any set is null, so the next presented set then
	 * starts from only what the caller already put in it.
	 */
	public static void copy(
			boolean sameWorld, LongSet changedSections, Set<Long> previousPresented, Set<Long> nextPresented) {
		if (!sameWorld || changedSections == null || previousPresented == null || nextPresented == null) {
			return;
		}
		// Sections in the changed set are left out so their new mesh must be presented again.
		for (long section : previousPresented) {
			if (!changedSections.contains(section)) {
				nextPresented.add(section);
			}
		}
	}
}
