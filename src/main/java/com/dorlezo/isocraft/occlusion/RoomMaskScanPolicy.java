/*
 * Side-effect-free predicates that decide when the room mask is rescanned, recentred or fully
 * retried. Movement thresholds compare the absolute value of each delta, taken on long. Stride,
 * radius and tick arguments are validated first, so a bad setting throws instead of silently never
 * triggering.
 */
package com.dorlezo.isocraft.occlusion;

/** Pure decisions for when the room mask should rescan. */
public final class RoomMaskScanPolicy {

    private RoomMaskScanPolicy() {}

    public static boolean playerCellRequiresScan(boolean playerCellChanged, boolean maskEnclosed,
                                                 boolean feetInterior, boolean eyeInterior,
                                                 boolean roofOverhead) {
        // Without a cell change nothing is required. An enclosed mask rescans only once both feet
        // and eye have left the interior; an unenclosed mask rescans only when a roof is overhead.
        if (!playerCellChanged) return false;
        return maskEnclosed
            ? !feetInterior && !eyeInterior
            : roofOverhead;
    }

    public static boolean localMaskRequiresRecentering(boolean localMask, boolean playerCellChanged,
                                                       int deltaX, int deltaY, int deltaZ,
                                                       int horizontalStride, int verticalStride) {
        // The strides are checked before the early return, so an invalid stride throws even when
        // the mask is not local.
        if (horizontalStride <= 0 || verticalStride <= 0) {
            throw new IllegalArgumentException("local mask strides must be positive");
        }
        if (!localMask || !playerCellChanged) return false;
        // Widening to long before Math.abs stops an Integer.MIN_VALUE delta from staying negative.
        // Each axis is tested on its own rather than by distance: with a horizontal stride of 8,
        // delta (8,0,0) recentres, but (7,0,7) does not.
        return Math.abs((long) deltaX) >= horizontalStride
            || Math.abs((long) deltaZ) >= horizontalStride
            || Math.abs((long) deltaY) >= verticalStride;
    }

    public static boolean localMaskRequiresFullRetry(boolean localMask, boolean hasFullScanAnchor,
                                                     int deltaX, int deltaY, int deltaZ,
                                                     int horizontalStride, int verticalStride) {
        if (horizontalStride <= 0 || verticalStride <= 0) {
            throw new IllegalArgumentException("full retry strides must be positive");
        }
        // Unlike recentring, this does not depend on a cell change. A missing full-scan anchor
        // forces a retry whatever the movement.
        if (!localMask) return false;
        return !hasFullScanAnchor
            || Math.abs((long) deltaX) >= horizontalStride
            || Math.abs((long) deltaZ) >= horizontalStride
            || Math.abs((long) deltaY) >= verticalStride;
    }

    /** A local cave scan is used only when neither a full retry nor a full scan vote is pending. */
    public static boolean useLocalCaveScan(boolean planningLocalMask, boolean fullRetryDue,
                                           boolean fullScanVotePending) {
        return planningLocalMask && !fullRetryDue && !fullScanVotePending;
    }

    public static boolean shouldScan(boolean hasBaseline,
                                     boolean playerCellRequiresScan,
                                     boolean topologyDirty,
                                     boolean watchedBlockDirty,
                                     boolean debouncePending,
                                     boolean previousFloodCapped,
                                     long ticksSinceScan,
                                     int fallbackTicks) {
        if (ticksSinceScan < 0L) {
            throw new IllegalArgumentException("Ticks since scan must be non-negative");
        }
        if (fallbackTicks <= 0) {
            throw new IllegalArgumentException("Fallback ticks must be positive");
        }
        // Any single trigger is enough. With a baseline and no dirty or pending flags,
        // fallbackTicks 40 scans at 40 ticks since the last scan but not at 39.
        return !hasBaseline
            || playerCellRequiresScan
            || topologyDirty
            || watchedBlockDirty
            || debouncePending
            || previousFloodCapped
            || ticksSinceScan >= fallbackTicks;
    }

    public static boolean affectsBoundedScan(int centerX, int centerZ, int changedX, int changedZ,
                                             int radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("Radius must be non-negative");
        }
        // A square test on X and Z only; Y is ignored. With radius 4 and centre (0,0), a change at
        // (4,-4) counts and one at (5,0) does not.
        return Math.abs((long) changedX - centerX) <= radius
            && Math.abs((long) changedZ - centerZ) <= radius;
    }
}
