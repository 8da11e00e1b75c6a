package com.dorlezo.isocraft.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_12249;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The cut-away beyond the terrain, outdoors: ghosts of the blocks before the player, far block entities, the post pass. */
class OutdoorEffectsJobTest {
    /**
     * One client is shared by every test here; play() builds a new Main over it each time.
     */
    private static final class_310 client = class_310.start(Path.of(""));

    private static void play(String... lines) {
        new Main(client, System.out).play(List.of(lines));
    }

    @BeforeAll
    static void wallBeforeThePlayerAndAFarChest() {
        // A wall between the camera (from +x, -z, above) and the player; a chest 45 blocks from the eyes, 86 from the camera.
        play("fill -16 -1 -16 16 -1 16 stone", "fill 3 0 -6 3 4 6 stone", "fill -40 0 20 -40 0 20 chest",
                "player 0.5 0 0.5 0", "tick 2", "key F8", "tick 60");
    }

    private static List<class_4588.Recording.Vertex> ghostVertices() {
        // With nothing ghosted the layer is absent, which reads as no vertices.
        class_4588.Recording layer = client.field_1769.consumers().layers.get(class_12249.method_75977());
        return layer == null ? List.of() : layer.vertices;
    }

    @Test
    void theWallBeforeThePlayerIsATranslucentGhostAndWaterInItsPlaceIsGhostedWithItsAlphaScaled() {
        class_243 cam = client.field_1773.method_19418().method_71156();
        List<class_4588.Recording.Vertex> ghost = ghostVertices();
        assertFalse(ghost.isEmpty());
        for (class_4588.Recording.Vertex v : ghost) {
            // Vertices are camera-relative, so the camera x is added back. The wall's centre is
            // 3.5, and the 0.51 tolerance admits its faces at 3 and 4.
            assertEquals(3.5, v.x + cam.field_1352, 0.51);
            int alpha = v.argb >>> 24;
            // Strictly between 0 and 128: visible but less than half opaque.
            assertTrue(alpha > 0 && alpha < 128, "alpha " + alpha);
        }

        // Water takes the wall's place while the wall's ghost fades out: the fluid is drawn at 0.38 of its alpha.
        play("fill 3 0 -6 3 4 6 water", "tick 2");
        assertFalse(ghostVertices().isEmpty());
        for (class_4588.Recording.Vertex v : ghostVertices()) assertEquals(96, v.argb >>> 24);
    }

    @Test
    void blockEntitiesAreKeptByTheirDistanceFromTheEyesNotFromTheCamera() {
        // Kept although it is 86 blocks from the camera, because it is 45 from the eyes.
        assertTrue(client.field_1769.blockEntityStates().stream().anyMatch(s -> s.pos.equals(new class_2338(-40, 0, 20))));
    }

    @Test
    void theCaveLightHaloIsDrawnAtNightFromTheDepthTakenBeforeTheClear() {
        // In daylight no halo pass is drawn.
        assertTrue(postDraws().isEmpty());
        play("time 18000", "tick 20");
        List<RenderPass.Draw> draws = postDraws();
        // Exactly one full-screen draw in the reveal pass.
        assertEquals(1, draws.size());
        RenderPass.Draw halo = draws.getFirst();
        assertEquals("isocraft:pipeline/iso_cave_light_post", halo.pipeline().location.toString());
        assertTrue(halo.bindings().containsKey("IsoReveal"));
        // The copy holds the world's depth; the main target's was cleared after it was taken.
        double copied = ((RenderPass.BoundTexture) halo.bindings().get("DepthSampler")).view().texture().depth;
        assertTrue(copied < 1.0, "copied depth " + copied);
        assertEquals(1.0, client.method_1522().depthTexture().depth);
    }

    private static List<RenderPass.Draw> postDraws() {
        // Selected by the pass label, as other passes also record draws.
        return RenderSystem.getDevice().passes.stream().filter(p -> p.label.equals("Isocraft reveal post"))
                .flatMap(p -> p.draws.stream()).toList();
    }
}
