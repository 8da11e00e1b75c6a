/*
 * Starts a client whose config directory already holds a hints file and a settings file, and
 * records the printed HUD once before and once after switching to iso. The tests check those two
 * texts for three things: no hints, no nameplate bars while damage numbers still show, and vanilla
 * bars instead of orbs.
 */
package com.dorlezo.isocraft.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What an earlier run left in config/ rules the overlays: hints already seen, nameplates and the restyled HUD off. */
class HudConfigRulesTest {
    private static String before, iso;

    @BeforeAll
    static void play() throws Exception {
        // Both files are written before the client starts, so it reads them on start-up.
        Path config = Files.createDirectories(Path.of("hud-rules/config"));
        Files.writeString(config.resolve("isocraft-hints.json"), "[\"welcome\",\"controls\"]");
        Files.writeString(config.resolve("isocraft.json"), "{\"schemaVersion\": 6,"
                + " \"ui\": {\"bubbleMenus\": true, \"bubbleScale\": 0.55, \"interactionPrompts\": true, \"nameplates\": false,"
                + " \"nameplateRange\": 20.0, \"clickToMove\": false, \"bridgeAssist\": true},"
                + " \"hud\": {\"restyledHud\": false, \"screenShake\": true, \"shakeStrength\": 0.7}}");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Main main = new Main(class_310.start(Path.of("hud-rules")), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        main.play(List.of("fill -8 -1 -8 8 -1 8 stone", "player 0.5 0 0.5 0", "tick 2", "print hud"));
        before = bytes.toString(StandardCharsets.UTF_8);
        // Reset so that iso holds only the second script's output, not the first.
        bytes.reset();
        main.play(List.of("key F8", "tick 30", "spawn zombie 3 0 3", "tick 1", "hurt zombie 2", "tick 1", "print hud"));
        iso = bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void hintsSeenInAnEarlierRunAreNotShownAgain() {
        assertFalse(before.contains("Press F8"), before);
        assertFalse(iso.contains("Camera controls"), iso);
    }

    @Test
    void nameplatesOffInTheConfigDrawNoBarsWhileNumbersStillRise() {
        // The hurt zombie's "2" is still printed even though the bar colour checked below is
        // absent.
        assertTrue(iso.contains("#FFF2F2F2 \"2\""), iso);
        assertFalse(iso.contains("#FFE04040"), iso);
    }

    @Test
    void restyledHudOffKeepsTheVanillaBarsInIso() {
        // The same fill colour the overlay test finds in the vanilla HUD; the orb texture never
        // appears.
        assertTrue(iso.contains("#FFFF1313"), iso);
        assertFalse(iso.contains("health_orb"), iso);
    }
}
