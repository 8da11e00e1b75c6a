package com.dorlezo.isocraft.occlusion;

/**
 * Shared dollhouse/dither topology distinction. A wall-like block is a one- or
 * opposite-two-side room boundary; corners and closets are not.
 */
public final class DollhouseWallTopology {
    /** Facing dot that a wall must exceed to count as camera-facing. */
    public static final double MIN_CAMERA_FACING_DOT = 0.3;

    private DollhouseWallTopology() {}

    public static boolean wallLike(boolean roomEast, boolean roomWest, boolean roomSouth, boolean roomNorth) {
        // Counts the sides that border a room.
        int exposed = (roomEast ? 1 : 0) + (roomWest ? 1 : 0)
            + (roomSouth ? 1 : 0) + (roomNorth ? 1 : 0);
        if (exposed == 1) return true;
        // Two exposed sides count only when opposite; an east+south corner, or three or four
        // sides, is not wall-like.
        return exposed == 2 && ((roomEast && roomWest) || (roomSouth && roomNorth));
    }

    /**
     * Whether a wall-like block facing the camera is cut; local-cave mode
     * never uses this cut. Non-finite facing evidence is invalid input.
     */
    public static boolean cutsCameraFacingWall(boolean localCave, boolean roomEast, boolean roomWest,
                                               boolean roomSouth, boolean roomNorth,
                                               double bestFacingDot) {
        if (!Double.isFinite(bestFacingDot)) {
            throw new IllegalArgumentException("wall facing dot must be finite");
        }
        // Strictly greater than 0.3, so a dot of exactly 0.3 is not cut.
        return !localCave && wallLike(roomEast, roomWest, roomSouth, roomNorth)
            && bestFacingDot > MIN_CAMERA_FACING_DOT;
    }

    /** Dollhouse mode fades outer wall views with a broad whole-wall shadow. */
    public static boolean usesBroadRoomShadow(boolean localCave) {
        return !localCave;
    }

    /**
     * Whether exact sightline carving applies: with the replacement renderer
     * or in local cave mode.
     */
    public static boolean usesExactSightlineCarve(boolean replacementRenderer, boolean localCave) {
        // Either flag alone enables exact carving.
        return replacementRenderer || localCave;
    }
}
