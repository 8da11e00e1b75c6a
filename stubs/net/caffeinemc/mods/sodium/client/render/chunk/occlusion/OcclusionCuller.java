// Stand-in for Sodium's section culler: a breadth-first walk over linked sections from the camera's
// section, limited by render distance, outward direction and (optionally) face connectivity.
package net.caffeinemc.mods.sodium.client.render.chunk.occlusion;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import java.util.ArrayDeque;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.RenderSectionVisitor;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.caffeinemc.mods.sodium.client.util.collections.ReadQueue;
import net.caffeinemc.mods.sodium.client.util.collections.WriteQueue;
import net.minecraft.class_4076;

public class OcclusionCuller {
    private final Long2ReferenceMap<RenderSection> sections;
    private final int minSectionY, maxSectionY;

    public OcclusionCuller(Long2ReferenceMap<RenderSection> sections, int minSectionY, int maxSectionY) {
        this.sections = sections;
        this.minSectionY = minSectionY;
        this.maxSectionY = maxSectionY;
    }

    public void findVisible(RenderSectionVisitor visitor, Viewport viewport, float searchDistance,
                            boolean useOcclusionCulling, int frame) {
        SectionQueue queue = new SectionQueue();
        this.init(visitor, queue, viewport, useOcclusionCulling, frame);
        // One deque serves as both the read queue and the write queue, so sections come out in
        // plain breadth-first order; Sodium's culler alternates two queues and flips them between
        // passes.
        processQueue(visitor, viewport, searchDistance, useOcclusionCulling, frame, queue, queue);
    }

    private static void processQueue(RenderSectionVisitor visitor, Viewport viewport, float searchDistance,
                                     boolean useOcclusionCulling, int frame,
                                     ReadQueue<RenderSection> readQueue, WriteQueue<RenderSection> writeQueue) {
        class_4076 origin = viewport.getChunkCoord();
        RenderSection section;
        while ((section = readQueue.dequeue()) != null) {
            if (!isSectionVisible(section, viewport, searchDistance)) continue;
            visitor.visit(section);
            int connections = useOcclusionCulling
                    ? VisibilityEncoding.getConnections(section.getVisibilityData(), section.getIncomingDirections()) : 63;
            visitNeighbors(writeQueue, section, connections & getOutwardDirections(origin, section), frame);
        }
    }

    private static boolean isSectionVisible(RenderSection section, Viewport viewport, float maxDistance) {
        // Only the distance test is made here, whereas Sodium's culler also tests the section's
        // box against the viewport frustum.
        return isWithinRenderDistance(viewport.getTransform(), section, maxDistance);
    }

    /** Horizontal distance and vertical distance from the camera to the section's box. */
    private static boolean isWithinRenderDistance(CameraTransform camera, RenderSection section, float maxDistance) {
        double dx = outside(camera.x, section.getOriginX());
        double dy = outside(camera.y, section.getOriginY());
        double dz = outside(camera.z, section.getOriginZ());
        return dx * dx + dz * dz < maxDistance * maxDistance && dy < maxDistance;
    }

    private static double outside(double p, int min) {
        return Math.max(0, Math.max(min - p, p - (min + 16)));
    }

    /** Faces of the section that point away from the origin section (bits as in VisibilityEncoding). */
    private static int getOutwardDirections(class_4076 origin, RenderSection section) {
        int x = section.getOriginX() >> 4, y = section.getOriginY() >> 4, z = section.getOriginZ() >> 4;
        int mask = 0;
        if (y <= origin.method_10264()) mask |= 1;
        if (y >= origin.method_10264()) mask |= 1 << 1;
        if (z <= origin.method_10260()) mask |= 1 << 2;
        if (z >= origin.method_10260()) mask |= 1 << 3;
        if (x <= origin.method_10263()) mask |= 1 << 4;
        if (x >= origin.method_10263()) mask |= 1 << 5;
        return mask;
    }

    /** Queues each neighbour across the flagged faces once per frame, recording the face it is entered by. */
    private static void visitNeighbors(WriteQueue<RenderSection> queue, RenderSection section, int flags, int frame) {
        for (int face = 0; face < 6; face++) {
            RenderSection adj = (flags & (1 << face)) != 0 ? section.getAdjacent(face) : null;
            if (adj == null) continue;
            if (adj.getLastVisibleFrame() != frame) {
                adj.setLastVisibleFrame(frame);
                adj.setIncomingDirections(0);
                queue.enqueue(adj);
            }
            adj.setIncomingDirections(adj.getIncomingDirections() | 1 << (face ^ 1));
        }
    }

    private void init(RenderSectionVisitor visitor, WriteQueue<RenderSection> queue, Viewport viewport,
                      boolean useOcclusionCulling, int frame) {
        class_4076 origin = viewport.getChunkCoord();
        if (origin.method_10264() >= this.minSectionY && origin.method_10264() <= this.maxSectionY) {
            this.initWithinWorld(visitor, queue, viewport, useOcclusionCulling, frame);
        } else {
            // Above or below the world: start from the nearest layer's section.
            int y = Math.clamp(origin.method_10264(), this.minSectionY, this.maxSectionY);
            visitRoot(visitor, queue, this.getRenderSection(origin.method_10263(), y, origin.method_10260()),
                    useOcclusionCulling, frame);
        }
    }

    private void initWithinWorld(RenderSectionVisitor visitor, WriteQueue<RenderSection> queue, Viewport viewport,
                                 boolean useOcclusionCulling, int frame) {
        class_4076 origin = viewport.getChunkCoord();
        visitRoot(visitor, queue, this.getRenderSection(origin.method_10263(), origin.method_10264(), origin.method_10260()),
                useOcclusionCulling, frame);
    }

    private static void visitRoot(RenderSectionVisitor visitor, WriteQueue<RenderSection> queue, RenderSection root,
                                  boolean useOcclusionCulling, int frame) {
        if (root == null) return;
        root.setLastVisibleFrame(frame);
        root.setIncomingDirections(0);
        visitor.visit(root);
        visitNeighbors(queue, root, useOcclusionCulling ? VisibilityEncoding.getConnections(root.getVisibilityData()) : 63, frame);
    }

    /** Section coordinates. */
    private RenderSection getRenderSection(int x, int y, int z) {
        return this.sections.get(class_4076.method_18685(x, y, z));
    }

    private static final class SectionQueue implements ReadQueue<RenderSection>, WriteQueue<RenderSection> {
        private final ArrayDeque<RenderSection> deque = new ArrayDeque<>();

        @Override
        public RenderSection dequeue() {
            return this.deque.poll();
        }

        @Override
        public void enqueue(RenderSection section) {
            this.deque.add(section);
        }
    }
}
