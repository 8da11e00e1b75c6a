package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2488;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3481;

/**
 * Builds local cave masks, finds nearby open sky, and computes structural room metrics from the
 * world around the camera.
 */
@Environment(EnvType.CLIENT)
public final class OcclusionProducer {

	private static final int[][] NEIGHBORS = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

	/** Shared mutable position; each method sets it before reading a block state. */
	private final class_2338.class_2339 scratch = new class_2338.class_2339();

	/** One scan result. */
	@Environment(EnvType.CLIENT)
	private record ComputedMask(VisMask mask, boolean localCave, boolean fullScanAttempted, boolean scanSeeded,
			int nearestOpenSkySteps, FloorSnapshot floor) {}

	private ComputedMask isocraftScanLocalMask(class_1937 world, int fx, int fy, int fz, int sx, int sy, int sz,
			int radiusXz, int radiusUp, int radiusDown, boolean fullScanAttempted) {
		final int ceilingMaxY = PortalTopology.maxSupportedCeilingY(fy, radiusUp);
		// The box starts 24 blocks before the focus on X and Z, so the focus sits at its
		// horizontal centre.
		final int ox = fx - 24, oy = RoomScanTopology.biasedMaskOriginY(fy, radiusDown), oz = fz - 24;
		// Each array is a bit set over the 48x48x24 box that isocraftMaskContains accepts: 55296
		// bits / 32 = 1728 ints.
		final int[] words = new int[1728], interior = new int[1728];
		final LongOpenHashSet boundary = new LongOpenHashSet();
		final LongOpenHashSet columns = new LongOpenHashSet();
		final Long2IntOpenHashMap cellKinds = new Long2IntOpenHashMap();
		// Real kinds are 0..4, so -1 means the cell has not been classified yet.
		cellKinds.defaultReturnValue(-1);
		int minX = sx, minY = sy, minZ = sz, maxX = sx, maxY = sy, maxZ = sz, visited = 0;
		final int nearestOpenSkySteps = isocraftNearestLocalOpenSkySteps(world, sx, sy, sz, fx, fy, fz,
				radiusXz, radiusUp, radiusDown, ceilingMaxY, cellKinds);
		final LocalCaveGeodesic caveGeodesic = new LocalCaveGeodesic(class_2338.method_10064(sx, sy, sz));
		// Cheapest horizontal step count seen for each passable neighbour inside the interior.
		final Long2IntOpenHashMap revealSeeds = new Long2IntOpenHashMap();
		// With MAX_VALUE as the default, the first step count recorded for a cell always replaces
		// it.
		revealSeeds.defaultReturnValue(Integer.MAX_VALUE);
		for (LocalCaveGeodesic.Cell cell; (cell = caveGeodesic.pollSettled()) != null;) {
			visited++;
			// The budget is checked per settled cell, before any mask write, so a failed scan
			// leaves no partial mask.
			if (RoomScanTopology.floodBudgetExceeded(visited)) {
				// Over budget: give up with an empty mask.
				return new ComputedMask(VisMask.NONE, false, fullScanAttempted, true, nearestOpenSkySteps, FloorSnapshot.NONE);
			}
			final long packed = cell.position();
			final int x = class_2338.method_10061(packed);
			final int y = class_2338.method_10071(packed);
			final int z = class_2338.method_10083(packed);
			VisMask.set(words, ox, oy, oz, x, y, z);
			VisMask.set(interior, ox, oy, oz, x, y, z);
			columns.add(class_2338.method_10064(x, 0, z));
			if (x < minX) minX = x; else if (x > maxX) maxX = x;
			if (y < minY) minY = y; else if (y > maxY) maxY = y;
			if (z < minZ) minZ = z; else if (z > maxZ) maxZ = z;

			for (final int[] d : NEIGHBORS) {
				final int nx = x + d[0], ny = y + d[1], nz = z + d[2];
				// The interior is the radius box; neighbours one block beyond it are still looked
				// at, but only to draw an apron.
				final boolean outsideInterior = Math.abs(nx - fx) > radiusXz
						|| Math.abs(nz - fz) > radiusXz
						|| ny > fy + radiusUp || ny < fy - radiusDown;
				// Anything more than one block past the interior is ignored entirely.
				if (Math.abs(nx - fx) > radiusXz + 1 || Math.abs(nz - fz) > radiusXz + 1
						|| ny > fy + radiusUp + 1 || ny < fy - radiusDown - 1) continue;
				final long nk = class_2338.method_10064(nx, ny, nz);
				final int kind = isocraftCachedLocalCellKind(world, nx, ny, nz, nk, ceilingMaxY, cellKinds);

				if (kind == 0) {
					VisMask.set(words, ox, oy, oz, nx, ny, nz);
					boundary.add(nk);
				} else if (kind == 1) {
					VisMask.set(words, ox, oy, oz, nx, ny, nz);
					boundary.add(nk);
				} else if (outsideInterior) {
					// Draw a one-ring visual apron outside the interior, but never seed from it.
					isocraftRevealLocalEdgeApron(world, nx, ny, nz, ox, oy, oz, words);
				} else {
					// The step count is recorded before the reveal-range test, so the apron pass
					// can still reach cells the flood never revealed.
					final int nextSteps = LocalCavePolicy.horizontalStepsAfterEdge(cell.horizontalSteps(), d[1] != 0);
					if (nextSteps < revealSeeds.get(nk)) revealSeeds.put(nk, nextSteps);
					// Beyond the horizontal reveal range the neighbour is neither revealed nor expanded.
					if (!LocalCavePolicy.withinHorizontalReveal(nextSteps)) continue;
					if (kind == 2) {
						// No vertical flood partner: reveal the cell but do not expand from it.
						VisMask.set(words, ox, oy, oz, nx, ny, nz);
					} else if (kind == 3) {
						VisMask.set(words, ox, oy, oz, nx, ny, nz);
						// Only look below when that cell is still inside the one-block band around
						// the interior.
						if (ny - 1 >= fy - radiusDown - 1) {
							scratch.method_10103(nx, ny - 1, nz);
							final class_2680 below = world.method_8320(scratch);
							// A non-flooding block under a kind-3 cell is drawn and added as
							// boundary, giving it a floor.
							if (!isocraftFloodInterior(world, below)) {
								VisMask.set(words, ox, oy, oz, nx, ny - 1, nz);
								boundary.add(class_2338.method_10064(nx, ny - 1, nz));
							}
						}
					} else {
						// Only kind 4 cells inside the interior feed the geodesic, so the flood
						// never leaves the radius box.
						caveGeodesic.relaxFrom(nk, cell.horizontalSteps(), d[1] != 0);
					}
				}
			}
		}
		// Reveal an apron around frontier cells that the geodesic never brought within the
		// horizontal reveal range.
		for (final var seed : revealSeeds.long2IntEntrySet()) {
			if (!LocalCavePolicy.horizontalApron(seed.getIntValue())) continue;
			final long packed = seed.getLongKey();
			// Skip seeds that the geodesic later reached within range, because they are already
			// revealed.
			if (LocalCavePolicy.withinHorizontalReveal(caveGeodesic.bestHorizontalSteps(packed))) continue;
			isocraftRevealLocalEdgeApron(world, class_2338.method_10061(packed),
					class_2338.method_10071(packed), class_2338.method_10083(packed), ox, oy, oz, words);
		}

		final VisMask mask = new VisMask(true, ox, oy, oz, words, interior, LongSets.unmodifiable(boundary),
				LongSets.unmodifiable(columns), minX, minY, minZ, maxX, maxY, maxZ);
		return new ComputedMask(mask, true, fullScanAttempted, true, nearestOpenSkySteps, FloorSnapshot.NONE);
	}

	private int isocraftNearestLocalOpenSkySteps(class_1937 world, int sx, int sy, int sz, int fx, int fy, int fz,
			int radiusXz, int radiusUp, int radiusDown, int ceilingMaxY, Long2IntOpenHashMap cellKinds) {
		final LongOpenHashSet visited = new LongOpenHashSet();
		final LongArrayList work = new LongArrayList();
		final IntArrayList distance = new IntArrayList();
		final long seedKey = class_2338.method_10064(sx, sy, sz);
		visited.add(seedKey); work.add(seedKey); distance.add(0);
		for (int index = 0; index < work.size(); index++) {
			final long key = work.getLong(index);
			final int steps = distance.getInt(index);
			// The search is capped: only cells under 4 steps expand, so a hit is at most 4 steps
			// away.
			if (steps >= 4) continue;
			final int x = class_2338.method_10061(key);
			final int y = class_2338.method_10071(key);
			final int z = class_2338.method_10083(key);
			for (final int[] d : NEIGHBORS) {
				final int nx = x + d[0], ny = y + d[1], nz = z + d[2];
				if (Math.abs(nx - fx) > radiusXz
						|| Math.abs(nz - fz) > radiusXz
						|| ny > fy + radiusUp
						|| ny < fy - radiusDown) continue;
				final long nextKey = class_2338.method_10064(nx, ny, nz);
				// A failed add means the cell was already queued; each cell is classified and
				// enqueued at most once.
				if (!visited.add(nextKey)) continue;
				final int kind = isocraftCachedLocalCellKind(world, nx, ny, nz, nextKey, ceilingMaxY, cellKinds);
				// Distance to the first kind-3 cell reached through kind-4 cells. The seed cell
				// itself is never tested.
				if (kind == 3) return steps + 1;
				if (kind == 4) {
					work.add(nextKey); distance.add(steps + 1);
				}
			}
		}
		// MAX_VALUE means no such cell was found within the cap or the radius box.
		return Integer.MAX_VALUE;
	}

	/**
	 * Cached cell category: 0 blocks the flood, 1 open portal, 2 passable without a vertical
	 * flood partner, 3 passable but not expanding the bounded flood, 4 passable and expanding.
	 */
	private int isocraftCachedLocalCellKind(class_1937 world, int x, int y, int z, long packed,
			int ceilingMaxY, Long2IntOpenHashMap cellKinds) {
		// The same map is shared by the sky search and the flood, so each cell's block state is
		// read once per scan.
		final int cached = cellKinds.get(packed);
		if (cached >= 0) return cached;
		scratch.method_10103(x, y, z);
		final class_2680 st = world.method_8320(scratch);
		final PortalTopology.CellKind dynamicKind = isocraftCellKind(world, st);
		final int kind;
		if (dynamicKind == PortalTopology.CellKind.OPEN_PORTAL) kind = 1;
		else if (!PortalTopology.expandsFlood(dynamicKind)) kind = 0;
		else if (!isocraftHasVerticalFloodPartner(world, x, y, z)) kind = 2;
		else if (!RoomScanTopology.expandsBoundedFlood(isocraftRoofStatus(world, x, y, z, ceilingMaxY))) {
			kind = 3;
		} else {
			kind = 4;
		}
		cellKinds.put(packed, kind);
		return kind;
	}

	private void isocraftRevealLocalEdgeApron(class_1937 world, int x, int y, int z, int ox, int oy, int oz, int[] words) {
		// Cells outside the 48x48x24 box cannot be stored in the bit set and are dropped.
		if (!isocraftMaskContains(ox, oy, oz, x, y, z)) return;
		VisMask.set(words, ox, oy, oz, x, y, z);
		for (final int[] d : NEIGHBORS) {
			final int nx = x + d[0], ny = y + d[1], nz = z + d[2];
			if (!isocraftMaskContains(ox, oy, oz, nx, ny, nz)) continue;
			scratch.method_10103(nx, ny, nz);
			final PortalTopology.CellKind kind = isocraftCellKind(world, world.method_8320(scratch));
			// Neighbours that do not expand the flood are drawn so that the apron shows its solid
			// rim.
			if (!PortalTopology.expandsFlood(kind)) VisMask.set(words, ox, oy, oz, nx, ny, nz);
		}
	}

	private boolean isocraftMaskContains(int ox, int oy, int oz, int x, int y, int z) {
		// Bounds are half-open: X and Z cover ox..ox+47, Y covers oy..oy+23.
		return x >= ox && x < ox + 48 && y >= oy && y < oy + 24 && z >= oz && z < oz + 48;
	}

	private StructuralRoomClassifier.Metrics isocraftStructuralMetrics(class_1937 world,
			int fx, int fy, int fz, int radius, int radiusUp, int ox, int oy, int oz, int[] interior, LongSet boundary) {
		final int ceilingMaxY = PortalTopology.maxSupportedCeilingY(fy, radiusUp);
		int roofHits = 0, innerRoofHits = 0, roofSamples = 0, innerRoofSamples = 0;
		// Roof is sampled over a 5x5 patch of columns, and the inner 3x3 is also tallied on its
		// own.
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 2; z++) {
				// Columns count by their two-block head space at the feet, not by the viewer's eye.
				if (!isocraftInteriorColumn(interior, ox, oy, oz, fx + x, fy, fz + z)) continue;
				roofSamples++;
				if (Math.abs(x) <= 1 && Math.abs(z) <= 1) innerRoofSamples++;
				if (RoomScanTopology.worldYFound(isocraftFirstStructuralY(world, fx + x, fy + 1, ceilingMaxY, fz + z))) {
					roofHits++;
					if (Math.abs(x) <= 1 && Math.abs(z) <= 1) innerRoofHits++;
				}
			}
		}

		int floorHits = 0, floorSamples = 0;
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				if (!isocraftInteriorColumn(interior, ox, oy, oz, fx + x, fy, fz + z)) continue;
				floorSamples++;
				boolean supported = false;
				// A floor column counts as supported if any of the three blocks below the feet is
				// structural.
				for (int y = fy - 1; y >= fy - 3; y--) {
					if (isocraftStructuralAt(world, fx + x, y, fz + z)) { supported = true; break; }
				}
				if (supported) floorHits++;
			}
		}

		final boolean[] wallSectors = new boolean[16];
		final int radiusSq = radius * radius;
		for (final LongIterator it = boundary.iterator(); it.hasNext();) {
			final long packed = it.nextLong();
			final int x = class_2338.method_10061(packed), y = class_2338.method_10071(packed), z = class_2338.method_10083(packed);
			// Only boundary cells from feet level up to 4 blocks above count as walls.
			if (y < fy || y > fy + 4) continue;
			final int dx = x - fx, dz = z - fz;
			// The camera's own column has no direction, and cells beyond the circular radius are
			// skipped.
			if (dx == 0 && dz == 0 || dx*dx + dz*dz > radiusSq) continue;
			final boolean interiorSide = VisMask.test(interior, ox, oy, oz, x + 1, y, z)
					|| VisMask.test(interior, ox, oy, oz, x - 1, y, z)
					|| VisMask.test(interior, ox, oy, oz, x, y, z + 1)
					|| VisMask.test(interior, ox, oy, oz, x, y, z - 1);
			// A wall needs interior contact and a structural block that is at least two high,
			// either above it or, when above the feet, below it.
			if (!interiorSide || !isocraftStructuralAt(world, x, y, z)
					|| !isocraftStructuralAt(world, x, y + 1, z) && !(y > fy && isocraftStructuralAt(world, x, y - 1, z))) continue;
			final double angle = Math.atan2(dz, dx);
			// atan2 gives -π..π, which maps to 0..16. Only +π reaches 16, so it is clamped to 15.
			// For example, angle 0 gives sector 8.
			final int sector = Math.min(wallSectors.length - 1,
					(int)Math.floor(((angle + Math.PI) / (2.0 * Math.PI)) * wallSectors.length));
			wallSectors[sector] = true;
		}
		int wallSectorCount = 0;
		for (final boolean present : wallSectors) if (present) wallSectorCount++;

		int overhead = 0;
		// MIN_VALUE marks "no ceiling" when the feet column is not interior, so the overhead probe
		// is skipped.
		final int ceilY = isocraftInteriorColumn(interior, ox, oy, oz, fx, fy, fz)
				? isocraftFirstStructuralY(world, fx, fy + 1, ceilingMaxY, fz) : Integer.MIN_VALUE;
		if (RoomScanTopology.worldYFound(ceilY)) {
			for (int y = ceilY + 1; y <= ceilY + 3; y++) {
				if (isocraftStructuralAt(world, fx, y, fz)) overhead++;
			}
		}
		// Taking the larger of the two coverages stops gaps in the outer ring from diluting a
		// solid roof overhead.
		final double roofCoverage = Math.max(isocraftCoverage(roofHits, roofSamples),
				isocraftCoverage(innerRoofHits, innerRoofSamples));
		// All four metrics fall in 0..1. Overhead is the count of up to 3 structural blocks above
		// the ceiling, divided by 3.
		return new StructuralRoomClassifier.Metrics(roofCoverage,
				(double)wallSectorCount / wallSectors.length, isocraftCoverage(floorHits, floorSamples),
				overhead / 3.0);
	}

	private boolean isocraftInteriorColumn(int[] interior, int ox, int oy, int oz, int x, int feetY, int z) {
		return VisMask.test(interior, ox, oy, oz, x, feetY, z)
				|| VisMask.test(interior, ox, oy, oz, x, feetY + 1, z);
	}

	private double isocraftCoverage(int hits, int samples) {
		// No samples counts as zero coverage rather than dividing by zero.
		return samples == 0 ? 0.0 : (double)hits / (double)samples;
	}

	/** The first structural block from {@code fromY} up to {@code toY} in one column, or
	 *  {@link Integer#MIN_VALUE} if there is none. */
	private int isocraftFirstStructuralY(class_1937 world, int x, int fromY, int toY, int z) {
		for (int y = fromY; y <= toY; y++) if (isocraftStructuralAt(world, x, y, z)) return y;
		return Integer.MIN_VALUE;
	}

	private boolean isocraftStructuralAt(class_1937 world, int x, int y, int z) {
		scratch.method_10103(x, y, z);
		class_2680 state = world.method_8320(scratch);
		if (state.method_26215() || state.method_26164(class_3481.field_15503) || isocraftOpenPortal(state)) return false;
		// A class_2488 block sitting on a block tagged field_15503 is treated as non-structural.
		if (state.method_26204() instanceof class_2488) {
			scratch.method_10103(x, y - 1, z);
			if (world.method_8320(scratch).method_26164(class_3481.field_15503)) return false;
			// Restore the position, because the collision-shape query below reads scratch.
			scratch.method_10103(x, y, z);
		}
		return !state.method_26220(world, scratch).method_1110();
	}

	private LongSet buildHidden(
			class_1937 world, class_310 mc, class_243 eye, class_243 cam, double feetYd, double eyeY, boolean camAtRest) {
		// NaN yaw and a null stage view go with the non-stage flag in this overload.
		return buildHidden(world, mc, eye, cam, feetYd, eyeY, camAtRest, Double.NaN, false, null, true);
	}

	private LongSet buildStageHidden(class_1937 world, class_310 mc, class_243 eye, class_243 cam,
			double feetYd, double eyeY, double cameraYaw, StageViewFrustum.Pose stageView) {
		return buildHidden(world, mc, eye, cam, feetYd, eyeY, false, cameraYaw, true, stageView, true);
	}
}
