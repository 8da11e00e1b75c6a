/*
 * Accumulates changed sections across calls and returns, on each update, the deferred ones that
 * are now among the roots; with no roots it returns everything deferred. State is not synchronized
 * and persists until reset.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

/**
 * Defers changed sections until they appear among the current roots; while
 * there are no roots, every deferred section is released at once.
 */
public final class CameraProofSectionPlanner {
    /**
     * Compared by reference, so a new but equal generation object still counts as a change.
     */
    private Object generationIdentity;
    /**
     * Sentinel so the first update sees the roots as changed, unless its revision is also
     * Long.MIN_VALUE and its roots are empty.
     */
    private long rootRevision = Long.MIN_VALUE;
    private LongSet roots = LongSets.EMPTY_SET;
    private final LongOpenHashSet deferred = new LongOpenHashSet();

    public LongSet update(Object generation, LongSet changed,
                          LongSet currentRoots, long currentRootRevision) {
        if (generation == null || changed == null || currentRoots == null) {
            throw new IllegalArgumentException("camera proof section state");
        }
        boolean generationChanged = generation != generationIdentity;
        // Either a new revision or different contents marks the roots as changed.
        boolean rootsChanged = currentRootRevision != rootRevision
            || !roots.equals(currentRoots);
        if (generationChanged) generationIdentity = generation;
        if (!changed.isEmpty()) deferred.addAll(changed);

        LongSet scheduled;
        if (currentRoots.isEmpty()) {
            // No roots yet: release everything deferred.
            scheduled = drainDeferred();
        } else if (generationChanged || rootsChanged || !changed.isEmpty()) {
            scheduled = promoteRoots(currentRoots);
        } else {
            scheduled = LongSets.EMPTY_SET;
        }
        // Roots are stored after scheduling, so promotion uses the caller's current set, not the
        // stored one.
        if (rootsChanged) {
            roots = immutableCopy(currentRoots);
            rootRevision = currentRootRevision;
        }
        return scheduled;
    }

    public void reset() {
        generationIdentity = null;
        rootRevision = Long.MIN_VALUE;
        roots = LongSets.EMPTY_SET;
        deferred.clear();
    }

    int deferredCount() {
        return deferred.size();
    }

    private LongSet promoteRoots(LongSet currentRoots) {
        LongOpenHashSet ready = new LongOpenHashSet();
        LongIterator iterator = deferred.iterator();
        while (iterator.hasNext()) {
            long section = iterator.nextLong();
            if (currentRoots.contains(section)) {
                ready.add(section);
                // Removing through the iterator drops the section from the deferred set during the
                // scan.
                iterator.remove();
            }
        }
        return immutable(ready);
    }

    private LongSet drainDeferred() {
        if (deferred.isEmpty()) return LongSets.EMPTY_SET;
        // Copy first, because the clear below would otherwise empty a view of the deferred set.
        LongSet result = LongSets.unmodifiable(new LongOpenHashSet(deferred));
        deferred.clear();
        return result;
    }

    private static LongSet immutableCopy(LongSet source) {
        return source.isEmpty() ? LongSets.EMPTY_SET
            : LongSets.unmodifiable(new LongOpenHashSet(source));
    }

    private static LongSet immutable(LongOpenHashSet source) {
        return source.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(source);
    }
}
