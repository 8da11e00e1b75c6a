// Stand-in for Sodium's section mesh build result: visibility data and the meshed block positions.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public class ChunkBuildOutput extends BuilderTaskOutput {
    public final long visibilityData;
    /** Packed positions the mesher emitted geometry for. */
    public final LongArrayList meshedBlocks;

    public ChunkBuildOutput(RenderSection render, int submitTime, long visibilityData, LongArrayList meshedBlocks) {
        super(render, submitTime);
        this.visibilityData = visibilityData;
        this.meshedBlocks = meshedBlocks;
    }

    @Override
    public void destroy() {
        this.meshedBlocks.clear();
    }
}
