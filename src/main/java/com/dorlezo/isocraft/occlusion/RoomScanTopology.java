package com.dorlezo.isocraft.occlusion;

/**
 * Pure surface probe and flood predicates. It contains no Minecraft or loader dependency.
 */
public final class RoomScanTopology {

    public static final int NO_WORLD_Y = Integer.MIN_VALUE;
    /** The flood budget in processed cells. */
    public static final int MAX_FLOOD_CELLS = 12000;

    /** Result of probing for a ceiling in one column. */
    public enum RoofStatus {
        /** Structure was found above. */
        ROOFED,
        /** No roof is allowed to pull the cutaway back from the player. */
        OPEN_SKY,
        /** A continuous shaft is taller than the bounded probe and must fail closed. */
        UNSUPPORTED_TALL
    }

    private RoomScanTopology() {}

    /** A cell can be traversed only if it is passable and has at least one vertical run partner. */
    public static boolean expandsPassableCell(boolean passable, boolean hasPassableBelow,
                                              boolean hasPassableAbove) {
        return passable && (hasPassableBelow || hasPassableAbove);
    }

    public static boolean floodBudgetExceeded(int processedCells) {
        // The limit is exclusive: exactly 12000 processed cells is still within budget.
        return processedCells > MAX_FLOOD_CELLS;
    }

    public static boolean worldYFound(int worldY) {
        return worldY != NO_WORLD_Y;
    }

    /**
     * Classifies the result of a surface/ceiling probe. A probe below the heightmap that neither found
     * a roof nor reached the heightmap lid is unsupported.
     */
    public static RoofStatus roofStatus(boolean atOrAboveHeightmap, boolean structuralRoofFound,
                                        boolean scannedToHeightmapLid) {
        // A found roof wins over being at or above the heightmap.
        if (structuralRoofFound) return RoofStatus.ROOFED;
        if (atOrAboveHeightmap || scannedToHeightmapLid) return RoofStatus.OPEN_SKY;
        return RoofStatus.UNSUPPORTED_TALL;
    }

    /** Unknown tall geometry is treated as enclosed, never as an outdoor license to carve down. */
    public static boolean expandsBoundedFlood(RoofStatus status) {
        // UNSUPPORTED_TALL expands like ROOFED, so an unresolved shaft fails closed as enclosed.
        return switch (status) {
            case ROOFED, UNSUPPORTED_TALL -> true;
            case OPEN_SKY -> false;
        };
    }

    /**
     * Whether a synthetic edge outside a local attempt needs the local fallback: only when it has a
     * vertical partner and its roof status expands the bounded flood.
     */
    public static boolean requiresLocalFallbackAtSyntheticEdge(boolean localAttempt, boolean verticalPartner,
                                                               RoofStatus status) {
        return !localAttempt && verticalPartner && expandsBoundedFlood(status);
    }

    /**
     * Synthetic edge apertures are revealed only during a local attempt and only when passable.
     */
    public static boolean revealsSyntheticEdgeAperture(boolean localFlood, boolean structuralPassable) {
        return localFlood && structuralPassable;
    }

    /**
     * Origin Y placed {@code radiusDown + 1} blocks below {@code feetY}.
     */
    public static int biasedMaskOriginY(int feetY, int radiusDown) {
        if (radiusDown < 0) {
            throw new IllegalArgumentException("Interior radius must be non-negative");
        }
        // Exact math throws on int overflow instead of wrapping. For feet 64 and radius 3, the
        // origin is 60.
        return Math.subtractExact(feetY, Math.addExact(radiusDown, 1));
    }

    /** Inclusive top Y of a mask column. */
    public static int maskTopY(int originY, int height) {
        if (height <= 0) {
            throw new IllegalArgumentException("Mask height must be positive");
        }
        // For origin 60 and height 10, the top is 69.
        return Math.addExact(originY, height - 1);
    }
}
