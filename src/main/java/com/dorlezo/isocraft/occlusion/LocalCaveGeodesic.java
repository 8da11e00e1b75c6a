/*
 * Computes, as a 0-1 breadth-first search, the fewest horizontal steps from a seed cell to each
 * reachable cell keyed by a long position, capped at the reveal radius. The caller loops:
 * pollSettled returns the next cell in nondecreasing step order, then calls relaxFrom for its
 * neighbours with that cell's count. The best-count map, the settled set and the two parallel
 * queues are state shared by both calls.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

/**
 * Incremental expansion of horizontal step counts from a seed cell.
 * Vertical edges cost nothing and are queued at the front; each cell is
 * settled at most once.
 */
public final class LocalCaveGeodesic {
    public static final int UNREACHABLE = Integer.MAX_VALUE;

    private final Long2IntOpenHashMap bestSteps = new Long2IntOpenHashMap();
    private final LongOpenHashSet settled = new LongOpenHashSet();
    private final LongArrayFIFOQueue positions = new LongArrayFIFOQueue();
    private final IntArrayFIFOQueue queuedSteps = new IntArrayFIFOQueue();

    public LocalCaveGeodesic(long seed) {
        // Unseen positions read as UNREACHABLE, so any candidate within reach beats them.
        bestSteps.defaultReturnValue(UNREACHABLE);
        bestSteps.put(seed, 0);
        positions.enqueue(seed);
        queuedSteps.enqueue(0);
    }

    public boolean relaxFrom(long position, int currentSteps, boolean verticalEdge) {
        int candidate = LocalCavePolicy.horizontalStepsAfterEdge(currentSteps, verticalEdge);
        // Cells past the reveal radius are never queued: from 10 steps a horizontal edge gives 11
        // and is rejected.
        if (!LocalCavePolicy.withinHorizontalReveal(candidate)) return false;
        if (settled.contains(position) || candidate >= bestSteps.get(position)) return false;
        bestSteps.put(position, candidate);
        if (verticalEdge) {
            positions.enqueueFirst(position);
            queuedSteps.enqueueFirst(candidate);
        } else {
            positions.enqueue(position);
            queuedSteps.enqueue(candidate);
        }
        return true;
    }

    public Cell pollSettled() {
        while (positions.size() > 0) {
            long position = positions.dequeueLong();
            int steps = queuedSteps.dequeueInt();
            // A later relax lowered this cell's count, so the newer queue entry is handled
            // instead.
            if (steps != bestSteps.get(position)) continue; // stale correction
            if (!settled.add(position)) continue;
            return new Cell(position, steps);
        }
        return null;
    }

    public int bestHorizontalSteps(long position) { return bestSteps.get(position); }

    public int settledCount() { return settled.size(); }

    public record Cell(long position, int horizontalSteps) {}
}
