/*
 * Answers whether a sphere of integer cells around a block position is free of fluid, memoising
 * both per-cell fluid lookups and per-centre, per-radius verdicts so the external lookup is asked
 * about each cell at most once per cache instance. isClear walks the precomputed footprint for the
 * radius and asks hasFluid about each cell. Both maps are keyed by the packed long position.
 */
package com.dorlezo.isocraft.camera;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Caches fluid facts and camera clearance results for one scan pass. A clear result
 * at a given radius implies every smaller radius, since smaller footprints are subsets.
 */
public final class FluidClearanceCache {
	public static final int MAX_RADIUS = 3;

	/**
	 * These byte states are stored in both maps, and UNKNOWN is also each map's default return
	 * value, so a key that was never written reads as UNKNOWN.
	 */
	private static final byte UNKNOWN = 0;
	private static final byte CLEAR = 1;
	private static final byte BLOCKED = 2;
	/** Per-radius spherical footprints, ordered nearest cell first. */
	private static final List<int[]>[] OFFSETS = buildOffsets();

	private final FluidLookup lookup;
	private final Long2ByteOpenHashMap fluidStates = new Long2ByteOpenHashMap();
	/**
	 * Indexed by radius from 0 to MAX_RADIUS; the constructor fills every slot before any query
	 * can run.
	 */
	private final Long2ByteOpenHashMap[] clearance = new Long2ByteOpenHashMap[MAX_RADIUS + 1];

	public FluidClearanceCache(FluidLookup lookup) {
		if (lookup == null) {
			throw new IllegalArgumentException("fluid lookup");
		}
		this.lookup = lookup;
		fluidStates.defaultReturnValue(UNKNOWN);
		for (int radius = 0; radius <= MAX_RADIUS; radius++) {
			clearance[radius] = new Long2ByteOpenHashMap();
			clearance[radius].defaultReturnValue(UNKNOWN);
		}
	}

	public boolean isClear(double x, double y, double z, int radius) {
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
			return false;
		}
		// Flooring maps a world coordinate to its containing cell, so -0.5 becomes -1 rather than
		// 0.
		return isClear((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z), radius);
	}

	public boolean isClear(int centerX, int centerY, int centerZ, int radius) {
		requireRadius(radius);
		long center = pack(centerX, centerY, centerZ);
		byte known = clearance[radius].get(center);
		if (known != UNKNOWN) {
			return known == CLEAR;
		}
		// Footprint cells are visited nearest first, so fluid next to the centre ends the scan
		// after few lookups.
		for (int[] offset : OFFSETS[radius]) {
			if (hasFluid(centerX + offset[0], centerY + offset[1], centerZ + offset[2])) {
				clearance[radius].put(center, BLOCKED);
				return false;
			}
		}
		clearance[radius].put(center, CLEAR);
		// Only CLEAR propagates downward; a BLOCKED verdict at radius 2 says nothing about radius
		// 1, because the fluid cell may lie outside the smaller sphere.
		for (int smaller = 0; smaller < radius; smaller++) {
			clearance[smaller].put(center, CLEAR);
		}
		return true;
	}

	private boolean hasFluid(int x, int y, int z) {
		long cell = pack(x, y, z);
		byte known = fluidStates.get(cell);
		if (known == UNKNOWN) {
			// Fluid cells are stored as BLOCKED and dry cells as CLEAR, reusing the same byte
			// states as the clearance maps.
			known = lookup.hasFluid(x, y, z) ? BLOCKED : CLEAR;
			fluidStates.put(cell, known);
		}
		return known == BLOCKED;
	}

	public static int footprintSize(int radius) {
		requireRadius(radius);
		return OFFSETS[radius].size();
	}

	private static void requireRadius(int radius) {
		if (radius < 0 || radius > MAX_RADIUS) {
			throw new IllegalArgumentException("fluid clearance radius");
		}
	}

	private static List<int[]>[] buildOffsets() {
		@SuppressWarnings("unchecked")
		List<int[]>[] result = (List<int[]>[]) new List<?>[MAX_RADIUS + 1];
		for (int radius = 0; radius <= MAX_RADIUS; radius++) {
			int radiusSquared = radius * radius;
			ArrayList<int[]> offsets = new ArrayList<>();
			for (int x = -radius; x <= radius; x++) {
				for (int y = -radius; y <= radius; y++) {
					for (int z = -radius; z <= radius; z++) {
						// Keeps lattice points inside the closed sphere; radius 0 yields only the
						// centre, and radius 1 yields the centre plus its six face neighbours, 7
						// cells.
						if (x * x + y * y + z * z <= radiusSquared) {
							offsets.add(new int[]{x, y, z});
						}
					}
				}
			}
			offsets.sort(Comparator.comparingInt(offset -> offset[0] * offset[0] + offset[1] * offset[1] + offset[2] * offset[2]));
			result[radius] = List.copyOf(offsets);
		}
		return result;
	}

	private static long pack(int x, int y, int z) {
		// Packs x and z into 26 bits each and y into the low 12 bits; the masks truncate
		// coordinates outside those ranges.
		return (((long) x & 0x3FFFFFFL) << 38)
				| (((long) z & 0x3FFFFFFL) << 12)
				| ((long) y & 0xFFFL);
	}

	@FunctionalInterface
	public interface FluidLookup {
		boolean hasFluid(int x, int y, int z);
	}
}
