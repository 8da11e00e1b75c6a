/*
 * Runs one shared client through the iso camera as a scripted player would, each test continuing
 * from the state the one before it left, which is why the tests carry an explicit order. The setup
 * lays a stone floor, places the player, presses F8 and waits 80 ticks, so the first test already
 * sees a settled orbit. The helpers read the live camera on each call and queue key commands
 * through the same play script, so pitch, zoom and yaw build up from test to test. Tests that add
 * water undo it with air fills, so later poses are not pushed out of fluid.
 */
package com.dorlezo.isocraft.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import com.dorlezo.isocraft.config.CameraConfig;
import com.dorlezo.isocraft.util.Easing;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3610;
import net.minecraft.class_4184;
import net.minecraft.class_5498;
import net.minecraft.class_5636;
import net.minecraft.class_746;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The iso camera as a player drives it, on one client: the settled orbit, fluid safety, pitch,
 * zoom, rotation, lens effects, toggling and reload, in that order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CameraJobTest {
    private static class_310 client;
    private static Main game;

    @BeforeAll
    static void start() {
        client = class_310.start(Path.of(""));
        game = new Main(client, System.out);
        // The 80 ticks after F8 give the camera motion time to reach its target before any
        // assertion reads yaw, pitch or zoom.
        game.play(List.of("fill -8 -1 -8 8 -1 8 stone", "player 0.5 0 0.5 0", "tick 2", "key F8", "tick 80"));
    }

    /**
     * Fetched again on each call, so a test always reads the camera's current pose rather than a
     * copy taken earlier.
     */
    private static class_4184 camera() {
        return client.field_1773.method_19418();
    }

    /** The lens's distance from the orbit's anchor above the player (the cursor sits centred, so no pan). */
    private static double zoom() {
        // Uses the default anchor height, so the measured distance only equals the zoom while the
        // live config keeps that default; the reload test changes only yaw and the far-plane
        // margin.
        return camera().method_71156().method_1022(client.field_1724.method_73189().method_1031(0, CameraConfig.defaults().anchorHeight(), 0));
    }

    /**
     * All presses go into one play call with no ticks between them, so they stack into a single
     * target before the motion runs; press("page_up", 4) queues four key lines.
     */
    private static void press(String key, int times) {
        game.play(Collections.nCopies(times, "key " + key));
    }

    @Test
    @Order(1)
    void settledStateOrbitsThePlayerAtTheDefaultYawPitchAndZoom() {
        CameraController controller = IsoCamera.controller();
        class_746 player = client.field_1724;
        CameraState state = controller.computeState(client.field_1773.method_19418(), player, 1f);
        CameraConfig defaults = CameraConfig.defaults();
        assertEquals(defaults.yaw(), state.yaw(), 1e-3);
        assertEquals(defaults.pitch(), state.pitch(), 1e-3);
        // Walking back from the eye along the view direction by the zoom lands on the player's anchor.
        double yaw = Math.toRadians(state.yaw()), pitch = Math.toRadians(state.pitch());
        // The exact negation of the offset that CameraTransitionPath.cameraPoint adds to the
        // focus, so eye plus forward times zoom returns the focus point.
        class_243 forward = new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        class_243 anchor = state.eyePos().method_1019(forward.method_1021(defaults.zoom()));
        assertEquals(player.method_23317(), anchor.field_1352, 0.05);
        assertEquals(player.method_23321(), anchor.field_1350, 0.05);
        // Only a loose vertical bound, because the anchor sits the configured anchor height above
        // the player's feet rather than at them.
        assertTrue(Math.abs(anchor.field_1351 - player.method_23318()) < 2.0);
    }

    @Test
    @Order(2)
    void gameCameraUpdateTakesTheControllersPoseNotThePlayersEyes() {
        class_4184 camera = client.field_1773.method_19418();
        // Calls the camera update directly with the player as the focused entity, so the
        // assertions show the controller's pose replacing the one the update would otherwise take
        // from the player.
        camera.method_19321(client.field_1687, client.field_1724, false, false, 1f);
        CameraState state = IsoCamera.controller().computeState(camera, client.field_1724, 1f);
        assertEquals(state.yaw(), camera.method_19330(), 1e-3);
        assertEquals(state.pitch(), camera.method_19329(), 1e-3);
        assertTrue(camera.method_71156().method_1022(state.eyePos()) < 1e-3);
        // More than 10 blocks from the player's eyes confirms the lens is the detached orbit and
        // not the first-person eye.
        assertTrue(camera.method_71156().method_1022(client.field_1724.method_33571()) > 10);
    }

    @Test
    @Order(3)
    void waterAppearingWhereTheCameraHeadsMakesItPickAPoseOutOfTheWater() {
        // Four Page Ups head for pitch 50, whose eye (about 21, 35.5, -20) the water fills once the motion runs.
        press("page_up", 4);
        // Two ticks let the motion toward pitch 50 start before the water appears; the 70 ticks
        // let it finish.
        game.play(List.of("tick 2", "fill 18 32 -23 24 38 -17 water", "tick 70"));
        // The fluid state at the camera's block must be empty, so the chosen pose lies outside the
        // water.
        assertTrue(client.field_1687.method_8316(camera().method_19328()).method_15769());
        assertNotEquals(50.0, camera().method_19329(), 0.1);
        game.play(List.of("fill 18 32 -23 24 38 -17 air"));
    }

    @Test
    @Order(4)
    void pitchKeysStepFiveDegreesWithinBounds() {
        // Ten steps of 5 from wherever pitch stands overshoot and clamp at 75; thirteen down from
        // 75 would reach 10, which clamps to 15; one more up gives 20.
        press("page_up", 10);
        game.play(List.of("tick 50"));
        assertEquals(75.0, camera().method_19329(), 1e-3);
        press("page_down", 13);
        game.play(List.of("tick 70"));
        assertEquals(15.0, camera().method_19329(), 1e-3);
        press("page_up", 1);
        game.play(List.of("tick 30"));
        assertEquals(20.0, camera().method_19329(), 1e-3);
    }

    @Test
    @Order(5)
    void zoomKeysAndWheelStepWithinBoundsAndAnOpenScreenKeepsTheWheel() {
        // The start value is taken here rather than assumed: equal zooms in by 6, two minus steps
        // add 12, and one wheel notch takes 6 off again, landing back on start.
        double start = zoom();
        game.play(List.of("key equal", "tick 10"));
        assertEquals(start - 6, zoom(), 0.05);
        game.play(List.of("key minus", "key minus", "scroll 1", "tick 10"));
        assertEquals(start, zoom(), 0.05);
        // Thirty notches outward overshoot and clamp at 120; forty inward clamp at 12.
        game.play(List.of("scroll -30", "tick 10"));
        assertEquals(120, zoom(), 0.05);
        game.play(List.of("scroll 40", "tick 10"));
        assertEquals(12, zoom(), 0.05);
        // E opens a screen; while it is open the three outward notches must leave the zoom at 12.
        game.play(List.of("key e", "tick 1", "scroll -3", "tick 10"));
        assertTrue(client.field_1755 != null);
        assertEquals(12, zoom(), 0.05);
        // Escape closes the screen so the later tests run with none open.
        game.play(List.of("key escape", "tick 1"));
    }

    @Test
    @Order(6)
    void heldRotateKeysOrbitAndOppositeKeysCancel() {
        double start = camera().method_19330();
        game.play(List.of("hold period", "tick 10"));
        double held = camera().method_19330();
        // 90 degrees a second for ten 50 ms frames.
        double turned = Easing.wrapDegrees(held - start);
        assertTrue(turned > 30 && turned < 90, "turned " + turned);
        game.play(List.of("hold comma", "tick 10"));
        // With both keys held the turns cancel, so yaw stays where it was to within 1e-3.
        assertEquals(held, camera().method_19330(), 1e-3);
        game.play(List.of("release period", "tick 10"));
        assertTrue(Easing.wrapDegrees(camera().method_19330() - held) < -30);
        // Releasing comma here leaves no key held for the tests that follow.
        game.play(List.of("release comma", "tick 1"));
    }

    @Test
    @Order(7)
    void theDetachedLensDrawsTheBodyHidesTheHandAndDropsTintBobTiltAndFov() {
        // Even with the player's perspective set to first person, the far lens draws the body and not the hand.
        client.field_1690.method_31043(class_5498.field_26664);
        game.play(List.of("tick 1"));
        assertTrue(camera().method_19333());
        assertFalse(client.field_1773.handRendered());
        // Puts back the perspective the controller keeps while enabled, as the toggling test
        // asserts.
        client.field_1690.method_31043(class_5498.field_26665);

        // A 3 by 3 by 3 water box centred on the lens block guarantees the lens sits in water for
        // the next check.
        class_2338 lens = camera().method_19328();
        String box = (lens.method_10263() - 1) + " " + (lens.method_10264() - 1) + " " + (lens.method_10260() - 1) + " "
                + (lens.method_10263() + 1) + " " + (lens.method_10264() + 1) + " " + (lens.method_10260() + 1);
        game.play(List.of("fill " + box + " water", "tick 1"));
        assertEquals(class_3610.WATER, client.field_1687.method_8316(camera().method_19328()));
        // Even in water the camera reports field_27888, the value the test expects once fluid tint
        // is dropped.
        assertEquals(class_5636.field_27888, camera().method_19334());
        game.play(List.of("fill " + box + " air"));

        // Three ticks of walking, then three after being hurt, each must leave the view unshaken;
        // then the field of view must equal the configured value.
        game.play(List.of("hold w", "tick 3", "release w"));
        assertFalse(client.field_1773.viewShaken());
        game.play(List.of("hurt player 2", "tick 3"));
        assertFalse(client.field_1773.viewShaken());
        assertEquals(CameraConfig.defaults().fov(), client.field_1773.method_3196(camera(), 1f, true), 1e-3);
    }

    @Test
    @Order(8)
    void togglingOffRestoresThePlayersPerspectiveEvenAfterAQuickReToggle() {
        // Forty ticks let the switch off finish, after which the camera sits on the player's eyes
        // to within 1e-6.
        game.play(List.of("key F8", "tick 40"));
        assertFalse(IsoCamera.controller().isEnabled());
        assertEquals(class_5498.field_26664, client.field_1690.method_31044());
        assertTrue(camera().method_71156().method_1022(client.field_1724.method_33571()) < 1e-6);

        game.play(List.of("key F8", "tick 20"));
        assertEquals(class_5498.field_26665, client.field_1690.method_31044());
        // Off and on again before the crossfade has faded out, then off: the first person saved at the start comes back.
        game.play(List.of("key F8", "tick 2", "key F8", "tick 2", "key F8", "tick 40"));
        assertEquals(class_5498.field_26664, client.field_1690.method_31044());

        // The chat command reaches the same toggle as F8; 70 ticks let the orbit settle again.
        game.play(List.of("type /isocraft toggle", "tick 70"));
        assertTrue(IsoCamera.controller().isEnabled());
        assertEquals(class_5498.field_26665, client.field_1690.method_31044());
        assertTrue(camera().method_71156().method_1022(client.field_1724.method_33571()) > 10);
    }

    @Test
    @Order(9)
    void reloadResetsTheCameraToTheReReadConfig() throws Exception {
        // The config file is edited, reloaded, then written back straight away, since the reload
        // has already read the edited values.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("isocraft.json");
        String saved = Files.readString(file);
        Files.writeString(file, saved.replaceFirst("\"yaw\": [0-9.]+", "\"yaw\": 135.0")
                .replaceFirst("\"farPlaneMargin\": [0-9.]+", "\"farPlaneMargin\": 1000.0"));
        game.play(List.of("type /isocraft reload", "tick 70"));
        Files.writeString(file, saved);
        assertEquals(135.0, camera().method_19330(), 1e-3);
        assertEquals(30.0, camera().method_19329(), 1e-3);
        assertEquals(45.0, zoom(), 0.05);
        // The far plane reaches past the game's own to the zoom plus the margin.
        assertEquals(1045.0, client.field_1773.method_32796(), 0.01);
    }
}
