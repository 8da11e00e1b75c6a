package com.dorlezo.isocraft.render;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.input.IsoTargeting;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;
import com.dorlezo.isocraft.occlusion.Occluder;
import com.dorlezo.isocraft.occlusion.RevealSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1087;
import net.minecraft.class_10889;
import net.minecraft.class_12249;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_776;

/**
 * Draws the blocks occluding the player from the iso camera as translucent ghosts.
 * The snapshot holds the weighted occluders between the camera and the player; each
 * occluding block's real model is redrawn with an alpha that fades with its weight and
 * with its distance from the eye-to-camera axis.
 */
@Environment(EnvType.CLIENT)
public final class IsoGhostRenderer {

    private IsoGhostRenderer() {
    }

    public static void register() {
        WorldRenderEvents.BEFORE_TRANSLUCENT.register(IsoGhostRenderer::drawGhosts);
    }

    /**
     * Shared scratch state reused on every frame and every block, so drawing is only valid from
     * the render thread and never re-entrant.
     */
    private static final class_5819 RANDOM = class_5819.method_43047();
    private static final List<class_10889> PARTS = new ArrayList<>();
    private static final class_2338.class_2339 POS = new class_2338.class_2339();

    // Veil opacity close to the eye-to-camera axis and at the rim of the reveal.
    private static final float VEIL_CENTER = 0.06f;
    private static final float VEIL_RIM = 0.35f;

    private static void drawGhosts(WorldRenderContext ctx) {
        if (!GhostVeilPolicy.operational(IsoCompat.irisShaderState())) return;
        CameraController c = IsoCamera.controller();
        class_310 mc = class_310.method_1551();
        // Nothing is drawn until the iso transition has begun or while no world is loaded.
        if (c == null || c.transition() < 0.01f || mc.field_1687 == null) return;
        RevealSnapshot snap = IsoOcclusion.producer().snapshot();
        if (snap.mask().enclosed()) return; // cave/interior: the structure IS the world, not occlusion
        List<Occluder> occluders = snap.occluders();
        if (occluders.isEmpty()) return;

        class_243 camPos = mc.field_1773.method_19418().method_71156(); // iso-offset camera pos
        class_243 eye = mc.field_1724 != null ? mc.field_1724.method_33571() : camPos;
        double scale = com.dorlezo.isocraft.config.IsoConfigs.get().reveal().fadeRadiusClamped();
        double rimStart = 1.2 * scale, rimEnd = 4.2 * scale; // blocks from player, scaled with reveal size

        class_243 vd = camPos.method_1020(eye); // eye -> cam direction
        double ax = vd.field_1352, ay = vd.field_1351, az = vd.field_1350;
        // Clamped to 0.001 so a camera sitting on the eye does not divide by zero; the axis then
        // points in an arbitrary direction.
        double alen = Math.max(0.001, Math.sqrt(ax * ax + ay * ay + az * az));
        ax /= alen;
        ay /= alen;
        az /= alen;

        class_4587 matrices = ctx.matrices();
        class_776 brm = mc.method_1541();
        class_4588 base = ctx.consumers().method_73477(class_12249.method_75977());
        AlphaForcingVertexConsumer ghost = new AlphaForcingVertexConsumer(base);

        for (Occluder o : occluders) {
            float w = class_3532.method_15363(o.weight(), 0f, 1f);
            // Nearly zero weights are skipped because they would draw almost fully opaque copies
            // on top of the real blocks.
            if (w <= 0.01f) continue; // no visible weight
            POS.method_10103(class_3532.method_15357(o.x()), class_3532.method_15357(o.y()),
                    class_3532.method_15357(o.z()));
            class_2680 state = mc.field_1687.method_8320(POS);
            // Fluid cells: only water is ghosted, through the fluid model.
            if (!state.method_26227().method_15769()) {
                if (state.method_27852(class_2246.field_10382)) {
                    // the fluid renderer emits section-relative vertices, so offset them by the section origin
                    class_4588 fluidGhost = new OffsetAlphaVertexConsumer(base,
                            (POS.method_10263() & ~0xF) - camPos.field_1352,
                            (POS.method_10264() & ~0xF) - camPos.field_1351,
                            (POS.method_10260() & ~0xF) - camPos.field_1350,
                            0.38f);
                    brm.method_3352(POS, mc.field_1687, fluidGhost, state, state.method_26227());
                }
                // Every non-empty fluid cell stops here, so waterlogged blocks are never drawn
                // with their block model.
                continue;
            }
            // Only plain block models are ghosted; doors and interactive blocks are skipped.
            if (state.method_26217() != class_2464.field_11458 || state.method_26204() instanceof class_2323
                    || IsoTargeting.isInteractive(state)) continue;
            class_1087 model = brm.method_3349(state);
            // Seeded from the block position so randomized model variants match what the world
            // renders for the same block.
            RANDOM.method_43052(state.method_26190(POS));
            // Cleared before each model fetch; otherwise parts from the previous block would be
            // drawn again at this position.
            PARTS.clear();
            model.method_68513(RANDOM, PARTS);
            // Distance of the block from the eye -> camera axis (or from the eye when behind it).
            double fx = o.x() - eye.field_1352, fy = o.y() - eye.field_1351, fz = o.z() - eye.field_1350;
            // Projection of the block offset onto the unit axis; positive means the block lies on
            // the camera side of the eye.
            double s = fx * ax + fy * ay + fz * az;
            double d;
            if (s > 0.0) {
                double px = fx - ax * s, py = fy - ay * s, pz = fz - az * s;
                d = Math.sqrt(px * px + py * py + pz * pz);
            } else {
                // Blocks behind the eye measure plain distance to the eye, so the falloff does not
                // spread along the axis behind the player.
                d = Math.sqrt(fx * fx + fy * fy + fz * fz);
            }
            // Normalized rim position: with scale 1, d = 2.7 gives t = (2.7 - 1.2) / 3.0 = 0.5.
            float t = (float) class_3532.method_15350((d - rimStart) / (rimEnd - rimStart), 0.0, 1.0);
            // Smoothstep of t, so t = 0.5 gives 0.5 and a veil alpha of 0.06 + 0.5 * 0.29 = 0.205.
            float veil = class_3532.method_16439(t * t * (3f - 2f * t), VEIL_CENTER, VEIL_RIM);
            // Weight blends from fully opaque toward the veil opacity.
            ghost.setAlpha(Math.round(class_3532.method_16439(w, 1.0f, veil) * 255f));
            // The push and pop pair keeps each block's camera-relative translation from
            // accumulating into the next block.
            matrices.method_22903();
            matrices.method_22904(POS.method_10263() - camPos.field_1352,
                    POS.method_10264() - camPos.field_1351, POS.method_10260() - camPos.field_1350);
            brm.method_3355(state, POS, mc.field_1687, matrices, ghost, true, PARTS);
            matrices.method_22909();
        }
    }

    /** Adds a constant vertex offset + alpha multiplier on top of a delegate consumer. */
    @Environment(EnvType.CLIENT)
    private static final class OffsetAlphaVertexConsumer implements class_4588 {
        private final class_4588 delegate;
        private final double ox, oy, oz;
        private final int alpha;

        OffsetAlphaVertexConsumer(class_4588 delegate, double ox, double oy, double oz, float alpha) {
            this.delegate = delegate;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            // Alpha is clamped to 0..1 and stored as 0..255; 0.38 becomes 96.
            this.alpha = (int) (class_3532.method_15363(alpha, 0f, 1f) * 255.0f);
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            // Adds the offset in double precision before narrowing to float.
            this.delegate.method_22912((float) (x + this.ox), (float) (y + this.oy), (float) (z + this.oz));
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            // Incoming alpha is scaled rather than replaced, e.g. 255 * 96 / 255 = 96 and 128 * 96
            // / 255 = 48.
            this.delegate.method_1336(red, green, blue, alpha * this.alpha / 255);
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            // The unsigned shift takes the top byte as 0..255 without sign extension; RGB passes
            // through unchanged.
            int a = (argb >>> 24) * this.alpha / 255;
            this.delegate.method_39415(a << 24 | (argb & 0xFFFFFF));
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            this.delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            this.delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            this.delegate.method_75298(width);
            return this;
        }
    }
}
