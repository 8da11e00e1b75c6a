// Stand-in for Sodium's section manager: keeps a render section for every section of the loaded chunk columns,
// builds the sections with a pending update, applies build results and reruns the culler when the graph is dirty.
package net.caffeinemc.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SectionCollector;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.OcclusionCuller;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegionManager;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.class_4076;
import net.minecraft.class_638;

public class RenderSectionManager {
    /** Sections in a column: the world's 384 blocks of height. */
    private static final int COLUMN_SECTIONS = 24;
    private static final int REBUILD = 2;

    private final class_638 world;
    private final Long2ReferenceOpenHashMap<RenderSection> sections = new Long2ReferenceOpenHashMap<>();
    private final int minSectionY;
    private final OcclusionCuller culler;
    private final RenderRegionManager regions = new RenderRegionManager();
    private final CommandList commandList = new CommandList();
    private SectionCollector visible = new SectionCollector();
    private SectionCollector shadowVisible = new SectionCollector();
    private CameraTransform lastCamera;
    private boolean needsGraphUpdate = true;
    private int frame;

    public RenderSectionManager(class_638 world) {
        this.world = world;
        this.minSectionY = world.method_31607() >> 4;
        this.culler = new OcclusionCuller(this.sections, this.minSectionY, this.minSectionY + COLUMN_SECTIONS - 1);
    }

    /**
     * One frame: adds the sections of newly loaded columns, builds every section with a pending update, then
     * reruns the culler when the graph is dirty or the camera moved; returns the visible sections.
     */
    public SectionCollector update(Viewport viewport, float renderDistance, boolean useOcclusionCulling) {
        this.frame++;
        for (long column : this.world.chunkManager.loaded()) {
            for (int y = 0; y < COLUMN_SECTIONS; y++) this.addSection((int) (column >> 32), this.minSectionY + y, (int) column);
        }
        ArrayList<BuilderTaskOutput> results = new ArrayList<>();
        for (RenderSection section : this.sections.values()) {
            if (section.getPendingUpdate() == 0 || section.isDisposed()) continue;
            section.setPendingUpdate(0, System.nanoTime());
            section.lastSubmittedFrame = this.frame;
            // Built at once on this thread, so every pending section is built this frame, while
            // Sodium builds on worker threads.
            results.add(new ChunkBuilderMeshingTask(section, this.frame, new LevelSlice(this.world)).execute());
        }
        if (!results.isEmpty()) this.processChunkBuildResults(results);
        CameraTransform camera = viewport.getTransform();
        if (this.lastCamera == null || camera.x != this.lastCamera.x || camera.y != this.lastCamera.y || camera.z != this.lastCamera.z) {
            this.lastCamera = camera;
            this.markGraphDirty();
        }
        if (this.needsUpdate()) {
            this.visible = new SectionCollector();
            this.culler.findVisible(this.visible, viewport, renderDistance, useOcclusionCulling, this.frame);
            this.needsGraphUpdate = false;
        }
        return this.visible;
    }

    /** The sections a shadow pass culled from the viewport finds, leaving the frame's visible sections as they are. */
    public SectionCollector findShadowVisible(Viewport viewport, float renderDistance) {
        this.shadowVisible = new SectionCollector();
        this.culler.findVisible(this.shadowVisible, viewport, renderDistance, true, ++this.frame);
        return this.shadowVisible;
    }

    /** Stand-in only: the sections the last frame's culling and the last shadow pass found. */
    public String visibleCounts() {
        return "sections " + this.visible.sections.size() + " shadow " + this.shadowVisible.sections.size();
    }

    private void addSection(int x, int y, int z) {
        long key = class_4076.method_18685(x, y, z);
        if (this.sections.containsKey(key)) return;
        RenderSection section = new RenderSection(x, y, z);
        section.setPendingUpdate(ChunkUpdateTypes.INITIAL_BUILD, System.nanoTime());
        this.sections.put(key, section);
        // Faces: down, up, north, south, west, east; the opposite face is index ^ 1.
        int[][] offsets = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
        for (int face = 0; face < 6; face++) {
            RenderSection adj = this.sections.get(class_4076.method_18685(x + offsets[face][0], y + offsets[face][1], z + offsets[face][2]));
            if (adj == null) continue;
            section.adjacent[face] = adj;
            adj.adjacent[face ^ 1] = section;
        }
        this.markGraphDirty();
    }

    /** Marks a section (section coordinates) for rebuilding. */
    public void scheduleRebuild(int x, int y, int z) {
        RenderSection section = this.sections.get(class_4076.method_18685(x, y, z));
        if (section != null) section.setPendingUpdate(ChunkUpdateTypes.join(section.getPendingUpdate(), REBUILD), System.nanoTime());
    }

    /** The blocks of the uploaded meshes of the sections the last culling found visible. */
    public LongSet meshedBlocks() {
        LongSet out = new LongOpenHashSet();
        for (RenderSection s : this.visible.sections) {
            LongArrayList meshed = this.regions.uploaded.get(class_4076.method_18685(s.getOriginX() >> 4, s.getOriginY() >> 4, s.getOriginZ() >> 4));
            if (meshed != null) out.addAll(meshed);
        }
        return out;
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
