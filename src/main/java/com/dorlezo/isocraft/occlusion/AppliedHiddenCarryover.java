package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Set;

/** Carries applied hidden entries over to the next hidden set while the world is unchanged. */
public final class AppliedHiddenCarryover {
    private AppliedHiddenCarryover() {}

    /**
     * Does nothing when the world changed or any set is null. Only entries still hidden in the
     * next set are carried, so applied never outgrows hidden.
     */
    public static void copy(boolean sameWorld,
                            LongSet previousHidden, LongSet nextHidden,
                            Set<Long> previousApplied, Set<Long> nextApplied) {
        if (!sameWorld || previousHidden == null || nextHidden == null
            || previousApplied == null || nextApplied == null) return;
        for (long packed : previousApplied) {
            if (nextHidden.contains(packed)) nextApplied.add(packed);
        }
    }
}
