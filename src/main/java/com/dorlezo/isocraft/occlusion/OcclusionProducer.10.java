package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2399;
import net.minecraft.class_2510;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3736;

@Environment(EnvType.CLIENT)
public final class OcclusionProducer {

    private static final int[][] NEIGHBORS = {
        { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 }
    };

    private static final int[][] STORY_DECK_NEIGHBORS = {
        { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }
    };

    @Environment(EnvType.CLIENT)
    private record StoryScopedMask(VisMask mask, FloorSnapshot floor) { }

    @Environment(EnvType.CLIENT)
    private record StorySeparators(int[] ys, LongSet connectorApertures) {
        private static final StorySeparators NONE = new StorySeparators(new int[0], LongSets.EMPTY_SET);
    }

    @Environment(EnvType.CLIENT)
    private record StoryDeckCandidate(int y, StoryDeckAccumulator deck) { }

    @Environment(EnvType.CLIENT)
    private record StoryRouteState(
        long cell,
        int authoredCells,
        long firstAuthoredCell,
        boolean structuralBelow,
        boolean structuralAtOrAbove,
        boolean touchedAperture
    ) { }

    private final class_2338.class_2339 scratch = new class_2338.class_2339();

    /**
     * Finds Y levels that act as floors between stories. A level qualifies only if its deck passes
     * its own assessment with the chosen connector and at least one aperture column has a
     * traversable connector route; otherwise NONE is returned.
     */
    private StorySeparators isocraftDetectStorySeparators(class_1937 world, VisMask legacy) {
        Map<Integer, LongOpenHashSet> structuralColumnsByY = new HashMap<>();

        // Each boundary cell is tested both at its own Y and one below, so a deck is found whether
        // the boundary cell is the deck block or the air resting on it.
        LongIterator boundary = legacy.boundary().iterator();
        while (boundary.hasNext()) {
            long key = boundary.nextLong();
            int x = class_2338.method_10061(key);
            int y = class_2338.method_10071(key);
            int z = class_2338.method_10083(key);

            if (isocraftStoryDeckSurface(world, legacy, x, y, z)) {
                structuralColumnsByY
                    .computeIfAbsent(y, ignored -> new LongOpenHashSet())
                    .add(StoryDeckComponents.pack(x, z));
            }

            if (isocraftStoryDeckSurface(world, legacy, x, y - 1, z)) {
                structuralColumnsByY
                    .computeIfAbsent(y - 1, ignored -> new LongOpenHashSet())
                    .add(StoryDeckComponents.pack(x, z));
            }
        }

        // No deck surfaces at all means no separators; returning the shared NONE avoids building
        // empty collections.
        if (structuralColumnsByY.isEmpty()) {
            return StorySeparators.NONE;
        }

        List<StoryDeckCandidate> decks = new ArrayList<>();
        for (Map.Entry<Integer, LongOpenHashSet> entry : structuralColumnsByY.entrySet()) {
            int y = entry.getKey();
            // Each Y is split into separate horizontal components so that two unrelated slabs at
            // the same height are assessed as distinct decks.
            for (LongSet component : StoryDeckComponents.partition(entry.getValue())) {
                StoryDeckAccumulator deck = new StoryDeckAccumulator();
                LongIterator solids = component.iterator();
                while (solids.hasNext()) {
                    long column = solids.nextLong();
                    deck.addSolid(StoryDeckComponents.unpackX(column), StoryDeckComponents.unpackZ(column));
                }

                int componentMinX = deck.minX;
                int componentMaxX = deck.maxX;
                int componentMinZ = deck.minZ;
                int componentMaxZ = deck.maxZ;

                // Scan the structural bounds plus one ring around them; ring cells only count
                // as apertures when they touch a solid deck column.
                for (int x = componentMinX - 1; x <= componentMaxX + 1; x++) {
                    for (int z = componentMinZ - 1; z <= componentMaxZ + 1; z++) {
                        boolean insideBounds = x >= componentMinX
                                               && x <= componentMaxX
                                               && z >= componentMinZ
                                               && z <= componentMaxZ;

                        // An aperture needs open interior at the deck level and directly above and
                        // below, so a hole must pass through the deck, not merely sit on it.
                        if ((insideBounds || deck.touchesSolid(x, z))
                            && legacy.interiorTest(x, y, z)
                            && legacy.interiorTest(x, y - 1, z)
                            && legacy.interiorTest(x, y + 1, z)) {
                            deck.addAperture(x, z);
                        }
                    }
                }

                decks.add(new StoryDeckCandidate(y, deck));
            }
        }

        IntArrayList separators = new IntArrayList();
        LongOpenHashSet connectorApertures = new LongOpenHashSet();
        for (StoryDeckCandidate candidate : decks) {
            StoryDeckAccumulator deck = candidate.deck();
            // Decks that cannot qualify even with a connector are skipped before the costly route
            // search per aperture.
            if (!deck.couldQualifyWithConnector()) {
                continue;
            }

            int y = candidate.y();
            LongOpenHashSet acceptedForDeck = new LongOpenHashSet();
            StoryConnectorRoutePolicy.Assessment connector =
                StoryConnectorRoutePolicy.Assessment.NONE;
            
            LongIterator apertures = deck.apertureColumns.iterator();
            while (apertures.hasNext()) {
                long column = apertures.nextLong();
                int x = StoryDeckComponents.unpackX(column);
                int z = StoryDeckComponents.unpackZ(column);
                StoryConnectorRoutePolicy.Assessment route =
                    isocraftFloorConnectorNear(world, legacy, x, y, z);
                if (route.traversable()) {
                    acceptedForDeck.add(class_2338.method_10064(x, y, z));
                    // Only the last traversable route is kept as the connector for the deck's
                    // assessment; all traversable apertures are still accepted.
                    connector = route;
                }
            }

            // Accepted apertures are published only when the deck is active, so rejected decks
            // never block the flood fill in the story mask.
            if (deck.assess(connector).active() && !acceptedForDeck.isEmpty()) {
                connectorApertures.addAll(acceptedForDeck);
                separators.add(y);
            }
        }

        if (separators.isEmpty()) {
            return StorySeparators.NONE;
        }

        return new StorySeparators(separators.toIntArray(), LongSets.unmodifiable(connectorApertures));
    }


    /**
     * Any other case falls through to feetY unchanged.
     */
    private int isocraftStoryProbeY(class_1937 world, VisMask legacy, int x, int feetY, int z) {
        if (legacy.interiorTest(x, feetY, z) || !legacy.interiorTest(x, feetY + 1, z)) {
            return feetY;
        }

        if (!isocraftStructuralDeckBlock(world, x, feetY, z)) {
            return feetY;
        }

        // The shape is measured at the feet position itself; the 0.9999 tolerance keeps a
        // full-height block from being treated as partial.
        scratch.method_10103(x, feetY, z);
        class_2680 support = world.method_8320(scratch);
        class_265 shape = support.method_26220(world, scratch);
        return !shape.method_1110()
               && shape.method_1105(class_2350.class_2351.field_11052) < 0.9999
               ? feetY + 1
               : feetY;
    }

    
    /**
     * A deck surface is a structural block with air above and interior below it, or a
     * two-block-thick deck with interior two below.
     */
    private boolean isocraftStoryDeckSurface(
        class_1937 world,
        VisMask legacy,
        int x,
        int y,
        int z
    ) {
        if (!isocraftStructuralDeckBlock(world, x, y, z)
            || !isocraftStoryAirAbove(world, legacy, x, y, z)) {
            return false;
        }

        if (legacy.interiorTest(x, y - 1, z)) {
            return true;
        }

        return isocraftStructuralDeckBlock(world, x, y - 1, z)
               && legacy.interiorTest(x, y - 2, z);
    }

    
    /**
     * Air above is either interior directly above, or a thin dressing block (top at most about a
     * quarter block, e.g. carpet) with interior two above.
     */
    private boolean isocraftStoryAirAbove(class_1937 world, VisMask legacy, int x, int y, int z) {
        if (legacy.interiorTest(x, y + 1, z)) {
            return true;
        }

        // Without interior two above, a non-interior cell above is a solid ceiling, not dressing.
        if (!legacy.interiorTest(x, y + 2, z)) {
            return false;
        }

        scratch.method_10103(x, y + 1, z);
        class_2680 dressing = world.method_8320(scratch);
        class_265 shape = dressing.method_26220(world, scratch);
        return !shape.method_1110()
               && shape.method_1105(class_2350.class_2351.field_11052) <= 0.2501;
    }


    /**
     * Structural means a block covering the full X and Z span within 0.0001 and at least half a
     * block tall, so slabs count but stairs, ladders, portals and the two excluded tags never do.
     */
    private boolean isocraftStructuralDeckBlock(class_1937 world, int x, int y, int z) {
        scratch.method_10103(x, y, z);
        class_2680 state = world.method_8320(scratch);
        if (state.method_26164(class_3481.field_15503)
            || state.method_26164(class_3481.field_22414)
            || state.method_26204() instanceof class_2510
            || state.method_26204() instanceof class_3736
            || isocraftOpenPortal(state)) {
            return false;
        }

        class_265 shape = state.method_26220(world, scratch);
        if (shape.method_1110()) {
            return false;
        }

        double epsilon = 0.0001;
        return shape.method_1091(class_2350.class_2351.field_11048) <= epsilon
               && shape.method_1105(class_2350.class_2351.field_11048) >= 1.0 - epsilon
               && shape.method_1091(class_2350.class_2351.field_11051) <= epsilon
               && shape.method_1105(class_2350.class_2351.field_11051) >= 1.0 - epsilon
               && shape.method_1105(class_2350.class_2351.field_11052)
                  - shape.method_1091(class_2350.class_2351.field_11052) >= 0.5 - epsilon;
    }


    /**
     * Flood-fills the interior from a seed near the focus, stopping at connector apertures so the
     * fill stays on one story. Falls back to the unscoped legacy mask with no floor snapshot when
     * no seed exists or the fill leaks outside the band.
     */
    private StoryScopedMask isocraftBuildStoryMask(
        VisMask legacy,
        StoryBand band,
        LongSet connectorApertures,
        FloorLevel level,
        int fx,
        int fy,
        int fz
    ) {
        long seed = isocraftFindStorySeed(legacy, band, fx, fy, fz);
        if (seed == Long.MIN_VALUE) {
            return new StoryScopedMask(legacy, FloorSnapshot.NONE);
        }

        int ox = legacy.originX();
        int oy = legacy.originY();
        int oz = legacy.originZ();

        // Sized as 6x6x6 units of 8 words each, matching the layout VisMask.set writes into.
        int[] words = new int[6 * 6 * 6 * 8];
        int[] interiorWords = new int[6 * 6 * 6 * 8];
        LongOpenHashSet scopedBoundary = new LongOpenHashSet();
        LongOpenHashSet scopedColumns = new LongOpenHashSet();
        LongOpenHashSet visited = new LongOpenHashSet();
        LongArrayList queue = new LongArrayList();

        visited.add(seed);
        queue.add(seed);

        int aMinX = class_2338.method_10061(seed);
        int aMinY = class_2338.method_10071(seed);
        int aMinZ = class_2338.method_10083(seed);
        int aMaxX = aMinX;
        int aMaxY = aMinY;
        int aMaxZ = aMinZ;

        LongOpenHashSet upAccessEntries = new LongOpenHashSet();
        LongOpenHashSet downAccessEntries = new LongOpenHashSet();

        int cursor = 0;
        while (cursor < queue.size()) {
            long current = queue.getLong(cursor++);
            int cx = class_2338.method_10061(current);
            int cy = class_2338.method_10071(current);
            int cz = class_2338.method_10083(current);

            VisMask.set(words, ox, oy, oz, cx, cy, cz);
            VisMask.set(interiorWords, ox, oy, oz, cx, cy, cz);
            // Columns are keyed with Y forced to 0 so every cell of a column maps to one entry.
            scopedColumns.add(class_2338.method_10064(cx, 0, cz));

            aMinX = Math.min(aMinX, cx);
            aMinY = Math.min(aMinY, cy);
            aMinZ = Math.min(aMinZ, cz);
            aMaxX = Math.max(aMaxX, cx);
            aMaxY = Math.max(aMaxY, cy);
            aMaxZ = Math.max(aMaxZ, cz);

            for (int[] direction : NEIGHBORS) {
                int nx = cx + direction[0];
                int ny = cy + direction[1];
                int nz = cz + direction[2];
                long next = class_2338.method_10064(nx, ny, nz);

                if (legacy.interiorTest(nx, ny, nz)) {
                    // Apertures are marked visible but never queued, which is what keeps the fill
                    // from crossing into the next story.
                    if (connectorApertures.contains(next)) {
                        VisMask.set(words, ox, oy, oz, nx, ny, nz);

                        // An aperture on the upper separator gives UP access and one on the lower
                        // gives DOWN; apertures at other Ys record no access.
                        FloorAccessDirection accessDirection =
                            ny == band.upperSeparatorY()
                            ? FloorAccessDirection.UP
                            : ny == band.lowerSeparatorY()
                            ? FloorAccessDirection.DOWN
                            : null;

                        if (accessDirection != null) {
                            LongOpenHashSet entries =
                                accessDirection == FloorAccessDirection.UP
                                ? upAccessEntries
                                : downAccessEntries;
                            // At most 16 entry cells are recorded per direction to bound snapshot
                            // size.
                            if (entries.size() < 16) {
                                entries.add(current);
                            }
                        }
                    } else if (visited.add(next)) {
                        queue.add(next);
                    }
                } else if (legacy.test(nx, ny, nz)) {
                    VisMask.set(words, ox, oy, oz, nx, ny, nz);
                    if (legacy.boundary().contains(next)) {
                        scopedBoundary.add(next);
                    } else {
                        long below = class_2338.method_10064(nx, ny - 1, nz);
                        if (legacy.boundary().contains(below)) {
                            VisMask.set(words, ox, oy, oz, nx, ny - 1, nz);
                            scopedBoundary.add(below);
                        }
                    }
                }
            }
        }

        // A fill reaching beyond the band's interior Y range means the story was not sealed, so
        // scoping is abandoned.
        if (aMinY < band.minInteriorY() || aMaxY > band.maxInteriorY()) {
            return new StoryScopedMask(legacy, FloorSnapshot.NONE);
        }

        VisMask scoped = new VisMask(
            true,
            ox,
            oy,
            oz,
            words,
            interiorWords,
            LongSets.unmodifiable(scopedBoundary),
            LongSets.unmodifiable(scopedColumns),
            aMinX,
            aMinY,
            aMinZ,
            aMaxX,
            aMaxY,
            aMaxZ
        );

        List<FloorAccess> accesses = new ArrayList<>(
            upAccessEntries.size() + downAccessEntries.size()
        );
        LongIterator up = upAccessEntries.iterator();
        while (up.hasNext()) {
            accesses.add(new FloorAccess(up.nextLong(), FloorAccessDirection.UP));
        }
        LongIterator down = downAccessEntries.iterator();
        while (down.hasNext()) {
            accesses.add(new FloorAccess(down.nextLong(), FloorAccessDirection.DOWN));
        }

        return new StoryScopedMask(
            scoped,
            new FloorSnapshot(band, accesses, level)
        );
    }

    
    /**
     * Searches outward from the focus: by horizontal ring radius 0 to 2, then by vertical offset
     * in the order 0, +1, -1, +2, -2, so closer and same-level cells win. Long.MIN_VALUE marks no
     * seed.
     */
    private long isocraftFindStorySeed(
        VisMask legacy,
        StoryBand band,
        int fx,
        int fy,
        int fz
    ) {
        int[] verticalOffsets = { 0, 1, -1, 2, -2 };
        for (int radius = 0; radius <= 2; radius++) {
            for (int dy : verticalOffsets) {
                int y = fy + dy;
                if (!band.contains(y)) {
                    continue;
                }

                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // For radius above 0 only the ring's outer edge is scanned, since inner
                        // cells were tried at smaller radii.
                        if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        int x = fx + dx;
                        int z = fz + dz;
                        if (legacy.interiorTest(x, y, z)) {
                            return class_2338.method_10064(x, y, z);
                        }
                    }
                }
            }
        }

        return Long.MIN_VALUE;
    }


    /**
     * Tries the cheap exact ladder or stair pattern first, but trusts it only when at least six
     * landings exist both below and above within 4 blocks; otherwise the full route search
     * decides.
     */
    private StoryConnectorRoutePolicy.Assessment isocraftFloorConnectorNear(
        class_1937 world,
        VisMask legacy,
        int apertureX,
        int apertureY,
        int apertureZ
    ) {
        StoryConnectorRoutePolicy.Assessment exact =
            isocraftExactFloorConnectorNear(world, legacy, apertureX, apertureY, apertureZ);
        // The exact match is only used when landings exist both below and above the
        // aperture; otherwise a full route search decides.
        return exact.traversable()
               && isocraftHasStoryLandingCoverage(
            world,
            legacy,
            apertureX,
            apertureY,
            apertureZ
        )
               ? exact
               : isocraftFindStoryConnectorRoute(
            world,
            legacy,
            apertureX,
            apertureY,
            apertureZ
        );
    }


    /**
     * Counts landings in a 9x9x9 cube around the aperture, skipping its own Y, and returns early
     * once both sides reach six.
     */
    private boolean isocraftHasStoryLandingCoverage(
        class_1937 world,
        VisMask legacy,
        int apertureX,
        int apertureY,
        int apertureZ
    ) {
        int lower = 0;
        int upper = 0;

        for (
            int x = apertureX - 4;
            x <= apertureX + 4;
            x++
        ) {
            for (
                int y = apertureY - 4;
                y <= apertureY + 4;
                y++
            ) {
                if (y == apertureY) {
                    continue;
                }
                for (
                    int z = apertureZ - 4;
                    z <= apertureZ + 4;
                    z++
                ) {
                    if (isocraftStoryLanding(world, legacy, x, y, z)) {
                        if (y < apertureY) {
                            lower++;
                        } else {
                            upper++;
                        }
                        if (lower >= 6 && upper >= 6) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }


    /**
     * Looks within 2 blocks for either a three-high ladder-type column next to the aperture
     * spanning its Y, or a straight three-step stair run that climbs one block per step and
     * touches the aperture. Both report the same fixed assessment values.
     */
    private StoryConnectorRoutePolicy.Assessment isocraftExactFloorConnectorNear(
        class_1937 world,
        VisMask legacy,
        int apertureX,
        int apertureY,
        int apertureZ
    ) {
        int minY = apertureY - 2;
        int maxY = apertureY + 2;
        LongOpenHashSet stairs = new LongOpenHashSet();
        LongOpenHashSet verticalRoutes = new LongOpenHashSet();
        for (int x = apertureX - 2; x <= apertureX + 2; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = apertureZ - 2; z <= apertureZ + 2; z++) {
                    scratch.method_10103(x, y, z);
                    class_2680 state = world.method_8320(scratch);
                    // State is read before the visibility check; only visible cells take part.
                    if (!legacy.test(x, y, z)) {
                        continue;
                    }
                    if (state.method_26204() instanceof class_2399
                        || state.method_26204() instanceof class_3736) {
                        verticalRoutes.add(class_2338.method_10064(x, y, z));
                    }
                    if (state.method_26204() instanceof class_2510) {
                        stairs.add(class_2338.method_10064(x, y, z));
                    }
                }
            }
        }

        LongIterator vertical = verticalRoutes.iterator();
        while (vertical.hasNext()) {
            long route = vertical.nextLong();
            int x = class_2338.method_10061(route);
            int y = class_2338.method_10071(route);
            int z = class_2338.method_10083(route);
            // Adjacency uses Chebyshev distance 1 in X and Z, so diagonals count.
            boolean adjacent = Math.max(Math.abs(x - apertureX), Math.abs(z - apertureZ)) <= 1;
            // The column's three cells from y to y+2 must include the aperture Y.
            if (adjacent
                && y <= apertureY
                && y + 2 >= apertureY
                && verticalRoutes.contains(class_2338.method_10064(x, y + 1, z))
                && verticalRoutes.contains(class_2338.method_10064(x, y + 2, z))) {
                return new StoryConnectorRoutePolicy.Assessment(
                    true,
                    StoryConnectorRoutePolicy.Reason.ACTIVE_TRAVERSABLE_ROUTE,
                    3,
                    2
                );
            }
        }

        LongIterator iterator = stairs.iterator();
        while (iterator.hasNext()) {
            long stair = iterator.nextLong();
            int x = class_2338.method_10061(stair);
            int y = class_2338.method_10071(stair);
            int z = class_2338.method_10083(stair);
            if (y > apertureY || y + 2 < apertureY) {
                continue;
            }

            // Each stair is tried as the bottom step in all four horizontal directions; the middle
            // step sits 1 over and 1 up, the top 2 over and 2 up.
            for (int[] direction : STORY_DECK_NEIGHBORS) {
                int middleX = x + direction[0];
                int middleZ = z + direction[1];
                int topX = x + direction[0] * 2;
                int topZ = z + direction[1] * 2;
                long middle = class_2338.method_10064(middleX, y + 1, middleZ);
                long top = class_2338.method_10064(topX, y + 2, topZ);
                boolean touchesAperture = isocraftNearStoryAperture(x, z, apertureX, apertureZ)
                    || isocraftNearStoryAperture(middleX, middleZ, apertureX, apertureZ)
                    || isocraftNearStoryAperture(topX, topZ, apertureX, apertureZ);
                if (!touchesAperture
                    || !stairs.contains(middle)
                    || !stairs.contains(top)
                    || !isocraftCoherentStoryStairs(world, stair, middle, top, direction[0], direction[1])) {
                    continue;
                }
                return new StoryConnectorRoutePolicy.Assessment(
                    true,
                    StoryConnectorRoutePolicy.Reason.ACTIVE_TRAVERSABLE_ROUTE,
                    3,
                    2
                );
            }
        }
        
        return StoryConnectorRoutePolicy.Assessment.NONE;
    }


    /**
     * Breadth-first search from every lower landing to an upper landing through connector and
     * landing cells in a 9x9x9 cube. A route counts only with at least two authored cells,
     * structural cells both below and at or above the aperture, and contact with the aperture, and
     * then must pass the policy assessment.
     */
    private StoryConnectorRoutePolicy.Assessment isocraftFindStoryConnectorRoute(
        class_1937 world,
        VisMask legacy,
        int apertureX,
        int apertureY,
        int apertureZ
    ) {
        Map<Long, StoryConnectorRoutePolicy.StepKind> nodes = new HashMap<>();
        LongArrayList lowerLandings = new LongArrayList();
        LongOpenHashSet upperLandings = new LongOpenHashSet();

        for (
            int x = apertureX - 4;
            x <= apertureX + 4;
            x++
        ) {
            for (
                int y = apertureY - 4;
                y <= apertureY + 4;
                y++
            ) {
                for (
                    int z = apertureZ - 4;
                    z <= apertureZ + 4;
                    z++
                ) {
                    if (!legacy.test(x, y, z)) {
                        continue;
                    }

                    scratch.method_10103(x, y, z);
                    class_2680 state = world.method_8320(scratch);
                    StoryConnectorRoutePolicy.StepKind kind =
                        isocraftStoryConnectorKind(state, y, apertureY);
                    long key = class_2338.method_10064(x, y, z);

                    if (kind != null) {
                        nodes.put(key, kind);
                    } else if (y != apertureY
                               && isocraftStoryLanding(world, legacy, x, y, z)) {
                        nodes.put(key, StoryConnectorRoutePolicy.StepKind.LANDING);
                        if (y < apertureY) {
                            lowerLandings.add(key);
                        } else {
                            upperLandings.add(key);
                        }
                    }
                }
            }
        }

        // Both sides need six landings, the same threshold used by the coverage check.
        if (lowerLandings.size() < 6 || upperLandings.size() < 6) {
            return StoryConnectorRoutePolicy.Assessment.NONE;
        }

        List<StoryRouteState> queue = new ArrayList<>();
        Map<StoryRouteState, StoryRouteState> parents = new HashMap<>();
        Map<StoryRouteState, Integer> depths = new HashMap<>();

        for (int i = 0; i < lowerLandings.size(); i++) {
            long seed = lowerLandings.getLong(i);
            StoryRouteState root =
                new StoryRouteState(seed, 0, Long.MIN_VALUE, false, false, false);
            queue.add(root);
            parents.put(root, root);
            // Roots start at depth 1 and are their own parents, which ends the path walk-back.
            depths.put(root, 1);
        }

        int cursor = 0;
        while (cursor < queue.size()) {
            StoryRouteState current = queue.get(cursor++);
            int depth = depths.get(current);
            if (upperLandings.contains(current.cell())
                && current.authoredCells() >= 2
                && current.structuralBelow()
                && current.structuralAtOrAbove()
                && current.touchedAperture()) {
                StoryConnectorRoutePolicy.Assessment assessment =
                    isocraftAssessStoryConnectorRoute(
                    nodes,
                    parents,
                    current,
                    apertureY,
                    apertureX,
                    apertureZ
                );
                if (assessment.traversable()) {
                    return assessment;
                }
            }

            // Depth is capped at 32, bounding the search within the cube.
            if (depth >= 32) {
                continue;
            }

            int cx = class_2338.method_10061(current.cell());
            int cy = class_2338.method_10071(current.cell());
            int cz = class_2338.method_10083(current.cell());
            StoryConnectorRoutePolicy.StepKind currentKind = nodes.get(current.cell());

            // Neighbors are the four horizontal moves at dy -1, 0 and +1, plus straight up and
            // down; plain diagonals in X and Z are never generated.
            for (int dy = -1; dy <= 1; dy++) {
                for (int[] horizontal : STORY_DECK_NEIGHBORS) {
                    isocraftEnqueueStoryRouteNeighbor(
                        nodes,
                        parents,
                        depths,
                        queue,
                        current,
                        currentKind,
                        depth,
                        apertureX,
                        apertureY,
                        apertureZ,
                        cx + horizontal[0],
                        cy + dy,
                        cz + horizontal[1]
                    );
                }
                if (dy != 0) {
                    isocraftEnqueueStoryRouteNeighbor(
                        nodes,
                        parents,
                        depths,
                        queue,
                        current,
                        currentKind,
                        depth,
                        apertureX,
                        apertureY,
                        apertureZ,
                        cx,
                        cy + dy,
                        cz
                    );
                }
            }
        }

        return StoryConnectorRoutePolicy.Assessment.NONE;
    }

}
