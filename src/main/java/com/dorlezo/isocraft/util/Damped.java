package com.dorlezo.isocraft.util;

/**
 * Critically-damped (smooth-damp) 1D interpolator. Frame-rate independent and
 * settles asymptotically with no overshoot — so camera/facing smoothing feels
 * springy and fluid rather than linear or snappy.
 */
public final class Damped {
    public double value;
    public double velocity;

    public Damped(double initial) {
        value = initial;
        velocity = 0;
    }

    public void snap(double to) {
        value = to;
        velocity = 0;
    }

    /**
     * Advance toward {@code target} using Unity-style SmoothDamp.
     *
     * @param target       destination value
     * @param smoothTimeSec approximate time constant in seconds
     * @param dtSec         frame delta in seconds
     */
    public double toward(double target, double smoothTimeSec, double dtSec) {
        // Near-zero smooth times would make omega huge, so jump straight to the target instead and
        // clear any leftover velocity.
        if (smoothTimeSec <= 0.0001) {
            value = target;
            velocity = 0;
            return value;
        }
        // A zero or negative frame delta leaves the state untouched, which also keeps the division
        // by dtSec further down from seeing zero.
        if (dtSec <= 0) return value;

        double omega = 2.0 / smoothTimeSec;
        double x = omega * dtSec;
        double exp = 1.0 / (1.0 + x + 0.48 * x * x + 0.235 * x * x * x);
        double originalTo = target;
        double change = value - target;
        double temp = (velocity + omega * change) * dtSec;
        velocity = (velocity - omega * temp) * exp;
        double output = target + (change + temp) * exp;

        // Clamp so we never overshoot past the target (keeps the feel “critically damped”)
        if ((originalTo - value > 0) == (output > originalTo)) {
            output = originalTo;
            // Since output now equals originalTo, this always sets velocity to 0.
            velocity = (output - originalTo) / dtSec;
        }
        value = output;
        return value;
    }
}
