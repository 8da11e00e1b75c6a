package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.input.IsoClickToMove;
import com.dorlezo.isocraft.input.IsoInputAccess;
import com.dorlezo.isocraft.input.IsoTargeting;
import com.dorlezo.isocraft.input.PlayerFacingPolicy;
import com.dorlezo.isocraft.util.Easing;
import com.dorlezo.isocraft.util.IsoMath;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10185;
import net.minecraft.class_10255;
import net.minecraft.class_1496;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_744;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Client-side iso control after the input tick: sneak suppression, screen-relative movement
// vectors, body facing, mounted steering and flight/swim shaping from the local input snapshot.
@Environment(EnvType.CLIENT)
@Mixin(class_746.class)
public abstract class ClientPlayerEntityMixin {

    /**
     * Runs right after the input tick (class_744.method_3129) has filled the key snapshot, so
     * every rewrite below replaces this tick's keys before movement reads them.
     */
    @Inject(method = "method_6007",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_744;method_3129()V", shift = At.Shift.AFTER))
    private void isocraft$isoControl(CallbackInfo ci) {
        CameraController c = IsoCamera.controller();
        // With no controller or inactive iso input the vanilla keys and facing pass through
        // untouched.
        if (c == null || !c.inputActive()) return;
        class_746 self = (class_746) (Object) this;

        // Drop the sneak input while the vertical interaction mode consumes it.
        if (IsoTargeting.verticalInteractionMode().consumesSneakInput()) {
            class_10185 pi = self.field_3913.field_54155;
            // The snapshot is immutable, so a copy is built with only the sixth field forced to
            // false; the other six fields keep their order.
            self.field_3913.field_54155 = new class_10185(pi.comp_3159(), pi.comp_3160(), pi.comp_3161(),
                    pi.comp_3162(), pi.comp_3163(), false, pi.comp_3165());
        }

        // Riding returns before flight, swim and facing shaping, so none of them ever touches a
        // mounted player.
        if (self.method_5765()) { // mounted: steer and drive the vehicle, skip all on-foot shaping
            isocraft$rideControl(self, c);
            return;
        }

        if (self.method_6128()) { // elytra flight
            isocraft$flightControl(self, c);
            return;
        } else {
            // Leaving elytra flight clears the flight smoothing, so the next glide starts fresh.
            c.resetFlight();
        }

        // Swim shaping only changes vertical velocity, so on-foot facing and the movement vector
        // still run after it.
        if (self.method_5799() && !self.method_24828()) { // swim steering
            isocraft$swimControl(self);
        }

        class_744 in = self.field_3913;
        class_10185 pi = in.field_54155;
        // Opposite keys cancel: forward and back together give 0, so the range is -1..1 on each
        // axis.
        int forward = (pi.comp_3159() ? 1 : 0) - (pi.comp_3160() ? 1 : 0);
        int right = (pi.comp_3162() ? 1 : 0) - (pi.comp_3161() ? 1 : 0);

        // The direction is null exactly when no key is held; later steps rely on that before
        // reading dir.
        double[] dir = (forward == 0 && right == 0) ? null : IsoMath.screenRelativeDir(c.currentYaw(), forward, right);

        // The body faces where it walks, unless the facing policy hands it to the cursor aim.
        double usedYaw = self.method_36454();
        class_310 mc = class_310.method_1551();
        boolean cursorFacing = PlayerFacingPolicy.cursorFacing(
                c.movementFacingOn(),
                mc.field_1690.field_1886.method_1434(), mc.field_1690.field_1904.method_1434(),
                self.method_6115(), IsoTargeting.verticalInteractionMode().active());
        class_243 aim = cursorFacing ? IsoTargeting.cursorAimPoint(self) : null;
        if (cursorFacing && aim != null) {
            class_243 eye = self.method_33571();
            double dx = aim.field_1352 - eye.field_1352;
            double dy = aim.field_1351 - eye.field_1351;
            double dz = aim.field_1350 - eye.field_1350;
            double horiz = Math.sqrt(dx * dx + dz * dz);
            // Degenerate (near zero-length) aims keep the current heading.
            if (horiz * horiz + dy * dy > 1.0e-8) {
                // Straight above or below, atan2 of a near-zero horizontal vector is unstable, so
                // the yaw stays put and only the pitch follows the aim.
                double targetYaw = horiz > 0.0001 ? Math.toDegrees(Math.atan2(-dx, dz)) : self.method_36454();
                double targetPitch = -Math.toDegrees(Math.atan2(dy, horiz));
                float[] facing = c.smoothFacing(targetYaw, targetPitch);
                self.method_36456(facing[0]);
                self.method_5636(facing[0]);
                self.method_5847(facing[0]);
                self.method_36457(facing[1]);
                usedYaw = facing[0];
            }
        } else if (!cursorFacing && dir != null) {
            // atan2(-x, z) matches this yaw convention: dir (0, 1) gives 0 degrees and dir (1, 0)
            // gives -90 degrees.
            double targetYaw = Math.toDegrees(Math.atan2(-dir[0], dir[1]));
            float[] facing = c.smoothFacing(targetYaw, 0.0);
            self.method_36456(facing[0]);
            self.method_5636(facing[0]);
            self.method_5847(facing[0]);
            self.method_36457(facing[1]);
            usedYaw = facing[0];
        }

        // With no keys held, click-to-move steering keeps control and the vector is left as
        // vanilla set it.
        if (forward == 0 && right == 0) {
            IsoClickToMove.steer(self);
            return;
        }
        IsoClickToMove.cancel(); // manual input takes precedence over click-to-move

        // The screen direction is rotated into the body frame at the yaw actually applied this
        // tick. At yaw 0, dir (1, 0) gives sideways 1 and forward 0. At yaw 90 the same dir gives
        // forward -1.
        double rad = Math.toRadians(usedYaw);
        double sin = Math.sin(rad), cos = Math.cos(rad);
        double sideways = cos * dir[0] + sin * dir[1];
        double localForward = -sin * dir[0] + cos * dir[1];
        ((IsoInputAccess) in).isocraft$setMovementVector(new class_241((float) sideways, (float) localForward));
    }

    // Mounted steering: for boats the input is rewritten to paddle states that turn toward the
    // screen-relative heading; horses are turned toward that heading and driven straight forward.
    @Unique
    private void isocraft$rideControl(class_746 self, CameraController c) {
        class_744 in = self.field_3913;
        class_10185 pi = in.field_54155;
        int forward = (pi.comp_3159() ? 1 : 0) - (pi.comp_3160() ? 1 : 0);
        int right = (pi.comp_3162() ? 1 : 0) - (pi.comp_3161() ? 1 : 0);
        // With no keys held the vehicle input stays as vanilla read it.
        if (forward == 0 && right == 0) return;

        double[] dir = IsoMath.screenRelativeDir(c.currentYaw(), forward, right);
        double desiredYaw = Math.toDegrees(Math.atan2(-dir[0], dir[1]));

        if (self.method_5854() instanceof class_10255 boat) {
            double diff = Easing.wrapDegrees(desiredYaw - boat.method_36454());
            // A 6 degree dead band on each side keeps the boat from paddling back and forth around
            // the heading.
            boolean paddleLeft = diff < -6.0;
            boolean paddleRight = diff > 6.0;
            boolean ahead = Math.abs(diff) < 100.0; // beyond this, coast while the vehicle turns
            // Paddle states are rebuilt in the snapshot field order: forward, back, left, right,
            // then the original jump, sneak and sprint-slot fields.
            in.field_54155 = new class_10185(ahead, false, paddleLeft, paddleRight,
                    pi.comp_3163(), pi.comp_3164(), pi.comp_3165());
        } else if (self.method_5854() instanceof class_1496) {
            // Point the rider toward the heading and drive forward.
            float[] facing = c.smoothFacing(desiredYaw, 0.0);
            self.method_36456(facing[0]);
            self.method_5636(facing[0]);
            self.method_5847(facing[0]);
            // The horse always gets a pure forward key and a (0, 1) vector; turning comes only
            // from the rider yaw.
            in.field_54155 = new class_10185(true, false, false, false,
                    pi.comp_3163(), pi.comp_3164(), pi.comp_3165());
            ((IsoInputAccess) in).isocraft$setMovementVector(new class_241(0.0F, 1.0F));
        }
    }

    // Swim mapping: jump rises, sneak sinks; both keys held (or neither) damp the vertical
    // velocity to hold depth. Horizontal velocity is untouched.
    @Unique
    private void isocraft$swimControl(class_746 self) {
        class_10185 pi = self.field_3913.field_54155;
        boolean up = pi.comp_3163();
        boolean down = pi.comp_3164();
        class_243 v = self.method_18798();
        if (up == down) {
            // Multiplying by 0.6 decays vertical speed each tick. 0.5 becomes 0.3, then 0.18, so
            // depth settles.
            self.method_18800(v.field_1352, v.field_1351 * 0.6, v.field_1350);
        } else if (up) {
            // Each tick adds 0.03 upward, capped at 0.35; sinking mirrors this at -0.35.
            self.method_18800(v.field_1352, Math.min(v.field_1351 + 0.03, 0.35), v.field_1350);
        } else {
            self.method_18800(v.field_1352, Math.max(v.field_1351 - 0.03, -0.35), v.field_1350);
        }
    }

    // Elytra mapping: the cursor heading steers yaw, jump climbs, sneak dives. Vanilla glide
    // physics then run unchanged.
    @Unique
    private void isocraft$flightControl(class_746 self, CameraController c) {
        // Ground facing smoothing is reset so flight smoothing does not start from stale on-foot
        // state.
        c.resetFacing();
        // Steer toward the cursor heading when one exists, else keep the body heading.
        double targetYaw = self.method_36454();
        Double heading = IsoTargeting.cursorHeadingYaw(self);
        if (heading != null) {
            targetYaw = heading;
        }
        class_10185 pi = self.field_3913.field_54155;
        boolean up = pi.comp_3163();
        boolean down = pi.comp_3164();
        double pitchTarget;
        if (up && !down) {
            pitchTarget = -35.0; // climb
        } else if (down && !up) {
            pitchTarget = 50.0; // dive
        } else if (up) {
            pitchTarget = 0.0; // both held: level flight
        } else {
            pitchTarget = -5.0; // idle: slight upward tilt
        }
        // Stall assist: at low speed the climb is capped near level, blending back to the
        // commanded pitch as speed builds.
        double speed = self.method_18798().method_37267();
        double stallSpeed = 0.5;
        // Only climbs steeper than -12 degrees are softened. At speed 0.25 the blend factor is
        // 0.5, so a -35 command becomes -23.5.
        if (speed < stallSpeed && pitchTarget < -12.0) {
            double soft = Easing.clamp(speed / stallSpeed, 0.0, 1.0);
            pitchTarget = Easing.lerp(soft, -12.0, pitchTarget);
        }
        float[] facing = c.smoothFlight(targetYaw, pitchTarget);
        self.method_36456(facing[0]);
        self.method_5636(facing[0]);
        self.method_5847(facing[0]);
        self.method_36457(facing[1]);
    }
}
