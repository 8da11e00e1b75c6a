/*
 * Stores the required blocks, explicit sections, their combined section set and a revision as one
 * snapshot that is replaced whole on every real change. Writers are synchronized and compare
 * contents first, so an equal requirement leaves the revision unchanged; readers take the volatile
 * snapshot without locking and always see fields from a single write.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

/**
 * Publishes the current camera-presentation requirement as one immutable
 * snapshot; the section set is never mutated in place.
 */
public final class CameraPresentationRootState {
    private record Snapshot(LongSet requiredBlocks,
                            LongSet explicitSections,
                            LongSet sections,
                            long revision) {}

    /**
     * Volatile lets sections() and revision() read without the lock and still see a fully built
     * snapshot.
     */
    private volatile Snapshot snapshot =
        new Snapshot(LongSets.EMPTY_SET, LongSets.EMPTY_SET,
            LongSets.EMPTY_SET, 0);

    /** Sets the required blocks with no explicit sections. */
    public synchronized boolean setRequiredBlocks(LongSet requiredBlocks) {
        return setRequirement(requiredBlocks, LongSets.EMPTY_SET);
    }

    public synchronized boolean setRequirement(LongSet requiredBlocks,
                                               LongSet explicitSections) {
        if (requiredBlocks == null || explicitSections == null) {
            throw new IllegalArgumentException("camera presentation requirement");
        }
        Snapshot current = snapshot;
        // Returns false without a new revision when both sets equal the stored ones by contents.
        if (current.requiredBlocks().equals(requiredBlocks)
            && current.explicitSections().equals(explicitSections)) return false;
        // Copying detaches the snapshot from the caller's sets, which may change later.
        LongSet nextBlocks = immutableCopy(requiredBlocks);
        LongSet nextExplicit = immutableCopy(explicitSections);
        LongSet nextSections = union(
            BlockSectionSet.fromBlocks(nextBlocks), nextExplicit);
        // The revision rises by one per accepted change, letting readers detect a new requirement.
        snapshot = new Snapshot(nextBlocks, nextExplicit, nextSections,
            current.revision() + 1);
        return true;
    }

    public LongSet sections() {
        return snapshot.sections();
    }

    public long revision() {
        return snapshot.revision();
    }

    private static LongSet immutableCopy(LongSet source) {
        return source.isEmpty() ? LongSets.EMPTY_SET
            : LongSets.unmodifiable(new LongOpenHashSet(source));
    }

    private static LongSet union(LongSet blockSections, LongSet explicit) {
        // When the explicit sections add nothing, the block-derived set is reused as is.
        if (explicit.isEmpty() || blockSections.containsAll(explicit)) {
            return blockSections;
        }
        LongOpenHashSet result = new LongOpenHashSet(blockSections);
        result.addAll(explicit);
        return LongSets.unmodifiable(result);
    }
}
