// Stand-in for the game's simple framebuffer (class_6367): a framebuffer of a fixed size whose depth can be copied in and sampled.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

public class class_6367 extends class_276 {
    private boolean released;

    public class_6367(String label, int width, int height, boolean useDepth) {
        super(label, width, height, useDepth);
    }

    /** Copies the depth of another framebuffer of the same size into this one. */
    public void method_29329(class_276 source) {
        if (released) throw new IllegalStateException("framebuffer released");
        if (source.field_1482 != field_1482 || source.field_1481 != field_1481)
            throw new IllegalArgumentException("depth copy between framebuffers of different sizes");
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(source.depthTexture(), depthTexture());
    }

    /** The depth texture view, for sampling. */
    public GpuTextureView method_71640() {
        return new GpuTextureView(depthTexture());
    }

    /** Releases the textures. */
    public void method_1238() {
        released = true;
        method_71639().texture().close();
        if (depthTexture() != null) depthTexture().close();
    }
}
