package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Set;

/**
 * Proves that required hidden positions and sections have been presented in the
 * current render generation. Every required position must be in the current
 * hidden set and, when acknowledgement is required, also applied.
 */
public final class HiddenPresentationPolicy {
    private HiddenPresentationPolicy() {}

    /**
     * A null argument means "not presented" rather than an exception. An empty required set is
     * presented trivially.
     */
    public static boolean allPresented(LongSet required, LongSet currentHidden,
                                        Set<Long> applied, boolean acknowledgementRequired) {
        if (required == null || currentHidden == null || applied == null) return false;
        for (LongIterator i = required.iterator(); i.hasNext();) {
            long pos = i.nextLong();
            // Membership in the current hidden set is always required; acknowledgement adds an
            // applied check on top of it.
            if (!currentHidden.contains(pos)) return false;
            if (acknowledgementRequired && !applied.contains(pos)) return false;
        }
        return true;
    }

    /**
     * Exact-generation carve gate. The current hidden set must equal the expected
     * one and, when acknowledgement is required, every required section must have
     * been presented.
     */
    public static boolean exactGenerationSectionsPresented(LongSet expectedHidden, LongSet currentHidden,
                                                           LongSet requiredSections,
                                                           Set<Long> presentedSections,
                                                           boolean acknowledgementRequired) {
        // Any null input fails the gate, so a caller with no expectation never passes by accident.
        if (expectedHidden == null || currentHidden == null || requiredSections == null
                || presentedSections == null) return false;
        // Set equality by content, not identity; an expected set equal to the current one passes
        // even as a different instance.
        if (!currentHidden.equals(expectedHidden)) return false;
        // Without acknowledgement the required sections are ignored entirely, including an empty
        // or missing-section list.
        if (!acknowledgementRequired) return true;
        for (LongIterator i = requiredSections.iterator(); i.hasNext();) {
            if (!presentedSections.contains(i.nextLong())) return false;
        }
        return true;
    }
}
