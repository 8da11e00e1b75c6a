package com.dorlezo.isocraft.occlusion;

/** Stateless policy for camera safety carving. */
public final class CameraSafetyCarvePolicy {
    public static final int NAVIGATION_PREFETCH_RADIUS_XZ = 2;

    private CameraSafetyCarvePolicy() {}

    /** A carvable block is an obstacle when it collides or is pure water. */
    public static boolean obstacle(boolean carvable, boolean collides, boolean pureWater) {
        return carvable && (collides || pureWater);
    }

    /**
     * Keeps walkable surfaces at most one block above the player's support.
     * Long arithmetic keeps extreme Y from overflowing.
     */
    public static boolean preservesLowWalkableSurface(
        int blockY, int integerPlayerY, boolean walkable
    ) {
        // Long arithmetic avoids overflow; this keeps blocks with blockY at most integerPlayerY +
        // 1.
        return walkable && blockY + 1L <= integerPlayerY + 2L;
    }

    /** Highest block Y covered by the bounding box maximum. */
    public static int navigationTopY(double requestBoundsMaxY) {
        if (!Double.isFinite(requestBoundsMaxY)) {
            throw new IllegalArgumentException("navigation bounding maximum");
        }
        // For example, a maximum of 3.0 gives top 2, and 3.2 gives 3.
        double top = Math.ceil(requestBoundsMaxY) - 1.0;
        if (top < Integer.MIN_VALUE || top > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("navigation bounding maximum outside block coordinates");
        }
        return (int) top;
    }

    /**
     * Whether the block lies in the column around the player, from one block
     * below the support up to the navigation top.
     */
    public static boolean preservesPlayerNavigation(
        int blockX, int blockY, int blockZ,
        int playerBlockX, int playerSupportY, int playerBlockZ,
        int navigationTopY
    ) {
        // Covers a 5-by-5 column (radius 2) around the player. Long differences avoid int overflow
        // at extreme coordinates.
        return Math.abs((long) blockX - playerBlockX) <= NAVIGATION_PREFETCH_RADIUS_XZ
            && Math.abs((long) blockZ - playerBlockZ) <= NAVIGATION_PREFETCH_RADIUS_XZ
            && blockY >= playerSupportY - 1L
            && blockY <= navigationTopY;
    }
}
