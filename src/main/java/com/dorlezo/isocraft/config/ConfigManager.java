package com.dorlezo.isocraft.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads/saves {@link IsoConfig} from disk and tracks the live instance.
 */
public final class ConfigManager {
    private static final Logger LOG = LoggerFactory.getLogger("Isocraft/Config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private volatile IsoConfig current;

    public ConfigManager(Path file) {
        this.file = file;
        this.current = IsoConfig.defaults();
    }

    public static ConfigManager createDefault() {
        return new ConfigManager(FabricLoader.getInstance().getConfigDir().resolve("isocraft.json"));
    }

    public IsoConfig current() {
        return current;
    }

    /** Load from disk, falling back to defaults if the file is absent or unreadable. */
    public void load() {
        try {
            if (Files.exists(file)) {
                String json = Files.readString(file);
                // Gson leaves absent fields null or zero and can return null for empty input, so
                // every parsed tree goes through sanitize before it becomes live.
                this.current = sanitize(GSON.fromJson(json, IsoConfig.class));
                LOG.info("Loaded Isocraft config from {}", file);
            } else {
                this.current = IsoConfig.defaults();
                // The first run writes defaults so a file exists to edit; save logs its own IO
                // errors and does not throw.
                save();
                LOG.info("Wrote default Isocraft config to {}", file);
            }
        } catch (Exception e) {
            LOG.error("Failed to load Isocraft config; using defaults", e);
            this.current = IsoConfig.defaults();
        }
    }

    /** Re-read the config file from disk. */
    public void reload() {
        load();
    }

    public void save() {
        try {
            Path parent = file.getParent();
            if (parent != null) Files.createDirectories(parent);
            // Writes whatever is live at call time, so a normalized tree from sanitize reaches
            // disk only here.
            Files.writeString(file, GSON.toJson(current));
        } catch (IOException e) {
            LOG.error("Failed to save Isocraft config", e);
        }
    }

    /** Replace the live config; does not write it to disk. */
    public void update(IsoConfig next) {
        this.current = sanitize(next);
    }

    /**
     * Fill in sections and fields that were absent from an older file, clamp the bubble scale, and
     * stamp the current schema version. The normalized config is written on the next save.
     */
    private static IsoConfig sanitize(IsoConfig raw) {
        // Gson yields null for an empty file; that whole case becomes defaults.
        if (raw == null) return IsoConfig.defaults();

        CameraConfig cam = raw.camera() != null ? raw.camera() : CameraConfig.defaults();
        if (cam.movementFacing() == null) cam = cam.withMovementFacing(false);

        RevealConfig reveal = raw.reveal() != null ? raw.reveal() : RevealConfig.defaults();
        if (reveal.floorAwareness() == null) reveal = reveal.withFloorAwareness(false);

        UiConfig ui = raw.ui() != null ? raw.ui() : UiConfig.defaults();
        double safeBubbleScale = ui.bubbleScaleClamped();
        // Rebuilds only when clamping changed the value. For example, a stored 5.0 becomes 2.0 and
        // NaN becomes 0.55.
        if (Double.compare(ui.bubbleScale(), safeBubbleScale) != 0) ui = ui.withBubbleScale(safeBubbleScale);

        FxConfig fx = raw.fx() != null ? raw.fx() : FxConfig.defaults();
        HudConfig hud = raw.hud() != null ? raw.hud() : HudConfig.defaults();
        // The schema is always restamped to the current SCHEMA, whatever the file held.
        return new IsoConfig(IsoConfig.SCHEMA, cam, reveal, ui, fx, hud);
    }
}
