package com.dorlezo.isocraft.config;

/**
 * Tunable camera parameters.
 *
 * @param yaw            horizontal orbit angle in degrees
 * @param pitch          vertical orbit elevation in degrees above horizon
 * @param zoom           distance in blocks from anchor to camera
 * @param fov            vertical FOV in degrees
 * @param smoothingHalfLife per-frame follow smoothing half-life (seconds)
 * @param transitionHalfLife re-anchor transition half-life (seconds)
 * @param anchorHeight   Y lift of the camera anchor above the player's origin
 * @param rotateStepDegrees rotation step per press (degrees)
 * @param zoomStep       zoom step (blocks)
 * @param minZoom        closest allowed camera distance (blocks)
 * @param maxZoom        farthest allowed camera distance (blocks)
 * @param minPitch       lowest allowed elevation (degrees)
 * @param maxPitch       highest allowed elevation (degrees)
 * @param minFov         narrowest allowed vertical FOV (degrees)
 * @param maxFov         widest allowed vertical FOV (degrees)
 * @param farPlaneMargin extra view distance beyond the camera distance (blocks)
 * @param cursorSensitivity cursor sensitivity multiplier
 * @param movementFacing whether the character faces where it moves. {@code null} when absent from an
 *                       older config file; {@code ConfigManager} normalizes it to {@code false}.
 */
public record CameraConfig(
        double yaw,
        double pitch,
        double zoom,
        double fov,
        double smoothingHalfLife,
        double transitionHalfLife,
        double anchorHeight,
        double rotateStepDegrees,
        double zoomStep,
        double minZoom,
        double maxZoom,
        double minPitch,
        double maxPitch,
        double minFov,
        double maxFov,
        double farPlaneMargin,
        double cursorSensitivity,
        Boolean movementFacing
) {
    /** Whether the character faces the direction it walks; a missing value counts as off. */
    public boolean movementFacingOn() {
        // Boolean.TRUE.equals keeps a null read from an older file from unboxing into a
        // NullPointerException; null reads as off.
        return Boolean.TRUE.equals(movementFacing);
    }

    /** Field-wise copy with {@code movementFacing} set to {@code enabled}. */
    public CameraConfig withMovementFacing(boolean enabled) {
        // Every other field is passed through unchanged, so this is the only way sanitize fills a
        // missing movementFacing without touching the tuned values.
        return new CameraConfig(yaw, pitch, zoom, fov, smoothingHalfLife, transitionHalfLife,
            anchorHeight, rotateStepDegrees, zoomStep, minZoom, maxZoom, minPitch, maxPitch,
            minFov, maxFov, farPlaneMargin, cursorSensitivity, enabled);
    }

    public static CameraConfig defaults() {
        // Argument order follows the record components: yaw 45, pitch 30, zoom 45, fov 18, then
        // half-lives 0.12 and 0.22. The defaults sit inside their own bounds (zoom 12..120, pitch
        // 15..75, fov 5..30).
        return new CameraConfig(45.0, 30.0, 45.0, 18.0, 0.12, 0.22, 1.0, 90.0, 6.0, 12.0, 120.0,
            15.0, 75.0, 5.0, 30.0, 64.0, 1.0, Boolean.FALSE);
    }
}
