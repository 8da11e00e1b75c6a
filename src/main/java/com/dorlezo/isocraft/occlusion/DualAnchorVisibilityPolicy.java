/*
 * Combines camera and player visibility symmetrically: a position counts if either anchor has it
 * in range, and outward masks are merged by bitwise OR.
 */
package com.dorlezo.isocraft.occlusion;

/** Unions camera and player visibility without assigning roles. */
public final class DualAnchorVisibilityPolicy {
    private DualAnchorVisibilityPolicy() {}

    public static boolean withinEitherRange(boolean cameraRange, boolean playerRange) {
        return cameraRange || playerRange;
    }

    public static int unionOutwardMasks(int cameraMask, int playerMask) {
        return cameraMask | playerMask;
    }
}
