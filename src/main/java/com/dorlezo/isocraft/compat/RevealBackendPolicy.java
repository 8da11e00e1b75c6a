/*
 * Pairs a renderer family with a mesh pipeline and a mask pipeline, and answers capability
 * questions by combining that pairing with hook-health flags passed in by the caller. forRenderer
 * builds the only accepted pairing for each family, and the compact constructor rejects any other,
 * so every instance holds a consistent pair. The query methods keep no state of their own and fold
 * the mesh choice, the mask choice and the supplied flags together.
 */
package com.dorlezo.isocraft.compat;

import java.util.Objects;

/**
 * The renderer-driven reveal policy.
 *
 * <p>Vanilla pairs the vanilla mesh pipeline with the vanilla terrain-shader
 * mask; Sodium and Iris pair the Sodium mesh pipeline with the post-process
 * mask. Any other mesh/mask pair is rejected at construction.</p>
 */
public record RevealBackendPolicy(
        RendererFamily rendererFamily,
        MeshPipeline meshPipeline,
        MaskPipeline maskPipeline) {

    public enum MeshPipeline {
        VANILLA,
        SODIUM
    }

    public enum MaskPipeline {
        VANILLA_TERRAIN_SHADER,
        POST_PROCESS
    }

    /**
     * The compact constructor runs before the fields are assigned; a null component throws
     * NullPointerException naming that component.
     */
    public RevealBackendPolicy {
        Objects.requireNonNull(rendererFamily, "rendererFamily");
        Objects.requireNonNull(meshPipeline, "meshPipeline");
        Objects.requireNonNull(maskPipeline, "maskPipeline");
        // A switch expression over the enum has no default, so adding a family fails compilation
        // until it is handled here.
        boolean supported = switch (rendererFamily) {
            case VANILLA -> meshPipeline == MeshPipeline.VANILLA
                    && maskPipeline == MaskPipeline.VANILLA_TERRAIN_SHADER;
            case SODIUM, IRIS -> meshPipeline == MeshPipeline.SODIUM
                    && maskPipeline == MaskPipeline.POST_PROCESS;
        };
        if (!supported) {
            throw new IllegalArgumentException("Unsupported reveal backend combination: "
                    + rendererFamily + "/" + meshPipeline + "/" + maskPipeline);
        }
    }

    public static RevealBackendPolicy forRenderer(RendererFamily rendererFamily) {
        // Each arm builds exactly the pair the constructor accepts for that family.
        return switch (Objects.requireNonNull(rendererFamily, "rendererFamily")) {
            case VANILLA -> new RevealBackendPolicy(RendererFamily.VANILLA,
                    MeshPipeline.VANILLA, MaskPipeline.VANILLA_TERRAIN_SHADER);
            case SODIUM -> new RevealBackendPolicy(RendererFamily.SODIUM,
                    MeshPipeline.SODIUM, MaskPipeline.POST_PROCESS);
            case IRIS -> new RevealBackendPolicy(RendererFamily.IRIS,
                    MeshPipeline.SODIUM, MaskPipeline.POST_PROCESS);
        };
    }

    public boolean usesVanillaMeshPipeline() {
        return meshPipeline == MeshPipeline.VANILLA;
    }

    public boolean usesSodiumMeshPipeline() {
        return meshPipeline == MeshPipeline.SODIUM;
    }

    public boolean usesVanillaTerrainMask() {
        return maskPipeline == MaskPipeline.VANILLA_TERRAIN_SHADER;
    }

    public boolean usesPostProcessMask() {
        return maskPipeline == MaskPipeline.POST_PROCESS;
    }

    public boolean replacementMaskHooksOperational(
            boolean meshPresentationOperational, boolean visibilityOperational) {
        // Example: on the Sodium pipeline, mesh presentation true and visibility false gives
        // false; the vanilla pipeline ignores both flags.
        return usesVanillaMeshPipeline() || (meshPresentationOperational && visibilityOperational);
    }

    public boolean shownMaskOperational(boolean meshPresentationOperational,
            boolean visibilityOperational, boolean currentPostComposite) {
        // Example: on Sodium with both hooks true and no current composite the result is false; on
        // vanilla only the hook check applies, and that check is always true there.
        return replacementMaskHooksOperational(meshPresentationOperational, visibilityOperational)
                && (usesVanillaTerrainMask() || currentPostComposite);
    }

    public boolean fullTopCut(boolean sodiumMeshHookOperational) {
        // The vanilla mesh pipeline never allows the full-top cut, even if the flag is true.
        return usesSodiumMeshPipeline() && sodiumMeshHookOperational;
    }
}
