/*
 * Opens the settings screen by key on a shared client and drives its widgets with drag and click
 * commands, then reads both the live config and the widget labels. The label helper takes the
 * first child widget whose message starts with a given prefix and throws if none does, so a
 * renamed widget fails loudly. The config file written by Esc is deleted after all tests.
 */
package com.dorlezo.isocraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.config.RevealConfig;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** N opens the settings screen; its widgets change the live config; Esc saves the file and closes it. */
class ConfigScreenJobTest {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("isocraft.json");
    private static class_310 client;
    private static Main game;

    @BeforeAll
    static void start() {
        client = class_310.start(Path.of(""));
        game = new Main(client, System.out);
        game.play(List.of("fill -5 -1 -5 5 -1 5 stone", "player 0.5 0 0.5 0", "tick 1"));
    }

    @AfterAll
    static void dropFile() throws Exception {
        Files.deleteIfExists(FILE);
    }

    private static String label(String start) {
        // orElseThrow makes a missing widget fail the test rather than return an empty label.
        return client.field_1755.children().stream().map(w -> w.getMessage().getString())
                .filter(s -> s.startsWith(start)).findFirst().orElseThrow();
    }

    @Test
    void openChangeAndEscSaves() throws Exception {
        game.play(List.of("key n", "key n", "tick 1"));
        assertInstanceOf(IsoConfigScreen.class, client.field_1755);

        // Dragging to 0 gives radius 8, the slider's low end, and the label text follows the new
        // value.
        game.play(List.of("drag Reveal radius 0"));
        assertEquals(8, IsoConfigs.get().reveal().radiusXz());
        assertEquals("Reveal radius: 8", label("Reveal radius"));

        game.play(List.of("key escape", "tick 1"));
        assertNull(client.field_1755);
        // Escape both closes the screen and writes the value to the file.
        assertTrue(Files.readString(FILE).contains("\"radiusXz\": 8"));
    }

    @Test
    void revealModeCyclesPresetsKeepFloorAwarenessSlidersMapToTheirRange() {
        game.play(List.of("key n", "tick 1"));
        // The mode cycles Rooms, Floors, Off and round again, so two clicks from Off land back on
        // Floors.
        assertEquals("Reveal: Rooms", label("Reveal:"));
        game.play(List.of("click Reveal:"));
        assertEquals("Reveal: Floors", label("Reveal:"));
        assertTrue(IsoConfigs.get().reveal().floorAwarenessOn());
        game.play(List.of("click Reveal:"));
        assertEquals("Reveal: Off", label("Reveal:"));
        assertEquals(false, IsoConfigs.get().reveal().enabled());
        game.play(List.of("click Reveal:", "click Reveal:"));
        assertEquals("Reveal: Floors", label("Reveal:"));

        game.play(List.of("drag Fade time 1", "click Dungeon"));
        // Comparing the whole record pins every reveal field after the fade drag and the Dungeon
        // click, not just the ones changed.
        assertEquals(new RevealConfig(true, 18, 0.10, 0.10, true, true, 1.0, true), IsoConfigs.get().reveal());
        assertEquals("Fade time: 0.10s", label("Fade time"));

        // The midpoint of the radius slider maps to 15 and the bubble slider's top end to 2.0.
        game.play(List.of("drag Reveal radius 0.5", "drag Bubble size 1"));
        assertEquals(15, IsoConfigs.get().reveal().radiusXz());
        assertEquals(2.0, IsoConfigs.get().ui().bubbleScale(), 1e-9);
        game.play(List.of("click Done"));
        assertNull(client.field_1755);
    }
}
