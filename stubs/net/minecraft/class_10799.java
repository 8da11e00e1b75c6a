// Stand-in for the game's render pipelines (class_10799): the snippets and pipelines the project builds on.
package net.minecraft;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_10799 {
    /** Terrain: the vanilla terrain shaders, block atlas and light map samplers, fog. */
    private static final RenderPipeline.Snippet field_56853 = RenderPipeline.builder()
            .withVertexShader(id("core/terrain"))
            .withFragmentShader(id("core/terrain"))
            .withSampler("Sampler0")
            .withSampler("Sampler2")
            .withUniform("Fog", class_10789.field_60031)
            .buildSnippet();
    /** Full-screen post effects: only the frame globals. */
    public static final RenderPipeline.Snippet field_56838 = RenderPipeline.builder()
            .withUniform("Globals", class_10789.field_60031)
            .buildSnippet();
    /** Textured, tinted GUI quads. */
    public static final RenderPipeline field_56883 = RenderPipeline.builder()
            .withLocation(id("pipeline/gui_textured"))
            .withVertexShader(id("core/position_tex_color"))
            .withFragmentShader(id("core/position_tex_color"))
            .withSampler("Sampler0")
            .withBlend(BlendFunction.TRANSLUCENT)
            .build();

    static class_2960 id(String path) {
        return class_2960.method_60655("minecraft", path);
    }

    /** A terrain pipeline for a block render layer. */
    static RenderPipeline terrain(String name, Float alphaCutout, boolean blend) {
        RenderPipeline.Builder b = RenderPipeline.builder(field_56853).withLocation(id("pipeline/" + name));
        if (alphaCutout != null) b.withShaderDefine("ALPHA_CUTOUT", alphaCutout);
        if (blend) b.withBlend(BlendFunction.TRANSLUCENT);
        return b.build();
    }
}
