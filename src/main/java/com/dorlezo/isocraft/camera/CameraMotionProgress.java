package com.dorlezo.isocraft.camera;

/**
 * Advances camera motion progress toward a granted ceiling.
 */
public final class CameraMotionProgress {
    /**
     * Start transitions at or above this value count as fully isometric, which absorbs float drift
     * just below 1.
     */
    private static final double FULLY_ISO_TRANSITION = 0.9999;

    /** Upper bound for the smoothing half-life used when the motion starts fully isometric. */
    private static final double DETACHED_MOTION_MAX_HALF_LIFE_SECONDS = 0.04;

    private CameraMotionProgress() {}

    /**
     * Returns the next progress, never below the clamped current value and never above the granted ceiling.
     * <p>
     * When the motion starts below full isometric transition, progress advances linearly so that the
     * remaining transition takes the toggle duration. A fully isometric start instead eases toward the
     * ceiling with a half-life capped at {@link #DETACHED_MOTION_MAX_HALF_LIFE_SECONDS}.
     */
    public static double advance(double current,
                                 double grantedCeiling,
                                 double dtSeconds,
                                 double startTransition,
                                 double toggleDurationSeconds,
                                 double smoothingHalfLifeSeconds) {
        if (!Double.isFinite(current)
                || !Double.isFinite(grantedCeiling)
                || !Double.isFinite(dtSeconds)
                || !Double.isFinite(startTransition)
                || !Double.isFinite(toggleDurationSeconds)
                || !Double.isFinite(smoothingHalfLifeSeconds)
                || toggleDurationSeconds <= 0.0
                || smoothingHalfLifeSeconds <= 0.0) {
            throw new IllegalArgumentException("camera motion progress");
        }

        final double ceiling = clamp01(grantedCeiling);
        // Progress above the ceiling is lowered to it, so a lowered grant can pull progress back.
        final double progress = Math.min(clamp01(current), ceiling);
        // A zero or negative dt, or progress already at the ceiling, returns the clamped value
        // unchanged.
        if (dtSeconds <= 0.0 || progress >= ceiling) return progress;

        if (startTransition < FULLY_ISO_TRANSITION) {
            // The floor keeps the divisor non-zero when the start is almost isometric. Example:
            // start 0.5 with a toggle of 1 s gives a rate of 2 per second.
            final double remainingTransition = Math.max(1.0e-6, 1.0 - clamp01(startTransition));
            final double advanced = progress + dtSeconds / (toggleDurationSeconds * remainingTransition);
            return Math.min(ceiling, advanced);
        }

        final double responseHalfLife = Math.min(smoothingHalfLifeSeconds, DETACHED_MOTION_MAX_HALF_LIFE_SECONDS);
        // Fraction of the remaining gap covered in dt. Example: dt 0.04 s with a half-life of 0.04
        // s covers half the gap.
        final double factor = 1.0 - Math.pow(2.0, -dtSeconds / responseHalfLife);
        return Math.min(ceiling, progress + (ceiling - progress) * factor);
    }

    /**
     * Jumps progress to the granted ceiling without ever moving it backward.
     */
    public static double snapToPresentedCeiling(double current, double grantedCeiling) {
        if (!Double.isFinite(current) || !Double.isFinite(grantedCeiling)) {
            throw new IllegalArgumentException("camera turn progress");
        }
        return Math.max(clamp01(current), clamp01(grantedCeiling));
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
