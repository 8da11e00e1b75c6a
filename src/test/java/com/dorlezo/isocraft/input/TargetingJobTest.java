package com.dorlezo.isocraft.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_12249;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4588;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Targeting and building under the iso cursor. Each test plays on its own patch of the world (x 0, 100, 200, ...)
 * with the cursor at the screen centre, where the default camera's ray meets the floor one block to -x, +z of the
 * player's cell: the floor block (x - 1, -1, 1) for a player at (x + 0.5, 0, 0.5).
 */
class TargetingJobTest {
    private static class_310 client;
    private static Main game;

    @BeforeAll
    static void start() {
        client = class_310.start(Path.of(""));
        game = new Main(client, System.out);
        game.play(List.of("fill -10 -1 -10 10 -1 10 stone", "player 0.5 0 0.5 0", "tick 2", "key F8", "tick 60"));
    }

    /** Moves the player to a patch with a stone floor, lets the camera follow and parks the cursor at the centre. */
    private static void standAt(int x, String... scene) {
        game.play(List.of("fill " + (x - 10) + " -1 -10 " + (x + 10) + " -1 10 stone"));
        game.play(List.of(scene));
        // Releasing buttons and emptying the hand clear earlier state. The -2000 move pins the
        // cursor top-left, and 640, 360 window pixels bring it back to GUI centre.
        game.play(List.of("player " + (x + 0.5) + " 0 0.5 0", "release left", "release right", "hand empty", "mouse -2000 -2000", "tick 1", "mouse 640 360", "tick 40"));
    }

    private static class_2338 targetedBlock() {
        return client.field_1765 instanceof class_3965 b && b.method_17783() == class_239.class_240.field_1332
                ? b.method_17777() : null;
    }

    private static long hudFills(int color) {
        return client.lastFrame().draws().stream().filter(d -> d.kind().equals("fill") && d.color() == color).count();
    }

    private static List<String> hudTexts() {
        return client.lastFrame().draws().stream().filter(d -> d.kind().equals("text")).map(class_332.Draw::text).toList();
    }

    @Test
    void cursorPicksTheBlockOrEntityUnderItWithinReach() {
        standAt(0);
        // Once the mouse stops, the cursor stays: a frame uses up the movement it moved by.
        game.play(List.of("mouse 0 -1", "tick 1", "mouse 0 1", "tick 20"));
        assertEquals(new class_2338(-1, -1, 1), targetedBlock());
        assertEquals(class_2350.field_11036, ((class_3965) client.field_1765).method_17780());
        assertNull(client.field_1692);

        // Farther up the screen the ray still meets the floor, but beyond reach: a miss.
        game.play(List.of("mouse 0 -80", "tick 1"));
        assertEquals(class_239.class_240.field_1333, client.field_1765.method_17783());
        // The zombie stands inside the targeted block's column (x -1 to 0, z 1 to 2), over the
        // same floor point.
        game.play(List.of("mouse 0 80", "spawn zombie -0.2 0 1.2", "tick 2"));
        class_1297 zombie = ((class_3966) client.field_1765).method_17782();
        assertSame(zombie, client.field_1692);
        // The hovered entity is outlined from the next frame on.
        assertEquals(List.of(zombie), client.field_1769.outlinedEntities());
    }

    @Test
    void entityTouchingTheBlockPointWinsAndOneBeyondItLoses() {
        // Zombies stand on blocks under the floor: one with its head at the floor's top face, one two blocks lower.
        standAt(100, "fill 99 -3 1 99 -3 1 stone", "spawn zombie 99.8 -2 1.2");
        assertTrue(client.field_1765 instanceof class_3966);
        standAt(200, "fill 199 -5 1 199 -5 1 stone", "spawn zombie 199.8 -4 1.2");
        // Two blocks lower the zombie is out of the way: the floor block wins and nothing is
        // outlined.
        assertEquals(new class_2338(199, -1, 1), targetedBlock());
        assertTrue(client.field_1769.outlinedEntities().isEmpty());
    }

    @Test
    void blocksTheCutawayHidesArePassedThrough() {
        // A hollow stone box whose roof at y 3 hangs between the camera and the floor inside.
        standAt(300, "fill 296 0 -4 304 3 4 stone", "fill 297 0 -3 303 2 3 air");
        // A plain ray from the camera through the cursor stops on a roof block the cut-away leaves unshown ...
        class_243 camera = client.field_1773.method_19418().method_71156();
        // Top centre of (299, -1, 1), the block the centred cursor targets.
        class_243 floor = new class_243(299.5, 0, 1.5);
        class_3965 plain = client.field_1687.method_17742(new class_3959(camera, floor,
                class_3959.class_3960.field_17559, class_3959.class_242.field_1348, client.field_1724));
        // The plain hit is at y 0 or above, so it is part of the box, not the floor.
        assertTrue(plain.method_17777().method_10264() >= 0, plain.method_17777().toString());
        assertFalse(IsoOcclusion.blockFaceVisible(plain.method_17777(), plain.method_17780()));
        // ... while the cursor targets the floor inside.
        assertEquals(new class_2338(299, -1, 1), targetedBlock());
    }

    @Test
    void holdingAttackMinesTheLatchedBlockWhileTheCursorWobbles() {
        standAt(400);
        class_2338 block = new class_2338(399, -1, 1);
        // 40 window pixels are 20 GUI units, enough to move the target onto a neighbouring block.
        game.play(List.of("mouse 40 0", "tick 1"));
        class_2338 beside = targetedBlock();
        assertNotNull(beside);
        assertNotEquals(block, beside);
        // Attack is pressed back on the block, then the cursor moves off again. The target stays
        // the block latched at the press.
        game.play(List.of("mouse -40 0", "tick 1", "hold left", "tick 3", "mouse 40 0", "tick 3"));
        assertEquals(block, targetedBlock());
        game.play(List.of("mouse -40 0", "tick 5", "release left", "tick 1"));
        // Only the latched block is broken, never the one the cursor wobbled onto.
        assertTrue(client.field_1687.method_8320(block).method_26215());
        assertFalse(client.field_1687.method_8320(beside).method_26215());
    }

    @Test
    void bridgeAssistPlacesAgainstTheFaceBeyondTheLedgeAndShowsItsGhostFirst() throws Exception {
        // The floor ends at the player's cell: the cursor is over empty space beyond the ledge.
        standAt(500, "fill 490 -1 -10 499 -1 10 air");
        class_2338 cell = new class_2338(499, -1, 1);
        // With ui.bridgeAssist off there is no ghost and use places nothing.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("isocraft.json");
        // A file holding only bridgeAssist false. It is deleted right after the reload, so the
        // next reload brings the assist back.
        Files.writeString(file, "{\"schemaVersion\": 1, \"ui\": {\"bridgeAssist\": false}}");
        game.play(List.of("type /isocraft reload", "hand stone 5", "tick 2", "click right", "tick 1"));
        Files.delete(file);
        assertNull(IsoBridgeAssist.ghostPos());
        assertTrue(client.field_1687.method_8320(cell).method_26215());

        game.play(List.of("type /isocraft reload", "tick 2"));
        assertEquals(cell, IsoBridgeAssist.ghostPos());
        assertEquals(IsoContextCursor.Mode.BUILD, IsoContextCursor.mode());
        List<class_4588.Recording.Vertex> ghost = client.field_1769.consumers().layers.get(class_12249.method_75977()).vertices;
        class_243 cam = client.field_1773.method_19418().method_71156();
        for (class_4588.Recording.Vertex v : ghost) {
            // Vertices are camera-relative. Adding the camera back puts each within half a block
            // of the cell's centre (499.5, -0.5).
            assertEquals(499.5, v.x + cam.field_1352, 0.51);
            assertEquals(-0.5, v.y + cam.field_1351, 0.51);
        }
        // An alpha byte below 0xFF draws the ghost translucent.
        assertTrue(ghost.getFirst().argb >>> 24 < 0xFF);
        // Showing the ghost places nothing until use is pressed.
        assertTrue(client.field_1687.method_8320(cell).method_26215());

        game.play(List.of("click right", "tick 1"));
        assertEquals(class_2246.byName("stone"), client.field_1687.method_8320(cell).method_26204());
        // The placement took one of the five stones.
        assertEquals("4 stone", client.field_1724.method_6047().toString());
    }

    @Test
    void bridgeAssistRefusesWhereTheOnlyFaceTurnsTowardTheCamera() {
        // The floor ends at the player's cell on the camera's side: the empty cells there only touch faces that
        // look at the camera, which the assist does not build against.
        standAt(600, "fill 601 -1 -10 610 -1 10 air");
        // 100 window pixels are 50 GUI units down the screen, over the removed floor on the
        // camera's side.
        game.play(List.of("hand stone 5", "mouse 0 100", "tick 2"));
        assertEquals(class_239.class_240.field_1333, client.field_1765.method_17783());
        assertNull(IsoBridgeAssist.placementHit());
        assertEquals(IsoContextCursor.Mode.WALK, IsoContextCursor.mode());
        game.play(List.of("click right", "tick 1"));
        // Still five stones: the use placed nothing.
        assertEquals("5 stone", client.field_1724.method_6047().toString());
    }

    @Test
    void contextCursorPromptsAndOutlinesAUsableBlock() {
        standAt(700, "fill 699 0 1 699 0 1 chest");
        assertEquals(IsoContextCursor.Mode.INTERACT, IsoContextCursor.mode());
        assertTrue(hudTexts().containsAll(List.of("RMB", "Open")), hudTexts().toString());
        // The tinted cursor, its diamond and the block's wireframe all take the interact colour.
        assertTrue(hudFills(0xFFFFD75A) >= 6);
        // Alpha is masked off, so the wireframe's many draws in the interact colour count too.
        assertTrue(client.lastFrame().draws().stream().filter(d -> (d.color() & 0xFFFFFF) == 0xFFD75A).count() > 100);

        game.play(List.of("fill 699 0 1 699 0 1 air", "tick 2"));
        assertEquals(IsoContextCursor.Mode.MINE, IsoContextCursor.mode());
        assertFalse(hudTexts().contains("Open"));
    }

    @Test
    void aimArcFollowsTheDrawnBowLocksTheTargetAndJTogglesIt() {
        standAt(800, "spawn zombie 799.8 0 1.2");
        game.play(List.of("hand bow", "hold right", "tick 20"));
        class_1297 zombie = client.field_1692;
        assertSame(zombie, IsoTargeting.bowLockedEntity());
        long arc = hudFills(0xE6FFF2B0);
        // The red X where the flight ends and the four brackets on the locked zombie.
        long red = hudFills(0xFFFF4848);
        assertTrue(arc > 0 && red > 8, arc + " " + red);

        // J hides the arc and the lock marks; a second J shows them again.
        game.play(List.of("key J", "tick 1"));
        assertEquals(0, hudFills(0xE6FFF2B0) + hudFills(0xFFFF4848));
        game.play(List.of("key J", "tick 1"));
        assertTrue(hudFills(0xE6FFF2B0) > 0);
        game.play(List.of("release right", "tick 1"));
        // Letting go of the bow removes the arc.
        assertEquals(0, hudFills(0xE6FFF2B0));
    }
}
