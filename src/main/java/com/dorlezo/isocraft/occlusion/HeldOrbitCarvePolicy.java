package com.dorlezo.isocraft.occlusion;

/**
 * Selects between freezing the published carve and the bounded
 * replacement-mesh lens while the Held orbit is active. The policy has no
 * Minecraft or Sodium dependencies.
 */
public final class HeldOrbitCarvePolicy {
    /**
     * Strategy is chosen only from the two flags: INACTIVE whenever heldOrbit is false, whatever
     * the mesh state.
     */
    public enum Strategy {
        /** Not the active Held orbit. */
        INACTIVE,
        /** Held orbit without operational replacement meshes: keep the published carve. */
        FREEZE_PUBLISHED,
        /** Held orbit with operational replacement meshes: use the bounded lens. */
        BOUNDED_LENS
    }

    private HeldOrbitCarvePolicy() {}

    /**
     * Replacement-mesh availability matters only while the Held orbit is active; outside it the
     * result is INACTIVE.
     */
    public static Strategy strategy(boolean heldOrbit, boolean replacementMeshOperational) {
        if (!heldOrbit) return Strategy.INACTIVE;
        return replacementMeshOperational ? Strategy.BOUNDED_LENS : Strategy.FREEZE_PUBLISHED;
    }

    /**
     * An anchor stays reusable while the new position is at most one block away
     * from it on every axis; any larger jump makes it unusable.
     */
    public static boolean lensAnchorReusable(int anchorX, int anchorY, int anchorZ,
            int cameraX, int cameraY, int cameraZ) {
        // Widening to long keeps the difference exact at the int extremes, e.g. Integer.MAX_VALUE
        // minus Integer.MIN_VALUE would wrap as int. Anchor (10, 64, 10) to camera (11, 63, 10) is
        // reusable; (12, 64, 10) is not.
        return Math.abs((long) cameraX - anchorX) <= 1L
                && Math.abs((long) cameraY - anchorY) <= 1L
                && Math.abs((long) cameraZ - anchorZ) <= 1L;
    }

    /**
     * The lens anchor and the far anchor are checked independently; both must
     * pass the same bounded reuse rule.
     */
    public static boolean safetyAnchorsReusable(int previousCameraX, int previousCameraY,
            int previousCameraZ, int previousFarX, int previousFarY, int previousFarZ,
            int cameraX, int cameraY, int cameraZ, int farX, int farY, int farZ) {
        // Short-circuits: when the lens anchor fails, the far anchor is not checked.
        return lensAnchorReusable(previousCameraX, previousCameraY, previousCameraZ,
                cameraX, cameraY, cameraZ)
                && lensAnchorReusable(previousFarX, previousFarY, previousFarZ,
                farX, farY, farZ);
    }
}
