package com.dorlezo.isocraft.occlusion;

/**
 * Geometric tests deciding which cave shell fragments are cut away around the
 * player. They do not depend on the renderer.
 */
public final class LocalCaveShellOcclusionPolicy {
    /** Entry viewport radius at zero depth. */
    public static final double ENTRY_LENS_RADIUS = 1.5;
    /** Horizontal entry viewport radius at the eye's depth. */
    public static final double ENTRY_HORIZONTAL_RADIUS = 2.0;
    /** Vertical entry viewport radius at the eye's depth. */
    public static final double ENTRY_VERTICAL_RADIUS = 2.75;
    /** Depth slack at both ends of the entry viewport. */
    public static final double END_PLANE_TOLERANCE = 0.75;
    /** Ellipse around the player's body on the eye plane, centred
     *  {@link #BODY_DROP} below the eye. */
    public static final double BODY_DROP = 0.7;
    /**
     * Half extents of the body ellipse in the right and up directions of the eye plane.
     */
    public static final double HALF_WIDTH = 0.85;
    public static final double HALF_HEIGHT = 1.25;
    /** A fragment must lie at least this far in front of the eye plane to be covered. */
    public static final double PLAYER_PLANE_MARGIN = 0.1;
    /** Gap range over which {@link #broadEntryStrength} ramps from 0 to 1. */
    public static final double BROAD_ENTRY_START_BLOCKS = 3.0;
    /**
     * Must stay above BROAD_ENTRY_START_BLOCKS, or the ramp divides by zero or a negative span.
     */
    public static final double BROAD_ENTRY_END_BLOCKS = 5.0;
    /** Largest threshold of a 4x4 Bayer matrix. */
    public static final double MAX_BAYER_THRESHOLD = 15.0 / 16.0;

    private LocalCaveShellOcclusionPolicy() {}

    /** A surface is authored when either side has local proof. */
    public static boolean authoredSurface(boolean authoredFrontWithAuthoredNeighbour,
                                          boolean authoredBackWithAuthoredNeighbour) {
        return authoredFrontWithAuthoredNeighbour || authoredBackWithAuthoredNeighbour;
    }

    /**
     * Strength of the broad entry cut for a fragment. Zero unless the fragment
     * lies inside the broad viewport and opens to the interior; otherwise it
     * ramps smoothly with the gap between the eye plane along the ray and the
     * fragment, from {@link #BROAD_ENTRY_START_BLOCKS} to {@link #BROAD_ENTRY_END_BLOCKS}.
     */
    public static double broadEntryStrength(double eyeX, double eyeY, double eyeZ,
                                            double rayX, double rayY, double rayZ,
                                            double fragmentDistance,
                                            boolean insideBroadViewport,
                                            boolean opensToInterior) {
        // Invalid or non-finite input yields zero strength rather than an exception.
        if (!insideBroadViewport || !opensToInterior || !finite(eyeX, eyeY, eyeZ, rayX, rayY, rayZ)
            || !Double.isFinite(fragmentDistance) || fragmentDistance < 0.0) {
            return 0.0;
        }
        double eyeDistance = length(eyeX, eyeY, eyeZ);
        double rayLength = length(rayX, rayY, rayZ);
        // Near-zero vectors cannot be normalised, so no cut is applied.
        if (eyeDistance < 1.0e-4 || rayLength < 1.0e-4) return 0.0;
        double axisAlignment = (rayX * eyeX + rayY * eyeY + rayZ * eyeZ)
            / (rayLength * eyeDistance);
        // Rays perpendicular to or pointing away from the eye direction never reach the eye plane.
        if (axisAlignment <= 1.0e-4) return 0.0;
        // The ray reaches the eye plane at eyeDistance / cosine; the gap from the fragment to that
        // plane is the depth.
        double depthIntoShell = eyeDistance / axisAlignment - fragmentDistance;
        if (depthIntoShell <= BROAD_ENTRY_START_BLOCKS) return 0.0;
        if (depthIntoShell >= BROAD_ENTRY_END_BLOCKS) return 1.0;
        double amount = (depthIntoShell - BROAD_ENTRY_START_BLOCKS)
            / (BROAD_ENTRY_END_BLOCKS - BROAD_ENTRY_START_BLOCKS);
        // Smoothstep; example: depth 4 gives amount 0.5 and strength 0.5.
        return amount * amount * (3.0 - 2.0 * amount);
    }

    /** Whether the clamped strength product exceeds the maximum Bayer threshold. */
    public static boolean fullyDissolved(double geometricStrength, double frameThreshold) {
        // Non-positive or non-finite inputs never dissolve fully.
        if (!Double.isFinite(geometricStrength) || !Double.isFinite(frameThreshold)
            || geometricStrength <= 0.0 || frameThreshold <= 0.0) return false;
        // The product must strictly exceed 15/16, so a strength of 1 with threshold 15/16 does not
        // qualify.
        return Math.max(0.0, Math.min(1.0, geometricStrength * frameThreshold))
            > MAX_BAYER_THRESHOLD;
    }

    /**
     * Tests an elliptical viewport along the eye-to-player axis that widens from the lens radius
     * at the eye to the entry radii at the player.
     */
    public static boolean insideEntryViewport(double playerX, double playerY,
                                              double playerZ, double fragmentX,
                                              double fragmentY, double fragmentZ) {
        if (!finite(playerX, playerY, playerZ, fragmentX, fragmentY, fragmentZ)) return false;
        double playerDistance = length(playerX, playerY, playerZ);
        if (playerDistance < 1.0e-4) return false;
        double forwardX = playerX / playerDistance;
        double forwardY = playerY / playerDistance;
        double forwardZ = playerZ / playerDistance;
        double horizontal = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
        // When looking straight up or down the horizontal part vanishes, so world X is used as the
        // right vector.
        double rightX = horizontal > 1.0e-4 ? forwardZ / horizontal : 1.0;
        double rightZ = horizontal > 1.0e-4 ? -forwardX / horizontal : 0.0;
        double upX = -rightZ * forwardY;
        double upY = rightZ * forwardX - rightX * forwardZ;
        double upZ = rightX * forwardY;
        double upLength = length(upX, upY, upZ);
        if (upLength < 1.0e-4) return false;
        upX /= upLength;
        upY /= upLength;
        upZ /= upLength;
        double depth = fragmentX * forwardX + fragmentY * forwardY + fragmentZ * forwardZ;
        // Fragments up to END_PLANE_TOLERANCE behind the eye or past the player still count.
        if (depth < -END_PLANE_TOLERANCE || depth > playerDistance + END_PLANE_TOLERANCE) return false;
        // Example: depth halfway to the player gives horizontal radius 1.75 and vertical radius
        // 2.125.
        double depthAmount = Math.max(0.0, Math.min(1.0, depth / playerDistance));
        double radiusX = ENTRY_LENS_RADIUS + (ENTRY_HORIZONTAL_RADIUS - ENTRY_LENS_RADIUS) * depthAmount;
        double radiusY = ENTRY_LENS_RADIUS + (ENTRY_VERTICAL_RADIUS - ENTRY_LENS_RADIUS) * depthAmount;
        double x = (fragmentX * rightX + fragmentZ * rightZ) / radiusX;
        double y = (fragmentX * upX + fragmentY * upY + fragmentZ * upZ) / radiusY;
        return x * x + y * y <= 1.0;
    }

    /**
     * True when the fragment lies in front of the player's plane and the ray meets that plane
     * inside the body ellipse.
     */
    public static boolean covers(double playerX, double playerY, double playerZ,
                                 double castX, double castY, double castZ,
                                 double fragmentDistance) {
        if (!finite(playerX, playerY, playerZ, castX, castY, castZ)
            || !Double.isFinite(fragmentDistance) || fragmentDistance < 0.0) return false;
        double playerDistance = length(playerX, playerY, playerZ);
        double castLength = length(castX, castY, castZ);
        if (playerDistance < 1.0e-4 || castLength < 1.0e-4) return false;
        double forwardX = playerX / playerDistance;
        double forwardY = playerY / playerDistance;
        double forwardZ = playerZ / playerDistance;
        castX /= castLength;
        castY /= castLength;
        castZ /= castLength;
        double forwardDot = castX * forwardX + castY * forwardY + castZ * forwardZ;
        // Rays parallel to or facing away from the player plane cannot hit the body.
        if (forwardDot <= 1.0e-4) return false;
        double playerPlaneDistance = playerDistance / forwardDot;
        // Fragments at or behind the player plane, less the margin, do not hide the player.
        if (fragmentDistance >= playerPlaneDistance - PLAYER_PLANE_MARGIN) return false;

        double horizontal = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
        double rightX = horizontal > 1.0e-4 ? forwardZ / horizontal : 1.0;
        double rightZ = horizontal > 1.0e-4 ? -forwardX / horizontal : 0.0;
        double upX = -rightZ * forwardY;
        double upY = rightZ * forwardX - rightX * forwardZ;
        double upZ = rightX * forwardY;
        double upLength = length(upX, upY, upZ);
        if (upLength < 1.0e-4) return false;
        upX /= upLength;
        upY /= upLength;
        upZ /= upLength;

        double centreX = castX * playerPlaneDistance;
        double centreY = castY * playerPlaneDistance;
        double centreZ = castZ * playerPlaneDistance;
        double offsetX = centreX - playerX;
        // The ellipse is centred BODY_DROP below the eye so it covers the body rather than the
        // head.
        double offsetY = centreY - (playerY - BODY_DROP);
        double offsetZ = centreZ - playerZ;
        double x = (offsetX * rightX + offsetZ * rightZ) / HALF_WIDTH;
        double y = (offsetX * upX + offsetY * upY + offsetZ * upZ) / HALF_HEIGHT;
        return x * x + y * y <= 1.0;
    }

    /** Samples the cave mask at world positions. */
    public interface MaskProbe {
        boolean visible(double worldX, double worldY, double worldZ);

        boolean interior(double worldX, double worldY, double worldZ);
    }

    /**
     * Marches up to nine samples along the ray, starting just past the fragment.
     * Returns true once a sample lies in the interior; stops as soon as a sample
     * is not visible or leaves the shell block.
     */
    public static boolean opensToInterior(double cameraX, double cameraY, double cameraZ,
                                          double castX, double castY, double castZ,
                                          double fragmentDistance, int shellX, int shellY, int shellZ,
                                          MaskProbe mask) {
        if (mask == null || !finite(cameraX, cameraY, cameraZ, castX, castY, castZ)
            || !Double.isFinite(fragmentDistance) || fragmentDistance < 0.0) return false;
        double length = length(castX, castY, castZ);
        if (length < 1.0e-4) return false;
        castX /= length;
        castY /= length;
        castZ /= length;
        // Starts 0.15 past the fragment so the first sample falls inside the shell block, not on
        // its face.
        double distance = fragmentDistance + 0.15;
        // Nine samples 0.25 apart span 0.15 to 2.15 past the fragment, enough to cross one block
        // along any direction.
        for (int i = 0; i < 9; i++) {
            double x = cameraX + castX * distance;
            double y = cameraY + castY * distance;
            double z = cameraZ + castZ * distance;
            // Interior is tested before visibility and containment, so an interior sample wins
            // even outside the shell block.
            if (mask.interior(x, y, z)) return true;
            if (!mask.visible(x, y, z)
                || (int) Math.floor(x) != shellX || (int) Math.floor(y) != shellY
                || (int) Math.floor(z) != shellZ) {
                return false;
            }
            distance += 0.25;
        }
        return false;
    }

    private static double length(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static boolean finite(double a, double b, double c) {
        return Double.isFinite(a) && Double.isFinite(b) && Double.isFinite(c);
    }

    private static boolean finite(double a, double b, double c, double d, double e, double f) {
        return finite(a, b, c) && finite(d, e, f);
    }
}
