// Stand-in for Sodium's render section: one 16^3 section's graph and build state.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.concurrent.Future;

public class RenderSection {
    private final int chunkX, chunkY, chunkZ;
    /** Neighbours by face: down, up, north, south, west, east (opposite face = index ^ 1). */
    final RenderSection[] adjacent = new RenderSection[6];
    /** Unbuilt: every face sees every face. */
    long visibilityData = (1L << 36) - 1;
    boolean built;
    boolean disposed;
    int lastSubmittedFrame;
    private int lastVisibleFrame = -1;
    private int incomingDirections;
    private int pendingUpdate;
    private long pendingUpdateSince;
    private Future<?> runningJob;

    public RenderSection(int chunkX, int chunkY, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }

    public int getOriginX() {
        return this.chunkX << 4;
    }

    public int getOriginY() {
        return this.chunkY << 4;
    }

    public int getOriginZ() {
        return this.chunkZ << 4;
    }

    public RenderSection getAdjacent(int face) {
        return this.adjacent[face];
    }

    public long getVisibilityData() {
        return this.visibilityData;
    }

    public boolean isBuilt() {
        return this.built;
    }

    public boolean isDisposed() {
        return this.disposed;
    }

    public int getLastSubmittedFrame() {
        return this.lastSubmittedFrame;
    }

    public int getLastVisibleFrame() {
        return this.lastVisibleFrame;
    }

    public void setLastVisibleFrame(int frame) {
        this.lastVisibleFrame = frame;
    }

    public int getIncomingDirections() {
        return this.incomingDirections;
    }

    public void setIncomingDirections(int directions) {
        this.incomingDirections = directions;
    }

    public int getPendingUpdate() {
        return this.pendingUpdate;
    }

    public void setPendingUpdate(int type, long time) {
        this.pendingUpdate = type;
        this.pendingUpdateSince = time;
    }

    public Future<?> getRunningJob() {
        return this.runningJob;
    }

    public void setRunningJob(Future<?> job) {
        this.runningJob = job;
    }
}
