package com.dorlezo.isocraft.compat;

/**
 * Classified shader-pack state.  {@link #UNKNOWN} is a first-class state and
 * is treated as risk-present by the material gate.
 */
public enum IrisShaderState {
    ABSENT,
    PACK_OFF,
    PACK_ON,
    UNKNOWN;

    /**
     * UNKNOWN does not allow vanilla effects and counts as a shader risk, so an unknown state is
     * handled as if a pack were on.
     */
    public boolean allowsVanillaMaterialEffects() {
        return this == ABSENT || this == PACK_OFF;
    }

    public boolean shaderRiskPresent() {
        return this == PACK_ON || this == UNKNOWN;
    }

    /** Classify from an Iris-installed flag plus an optional active-pack probe; null means unknown. */
    public static IrisShaderState fromProbe(boolean irisInstalled, Boolean packInUse) {
        // A missing Iris wins over the probe, so the probe value is ignored when Iris is not
        // installed.
        if (!irisInstalled) return ABSENT;
        if (packInUse == null) return UNKNOWN;
        return packInUse ? PACK_ON : PACK_OFF;
    }
}
