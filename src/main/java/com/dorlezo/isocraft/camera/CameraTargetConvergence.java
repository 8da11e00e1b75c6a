package com.dorlezo.isocraft.camera;

import com.dorlezo.isocraft.util.Easing;

/**
 * Whether the live camera values have reached their motion target.
 */
public final class CameraTargetConvergence {
    /** The same yaw tolerance as CameraTurnPresentation's settled check. */
    private static final double ANGLE_EPSILON_DEGREES = 0.05;
    /** The same snap distance as the controller's wheel zoom. */
    private static final double ZOOM_EPSILON_BLOCKS = 0.01;
    /** 1 - 0.9999, the controller's fully-detached transition threshold. */
    private static final double TRANSITION_EPSILON = 1.0e-4;

    private CameraTargetConvergence() {
    }

    /**
     * Reached only when all four pairs sit within their tolerances at once.
     */
    public static boolean reached(double yaw, double targetYaw, double pitch, double targetPitch,
                                  double zoom, double targetZoom, double transition, double targetTransition) {
        // Any NaN or infinite input means not reached, so a broken target can never count as
        // settled.
        double[] values = {yaw, targetYaw, pitch, targetPitch, zoom, targetZoom, transition, targetTransition};
        for (double v : values) {
            if (!Double.isFinite(v)) return false;
        }
        // Only yaw is wrapped: 359.98 against 0.01 is a 0.03 gap, inside 0.05. Pitch is compared
        // as it stands.
        return Math.abs(Easing.wrapDegrees(yaw - targetYaw)) <= ANGLE_EPSILON_DEGREES
                && Math.abs(pitch - targetPitch) <= ANGLE_EPSILON_DEGREES
                && Math.abs(zoom - targetZoom) <= ZOOM_EPSILON_BLOCKS
                && Math.abs(transition - targetTransition) <= TRANSITION_EPSILON;
    }
}
