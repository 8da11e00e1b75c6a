// Stand-in for Blaze3D's GPU texture: size and the depth value last written to it (nothing is rasterised).
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    public final String label;
    public final int width;
    public final int height;
    /** Depth every texel holds, from the last clear or copy. */
    public double depth = 1.0;
    private boolean closed;

    public GpuTexture(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
