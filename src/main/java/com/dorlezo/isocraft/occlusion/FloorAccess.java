package com.dorlezo.isocraft.occlusion;

import java.util.Objects;

/**
 * One vertical access into a story: its entry cell and direction. Up and down
 * accesses are distinct even when their cells match.
 */
public record FloorAccess(long entryCell, FloorAccessDirection direction) {
    public FloorAccess {
        // Null direction is rejected; entryCell is not validated.
        Objects.requireNonNull(direction, "direction");
    }
}
