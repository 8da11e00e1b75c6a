package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * Preserves the identity of an unchanged hidden-cell snapshot: an equal
 * candidate is replaced by the previous instance.
 */
public final class HiddenSetIdentity {
    private HiddenSetIdentity() {}

    /**
     * Null is rejected loudly, because returning either set would silently replace an unknown
     * snapshot.
     */
    public static LongSet canonicalize(LongSet previous, LongSet candidate) {
        if (previous == null || candidate == null) {
            throw new IllegalArgumentException("hidden sets must be non-null");
        }
        // The size comparison is a cheap early exit before the full content comparison.
        if (previous == candidate
                || (previous.size() == candidate.size() && previous.equals(candidate))) {
            return previous;
        }
        // A changed candidate is returned as-is, so a caller can detect change with a reference
        // comparison.
        return candidate;
    }
}
