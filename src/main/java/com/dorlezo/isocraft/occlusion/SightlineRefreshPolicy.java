/*
 * Decides whether sightline work should refresh, and only ever allows it once the camera has
 * settled.
 */
package com.dorlezo.isocraft.occlusion;

/** Pure refresh cadence for work that must stay coupled to captured camera motion. */
public final class SightlineRefreshPolicy {
    /** Halfway through one block of camera movement. */
    private static final double CAMERA_DELTA_THRESHOLD_SQUARED = 0.25d;

    private SightlineRefreshPolicy() {}

    public static boolean shouldRefresh(
            boolean cameraSettled,
            boolean uninitialized,
            boolean playerCellChanged,
            double cameraDeltaSquared,
            long routingEpoch,
            long lastRoutingEpoch,
            long maskSignature,
            long lastMaskSignature
    ) {
        // Validation runs before the settled check, so a bad delta throws even while the camera is
        // unsettled.
        if (!Double.isFinite(cameraDeltaSquared) || cameraDeltaSquared < 0d) {
            throw new IllegalArgumentException("camera delta must be finite and non-negative");
        }
        if (!cameraSettled) return false;
        // The threshold compares squared distance, so 0.25 means a move of more than 0.5 blocks; a
        // move of exactly 0.5 does not trigger a refresh on its own. A changed routing epoch or
        // mask signature also triggers a refresh.
        return uninitialized
                || playerCellChanged
                || cameraDeltaSquared > CAMERA_DELTA_THRESHOLD_SQUARED
                || routingEpoch != lastRoutingEpoch
                || maskSignature != lastMaskSignature;
    }
}
