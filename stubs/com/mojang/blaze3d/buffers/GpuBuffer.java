// Stand-in for Blaze3D's GPU buffer: keeps the bytes written to it.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
    public final String label;
    public final int usage;
    private final byte[] data;
    private boolean closed;

    public GpuBuffer(String label, int usage, int size) {
        this.label = label;
        this.usage = usage;
        this.data = new byte[size];
    }

    public int size() {
        return data.length;
    }

    /** The buffer's contents (live, not a copy). */
    public byte[] bytes() {
        return data;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** The whole buffer. */
    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, data.length);
    }
}
