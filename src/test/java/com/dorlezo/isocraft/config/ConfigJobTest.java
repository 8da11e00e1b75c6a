/*
 * Runs the client's startup sequence against the real isocraft.json in the config directory,
 * covering three cases. The first is a missing file, the second a partial file with an
 * out-of-range value, and the third text that does not parse.
 */
package com.dorlezo.isocraft.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/** The settings file as the client entrypoint loads it: createDefault, load, IsoConfigs.init. */
class ConfigJobTest {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("isocraft.json");

    /**
     * Each call builds a fresh manager, so every phase reads the file anew; init must come after
     * load for get to return what was read.
     */
    private static IsoConfig start() {
        ConfigManager config = ConfigManager.createDefault();
        config.load();
        IsoConfigs.init(config);
        return IsoConfigs.get();
    }

    @Test
    void firstStartWritesDefaultsAndBadFilesAreSanitized() throws Exception {
        // With no file present, load falls back to defaults and writes them out, as the file's
        // text shows next.
        Files.deleteIfExists(FILE);
        assertEquals(IsoConfig.defaults(), start());
        assertTrue(Files.readString(FILE).contains("\"bubbleScale\": 0.55"));

        // Only two ui keys are given. Missing sections come back as defaults, except that
        // movementFacing reads false; bubbleScale 5.0 is clamped to 2.0, bubbleMenus false is kept
        // and the schema version is raised to SCHEMA.
        Files.writeString(FILE, "{\"schemaVersion\": 1, \"ui\": {\"bubbleMenus\": false, \"bubbleScale\": 5.0}}");
        IsoConfig loaded = start();
        assertEquals(IsoConfig.SCHEMA, loaded.schemaVersion());
        assertEquals(CameraConfig.defaults().withMovementFacing(false), loaded.camera());
        assertEquals(HudConfig.defaults(), loaded.hud());
        assertEquals(2.0, loaded.ui().bubbleScale());
        assertEquals(false, loaded.ui().bubbleMenus());

        // Text that does not parse yields defaults rather than an exception. The file is deleted
        // afterwards so that the next run starts without one.
        Files.writeString(FILE, "this is not json {");
        assertEquals(IsoConfig.defaults(), start());
        Files.delete(FILE);
    }
}
