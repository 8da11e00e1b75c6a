// Stand-in for Sodium's region manager: keeps each uploaded section mesh by section key.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import java.util.Collection;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.minecraft.class_4076;

public class RenderRegionManager {
    public final Long2ObjectOpenHashMap<LongArrayList> uploaded = new Long2ObjectOpenHashMap<>();

    public void uploadResults(CommandList commandList, Collection<BuilderTaskOutput> results) {
        for (BuilderTaskOutput output : results) {
            if (output instanceof ChunkBuildOutput chunk) {
                RenderSection s = output.render;
                // Stores a copy of each section's block positions under its key; Sodium uploads
                // mesh vertex data into GPU region buffers instead.
                this.uploaded.put(class_4076.method_18685(s.getOriginX() >> 4, s.getOriginY() >> 4, s.getOriginZ() >> 4),
                        new LongArrayList(chunk.meshedBlocks));
            }
        }
    }
}
