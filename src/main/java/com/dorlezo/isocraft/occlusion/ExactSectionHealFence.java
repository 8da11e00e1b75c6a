/*
 * Accumulates section keys that need a refresh and keeps them until one generation object has been
 * presented on two consecutive observe() calls, then empties itself. Adding sections that are not
 * already held restarts confirmation, so the new sections still wait two presented frames.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

/**
 * Keeps targeted section refreshes required until the same generation has
 * been presented for two consecutive frames.
 */
public final class ExactSectionHealFence {
    private static final int PRESENTATION_CONFIRMATIONS = 2;

    private LongSet sections = LongSets.EMPTY_SET;
    private Object observedGeneration;
    private int presentedTicks;

    public void require(LongSet additions) {
        if (additions == null) throw new IllegalArgumentException("heal sections");
        // When nothing new is added, it returns early so confirmations already counted are kept.
        if (additions.isEmpty() || sections.containsAll(additions)) return;
        LongOpenHashSet union = new LongOpenHashSet(sections);
        union.addAll(additions);
        sections = LongSets.unmodifiable(union);
        observedGeneration = null;
        presentedTicks = 0;
    }

    public void observe(Object generation, boolean presented) {
        if (!active()) return;
        if (generation == null) throw new IllegalArgumentException("heal generation");
        // Compared by identity, so a different generation object restarts the count even if it is
        // equal.
        if (generation != observedGeneration) {
            observedGeneration = generation;
            presentedTicks = 0;
        }
        presentedTicks = presented ? presentedTicks + 1 : 0;
        // For example, (g, true) then (g, true) clears the fence; (g, true) then (h, true) leaves
        // the count at 1.
        if (presentedTicks >= PRESENTATION_CONFIRMATIONS) clear();
    }

    public boolean active() {
        return !sections.isEmpty();
    }

    public LongSet sections() {
        return sections;
    }

    public void clear() {
        sections = LongSets.EMPTY_SET;
        observedGeneration = null;
        presentedTicks = 0;
    }
}
