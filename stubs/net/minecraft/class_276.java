// Stand-in for the game's framebuffer (class_276): a size with a color and an optional depth texture; nothing is drawn into them.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class class_276 {
    public int field_1482; // width
    public int field_1481; // height
    private final String label;
    private final boolean useDepth;
    private GpuTexture color;
    private GpuTexture depth;

    public class_276(String label, int width, int height, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
        resize(width, height);
    }

    /** New textures of the given size. */
    public void resize(int width, int height) {
        if (color != null) color.close();
        if (depth != null) depth.close();
        field_1482 = width;
        field_1481 = height;
        color = new GpuTexture(label + " color", width, height);
        depth = useDepth ? new GpuTexture(label + " depth", width, height) : null;
    }

    /** The color target view. */
    public GpuTextureView method_71639() {
        // A new view each call here; the game reuses one.
        return new GpuTextureView(color);
    }

    /** The depth texture, or null without depth. */
    public GpuTexture depthTexture() {
        return depth;
    }
}
