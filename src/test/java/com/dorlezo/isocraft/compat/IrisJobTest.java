/*
 * Fakes Sodium and Iris as installed by writing a minimal fabric.mod.json for each under the run
 * folder, then starts the client there on a world with a house, a zombie behind its wall, and a
 * lone wall 100 blocks east. Each test puts the player in the house, turns the camera on, and
 * checks the hostile outline before moving out beside the wall to check ghosted geometry. It ends
 * with F8 and 40 ticks, turning the camera off so the next test's F8 turns it on again; the two
 * tests differ in whether a shader pack is on.
 */
package com.dorlezo.isocraft.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_12249;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** With Sodium and Iris in the run's mods: ghosts and outlines without a shader pack, neither with one. */
class IrisJobTest {
    private static class_310 client;

    private static void play(String... lines) {
        new Main(client, System.out).play(List.of(lines));
    }

    @BeforeAll
    static void start() throws Exception {
        Path run = Path.of("iris");
        for (String mod : List.of("sodium", "iris")) {
            Files.createDirectories(run.resolve("mods/" + mod));
            // Only an id and a version per mod, which is what the mod list needs to report both as
            // present.
            Files.writeString(run.resolve("mods/" + mod + "/fabric.mod.json"), "{\"id\": \"" + mod + "\", \"version\": \"1\"}");
        }
        client = class_310.start(run);
        // A house with a zombie behind its +x wall, and 100 blocks east a lone wall before the player's spot.
        play("fill -12 -1 -12 12 -1 12 stone", "fill -4 0 -4 4 3 4 stone", "fill -3 0 -3 3 2 3 air",
                "spawn zombie 6.5 0 0.5", "fill 88 -1 -12 112 -1 12 stone", "fill 103 0 -6 103 4 6 stone");
    }

    private static void inHouseThenOutdoors(String shaders) {
        play("shaders " + shaders, "player 0.5 0 0.5 0", "tick 2", "key F8", "tick 60");
    }

    private static boolean ghosts() {
        // Ghosts count as drawn when that render layer exists and recorded at least one vertex.
        class_4588.Recording layer = client.field_1769.consumers().layers.get(class_12249.method_75977());
        return layer != null && !layer.vertices.isEmpty();
    }

    private static RenderPipeline revealPipeline() {
        // Finds the pipeline by pass label and pipeline location and throws if either is missing.
        return RenderSystem.getDevice().passes.stream().filter(p -> p.label.equals("Isocraft reveal post"))
                .flatMap(p -> p.draws.stream()).map(d -> d.pipeline())
                .filter(p -> p.location.toString().equals("isocraft:pipeline/iso_reveal_post")).findFirst().orElseThrow();
    }

    @Test
    void withoutAPackTheHiddenHostileIsOutlinedAndTheWallIsGhosted() {
        inHouseThenOutdoors("off");
        assertEquals(RendererFamily.IRIS, IsoCompat.rendererFamily());
        assertEquals(IrisShaderState.PACK_OFF, IsoCompat.irisShaderState());
        assertTrue(IsoCompat.sodiumVisibilityHookOperational());
        assertEquals(1, client.field_1769.outlinedEntities().size());
        play("player 100.5 0 0.5 0", "tick 60");
        assertTrue(ghosts());
        play("key F8", "tick 40");
    }

    @Test
    void withAPackNeitherOutlinesNorGhostsThePostPassRebuildsItsPipelinesAndTheShadowPassKeepsSodiumsOwnCulling() {
        inHouseThenOutdoors("off");
        RenderPipeline before = revealPipeline();
        play("shaders on", "tick 20");
        assertEquals(IrisShaderState.PACK_ON, IsoCompat.irisShaderState());
        assertTrue(client.field_1769.outlinedEntities().isEmpty());
        // A different object after the pack turns on shows the post pass rebuilt its pipeline.
        assertNotSame(before, revealPipeline());
        // The shadow pass is culled from the camera alone; the frame's own culling also reaches from the player.
        String[] counts = client.field_1769.sodiumSections().split(" ");
        // Compares the fourth and second fields of the section report, the test's reading of
        // shadow-pass and frame counts, requiring fewer sections in the shadow pass.
        assertTrue(Integer.parseInt(counts[3]) < Integer.parseInt(counts[1]), client.field_1769.sodiumSections());
        assertTrue(IsoCompat.sodiumVisibilityHookOperational());
        play("player 100.5 0 0.5 0", "tick 60");
        assertFalse(ghosts());
        play("key F8", "tick 40");
    }
}
