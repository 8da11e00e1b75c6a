/*
 * Turns a hurt event into a short-lived on-screen hint pointing toward the nearest qualifying
 * hostile. onPlayerHurt searches entities in a box around the player and keeps the closest one
 * that passes the class_1569 and method_5805 filter and is on the floor IsoOcclusion shows. It
 * records that entity's eye position and the current time in two static fields. render reads those
 * fields each frame and draws a row of dots along the bearing until the ping expires. render draws
 * nothing until onPlayerHurt has stored a position.
 */
package com.dorlezo.isocraft.render;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.input.IsoContextCursor;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;
import com.dorlezo.isocraft.util.Easing;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1569;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Off-screen threat ping: when the player is hurt and the nearest hostile on
 * the shown floor is not visible on screen, a red directional hint shows
 * which way it is.
 */
@Environment(EnvType.CLIENT)
public final class IsoThreatPing {
    /**
     * The search box is inflated by this range, but best starts at its square, so entities in the
     * box corners beyond 14 blocks (for example at 14,0,14, distance squared 392 > 196) are
     * dropped.
     */
    private static final double SEEK_RANGE = 14.0;
    private static final double PING_SECONDS = 1.2;

    /**
     * Null means no ping is active; render resets it to null once the ping is older than
     * PING_SECONDS.
     */
    private static net.minecraft.class_243 threatPos;
    private static long pingNanos;

    private IsoThreatPing() {
    }

    /** Called when the local player is hurt. */
    public static void onPlayerHurt(class_310 mc) {
        CameraController controller = IsoCamera.controller();
        if (controller == null || controller.transition() < 0.5F) {
            return;
        }
        if (mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }
        class_1297 nearest = null;
        double best = SEEK_RANGE * SEEK_RANGE;
        for (class_1297 e : mc.field_1687.method_8333(mc.field_1724,
                mc.field_1724.method_5829().method_1014(SEEK_RANGE),
                entity -> entity instanceof class_1569 && entity.method_5805())) {
            if (!IsoOcclusion.entityOnShownFloor(e)) {
                continue;
            }
            double distSq = e.method_5858(mc.field_1724);
            if (distSq < best) {
                best = distSq;
                nearest = e;
            }
        }
        if (nearest == null) {
            return;
        }
        if (IsoOcclusion.entityVisible(nearest)) {
            // projectPoint may return null; a null or off-screen projection falls through to set
            // the ping. An entity that is not visible is pinged even when it is on screen.
            float[] screen = IsoContextCursor.projectPoint(mc, controller, nearest.method_33571());
            // A visible threat already on screen needs no ping.
            if (screen != null && screen[0] >= 0.0F && screen[1] >= 0.0F
                    && screen[0] <= mc.method_22683().method_4486()
                    && screen[1] <= mc.method_22683().method_4502()) {
                return;
            }
        }
        // A new hurt overwrites any earlier ping and restarts its timer.
        threatPos = nearest.method_33571();
        pingNanos = System.nanoTime();
    }

    public static void render(net.minecraft.class_332 ctx, class_310 mc) {
        if (threatPos == null || mc.field_1724 == null) {
            return;
        }
        double age = (System.nanoTime() - pingNanos) / 1_000_000_000.0;
        if (age > PING_SECONDS) {
            // Clearing the expired ping lets later frames leave at the first check without doing
            // any maths.
            threatPos = null;
            return;
        }
        CameraController c = IsoCamera.controller();
        // While the transition is below 0.5 the ping is hidden but keeps ageing, so it can expire
        // unseen.
        if (c == null || c.transition() < 0.5F) {
            return;
        }

        double dx = threatPos.field_1352 - mc.field_1724.method_23317();
        double dz = threatPos.field_1350 - mc.field_1724.method_23321();
        // A threat within 0.1 block horizontally has no meaningful bearing.
        if (dx * dx + dz * dz < 0.01) {
            return;
        }
        // Bearing to the threat relative to the camera yaw; straight ahead
        // points up on screen.
        double dirYaw = Math.toDegrees(Math.atan2(-dx, dz));
        // A threat straight along +z gives dirYaw 0. With camera yaw 0, rel is 0, so sx = 0 and sy
        // = -1 and the dots sit above the centre.
        double rel = Math.toRadians(Easing.wrapDegrees(dirYaw - c.currentYaw()));
        float sx = (float) Math.sin(rel);
        float sy = (float) -Math.cos(rel);

        int sw = ctx.method_51421();
        int sh = ctx.method_51443();
        float radius = Math.min(sw, sh) * 0.36F;
        // Alpha is full until the last 0.4 s, then ramps down linearly. At age 1.0, fade is 0.2 /
        // 0.4 = 0.5, and with flicker at 1 the alpha is round(127.5) = 128.
        float fade = (float) Math.min(1.0, (PING_SECONDS - age) / 0.4);
        float flicker = 0.65F + 0.35F * (float) Math.abs(Math.sin(age * 18.0));
        int a = Math.round(class_3532.method_15363(fade * flicker, 0F, 1F) * 255F);
        int color = (a << 24) | 0xFF4040;
        // Five red dots along the bearing from the ring radius outward; the inner three are larger
        for (int i = 0; i < 5; i++) {
            // Dots start at 36% of the smaller screen side and step 5 px outward.
            float t = radius + i * 5F;
            int px = Math.round(sw / 2F + sx * t);
            int py = Math.round(sh / 2F + sy * t);
            int half = i < 3 ? 3 : 2;
            ctx.method_25294(px - half, py - half, px + half, py + half, color);
        }
    }
}
