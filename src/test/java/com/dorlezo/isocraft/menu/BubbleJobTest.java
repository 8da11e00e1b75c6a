package com.dorlezo.isocraft.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.dorlezo.isocraft.config.IsoConfigs;

import net.minecraft.class_1703;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_465;
import net.minecraft.class_490;
import net.minecraft.class_746;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A used chest's screen shows as a scaled bubble over the chest, takes clicks on its slots and closes when the player walks away. */
class BubbleJobTest {
    private static class_310 client;
    private static Main game;

    @BeforeAll
    static void start() {
        client = class_310.start(Path.of(""));
        game = new Main(client, System.out);
        game.play(List.of("fill -12 -1 -12 12 -1 12 stone", "player 0.5 0 0.5 0", "tick 2", "key F8", "tick 40"));
    }

    /** Puts the block beside the player, lets the camera settle and uses the block under the cursor. */
    private static void use(String block) {
        // The mouse and the iso cursor both to the bottom right corner, then to the block (375, 180 in GUI
        // units of 640 x 360; the window's pixels are 2 a unit).
        game.play(List.of("fill -2 0 -2 -2 0 -2 " + block, "player 0.5 0 0.5 0", "tick 20",
                "mouse 5000 5000", "tick 1", "mouse -530 -360", "tick 2", "click right", "tick 10"));
    }

    @Test
    void chestOpensAsBubbleTakesSlotClicksAndClosesWhenWalkingAway() {
        use("chest");
        IsoBubbleScreen bubble = IsoBubbles.active();
        assertNotNull(bubble);
        float s = bubble.isocraft$bubbleScale();
        // 0.55 is the default bubbleScale from the settings.
        assertEquals(0.55f, s, 1e-6);
        // Centred over the chest and above it, with no dimming over the world.
        assertEquals(375, bubble.isocraft$bubbleX() + 176 * s / 2, 8);
        // The scaled 166-high panel ends above the chest's screen y, 180.
        assertTrue(bubble.isocraft$bubbleY() + 166 * s < 180);
        assertFalse(client.lastFrame().draws().stream().anyMatch(d -> d.color() == 0xC0101010));

        // Slot 13 (second row, fifth column) where the bubble draws it: the click lands on it.
        float slotX = bubble.isocraft$bubbleX() + (8 + 4 * 18 + 8) * s;
        float slotY = bubble.isocraft$bubbleY() + (36 + 8) * s;
        // GUI offsets from (375, 180) doubled into window pixels.
        game.play(List.of("mouse " + (slotX - 375) * 2 + " " + (slotY - 180) * 2, "tick 1", "click left"));
        assertEquals(13, ((class_465<?>) client.field_1755).clickedSlot);
        class_332.Draw lit = client.lastFrame().draws().stream().filter(d -> d.color() == 0x80FFFFFF).findFirst().orElseThrow();
        // The hover highlight covers the point that was clicked.
        assertTrue(lit.x1() <= slotX && slotX <= lit.x2() && lit.y1() <= slotY && slotY <= lit.y2());

        // The player still walks under the open bubble, and far from the chest the screen closes.
        class_746 player = client.field_1724;
        double x = player.method_23317();
        game.play(List.of("hold w", "tick 10"));
        assertNotNull(IsoBubbles.active());
        assertTrue(Math.abs(player.method_23317() - x) > 1);
        game.play(List.of("tick 40", "release w"));
        assertNull(client.field_1755);
        // After closing, the open handler is again the player's own.
        assertSame(player.field_7498, player.field_7512);
    }

    @Test
    void aFocusedTextFieldStopsWalkingUnderTheBubble() {
        use("anvil");
        IsoBubbleScreen bubble = IsoBubbles.active();
        float s = bubble.isocraft$bubbleScale();
        // The name field's middle where the bubble draws it (the field is 103 x 12 at 62, 24 in the panel).
        float x = bubble.isocraft$bubbleX() + 113 * s, y = bubble.isocraft$bubbleY() + 30 * s;
        game.play(List.of("mouse " + (x - 375) * 2 + " " + (y - 180) * 2, "tick 1", "click left"));
        assertInstanceOf(class_342.class, client.field_1755.method_25399());
        class_746 player = client.field_1724;
        double px = player.method_23317(), pz = player.method_23321();
        game.play(List.of("hold w", "tick 10", "release w"));
        // Closes the screen, so the bubble cannot act on later tests.
        client.method_1507(null);
        // With the field focused, W went to the text and the player did not move.
        assertEquals(px, player.method_23317(), 0.01);
        assertEquals(pz, player.method_23321(), 0.01);
    }

    @Test
    void deferredCloseOnlyForTheSameScreenAndHandlerNeverTheInventory() {
        class_746 player = client.field_1724;
        class_1703 handler = new class_1703();
        player.field_7512 = handler;
        class_465<class_1703> first = new class_465<>(handler, class_2561.method_43470("first"));
        class_465<class_1703> second = new class_465<>(handler, class_2561.method_43470("second"));
        client.method_1507(first);
        // The request is tied to first. second has the same handler but is a different screen, so
        // the tick must leave it open.
        IsoBubbles.requestClose(first);
        client.method_1507(second);
        IsoBubbles.tickPendingClose(client);
        assertSame(second, client.field_1755);
        // The stale request was dropped, not kept for later.
        client.method_1507(first);
        IsoBubbles.tickPendingClose(client);
        assertSame(first, client.field_1755);

        IsoBubbles.requestClose(first);
        IsoBubbles.tickPendingClose(client);
        assertNull(client.field_1755);
        assertSame(player.field_7498, player.field_7512);

        class_490 inventory = new class_490(player);
        client.method_1507(inventory);
        // The player's inventory screen is never closed by a pending request.
        IsoBubbles.requestClose(inventory);
        IsoBubbles.tickPendingClose(client);
        assertSame(inventory, client.field_1755);
        client.method_1507(null);
    }

    @Test
    void inventoryBubbleBesideThePlayerIsClampedAtTheScreenEdgeAndMapsTheMouse() {
        var config = IsoConfigs.manager();
        var before = config.current();
        // 2.0 is the largest scale the settings allow.
        config.update(before.withUi(before.ui().withBubbleScale(2.0)));
        try {
            game.play(List.of("mouse -5000 -5000", "key e", "tick 10"));
            assertInstanceOf(class_490.class, client.field_1755);
            IsoBubbleScreen bubble = IsoBubbles.active();
            // Beside the player it would start at 332; 352 wide it is held 4 inside the right edge.
            assertEquals(640 - 176 * 2 - 4, bubble.isocraft$bubbleX(), 1e-3);
            // The panel background spans 284 to 636, the clamped bubble at scale 2.
            assertTrue(client.lastFrame().draws().stream().anyMatch(d -> d.kind().equals("fill") && d.x1() == 284 && d.x2() == 636));
            // The mouse maps back through the bubble: the cursor at the screen's left edge is panel x 232 - 284 / 2.
            assertEquals(232 - 284 / 2.0, client.mouse().method_68879(client.method_22683()), 1e-6);
            assertEquals(bubble.isocraft$centeredY() - bubble.isocraft$bubbleY() / 2, client.mouse().method_68883(client.method_22683()), 1e-4);
        } finally {
            client.method_1507(null);
            config.update(before);
        }
    }
}
