/*
 * Runs a two-step client post effect. captureDepth copies the current framebuffer's depth into a
 * private snapshot and bumps a capture counter. render then draws full-screen passes that sample
 * that snapshot, multiplying the frame for the reveal darkening and adding light for the cave
 * halo. All state is static and shared by the two steps, and render draws only when a capture has
 * happened since its last draw. refreshEnvironment drops the snapshot and counters whenever the
 * framebuffer or shader-pack state changes, fail drops pipelines and snapshot and backs off, and
 * maskCompositeState reports whether the last drawn frame matches a mask.
 */
package com.dorlezo.isocraft.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.dorlezo.isocraft.compat.IrisShaderState;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;
import com.dorlezo.isocraft.occlusion.RendererCapabilityPolicy;
import com.dorlezo.isocraft.occlusion.VisMask;

import java.util.OptionalInt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10789;
import net.minecraft.class_10799;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6367;
import net.minecraft.class_638;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Captures a depth snapshot of the main framebuffer and draws the reveal
 * darkening and cave-light post passes from it.
 */
@Environment(EnvType.CLIENT)
public final class IsoPostPass {

    private static final Logger LOG = LoggerFactory.getLogger("Isocraft/PostPass");
    /**
     * Backoff base for fail; each failure doubles it, as traced there.
     */
    private static final long INITIAL_RETRY_NANOS = 250_000_000L;
    private static final long MAX_RETRY_NANOS = 5_000_000_000L;

    /**
     * Built lazily in render and set to null on a shader-pack change or failure, so the next
     * render rebuilds whichever are needed.
     */
    private static RenderPipeline pipeline;
    private static RenderPipeline debugPipeline;
    private static RenderPipeline haloPipeline;
    /**
     * Sized to the framebuffer; recreated when field_1482 or field_1481 differ, released on
     * environment change or failure.
     */
    private static class_6367 depthCopy;
    private static class_276 framebuffer;
    /**
     * The -1 values only matter before the first refresh; environmentKnown forces that first
     * refresh anyway.
     */
    private static int framebufferWidth = -1;
    private static int framebufferHeight = -1;
    private static IrisShaderState irisShaderState = IrisShaderState.ABSENT;
    private static boolean environmentKnown;
    /**
     * Capped at 30 by fail and reset to zero on a successful draw or an environment change.
     */
    private static int consecutiveFailures;
    private static long retryAfterNanos;
    /**
     * captureGeneration rises with each capture and renderedGeneration is copied from it after
     * each draw, so equal values mean no fresh snapshot and render skips. Both reset to zero
     * together.
     */
    private static long captureGeneration;
    private static long renderedGeneration;
    /**
     * Volatile and replaced whole, never mutated, so a reader sees world, mask and shader state
     * from the same draw. Null means no frame can be claimed to show any mask.
     */
    private static volatile MaskComposite maskComposite;

    @Environment(EnvType.CLIENT)
    private record MaskComposite(
            class_638 world,
            VisMask mask,
            IrisShaderState irisShaderState
    ) {}

    private IsoPostPass() {}

    /** True when either the replacement reveal or the cave-light halo is
     *  strong enough to draw. */
    private static boolean isocraftActive() {
        boolean revealDarken = replacementRevealActive();
        // 0.005 is the cutoff below which a strength counts as off; render uses the same cutoff
        // for the halo.
        boolean halo = IsoRevealUbo.haloStrength() >= 0.005f;
        return revealDarken || halo;
    }

    private static boolean replacementRevealActive() {
        return IsoCompat.revealBackend().usesPostProcessMask()
                && IsoCompat.replacementMaskHooksOperational()
                && IsoRevealUbo.strength() >= 0.005f;
    }

    /** Does the final frame represent this exact mask in this world and
     *  shader-pack state? A caught render failure clears the composite. */
    public static boolean maskDarkeningOperational(
            class_638 world, VisMask mask, IrisShaderState irisShaderState) {
        return maskCompositeState(world, mask, irisShaderState) == RendererCapabilityPolicy.CompositeState.MATCH;
    }

    /** Three-valued composite state: MATCH when the requested mask was the one
     *  rendered, PENDING when another mask was rendered in the same world and
     *  shader state, UNAVAILABLE otherwise. */
    public static RendererCapabilityPolicy.CompositeState maskCompositeState(
            class_638 world, VisMask mask, IrisShaderState irisShaderState) {
        // Read the field once so both checks and the mask comparison use the same record even if
        // render replaces it meanwhile.
        MaskComposite composite = IsoPostPass.maskComposite;
        if (composite == null || composite.world() != world
                || composite.irisShaderState() != irisShaderState) {
            // World and shader state are compared by reference, so a reloaded world with an equal
            // state still gives UNAVAILABLE.
            return RendererCapabilityPolicy.CompositeState.UNAVAILABLE;
        }
        return sameRenderedMask(composite.mask(), mask)
                ? RendererCapabilityPolicy.CompositeState.MATCH
                : RendererCapabilityPolicy.CompositeState.PENDING;
    }

    /** Identical instances always match; otherwise only two enclosed masks
     *  with equal shader inputs do. */
    private static boolean sameRenderedMask(VisMask rendered, VisMask requested) {
        // Identity also covers two nulls and non-enclosed masks. Two distinct non-enclosed masks
        // with equal fields return false, so the state is PENDING.
        if (rendered == requested) return true;
        if (rendered == null || requested == null
                || !rendered.enclosed() || !requested.enclosed()) {
            return false;
        }
        // Any difference in the hash, the origin or the six air bounds makes the state PENDING
        // rather than MATCH.
        return rendered.topologyHash() == requested.topologyHash()
                && rendered.originX() == requested.originX()
                && rendered.originY() == requested.originY()
                && rendered.originZ() == requested.originZ()
                && rendered.airMinX() == requested.airMinX()
                && rendered.airMinY() == requested.airMinY()
                && rendered.airMinZ() == requested.airMinZ()
                && rendered.airMaxX() == requested.airMaxX()
                && rendered.airMaxY() == requested.airMaxY()
                && rendered.airMaxZ() == requested.airMaxZ();
    }

    /** Snapshots the main framebuffer's depth for the post pass. */
    public static void captureDepth() {
        if (!isocraftActive()) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) {
            invalidateMaskComposite();
            return;
        }
        // Cleared at capture time, so from here until render records the new frame, queries get
        // UNAVAILABLE instead of the previous frame's mask.
        if (replacementRevealActive()) invalidateMaskComposite();
        try {
            class_276 fb = mc.method_1522();
            // Refresh runs before the size and backoff checks, so a resize or pack switch resets
            // counters and snapshot even on a frame that then captures nothing.
            refreshEnvironment(fb, IsoCompat.irisShaderState());
            if (fb.field_1482 <= 0 || fb.field_1481 <= 0 || retryPending()) return;
            // The old GPU snapshot is released before the new one is made, so a resize never keeps
            // two alive.
            if (depthCopy == null || depthCopy.field_1482 != fb.field_1482
                    || depthCopy.field_1481 != fb.field_1481) {
                releaseDepthCopy();
                depthCopy = new class_6367("Isocraft depth copy", fb.field_1482, fb.field_1481, true);
            }
            depthCopy.method_29329(fb);
            // Marks the snapshot as fresh; render consumes it by copying this value.
            captureGeneration++;
        } catch (Throwable t) {
            fail("Reveal depth capture failed", t);
        }
    }

    /* ============================= driving reveal ============================= */

    /** Samples one depth snapshot, so the darken and cave-light writes cannot
     *  feed each other's depth test. */
    public static void render() {
        // Clearing here keeps a stale composite from being reported after both effects turn off.
        if (!isocraftActive()) {
            invalidateMaskComposite();
            return;
        }
        class_310 mc = class_310.method_1551();
        GpuBuffer reveal = IsoRevealUbo.buffer();
        if (mc == null || mc.field_1687 == null || reveal == null) {
            if (replacementRevealActive()) invalidateMaskComposite();
            return;
        }
        try {
            class_276 fb = mc.method_1522();
            IrisShaderState currentShaderState = IsoCompat.irisShaderState();
            refreshEnvironment(fb, currentShaderState);
            if (retryPending()) return;
            // No snapshot, or none since the last draw, for example because capture was skipped
            // during backoff: nothing is drawn, and the composite is cleared because this frame
            // will not show the mask.
            if (depthCopy == null || captureGeneration == renderedGeneration) {
                if (replacementRevealActive()) invalidateMaskComposite();
                return;
            }

            // Debug uses the same reveal shader, drawn without blending.
            boolean revealActive = replacementRevealActive();
            boolean haloActive = IsoRevealUbo.haloStrength() >= 0.005f;
            // Debug mode replaces the blended reveal and also suppresses the halo, so only the raw
            // reveal output is visible.
            boolean debugReveal = revealActive && IsoOcclusion.debugEnabled();
            // DST_COLOR with ZERO gives frame colour times shader colour, so a shader output of
            // 0.5 halves a pixel and 1.0 leaves it unchanged.
            if (revealActive && pipeline == null) {
                pipeline = RenderPipeline.builder(class_10799.field_56838)
                        .withLocation(class_2960.method_60655("isocraft", "pipeline/iso_reveal_post"))
                        .withVertexShader(class_2960.method_60655("minecraft", "core/screenquad"))
                        .withFragmentShader(class_2960.method_60655("isocraft", "post/iso_reveal"))
                        .withSampler("DepthSampler")
                        .withUniform("IsoReveal", class_10789.field_60031)
                        .withBlend(new BlendFunction(SourceFactor.DST_COLOR, DestFactor.ZERO))
                        .build();
            }
            // No blend function, so the shader output overwrites the frame instead of darkening
            // it.
            if (debugReveal && debugPipeline == null) {
                debugPipeline = RenderPipeline.builder(class_10799.field_56838)
                        .withLocation(class_2960.method_60655("isocraft", "pipeline/iso_reveal_debug_post"))
                        .withVertexShader(class_2960.method_60655("minecraft", "core/screenquad"))
                        .withFragmentShader(class_2960.method_60655("isocraft", "post/iso_reveal"))
                        .withSampler("DepthSampler")
                        .withUniform("IsoReveal", class_10789.field_60031)
                        .build();
            }
            // Colour becomes src*dst + dst, e.g. a 0.4 pixel with shader output 0.5 becomes 0.6;
            // the alpha factors ZERO and ONE keep the frame's alpha.
            if (haloActive && haloPipeline == null) {
                haloPipeline = RenderPipeline.builder(class_10799.field_56838)
                        .withLocation(class_2960.method_60655("isocraft", "pipeline/iso_cave_light_post"))
                        .withVertexShader(class_2960.method_60655("minecraft", "core/screenquad"))
                        .withFragmentShader(class_2960.method_60655("isocraft", "post/iso_cave_light"))
                        .withSampler("DepthSampler")
                        .withUniform("IsoReveal", class_10789.field_60031)
                        .withBlend(new BlendFunction(
                                SourceFactor.DST_COLOR, DestFactor.ONE,
                                SourceFactor.ZERO, DestFactor.ONE))
                        .build();
            }

            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Isocraft reveal post", fb.method_71639(), OptionalInt.empty())) {
                // Reveal draws first, so the halo adds light on top of the already darkened frame.
                if (revealActive) {
                    isocraftDraw(pass, debugReveal ? debugPipeline : pipeline, reveal);
                }
                if (haloActive && !debugReveal) isocraftDraw(pass, haloPipeline, reveal);
            }
            // Consumes the snapshot; the next render needs another capture first.
            renderedGeneration = captureGeneration;
            if (replacementRevealActive()) {
                // Records the mask the uniform buffer carried for this draw; a non-enclosed mask
                // leaves the composite null, so queries for it get UNAVAILABLE.
                VisMask renderedMask = IsoRevealUbo.uploadedMask();
                maskComposite = renderedMask.enclosed()
                        ? new MaskComposite(mc.field_1687, renderedMask, currentShaderState)
                        : null;
            } else {
                invalidateMaskComposite();
            }
            // The first success after failures logs once and clears the backoff.
            if (consecutiveFailures > 0) {
                LOG.info("Reveal post pass recovered after {} failure(s)", consecutiveFailures);
                consecutiveFailures = 0;
                retryAfterNanos = 0L;
            }
        } catch (Throwable t) {
            // Throwable is caught so a GPU or shader error stays inside this pass and starts the
            // backoff.
            fail("Reveal post pass failed", t);
        }
    }

    private static void refreshEnvironment(class_276 current, IrisShaderState currentShaderState) {
        // The framebuffer is compared by reference as well as by its two size fields.
        boolean changed = !environmentKnown
                || framebuffer != current
                || framebufferWidth != current.field_1482
                || framebufferHeight != current.field_1481
                || irisShaderState != currentShaderState;
        if (!changed) return;

        // On the first call environmentKnown is false, so no pack change is counted and the
        // pipelines are kept.
        boolean packChanged = environmentKnown && irisShaderState != currentShaderState;
        framebuffer = current;
        framebufferWidth = current.field_1482;
        framebufferHeight = current.field_1481;
        irisShaderState = currentShaderState;
        environmentKnown = true;
        invalidateMaskComposite();
        // A new environment starts with no pending retry, so backoff from the old framebuffer or
        // pack does not block it.
        consecutiveFailures = 0;
        retryAfterNanos = 0L;
        captureGeneration = 0L;
        renderedGeneration = 0L;
        releaseDepthCopy();
        // Only a pack change rebuilds pipelines; a resize or framebuffer swap only needs a new
        // snapshot.
        if (packChanged) {
            pipeline = null;
            debugPipeline = null;
            haloPipeline = null;
        }
    }

    private static boolean retryPending() {
        return System.nanoTime() < retryAfterNanos;
    }

    private static void fail(String message, Throwable failure) {
        invalidateMaskComposite();
        pipeline = null;
        debugPipeline = null;
        haloPipeline = null;
        releaseDepthCopy();
        captureGeneration = 0L;
        renderedGeneration = 0L;
        // The cap of 30 keeps the counter bounded while failures continue.
        consecutiveFailures = Math.min(consecutiveFailures + 1, 30);
        // The shift is capped at 4: failure 1 waits 250 ms, 2 waits 500, 3 waits 1000, 4 waits
        // 2000, and 5 or later wait 4000 ms.
        long delay = Math.min(MAX_RETRY_NANOS,
                INITIAL_RETRY_NANOS << Math.min(consecutiveFailures - 1, 4));
        retryAfterNanos = System.nanoTime() + delay;
        // Log the first failure, then only at powers of two.
        if (consecutiveFailures == 1) {
            // The attempt shown is the next try, one above the failure count; only the first
            // failure logs the full stack trace.
            LOG.error("{}; retrying in {} ms (attempt {})", message, delay / 1_000_000L,
                    consecutiveFailures + 1, failure);
        } else if ((consecutiveFailures & (consecutiveFailures - 1)) == 0) {
            // n & (n - 1) is zero for 2, 4, 8 and 16; the counter stops at 30, so 16 is the last
            // warning.
            LOG.warn("{}; retrying in {} ms (attempt {}): {}", message, delay / 1_000_000L,
                    consecutiveFailures + 1, failure.toString());
        }
    }

    private static void releaseDepthCopy() {
        if (depthCopy != null) {
            try {
                // A release error is only logged at debug level; the reference is dropped either
                // way so a new snapshot can be made.
                depthCopy.method_1238();
            } catch (Throwable t) {
                LOG.debug("Could not release stale reveal depth copy", t);
            }
            depthCopy = null;
        }
    }

    private static void isocraftDraw(RenderPass pass, RenderPipeline selected, GpuBuffer reveal) {
        pass.setPipeline(selected);
        RenderSystem.bindDefaultUniforms(pass);
        // NEAREST filtering keeps each sampled depth an exact pixel value, with no blending
        // between neighbours.
        pass.bindTexture("DepthSampler", depthCopy.method_71640(),
                RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
        pass.setUniform("IsoReveal", reveal);
        // Three vertices are drawn with no vertex buffer bound.
        pass.draw(0, 3);
    }

    private static void invalidateMaskComposite() {
        maskComposite = null;
    }
}
