package com.dorlezo.isocraft.config;

/**
 * Indoor-proximity reveal tuning.
 *
 * <p>{@code floorAwareness} is a {@code Boolean} so that a value missing from an older config file
 * reads as {@code null}; {@link ConfigManager} replaces it with {@code false}, and
 * {@link #floorAwarenessOn()} exposes it as a primitive.
 *
 * @param enabled        clear the ceiling over your head when indoors
 * @param radiusXz       horizontal radius (blocks) around the player to strip the ceiling in
 * @param fadeHalfLife   fade animation half-life (seconds)
 * @param exteriorBrightness brightness of the exterior while under cover (0 = black backdrop)
 * @param canopyFade     let canopy blocks fade as well
 * @param overheadClearance clear terrain between the camera and the player
 * @param fadeRadius     reveal reach multiplier; see {@link #fadeRadiusClamped()}
 * @param floorAwareness reveal by floor level
 */
public record RevealConfig(
        boolean enabled,
        int radiusXz,
        double fadeHalfLife,
        double exteriorBrightness,
        boolean canopyFade,
        boolean overheadClearance,
        double fadeRadius,
        Boolean floorAwareness
) {
    public static RevealConfig defaults() {
        // Arguments: enabled, radius 20 blocks, fade half-life 0.14 s, black exterior (0.0),
        // canopy fade on, overhead clearance on, fade radius 1.0, floor awareness off.
        return new RevealConfig(true, 20, 0.14, 0.0, true, true, 1.0, Boolean.FALSE);
    }

    /** Fade radius in {@code [0.4, 2]}, or the 1.0 baseline when it is below 0.05 (e.g. missing). */
    public double fadeRadiusClamped() {
        // Values below 0.05, including the 0.0 Gson leaves for a missing field, fall back to 1.0.
        // Values of 0.05 and above clamp, for example 0.2 to 0.4 and 3.0 to 2.0. NaN fails the
        // first test and passes through Math.max/min as NaN.
        return fadeRadius < 0.05 ? 1.0 : Math.min(2.0, Math.max(0.4, fadeRadius));
    }

    /** Whether floor awareness is on; a missing value counts as off. */
    public boolean floorAwarenessOn() {
        // Boolean.TRUE.equals avoids unboxing a null left by an older file.
        return Boolean.TRUE.equals(floorAwareness);
    }

    public RevealConfig withEnabled(boolean enabled) {
        // Every with* copy except withFadeRadius stores fadeRadiusClamped() and
        // floorAwarenessOn(). A single-field edit therefore also normalizes those two, so a null
        // floorAwareness becomes false.
        return new RevealConfig(enabled, radiusXz, fadeHalfLife, exteriorBrightness,
            canopyFade, overheadClearance, fadeRadiusClamped(), floorAwarenessOn());
    }

    public RevealConfig withRadiusXz(int radiusXz) {
        return new RevealConfig(enabled, radiusXz, fadeHalfLife, exteriorBrightness,
            canopyFade, overheadClearance, fadeRadiusClamped(), floorAwarenessOn());
    }

    public RevealConfig withFadeHalfLife(double fadeHalfLife) {
        return new RevealConfig(enabled, radiusXz, fadeHalfLife, exteriorBrightness,
            canopyFade, overheadClearance, fadeRadiusClamped(), floorAwarenessOn());
    }

    public RevealConfig withExteriorBrightness(double exteriorBrightness) {
        return new RevealConfig(enabled, radiusXz, fadeHalfLife, exteriorBrightness,
            canopyFade, overheadClearance, fadeRadiusClamped(), floorAwarenessOn());
    }

    public RevealConfig withCanopyFade(boolean canopyFade) {
        return new RevealConfig(enabled, radiusXz, fadeHalfLife, exteriorBrightness,
            canopyFade, overheadClearance, fadeRadiusClamped(), floorAwarenessOn());
    }

    public RevealConfig withOverheadClearance(boolean overheadClearance) {
        return new RevealConfig(enabled, radiusXz, fadeHalfLife, exteriorBrightness,
            canopyFade, overheadClearance, fadeRadiusClamped(), floorAwarenessOn());
    }

    public RevealConfig withFadeRadius(double fadeRadius) {
        // The raw fadeRadius is stored unclamped here; readers should use fadeRadiusClamped().
        return new RevealConfig(enabled, radiusXz, fadeHalfLife, exteriorBrightness,
            canopyFade, overheadClearance, fadeRadius, floorAwarenessOn());
    }

    /** Field-wise copy with floor awareness set to {@code on}. */
    public RevealConfig withFloorAwareness(boolean on) {
        return new RevealConfig(enabled, radiusXz, fadeHalfLife, exteriorBrightness,
            canopyFade, overheadClearance, fadeRadiusClamped(), on);
    }
}
