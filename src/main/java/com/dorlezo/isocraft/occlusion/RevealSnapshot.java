package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Immutable result of one reveal scan.
 */
@Environment(EnvType.CLIENT)
public record RevealSnapshot(
	List<Occluder> occluders,
	LongSet hidden,
	VisMask mask,
	boolean indoors,
	boolean occluded,
	boolean localCave,
	boolean caveWindowReady,
	FloorSnapshot floor
) {
	/** The empty outdoor state. */
	public static final RevealSnapshot EMPTY = new RevealSnapshot(
		List.of(), LongSets.EMPTY_SET, VisMask.NONE, false, false, false, true, FloorSnapshot.NONE);

	/**
	 * A null floor is normalized to NONE so callers never need a null check.
	 */
	public RevealSnapshot {
		floor = floor == null ? FloorSnapshot.NONE : floor;
	}

	/** True when the shipped mask is enclosed. */
	public boolean enclosed() {
		return mask.enclosed();
	}
}
