/*
 * Builds four terrain pipelines on the vanilla terrain snippet, each using the isocraft
 * core/terrain shaders plus the IsoReveal uniform, and installs them into four block render layers
 * through accessors, so terrain in those layers draws with the reveal shaders. ensureInit must run
 * before those layers draw for the swap to take effect. isIso recognises the installed pipelines
 * by reference.
 */
package com.dorlezo.isocraft.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.mixin.client.BlockRenderLayerAccessor;
import com.dorlezo.isocraft.mixin.client.RenderPipelinesAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10789;
import net.minecraft.class_11515;
import net.minecraft.class_2960;

/** Four terrain pipelines built on the vanilla terrain snippet, each also
 *  binding the IsoReveal uniform. */
@Environment(EnvType.CLIENT)
public final class IsoRenderPipelines {

    /**
     * Null until ensureInit builds them, and they stay null while the backend does not use the
     * vanilla terrain mask.
     */
    public static RenderPipeline isoSolid;
    public static RenderPipeline isoCutout;
    public static RenderPipeline isoTranslucent;
    public static RenderPipeline isoTripwire;

    private static boolean initialized;

    private IsoRenderPipelines() {}

    /** Build the four pipelines and swap the layers' pipeline fields. Idempotent.
     *  No-op unless the reveal backend uses the vanilla terrain mask. */
    public static void ensureInit() {
        // The flag is set only on a call that passes the backend check; while the check fails,
        // fields stay null, layers keep their pipelines and each later call checks again.
        if (initialized || !IsoCompat.revealBackend().usesVanillaTerrainMask()) return;
        initialized = true;

        RenderPipeline.Snippet terrain = RenderPipelinesAccessor.isocraft$terrainSnippet();

        isoSolid = RenderPipeline.builder(terrain)
                .withLocation(class_2960.method_60655("isocraft", "pipeline/iso_solid_terrain"))
                .withVertexShader(class_2960.method_60655("isocraft", "core/terrain"))
                .withFragmentShader(class_2960.method_60655("isocraft", "core/terrain"))
                .withUniform("IsoReveal", class_10789.field_60031)
                .build();

        // Same shaders as solid; the pipelines differ through the ALPHA_CUTOUT define, 0.5 here,
        // 0.01 for translucent and 0.1 for tripwire.
        isoCutout = RenderPipeline.builder(terrain)
                .withLocation(class_2960.method_60655("isocraft", "pipeline/iso_cutout_terrain"))
                .withVertexShader(class_2960.method_60655("isocraft", "core/terrain"))
                .withFragmentShader(class_2960.method_60655("isocraft", "core/terrain"))
                .withShaderDefine("ALPHA_CUTOUT", 0.5f)
                .withUniform("IsoReveal", class_10789.field_60031)
                .build();

        // Translucent and tripwire also use TRANSLUCENT blending and the ISO_FADE_ALPHA define,
        // which solid and cutout do not.
        isoTranslucent = RenderPipeline.builder(terrain)
                .withLocation(class_2960.method_60655("isocraft", "pipeline/iso_translucent_terrain"))
                .withVertexShader(class_2960.method_60655("isocraft", "core/terrain"))
                .withFragmentShader(class_2960.method_60655("isocraft", "core/terrain"))
                .withBlend(BlendFunction.TRANSLUCENT)
                .withShaderDefine("ALPHA_CUTOUT", 0.01f)
                .withShaderDefine("ISO_FADE_ALPHA")
                .withUniform("IsoReveal", class_10789.field_60031)
                .build();

        isoTripwire = RenderPipeline.builder(terrain)
                .withLocation(class_2960.method_60655("isocraft", "pipeline/iso_tripwire_terrain"))
                .withVertexShader(class_2960.method_60655("isocraft", "core/terrain"))
                .withFragmentShader(class_2960.method_60655("isocraft", "core/terrain"))
                .withBlend(BlendFunction.TRANSLUCENT)
                .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                .withShaderDefine("ISO_FADE_ALPHA")
                .withUniform("IsoReveal", class_10789.field_60031)
                .build();

        ((BlockRenderLayerAccessor) class_11515.field_60923).isocraft$setPipeline(isoSolid);
        ((BlockRenderLayerAccessor) class_11515.field_60925).isocraft$setPipeline(isoCutout);
        ((BlockRenderLayerAccessor) class_11515.field_60926).isocraft$setPipeline(isoTranslucent);
        ((BlockRenderLayerAccessor) class_11515.field_60927).isocraft$setPipeline(isoTripwire);
    }

    /** True when {@code pipeline} is one of the four iso terrain pipelines. */
    public static boolean isIso(RenderPipeline pipeline) {
        // Reference comparison only. The explicit null check keeps a null pipeline from matching
        // the still-null fields before ensureInit has built them.
        return pipeline != null
                && (pipeline == isoSolid
                || pipeline == isoCutout
                || pipeline == isoTranslucent
                || pipeline == isoTripwire);
    }
}
