/*
 * Drives one shared client through scripted input lines to check the iso controls. It covers
 * cursor motion, screen-relative WASD and body facing, reaching up and down with Alt,
 * click-to-move, and steering while swimming, gliding and riding. The client and script runner are
 * set up once with a stone floor and F8 pressed, and every test reuses them. Most tests build
 * their own area farther along +x and reset the settings and cursor they touched, since settings
 * and cursor persist between tests.
 */
package com.dorlezo.isocraft.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.dorlezo.isocraft.camera.IsoCamera;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_746;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The free cursor and screen-relative control: cursor, WASD, facing, vertical reach, click-to-move, swimming, gliding, riding. */
class MovementJobTest {
    private static class_310 client;
    private static Main game;

    @BeforeAll
    static void start() throws Exception {
        // Its own run folder, so the settings edited here reach no other test.
        Path run = Path.of("movement");
        // Removing any leftover file makes the run start on default settings.
        Files.deleteIfExists(run.resolve("config/isocraft.json"));
        client = class_310.start(run);
        game = new Main(client, System.out);
        // F8 and 40 ticks happen before any test, so each one begins with the mode switched on and
        // the camera settled.
        play("fill -20 -1 -20 20 -1 20 stone", "player 0.5 0 0.5 0", "tick 2", "key F8", "tick 40");
    }

    private static void play(String... lines) {
        game.play(List.of(lines));
    }

    /** Edits the settings file and reloads it, as a player would. */
    private static void config(String path, String value) {
        // The reload runs right after the edit, so the new value holds before the next script
        // line.
        play("config isocraft.json " + path + " " + value, "type /isocraft reload");
    }

    /** Puts the cursor at GUI (x, y): 2 window pixels a GUI pixel, sensitivity 1. */
    private static void cursorAt(int x, int y) {
        // A large negative move first clamps the cursor to the top-left corner, so the second move
        // lands at an absolute spot. For example, GUI (320, 180) becomes a window move of (640,
        // 360).
        play("mouse -3000 -3000", "mouse " + 2 * x + " " + 2 * y);
    }

    private static class_746 player() {
        return client.field_1724;
    }

    /** Cosine between the horizontal move from `from` and the world direction at yaw (0 = +z, 90 = -x). */
    private static double along(class_243 from, class_243 to, double yaw) {
        // Yaw 0 points to +z and 90 to -x, so the unit direction is (-sin w, cos w), and the dot
        // product over the move's length is the cosine. At yaw 90 a move of (-2, 0) gives (1 * 2)
        // / 2 = 1; a zero move gives NaN, which fails any comparison.
        double dx = to.field_1352 - from.field_1352, dz = to.field_1350 - from.field_1350, w = Math.toRadians(yaw);
        return (-Math.sin(w) * dx + Math.cos(w) * dz) / Math.hypot(dx, dz);
    }

    private static double yawGap(double a, double b) {
        // IEEEremainder folds the difference into [-180, 180], so 350 and 10 give a gap of 20, not
        // 340.
        return Math.abs(Math.IEEEremainder(a - b, 360));
    }

    @Test
    void mouseMovesTheCursorScaledAndClampedToTheWindowWithoutTurningThePlayer() {
        config("camera.movementFacing", "true");
        play("player 0.5 0 0.5 0", "tick 2");
        cursorAt(320, 180);
        IsoCursor cursor = IsoCamera.controller().cursor();
        float pitch = player().method_36455();
        // From the centre, a move of (100, -50) window pixels at sensitivity 1 moves the cursor by
        // half in GUI units: 320 + 50 = 370 and 180 - 25 = 155. The body's facing must not change.
        play("mouse 100 -50", "tick 1");
        assertEquals(370, cursor.x(), 1e-9);
        assertEquals(155, cursor.y(), 1e-9);
        assertEquals(0f, player().method_36454());
        assertEquals(pitch, player().method_36455());
        config("camera.cursorSensitivity", "2.0");
        // At sensitivity 2 the same 100 pixels give 100 GUI units, taking x from 370 to 470.
        play("mouse 100 0", "tick 1");
        assertEquals(470, cursor.x(), 1e-9);
        // A move of 600 would carry x past 640 and y past 360, so both clamp to the window's GUI
        // size.
        play("mouse 600 600", "tick 1");
        assertEquals(640, cursor.x(), 1e-9);
        assertEquals(360, cursor.y(), 1e-9);
        config("camera.cursorSensitivity", "1.0");
        cursorAt(320, 180);
        assertEquals(0f, player().method_36454());
    }

    @Test
    void wasdWalksRelativeToTheScreenAtTwoCameraYawsAndTheBodyFacesTheWalkOrTheCursor() {
        // With movementFacing off, the body turns toward the cursor's aim point rather than the
        // way it walks.
        config("camera.movementFacing", "false");
        cursorAt(600, 180);
        play("player 0.5 0 0.5 0", "tick 10");
        // Cursor facing: the player turns to the cursor's aim point, far right on the screen (camera yaw 45).
        class_243 aim = IsoTargeting.cursorAimPoint(player());
        // This uses the same convention as along: atan2(-dx, dz), measured from the player's cell
        // centre (0.5, 0.5).
        double aimYaw = Math.toDegrees(Math.atan2(-(aim.field_1352 - 0.5), aim.field_1350 - 0.5));
        // The cursor sits far right at camera yaw 45, so the aim should fall between 100 and 170
        // degrees, around 45 + 90.
        assertTrue(aimYaw > 100 && aimYaw < 170, "aim yaw " + aimYaw);
        assertTrue(yawGap(aimYaw, player().method_36454()) < 2, "yaw " + player().method_36454());
        cursorAt(320, 180);
        config("camera.movementFacing", "true");
        // Two camera yaws show that W follows the camera yaw and D follows it plus 90, so movement
        // tracks the screen, not fixed world axes.
        for (double yaw : new double[] {45, 135}) {
            config("camera.yaw", String.valueOf(yaw));
            play("player 0.5 0 0.5 0", "tick 40");
            class_243 start = player().method_73189();
            // Two ticks after each release let the motion settle before the position is read.
            play("hold W", "tick 8", "release W", "tick 2");
            class_243 up = player().method_73189();
            play("hold D", "tick 8", "release D", "tick 2");
            assertTrue(along(start, up, yaw) > 0.99, "W at camera yaw " + yaw);
            assertTrue(along(up, player().method_73189(), yaw + 90) > 0.99, "D at camera yaw " + yaw);
            // Movement facing: the body turned the way it walked last.
            assertTrue(yawGap(yaw + 90, player().method_36454()) < 10, "yaw " + player().method_36454());
        }
        // These lines restore the camera yaw and cursor facing, and 40 ticks let the camera turn
        // back.
        config("camera.yaw", "45");
        config("camera.movementFacing", "false");
        play("tick 40");
    }

    @Test
    void leftAltReachesUpAndAltShiftReachesDownWithoutSneaking() {
        // A planks ceiling at y 2 over the stone floor at y -1 gives a block to hit in each
        // vertical direction.
        play("fill 40 -1 -10 60 -1 10 stone", "fill 40 2 -10 60 2 10 planks", "player 50.5 0 0.5 0", "tick 20");
        play("hold LEFT_ALT", "tick 2");
        assertSame(VerticalInteractionMode.UP, IsoTargeting.verticalInteractionMode());
        // Alt alone reaches up to the ceiling at y 2, and adding Shift switches to down, which
        // hits the floor at y -1.
        assertEquals(2, ((class_3965) client.field_1765).method_17777().method_10264());
        play("hold LEFT_SHIFT", "tick 2");
        assertSame(VerticalInteractionMode.DOWN, IsoTargeting.verticalInteractionMode());
        assertEquals(-1, ((class_3965) client.field_1765).method_17777().method_10264());
        assertTrue(!player().field_3913.field_54155.comp_3164(), "reaching down does not sneak");
        // Once Alt is released, Shift alone goes back to its ordinary role.
        play("release LEFT_ALT", "tick 1");
        assertTrue(player().field_3913.field_54155.comp_3164(), "Shift alone sneaks");
        play("release LEFT_SHIFT", "tick 1");
    }

    @Test
    void holdingAttackWalksToTheCursorOverAStepAndGivesUpAtAWall() {
        // The step row starts at z 8 on y 0, so a target on top of it has y 1 and z past 8.8.
        config("ui.clickToMove", "true");
        // Open ground with a one-block step 7 blocks up the screen.
        play("fill 80 -1 -20 120 -1 20 stone", "fill 80 0 8 120 0 20 stone", "player 100.5 0 0.5 0", "tick 20");
        cursorAt(290, 80);
        // A one-tick press is enough to set the target, and the walk carries on after release.
        play("tick 20", "hold left", "tick 1", "release left", "tick 1");
        class_243 target = IsoClickToMove.target();
        assertNotNull(target);
        assertTrue(target.field_1350 > 8.8 && target.field_1351 == 1.0, "target " + target);
        assertTrue(client.lastFrame().draws().stream().anyMatch(d -> d.color() == 0xB0F2CE4B), "walk marker");
        play("tick 60");
        // After 60 ticks the target clears on arrival, with the player on the step at y 1 and
        // within 0.7 blocks of it horizontally.
        assertNull(IsoClickToMove.target());
        assertEquals(1.0, player().method_23318(), 1e-6);
        assertTrue(Math.hypot(player().method_23317() - target.field_1352, player().method_23321() - target.field_1350) < 0.7);

        // A pen of walls two blocks high: hopping against them gets nowhere, and the walk is given up.
        play("fill 98 0 -2 103 1 4 stone", "fill 99 0 -1 102 1 3 air", "player 100.5 0 0.5 0", "tick 20", "hold left", "tick 1", "release left", "tick 1");
        target = IsoClickToMove.target();
        assertTrue(target.field_1350 > 5, "target " + target);
        play("tick 80");
        // Within 80 ticks the walk is given up, and the player is still inside the pen with z
        // below 4.
        assertNull(IsoClickToMove.target());
        assertTrue(player().method_23321() < 4);
        config("ui.clickToMove", "false");
        cursorAt(320, 180);
    }

    @Test
    void swimmingGlidingAndRidingSteerRelativeToTheScreen() {
        // Swimming: W swims up the screen (camera yaw 45), Space rises.
        play("fill 140 -10 -10 160 -10 10 stone", "fill 140 -9 -10 160 0 10 water", "player 150.5 -5 0.5 0", "tick 5");
        class_243 start = player().method_73189();
        play("hold W", "tick 15", "release W");
        // The tolerance of 0.95 is looser than the 0.99 used for walking.
        assertTrue(along(start, player().method_73189(), 45) > 0.95);
        double depth = player().method_23318();
        play("hold SPACE", "tick 8", "release SPACE");
        // Space must lift the player more than half a block in 8 ticks.
        assertTrue(player().method_23318() > depth + 0.5);

        // Gliding: the glide turns toward the cursor heading, far right on the screen.
        play("player 200.5 60 0.5 0", "tick 5", "glide");
        cursorAt(600, 180);
        play("tick 40");
        assertTrue(player().method_6128());
        // The right of the screen at camera yaw 45 is heading 45 + 90 = 135.
        assertTrue(yawGap(135, player().method_36454()) < 15, "yaw " + player().method_36454());
        cursorAt(320, 180);

        // Riding: a horse up the screen is mounted with use; D rides it to the screen's right.
        play("fill 240 -1 -20 280 -1 20 stone", "player 260.5 0 0.5 0", "spawn horse 258.5 0 2.5", "tick 5");
        cursorAt(320, 155);
        play("tick 10", "click right", "tick 2");
        assertNotNull(player().method_5854());
        start = player().method_5854().method_73189();
        play("hold D", "tick 30", "release D", "tick 2");
        // D on the horse must move it along camera yaw 45 + 90 = 135.
        assertTrue(along(start, player().method_5854().method_73189(), 135) > 0.95);
        // A tap of Shift gets the player off the horse before the cursor is re-centred for later
        // tests.
        play("hold LEFT_SHIFT", "tick 1", "release LEFT_SHIFT", "tick 1");
        cursorAt(320, 180);
    }
}
