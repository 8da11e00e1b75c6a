package com.dorlezo.isocraft.occlusion;

/**
 * A bounded reveal band in one raw stack. Its separators are the nearest
 * separator below and above the interior; a missing side is expressed with
 * {@link #NO_SEPARATOR}.
 */
public record StoryBand(
		int minInteriorY,
		int maxInteriorY,
		int lowerSeparatorY,
		int upperSeparatorY) {
    /** Marks a side that has no separator. */
    public static final int NO_SEPARATOR = Integer.MIN_VALUE;

    /** The inactive inverted interval. */
    public static final StoryBand NONE =
            new StoryBand(Integer.MAX_VALUE, Integer.MIN_VALUE,
                          NO_SEPARATOR, NO_SEPARATOR);

    /**
     * NONE is the only band allowed to have its interior inverted.
     */
    public StoryBand {
        boolean inactiveSentinel = minInteriorY == Integer.MAX_VALUE
                && maxInteriorY == Integer.MIN_VALUE
                && lowerSeparatorY == NO_SEPARATOR
                && upperSeparatorY == NO_SEPARATOR;
        if (!inactiveSentinel && minInteriorY > maxInteriorY)
            throw new IllegalArgumentException("Story interior range is inverted");
    }

    public boolean active() {
        // An inverted range means the band is inactive and contains no Y.
        return minInteriorY <= maxInteriorY;
    }

    public boolean contains(int y) {
        return active() && y >= minInteriorY && y <= maxInteriorY;
    }

    /** Two active bands are the same story when they share both separators. */
    public boolean sameStoryAs(StoryBand other) {
        // Interior bounds are ignored, so a band that shifts inside the same separators is still
        // the same story; a missing separator on both sides still matches.
        return other != null && active() && other.active()
                && lowerSeparatorY == other.lowerSeparatorY
                && upperSeparatorY == other.upperSeparatorY;
    }
}
