/*
 * Diffs successive hidden block sets into the section meshes that must change, and stamps each
 * touched section with an increasing revision. advance writes the stamps: it raises the revision
 * only when the sets differ, records the new revision for each affected section, and returns the
 * revision together with those sections. lastChangedRevision lets callers compare a section's
 * stamp with the revision their mesh was built at. The instance methods synchronize on the
 * journal; the static dependencies method maps a whole set without touching journal state.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

/** Tracks the vanilla section meshes that depend on hidden-world edits. */
public final class SectionMeshRevisionJournal {
    public record Advance(long revision, LongSet changedSections) {
        public Advance {
            if (revision < 0L || changedSections == null) {
                throw new IllegalArgumentException("mesh journal advance");
            }
        }
    }

    private final Long2LongOpenHashMap lastChanged = new Long2LongOpenHashMap();
    private long revision;

    public SectionMeshRevisionJournal() {
        // A section that has never changed reads as revision 0, which no advance produces, because
        // the first real advance returns 1.
        lastChanged.defaultReturnValue(0L);
    }

    /** Returns a new immutable changed-section snapshot; externally retained snapshots never mutate. */
    public synchronized Advance advance(LongSet previous, LongSet current) {
        if (previous == null || current == null) {
            throw new IllegalArgumentException("hidden sets must be non-null");
        }
        // Equal sets return the current revision with an empty set and leave every stamp
        // untouched.
        if (previous == current || previous.equals(current)) {
            return new Advance(revision, LongSets.EMPTY_SET);
        }
        // This is checked before incrementing, so reaching the limit throws instead of wrapping to
        // a negative revision that Advance would reject.
        if (revision == Long.MAX_VALUE) {
            throw new IllegalStateException("vanilla mesh revision overflow");
        }
        long next = ++revision;
        LongOpenHashSet changedSections = new LongOpenHashSet();
        // Marks the symmetric difference: blocks dropped from previous and blocks added in
        // current. For example, previous {a} and current {b} mark the sections of both a and b at
        // the new revision.
        LongIterator previousBlocks = previous.iterator();
        while (previousBlocks.hasNext()) {
            long blockPos = previousBlocks.nextLong();
            if (!current.contains(blockPos)) markDependencies(blockPos, next, changedSections);
        }
        LongIterator currentBlocks = current.iterator();
        while (currentBlocks.hasNext()) {
            long blockPos = currentBlocks.nextLong();
            if (!previous.contains(blockPos)) markDependencies(blockPos, next, changedSections);
        }
        return new Advance(next, immutable(changedSections));
    }

    public synchronized long lastChangedRevision(long sectionPos) {
        return lastChanged.get(sectionPos);
    }

    /** Returns the immutable set of section meshes that depend on any block in the hidden set. */
    public static LongSet dependencies(LongSet hidden) {
        if (hidden == null) {
            throw new IllegalArgumentException("hidden set must be non-null");
        }
        LongOpenHashSet sections = new LongOpenHashSet();
        LongIterator blocks = hidden.iterator();
        while (blocks.hasNext()) {
            SectionMeshDependencies.forEach(blocks.nextLong(), sections::add);
        }
        return immutable(sections);
    }

    private void markDependencies(long blockPos, long changedAtRevision, LongOpenHashSet changedSections) {
        SectionMeshDependencies.forEach(blockPos, sectionPos -> {
            // A later advance overwrites this stamp, so lastChanged keeps only the newest revision
            // for each section.
            lastChanged.put(sectionPos, changedAtRevision);
            changedSections.add(sectionPos);
        });
    }

    private static LongSet immutable(LongOpenHashSet source) {
        // An empty result returns the shared EMPTY_SET. Otherwise the set is wrapped read-only
        // over a set this class never writes again, so a returned snapshot cannot change.
        return source.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(source);
    }
}
