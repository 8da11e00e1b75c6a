package com.dorlezo.isocraft.input;

/**
 * Screen-space cursor aperture shared by the iso cursor picking code: converts a pixel radius to a
 * world radius and decides between an assisted block hit and the primary hit.
 */
public final class CursorAperture {
    private static final double MIN_WORLD_MARGIN = 0.035;
    private static final double MAX_WORLD_MARGIN = 0.3;
    private static final double BLOCK_DEPTH_ADVANTAGE = 0.12;

    private CursorAperture() {}

    /** Convert a pixel radius to a world radius at {@code distance}, clamped to the world margins. */
    public static double worldRadius(double distance, double verticalFovDegrees,
                                     double screenHeight, double radiusPixels) {
        if (!Double.isFinite(distance) || !Double.isFinite(verticalFovDegrees)
            || !Double.isFinite(screenHeight) || !Double.isFinite(radiusPixels)
            || distance < 0.0 || verticalFovDegrees <= 0.0
            || screenHeight <= 0.0 || radiusPixels < 0.0) {
            throw new IllegalArgumentException("cursor aperture");
        }
        // Half the visible world height at that distance is distance × tan(fov/2).
        double halfViewport = distance * Math.tan(Math.toRadians(verticalFovDegrees) * 0.5);
        // Scales by the radius's share of half the screen. For example, distance 45, fov 18 and a
        // 6 px radius on a 1080 px screen give about 45×0.158×0.0111 ≈ 0.079.
        double radius = halfViewport * (2.0 * radiusPixels / screenHeight);
        // Clamped to 0.035..0.3, so a zero pixel radius or zero distance still yields 0.035.
        return Math.max(MIN_WORLD_MARGIN, Math.min(MAX_WORLD_MARGIN, radius));
    }

    /**
     * The assisted block always beats a primary miss. Otherwise it must be nearer than the primary
     * hit by more than {@link #BLOCK_DEPTH_ADVANTAGE}.
     */
    public static boolean assistedBlockWins(boolean primaryMiss, double primaryDistance,
                                            double candidateDistance) {
        // Checked before primaryMiss, so an invalid candidate never wins, even against a miss.
        if (!Double.isFinite(candidateDistance) || candidateDistance < 0.0) return false;
        if (primaryMiss) return true;
        // The candidate must be nearer by more than 0.12. For example, a primary hit at 5.0 is
        // beaten by a candidate at 4.87 but not by one at 4.88. A non-finite primary distance
        // never loses.
        return Double.isFinite(primaryDistance)
            && candidateDistance + BLOCK_DEPTH_ADVANTAGE < primaryDistance;
    }
}
