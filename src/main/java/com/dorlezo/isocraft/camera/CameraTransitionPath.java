package com.dorlezo.isocraft.camera;

/**
 * Plain value types for the camera's path between the player view and the isometric orbit.
 */
public final class CameraTransitionPath {
    private CameraTransitionPath() {
    }

    public record Point(double x, double y, double z) {
        public double distanceTo(Point other) {
            double dx = x - other.x, dy = y - other.y, dz = z - other.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    public record Orbit(double yaw, double pitch, double zoom) {
    }

    /** The eye that looks at focus along the orbit's forward direction from zoom blocks away. */
    public static Point cameraPoint(Point focus, double yawDeg, double pitchDeg, double zoom) {
        double yaw = Math.toRadians(yawDeg);
        double pitch = Math.toRadians(pitchDeg);
        // Pitch shortens the horizontal reach by cos(pitch) and lifts by sin(pitch), so the eye
        // stays exactly zoom blocks from focus. Yaw 90, pitch 0 and zoom 10 give focus plus (10,
        // 0, about 0).
        double cosP = Math.cos(pitch);
        return new Point(focus.x() + Math.sin(yaw) * cosP * zoom,
                focus.y() + Math.sin(pitch) * zoom,
                focus.z() - Math.cos(yaw) * cosP * zoom);
    }
}
