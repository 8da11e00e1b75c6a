package com.dorlezo.isocraft.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.config.RevealConfig;
import com.dorlezo.isocraft.occlusion.CaveWindowBootstrap;
import com.dorlezo.isocraft.occlusion.CompactPocketPolicy;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;
import com.dorlezo.isocraft.occlusion.LocalCaveViewport;
import com.dorlezo.isocraft.occlusion.VisMask;
import com.dorlezo.isocraft.util.Easing;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_3532;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;

/**
 * Uniform buffer for the cave reveal shader.
 *
 * <p>Layout (std140):
 * vec3 origin (camera-relative) + strength,
 * vec3 airMin (camera-relative) + exteriorBrightness,
 * vec3 airMax (camera-relative) + flags (b0 localCave, b1 overheadClearance,
 * compact pocket flag, b3 debug, fade radius in eighths of a block from 16 up),
 * vec4 cone (camera-relative eye + coneStrength),
 * vec4 (haloRadius, haloStrength, viewport horizontal radius, viewport vertical radius),
 * mat4 inverse projection-view,
 * then 1728 rendered surface mask words and 1728 interior mask words.
 */
@Environment(EnvType.CLIENT)
public final class IsoRevealUbo {
    /**
     * Header is 20 floats (five vec4 rows of 16 bytes) plus a 64-byte mat4, 144 bytes in all.
     */
    private static final int HEADER_BYTES = 20 * 4 + 64;
    /**
     * Two arrays of 1728 int words follow the header: 144 + 13824 = 13968 bytes.
     */
    private static final int SIZE = HEADER_BYTES + VisMask.WORD_COUNT * 2 * 4;

    private static GpuBuffer buffer;
    private static GpuBufferSlice slice;

    private static float smoothedStrength;
    private static float smoothedCone;
    private static float smoothedHalo;
    private static long lastNanos;
    // The last enclosed mask keeps being uploaded while the strength eases
    // out after the incoming mask stops being enclosed.
    private static VisMask lastMask = VisMask.NONE;
    private static boolean lastLocalCave;
    private static boolean lastCompactPocket;
    private static LocalCaveViewport.Profile lastLocalCaveViewport = LocalCaveViewport.DEFAULT_PROFILE;
    private static volatile VisMask uploadedMask = VisMask.NONE;

    /** Mask, viewport and strength that went out with the last upload. */
    @Environment(EnvType.CLIENT)
    public record UploadedLocalCaveViewport(
            VisMask mask,
            LocalCaveViewport.Profile profile,
            float strength,
            boolean localCave) {
        /**
         * A viewport is reported only for a local-cave upload of the very same mask instance.
         */
        public boolean matches(VisMask expectedMask) {
            return localCave && expectedMask != null && mask == expectedMask;
        }
    }
    private static volatile UploadedLocalCaveViewport uploadedLocalCaveViewport =
            new UploadedLocalCaveViewport(VisMask.NONE, LocalCaveViewport.DEFAULT_PROFILE, 0F, false);

    // Cache of the last composed surface words and what they were built from
    private static IsoOcclusion.RenderGeneration surfaceGeneration;
    private static long surfaceAppliedRevision = Long.MIN_VALUE;
    private static long surfaceMaskTopology = Long.MIN_VALUE;
    private static boolean surfaceIncludesApplied;
    private static int[] surfaceWords = new int[0];

    private IsoRevealUbo() {
    }

    public static GpuBufferSlice slice() {
        return slice;
    }

    public static GpuBuffer buffer() {
        return buffer;
    }

    public static float strength() {
        return smoothedStrength;
    }

    /** Smoothed ceiling-halo strength. */
    public static float haloStrength() {
        return smoothedHalo;
    }

    public static VisMask uploadedMask() {
        return uploadedMask;
    }

    public static UploadedLocalCaveViewport uploadedLocalCaveViewport(VisMask expectedMask) {
        UploadedLocalCaveViewport state = uploadedLocalCaveViewport;
        // Returns null when the last upload was not a local cave or was for a different mask.
        return state.matches(expectedMask) ? state : null;
    }

    /**
     * @param activeTarget reveal strength target, eased toward over the
     *        configured fade half-life
     * @param compactPocket whether a compact pocket is nearby
     * @param eyeRelX camera-relative eye position for the player cone
     * @param coneTarget player-cone strength target
     * @param haloTarget ceiling halo strength target
     */
    public static void update(VisMask mask, double camX, double camY, double camZ,
                              float activeTarget, boolean localCave, boolean compactPocket,
                              float eyeRelX, float eyeRelY, float eyeRelZ, float coneTarget,
                              float haloTarget, LocalCaveViewport.Profile localCaveViewport,
                              org.joml.Matrix4f invProjView) {
        if (localCaveViewport == null) throw new IllegalArgumentException("local cave viewport");
        RevealConfig cfg = IsoConfigs.get().reveal();
        // The fade half-life is held between 0.05 and 0.5 seconds whatever the config holds.
        float tau = class_3532.method_15363((float) cfg.fadeHalfLife(), 0.05F, 0.5F);
        long now = System.nanoTime();
        // The first call has no previous timestamp, so it eases by zero time instead of jumping.
        float dt = lastNanos == 0L ? 0F : (float) ((now - lastNanos) / 1_000_000_000.0);
        lastNanos = now;

        // Capping the step at 0.1 s keeps a long stall from snapping the eased values to their
        // targets in one frame.
        dt = Math.min(dt, 0.1F);
        // Ease the reveal strength, then let the cave-window bootstrap clamp it.
        smoothedStrength = Easing.expDecay(smoothedStrength, activeTarget, tau, dt);
        smoothedStrength = CaveWindowBootstrap.clampSmoothedPreview(
                smoothedStrength, activeTarget, localCave);
        // The cone eases with a half-life of at least 0.15 s.
        smoothedCone = Easing.expDecay(smoothedCone, coneTarget, Math.max(tau, 0.15F), dt);
        smoothedHalo = Easing.expDecay(smoothedHalo, haloTarget, 0.18F, dt);

        // Keep an enclosed mask resident so the ease-outs can still animate.
        if (mask.enclosed()) {
            lastMask = mask;
            lastLocalCave = localCave;
            lastCompactPocket = compactPocket;
            lastLocalCaveViewport = localCaveViewport;
        }
        // Once any enclosed mask has been seen, the shown mask stays that last enclosed one;
        // before that it is VisMask.NONE.
        VisMask shown = lastMask;

        // A non-enclosed shown mask uploads zero wall strength so the shader reveals nothing.
        float wall = shown.enclosed() ? smoothedStrength : 0F;
        // Applied cells are folded in only while the mask is enclosed now or
        // the reveal is still fading out.
        boolean includeApplied = shown.enclosed() && (mask.enclosed() || smoothedStrength > 0.001F);
        // Surface words are composed before the stack frame so the cached array survives it.
        int[] renderedWords = isocraftRenderedSurfaceWords(shown, includeApplied);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            float shadowRepair =
                    class_3532.method_15363((float) cfg.exteriorBrightness(), 0F, 0.5F);
            float flags = (lastLocalCave ? 1F : 0F)
                    + (cfg.overheadClearance() ? 2F : 0F)
                    + CompactPocketPolicy.shaderFlag(lastCompactPocket)
                    // debug emphasis
                    + (IsoOcclusion.debugEnabled() ? 8F : 0F)
                    // fade radius in eighths of a block, above the flag bits
                    + 16F * Math.round(cfg.fadeRadiusClamped() / 0.125);

            ByteBuffer b = stack.malloc(SIZE);
            b.putFloat((float) (shown.originX() - camX))
                    .putFloat((float) (shown.originY() - camY))
                    .putFloat((float) (shown.originZ() - camZ))
                    .putFloat(wall);
            // The air box is widened by one block below and two above the max corner before going
            // camera-relative.
            b.putFloat((float) (shown.airMinX() - 1 - camX))
                    .putFloat((float) (shown.airMinY() - 1 - camY))
                    .putFloat((float) (shown.airMinZ() - 1 - camZ))
                    .putFloat(shadowRepair);
            b.putFloat((float) (shown.airMaxX() + 2 - camX))
                    .putFloat((float) (shown.airMaxY() + 2 - camY))
                    .putFloat((float) (shown.airMaxZ() + 2 - camZ))
                    .putFloat(flags);
            // Camera-relative eye position + cone strength
            b.putFloat(eyeRelX).putFloat(eyeRelY).putFloat(eyeRelZ).putFloat(smoothedCone);
            b.putFloat(CaveVisibilityPolicy.haloRadius(cfg.radiusXz()))
                    // halo strength, then the local cave viewport radii
                    .putFloat(smoothedHalo)
                    .putFloat((float) lastLocalCaveViewport.horizontalRadius())
                    .putFloat((float) lastLocalCaveViewport.verticalRadius());
            // std140 mat4 = 4 std140 vec4 columns = JOML column-major order
            invProjView.get(b);
            b.position(b.position() + 64);
            // renderedWords always holds exactly 1728 words, from copyBase or the cache length
            // check.
            for (int i = 0; i < VisMask.WORD_COUNT; i++) b.putInt(renderedWords[i]);
            // Interior cells, zero-padded to the fixed word count
            int[] interior = shown.interiorWords();
            // Interior words beyond 1728 are dropped and a shorter array is padded with zeros.
            for (int i = 0; i < VisMask.WORD_COUNT; i++) b.putInt(i < interior.length ? interior[i] : 0);
            // Flip sets the limit to the written bytes so the upload covers exactly SIZE bytes.
            b.flip();

            // Recreate the buffer when it is missing, closed or of a different size.
            if (buffer == null || buffer.isClosed() || buffer.size() != SIZE) {
                GpuBuffer old = buffer;
                // Usage 136 is passed straight to the device as the buffer's usage flags.
                buffer = RenderSystem.getDevice().createBuffer(() -> "Isocraft IsoReveal", 136, b);
                slice = buffer.slice();
                // The old buffer is closed only after the new one and its slice exist, so slice
                // never points at a closed buffer.
                if (old != null && !old.isClosed()) {
                    old.close();
                }
            } else {
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(slice, b);
            }
            // Published after the upload so readers see the mask and strength that actually went
            // out.
            uploadedLocalCaveViewport = new UploadedLocalCaveViewport(
                    shown, lastLocalCaveViewport, wall, lastLocalCave);
            uploadedMask = shown;
        }
    }

    private static int[] isocraftRenderedSurfaceWords(VisMask mask, boolean includeApplied) {
        IsoOcclusion.RenderGeneration generation = IsoOcclusion.renderGeneration();
        long appliedRevision = generation.appliedRevision();
        long topology = mask.topologyHash();
        // Reuse the last composition while nothing it was built from has changed
        if (surfaceGeneration == generation && surfaceAppliedRevision == appliedRevision
                && surfaceMaskTopology == topology && surfaceIncludesApplied == includeApplied
                && surfaceWords.length == VisMask.WORD_COUNT) {
            return surfaceWords;
        }
        int[] baseWords = mask.words();
        int[] composed = RenderSurfaceMaskWords.copyBase(baseWords, VisMask.WORD_COUNT);
        // The caller already folds enclosure into includeApplied; the mask check here guards
        // direct use.
        if (includeApplied && mask.enclosed()) {
            generation.forEachApplied(packed -> RenderSurfaceMaskWords.includeAdjacentSurfaceCell(
                    baseWords, composed, VisMask.SX, VisMask.SY, VisMask.SZ,
                    mask.originX(), mask.originY(), mask.originZ(),
                    class_2338.method_10061(packed), class_2338.method_10071(packed),
                    class_2338.method_10083(packed)));
        }
        surfaceGeneration = generation;
        surfaceAppliedRevision = appliedRevision;
        surfaceMaskTopology = topology;
        surfaceIncludesApplied = includeApplied;
        surfaceWords = composed;
        return composed;
    }

}
