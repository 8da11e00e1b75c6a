package com.dorlezo.isocraft.occlusion;

import java.util.Objects;

/** Portal-curtain classification rules for the interior flood. */
public final class PortalTopology {
    /** Maximum number of blocks above a fence gate that its curtain may extend. */
    public static final int MAX_FENCE_GATE_CURTAIN_HEIGHT = 23;

    /** The kind of open portal block. */
    public enum OpenPortalType {
        NONE,
        DOOR,
        FENCE_GATE,
        TRAPDOOR
    }

    public enum CellKind {
        INTERIOR,
        OPEN_PORTAL,
        SOLID_BOUNDARY
    }

    private PortalTopology() {
    }

    public static CellKind classify(final boolean physicallyPassable, final boolean openPortal) {
        return classify(physicallyPassable, openPortal, false);
    }

    /** An open portal or a virtual curtain classifies as a portal regardless of passability. */
    public static CellKind classify(final boolean physicallyPassable,
                                    final boolean openPortal,
                                    final boolean virtualPortalCurtain) {
        // The portal check runs first, so an open portal stays a portal even when it is not
        // passable.
        if (openPortal || virtualPortalCurtain) {
            return CellKind.OPEN_PORTAL;
        }
        return physicallyPassable ? CellKind.INTERIOR : CellKind.SOLID_BOUNDARY;
    }

    /** Whether a fence gate's curtain reaches the given height above it. */
    public static boolean extendsVerticalCurtain(final OpenPortalType type, final int blocksAbove) {
        // Height 0 is the gate itself and is excluded. Only rows 1 to 23 above the gate carry its
        // curtain.
        return type == OpenPortalType.FENCE_GATE
                && blocksAbove > 0
                && blocksAbove <= MAX_FENCE_GATE_CURTAIN_HEIGHT;
    }

    /** Only interior cells expand the flood. */
    public static boolean expandsFlood(final CellKind kind) {
        return kind == CellKind.INTERIOR;
    }

    /**
     * Returns the highest supported ceiling row for the given feet row: the
     * interior radius above the feet plus one headroom row.
     */
    public static int maxSupportedCeilingY(final int feetY, final int interiorRadiusUp) {
        if (interiorRadiusUp < 0) {
            throw new IllegalArgumentException("Interior radius must be non-negative");
        }
        // Example: feet 64 with radius 3 gives ceiling 68.
        return feetY + interiorRadiusUp + 1;
    }

    /**
     * Returns the first index that is floodable and roofed, preferring one that
     * was interior before, or -1 if there is none.
     */
    public static int selectPortalSeed(final boolean[] floodable,
                                       final boolean[] roofed,
                                       final boolean[] previousInterior) {
        Objects.requireNonNull(floodable, "floodable");
        Objects.requireNonNull(roofed, "roofed");
        Objects.requireNonNull(previousInterior, "previousInterior");
        if (floodable.length != roofed.length
                || floodable.length != previousInterior.length) {
            throw new IllegalArgumentException("Portal seed arrays must have equal lengths");
        }
        // The first pass prefers a previously interior seed, which keeps the seed stable between
        // floods. The second pass takes any floodable, roofed cell.
        for (int i = 0; i < floodable.length; ++i) {
            if (floodable[i] && roofed[i] && previousInterior[i]) {
                return i;
            }
        }
        for (int i = 0; i < floodable.length; ++i) {
            if (floodable[i] && roofed[i]) {
                return i;
            }
        }
        return -1;
    }
}
