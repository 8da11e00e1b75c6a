package com.dorlezo.isocraft.compat;

/** Classifies Iris-renderer constraints for Isocraft's vanilla entity-outline path. */
public final class OutlineCompatibilityPolicy {
    private OutlineCompatibilityPolicy() {}

    /**
     * Synthetic-entity outlines are allowed only when the Iris shader state
     * allows vanilla material effects.
     */
    public static boolean allowSyntheticEntityOutline(IrisShaderState irisShaderState) {
        // Only the Iris shader state decides this; no other renderer condition is consulted.
        return irisShaderState.allowsVanillaMaterialEffects();
    }
}
