/*
 * Narrows an existing visibility result to the active story band. An object that is already hidden
 * stays hidden, and with no active floor the existing result is returned unchanged.
 */
package com.dorlezo.isocraft.occlusion;

/**
 * Entity and block-entity visibility rules that additionally restrict visible
 * objects to the active story band.
 */
public final class FloorVisibilityPolicy {
    private FloorVisibilityPolicy() {}

    public static boolean entityVisible(boolean legacyMaskVisible, FloorSnapshot floor,
                                        double minY, double maxY) {
        if (!legacyMaskVisible || floor == null || !floor.active()) return legacyMaskVisible;
        // Boxes that are empty or inverted on Y are hidden.
        if (!Double.isFinite(minY) || !Double.isFinite(maxY) || maxY <= minY) return false;
        StoryBand band = floor.band();
        double storyMinY = band.minInteriorY();
        // Adding one turns the top interior block into its upper face; for example, interior
        // 64..67 spans 64.0 to 68.0. Overlap is strict, so a box that only touches an edge is
        // hidden.
        double storyMaxY = band.maxInteriorY() + 1.0;
        return maxY > storyMinY && minY < storyMaxY;
    }

    public static boolean blockEntityVisible(boolean legacyMaskVisible, FloorSnapshot floor, int blockY) {
        return legacyMaskVisible && (floor == null || !floor.active() || floor.band().contains(blockY));
    }
}
