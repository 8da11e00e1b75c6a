// Stand-in for Blaze3D's RenderSystem: the one device, the default uniforms and the sampler cache.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.SamplerCache;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    /** Frame-wide values every pass may read (16 bytes, zero in the stand-in). */
    private static final GpuBuffer GLOBALS = new GpuBuffer("Globals", 128, 16);

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
        pass.setUniform("Globals", GLOBALS);
    }
}
