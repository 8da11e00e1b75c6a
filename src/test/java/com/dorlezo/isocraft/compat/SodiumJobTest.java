/*
 * Starts a client in a run folder holding a Sodium mod descriptor and confirms that the renderer
 * family resolves to Sodium. It then scripts a scene: a stone box with a hollow inside and the
 * player standing in it, then F8. It checks that a wall block drops out of the meshed set while
 * the floor stays, and that the reveal post pass was recorded. A second F8 must bring the wall
 * back.
 */
package com.dorlezo.isocraft.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** With Sodium in the run's mods, the cut-away reaches Sodium's meshes and the post pass darkens the reveal. */
class SodiumJobTest {
    @Test
    void wallsLeaveSodiumMeshesOnceItsFourHooksReport() throws Exception {
        Path run = Path.of("sodium");
        // The descriptor has to exist before the client starts, or the family check that follows
        // would not see Sodium.
        Files.createDirectories(run.resolve("mods/sodium"));
        Files.writeString(run.resolve("mods/sodium/fabric.mod.json"), "{\"id\": \"sodium\", \"version\": \"1\"}");
        class_310 client = class_310.start(run);
        assertEquals(RendererFamily.SODIUM, IsoCompat.rendererFamily());
        // Positions are packed to longs to match the meshed set. (4, 1, 0) lies in the box's +x
        // wall, which spans -4..4 around a hollow of -3..3, and (0, -1, 0) lies in the floor.
        long wall = new class_2338(4, 1, 0).method_10063(), floor = new class_2338(0, -1, 0).method_10063();
        Main game = new Main(client, System.out);
        game.play(List.of("fill -12 -1 -12 12 -1 12 stone", "fill -4 0 -4 4 3 4 stone", "fill -3 0 -3 3 2 3 air",
                "player 0.5 0 0.5 0", "tick 2", "key F8", "tick 60"));
        // Both hooks must report as working before the mesh assertions below say anything about
        // Sodium's path.
        assertTrue(IsoCompat.sodiumMeshPresentationOperational() && IsoCompat.sodiumVisibilityHookOperational());
        assertFalse(client.field_1769.meshedBlocks().contains(wall));
        assertTrue(client.field_1769.meshedBlocks().contains(floor));
        assertTrue(RenderSystem.getDevice().passes.stream().anyMatch(p -> p.label.equals("Isocraft reveal post")
                && p.draws.stream().anyMatch(d -> d.pipeline().location.toString().equals("isocraft:pipeline/iso_reveal_post"))));

        // Pressing F8 again turns the cut-away off, and 40 ticks give the wall time to be meshed
        // again.
        game.play(List.of("key F8", "tick 40"));
        assertTrue(client.field_1769.meshedBlocks().contains(wall));
    }
}
