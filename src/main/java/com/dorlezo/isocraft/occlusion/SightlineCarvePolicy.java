package com.dorlezo.isocraft.occlusion;

/**
 * Presentation policy for sightline carving.
 * A carve is active above a small weight, or when a pending handoff target is included and positive.
 */
public final class SightlineCarvePolicy {
    private static final float ACTIVE_THRESHOLD = 0.05f;

    private SightlineCarvePolicy() {}

    public static boolean shouldCarve(float currentWeight, float targetWeight, boolean includePendingHandoffTarget) {
        // The current weight must be strictly above 0.05, while any positive target is enough when
        // the pending handoff is included.
        return currentWeight > ACTIVE_THRESHOLD
                || (includePendingHandoffTarget && targetWeight > 0f);
    }

    public static float presentedEndpointWeight(float currentWeight, float targetWeight) {
        // Any positive target presents the endpoint at full weight, so a carve heading toward
        // visible is drawn complete.
        return targetWeight > 0f ? 1f : currentWeight;
    }
}
