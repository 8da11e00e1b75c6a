package com.dorlezo.isocraft.occlusion;

import java.util.Arrays;

/** One-based active story index and total story count; 0/0 means unknown. */
public record FloorLevel(int current, int total) {
    public static final FloorLevel UNKNOWN = new FloorLevel(0, 0);

    public FloorLevel {
        boolean unknown = current == 0 && total == 0;
        // Mixed forms such as 0/3 or 2/1 are rejected; known levels require 1 <= current <= total.
        if (!unknown && (current < 1 || total < 1 || current > total)) {
            throw new IllegalArgumentException("Floor level must be unknown or one-based within its total");
        }
    }

    public boolean known() { return current > 0; }

    /**
     * Resolves the band's level from the separator heights. A bound equal to
     * Integer.MIN_VALUE is treated as unbounded; a present bound must be one
     * of the separators, and the two bounds must be adjacent, otherwise the
     * level is unknown.
     */
    public static FloorLevel resolve(StoryBand band, int[] separatorYs) {
        if (band == null || !band.active() || separatorYs == null || separatorYs.length == 0) return UNKNOWN;
        // Integer.MIN_VALUE stands for an unbounded side, so it is dropped before duplicates are
        // removed and the heights sorted.
        int[] sorted = Arrays.stream(separatorYs)
            .filter(separator -> separator != Integer.MIN_VALUE)
            .distinct()
            .sorted()
            .toArray();
        // One more story than separators, so a length of Integer.MAX_VALUE would overflow the
        // total.
        if (sorted.length == 0 || sorted.length == Integer.MAX_VALUE) return UNKNOWN;
        int lowerIndex;
        if (band.lowerSeparatorY() == Integer.MIN_VALUE) {
            lowerIndex = -1;
        } else {
            lowerIndex = Arrays.binarySearch(sorted, band.lowerSeparatorY());
            if (lowerIndex < 0) return UNKNOWN;
        }
        int upperIndex;
        if (band.upperSeparatorY() == Integer.MIN_VALUE) {
            upperIndex = sorted.length;
        } else {
            upperIndex = Arrays.binarySearch(sorted, band.upperSeparatorY());
            if (upperIndex < 0) return UNKNOWN;
        }
        // The bounds must enclose exactly one gap; e.g. separators {64, 80}, with band bounds 64
        // and 80, give lower 0, upper 1, level 2 of 3.
        if (upperIndex != lowerIndex + 1) return UNKNOWN;
        return new FloorLevel(lowerIndex + 2, sorted.length + 1);
    }
}
