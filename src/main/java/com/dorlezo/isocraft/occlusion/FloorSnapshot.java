/*
 * Normalises active-story state on construction. A null band becomes StoryBand.NONE, and accesses
 * and level fall back to empty and UNKNOWN unless the band is active.
 */
package com.dorlezo.isocraft.occlusion;

import java.util.List;

/**
 * Immutable active-story state. Accesses and level are kept only while the
 * band is active.
 */
public record FloorSnapshot(StoryBand band, List<FloorAccess> accesses, FloorLevel level) {
    public static final FloorSnapshot NONE = new FloorSnapshot(StoryBand.NONE, List.of(), FloorLevel.UNKNOWN);

    public FloorSnapshot(StoryBand band, List<FloorAccess> accesses) {
        this(band, accesses, FloorLevel.UNKNOWN);
    }

    public FloorSnapshot {
        band = band == null ? StoryBand.NONE : band;
        // List.copyOf keeps the record unaffected if the caller later edits its list, and it
        // throws on null elements.
        accesses = band.active() && accesses != null && !accesses.isEmpty()
            ? List.copyOf(accesses) : List.of();
        level = band.active() && level != null ? level : FloorLevel.UNKNOWN;
    }

    public boolean active() { return band.active(); }

    public boolean levelKnown() { return active() && level.known(); }
}
