package com.dorlezo.isocraft.occlusion;

/**
 * Constants and predicates for the player-local cave cutaway.
 *
 * Cells within {@link #MAX_HORIZONTAL_REVEAL_STEPS} horizontal steps are revealed.
 * The ring one step further out is the apron. Vertical movement costs no
 * horizontal steps.
 */
public final class LocalCavePolicy {
    /** Bounds of the player-local seed and flood search box. */
    public static final int RADIUS_XZ = 11, RADIUS_UP = 15, RADIUS_DOWN = 6;
    /** Horizontal steps within which the cave interior is revealed. */
    public static final int MAX_HORIZONTAL_REVEAL_STEPS = 10;
    /** The ring just outside the reveal radius. */
    public static final int HORIZONTAL_APRON_STEPS = MAX_HORIZONTAL_REVEAL_STEPS + 1;
    /** Strides at which the scan is recentred. */
    public static final int RECENTER_STRIDE_XZ = 4, RECENTER_STRIDE_Y = 2;
    /** Strides used for full-scan retries. */
    public static final int FULL_RETRY_STRIDE_XZ = 12, FULL_RETRY_STRIDE_Y = 8;
    /** Covered columns required among the eight neighbours for deep embedding. */
    public static final int MIN_DEEPLY_COVERED_NEIGHBOURS = 5;
    /** Height of the heightmap top above the eye for a deeply covered column. */
    public static final double MIN_OVERBURDEN_ABOVE_EYE = 3.0;

    /** Covered columns required among the eight neighbours for strong embedding. */
    public static final int MIN_STRONGLY_COVERED_NEIGHBOURS = 6;
    /** Wall neighbours required for a deeply embedded seed. */
    public static final int MIN_SHAFT_WALL_NEIGHBOURS = 4;
    /** Thick-cover neighbours required for a strongly embedded seed. */
    public static final int MIN_THICK_COVER_NEIGHBOURS = 4;
    /** Structural overburden blocks required for a strongly buried column. */
    public static final int MIN_STRONG_STRUCTURAL_OVERBURDEN_BLOCKS = 4;
    /** Height of the heightmap top above the eye for a strongly covered column. */
    public static final double MIN_STRONG_OVERBURDEN_ABOVE_EYE = 10.0;
    /** Minimum distance to open sky for a result to still count as enclosed. */
    public static final int MIN_REMOTE_OPEN_SKY_STEPS = 5;
    /** Sentinel for no reachable open sky. */
    public static final int NO_REACHABLE_OPEN_SKY = Integer.MAX_VALUE;

    private LocalCavePolicy() {}

    /** True when the column's heightmap top is at least
     *  {@link #MIN_OVERBURDEN_ABOVE_EYE} above the eye. */
    public static boolean deeplyCoveredColumn(int highestNonAirCellY, double playerEyeY) {
        // NaN or infinite eye heights are rejected rather than silently comparing false.
        if (!Double.isFinite(playerEyeY)) {
            throw new IllegalArgumentException("eyeY must be finite");
        }
        // Example: top cell at 67 with the eye at 64.0 gives 3.0, which counts as deeply covered.
        return highestNonAirCellY - playerEyeY >= MIN_OVERBURDEN_ABOVE_EYE;
    }

    public static boolean stronglyCoveredColumn(int highestNonAirCellY, double playerEyeY) {
        if (!Double.isFinite(playerEyeY)) {
            throw new IllegalArgumentException("eyeY must be finite");
        }
        return highestNonAirCellY - playerEyeY >= MIN_STRONG_OVERBURDEN_ABOVE_EYE;
    }

    /**
     * Strong cover and the structural block count must both hold; the eye check throws before the
     * count is used only when the count is valid.
     */
    public static boolean stronglyBuriedColumn(int highestNonAirCellY, double playerEyeY,
                                               int structuralOverburdenBlocks) {
        if (structuralOverburdenBlocks < 0) {
            throw new IllegalArgumentException("structural overburden count must be non-negative");
        }
        return stronglyCoveredColumn(highestNonAirCellY, playerEyeY)
            && structuralOverburdenBlocks >= MIN_STRONG_STRUCTURAL_OVERBURDEN_BLOCKS;
    }

    /**
     * A partly sampled ring, with fewer than eight neighbours, never counts as embedded, however
     * many are covered.
     */
    public static boolean deeplyEmbedded(int coveredNeighbours, int sampledNeighbours) {
        if (coveredNeighbours < 0 || sampledNeighbours < 0 || coveredNeighbours > sampledNeighbours) {
            throw new IllegalArgumentException("invalid covered-column counts");
        }
        // Example: 5 of 8 covered neighbours is deep embedding but not strong, which needs 6.
        return sampledNeighbours == 8 && coveredNeighbours >= MIN_DEEPLY_COVERED_NEIGHBOURS;
    }

    public static boolean stronglyEmbedded(int coveredNeighbours, int sampledNeighbours) {
        if (coveredNeighbours < 0 || sampledNeighbours < 0 || coveredNeighbours > sampledNeighbours) {
            throw new IllegalArgumentException("invalid strongly-covered column counts");
        }
        return sampledNeighbours == 8 && coveredNeighbours >= MIN_STRONGLY_COVERED_NEIGHBOURS;
    }

    /** A seed needs a passable cell with headroom and a floor, plus either deep
     *  embedding with enough walls or strong embedding with enough thick cover. */
    public static boolean localSeedEligible(boolean shellPassable, boolean connectsToHeadroom,
                                            boolean exposesPhysicalGround,
                                            boolean heightmapSuggestsShaft,
                                            boolean heightmapSuggestsThickCover,
                                            int exposedShaftWallNeighbours,
                                            int materialCoverNeighbours) {
        // Both counts describe the eight horizontal neighbours, so values outside 0 to 8 are
        // rejected.
        if (exposedShaftWallNeighbours < 0 || exposedShaftWallNeighbours > 8
            || materialCoverNeighbours < 0 || materialCoverNeighbours > 8) {
            throw new IllegalArgumentException("local cave neighbour counts must be in [0, 8]");
        }
        return shellPassable && connectsToHeadroom && exposesPhysicalGround
            && (
                (heightmapSuggestsShaft
                    && exposedShaftWallNeighbours >= MIN_SHAFT_WALL_NEIGHBOURS)
                || (heightmapSuggestsThickCover
                    && materialCoverNeighbours >= MIN_THICK_COVER_NEIGHBOURS)
            );
    }

    /** Keeps the local mask after a full scan found no enclosure, as long as the
     *  player is covered and strongly embedded and, for a seeded scan, open sky
     *  is reachable but at least {@link #MIN_REMOTE_OPEN_SKY_STEPS} away. */
    public static boolean retainAfterOpenFullScan(boolean hasRetainedMask,
                                                  boolean cheapFullOpened,
                                                  boolean escapedShellFloodReached,
                                                  boolean freeformSeedAttempted,
                                                  boolean playerAnchorCovered,
                                                  boolean localStrongCover,
                                                  int finiteOpenSkyStepsFromPlayer) {
        // NO_REACHABLE_OPEN_SKY is Integer.MAX_VALUE and passes this check, so it is accepted as a
        // distance.
        if (finiteOpenSkyStepsFromPlayer < 0) {
            throw new IllegalArgumentException("nearest sky distance must be non-negative");
        }
        // For a seeded scan, unreachable sky does not retain the mask; sky must be reachable and
        // at least MIN_REMOTE_OPEN_SKY_STEPS away. Without a seed attempt the distance is ignored.
        return hasRetainedMask && cheapFullOpened && !escapedShellFloodReached
            && playerAnchorCovered && localStrongCover && (
                !freeformSeedAttempted
                    || finiteOpenSkyStepsFromPlayer != NO_REACHABLE_OPEN_SKY
                       && finiteOpenSkyStepsFromPlayer >= MIN_REMOTE_OPEN_SKY_STEPS);
    }

    /** A strong seed needs every condition to hold. */
    public static boolean strongLocalSeedEligible(boolean requiresMaterialCover,
                                                  boolean shellPassable, boolean connectsToHeadroom,
                                                  boolean exposesPhysicalGround,
                                                  boolean playerLocallyCovered,
                                                  boolean stronglyEmbedded) {
        return requiresMaterialCover
            && shellPassable && connectsToHeadroom && exposesPhysicalGround
            && playerLocallyCovered && stronglyEmbedded;
    }

    /** A bounded result stays enclosed when open sky is unreachable or at least
     *  {@link #MIN_REMOTE_OPEN_SKY_STEPS} away. */
    public static boolean boundedResultRemainsEnclosed(int finiteOpenSkyStepsFromPlayer) {
        if (finiteOpenSkyStepsFromPlayer < 0) {
            throw new IllegalArgumentException("nearest sky distance must be non-negative");
        }
        // Unlike retainAfterOpenFullScan, unreachable sky counts as enclosed here.
        return finiteOpenSkyStepsFromPlayer == NO_REACHABLE_OPEN_SKY
            || finiteOpenSkyStepsFromPlayer >= MIN_REMOTE_OPEN_SKY_STEPS;
    }

    /** Horizontal step count after crossing an edge; vertical edges cost nothing. */
    public static int horizontalStepsAfterEdge(int current, boolean verticalEdge) {
        if (current < 0) {
            throw new IllegalArgumentException("horizontal cave steps must be non-negative");
        }
        // incrementExact throws on overflow instead of wrapping to a negative count.
        return verticalEdge ? current : Math.incrementExact(current);
    }

    public static boolean withinHorizontalReveal(int horizontalSteps) {
        if (horizontalSteps < 0) {
            throw new IllegalArgumentException("horizontal cave steps must be non-negative");
        }
        // Example: 10 steps is revealed; 11 is the apron and not revealed.
        return horizontalSteps <= MAX_HORIZONTAL_REVEAL_STEPS;
    }

    public static boolean horizontalApron(int horizontalSteps) {
        if (horizontalSteps < 0) {
            throw new IllegalArgumentException("horizontal cave steps must be non-negative");
        }
        // Only the single ring at exactly 11 steps is the apron; counts beyond it are neither
        // revealed nor apron.
        return horizontalSteps == HORIZONTAL_APRON_STEPS;
    }

    /** Upper bound: a full horizontal diamond of the reveal radius across the
     *  player-relative slab from {@link #RADIUS_DOWN} below to {@link #RADIUS_UP} above. */
    public static int maximumSegmentedInteriorCells() {
        int radius = MAX_HORIZONTAL_REVEAL_STEPS;
        // Columns within Manhattan radius r number 1 + 2r(r+1); for r = 10 that is 221.
        int diamondColumns = 1 + 2 * radius * (radius + 1);
        int slabHeight = RADIUS_UP + 1 + RADIUS_DOWN;
        // Example: 221 columns times a slab of 15 + 1 + 6 = 22 gives 4862 cells.
        return diamondColumns * slabHeight;
    }

    /** Upper bound: every cell of the search box. */
    public static int maximumInteriorCells() {
        // Example: 23 by 23 columns times 22 layers gives 11638 cells.
        return (2 * RADIUS_XZ + 1) * (2 * RADIUS_XZ + 1) * (RADIUS_UP + 1 + RADIUS_DOWN);
    }
}
