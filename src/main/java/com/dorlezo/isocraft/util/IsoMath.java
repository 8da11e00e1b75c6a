package com.dorlezo.isocraft.util;

/**
 * Pure math for isometric input handling and character facing.
 */
public final class IsoMath {
    private IsoMath() {
    }

    /**
     * Compute a screen-relative facing yaw from directional input.
     * <p>
     * Screen-relative direction (rx=right, ry=forward) → world (dx, dz):
     *   dx = -(sin·ry + cos·rx)
     *   dz = -sin·rx + cos·ry
     * Yaw = atan2(-dx, dz).
     *
     * @param cameraYawDeg the camera's yaw in degrees
     * @param forward      +1 forward, -1 backward, 0 none
     * @param right        +1 right, -1 left, 0 none
     * @return yaw in degrees
     */
    public static double screenRelativeYaw(double cameraYawDeg, int forward, int right) {
        double yr = Math.toRadians(cameraYawDeg);
        double sin = Math.sin(yr);
        double cos = Math.cos(yr);
        // Example: with camera yaw 0, forward alone gives (0, 1) and yaw 0, while right alone
        // gives (-1, 0) and yaw 90.
        double dx = -sin * forward - cos * right;
        double dz = cos * forward - sin * right;
        // atan2 keeps the result in (-180, 180], so callers get no 0..360 wrap. With no input both
        // components are 0 and this returns 0.
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Screen-relative unit direction in world space.
     *
     * @return {dx, dz}, or {0,0} if no movement input
     */
    public static double[] screenRelativeDir(double cameraYawDeg, int forward, int right) {
        double yr = Math.toRadians(cameraYawDeg);
        double sin = Math.sin(yr);
        double cos = Math.cos(yr);
        double dx = -sin * forward - cos * right;
        double dz = cos * forward - sin * right;
        double len = Math.sqrt(dx * dx + dz * dz);
        // With no input the vector is zero, and normalising it would divide by zero.
        if (len < 1e-6) return new double[]{0, 0};
        // Diagonal input has length √2 before this, so normalising keeps diagonal speed equal to
        // straight speed.
        return new double[]{dx / len, dz / len};
    }
}
