package com.dorlezo.isocraft.camera;

/**
 * Treats a camera projection as a field-of-view lease: a prepared basis covers a desired basis when its
 * vertical and horizontal view slopes are at least as wide at the sampled transition.
 */
public final class CameraProjectionLease {
    /** Tolerance for floating-point differences when comparing view slopes. */
    private static final double SLOPE_EPSILON = 1.0e-6;

    /**
     * Vanilla and isometric field of view plus aspect ratio of one projection lease.
     */
    public record Basis(float vanillaFov, float isoFov, double aspect) {
        public Basis {
            if (!validFov(vanillaFov) || !validFov(isoFov) || !Double.isFinite(aspect) || aspect <= 0.0) {
                throw new IllegalArgumentException("camera projection basis");
            }
        }
    }

    /**
     * What to do when a lease must grow: nothing, extend the preparation still awaiting its first proof,
     * or prepare again.
     */
    public enum ExpansionAction {
        NONE,
        EXTEND_PREPARATION,
        REPREPARE
    }

    private CameraProjectionLease() {}

    public static float effectiveFov(Basis basis, double transition) {
        if (basis == null || !Double.isFinite(transition)) {
            throw new IllegalArgumentException("camera projection sample");
        }
        // The transition is narrowed to float before blending.
        return ProjectionFov.blend(basis.vanillaFov, basis.isoFov, (float) transition);
    }

    /** True when the prepared basis covers the desired vertical and horizontal slopes at this transition. */
    public static boolean coversAt(Basis prepared, Basis desired, double transition) {
        if (prepared == null || desired == null || !Double.isFinite(transition)) {
            throw new IllegalArgumentException("camera projection coverage");
        }
        // Coverage is compared on tangent slopes, not degrees, because horizontal extent equals
        // the vertical slope times the aspect.
        final double preparedVertical = slope(effectiveFov(prepared, transition));
        final double desiredVertical = slope(effectiveFov(desired, transition));
        return within(desiredVertical, preparedVertical)
                && within(desiredVertical * desired.aspect, preparedVertical * prepared.aspect);
    }

    /** Component-wise maximum of two bases; a null argument yields the other one. */
    public static Basis union(Basis first, Basis second) {
        if (first == null) return second;
        if (second == null) return first;
        // Each component is maximised independently, so the result covers both inputs even if it
        // matches neither.
        return new Basis(
                Math.max(first.vanillaFov, second.vanillaFov),
                Math.max(first.isoFov, second.isoFov),
                Math.max(first.aspect, second.aspect));
    }

    /**
     * Limits the rendered FOV so it never exceeds the authorized vertical or horizontal coverage at the
     * current aspect, and never widens a lower desired FOV.
     */
    public static float clampRenderedFov(float desiredFov,
                                         double currentAspect,
                                         Basis authorized,
                                         double transition) {
        if (!validFov(desiredFov)
                || !Double.isFinite(currentAspect)
                || currentAspect <= 0.0
                || authorized == null
                || !Double.isFinite(transition)) {
            throw new IllegalArgumentException("camera projection clamp");
        }
        final double desiredVertical = slope(desiredFov);
        final double authorizedVertical = slope(effectiveFov(authorized, transition));
        final double authorizedHorizontal = authorizedVertical * authorized.aspect;
        // The horizontal limit is turned back into a vertical slope at the current aspect. A wider
        // window therefore narrows the FOV.
        final double allowedVertical = Math.min(desiredVertical,
                Math.min(authorizedVertical, authorizedHorizontal / currentAspect));
        // Inverts slope(): fov = 2·atan(slope), in degrees.
        return (float) Math.toDegrees(2.0 * Math.atan(allowedVertical));
    }

    public static ExpansionAction expansionAction(boolean expands, boolean awaitingFirstProof) {
        if (!expands) return ExpansionAction.NONE;
        // Growing before the first proof extends the pending preparation; after it, a new
        // preparation is needed.
        return awaitingFirstProof ? ExpansionAction.EXTEND_PREPARATION : ExpansionAction.REPREPARE;
    }

    private static double slope(float fov) {
        return Math.tan(Math.toRadians(fov * 0.5));
    }

    private static boolean within(double desired, double prepared) {
        // The tolerance is relative for large slopes and absolute near zero.
        final double tolerance = Math.max(SLOPE_EPSILON, Math.abs(prepared) * SLOPE_EPSILON);
        return desired <= prepared + tolerance;
    }

    private static boolean validFov(float fov) {
        return Float.isFinite(fov) && fov > 0.0F && fov < 180.0F;
    }
}
