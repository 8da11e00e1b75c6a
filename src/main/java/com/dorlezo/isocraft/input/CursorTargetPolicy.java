package com.dorlezo.isocraft.input;

/** Shared entity eligibility rules for cursor targeting. */
public final class CursorTargetPolicy {
    private CursorTargetPolicy() {}

    /** Invisible or marker armor stands are not cursor targets. */
    public static boolean ignoresArmorStand(boolean invisible, boolean marker) {
        // Either flag alone is enough to exclude the stand.
        return invisible || marker;
    }

    /**
     * When only targets within interaction reach count, skip an entity farther from the player than
     * that reach.
     */
    public static boolean skipsUnreachableForeground(boolean interactionReachOnly,
                                                     double playerDistanceSquared,
                                                     double interactionReach) {
        // Invalid or non-finite inputs never cause a skip, so the entity stays eligible.
        if (!interactionReachOnly || !Double.isFinite(playerDistanceSquared)
            || !Double.isFinite(interactionReach) || interactionReach < 0.0) return false;
        // Compares squared values so no square root is needed. For example, a reach of 3 skips
        // entities beyond a squared distance of 9.
        return playerDistanceSquared > interactionReach * interactionReach;
    }
}
