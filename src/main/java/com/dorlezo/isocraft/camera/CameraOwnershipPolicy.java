package com.dorlezo.isocraft.camera;

/**
 * Decides whether IsoCraft owns the physical camera lens.
 */
public final class CameraOwnershipPolicy {
    private CameraOwnershipPolicy() {
    }

    /**
     * True while IsoCraft is enabled, holds an active perspective lease, or has a positive transition.
     */
    public static boolean ownsPhysicalLens(boolean enabled,
                                           double transition,
                                           boolean perspectiveLeaseActive) {
        // Any positive finite transition keeps ownership after disable, so a fade-out still drives
        // the lens. NaN counts as no transition.
        return enabled
                || perspectiveLeaseActive
                || (Double.isFinite(transition) && transition > 0.0);
    }
}
