package com.dorlezo.isocraft.camera;

/**
 * Resolves a requested camera yaw to the equivalent angle nearest the rendered yaw, so the result stays
 * within half a turn of the rendered angle.
 */
public final class CameraTurnIntent {
    private CameraTurnIntent() {
    }

    public static double latestTarget(double renderedYaw,
                                      double previousRequestedYaw,
                                      double requestedDeltaDegrees) {
        if (!Double.isFinite(renderedYaw)
                || !Double.isFinite(previousRequestedYaw)
                || !Double.isFinite(requestedDeltaDegrees)) {
            throw new IllegalArgumentException("camera turn intent");
        }
        // The delta is added to the previous request, not the rendered yaw, so rapid turns
        // accumulate before they render.
        return nearestEquivalent(renderedYaw, previousRequestedYaw + requestedDeltaDegrees);
    }

    public static double nearestEquivalent(double renderedYaw, double requestedYaw) {
        if (!Double.isFinite(renderedYaw) || !Double.isFinite(requestedYaw)) {
            throw new IllegalArgumentException("camera turn intent");
        }
        // Java % keeps the sign of the dividend, so the result lies in (-360, 360) before folding
        // into [-180, 180). Example: rendered 350 with request 10 gives 370.
        double relative = (requestedYaw - renderedYaw) % 360.0;
        if (relative < -180.0) relative += 360.0;
        else if (relative >= 180.0) relative -= 360.0;
        return renderedYaw + relative;
    }
}
