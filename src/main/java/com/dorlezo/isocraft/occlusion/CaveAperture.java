/*
 * Static geometry for a cut-away aperture between camera and player. Profile holds horizontal and
 * vertical radii, bounded and quantized to half blocks, plus optional projection scales;
 * projectionProfile derives such a profile from camera distance and field of view. visit sweeps a
 * padded voxel box and passes each cell inside an elliptical cone, one block wide at the camera
 * and profile-wide at the eye, to a consumer, using the projected radius helpers for the
 * cross-section at each depth. The remaining predicates test support and eligibility for
 * individual cells.
 */
package com.dorlezo.isocraft.occlusion;

public final class CaveAperture {
    public static final double MIN_HORIZONTAL_RADIUS = 6.0;
    public static final double MAX_HORIZONTAL_RADIUS = 12.0;
    public static final double MIN_VERTICAL_RADIUS = 4.0;
    public static final double MAX_VERTICAL_RADIUS = 7.0;
    /**
     * Every radius must be a multiple of this step; the profile bounds are multiples too, so
     * quantizing a clamped value stays in range.
     */
    public static final double RADIUS_QUANTUM = 0.5;
    /**
     * Share of the eye-plane view extent that the radii cover.
     */
    public static final double PROJECTION_COVERAGE = 0.80;
    /**
     * The defaults are the minima, 6 and 4, which equals DEFAULT_PROFILE.localSupportRadius()
     * being 6.5.
     */
    public static final double HORIZONTAL_RADIUS = MIN_HORIZONTAL_RADIUS;
    public static final double VERTICAL_RADIUS = MIN_VERTICAL_RADIUS;
    public static final double LENS_RADIUS = 1.0;
    public static final double LOCAL_SUPPORT_RADIUS = 6.5;
    public static final Profile DEFAULT_PROFILE =
            new Profile(HORIZONTAL_RADIUS, VERTICAL_RADIUS);
    /**
     * Cells whose centre projects up to 0.75 past either end are still tested, using the end
     * radius.
     */
    private static final double END_PLANE_TOLERANCE = 0.75;
    private static final double AXIS_EPSILON = 1.0e-6;

    private CaveAperture() {}

    /**
     * NaN projection scales mean unknown; they must be both NaN or both finite and positive.
     */
    public record Profile(double horizontalRadius, double verticalRadius,
                          double horizontalProjectionScale, double verticalProjectionScale) {
        public Profile(final double horizontalRadius, final double verticalRadius) {
            this(horizontalRadius, verticalRadius, Double.NaN, Double.NaN);
        }

        public Profile {
            // For example, 6.5 passes, while 6.3 fails quantization and 12.5 exceeds the bound.
            if (!Double.isFinite(horizontalRadius) || !Double.isFinite(verticalRadius)
                    || horizontalRadius < MIN_HORIZONTAL_RADIUS
                    || horizontalRadius > MAX_HORIZONTAL_RADIUS
                    || verticalRadius < MIN_VERTICAL_RADIUS
                    || verticalRadius > MAX_VERTICAL_RADIUS
                    || !quantized(horizontalRadius) || !quantized(verticalRadius)) {
                throw new IllegalArgumentException(
                        "aperture radii must be finite, bounded half-block values");
            }
            boolean horizontalUnknown = Double.isNaN(horizontalProjectionScale);
            boolean verticalUnknown = Double.isNaN(verticalProjectionScale);
            // Rejects one NaN scale paired with a real one, as well as known scales that are
            // infinite, zero or negative.
            if (horizontalUnknown != verticalUnknown
                    || (!horizontalUnknown
                        && (!Double.isFinite(horizontalProjectionScale)
                            || horizontalProjectionScale <= 0.0
                            || !Double.isFinite(verticalProjectionScale)
                            || verticalProjectionScale <= 0.0))) {
                throw new IllegalArgumentException(
                        "aperture projection scales must be positive or both unknown");
            }
        }

        /**
         * Half a block beyond the horizontal radius, so the default 6 gives 6.5.
         */
        public double localSupportRadius() { return horizontalRadius + 0.5; }
        public boolean projectionAware() { return !Double.isNaN(horizontalProjectionScale); }
    }

    /**
     * Derives an aperture profile from the camera projection. The radii cover a fixed share of
     * the view extent at the eye, clamped to the profile bounds and quantized to half blocks.
     */
    public static Profile projectionProfile(double cameraToEyeDistance,
                                            double verticalFovDegrees, double aspect) {
        if (!Double.isFinite(cameraToEyeDistance) || cameraToEyeDistance <= 0.0
                || !Double.isFinite(verticalFovDegrees)
                || verticalFovDegrees <= 0.0 || verticalFovDegrees >= 180.0
                || !Double.isFinite(aspect) || aspect <= 0.0) {
            throw new IllegalArgumentException("invalid camera projection");
        }
        double yScale = 1.0 / Math.tan(Math.toRadians(verticalFovDegrees * 0.5));
        double xScale = yScale / aspect;
        // Half-height of the view at the eye's distance, which is distance times tan(fov/2).
        double verticalExtentAtEye = cameraToEyeDistance / yScale;
        double vertical = quantize(clamp(
                verticalExtentAtEye * PROJECTION_COVERAGE,
                MIN_VERTICAL_RADIUS, MAX_VERTICAL_RADIUS));
        double horizontal = quantize(clamp(
                verticalExtentAtEye * aspect * PROJECTION_COVERAGE,
                MIN_HORIZONTAL_RADIUS, MAX_HORIZONTAL_RADIUS));
        return new Profile(horizontal, vertical, xScale, yScale);
    }

    /**
     * The deltas are squared distances, so reuse needs both camera and eye to have moved less than
     * 1e-4 blocks. A null cached profile gives false, and record equality treats two NaN scales as
     * equal.
     */
    public static boolean geometryCacheReusable(double cameraDelta2, double eyeDelta2,
                                                Profile cached, Profile requested) {
        if (!Double.isFinite(cameraDelta2) || cameraDelta2 < 0.0
                || !Double.isFinite(eyeDelta2) || eyeDelta2 < 0.0 || requested == null) {
            throw new IllegalArgumentException("invalid aperture cache identity");
        }
        return cached != null && cameraDelta2 < 1.0e-8 && eyeDelta2 < 1.0e-8
                && requested.equals(cached);
    }

    /**
     * Enumerates the cells inside a finite elliptical cone. At the camera it has the lens
     * radius; at the player it reaches the profile's horizontal and vertical radii.
     */
    public static void visit(double cameraX, double cameraY, double cameraZ,
                             double eyeX, double eyeY, double eyeZ,
                             CameraCorridor.CellConsumer consumer) {
        visit(cameraX, cameraY, cameraZ, eyeX, eyeY, eyeZ, DEFAULT_PROFILE, consumer);
    }

    /**
     * Throws on null arguments or non-finite endpoints, and visits nothing when camera and eye
     * coincide.
     */
    public static void visit(double cameraX, double cameraY, double cameraZ,
                             double eyeX, double eyeY, double eyeZ,
                             Profile profile, CameraCorridor.CellConsumer consumer) {
        if (consumer == null) throw new IllegalArgumentException("consumer");
        if (profile == null) throw new IllegalArgumentException("profile");
        if (!finite(cameraX, cameraY, cameraZ) || !finite(eyeX, eyeY, eyeZ)) {
            throw new IllegalArgumentException("aperture endpoints must be finite");
        }
        // The axis runs from the eye toward the camera, so the along coordinate is 0 at the eye
        // and equals length at the camera.
        double dx = cameraX - eyeX;
        double dy = cameraY - eyeY;
        double dz = cameraZ - eyeZ;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < AXIS_EPSILON) return;
        double axisX = dx / length;
        double axisY = dy / length;
        double axisZ = dz / length;

        // Sideways axis: horizontal and perpendicular to the view axis.
        double horizontalLength = Math.sqrt(axisX * axisX + axisZ * axisZ);
        double crossX;
        double crossZ;
        // A vertical view has no horizontal perpendicular, so world X is used instead.
        if (horizontalLength < AXIS_EPSILON) {
            crossX = 1.0;
            crossZ = 0.0;
        } else {
            crossX = axisZ / horizontalLength;
            crossZ = -axisX / horizontalLength;
        }
        // Up is axis × cross, perpendicular to both, giving the second ellipse axis.
        double upX = axisY * crossZ;
        double upY = axisZ * crossX - axisX * crossZ;
        double upZ = -axisY * crossX;

        double endX = eyeX + axisX * length;
        double endY = eyeY + axisY * length;
        double endZ = eyeZ + axisZ * length;
        // The box is padded on every axis by the widest radius plus the lens, enough to contain
        // the cone at any orientation.
        double padding = profile.horizontalRadius + LENS_RADIUS;
        int minX = floorChecked(Math.min(eyeX, endX) - padding);
        int maxX = floorChecked(Math.max(eyeX, endX) + padding);
        int minY = floorChecked(Math.min(eyeY, endY) - padding);
        int maxY = floorChecked(Math.max(eyeY, endY) + padding);
        int minZ = floorChecked(Math.min(eyeZ, endZ) - padding);
        int maxZ = floorChecked(Math.max(eyeZ, endZ) + padding);

        // Long counters so bounds at Integer.MAX_VALUE terminate.
        for (long lx = minX; lx <= maxX; lx++) {
            int x = (int) lx;
            for (long ly = minY; ly <= maxY; ly++) {
                int y = (int) ly;
                for (long lz = minZ; lz <= maxZ; lz++) {
                    int z = (int) lz;
                    double cx = x + 0.5 - eyeX;
                    double cy = y + 0.5 - eyeY;
                    double cz = z + 0.5 - eyeZ;
                    double along = cx * axisX + cy * axisY + cz * axisZ;
                    if (along < -END_PLANE_TOLERANCE
                            || along > length + END_PLANE_TOLERANCE) continue;
                    // Clamping keeps projectedRadius within its valid range: along of -0.5 becomes
                    // distance = length, which gives the full profile radius.
                    double distanceFromCamera =
                            length - Math.max(0.0, Math.min(length, along));
                    double radiusH = projectedHorizontalRadius(
                            distanceFromCamera, length, profile);
                    double radiusV = projectedVerticalRadius(
                            distanceFromCamera, length, profile);
                    double sideways = cx * crossX + cz * crossZ;
                    double vertical = cx * upX + cy * upY + cz * upZ;
                    // For example, with radii 6 and 4 and offsets 3 and 2, the sum is 0.25 + 0.25
                    // = 0.5, so the cell lies inside.
                    double normalizedCone = square(sideways / radiusH)
                            + square(vertical / radiusV);
                    if (normalizedCone <= 1.0) consumer.accept(x, y, z);
                }
            }
        }
    }

    /** One-block lens at the camera, widening to the profile's horizontal radius at the player. */
    public static double projectedHorizontalRadius(double distanceFromCamera,
                                                   double cameraToEyeDistance) {
        return projectedHorizontalRadius(
                distanceFromCamera, cameraToEyeDistance, DEFAULT_PROFILE);
    }

    public static double projectedHorizontalRadius(double distanceFromCamera,
                                                   double cameraToEyeDistance,
                                                   Profile profile) {
        return projectedRadius(requireProfile(profile).horizontalRadius,
                distanceFromCamera, cameraToEyeDistance);
    }

    /** One-block lens at the camera, widening to the profile's vertical radius at the player. */
    public static double projectedVerticalRadius(double distanceFromCamera,
                                                 double cameraToEyeDistance) {
        return projectedVerticalRadius(
                distanceFromCamera, cameraToEyeDistance, DEFAULT_PROFILE);
    }

    public static double projectedVerticalRadius(double distanceFromCamera,
                                                 double cameraToEyeDistance,
                                                 Profile profile) {
        return projectedRadius(requireProfile(profile).verticalRadius,
                distanceFromCamera, cameraToEyeDistance);
    }

    /**
     * True only for the 3×3 ring of cells at ground level centred on the player's column.
     */
    public static boolean protectsImmediateSupport(int x, int y, int z,
                                                   int playerX, int groundY, int playerZ) {
        return y == groundY && Math.abs(x - playerX) <= 1 && Math.abs(z - playerZ) <= 1;
    }

    /**
     * Support is navigable when it has collision and both cells above it are clear.
     */
    public static boolean protectsNavigableSupport(boolean solidSupport,
                                                   boolean lowerBodyClear,
                                                   boolean upperBodyClear) {
        return solidSupport && lowerBodyClear && upperBodyClear;
    }

    /**
     * A fluid cell is eligible for the broad contact patch only when its fluid is empty.
     */
    public static boolean broadFluidEligible(boolean emptyFluid) {
        return emptyFluid;
    }

    /** Only cells whose mask is not visible may become transition exterior. */
    public static boolean transitionExteriorEligible(boolean maskVisible) {
        return !maskVisible;
    }

    public static boolean localSupportCandidate(int x, int y, int z,
                                                double playerX, double playerZ, int groundY) {
        return localSupportCandidate(x, y, z, playerX, playerZ, groundY, DEFAULT_PROFILE);
    }

    /**
     * Throws on non-finite player coordinates. A cell qualifies when its centre lies within the
     * local support radius horizontally and its top is at most two above groundY: with the default
     * profile, y = groundY + 1 passes and y = groundY + 2 fails.
     */
    public static boolean localSupportCandidate(int x, int y, int z,
                                                double playerX, double playerZ, int groundY,
                                                Profile profile) {
        if (!Double.isFinite(playerX) || !Double.isFinite(playerZ)) {
            throw new IllegalArgumentException("player position must be finite");
        }
        double horizontal = requireProfile(profile).localSupportRadius();
        double dx = x + 0.5 - playerX;
        double dz = z + 0.5 - playerZ;
        double blockTop = y + 1.0;
        return dx * dx + dz * dz <= horizontal * horizontal
                && blockTop <= groundY + 2.0;
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Linear from the one-block lens at the camera (distance 0) to the endpoint radius at the eye;
     * distances outside 0..cameraToEyeDistance throw.
     */
    private static double projectedRadius(double endpointRadius, double distanceFromCamera,
                                          double cameraToEyeDistance) {
        if (!Double.isFinite(distanceFromCamera) || !Double.isFinite(cameraToEyeDistance)
                || cameraToEyeDistance <= 0.0 || distanceFromCamera < 0.0
                || distanceFromCamera > cameraToEyeDistance) {
            throw new IllegalArgumentException("invalid projection plane");
        }
        return lerp(LENS_RADIUS, endpointRadius,
                distanceFromCamera / cameraToEyeDistance);
    }

    private static Profile requireProfile(Profile profile) {
        if (profile == null) throw new IllegalArgumentException("profile");
        return profile;
    }

    private static boolean quantized(double value) {
        double steps = value / RADIUS_QUANTUM;
        return Math.abs(steps - Math.rint(steps)) < 1.0e-9;
    }

    /**
     * Math.round rounds half steps up, so 6.25 gives 12.5 steps, rounds to 13 and returns 6.5.
     */
    private static double quantize(double value) {
        return Math.round(value / RADIUS_QUANTUM) * RADIUS_QUANTUM;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Throws instead of letting the int cast saturate, keeping the loop bounds exact voxel
     * coordinates.
     */
    private static int floorChecked(double value) {
        double floor = Math.floor(value);
        if (floor < Integer.MIN_VALUE || floor > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "aperture endpoint is outside integer voxel coordinates");
        }
        return (int) floor;
    }
}
