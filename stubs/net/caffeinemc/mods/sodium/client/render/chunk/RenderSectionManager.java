// Stand-in for Sodium's section manager: keeps the sections in a map,
// applies build results and reruns the culler when the graph is dirty.
package net.caffeinemc.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;
import java.util.ArrayList;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SectionCollector;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.OcclusionCuller;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegionManager;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;

public class RenderSectionManager {
    private final Long2ReferenceOpenHashMap<RenderSection> sections = new Long2ReferenceOpenHashMap<>();
    private final OcclusionCuller culler;
    private final RenderRegionManager regions = new RenderRegionManager();
    private final CommandList commandList = new CommandList();
    private SectionCollector visible = new SectionCollector();
    private boolean needsGraphUpdate = true;
    private int frame;

    public RenderSectionManager(int minSectionY, int maxSectionY) {
        this.culler = new OcclusionCuller(this.sections, minSectionY, maxSectionY);
    }

    /** One frame: reruns the culler when the graph is dirty and returns the visible sections. */
    public SectionCollector update(Viewport viewport, float renderDistance, boolean useOcclusionCulling) {
        this.frame++;
        if (this.needsUpdate()) {
            this.visible = new SectionCollector();
            this.culler.findVisible(this.visible, viewport, renderDistance, useOcclusionCulling, this.frame);
            this.needsGraphUpdate = false;
        }
        return this.visible;
    }

    public void markGraphDirty() {
        this.needsGraphUpdate = true;
    }

    public boolean needsUpdate() {
        return this.needsGraphUpdate;
    }

    /** Applies current outputs, uploads them, destroys every output; true when the graph changed. */
    public boolean processChunkBuildResults(ArrayList<BuilderTaskOutput> results) {
        ArrayList<BuilderTaskOutput> current = new ArrayList<>();
        boolean touchedGraph = false;
        for (BuilderTaskOutput output : results) {
            RenderSection section = output.render;
            // Outputs of disposed sections or superseded by a later submission are dropped.
            if (section.isDisposed() || output.submitTime < section.getLastSubmittedFrame()) continue;
            if (output instanceof ChunkBuildOutput chunk) {
                touchedGraph |= !section.built || section.visibilityData != chunk.visibilityData;
                section.visibilityData = chunk.visibilityData;
                section.built = true;
            }
            section.setRunningJob(null);
            current.add(output);
        }
        this.regions.uploadResults(this.commandList, current);
        for (BuilderTaskOutput output : results) output.destroy();
        if (touchedGraph) this.markGraphDirty();
        return touchedGraph;
    }
}
