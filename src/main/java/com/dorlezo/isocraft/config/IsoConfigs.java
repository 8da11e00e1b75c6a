package com.dorlezo.isocraft.config;

/**
 * Process-wide access to the live config. Holds the single {@link ConfigManager} and hands out
 * the current {@link IsoConfig}.
 */
public final class IsoConfigs {
    private static volatile ConfigManager manager;

    private IsoConfigs() {
    }

    /** Registers the config manager once the config is loaded. */
    public static void init(ConfigManager m) {
        // A later call replaces the manager; the field is volatile, so other threads see the new
        // one.
        manager = m;
    }

    /** The config manager, or {@code null} if not yet initialised. */
    public static ConfigManager manager() {
        return manager;
    }

    /**
     * The current config. Returns defaults if {@link #init} has not run (defensive — keeps
     * consumers safe during early lifecycle).
     */
    public static IsoConfig get() {
        ConfigManager m = manager;
        // Reading into a local means a single volatile read; manager is never checked and then
        // dereferenced separately.
        return m != null ? m.current() : IsoConfig.defaults();
    }
}
