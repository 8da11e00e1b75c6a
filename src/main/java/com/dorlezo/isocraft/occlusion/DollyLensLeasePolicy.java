package com.dorlezo.isocraft.occlusion;

/**
 * Decides when a dolly-lens lease is retained, when a fall epoch begins, and
 * when the lease must be refreshed.
 */
public final class DollyLensLeasePolicy {
    /**
     * Squared threshold, equivalent to a movement of 1e-4 blocks.
     */
    private static final double MOVEMENT_EPSILON_SQUARED = 1.0e-8;

    private DollyLensLeasePolicy() {}

    /** Retained while normally required, during a fall epoch, or while enclosed on stable support. */
    public static boolean retain(boolean normallyRequired, boolean enclosed,
                                 boolean stableSupport, boolean activeFallEpoch) {
        // Enclosure keeps the lease only while support is stable; an active fall epoch keeps it
        // regardless.
        return normallyRequired || activeFallEpoch || (enclosed && stableSupport);
    }

    /**
     * Starts a fall epoch when an enclosed player leaves stable support while
     * descending and the safe fall span is positive.
     */
    public static boolean beginsFallEpoch(boolean enclosed, boolean stableSupport, boolean descending,
                                          int safeFallSpan) {
        // A negative span is invalid; a span of 0 is allowed but never starts an epoch.
        if (safeFallSpan < 0) throw new IllegalArgumentException("safeFallSpan");
        return enclosed && !stableSupport && descending && safeFallSpan > 0;
    }

    /**
     * Refresh as soon as the player eye moves, or the camera moves while
     * released. Invalid squared-distance input always forces a refresh.
     */
    public static boolean safetyRefreshRequired(boolean cameraReleased,
                                                double eyeDeltaSquared,
                                                double cameraDeltaSquared) {
        // Negative or non-finite squared distances cannot come from a real movement, so they err
        // toward refreshing.
        if (!Double.isFinite(eyeDeltaSquared) || eyeDeltaSquared < 0.0
                || !Double.isFinite(cameraDeltaSquared) || cameraDeltaSquared < 0.0) {
            return true;
        }
        // Camera movement counts only while the camera is released.
        return eyeDeltaSquared > MOVEMENT_EPSILON_SQUARED
                || (cameraReleased && cameraDeltaSquared > MOVEMENT_EPSILON_SQUARED);
    }
}
