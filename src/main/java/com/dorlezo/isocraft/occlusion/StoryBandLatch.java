/*
 * Smooths a stream of story-band selections so that a new story is applied only after consecutive
 * confirmations. observe returns LEGACY and fully clears state when there is no multi-story
 * evidence. It also returns LEGACY, but keeps the stable band, when the selection is ambiguous or
 * inactive or when stableSupport is false. A band that is the same story as the stable one applies
 * at once. A different story returns PENDING on its first supported sighting and APPLY on the
 * second consecutive one.
 */
package com.dorlezo.isocraft.occlusion;

/** Debounces only story-changing observations while allowing legacy fallback frames. */
public final class StoryBandLatch {
    public enum Decision { APPLY, LEGACY, PENDING }

    private StoryBand stable = StoryBand.NONE;
    private StoryBand candidate = StoryBand.NONE;
    private int votes;
    private boolean reacquiring;

    public Decision observe(StoryBandSelector.Selection selection,
                            boolean stableSupport) {
        if (!selection.multiStoryEvidence()) {
            // Losing multi-story evidence forgets the stable band too, so the next story must
            // again be confirmed twice.
            clear();
            return Decision.LEGACY;
        }
        if (selection.ambiguous() || !selection.band().active()) {
            candidate = StoryBand.NONE;
            votes = 0;
            reacquiring = true;
            return Decision.LEGACY;
        }
        StoryBand observed = selection.band();
        // sameStoryAs compares only the separators, so this refreshes the stored interior bounds
        // while keeping the story.
        if (observed.sameStoryAs(stable)) {
            stable = observed;
            candidate = StoryBand.NONE;
            votes = 0;
            reacquiring = false;
            return Decision.APPLY;
        }
        if (!stableSupport) {
            candidate = StoryBand.NONE;
            votes = 0;
            reacquiring = true;
            return Decision.LEGACY;
        }

        // Votes build only across uninterrupted calls, because every LEGACY or APPLY path resets
        // the candidate to NONE.
        if (observed.sameStoryAs(candidate)) {
            candidate = observed;
            ++votes;
        } else {
            candidate = observed;
            votes = 1;
        }
        // A new story must be observed twice in a row before it is applied.
        if (votes < 2) {
            reacquiring = true;
            return Decision.PENDING;
        }
        stable = observed;
        candidate = StoryBand.NONE;
        votes = 0;
        reacquiring = false;
        return Decision.APPLY;
    }

    public StoryBand stable() {
        return stable;
    }

    public boolean pending() {
        return votes > 0;
    }

    public boolean reacquiring() {
        return reacquiring;
    }

    public void clear() {
        stable = StoryBand.NONE;
        candidate = StoryBand.NONE;
        votes = 0;
        reacquiring = false;
    }
}
