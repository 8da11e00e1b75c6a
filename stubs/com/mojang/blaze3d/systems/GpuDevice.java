// Stand-in for Blaze3D's GPU device: makes buffers and command encoders, and keeps the frame's render passes.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder(this);
    /** Render passes opened since the game renderer started the current frame. */
    public final List<RenderPass> passes = new ArrayList<>();
    /** Buffers made by the device, so a run can print them. */
    public final List<GpuBuffer> buffers = new ArrayList<>();

    /** A buffer holding a copy of the remaining bytes of {@code data}. */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, data.remaining());
        data.get(data.position(), buffer.bytes());
        buffers.add(buffer);
        return buffer;
    }

    public CommandEncoder createCommandEncoder() {
        return encoder;
    }
}
