// Stand-in for Sodium's section manager: keeps the sections in a map, links neighbours,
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
import net.minecraft.class_4076;

public class RenderSectionManager {
    // Face offsets in RenderSection.adjacent order: down, up, north, south, west, east.
    private static final int[] DX = {0, 0, 0, 0, -1, 1}, DY = {-1, 1, 0, 0, 0, 0}, DZ = {0, 0, -1, 1, 0, 0};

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

    public RenderSection onSectionAdded(int x, int y, int z) {
        RenderSection section = new RenderSection(x, y, z);
        this.sections.put(class_4076.method_18685(x, y, z), section);
        for (int face = 0; face < 6; face++) {
            RenderSection adj = this.sections.get(class_4076.method_18685(x + DX[face], y + DY[face], z + DZ[face]));
            if (adj != null) {
                section.adjacent[face] = adj;
                adj.adjacent[face ^ 1] = section;
            }
        }
        section.setPendingUpdate(ChunkUpdateTypes.INITIAL_BUILD, System.nanoTime());
        this.markGraphDirty();
        return section;
    }

    public void onSectionRemoved(int x, int y, int z) {
        RenderSection section = this.sections.remove(class_4076.method_18685(x, y, z));
        if (section == null) return;
        for (int face = 0; face < 6; face++) {
            if (section.adjacent[face] != null) section.adjacent[face].adjacent[face ^ 1] = null;
        }
        section.disposed = true;
        this.markGraphDirty();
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
