// Stand-in for Blaze3D's command encoder: writes buffers and textures at once, opens recording render passes.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.OptionalInt;
import java.util.function.Supplier;

public class CommandEncoder {
    private final GpuDevice device;

    CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    /** Copies the remaining bytes of {@code data} to the start of the slice. */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        GpuBuffer buffer = slice.buffer();
        if (buffer.isClosed()) throw new IllegalStateException("buffer " + buffer.label + " is closed");
        if (data.remaining() > slice.length())
            throw new IllegalArgumentException(data.remaining() + " bytes do not fit a slice of " + slice.length());
        data.get(data.position(), buffer.bytes(), slice.offset(), data.remaining());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clearColor) {
        if (color.texture().isClosed()) throw new IllegalStateException("render target is closed");
        RenderPass pass = new RenderPass(label.get(), color, clearColor);
        device.passes.add(pass);
        return pass;
    }

    /**
     * Sets the single depth value the stub keeps for the whole texture; Blaze3D clears the
     * texture's texels on the GPU.
     */
    public void clearDepthTexture(GpuTexture texture, double depth) {
        if (texture.isClosed()) throw new IllegalStateException("texture " + texture.label + " is closed");
        texture.depth = depth;
    }

    /**
     * Copies only the source's depth value into the target and takes no mip level, offsets or
     * size, unlike Blaze3D, which copies a region of texels on the GPU.
     */
    public void copyTextureToTexture(GpuTexture source, GpuTexture target) {
        if (source.isClosed() || target.isClosed()) throw new IllegalStateException("texture is closed");
        target.depth = source.depth;
    }
}
