package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2399;
import net.minecraft.class_2482;
import net.minecraft.class_2510;
import net.minecraft.class_2533;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2760;
import net.minecraft.class_3481;
import net.minecraft.class_3736;

@Environment(EnvType.CLIENT)
public final class OcclusionProducer {
    private static final int[][] NEIGHBORS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * Shared mutable position reused by every world lookup; methods must read the block state
     * before the next call that repositions it.
     */
    private final class_2338.class_2339 scratch = new class_2338.class_2339();
    private final LongOpenHashSet portalCurtainColumns = new LongOpenHashSet();
    private final LongOpenHashSet portalCurtainCells = new LongOpenHashSet();
    private int portalCurtainMinY;
    /**
     * A max below the min marks the curtain band as empty until a scan sets it.
     */
    private int portalCurtainMaxY = -1;
    private VisMask mask = VisMask.NONE;

    private void isocraftEnqueueStoryRouteNeighbor(Map<Long, StoryConnectorRoutePolicy.StepKind> nodes,
            Map<StoryRouteState, StoryRouteState> parents,
            Map<StoryRouteState, Integer> depths, List<StoryRouteState> queue, StoryRouteState current,
            StoryConnectorRoutePolicy.StepKind currentKind, int depth, int apertureX, int apertureY, int apertureZ,
            int x, int y, int z) {
        long next = class_2338.method_10064(x, y, z);
        StoryConnectorRoutePolicy.StepKind nextKind = nodes.get(next);
        if (nextKind == null) {
            return;
        }
        // Two consecutive landings may only be linked horizontally; a landing-to-landing step that
        // changes y is rejected so a route cannot climb without a connector between levels.
        if (currentKind == StoryConnectorRoutePolicy.StepKind.LANDING
                && nextKind == StoryConnectorRoutePolicy.StepKind.LANDING
                && class_2338.method_10071(current.cell()) != y) {
            return;
        }
        StoryRouteState nextState = isocraftAdvanceStoryRouteState(current, next, nextKind, x, y, z,
                apertureX, apertureY, apertureZ);
        // StoryRouteState includes the accumulated flags, so the same cell can be enqueued again
        // when reached with a different state; only exact state repeats are dropped.
        if (parents.containsKey(nextState)) {
            return;
        }
        parents.put(nextState, current);
        depths.put(nextState, depth + 1);
        queue.add(nextState);
    }

    private StoryRouteState isocraftAdvanceStoryRouteState(StoryRouteState current, long next,
            StoryConnectorRoutePolicy.StepKind nextKind,
            int nextX, int nextY, int nextZ, int apertureX, int apertureY, int apertureZ) {
        int authoredCells = current.authoredCells();
        long firstAuthoredCell = current.firstAuthoredCell();
        boolean structuralBelow = current.structuralBelow();
        boolean structuralAtOrAbove = current.structuralAtOrAbove();
        boolean touchedAperture = current.touchedAperture()
                || (nextKind.structuralConnector()
                        && isocraftNearStoryRouteAperture(nextX, nextY, nextZ, apertureX, apertureY, apertureZ));
        if (nextKind.authoredConnector()) {
            if (authoredCells == 0) {
                authoredCells = 1;
                firstAuthoredCell = next;
            } else if (authoredCells == 1 && next != firstAuthoredCell) {
                authoredCells = 2;
                firstAuthoredCell = Long.MIN_VALUE;
            }
        }
        if (nextKind.structuralConnector()) {
            structuralBelow |= nextY < apertureY;
            structuralAtOrAbove |= nextY >= apertureY;
        }
        return new StoryRouteState(
                next,
                authoredCells,
                firstAuthoredCell,
                structuralBelow,
                structuralAtOrAbove,
                touchedAperture);
    }

    private boolean isocraftNearStoryRouteAperture(int x, int y, int z, int apertureX, int apertureY, int apertureZ) {
        // Chebyshev distance at most 1 horizontally and at most 1 vertically, a 3x3x3 box around
        // the aperture.
        return Math.max(Math.abs(x - apertureX), Math.abs(z - apertureZ)) <= 1
                && Math.abs(y - apertureY) <= 1;
    }

    private StoryConnectorRoutePolicy.Assessment isocraftAssessStoryConnectorRoute(
            Map<Long, StoryConnectorRoutePolicy.StepKind> nodes,
            Map<StoryRouteState, StoryRouteState> parents, StoryRouteState destination,
            int apertureY, int apertureX, int apertureZ) {
        List<StoryConnectorRoutePolicy.RouteStep> route = new ArrayList<>();
        StoryRouteState current = destination;
        while (true) {
            StoryConnectorRoutePolicy.StepKind kind = nodes.get(current.cell());
            if (kind == null) {
                return StoryConnectorRoutePolicy.Assessment.NONE;
            }
            route.add(new StoryConnectorRoutePolicy.RouteStep(
                    class_2338.method_10061(current.cell()),
                    class_2338.method_10071(current.cell()),
                    class_2338.method_10083(current.cell()),
                    kind));
            StoryRouteState parent = parents.get(current);
            if (parent == null) {
                return StoryConnectorRoutePolicy.Assessment.NONE;
            }
            // The route root is its own parent.
            if (parent.equals(current)) {
                break;
            }
            current = parent;
        }
        // Steps are collected from destination back to root, so they are reversed to give the
        // policy root-first order.
        Collections.reverse(route);
        return StoryConnectorRoutePolicy.assess(route, apertureY, apertureX, apertureZ);
    }

    private StoryConnectorRoutePolicy.StepKind isocraftStoryConnectorKind(class_2680 state, int y, int apertureY) {
        if (state.method_26204() instanceof class_2510) {
            // Only stairs whose half property is present and equal to field_12617 count as route
            // steps; other stairs yield null.
            return state.method_28498(class_2741.field_12518)
                    && state.method_11654(class_2741.field_12518) == class_2760.field_12617
                    ? StoryConnectorRoutePolicy.StepKind.STAIR : null;
        }
        if (state.method_26204() instanceof class_2399) {
            return StoryConnectorRoutePolicy.StepKind.LADDER;
        }
        if (state.method_26204() instanceof class_3736) {
            return StoryConnectorRoutePolicy.StepKind.SCAFFOLDING;
        }
        // The class_2482 block only counts as a walkable step off the aperture level.
        if (state.method_26204() instanceof class_2482 && y != apertureY) {
            return StoryConnectorRoutePolicy.StepKind.WALKABLE_STEP;
        }
        if (state.method_26204() instanceof class_2533 && isocraftOpenPortal(state)) {
            return StoryConnectorRoutePolicy.StepKind.HATCH;
        }
        return null;
    }

    private boolean isocraftStoryLanding(class_1937 world, VisMask legacy, int x, int y, int z) {
        // A landing needs two interior cells (feet and head) and support below that is not a
        // tagged block, not an open portal, and has a non-empty collision shape.
        if (!legacy.interiorTest(x, y, z) || !legacy.interiorTest(x, y + 1, z)) {
            return false;
        }
        scratch.method_10103(x, y - 1, z);
        class_2680 support = world.method_8320(scratch);
        return !support.method_26164(class_3481.field_15503)
                && !isocraftOpenPortal(support)
                && !support.method_26220(world, scratch).method_1110();
    }

    private boolean isocraftNearStoryAperture(int x, int z, int apertureX, int apertureZ) {
        return Math.max(Math.abs(x - apertureX), Math.abs(z - apertureZ)) <= 1;
    }

    private boolean isocraftCoherentStoryStairs(class_1937 world, long first, long middle, long top, int stepX, int stepZ) {
        scratch.method_10103(class_2338.method_10061(first), class_2338.method_10071(first), class_2338.method_10083(first));
        class_2680 firstState = world.method_8320(scratch);
        scratch.method_10103(class_2338.method_10061(middle), class_2338.method_10071(middle), class_2338.method_10083(middle));
        class_2680 middleState = world.method_8320(scratch);
        scratch.method_10103(class_2338.method_10061(top), class_2338.method_10071(top), class_2338.method_10083(top));
        class_2680 topState = world.method_8320(scratch);
        if (!(firstState.method_26204() instanceof class_2510) || !(middleState.method_26204() instanceof class_2510)
                || !(topState.method_26204() instanceof class_2510)
                || !firstState.method_28498(class_2741.field_12481)
                || !middleState.method_28498(class_2741.field_12481)
                || !topState.method_28498(class_2741.field_12481)
                || !firstState.method_28498(class_2741.field_12518)
                || !middleState.method_28498(class_2741.field_12518)
                || !topState.method_28498(class_2741.field_12518)) {
            return false;
        }
        class_2350 facing = firstState.method_11654(class_2741.field_12481);
        boolean bottom = firstState.method_11654(class_2741.field_12518) == class_2760.field_12617
                && middleState.method_11654(class_2741.field_12518) == class_2760.field_12617
                && topState.method_11654(class_2741.field_12518) == class_2760.field_12617;
        boolean sameFacing = facing == middleState.method_11654(class_2741.field_12481)
                && facing == topState.method_11654(class_2741.field_12481);
        // Stairs are parallel when their facing axis matches the step direction: field_11048 for
        // an x step, field_11051 for a z step; a zero step in both axes is never parallel.
        boolean parallel = stepX != 0
                ? facing.method_10166() == class_2350.class_2351.field_11048
                : stepZ != 0 && facing.method_10166() == class_2350.class_2351.field_11051;
        return bottom && sameFacing && parallel;
    }

    private ComputedMask isocraftScanMask(class_1937 world, int fx, int fy, int fz,
            int radiusXz, int radiusUp, int radiusDown, boolean localAttempt, boolean fullScanAttempted) {
        int ceilingMaxY = PortalTopology.maxSupportedCeilingY(fy, radiusUp);
        portalCurtainColumns.clear();
        portalCurtainCells.clear();
        // The curtain band spans from one block below the lower scan limit up to the highest
        // supported ceiling.
        portalCurtainMinY = fy - radiusDown - 1;
        portalCurtainMaxY = ceilingMaxY;
        int sx = fx;
        int sy = fy;
        int sz = fz;
        boolean seeded = false;
        scratch.method_10103(fx, fy, fz);
        class_2680 feetState = world.method_8320(scratch);
        boolean feetPortal = isocraftOpenPortal(feetState);
        boolean feetPassable = isocraftFloodInterior(world, feetState);
        boolean feetVerticalPartner = feetPassable && isocraftHasVerticalFloodPartner(world, fx, fy, fz);

        // Standing in an open portal, the flood is seeded from an adjacent cell chosen from
        // floodability, roof status and membership in the previous mask's interior; if no
        // neighbour qualifies, the result is an unseeded NONE.
        if (feetPortal) {
            boolean[] floodable = new boolean[NEIGHBORS.length];
            boolean[] roofed = new boolean[NEIGHBORS.length];
            boolean[] previousInterior = new boolean[NEIGHBORS.length];
            for (int i = 0; i < NEIGHBORS.length; i++) {
                int nx = fx + NEIGHBORS[i][0];
                int ny = fy + NEIGHBORS[i][1];
                int nz = fz + NEIGHBORS[i][2];
                scratch.method_10103(nx, ny, nz);
                floodable[i] = isocraftFloodInterior(world, world.method_8320(scratch))
                        && isocraftHasVerticalFloodPartner(world, nx, ny, nz);
                roofed[i] = floodable[i] && isocraftRoofStatus(world, nx, ny, nz, ceilingMaxY)
                        == RoomScanTopology.RoofStatus.ROOFED;
                previousInterior[i] = mask.interiorTest(nx, ny, nz);
            }
            int seedDirection = PortalTopology.selectPortalSeed(floodable, roofed, previousInterior);
            if (seedDirection >= 0) {
                sx = fx + NEIGHBORS[seedDirection][0];
                sy = fy + NEIGHBORS[seedDirection][1];
                sz = fz + NEIGHBORS[seedDirection][2];
                seeded = true;
            }
        }
        if (feetPortal && !seeded) {
            return new ComputedMask(VisMask.NONE, false, fullScanAttempted, false, Integer.MAX_VALUE, FloorSnapshot.NONE);
        }

        if (feetVerticalPartner && isocraftRoofStatus(world, fx, fy, fz, ceilingMaxY)
                == RoomScanTopology.RoofStatus.ROOFED) {
            seeded = true;
        }
        if (!seeded) {
            scratch.method_10103(fx, fy + 1, fz);
            if (isocraftFloodInterior(world, world.method_8320(scratch))
                    && isocraftHasVerticalFloodPartner(world, fx, fy + 1, fz)
                    && isocraftRoofStatus(world, fx, fy + 1, fz, ceilingMaxY) == RoomScanTopology.RoofStatus.ROOFED) {
                sy = fy + 1;
                seeded = true;
            }
        }
        // As a last structural seed, neighbours in the four horizontal directions are tried at
        // feet and head height; the first roofed hit becomes the candidate, and the count of
        // roofed directions decides eligibility.
        if (!seeded) {
            int roofedDirections = 0;
            int candidateX = fx, candidateY = fy, candidateZ = fz;
            int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] direction : directions) {
                boolean directionRoofed = false;
                for (int dy = 0; dy <= 1; dy++) {
                    int px = fx + direction[0];
                    int py = fy + dy;
                    int pz = fz + direction[1];
                    scratch.method_10103(px, py, pz);
                    if (!isocraftFloodInterior(world, world.method_8320(scratch))
                            || !isocraftHasVerticalFloodPartner(world, px, py, pz)
                            || isocraftRoofStatus(world, px, py, pz, ceilingMaxY)
                                    != RoomScanTopology.RoofStatus.ROOFED) {
                        continue;
                    }
                    if (roofedDirections == 0) {
                        candidateX = px;
                        candidateY = py;
                        candidateZ = pz;
                    }
                    directionRoofed = true;
                    break;
                }
                if (directionRoofed) {
                    roofedDirections++;
                }
            }
            if (StructuralRoomClassifier.seedEligible(feetPassable, roofedDirections)) {
                sx = candidateX;
                sy = candidateY;
                sz = candidateZ;
                seeded = true;
            }
        }
        boolean forcedLocalSeed = false;
        if (!seeded && !feetPortal && isocraftLocalSeedEligible(
                world, fx, fy, fz, feetPassable, feetVerticalPartner)) {
            seeded = true;
            forcedLocalSeed = true;
        }
        if (!seeded && !feetPortal && isocraftStrongLocalSeedEligible(
                world, fx, fy, fz, feetPassable, feetVerticalPartner)) {
            seeded = true;
            forcedLocalSeed = true;
        }
        if (!seeded) {
            return new ComputedMask(VisMask.NONE, false, fullScanAttempted, false, Integer.MAX_VALUE, FloorSnapshot.NONE);
        }
        // Fall back to a bounded local scan around the feet.
        if (forcedLocalSeed && !localAttempt) {
            // Forced local seeds never run the full-volume flood; they restart as a local attempt
            // with fixed radii (11 horizontal, 15 up, 6 down) and fullScanAttempted set, so this
            // recursion happens at most once per call chain because localAttempt is true on
            // re-entry.
            return isocraftScanMask(world, fx, fy, fz, 11, 15, 6, true, true);
        }
        if (localAttempt) {
            return isocraftScanLocalMask(
                    world, fx, fy, fz, sx, sy, sz, radiusXz, radiusUp, radiusDown, fullScanAttempted);
        }

        // The mask origin sits 24 blocks west and north of the feet; the word arrays have a fixed
        // size of 1728 ints, and every set call is relative to this origin.
        int ox = fx - 24;
        int oy = RoomScanTopology.biasedMaskOriginY(fy, radiusDown);
        int oz = fz - 24;
        int[] words = new int[1728];
        int[] interiorWords = new int[1728];
        LongOpenHashSet boundary = new LongOpenHashSet();
        LongOpenHashSet columns = new LongOpenHashSet();
        // Columns are keyed with y forced to 0 so each x/z column is recorded once regardless of
        // height.
        columns.add(class_2338.method_10064(sx, 0, sz));
        LongOpenHashSet visited = new LongOpenHashSet();
        LongArrayList queue = new LongArrayList();
        IntArrayList queueDistances = new IntArrayList();
        // The seed is marked visited and interior before the loop, so it is never re-added via a
        // neighbour.
        visited.add(class_2338.method_10064(sx, sy, sz));
        queue.add(class_2338.method_10064(sx, sy, sz));
        queueDistances.add(0);
        VisMask.set(words, ox, oy, oz, sx, sy, sz);
        VisMask.set(interiorWords, ox, oy, oz, sx, sy, sz);
        int aMinX = sx, aMinY = sy, aMinZ = sz, aMaxX = sx, aMaxY = sy, aMaxZ = sz;
        int cells = 0;
        int queueCursor = 0;
        int nearestOpenSkySteps = Integer.MAX_VALUE;
        while (queueCursor < queue.size()) {
            cells++;
            if (RoomScanTopology.floodBudgetExceeded(cells)) {
                if (localAttempt) {
                    return new ComputedMask(
                            VisMask.NONE, false, fullScanAttempted, true, nearestOpenSkySteps, FloorSnapshot.NONE);
                }
                // On a full scan, exceeding the flood budget degrades to the bounded local scan
                // rather than returning nothing; a local attempt that runs over instead yields
                // NONE but reports the scan as seeded.
                return isocraftScanMask(world, fx, fy, fz, 11, 15, 6, true, true);
            }
            long cur = queue.getLong(queueCursor);
            int currentDistance = queueDistances.getInt(queueCursor++);
            int cx = class_2338.method_10061(cur);
            int cy = class_2338.method_10071(cur);
            int cz = class_2338.method_10083(cur);
            for (int[] d : NEIGHBORS) {
                int nx = cx + d[0];
                int ny = cy + d[1];
                int nz = cz + d[2];
                // Cells one step past the scan radius are still examined so edge behaviour (open
                // sky, local apron) can be detected, but they are never enqueued; anything two or
                // more steps out is skipped entirely.
                boolean outsideInterior = Math.abs(nx - fx) > radiusXz || Math.abs(nz - fz) > radiusXz
                        || ny > fy + radiusUp || ny < fy - radiusDown;
                if (Math.abs(nx - fx) > radiusXz + 1 || Math.abs(nz - fz) > radiusXz + 1
                        || ny > fy + radiusUp + 1 || ny < fy - radiusDown - 1) {
                    continue;
                }
                long nk = class_2338.method_10064(nx, ny, nz);
                if (!visited.add(nk)) {
                    continue;
                }
                scratch.method_10103(nx, ny, nz);
                class_2680 st = world.method_8320(scratch);
                PortalTopology.CellKind cellKind = isocraftCellKind(world, st);
                if (cellKind == PortalTopology.CellKind.OPEN_PORTAL) {
                    VisMask.set(words, ox, oy, oz, nx, ny, nz);
                    boundary.add(nk);
                } else if (PortalTopology.expandsFlood(cellKind)) {
                    if (outsideInterior) {
                        // On a full scan, an open-sky column at the synthetic edge records its
                        // distance and may trigger the local fallback; a local scan instead
                        // reveals an apron at that edge.
                        if (!localAttempt) {
                            boolean verticalPartner = isocraftHasVerticalFloodPartner(world, nx, ny, nz);
                            RoomScanTopology.RoofStatus edgeRoofStatus = verticalPartner
                                    ? isocraftRoofStatus(world, nx, ny, nz, ceilingMaxY)
                                    : RoomScanTopology.RoofStatus.OPEN_SKY;
                            if (verticalPartner && edgeRoofStatus == RoomScanTopology.RoofStatus.OPEN_SKY) {
                                nearestOpenSkySteps = Math.min(nearestOpenSkySteps, currentDistance + 1);
                            }
                            if (RoomScanTopology.requiresLocalFallbackAtSyntheticEdge(
                                    false, verticalPartner, edgeRoofStatus)) {
                                return isocraftScanMask(world, fx, fy, fz, 11, 15, 6, true, true);
                            }
                        } else if (RoomScanTopology.revealsSyntheticEdgeAperture(
                                localAttempt, PortalTopology.expandsFlood(cellKind))) {
                            isocraftRevealLocalEdgeApron(world, nx, ny, nz, ox, oy, oz, words);
                        }
                        continue;
                    }
                    // A floodable cell without a vertical partner is made visible but does not
                    // extend the flood, so single-high gaps stop expansion.
                    if (!isocraftHasVerticalFloodPartner(world, nx, ny, nz)) {
                        VisMask.set(words, ox, oy, oz, nx, ny, nz);
                        continue;
                    }
                    RoomScanTopology.RoofStatus roofStatus =
                            isocraftRoofStatus(world, nx, ny, nz, ceilingMaxY);
                    // An unroofed cell stops the flood: it and any non-interior block directly
                    // beneath it are shown, and the one below becomes boundary, while distance to
                    // open sky is tracked in BFS steps.
                    if (!RoomScanTopology.expandsBoundedFlood(roofStatus)) {
                        nearestOpenSkySteps = Math.min(nearestOpenSkySteps, currentDistance + 1);
                        VisMask.set(words, ox, oy, oz, nx, ny, nz);
                        // The cell below is only read if it lies within the extended scan range,
                        // which is one block below radiusDown.
                        if (ny - 1 >= fy - radiusDown - 1) {
                            scratch.method_10103(nx, ny - 1, nz);
                            class_2680 below = world.method_8320(scratch);
                            if (!isocraftFloodInterior(world, below)) {
                                VisMask.set(words, ox, oy, oz, nx, ny - 1, nz);
                                boundary.add(class_2338.method_10064(nx, ny - 1, nz));
                            }
                        }
                        continue;
                    }
                    VisMask.set(words, ox, oy, oz, nx, ny, nz);
                    VisMask.set(interiorWords, ox, oy, oz, nx, ny, nz);
                    // Distances are appended in lockstep with queue entries so queueCursor indexes
                    // both lists.
                    queueDistances.add(currentDistance + 1);
                    queue.add(nk);
                    columns.add(class_2338.method_10064(nx, 0, nz));
                    // The bounds use else-if because a coordinate cannot be below the minimum and
                    // above the maximum at once when both start at the seed.
                    if (nx < aMinX) aMinX = nx; else if (nx > aMaxX) aMaxX = nx;
                    if (ny < aMinY) aMinY = ny; else if (ny > aMaxY) aMaxY = ny;
                    if (nz < aMinZ) aMinZ = nz; else if (nz > aMaxZ) aMaxZ = nz;
                } else {
                    VisMask.set(words, ox, oy, oz, nx, ny, nz);
                    boundary.add(nk);
                }
            }
        }

        if (!localAttempt) {
            StructuralRoomClassifier.Metrics metrics = isocraftStructuralMetrics(
                    world, fx, fy, fz, radiusXz, radiusUp, ox, oy, oz, interiorWords, boundary);
            boolean retainEligible = isocraftTouchesPreviousInterior(fx, fy, fz);
            StructuralRoomClassifier.Result classification = StructuralRoomClassifier.classify(metrics, retainEligible);
            // A full scan classified as not interior still gets one local retry when the local
            // seed rule holds; otherwise it returns NONE while reporting that the scan was seeded.
            if (!classification.interior()) {
                if (isocraftLocalSeedEligible(
                        world, fx, fy, fz, feetPassable, feetVerticalPartner)) {
                    return isocraftScanMask(world, fx, fy, fz, 11, 15, 6, true, true);
                }
                return new ComputedMask(VisMask.NONE, false, fullScanAttempted, true, nearestOpenSkySteps, FloorSnapshot.NONE);
            }
        }
        VisMask completed = new VisMask(true, ox, oy, oz, words, interiorWords,
                LongSets.unmodifiable(boundary), LongSets.unmodifiable(columns),
                aMinX, aMinY, aMinZ, aMaxX, aMaxY, aMaxZ);
        return new ComputedMask(completed, localAttempt, fullScanAttempted, true, nearestOpenSkySteps, FloorSnapshot.NONE);
    }

    @Environment(EnvType.CLIENT)
    private record ComputedMask(VisMask mask,
            boolean localCave,
            boolean fullScanAttempted,
            boolean scanSeeded,
            int nearestOpenSkySteps,
            FloorSnapshot floor) {}

    @Environment(EnvType.CLIENT)
    private record StoryRouteState(
            long cell,
            int authoredCells,
            long firstAuthoredCell,
            boolean structuralBelow,
            boolean structuralAtOrAbove,
            boolean touchedAperture) {}
}
