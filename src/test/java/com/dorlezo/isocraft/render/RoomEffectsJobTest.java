package com.dorlezo.isocraft.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;
import com.dorlezo.isocraft.occlusion.VisMask;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1113;
import net.minecraft.class_11515;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The cut-away beyond the terrain, with the player on the ground floor of a house: culling, outlines, sound, reveal buffer. */
class RoomEffectsJobTest {
    private static class_310 client;
    private static Main game;

    @BeforeAll
    static void start() {
        client = class_310.start(Path.of(""));
        // Floor awareness is set before the world is built and the camera turned on, so the first
        // reveal already uses it.
        IsoConfigs.manager().update(IsoConfigs.get().withReveal(IsoConfigs.get().reveal().withFloorAwareness(true)));
        game = new Main(client, System.out);
        // Two 7 x 7 storeys (floors at y -1 and 3, roof at 7) joined by a ladder through a hole; a chest inside and
        // one outside; a zombie upstairs; behind the +x wall a zombie and a pig.
        game.play(List.of("fill -16 -1 -16 16 -1 16 stone", "fill -4 0 -4 4 7 4 stone", "fill -3 0 -3 3 2 3 air",
                "fill -3 4 -3 3 6 3 air", "fill 2 3 2 3 3 3 air", "fill 3 0 3 3 4 3 ladder",
                "fill -3 0 -3 -3 0 -3 chest", "fill 8 0 0 8 0 0 chest", "player 0.5 0 0.5 0",
                "spawn zombie 6.5 0 0.5", "spawn pig 6.5 0 -4.5", "spawn villager 1.5 0 1.5", "spawn zombie 1.5 4 1.5",
                "tick 2", "key F8", "tick 60"));
    }

    private static List<String> kinds(List<?> entities) {
        // Only the kind before '#', sorted, so the order in which entities are drawn does not
        // matter.
        return entities.stream().map(e -> e.toString().split("#")[0]).sorted().toList();
    }

    @Test
    void outsideTheFloorOnlyTheHiddenHostileOnItIsDrawnAndItIsOutlined() {
        // Drawn: the player, the villager beside it and the zombie behind the wall, not the pig nor the zombie upstairs.
        assertEquals(List.of("player", "villager", "zombie"), kinds(client.field_1769.renderedEntities()));
        // The drawn zombie is the one behind the wall at x 6.5, not the one upstairs at 1.5.
        assertEquals(6.5, client.field_1769.renderedEntities().stream().filter(e -> e.toString().startsWith("zombie"))
                .findFirst().orElseThrow().method_23317());
        assertEquals(List.of("zombie"), kinds(client.field_1769.outlinedEntities()));
        // Only the chest inside the room; the one at (8, 0, 0) outside is dropped.
        assertEquals(List.of(new class_2338(-3, 0, -3)),
                client.field_1769.blockEntityStates().stream().map(s -> s.pos).toList());
    }

    @Test
    void theListenerStandsAtTheEyesAndSoundsFromOutsideTheRoomAreMuffled() {
        // One step sound is beyond the +x wall and one is inside the room.
        game.play(List.of("sound step 6.5 0.5 0.5", "sound step 1.5 0.5 1.5", "tick 1"));
        class_243 eyes = client.field_1724.method_33571();
        // The camera is over 10 blocks from the eyes, so a listener at the eyes is distinct from
        // one at the camera.
        assertTrue(client.field_1773.method_19418().method_71156().method_1022(eyes) > 10);
        assertEquals(0, client.soundSystem().listener().method_1022(eyes), 1e-9);
        for (Map.Entry<class_1113, Float> e : client.soundSystem().playing().entrySet()) {
            // Muffled sounds play at 0.25 of their volume; the rest play at full volume.
            assertEquals(e.getKey().method_4784() > 3 ? 0.25f : 1f, e.getValue(), 1e-6f);
        }
    }

    @Test
    void theRevealBufferCarriesTheRoomAndItsHiddenWallToTheIsoTerrainPipelines() {
        // The solid terrain layer's pipeline is replaced, and the first draw of the first pass
        // already uses it.
        assertSame(IsoRenderPipelines.isoSolid, class_11515.field_60923.pipeline());
        assertSame(IsoRenderPipelines.isoSolid, RenderSystem.getDevice().passes.getFirst().draws.getFirst().pipeline());

        VisMask mask = IsoRevealUbo.uploadedMask();
        assertTrue(mask.enclosed());
        // Native order, matching how the bytes were written for upload.
        ByteBuffer b = ByteBuffer.wrap(IsoRevealUbo.buffer().bytes()).order(ByteOrder.nativeOrder());
        class_243 cam = client.field_1773.method_19418().method_71156();
        // Offset 0 holds the mask's origin x relative to the camera.
        assertEquals(mask.originX() - cam.field_1352, b.getFloat(0), 1e-3);
        assertEquals(1f, b.getFloat(12), 0.01f); // wall strength, eased in
        // Offset 36 holds two above the mask's highest air y, again relative to the camera.
        assertEquals(mask.airMaxY() + 2 - cam.field_1351, b.getFloat(36), 1e-3);

        // The +x wall block (4, 1, 0) is hidden: its bit is set in the surface words, not in the interior words;
        // the air cell beside it is in both.
        assertTrue(IsoOcclusion.producer().snapshot().hidden().contains(new class_2338(4, 1, 0).method_10063()));
        assertTrue(bit(b, 0, mask, 4, 1, 0));
        assertTrue(!bit(b, 1, mask, 4, 1, 0));
        assertTrue(bit(b, 0, mask, 3, 1, 0) && bit(b, 1, mask, 3, 1, 0));
    }

    /** The bit of a world cell in the surface (0) or interior (1) words, after the 144-byte header. */
    private static boolean bit(ByteBuffer b, int array, VisMask mask, int x, int y, int z) {
        // x varies fastest, then z, then y: lin = dx + dz * SX + dy * SX * SZ.
        int lin = (x - mask.originX()) + (z - mask.originZ()) * VisMask.SX + (y - mask.originY()) * VisMask.SX * VisMask.SZ;
        // Each array is 1728 ints (6912 bytes) after the 144-byte header; bit lin & 31 of word lin
        // >> 5. For example, lin 37 is bit 5 of the int at byte 148 in array 0.
        return (b.getInt(144 + array * 1728 * 4 + (lin >> 5) * 4) & 1 << (lin & 31)) != 0;
    }
}
