package com.dorlezo.isocraft.occlusion;

/**
 * Limits newly-entered cave-window geometry to a preview strength until two
 * consecutive frames have been presented after a reset.
 */
public final class CaveWindowBootstrap {
    /**
     * Upper bound on visual strength while the window is pending; clampSmoothedPreview treats any
     * target in (0, 0.01] as a preview target.
     */
    public static final float PREVIEW_STRENGTH = 0.01f;
    private static final int PRESENTATION_CONFIRMATIONS = 2;

    /** Whether cave-window mode is requested. */
    private boolean required;
    /** True once the current window configuration has been presented. */
    private boolean ready = true;
    private int presentedTicks;

    public void setRequired(boolean required) {
        if (required == this.required) return;
        this.required = required;
        // Requesting the window starts it pending; releasing it makes it ready at once, with no
        // confirmation needed.
        ready = !required;
        presentedTicks = 0;
    }

    public void observe(boolean presented) {
        if (!pending()) return;
        // Any frame that is not presented resets the count, so confirmation needs two consecutive
        // presented frames.
        presentedTicks = presented ? presentedTicks + 1 : 0;
        if (presentedTicks >= PRESENTATION_CONFIRMATIONS) ready = true;
    }

    /**
     * Treats the already presented window as confirmed instead of leaving it
     * pending.
     */
    public void adoptPresented() {
        // Does nothing while the window is not required, so it can never mark an unrequested
        // window ready.
        if (required) {
            ready = true;
            presentedTicks = PRESENTATION_CONFIRMATIONS;
        }
    }

    /**
     * Discards the confirmed presentation; the window must be presented again
     * for two frames before it is ready.
     */
    public void invalidatePresentation() {
        if (required) {
            ready = false;
            presentedTicks = 0;
        }
    }

    public boolean pending() {
        return required && !ready;
    }

    public boolean ready() {
        return ready;
    }

    public void clear() {
        required = false;
        ready = true;
        presentedTicks = 0;
    }

    public float visualStrength(float desired) {
        // NaN, infinite, zero and negative requests all map to 0, so the result is always finite
        // and non-negative.
        if (!Float.isFinite(desired) || desired <= 0f) return 0f;
        return pending() ? Math.min(desired, PREVIEW_STRENGTH) : desired;
    }

    /**
     * In a local cave with a preview-level target, the smoothed value may not
     * exceed the target.
     */
    public static float clampSmoothedPreview(float smoothed, float target, boolean localCave) {
        // Only targets already at or below preview strength are clamped, so smoothing cannot
        // overshoot a preview, e.g. smoothed 0.3 with target 0.01 gives 0.01.
        if (localCave && target > 0f && target <= PREVIEW_STRENGTH) {
            return Math.min(smoothed, target);
        }
        return smoothed;
    }
}
