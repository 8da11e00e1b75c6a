/*
 * Walks every integer cell that a straight segment between two points passes through, stepping one
 * axis at a time so consecutive cells share a face, and hands each cell plus a spherical
 * neighbourhood of up to radius 4 to a consumer. The remaining methods are stateless: a
 * fall-distance projection under per-tick gravity and drag, and boolean predicates that combine
 * flags, fall spans, squared distances and profile equality into corridor, latch and reuse
 * decisions. Nothing is kept between calls.
 */
package com.dorlezo.isocraft.occlusion;

/**
 * Supercover traversal and camera-derived request policy.
 */
public final class CameraCorridor {
    /**
     * Receives cell coordinates; with a radius above zero, neighbouring spheres overlap and the
     * same cell can be delivered more than once.
     */
    @FunctionalInterface
    public interface CellConsumer {
        void accept(int x, int y, int z);
    }

    // Per-tick gravity and drag used to project a fall.
    private static final double MINECRAFT_GRAVITY = 0.08;
    /**
     * Each projected tick subtracts gravity and then multiplies by this factor, so the fall speed
     * approaches a fixed terminal value instead of growing without bound.
     */
    private static final double MINECRAFT_VERTICAL_DRAG = 0.98;
    /**
     * Velocities between zero and minus this value count as not descending in realDescent.
     */
    private static final double DESCENT_EPSILON = 1.0e-4;

    private CameraCorridor() {}

    /**
     * Endpoints must be finite and floor into int range, and radius must be 0 to 4; cells are
     * visited in segment order from the start cell to the end cell inclusive.
     */
    public static void visit(double ax, double ay, double az,
                             double bx, double by, double bz,
                             int radius, CellConsumer consumer) {
        if (consumer == null) throw new IllegalArgumentException("consumer");
        // A radius of 4 bounds each neighbourhood to a 9 by 9 by 9 offset cube per visited cell.
        if (radius < 0 || radius > 4) throw new IllegalArgumentException("radius must be in [0, 4]");
        if (!Double.isFinite(ax) || !Double.isFinite(ay)
            || !Double.isFinite(az) || !Double.isFinite(bx)
            || !Double.isFinite(by) || !Double.isFinite(bz)) {
            throw new IllegalArgumentException("corridor endpoints must be finite");
        }

        int x = floorToInt(ax), y = floorToInt(ay), z = floorToInt(az);
        int endX = floorToInt(bx), endY = floorToInt(by),
            endZ = floorToInt(bz);
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        int stepX = Double.compare(dx, 0), stepY = Double.compare(dy, 0),
            stepZ = Double.compare(dz, 0);
        // The parameter t runs from 0 at the start point to 1 at the end; deltaX is how far t
        // advances to cross one whole cell along X, e.g. dx = 4 gives 0.25. A zero component never
        // steps, so it gets infinity.
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY
            : Math.abs(1.0 / dx);
        double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY
            : Math.abs(1.0 / dy);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY
            : Math.abs(1.0 / dz);
        // An axis already in its end cell is never stepped again, so a tie at the last crossing
        // cannot carry it past the end.
        double maxX = x == endX ? Double.POSITIVE_INFINITY : firstBoundaryT(ax, x, stepX, dx);
        double maxY = y == endY ? Double.POSITIVE_INFINITY : firstBoundaryT(ay, y, stepY, dy);
        double maxZ = z == endZ ? Double.POSITIVE_INFINITY : firstBoundaryT(az, z, stepZ, dz);
        // Each step moves one axis one cell toward its end, so the visit count is the Manhattan
        // cell distance plus one, e.g. (0,0,0) to (2,1,0) visits 4 cells; long arithmetic keeps
        // differences of extreme ints from overflowing.
        long remaining = Math.abs((long) endX - x)
            + Math.abs((long) endY - y) + Math.abs((long) endZ - z) + 1L;

        // The counter bounds the loop even if floating-point boundary values drift.
        while (remaining-- > 0) {
            visitRadius(x, y, z, radius, consumer);
            // Return right after the end cell's neighbourhood is delivered so no step goes past
            // it.
            if (x == endX && y == endY && z == endZ) return;
            // Deterministic tie-break: X before Y before Z.
            if (maxX <= maxY && maxX <= maxZ) {
                x += stepX;
                // Advance that axis's next crossing by one cell width in t, or retire the axis
                // with infinity once it sits in its end cell.
                maxX = x == endX ? Double.POSITIVE_INFINITY : maxX + deltaX;
            } else if (maxY <= maxZ) {
                y += stepY;
                maxY = y == endY ? Double.POSITIVE_INFINITY : maxY + deltaY;
            } else {
                z += stepZ;
                maxZ = z == endZ ? Double.POSITIVE_INFINITY : maxZ + deltaZ;
            }
        }
        // Reached only if the cell budget runs out before the end cell is visited.
        throw new IllegalStateException("camera corridor traversal did not reach its endpoint");
    }

    /** Projects how many blocks a descent covers over the given ticks, capped at maxBlocks. */
    public static int fallingLookaheadBlocks(double verticalVelocity,
                                             int ticks,
                                             int maxBlocks) {
        if (!Double.isFinite(verticalVelocity)) {
            throw new IllegalArgumentException("vertical velocity must be finite");
        }
        // Ticks are limited to 0..20 and maxBlocks must be non-negative; anything else throws.
        if (ticks < 0 || ticks > 20 || maxBlocks < 0) {
            throw new IllegalArgumentException("invalid lookahead bounds");
        }
        // Upward or zero velocity, zero ticks or a zero cap all project no drop.
        if (verticalVelocity >= 0.0 || ticks == 0 || maxBlocks == 0) return 0;
        double projectedVelocity = verticalVelocity;
        double projectedDrop = 0.0;
        for (int tick = 0; tick < ticks; ++tick) {
            // Each tick adds the downward speed it starts with, then updates the speed. Example:
            // velocity -0.5 over 2 ticks adds 0.5, the speed becomes (-0.5 - 0.08) * 0.98 =
            // -0.5684, the total reaches 1.0684, and the ceiling gives 2 blocks before the cap.
            projectedDrop += Math.max(0.0, -projectedVelocity);
            projectedVelocity = (projectedVelocity - MINECRAFT_GRAVITY) * MINECRAFT_VERTICAL_DRAG;
        }
        // Rounding up counts a partial block as a whole one.
        return Math.min(maxBlocks, (int) Math.ceil(projectedDrop));
    }

    public static boolean required(boolean baseRequired, boolean translationHandoffActive,
                                   boolean impulsePlanRejectedVisuallyThickRun) {
        // The base requirement, an active translation handoff and a rejected thick run each
        // require the corridor on their own.
        return baseRequired || translationHandoffActive
               || impulsePlanRejectedVisuallyThickRun;
    }

    /**
     * Covers vertical travel below the re-latch point, which is the
     * recoverable fall shortened by the presentation lead.
     */
    public static boolean fallLatchCovers(double verticalTravelBlocks,
                                          int recoverableFallBlocks,
                                          int presentationLeadBlocks) {
        if (!Double.isFinite(verticalTravelBlocks) || recoverableFallBlocks < 0
            || presentationLeadBlocks < 0) {
            throw new IllegalArgumentException("invalid fall latch bounds");
        }
        // The presentation lead is clamped to the recoverable fall, so reLatchAt is never
        // negative. Example: recoverable 5 and lead 2 give 3, covering travel in [-0.25, 3); a
        // lead of 7 gives 0, so only small upward travel in [-0.25, 0) is covered.
        int reLatchAt = Math.max(0, recoverableFallBlocks
            - Math.min(recoverableFallBlocks, presentationLeadBlocks));
        // The lower bound allows up to a quarter block of upward travel; the upper bound is
        // exclusive.
        return verticalTravelBlocks >= -0.25 && verticalTravelBlocks < reLatchAt;
    }

    /** A negative vertical displacement is upward displacement. */
    public static boolean floorBoundedLatchCovers(double verticalTravelBlocks,
                                                  int recoverableFallBlocks) {
        if (!Double.isFinite(verticalTravelBlocks) || recoverableFallBlocks < 0) {
            throw new IllegalArgumentException("invalid floor-bounded latch");
        }
        // Unlike fallLatchCovers, the upper bound is inclusive and one block past the recoverable
        // fall, e.g. a recoverable fall of 3 covers travel up to 4.0.
        return verticalTravelBlocks >= -0.25
            && verticalTravelBlocks <= recoverableFallBlocks + 1.0;
    }

    public static boolean preContactHold(boolean grounded, boolean descending,
                                         int safeFallBlocks, boolean latchRemainsSafe) {
        // Holds only while airborne and descending with no safe fall span left, and only if the
        // latch still stays safe.
        return !grounded && descending && safeFallBlocks == 0 && latchRemainsSafe;
    }

    /** Keeps an armed fall epoch while the player is unsupported and descending. */
    public static boolean retainArmedFallEpoch(boolean baseRequired,
                                               boolean epochArmed,
                                               boolean stableSupport,
                                               boolean descending) {
        // A base requirement keeps the epoch on its own; otherwise it must be armed, unsupported
        // and descending all at once.
        return baseRequired || (epochArmed && !stableSupport && descending);
    }

    /**
     * Example: -0.00005 is not a descent, while -0.001 is.
     */
    public static boolean realDescent(double verticalVelocity) {
        if (!Double.isFinite(verticalVelocity)) {
            throw new IllegalArgumentException("vertical velocity must be finite");
        }
        // Exclude near-zero velocity.
        return verticalVelocity < -DESCENT_EPSILON;
    }

    public static boolean stableSupport(boolean onGround, boolean onClimbable,
                                        boolean inWater, boolean flying) {
        // Any one of ground contact, a climbable, water or flying counts as support.
        return onGround || onClimbable || inWater || flying;
    }

    public static boolean landingHandoffRequired(boolean fallEpochArmed,
                                                 boolean stablySupported,
                                                 boolean descendingIntoSupport,
                                                 int maintenanceFallBlocks) {
        // A negative span throws; since && binds tighter than ||, the descending case needs both
        // descent and a zero span.
        if (maintenanceFallBlocks < 0) throw new IllegalArgumentException("maintenanceFallBlocks");
        // An armed epoch hands off once supported, or while descending
        // with no maintenance fall span.
        return fallEpochArmed && (stablySupported
            || descendingIntoSupport && maintenanceFallBlocks == 0);
    }

    /** Whether the cached aperture mode matches the current one. */
    public static boolean sameApertureMode(boolean cachedApertureEnabled,
                                           boolean currentApertureEnabled) {
        return cachedApertureEnabled == currentApertureEnabled;
    }

    /** Reusable only while every distance stays within a quarter block. */
    public static boolean supportedPoseReusable(double cameraRelativeDistanceSq,
                                                double playerEyeDistanceSq,
                                                double playerRelativeDistanceSq) {
        if (!Double.isFinite(cameraRelativeDistanceSq)
            || !Double.isFinite(playerEyeDistanceSq)
            || !Double.isFinite(playerRelativeDistanceSq)
            || cameraRelativeDistanceSq < 0.0 || playerEyeDistanceSq < 0.0
            || playerRelativeDistanceSq < 0.0) throw new IllegalArgumentException(
                "invalid supported aperture pose distance");
        // Inputs are squared distances, so 0.0625 is the square of a quarter block; each bound is
        // inclusive, and a negative or non-finite input throws first.
        return cameraRelativeDistanceSq <= 0.0625
            && playerEyeDistanceSq <= 0.0625
            && playerRelativeDistanceSq <= 0.0625;
    }

    /** Requires an equal profile and a reusable pose. */
    public static boolean supportedApertureReusable(
        double cameraRelativeDistanceSq, double playerEyeDistanceSq,
        double playerRelativeDistanceSq,
        CaveAperture.Profile cachedProfile,
        CaveAperture.Profile requestedProfile
    ) {
        if (cachedProfile == null || requestedProfile == null) throw new IllegalArgumentException(
            "supported aperture profile");
        // Profiles are compared before the pose, so when they differ the result is false without
        // the distance arguments being validated.
        return cachedProfile.equals(requestedProfile)
            && supportedPoseReusable(cameraRelativeDistanceSq,
                playerEyeDistanceSq, playerRelativeDistanceSq);
    }

    /** Requires both ends within a quarter block and an equal profile. */
    public static boolean supportedAxisReusable(double playerRelativeStartDistSq,
        double playerRelativeFinishDistSq,
        CaveAperture.Profile cachedProfile,
        CaveAperture.Profile requestedProfile
    ) {
        // Unlike supportedApertureReusable, every argument is validated before any comparison, so
        // bad distances throw even when the profiles differ.
        if (!Double.isFinite(playerRelativeStartDistSq)
            || !Double.isFinite(playerRelativeFinishDistSq)
            || playerRelativeStartDistSq < 0.0 || playerRelativeFinishDistSq < 0.0
            || cachedProfile == null || requestedProfile == null)
            throw new IllegalArgumentException("invalid supported axis identity");
        return playerRelativeStartDistSq <= 0.0625
            && playerRelativeFinishDistSq <= 0.0625
            && cachedProfile.equals(requestedProfile);
    }

    /** Accepts horizontal moves within the given distance and at most a quarter block of vertical drop. */
    public static boolean supportedTranslationReusable(
        double horizontalDistanceSq, double verticalDrop,
        double maxHorizontalDistance
    ) {
        if (!Double.isFinite(horizontalDistanceSq) || horizontalDistanceSq < 0.0
            || !Double.isFinite(verticalDrop) || verticalDrop < 0.0
            || !Double.isFinite(maxHorizontalDistance)
            || maxHorizontalDistance < 0.0) throw new IllegalArgumentException(
                "invalid supported translation bounds");
        // The squared horizontal distance is compared with the squared limit, e.g. a limit of 0.5
        // admits squared distances up to 0.25; a negative vertical drop throws rather than
        // counting as upward movement.
        return horizontalDistanceSq
            <= maxHorizontalDistance * maxHorizontalDistance
            && verticalDrop <= 0.25;
    }

    /**
     * Emits every offset within Euclidean distance radius of the cell: radius 0 gives the cell
     * alone, radius 1 gives it plus its six face neighbours.
     */
    private static void visitRadius(int x, int y, int z, int radius,
                                    CellConsumer consumer) {
        int radiusSq = radius * radius;
        for (int ox = -radius; ox <= radius; ++ox)
            for (int oy = -radius; oy <= radius; ++oy)
                for (int oz = -radius; oz <= radius; ++oz)
                    if (ox * ox + oy * oy + oz * oz <= radiusSq)
                        consumer.accept(x + ox, y + oy, z + oz);
    }

    /**
     * Returns the t at which the segment first crosses a face of its starting cell along one axis.
     * Example: origin 2.3 in cell 2 with a positive step and delta 2 gives 0.7 / 2 = 0.35.
     */
    private static double firstBoundaryT(double origin, int cell, int step,
                                         double delta) {
        if (step == 0) return Double.POSITIVE_INFINITY;
        double distance = step > 0 ? cell + 1.0 - origin : origin - cell;
        return distance / Math.abs(delta);
    }

    private static int floorToInt(double value) {
        double floor = Math.floor(value);
        // Checking before the cast matters because casting an out-of-range double to int clamps
        // silently instead of failing.
        if (floor < Integer.MIN_VALUE || floor > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("corridor endpoint is outside integer voxel coordinates");
        }
        return (int) floor;
    }
}
