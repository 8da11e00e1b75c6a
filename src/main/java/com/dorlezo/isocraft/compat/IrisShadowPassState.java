package com.dorlezo.isocraft.compat;

/**
 * Current shadow-pass state. {@link #UNKNOWN} blocks Sodium visibility
 * mutations just like {@link #SHADOW}.
 */
public enum IrisShadowPassState {
    ABSENT,
    NON_SHADOW,
    SHADOW,
    UNKNOWN;

    /**
     * Only a confirmed non-shadow pass, or Iris being absent, permits mutations; UNKNOWN is
     * treated like SHADOW.
     */
    public boolean allowsSodiumVisibilityMutations() {
        return this == ABSENT || this == NON_SHADOW;
    }

    public static IrisShadowPassState fromProbe(boolean irisInstalled, Boolean shadowPass) {
        // A null probe result with Iris installed gives UNKNOWN, which blocks mutations.
        if (!irisInstalled) return ABSENT;
        if (shadowPass == null) return UNKNOWN;
        return shadowPass ? SHADOW : NON_SHADOW;
    }
}
