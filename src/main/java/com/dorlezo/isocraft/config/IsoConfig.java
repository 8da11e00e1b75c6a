/*
 * Bundles the camera, reveal, UI, FX and HUD sections into one immutable record with a schema
 * version. ConfigManager sanitizes loaded configs into this shape, and each with-method returns a
 * copy with one section replaced.
 */
package com.dorlezo.isocraft.config;

/**
 * The whole-mod configuration tree, persisted as JSON via {@link ConfigManager}.
 *
 * <p>Schema version is stored so future versions can migrate older files.
 */
public record IsoConfig(
        int schemaVersion,
        CameraConfig camera,
        RevealConfig reveal,
        UiConfig ui,
        FxConfig fx,
        HudConfig hud
) {
    /**
     * ConfigManager.sanitize stamps this value on every config it returns, so an older file is
     * saved with it next time.
     */
    public static final int SCHEMA = 6;

    public static IsoConfig defaults() {
        return new IsoConfig(
                SCHEMA,
                CameraConfig.defaults(),
                RevealConfig.defaults(),
                UiConfig.defaults(),
                FxConfig.defaults(),
                HudConfig.defaults()
        );
    }

    /**
     * Copies keep the existing schemaVersion; only sanitize restamps it.
     */
    public IsoConfig withReveal(RevealConfig r) {
        return new IsoConfig(schemaVersion, camera, r, ui, fx, hud);
    }

    public IsoConfig withCamera(CameraConfig c) {
        return new IsoConfig(schemaVersion, c, reveal, ui, fx, hud);
    }

    public IsoConfig withUi(UiConfig u) {
        return new IsoConfig(schemaVersion, camera, reveal, u, fx, hud);
    }

    public IsoConfig withFx(FxConfig f) {
        return new IsoConfig(schemaVersion, camera, reveal, ui, f, hud);
    }

    public IsoConfig withHud(HudConfig h) {
        return new IsoConfig(schemaVersion, camera, reveal, ui, fx, h);
    }
}
