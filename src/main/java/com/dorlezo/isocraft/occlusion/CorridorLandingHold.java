package com.dorlezo.isocraft.occlusion;

/**
 * Keeps the just-landed player's own story suppressed for a minimum number of
 * ticks after landing.
 */
public final class CorridorLandingHold {
    private final int holdTicks;
    private int remaining;
    private int settledTicks;
    private int presentedTicks;
    private boolean armed;

    public CorridorLandingHold(int holdTicks) {
        // A positive hold is required so that the countdown has at least one tick.
        if (holdTicks < 1) {
            throw new IllegalArgumentException("holdTicks must be positive");
        }
        this.holdTicks = holdTicks;
    }

    public void arm() {
        armed = true;
        // -1 marks a countdown not yet started; it begins on the first qualifying retain call, not
        // on arm.
        remaining = -1;
        settledTicks = 0;
        presentedTicks = 0;
    }

    /**
     * Returns true while the landing hold applies. It releases only after the
     * minimum duration, two settled camera ticks, and two presented corridor
     * ticks all agree.
     */
    public boolean retain(boolean grounded, boolean landingCoveredByBand, boolean cameraSettled,
                          boolean landingCorridorPresented) {
        // Leaving the ground or the band does not disarm, but it stops the countdown; the settle
        // and presentation streaks are kept until the next qualifying tick.
        if (!armed || !grounded || !landingCoveredByBand) return false;
        if (remaining < 0) remaining = holdTicks;
        // Sampled before the decrement, so with holdTicks 1 the earliest release is the second
        // qualifying tick.
        boolean minimumWasComplete = remaining == 0;
        if (remaining > 0) remaining--;
        settledTicks = cameraSettled ? settledTicks + 1 : 0;
        presentedTicks = landingCorridorPresented ? presentedTicks + 1 : 0;
        // Release needs all three at once; a single unsettled or unpresented tick resets its
        // streak to 0.
        if (minimumWasComplete && settledTicks >= 2 && presentedTicks >= 2) {
            armed = false;
            return false;
        }
        return true;
    }

    public void clear() {
        armed = false;
        remaining = 0;
        settledTicks = 0;
        presentedTicks = 0;
    }
}
