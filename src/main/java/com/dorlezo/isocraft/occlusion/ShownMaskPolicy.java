/*
 * Admits a mask only when cutaway, enclosure and renderer are all on and the transition and
 * strength floats meet their minimums.
 */
package com.dorlezo.isocraft.occlusion;

/** Admits only a mask known to match a live cutaway/transition and an active replacement renderer. */
public final class ShownMaskPolicy {
    public static final float MIN_CAMERA_TRANSITION = 0.5f;
    public static final float MIN_RENDERED_STRENGTH = 0.95f;

    private ShownMaskPolicy() {}

    public static boolean enforce(
            boolean cutawayEnabled,
            boolean enclosed,
            boolean rendererOperational,
            float cameraTransition,
            float renderedStrength
    ) {
        // NaN fails the finiteness checks, and infinities are rejected even though positive
        // infinity would pass the thresholds. Example: transition 0.5 with strength 0.95 passes,
        // but strength 0.949 does not.
        return cutawayEnabled && enclosed && rendererOperational
                && Float.isFinite(cameraTransition) && Float.isFinite(renderedStrength)
                && cameraTransition >= MIN_CAMERA_TRANSITION
                && renderedStrength >= MIN_RENDERED_STRENGTH;
    }
}
