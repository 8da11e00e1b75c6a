package com.dorlezo.isocraft.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.dorlezo.isocraft.config.CameraConfig;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_746;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The iso camera settles on the configured orbit around the player, and the game's camera follows it. */
class CameraJobTest {
    private static class_310 client;

    @BeforeAll
    static void start() {
        client = class_310.start(Path.of(""));
        new Main(client, System.out).play(List.of("fill -8 -1 -8 8 -1 8 stone", "player 0.5 0 0.5 0", "tick 2", "key F8", "tick 80"));
    }

    @Test
    void settledStateOrbitsThePlayerAtTheDefaultYawPitchAndZoom() {
        CameraController controller = IsoCamera.controller();
        class_746 player = client.field_1724;
        CameraState state = controller.computeState(client.field_1773.method_19418(), player, 1f);
        CameraConfig defaults = CameraConfig.defaults();
        assertEquals(defaults.yaw(), state.yaw(), 1e-3);
        assertEquals(defaults.pitch(), state.pitch(), 1e-3);
        // Walking back from the eye along the view direction by the zoom lands on the player's anchor.
        double yaw = Math.toRadians(state.yaw()), pitch = Math.toRadians(state.pitch());
        class_243 forward = new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        class_243 anchor = state.eyePos().method_1019(forward.method_1021(defaults.zoom()));
        assertEquals(player.method_23317(), anchor.field_1352, 0.05);
        assertEquals(player.method_23321(), anchor.field_1350, 0.05);
        assertTrue(Math.abs(anchor.field_1351 - player.method_23318()) < 2.0);
    }

    @Test
    void gameCameraUpdateTakesTheControllersPoseNotThePlayersEyes() {
        class_4184 camera = client.field_1773.method_19418();
        camera.method_19321(client.field_1687, client.field_1724, false, false, 1f);
        CameraState state = IsoCamera.controller().computeState(camera, client.field_1724, 1f);
        assertEquals(state.yaw(), camera.method_19330(), 1e-3);
        assertEquals(state.pitch(), camera.method_19329(), 1e-3);
        assertTrue(camera.method_71156().method_1022(state.eyePos()) < 1e-3);
        assertTrue(camera.method_71156().method_1022(client.field_1724.method_33571()) > 10);
    }
}
