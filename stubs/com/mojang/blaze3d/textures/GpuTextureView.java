// Stand-in for Blaze3D's texture view: the texture a pass renders to or samples.
package com.mojang.blaze3d.textures;

public record GpuTextureView(GpuTexture texture) {
}
