/*
 * Turns a container screen into a bubble that floats beside a point in the world.
 * isocraft$captureAnchor runs at the tail of method_25426 and picks the anchor once: the player
 * for class_490 and class_481 screens, otherwise the most recently recorded entity or block from
 * IsoMenuAnchor. ScreenBubbleMixin calls isocraft$computeBubble each frame before drawing. That
 * call turns the anchor into a world point, projects it to screen pixels, applies the pop-in scale
 * and clamps the panel, then sets the active flag. ScreenBubbleMixin and MouseBubbleMixin read the
 * result back through the getters.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.menu.IsoBubbleScreen;
import com.dorlezo.isocraft.menu.IsoBubbles;
import com.dorlezo.isocraft.menu.IsoMenuAnchor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10260;
import net.minecraft.class_1041;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_490;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Container screens drawn as a bubble anchored at the block or entity that opened them. The anchor
 * is captured once at {@code init} from the most recent interaction and persists for the screen's
 * lifetime. Player inventory screens anchor to the player instead.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public abstract class HandledScreenBubbleMixin implements IsoBubbleScreen {
    /**
     * The anchor may be farther than this from the player's method_33571 point before a block or
     * entity menu is asked to close.
     */
    @Unique private static final double CANCEL_DISTANCE = 6.5;
    /**
     * Length of the pop-in animation; after this much time has passed since opening, the scale
     * stays at the configured base.
     */
    @Unique private static final double POP_IN_SECONDS = 0.13;

    /**
     * field_2792 and field_2779 are scaled into the bubble's width and height, and field_2776 and
     * field_2800 are the unscaled origin that the cursor and matrix mappings pivot about.
     */
    @Shadow protected int field_2776, field_2800, field_2792, field_2779;

    /**
     * captureAnchor sets at most one of isocraft$anchorBlock and isocraft$anchorEntity, so
     * anchorWorld falls back to the block only when no entity was chosen.
     */
    @Unique private class_2338 isocraft$anchorBlock;
    @Unique private class_1297 isocraft$anchorEntity;
    @Unique private boolean isocraft$playerInv;
    @Unique private boolean isocraft$resolved;
    @Unique private boolean isocraft$active;
    @Unique private float isocraft$bx, isocraft$by;
    /**
     * Used until the first successful computeBubble overwrites it with base times pop.
     */
    @Unique private float isocraft$scale = 0.55f;
    /**
     * Taken once at capture time and shared by the reach grace period and the pop-in, so both
     * count from the same moment.
     */
    @Unique private long isocraft$openNanos;

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void isocraft$captureAnchor(CallbackInfo ci) {
        // Guards against a repeated method_25426 call, which would otherwise re-pick the anchor
        // and restart the pop-in timer.
        if (isocraft$resolved) return;
        isocraft$openNanos = System.nanoTime();
        isocraft$playerInv = (Object) this instanceof class_490 || (Object) this instanceof class_481;
        if (!isocraft$playerInv) {
            // Both lookups get the same 1500L argument, so neither kind of interaction is favoured
            // by a longer window.
            class_2338 block = IsoMenuAnchor.recentBlock(1500L);
            class_1297 entity = IsoMenuAnchor.recentEntity(1500L);
            // Prefer whichever interaction was latest.
            if (entity != null && (block == null || IsoMenuAnchor.entityNewer())) {
                isocraft$anchorEntity = entity;
            } else if (block != null) {
                isocraft$anchorBlock = block;
            }
        }
        // Set even when neither lookup found anything; such a screen then gets no anchor and stays
        // centered for its lifetime.
        isocraft$resolved = true;
    }

    @Override public boolean isocraft$bubbleActive() { return isocraft$active; }
    @Override public float isocraft$bubbleX() { return isocraft$bx; }
    @Override public float isocraft$bubbleY() { return isocraft$by; }
    @Override public float isocraft$centeredX() { return field_2776; }
    @Override public float isocraft$centeredY() { return field_2800; }
    @Override public float isocraft$bubbleScale() { return isocraft$scale; }

    @Override
    public void isocraft$computeBubble() {
        // Cleared first so that every early return below leaves the screen drawn centered, with no
        // transform and no cursor remap.
        isocraft$active = false;
        if (!IsoConfigs.get().ui().bubbleMenus()) return;
        CameraController controller = IsoCamera.controller();
        if (controller == null || !controller.isEnabled()) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null || mc.field_1773 == null) return;
        class_1041 window = mc.method_22683();
        int sw = window.method_4486();
        int sh = window.method_4502();

        // Skip while the panel is shifted away from its centered position.
        if ((Object) this instanceof class_10260) {
            // Centered left edge, for example (480 - 176) / 2 = 152; any other field_2776 means
            // the panel has been moved, and the bubble is skipped.
            int leftX = (sw - field_2792) / 2;
            if (field_2776 != leftX) return;
        }

        class_243 anchor = isocraft$anchorWorld(mc);
        if (anchor == null) return;
        // Player inventory anchors to the player and never auto-closes. Block/entity menus
        // close on walking out of reach. Ignore "too far" for a quarter-second so slow anchor
        // resolution / chunk lag can't close a menu that isn't actually far away.
        if (!isocraft$playerInv && mc.field_1724.method_33571().method_1022(anchor) > CANCEL_DISTANCE) {
            // Example: if the anchor is 7.0 away 0.1 s after opening, this frame stays centered;
            // if it is still that far at 0.3 s, a close is requested.
            double openAge = (System.nanoTime() - isocraft$openNanos) / 1e9;
            if (openAge < 0.25) {
                // Treat as "no anchor yet" — fall back to centered this frame.
                return;
            }
            IsoBubbles.requestClose((class_437) (Object) this);
            return;
        }

        float[] screen = isocraft$project(mc, controller, window, anchor);
        if (screen == null) return;

        // Quick ease-out pop-in (≈0.13 s), then settle at the configured scale.
        double age = (System.nanoTime() - isocraft$openNanos) / 1e9;
        // Cubic ease-out from 0.85 to 1: at age 0 it is 0.85, and at 0.065 s it is 0.85 + 0.15 ×
        // (1 − 0.5³) ≈ 0.981.
        float pop = age >= POP_IN_SECONDS ? 1f
                : (float) (0.85 + 0.15 * (1 - Math.pow(1 - age / POP_IN_SECONDS, 3)));
        float base = (float) IsoConfigs.get().ui().bubbleScaleClamped();
        isocraft$scale = base * pop;

        // Worked example: a width of 176 at scale 0.55 gives bw = 96.8.
        float bw = field_2792 * isocraft$scale;
        float bh = field_2779 * isocraft$scale;
        float bx, by;
        if (isocraft$playerInv) {
            // The player inventory sits 12 px to the right of the anchor and is centered on it
            // vertically. Other menus are centered horizontally and sit 8 px above it.
            bx = screen[0] + 12f;
            by = screen[1] - bh * 0.5f;
        } else {
            bx = screen[0] - bw * 0.5f;
            by = screen[1] - bh - 8f;
        }
        // Clamp fully on-screen so no slot ever hangs off the edge.
        float pad = 4f;
        // The max(pad, …) keeps the range valid when the panel is wider than the screen, pinning
        // it to the pad. Example: sw = 480 and bw = 96.8 allow x from 4 to 379.2.
        isocraft$bx = class_3532.method_15363(bx, pad, Math.max(pad, sw - bw - pad));
        isocraft$by = class_3532.method_15363(by, pad, Math.max(pad, sh - bh - pad));
        isocraft$active = true;
    }

    @Unique
    private class_243 isocraft$anchorWorld(class_310 mc) {
        if (isocraft$playerInv) return mc.field_1724.method_33571();
        // Once the entity fails method_5805, this branch is skipped and the next one finds no
        // block, so the bubble goes inactive.
        if (isocraft$anchorEntity != null && isocraft$anchorEntity.method_5805()) {
            // Uses the entity's x and z, with y set 0.3 above its method_5829().field_1325.
            return new class_243(isocraft$anchorEntity.method_23317(),
                    isocraft$anchorEntity.method_5829().field_1325 + 0.3,
                    isocraft$anchorEntity.method_23321());
        }
        if (isocraft$anchorBlock != null) {
            // Shifts the block position by 0.5 on x and z and by 1.0 on y.
            return new class_243(isocraft$anchorBlock.method_10263() + 0.5,
                    isocraft$anchorBlock.method_10264() + 1.0, isocraft$anchorBlock.method_10260() + 0.5);
        }
        return null;
    }

    @Unique
    private float[] isocraft$project(class_310 mc, CameraController controller, class_1041 window, class_243 anchor) {
        class_4184 camera = mc.field_1773.method_19418();
        if (camera == null) return null;
        // Ratio of method_4489 to method_4506; it must match the world render so the projected
        // point lines up with the scene.
        float aspect = (float) window.method_4489() / (float) window.method_4506();
        float fov = controller.effectiveProjectionFov(
                mc.field_1690.method_41808().method_41753().floatValue());
        Matrix4f vp = new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05f,
                2048.0f);
        // Rotation-only view; translation is applied by subtracting the camera position below.
        vp.mul(new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf())));
        class_243 camPos = camera.method_71156();
        Vector4f clip = vp.transform(new Vector4f(
                (float) (anchor.field_1352 - camPos.field_1352),
                (float) (anchor.field_1351 - camPos.field_1351),
                (float) (anchor.field_1350 - camPos.field_1350), 1f));
        // A w at or below 0.05 means the point lies behind or too close to the camera, where
        // dividing by w would flip or blow up the result.
        if (clip.w <= 0.05f) return null;
        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;
        // Maps NDC in −1..1 to scaled pixels with y flipped, so NDC (0, 1) becomes (sw / 2, 0).
        return new float[] { (ndcX * 0.5f + 0.5f) * window.method_4486(),
                (1f - (ndcY * 0.5f + 0.5f)) * window.method_4502() };
    }
}
