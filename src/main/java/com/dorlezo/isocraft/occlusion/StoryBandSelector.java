/*
 * Divides a legacy vertical interior range into stories using separator heights and picks the
 * story around the player's feet. Separators outside the legacy range are dropped, and duplicates
 * are merged. With none left, NONE signals that there is no multi-story evidence. A player outside
 * the range or standing exactly on a separator gets an ambiguous result. Example: range 60..80,
 * separators {64, 72, 90}, feet 66 keep [64, 72] and give a band of 65..71 with separators 64 and
 * 72.
 */
package com.dorlezo.isocraft.occlusion;

import java.util.Arrays;

/** Splits the single-section occlusion column into authored vertical stories. */
public final class StoryBandSelector {
    public record Selection(
            StoryBand band,
            boolean multiStoryEvidence,
            boolean ambiguous) {
        public static final Selection NONE =
                new Selection(StoryBand.NONE, false, false);
    }

    private StoryBandSelector() {}

    /**
     * Selects the single contiguous band containing the player. The legacy
     * column remains authoritative wherever raw evidence is absent or unsound.
     */
    public static Selection select(
            int legacyMinInteriorY,
            int legacyMaxInteriorY,
            int playerFeetY,
            int[] separatorYs) {
        if (legacyMinInteriorY > legacyMaxInteriorY) {
            throw new IllegalArgumentException("Legacy interior range is inverted");
        }
        if (separatorYs == null || separatorYs.length == 0) {
            return Selection.NONE;
        }

        int[] sorted = Arrays.stream(separatorYs)
                             .filter(separator -> separator >= legacyMinInteriorY
                                     && separator <= legacyMaxInteriorY)
                             .distinct()
                             .sorted()
                             .toArray();
        if (sorted.length == 0) {
            return Selection.NONE;
        }

        // A player outside the retained column, or standing on a separator,
        // stays on the existing one-section model.
        if (playerFeetY < legacyMinInteriorY || playerFeetY > legacyMaxInteriorY) {
            // The result is ambiguous rather than NONE because separators exist, so the latch
            // stays in reacquiring mode instead of clearing.
            return new Selection(StoryBand.NONE, true, true);
        }

        int lower = StoryBand.NO_SEPARATOR;
        int upper = StoryBand.NO_SEPARATOR;
        // The separators are ascending, so lower ends as the highest separator below the feet and
        // upper is fixed at the first one above.
        for (int separator : sorted) {
            if (separator == playerFeetY) {
                return new Selection(StoryBand.NONE, true, true);
            }
            if (separator < playerFeetY) {
                lower = separator;
            } else if (upper == StoryBand.NO_SEPARATOR) {
                upper = separator;
            }
        }

        // A missing separator on either side extends the band to that end of the legacy range. For
        // example, feet 75 with only separator 64 give a band of 65..80.
        int min = lower == StoryBand.NO_SEPARATOR
                ? legacyMinInteriorY
                : lower + 1;
        int max = upper == StoryBand.NO_SEPARATOR
                ? legacyMaxInteriorY
                : upper - 1;
        if (min > max || playerFeetY < min || playerFeetY > max) {
            return new Selection(StoryBand.NONE, true, true);
        }
        return new Selection(
                new StoryBand(min, max, lower, upper),
                true,
                false);
    }
}
