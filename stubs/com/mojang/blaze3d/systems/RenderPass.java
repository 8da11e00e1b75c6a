// Stand-in for Blaze3D's render pass: records the pipeline, bindings and draws made in it; draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

public class RenderPass implements AutoCloseable {
    /** One draw call with the pipeline and bindings in effect when it was made. */
    public record Draw(RenderPipeline pipeline, Map<String, Object> bindings, int first, int count) {
    }

    public record BoundTexture(GpuTextureView view, GpuSampler sampler) {
    }

    public final String label;
    public final GpuTextureView colorTarget;
    public final OptionalInt clearColor;
    public final List<Draw> draws = new ArrayList<>();
    private final Map<String, Object> bindings = new LinkedHashMap<>();
    private RenderPipeline pipeline;
    private boolean closed;

    RenderPass(String label, GpuTextureView colorTarget, OptionalInt clearColor) {
        this.label = label;
        this.colorTarget = colorTarget;
        this.clearColor = clearColor;
    }

    public void setPipeline(RenderPipeline pipeline) {
        open();
        this.pipeline = pipeline;
    }

    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        open();
        bindings.put(name, new BoundTexture(view, sampler));
    }

    public void setUniform(String name, GpuBuffer buffer) {
        setUniform(name, buffer.slice());
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        open();
        if (slice.buffer().isClosed()) throw new IllegalStateException("uniform " + name + " buffer is closed");
        bindings.put(name, slice);
    }

    /**
     * Records the draw with a snapshot of the bindings in effect instead of issuing it, so later
     * bindings do not change draws already made; Blaze3D sends the draw to the GPU.
     */
    public void draw(int first, int count) {
        open();
        if (pipeline == null) throw new IllegalStateException("draw without a pipeline");
        draws.add(new Draw(pipeline, Map.copyOf(bindings), first, count));
    }

    private void open() {
        if (closed) throw new IllegalStateException("render pass " + label + " is closed");
    }

    @Override
    public void close() {
        closed = true;
    }
}
