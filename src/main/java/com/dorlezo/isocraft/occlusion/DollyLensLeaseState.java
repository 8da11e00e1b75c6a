/*
 * Holds the single set published for a dolly-lens lease. publish() stores the union of a broad set
 * and a live-core set, adopt() stores a given set unchanged, and transfer() hands over the stored
 * set and resets to empty. The union helper returns the broad set itself whenever the live core
 * adds nothing, so a new set is built only when needed.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

/** Immutable-once-published compositor for a dolly-lens lease. */
public final class DollyLensLeaseState {
    private LongSet output = LongSets.EMPTY_SET;

    /** Publishes the retained output as broad ∪ live core. */
    public LongSet publish(LongSet broad, LongSet liveCore) {
        requireSet(broad, "broad");
        requireSet(liveCore, "liveCore");
        output = union(broad, liveCore);
        return output;
    }

    /** Installs an already finalized output as is. */
    public void adopt(LongSet finalizedOutput) {
        requireSet(finalizedOutput, "finalizedOutput");
        output = finalizedOutput;
    }

    public LongSet output() { return output; }

    /** Returns the current output and clears the lease. */
    public LongSet transfer() {
        LongSet retained = output;
        // clear only replaces the field, so the reference captured above is still returned intact.
        clear();
        return retained;
    }

    public void clear() {
        output = LongSets.EMPTY_SET;
    }

    private static LongSet union(LongSet first, LongSet second) {
        // Scans for the first element absent from first and only then copies both sets; a live
        // core that is a subset of broad returns broad itself.
        if (second.isEmpty()) return first;
        LongIterator additions = second.iterator();
        while (additions.hasNext()) {
            if (!first.contains(additions.nextLong())) {
                LongOpenHashSet result = new LongOpenHashSet(first);
                result.addAll(second);
                return LongSets.unmodifiable(result);
            }
        }
        return first;
    }

    private static void requireSet(LongSet value, String name) {
        if (value == null) throw new IllegalArgumentException(name);
    }
}
