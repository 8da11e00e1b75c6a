package com.dorlezo.isocraft.occlusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlezo.isocraft.camera.IsoCamera;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Walls and roofs between the iso camera and the player are cut away, as the world and the reveal mode change. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CutawayJobTest {
    /** A 7 x 7 stone interior, floor at y -1, roof at y 3 (3 above the floor the player stands on). */
    private static final List<String> HOUSE = List.of("fill -12 -1 -12 12 -1 12 stone", "fill -4 0 -4 4 3 4 stone",
            "fill -3 0 -3 3 2 3 air", "player 0.5 0 0.5 0");
    /**
     * Relative to the working directory, which this class shares with other tests that start a
     * client at Path.of("").
     */
    private static final Path CONFIG = Path.of("config", "isocraft.json");
    private static class_310 client;
    private static Main game;
    private static String defaults;

    /**
     * The order matters. options.txt and the hints file must exist before the client starts so
     * that the key binding and the seen hints are read. The settings file is deleted so that the
     * client writes fresh defaults.
     */
    @BeforeAll
    static void start() throws Exception {
        // The debug key bound, and the first hints seen, so that the indoors card is the next one.
        Files.writeString(Path.of("options.txt"), "key_key.isocraft.debug_occlusion:key.keyboard.g\n");
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG.resolveSibling("isocraft-hints.json"), "[\"welcome\",\"controls\"]");
        Files.deleteIfExists(CONFIG);
        client = class_310.start(Path.of(""));
        game = new Main(client, System.out);
        // Removed once the client has read it, so the binding does not leak into later runs.
        Files.delete(Path.of("options.txt"));
        // The baseline that reveal() edits and that the finally block writes back.
        defaults = Files.readString(CONFIG);
    }

    /**
     * Forgets the seen hints so that later runs in this directory show the welcome and controls
     * cards again.
     */
    @AfterAll
    static void forgetHints() throws Exception {
        Files.deleteIfExists(CONFIG.resolveSibling("isocraft-hints.json"));
    }

    @BeforeEach
    void emptyWorldIsoOff() {
        // F8 toggles the camera, so it is pressed only when iso is on; pressing it when off would
        // turn it on.
        if (IsoCamera.controller().isEnabled()) play("key F8", "tick 1");
        // Clears a 49 x 25 x 49 box (-24..24, -12..12), which covers every build in this class,
        // including the cave test's stone (-20..20, -10..6).
        play("fill -24 -12 -24 24 12 24 air");
    }

    private static void play(String... lines) {
        game.play(List.of(lines));
    }

    private static LongSet hidden() {
        return IsoOcclusion.producer().snapshot().hidden();
    }

    /**
     * The packed long form that the hidden set holds.
     */
    private static long at(int x, int y, int z) {
        return new class_2338(x, y, z).method_10063();
    }

    private static List<String> hud() {
        List<String> texts = new ArrayList<>();
        // Each HUD draw is turned into its text form so that assertions can match substrings.
        client.lastFrame().draws().forEach(d -> texts.add(d.toString()));
        return texts;
    }

    @Test
    void wallsFacingTheCameraAreCutIndoorsAndComeBackOutdoorsOrWithTheCameraOff() {
        game.play(HOUSE);
        play("tick 2", "key F8", "tick 60");
        RevealSnapshot indoors = IsoOcclusion.producer().snapshot();
        assertTrue(indoors.enclosed());
        LongSet hidden = indoors.hidden();
        // The default camera looks from +x, -z and above: the +x and -z walls and the roof face it.
        assertTrue(hidden.contains(at(4, 1, 0)));
        assertTrue(hidden.contains(at(0, 1, -4)));
        assertTrue(hidden.contains(at(0, 3, 0)));
        // The -x wall faces away from the camera, so it stays.
        assertFalse(hidden.contains(at(-4, 1, 0)));
        // The 3 x 3 floor under the player is never cut.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                assertFalse(hidden.contains(at(x, -1, z)));
            }
        }
        // The section meshes are built without the cut blocks.
        assertFalse(client.field_1769.meshedBlocks().contains(at(4, 1, 0)));
        assertTrue(client.field_1769.meshedBlocks().contains(at(-4, 1, 0)));
        // Chunk culling is seeded from the player, so the floor's section, out of the camera's reach, is drawn too.
        assertTrue(client.field_1769.meshedBlocks().contains(at(0, -1, 0)));

        // At 8.5, 8.5 the player is outside the walls (which reach ±4) but still on the floor slab
        // (±12).
        play("player 8.5 0 8.5 0", "tick 20");
        assertTrue(hidden().isEmpty());
        assertTrue(client.field_1769.meshedBlocks().contains(at(4, 1, 0)));
        play("player 0.5 0 0.5 0", "tick 3");
        assertTrue(hidden().contains(at(4, 1, 0)));
        play("key F8", "tick 20");
        assertTrue(hidden().isEmpty());
        assertTrue(client.field_1769.meshedBlocks().contains(at(4, 1, 0)));
    }

    @Test
    void blockAndChunkChangesNearThePlayerRecomputeTheRoom() {
        game.play(HOUSE);
        play("tick 2", "key F8", "tick 60");
        VisMask before = IsoOcclusion.producer().snapshot().mask();
        // Far outside the scan box nothing is rescanned.
        play("fill 60 0 60 60 0 60 stone", "tick 2");
        // Same instance, not merely equal content: the mask object is replaced only on a rescan.
        assertSame(before, IsoOcclusion.producer().snapshot().mask());
        // A doorway broken into the west wall, beyond the cells watched around the player.
        play("fill -4 0 0 -4 1 0 air", "tick 2");
        assertNotEquals(before.interiorCellCount(), IsoOcclusion.producer().snapshot().mask().interiorCellCount());
        // Refilling the doorway restores the count, so the interior is recomputed from the world,
        // not accumulated.
        play("fill -4 0 0 -4 1 0 stone", "tick 2");
        assertEquals(before.interiorCellCount(), IsoOcclusion.producer().snapshot().mask().interiorCellCount());

        // The north half of the house unloads with its chunks, then loads again.
        play("chunk unload 0 -1", "chunk unload -1 -1", "tick 2");
        assertNotEquals(before.interiorCellCount(), IsoOcclusion.producer().snapshot().mask().interiorCellCount());
        assertFalse(hidden().contains(at(0, 1, -4)));
        play("chunk load 0 -1", "chunk load -1 -1", "tick 2");
        assertEquals(before.interiorCellCount(), IsoOcclusion.producer().snapshot().mask().interiorCellCount());
        assertTrue(hidden().contains(at(0, 1, -4)));

        // A new view distance rescans, and the renderer's reload meshes the sections again without the cut.
        VisMask loaded = IsoOcclusion.producer().snapshot().mask();
        play("view 6", "tick 2");
        // A rescan is shown by a new mask instance, even if its contents match.
        assertNotSame(loaded, IsoOcclusion.producer().snapshot().mask());
        assertFalse(client.field_1769.meshedBlocks().contains(at(4, 1, 0)));

        // With the whole house cleared there is no room, so nothing is cut.
        play("fill -4 0 -4 4 3 4 air", "tick 2");
        assertTrue(hidden().isEmpty());
    }

    @Test
    void revealModesOffRoomsAndFloorsInATwoStoreyBuilding() throws Exception {
        // Two storeys, each 4 high, over a stone slab at y 4; stairs along z 0 climb through a hole at x 1..2.
        play("fill -14 -1 -14 14 -1 14 stone", "fill -5 0 -5 5 9 5 stone", "fill -4 0 -4 4 3 4 air",
                "fill -4 5 -4 4 8 4 air", "fill 1 4 0 2 4 0 air", "fill 0 0 0 3 0 0 stone", "fill 1 1 0 3 1 0 stone",
                "fill 2 2 0 3 2 0 stone", "fill 3 3 0 3 3 0 stone",
                "fill -1 0 0 -1 0 0 stairs[facing=east]", "fill 0 1 0 0 1 0 stairs[facing=east]",
                "fill 1 2 0 1 2 0 stairs[facing=east]", "fill 2 3 0 2 3 0 stairs[facing=east]",
                "fill 3 4 0 3 4 0 stairs[facing=east]", "player -2.5 0 2.5 0", "tick 2", "key F8", "tick 40");
        // Taken in the default room mode, before floor awareness is switched on.
        LongSet rooms = hidden();
        // The finally block restores the defaults even when an assertion fails, since later tests
        // read the same settings file.
        try {
            reveal("\"floorAwareness\": true");
            LongSet floors = hidden();
            // Rooms cuts the whole building; floors cuts the ground floor and the slab over it, not the storey above.
            for (LongSet cut : List.of(rooms, floors)) {
                // (5, 0, -2) is in the +x outer wall of the ground floor; (0, 4, -2) is in the
                // slab between the storeys.
                assertTrue(cut.contains(at(5, 0, -2)));
                assertTrue(cut.contains(at(0, 4, -2)));
            }
            // (0, 9, 0) is the roof over the upper storey. It is cut in room mode but kept when
            // cutting by floor.
            assertTrue(rooms.contains(at(0, 9, 0)));
            assertFalse(floors.contains(at(0, 9, 0)));
            assertTrue(hud().stream().anyMatch(d -> d.contains("\"Floor 1 / 2\"")));
            // An up marker (cyan chevrons) over the stairs.
            assertTrue(hud().stream().anyMatch(d -> d.contains("66E0FF")));
            // Upstairs (the hole over the second-highest step opens the stairwell): floor 2 and a down marker (amber).
            play("player -2.5 5 2.5 0", "tick 40");
            assertTrue(hud().stream().anyMatch(d -> d.contains("\"Floor 2 / 2\"")));
            assertTrue(hud().stream().anyMatch(d -> d.contains("F0C66A")));

            // With reveal disabled, nothing is hidden in any mode.
            reveal("\"enabled\": false");
            assertTrue(hidden().isEmpty());
        } finally {
            Files.writeString(CONFIG, defaults);
            play("type /isocraft reload", "tick 2");
        }
    }

    /** Writes the default settings with one reveal value changed and reloads them. */
    private static void reveal(String value) throws Exception {
        // The key includes its quotes, e.g. "\"floorAwareness\"" from "\"floorAwareness\": true".
        String key = value.substring(0, value.indexOf(':'));
        // The pattern needs exactly ": " and a lowercase word after the key, so it matches only
        // values like true or false written that way, and only their first occurrence.
        Files.writeString(CONFIG, defaults.replaceFirst(key + ": [a-z]+", value));
        play("type /isocraft reload", "tick 40");
    }

    @Test
    void rockBetweenTheCameraAndACaveIsCut() {
        // The stone reaches y 6. The cave is air from y -6 to -4, so its ceiling rock starts at
        // -3. The player stands on the cave floor at -6.
        play("fill -20 -10 -20 20 6 20 stone", "fill -4 -6 -4 4 -4 4 air", "player 0.5 -6 0.5 0", "tick 2", "key F8",
                "tick 60");
        LongSet hidden = hidden();
        // A shaft of cut rock from the cave's ceiling (y -3) up to the surface (y 6), none of it meshed.
        for (int y = -3; y <= 6; y++) {
            // Copied into an effectively final local for the lambda.
            int level = y;
            assertTrue(hidden.longStream().anyMatch(p -> class_2338.method_10071(p) == level), "nothing cut at y " + y);
        }
        // Every cut block is left out of the meshes, not just hidden from the camera.
        assertTrue(hidden.longStream().noneMatch(client.field_1769.meshedBlocks()::contains));
    }

    @Test
    void aRoomNeedsWallsAndARoofToBeEntered() {
        // The camera goes on with the player outside, so each house below is entered fresh.
        play("player 8.5 0 8.5 0", "tick 2", "key F8");
        // The whole house, then the house without its roof, and without its walls.
        List<List<String>> houses = List.of(List.of(), List.of("fill -3 3 -3 3 3 3 air"),
                List.of("fill -4 0 -4 4 2 4 air"));
        for (List<String> house : houses) {
            // The house without its player line; the player is moved in separately below.
            game.play(HOUSE.subList(0, 3));
            game.play(house);
            play("player 0.5 0 0.5 0", "tick 5");
            // Only the untouched house, the empty change list, counts as enclosed.
            assertEquals(house.isEmpty(), IsoOcclusion.producer().snapshot().enclosed(), house.toString());
            play("player 8.5 0 8.5 0", "tick 5");
            // Standing outside is never enclosed, whatever is built.
            assertFalse(IsoOcclusion.producer().snapshot().enclosed());
        }
    }

    @Test
    @Order(1) // the first time indoors
    void debugKeyTogglesTheOccluderOverlayAndTheIndoorsHintShowsOnEntering() {
        game.play(HOUSE);
        play("tick 2", "key F8", "tick 40");
        assertTrue(hud().stream().anyMatch(d -> d.contains("\"Indoors\"")));
        // G is the key bound to the debug action in start().
        play("key G", "tick 30");
        int occluders = IsoOcclusion.producer().snapshot().occluders().size();
        assertTrue(occluders > 0);
        // The exact overlay line, with its double spaces, ending the draw's text.
        String line = "\"Isocraft occluders: " + occluders + "  [indoors]  [room]  carve=" + hidden().size() + "\"";
        assertTrue(hud().stream().anyMatch(d -> d.endsWith(line)), hud().toString());
        // A 7 x 7 dot per occluder.
        assertEquals(occluders, client.lastFrame().draws().stream()
                .filter(d -> d.kind().equals("fill") && d.x2() - d.x1() == 7 && d.y2() - d.y1() == 7).count());
        play("key G", "tick 1");
        assertFalse(hud().stream().anyMatch(d -> d.contains("Isocraft occluders")));
    }
}
