package com.dorlezo.isocraft.occlusion;

/**
 * Pure camera-pose predicate: a live core is required when any input is not
 * finite, the tolerance is negative, or eye or camera-axis movement exceeds it.
 */
public final class SupportedLiveCorePolicy {
    private SupportedLiveCorePolicy() {}

    public static boolean requiresLiveCore(double eyeTranslationSquared,
            double cameraAxisDeltaSquared, double toleranceSquared) {
        // Any non-finite or negative-tolerance input fails closed by requiring a live core;
        // comparisons are on squared magnitudes, so no square roots are taken.
        return !Double.isFinite(eyeTranslationSquared)
                || !Double.isFinite(cameraAxisDeltaSquared)
                || !Double.isFinite(toleranceSquared)
                || toleranceSquared < 0.0
                || eyeTranslationSquared > toleranceSquared
                || cameraAxisDeltaSquared > toleranceSquared;
    }
}
