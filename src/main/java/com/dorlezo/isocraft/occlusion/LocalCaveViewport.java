/*
 * Tests whether world points and integer voxels lie inside a tapered elliptical lens that runs
 * from a camera position to an eye position. fromProjection turns a camera distance and two
 * projection scales into a clamped, half-unit-quantized Profile. containsPoint and visit each
 * build an orthonormal basis from the camera-to-eye axis. Each projects a point onto that basis
 * and passes the depth and two sideways offsets to contains, which gets the ellipse radii at that
 * depth from radiusAtDepth. visit scans a padded box around both endpoints and hands every voxel
 * whose center passes to the consumer. The class keeps no state.
 */
package com.dorlezo.isocraft.occlusion;

/**
 * A world-space lens between the camera and the eye point. Its cross-section
 * is an ellipse whose radii grow linearly from {@link #LENS_RADIUS} at the
 * camera to the profile's radii at the eye.
 */
public final class LocalCaveViewport {
    /** Radius of the lens at the camera end of the axis. */
    public static final double LENS_RADIUS = 1.5;
    /** Allowed range of the profile's endpoint radii, in world units. */
    public static final double MIN_HORIZONTAL_RADIUS = 3.0;
    /**
     * These bounds are both the Profile constructor's validity range and the clamp limits in
     * fromProjection, so every value fromProjection produces is accepted.
     */
    public static final double MAX_HORIZONTAL_RADIUS = 10.0;
    public static final double MIN_VERTICAL_RADIUS = 2.5;
    public static final double MAX_VERTICAL_RADIUS = 7.0;
    /** Fractions of the projected horizontal and vertical extents kept by the lens. */
    public static final double HORIZONTAL_COVERAGE = 0.3;
    /**
     * Example: cameraDistance 20 with horizontal scale 1 gives extent 20 and radius 20 × 0.3 =
     * 6.0; with vertical scale 2 it gives extent 10 and radius 10 × 0.4 = 4.0.
     */
    public static final double VERTICAL_COVERAGE = 0.4;
    /** Profile radii are multiples of half a world unit. */
    public static final double RADIUS_QUANTUM = 0.5;
    /** Depth slack allowed beyond either end of the camera axis. */
    public static final double END_PLANE_TOLERANCE = 0.75;
    /** Lower bound and margin used by {@link #proofReach(Profile)}. */
    public static final double MIN_PROOF_REACH = 8.0;
    /**
     * For profile (10.0, 7.0) proofReach is max(8, 10 + 2) = 12; for the default (4.0, 3.0) it is
     * max(8, 4 + 2) = 8.
     */
    public static final double PROOF_REACH_MARGIN = 2.0;
    public static final double PROOF_STEP = 0.5;

    /**
     * Both radii lie in range and are multiples of 0.5, so this constant passes the Profile check.
     */
    public static final Profile DEFAULT_PROFILE = new Profile(4.0, 3.0);

    /**
     * Projection inputs at or below this size, and axes shorter than AXIS_EPSILON, count as
     * degenerate.
     */
    private static final double PROJECTION_EPSILON = 1.0e-6;
    private static final double AXIS_EPSILON = 1.0e-6;

    private LocalCaveViewport() {
    }

    /**
     * Any Profile instance has finite, in-range radii that are multiples of RADIUS_QUANTUM; for
     * example 3.25 or 11.0 makes the constructor throw.
     */
    public record Profile(double horizontalRadius, double verticalRadius) {
        public Profile {
            if (!Double.isFinite(horizontalRadius)
                    || !Double.isFinite(verticalRadius)
                    || horizontalRadius < MIN_HORIZONTAL_RADIUS
                    || horizontalRadius > MAX_HORIZONTAL_RADIUS
                    || verticalRadius < MIN_VERTICAL_RADIUS
                    || verticalRadius > MAX_VERTICAL_RADIUS
                    || !quantized(horizontalRadius)
                    || !quantized(verticalRadius)) {
                throw new IllegalArgumentException("local cave viewport radii");
            }
        }
    }

    /**
     * Derives a lens profile from the projection; falls back to
     * {@link #DEFAULT_PROFILE} on non-finite or near-zero inputs.
     *
     * @param cameraDistance distance from the camera to the eye point
     * @param horizontalProjectionScale horizontal projection scale
     * @param verticalProjectionScale vertical projection scale
     */
    public static Profile fromProjection(double cameraDistance,
                                         double horizontalProjectionScale,
                                         double verticalProjectionScale) {
        // Degenerate or non-finite input returns the default instead of throwing, so callers
        // always get a usable profile.
        if (!Double.isFinite(cameraDistance)
                || cameraDistance <= PROJECTION_EPSILON
                || !Double.isFinite(horizontalProjectionScale)
                || Math.abs(horizontalProjectionScale) <= PROJECTION_EPSILON
                || !Double.isFinite(verticalProjectionScale)
                || Math.abs(verticalProjectionScale) <= PROJECTION_EPSILON) {
            return DEFAULT_PROFILE;
        }

        // The absolute value makes a negative scale give the same extent as its positive
        // counterpart.
        double horizontalExtent = cameraDistance / Math.abs(horizontalProjectionScale);
        double verticalExtent = cameraDistance / Math.abs(verticalProjectionScale);
        // Clamping comes before quantizing, and the bounds are themselves multiples of 0.5, so
        // rounding can never leave the range. Example: extent 23 gives 23 × 0.3 = 6.9, which
        // rounds to 7.0; extent 5 gives 1.5, which clamps to 3.0.
        double horizontal = quantize(clamp(
                horizontalExtent * HORIZONTAL_COVERAGE,
                MIN_HORIZONTAL_RADIUS,
                MAX_HORIZONTAL_RADIUS));
        double vertical = quantize(clamp(
                verticalExtent * VERTICAL_COVERAGE,
                MIN_VERTICAL_RADIUS,
                MAX_VERTICAL_RADIUS));
        return new Profile(horizontal, vertical);
    }

    /** Largest profile radius plus a margin, but never below the minimum reach. */
    public static double proofReach(Profile profile) {
        if (profile == null) {
            throw new IllegalArgumentException("local cave viewport profile");
        }
        return Math.max(MIN_PROOF_REACH,
                Math.max(profile.horizontalRadius(), profile.verticalRadius()) + PROOF_REACH_MARGIN);
    }

    public static double radiusAtDepth(double depth,
                                       double cameraDistance,
                                       double endpointRadius) {
        // This throws rather than returning false. An endpoint radius below LENS_RADIUS is
        // refused, so the radius never shrinks from camera to eye; every Profile radius is at
        // least 2.5, so profile radii always pass.
        if (!Double.isFinite(depth)
                || !Double.isFinite(cameraDistance)
                || cameraDistance <= 0.0
                || !Double.isFinite(endpointRadius)
                || endpointRadius < LENS_RADIUS) {
            throw new IllegalArgumentException("local cave viewport depth");
        }
        // The fraction is clamped to 0..1, so points in the tolerance band past either end use
        // that end's radius. Example: distance 10, depth 5, endpoint 4.0 gives 1.5 + 2.5 × 0.5 =
        // 2.75.
        double amount = clamp(depth / cameraDistance, 0.0, 1.0);
        return LENS_RADIUS + (endpointRadius - LENS_RADIUS) * amount;
    }

    /**
     * Tests a point in the camera basis.  {@code horizontalOffset} is the
     * projection on the horizontal right axis; {@code verticalOffset} is the
     * camera-up projection.
     */
    public static boolean contains(Profile profile,
                                   double depth,
                                   double cameraDistance,
                                   double horizontalOffset,
                                   double verticalOffset) {
        // Points more than END_PLANE_TOLERANCE before the camera or beyond the eye are outside.
        // Bad input returns false here, so the radiusAtDepth calls below never receive arguments
        // that make them throw.
        if (profile == null
                || !Double.isFinite(horizontalOffset)
                || !Double.isFinite(verticalOffset)
                || !Double.isFinite(depth)
                || !Double.isFinite(cameraDistance)
                || cameraDistance <= 0.0
                || depth < -END_PLANE_TOLERANCE
                || depth > cameraDistance + END_PLANE_TOLERANCE) {
            return false;
        }
        double horizontalRadius = radiusAtDepth(depth, cameraDistance,
                profile.horizontalRadius());
        double verticalRadius = radiusAtDepth(depth, cameraDistance,
                profile.verticalRadius());
        double x = horizontalOffset / horizontalRadius;
        double y = verticalOffset / verticalRadius;
        // This is the normalized ellipse equation, and points on the boundary count as inside.
        // Example: radii 4 and 3 with offsets (2, 2) give 0.25 + 0.444 = 0.694, so the point is
        // inside.
        return x * x + y * y <= 1.0;
    }

    /**
     * Uses the same basis construction as visit but tests a single arbitrary point, and returns
     * false instead of throwing on null or non-finite input.
     */
    public static boolean containsPoint(Profile profile,
                                        double cameraX,
                                        double cameraY,
                                        double cameraZ,
                                        double eyeX,
                                        double eyeY,
                                        double eyeZ,
                                        double pointX,
                                        double pointY,
                                        double pointZ) {
        if (profile == null
                || !finite(cameraX, cameraY, cameraZ)
                || !finite(eyeX, eyeY, eyeZ)
                || !finite(pointX, pointY, pointZ)) {
            return false;
        }
        double axisX = eyeX - cameraX;
        double axisY = eyeY - cameraY;
        double axisZ = eyeZ - cameraZ;
        double cameraDistance = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
        // When camera and eye coincide there is no axis direction, so nothing is contained.
        if (cameraDistance < AXIS_EPSILON) {
            return false;
        }
        axisX /= cameraDistance;
        axisY /= cameraDistance;
        axisZ /= cameraDistance;

        // The right vector is (axisZ, 0, -axisX) normalized, which is horizontal and perpendicular
        // to the axis. When the axis is near vertical it falls back to +X. The third vector is
        // right × axis, a unit vector perpendicular to both; its sign does not matter because
        // contains squares the offset.
        double horizontalLength = Math.sqrt(axisX * axisX + axisZ * axisZ);
        double rightX = horizontalLength > AXIS_EPSILON ? axisZ / horizontalLength : 1.0;
        double rightZ = horizontalLength > AXIS_EPSILON ? -axisX / horizontalLength : 0.0;
        double upX = -rightZ * axisY;
        double upY = rightZ * axisX - rightX * axisZ;
        double upZ = rightX * axisY;

        double relX = pointX - cameraX;
        double relY = pointY - cameraY;
        double relZ = pointZ - cameraZ;
        // The arguments are depth along the axis, the offset along right, which has no Y term
        // because right has no Y component, and the offset along the third basis vector.
        return contains(profile,
                relX * axisX + relY * axisY + relZ * axisZ,
                cameraDistance,
                relX * rightX + relZ * rightZ,
                relX * upX + relY * upY + relZ * upZ);
    }

    /** Visits every integer voxel whose center lies inside the lens. */
    public static void visit(double cameraX,
                             double cameraY,
                             double cameraZ,
                             double eyeX,
                             double eyeY,
                             double eyeZ,
                             Profile profile,
                             CameraCorridor.CellConsumer consumer) {
        // Unlike containsPoint, invalid arguments here throw instead of being silently treated as
        // empty.
        if (profile == null || consumer == null) {
            throw new IllegalArgumentException("local cave viewport visitor");
        }
        if (!finite(cameraX, cameraY, cameraZ) || !finite(eyeX, eyeY, eyeZ)) {
            throw new IllegalArgumentException("local cave viewport endpoints");
        }

        double axisX = eyeX - cameraX;
        double axisY = eyeY - cameraY;
        double axisZ = eyeZ - cameraZ;
        double cameraDistance = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
        // A degenerate axis visits nothing.
        if (cameraDistance < AXIS_EPSILON) {
            return;
        }
        axisX /= cameraDistance;
        axisY /= cameraDistance;
        axisZ /= cameraDistance;

        double rightX;
        double rightZ;
        double horizontalLength = Math.sqrt(axisX * axisX + axisZ * axisZ);
        if (horizontalLength < AXIS_EPSILON) {
            rightX = 1.0;
            rightZ = 0.0;
        } else {
            rightX = axisZ / horizontalLength;
            rightZ = -axisX / horizontalLength;
        }
        double upX = -rightZ * axisY;
        double upY = rightZ * axisX - rightX * axisZ;
        double upZ = rightX * axisY;

        // No point inside the lens is farther sideways than the largest radius or more than 0.75
        // beyond either end, so a margin of largest radius plus one holds every candidate center.
        // Example: camera (0,0,0), eye (10,0,0), profile (4,3) gives padding 5 and scans x -5..15,
        // y -5..5, z -5..5.
        double padding = Math.max(profile.horizontalRadius(), profile.verticalRadius()) + 1.0;
        // floorChecked throws if a bound falls outside the int range, rather than wrapping.
        int minX = floorChecked(Math.min(cameraX, eyeX) - padding);
        int maxX = floorChecked(Math.max(cameraX, eyeX) + padding);
        int minY = floorChecked(Math.min(cameraY, eyeY) - padding);
        int maxY = floorChecked(Math.max(cameraY, eyeY) + padding);
        int minZ = floorChecked(Math.min(cameraZ, eyeZ) - padding);
        int maxZ = floorChecked(Math.max(cameraZ, eyeZ) + padding);

        // The counters are long so that ++ past a bound of Integer.MAX_VALUE ends the loop instead
        // of overflowing and looping forever.
        for (long lx = minX; lx <= maxX; ++lx) {
            int x = (int) lx;
            for (long ly = minY; ly <= maxY; ++ly) {
                int y = (int) ly;
                for (long lz = minZ; lz <= maxZ; ++lz) {
                    int z = (int) lz;
                    // Each voxel is tested at its center, x + 0.5 etc., relative to the camera.
                    double relX = x + 0.5 - cameraX;
                    double relY = y + 0.5 - cameraY;
                    double relZ = z + 0.5 - cameraZ;
                    double depth = relX * axisX + relY * axisY + relZ * axisZ;
                    double side = relX * rightX + relZ * rightZ;
                    double vertical = relX * upX + relY * upY + relZ * upZ;
                    if (contains(profile, depth, cameraDistance, side, vertical)) {
                        consumer.accept(x, y, z);
                    }
                }
            }
        }
    }

    /**
     * The check works in units of quanta with a 1e-9 tolerance, so tiny floating error from a
     * caller's arithmetic does not reject a radius such as 3.5.
     */
    private static boolean quantized(double value) {
        return Math.abs(value / RADIUS_QUANTUM - Math.rint(value / RADIUS_QUANTUM))
                < 1.0e-9;
    }

    private static double quantize(double value) {
        // Math.round rounds halves up: 2.25 / 0.5 = 4.5 rounds to 5, giving 2.5.
        return Math.round(value / RADIUS_QUANTUM) * RADIUS_QUANTUM;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    /**
     * Floors to a voxel coordinate and throws when the result would not fit in an int.
     */
    private static int floorChecked(double value) {
        double floor = Math.floor(value);
        if (floor < Integer.MIN_VALUE || floor > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "local cave viewport outside integer voxel coordinates");
        }
        return (int) floor;
    }
}
