package com.dorlezo.isocraft.compat;

/**
 * Renderer identity used by the reveal architecture.
 *
 * <p>Iris takes precedence over Sodium, which takes precedence over vanilla.</p>
 */
public enum RendererFamily {
    VANILLA,
    SODIUM,
    IRIS;

    public static RendererFamily fromPresence(boolean sodiumInstalled, boolean irisInstalled) {
        // Iris wins even if Sodium is reported absent, because the Iris family also maps to the
        // Sodium mesh pipeline.
        if (irisInstalled) return IRIS;
        return sodiumInstalled ? SODIUM : VANILLA;
    }
}
