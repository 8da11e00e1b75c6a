package com.dorlezo.isocraft.util;

/**
 * Frame-rate independent easing helpers shared by the camera, facing and reveal code.
 */
public final class Easing {
    private Easing() {
    }

    public static double clamp(double v, double min, double max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** a + (b - a) * t; for example lerp(0.5, -12, -35) is -23.5. */
    public static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }

    /** Wraps an angle into [-180, 180). */
    public static double wrapDegrees(double degrees) {
        // Java's % keeps the dividend's sign, so -450 gives -90. The two steps below then map 190
        // to -170, -190 to 170 and exactly 180 to -180.
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) wrapped -= 360.0;
        if (wrapped < -180.0) wrapped += 360.0;
        return wrapped;
    }

    /**
     * Moves current toward target so that the remaining gap halves every {@code halfLife}
     * seconds; a dt of 0 returns current.
     */
    public static double expDecay(double current, double target, double halfLife, double dt) {
        // A negative dt also returns current unchanged.
        if (dt <= 0.0) return current;
        // Written as !(halfLife > 0) so that a NaN half-life jumps straight to target, as zero and
        // negative ones do.
        if (!(halfLife > 0.0)) return target;
        // A gap of 8 with dt equal to halfLife leaves 4; twice halfLife leaves 2.
        return target + (current - target) * Math.pow(2.0, -dt / halfLife);
    }

    public static float expDecay(float current, float target, float halfLife, float dt) {
        return (float) expDecay((double) current, target, halfLife, dt);
    }

    /** {@link #expDecay} along the shortest way round the circle. */
    public static double expDecayAngle(double current, double target, double halfLife, double dt) {
        // Current 350 and target 10 ease toward 370, a +20 turn instead of -340. The result is not
        // wrapped, so it can pass 360.
        return expDecay(current, current + wrapDegrees(target - current), halfLife, dt);
    }
}
