package com.dorlezo.isocraft.input;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.config.IsoConfigs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10185;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_744;
import net.minecraft.class_746;

/**
 * Click-to-move: while the key is held in WALK or BUILD cursor mode, the
 * cursor's aim point becomes the target and the player is steered toward it.
 * Arrival or getting stuck cancels it.
 */
@Environment(EnvType.CLIENT)
public final class IsoClickToMove {

    private IsoClickToMove() {}

    private static final double ARRIVE_DISTANCE = 0.6;
    private static final int STUCK_TICKS = 15;

    private static class_243 target;
    private static int stuck;

    public static void cancel() {
        target = null;
        stuck = 0;
    }

    public static class_243 target() {
        return target;
    }

    /** Updates the target and overrides the movement input toward it. */
    public static void steer(class_746 self) {
        if (!IsoConfigs.get().ui().clickToMove()) { cancel(); return; }
        class_310 mc = class_310.method_1551();
        // The target is only reset while the key is held, no screen is open and the cursor is in
        // WALK or BUILD; after release the last target stays in place.
        if (mc.field_1755 == null
                && mc.field_1690.field_1886.method_1434()
                && (IsoContextCursor.mode() == IsoContextCursor.Mode.WALK
                || IsoContextCursor.mode() == IsoContextCursor.Mode.BUILD)) {
            class_243 aim = IsoTargeting.cursorAimPoint(self);
            if (aim != null) {
                target = aim;
                stuck = 0;
            }
        }
        if (target == null) return;

        double dx = target.field_1352 - self.method_23317();
        double dz = target.field_1350 - self.method_23321();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < ARRIVE_DISTANCE) {
            cancel();
            return;
        }
        // barely moving (a jump against a wall counts too): give up after a while
        if (self.method_18798().method_37268() < 0.0004) {
            if (++stuck > STUCK_TICKS) {
                cancel();
                return;
            }
        } else {
            stuck = 0;
        }

        dx /= dist;
        dz /= dist;
        // project world direction onto body-local axes:
        // sideways = cos*dx + sin*dz, forward = -sin*dx + cos*dz
        double yr = Math.toRadians(self.method_36454());
        double sin = Math.sin(yr);
        double cos = Math.cos(yr);
        // Facing yaw 0 (toward +z) gives sin 0 and cos 1, so a target at +z becomes pure forward
        // input.
        float sideways = (float) (cos * dx + sin * dz);
        float forward = (float) (-sin * dx + cos * dz);
        class_744 in = self.field_3913;
        ((IsoInputAccess) in).isocraft$setMovementVector(new class_241(sideways, forward));
        // blocked horizontally while on the ground: jump
        if (self.field_5976 && self.method_24828()) {
            class_10185 pi = in.field_54155;
            // The input record is copied with the jump field set to true and every other flag
            // kept.
            in.field_54155 = new class_10185(pi.comp_3159(), pi.comp_3160(), pi.comp_3161(),
                    pi.comp_3162(), true, pi.comp_3164(), pi.comp_3165());
        }
    }

    /** Draws a pulsing destination bracket while a target is set. */
    public static void render(class_332 ctx, class_310 mc) {
        if (target == null || mc.field_1724 == null) return;
        CameraController c = IsoCamera.controller();
        // The bracket is drawn only once the camera transition is at least halfway.
        if (c == null || c.transition() < 0.5f) return;
        float[] s = IsoContextCursor.projectPoint(mc, c, target);
        if (s == null) return;

        // bracket radius pulses with a sine over time
        double t = System.nanoTime() / 1_000_000_000.0;
        // The radius swings between about 3.5 and 6.5 px, rounded, at 6 rad/s.
        int r = 5 + (int) Math.round(1.5 * Math.sin(t * 6.0));
        int color = (0xB0 << 24) | 0x00F2CE4B;
        int cx = Math.round(s[0]), cy = Math.round(s[1]);
        ctx.method_25294(cx - r, cy - 1, cx - r + 3, cy + 1, color);
        ctx.method_25294(cx + r - 3, cy - 1, cx + r, cy + 1, color);
        ctx.method_25294(cx - 1, cy - class_3532.method_15386(r * 0.6f), cx + 1,
                cy - class_3532.method_15386(r * 0.6f) + 2, color);
        ctx.method_25294(cx - 1, cy + class_3532.method_15386(r * 0.6f) - 2, cx + 1,
                cy + class_3532.method_15386(r * 0.6f), color);
    }
}
