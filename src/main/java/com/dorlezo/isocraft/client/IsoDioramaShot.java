package com.dorlezo.isocraft.client;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_318;

/**
 * Diorama screenshot: hides the HUD, waits for a clean frame, saves a screenshot and then
 * restores the HUD. The save message is posted to chat once the screenshot is written.
 */
@Environment(EnvType.CLIENT)
public final class IsoDioramaShot {

    /** How long to wait after hiding the HUD before grabbing the frame, so a fresh render is on
     *  the backbuffer. */
    private static final double SETTLE_SECONDS = 0.25;
    /** Delay after the capture before the HUD is restored. */
    private static final double RESTORE_AFTER = 0.15;

    @Environment(EnvType.CLIENT)
    private enum Phase { IDLE, SETTLE, RESTORE }

    private static Phase phase = Phase.IDLE;
    private static long phaseNanos;
    private static boolean savedHudHidden;

    private IsoDioramaShot() {}

    /** Starts a capture if none is running, the iso camera is active and a world is loaded. */
    public static void trigger(class_310 mc) {
        CameraController c = IsoCamera.controller();
        // Requires the iso camera at least half blended in and a loaded world; a capture already
        // running blocks a new one.
        if (phase != Phase.IDLE || c == null || c.transition() < 0.5f || mc.field_1687 == null) return;

        // Stash the HUD state and hide it; the capture waits so the next world frame is drawn
        // without the HUD.
        savedHudHidden = mc.field_1690.field_1842;
        mc.field_1690.field_1842 = true;
        phase = Phase.SETTLE;
        phaseNanos = System.nanoTime();
    }

    /** Drive the settle → capture → restore state machine. Call from the client tick. */
    public static void tick(class_310 mc) {
        if (phase == Phase.IDLE) return;
        double age = (System.nanoTime() - phaseNanos) / 1_000_000_000.0;
        if (phase == Phase.SETTLE && age >= SETTLE_SECONDS) {
            // The chat message callback is marshalled onto the client thread because the
            // screenshot may finish off it.
            class_318.method_1659(mc.field_1697, mc.method_1522(),
                    text -> mc.execute(() -> mc.field_1705.method_1743().method_1812(text)));
            phase = Phase.RESTORE;
            // The restore timer starts after the capture call, keeping the HUD hidden for a
            // further 0.15 s.
            phaseNanos = System.nanoTime();
        } else if (phase == Phase.RESTORE && age >= RESTORE_AFTER) {
            // Restoring the stashed flag instead of forcing false preserves any prior hidden
            // state.
            mc.field_1690.field_1842 = savedHudHidden;
            phase = Phase.IDLE;
        }
    }
}
