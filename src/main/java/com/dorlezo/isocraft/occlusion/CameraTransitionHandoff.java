/*
 * Tracks which packed cells are published as hidden while the camera moves between poses, as a
 * staged state machine driven by the caller's frame loop. begin opens stage 1 in PREPARING.
 * confirmStage grants a pending stage once it has been presented on two consecutive frames, and
 * queueStage then opens the next stage while MOVING. After the final grant, beginConvergence aims
 * at the final carve plus accumulated safety, and converge walks CONVERGING, then HEALING, then
 * IDLE, again waiting two presented frames per step. Sets are replaced rather than mutated: union
 * and without return their input when nothing changes, so identity comparisons detect real edits,
 * and a revision number rejects calls from an older transition.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

/**
 * Synchronous camera publication state for growing a survivor and retiring supersets.
 */
public final class CameraTransitionHandoff {
    /**
     * Consecutive presented frames needed before confirmStage grants a stage or converge advances;
     * any unpresented frame resets the count to zero.
     */
    private static final int PRESENTATION_CONFIRMATIONS = 2;

    /**
     * IDLE until begin, PREPARING until stage 1 is confirmed, MOVING while later stages are
     * granted, CONVERGING after beginConvergence or a camera release, HEALING once the target has
     * been presented.
     */
    public enum Phase {
        IDLE,
        PREPARING,
        MOVING,
        CONVERGING,
        HEALING
    }

    private Phase phase = Phase.IDLE;
    /**
     * Positive while active and zero after clear; guarded methods compare it with the caller's
     * expectedRevision so that stale calls are ignored or rejected.
     */
    private long revision;
    private int finalStage;
    private int grantedStage;
    /**
     * Zero means no stage awaits presentation; stages otherwise run 1..finalStage, one at a time.
     */
    private int pendingStage;
    private int presentedTicks;
    /**
     * The set that output() publishes; it grows by union and shrinks only through exclusion or the
     * CONVERGING-to-HEALING step of converge.
     */
    private LongSet envelope = LongSets.EMPTY_SET;
    /**
     * Only grown while PREPARING or MOVING, so safety found later widens the envelope but not the
     * convergence target.
     */
    private LongSet accumulatedSafety = LongSets.EMPTY_SET;
    private LongSet pendingRequirement = LongSets.EMPTY_SET;
    private LongSet grantedSections = LongSets.EMPTY_SET;
    private LongSet target = LongSets.EMPTY_SET;
    private LongSet retirementSections = LongSets.EMPTY_SET;
    /**
     * Not reset by begin, so sections carried out of a released or abandoned HEALING phase are
     * merged into retirementSections at the next CONVERGING-to-HEALING step, even in a later
     * transition.
     */
    private LongSet carriedHealSections = LongSets.EMPTY_SET;
    /**
     * Set when the envelope changes during convergence without a released camera; converge then
     * stops counting frames until a release clears it.
     */
    private boolean requiresReprepare;
    private boolean cameraReleased;

    /**
     * Requires a positive revision and finalStage of at least 1. The envelope starts as the
     * already hidden cells plus the first requirement, so nothing currently hidden reappears.
     */
    public void begin(long newRevision, LongSet currentlyHidden, int newFinalStage,
            LongSet firstRequirement) {
        requireSet(currentlyHidden, "currentlyHidden");
        requireSet(firstRequirement, "firstRequirement");
        if (newRevision <= 0L) throw new IllegalArgumentException("revision");
        if (newFinalStage < 1) throw new IllegalArgumentException("finalStage");
        revision = newRevision;
        finalStage = newFinalStage;
        grantedStage = 0;
        pendingStage = 1;
        envelope = union(currentlyHidden, firstRequirement);
        accumulatedSafety = LongSets.EMPTY_SET;
        pendingRequirement = firstRequirement;
        grantedSections = LongSets.EMPTY_SET;
        target = LongSets.EMPTY_SET;
        retirementSections = LongSets.EMPTY_SET;
        requiresReprepare = false;
        cameraReleased = false;
        presentedTicks = 0;
        phase = Phase.PREPARING;
    }

    /**
     * Appends a strictly consecutive stage. Only one stage may await presentation at a time,
     * and its requirement is added to the envelope immediately.
     */
    public boolean queueStage(long expectedRevision, int stage, LongSet requirement) {
        requireSet(requirement, "requirement");
        if (phase != Phase.MOVING || revision != expectedRevision
                || pendingStage != 0 || stage != grantedStage + 1 || stage > finalStage) {
            return false;
        }
        pendingStage = stage;
        pendingRequirement = requirement;
        // The requirement is published at once, so its cells are already hidden in the frames that
        // confirmStage counts.
        envelope = union(envelope, requirement);
        presentedTicks = 0;
        return true;
    }

    /** Promotes the pending grant once it has been presented on consecutive frames. */
    public boolean confirmStage(long expectedRevision, int expectedStage, boolean presented) {
        if ((phase != Phase.PREPARING && phase != Phase.MOVING)
                || revision != expectedRevision
                || pendingStage != expectedStage || pendingStage == 0) {
            return false;
        }
        presentedTicks = presented ? presentedTicks + 1 : 0;
        if (presentedTicks < PRESENTATION_CONFIRMATIONS) return false;
        grantedStage = pendingStage;
        grantedSections = BlockSectionSet.fromBlocks(pendingRequirement);
        pendingStage = 0;
        pendingRequirement = LongSets.EMPTY_SET;
        presentedTicks = 0;
        // The first grant moves PREPARING to MOVING; later grants keep MOVING.
        phase = Phase.MOVING;
        return true;
    }

    /** Adds first-stage footing to the pending requirement before that stage is granted. */
    public void extendPreparationEnvelope(long expectedRevision, LongSet additionalEnvelope) {
        requireSet(additionalEnvelope, "additionalEnvelope");
        if (phase != Phase.PREPARING || revision != expectedRevision
                || grantedStage != 0 || pendingStage != 1) {
            throw new IllegalStateException("camera transition is not preparing its first stage");
        }
        envelope = union(envelope, additionalEnvelope);
        pendingRequirement = union(pendingRequirement, additionalEnvelope);
        presentedTicks = 0;
    }

    /** Starts converging toward the final carve plus accumulated safety once the final stage is granted. */
    public void beginConvergence(long expectedRevision, LongSet finalCarve) {
        requireSet(finalCarve, "finalCarve");
        if (phase != Phase.MOVING || revision != expectedRevision
                || pendingStage != 0 || grantedStage != finalStage) {
            throw new IllegalStateException("camera transition has not granted its final stage");
        }
        target = union(finalCarve, accumulatedSafety);
        retirementSections = SectionRetirementRequirement.ownerSections(envelope, target);
        envelope = union(envelope, target);
        grantedSections = LongSets.EMPTY_SET;
        requiresReprepare = false;
        cameraReleased = false;
        presentedTicks = 0;
        phase = Phase.CONVERGING;
    }

    /** Keeps the source envelope as current publication while releasing camera for catch-up. */
    public boolean releaseCameraAtRetainedEnvelope(long expectedRevision) {
        if ((phase != Phase.CONVERGING && phase != Phase.HEALING)
                || revision != expectedRevision || !requiresReprepare) return false;
        retainEnvelopeForReleasedCamera();
        return true;
    }

    /** Releases the final eye after survivor preparation but before target presentation. */
    public boolean releaseCameraForQueuedSuccessor(long expectedRevision) {
        if ((phase != Phase.MOVING && phase != Phase.CONVERGING
                    && phase != Phase.HEALING)
                || revision != expectedRevision
                || cameraReleased || pendingStage != 0 || grantedStage != finalStage) {
            return false;
        }
        retainEnvelopeForReleasedCamera();
        return true;
    }

    /**
     * Releases the source only after its target pose has been rendered for two frames.
     */
    public boolean releaseCameraAfterTargetPresentation(long expectedRevision) {
        if (phase == Phase.HEALING && revision == expectedRevision
                && !cameraReleased && pendingStage == 0 && grantedStage == finalStage) {
            retainEnvelopeForReleasedCamera();
            return true;
        }
        return false;
    }

    /** Returns a released successor to the exact already-visible source publication. */
    public boolean abandonCamera() {
        if (phase == Phase.IDLE || cameraReleased) return false;
        if (phase == Phase.HEALING) carriedHealSections = union(carriedHealSections,
                retirementSections);
        target = envelope;
        accumulatedSafety = LongSets.EMPTY_SET;
        pendingRequirement = LongSets.EMPTY_SET;
        pendingStage = 0;
        grantedSections = LongSets.EMPTY_SET;
        retirementSections = LongSets.EMPTY_SET;
        requiresReprepare = false;
        cameraReleased = true;
        presentedTicks = 0;
        phase = Phase.CONVERGING;
        return true;
    }

    /**
     * Shared by the three release methods. HEALING retirement sections are carried rather than
     * lost, and the target collapses to the envelope so that converge only re-presents what is
     * already published.
     */
    private void retainEnvelopeForReleasedCamera() {
        if (phase == Phase.HEALING) carriedHealSections = union(carriedHealSections,
                retirementSections);
        target = envelope;
        retirementSections = LongSets.EMPTY_SET;
        grantedSections = LongSets.EMPTY_SET;
        requiresReprepare = false;
        cameraReleased = true;
        presentedTicks = 0;
        phase = Phase.CONVERGING;
    }

    /**
     * Adds safety cells to the envelope; while preparing or moving they are also kept for the
     * convergence target.
     */
    public void accumulateSafety(LongSet safetyCore) {
        requireSet(safetyCore, "safetyCore");
        if (phase == Phase.IDLE) throw new IllegalStateException("camera transition is idle");
        if (phase == Phase.PREPARING || phase == Phase.MOVING) {
            accumulatedSafety = union(accumulatedSafety, safetyCore);
        }
        LongSet extended = union(envelope, safetyCore);
        // This identity test works because union returns envelope itself when safetyCore adds
        // nothing, so an unchanged set does not reset progress.
        if (extended != envelope) {
            envelope = extended;
            if (cameraReleased) {
                if (phase == Phase.HEALING) carriedHealSections = union(carriedHealSections,
                        retirementSections);
                target = envelope;
                retirementSections = LongSets.EMPTY_SET;
                requiresReprepare = false;
                presentedTicks = 0;
                phase = Phase.CONVERGING;
            } else if (phase == Phase.CONVERGING || phase == Phase.HEALING) {
                presentedTicks = 0;
                requiresReprepare = true;
            }
        }
    }

    /**
     * Advances the converged publication when its current survivor appears two frames in a row.
     * While a reprepare is required, presentation is not counted.
     */
    public LongSet converge(boolean presented) {
        if (phase != Phase.CONVERGING && phase != Phase.HEALING) {
            throw new IllegalStateException("camera transition is not converging");
        }
        if (requiresReprepare) return envelope;
        presentedTicks = presented ? presentedTicks + 1 : 0;
        if (presentedTicks < PRESENTATION_CONFIRMATIONS) return envelope;
        if (phase == Phase.CONVERGING) {
            envelope = target;
            // Heal sections carried from earlier releases are retired alongside this transition's
            // own sections.
            retirementSections = union(retirementSections, carriedHealSections);
            carriedHealSections = LongSets.EMPTY_SET;
            presentedTicks = 0;
            phase = Phase.HEALING;
            return envelope;
        }

        // The target is captured before clear empties it; the caller receives the final published
        // set.
        LongSet finalCarve = target;
        clear();
        return finalCarve;
    }

    /**
     * Removes one cell from the envelope, safety, pending and target sets; when the cell is in
     * none of them, applyExclusion sees identical sets and changes nothing.
     */
    public void exclude(long packedPos) {
        if (phase == Phase.IDLE) return;
        applyExclusion(without(envelope, packedPos), without(accumulatedSafety, packedPos),
                without(pendingRequirement, packedPos), without(target, packedPos));
    }

    /** Removes many current cells in one copy-on-write pass and one publication reset. */
    public void excludeAll(LongSet packedPositions) {
        requireSet(packedPositions, "packedPositions");
        if (phase == Phase.IDLE || packedPositions.isEmpty()) return;
        applyExclusion(without(envelope, packedPositions), without(accumulatedSafety, packedPositions),
                without(pendingRequirement, packedPositions), without(target, packedPositions));
    }

    /**
     * Any real removal resets frame counting. A released camera restarts convergence on the
     * shrunken envelope, and an unreleased one in convergence must reprepare.
     */
    private void applyExclusion(LongSet nextEnvelope, LongSet nextAccumulatedSafety,
            LongSet nextPending, LongSet nextTarget) {
        if (nextEnvelope == envelope && nextAccumulatedSafety == accumulatedSafety
                && nextPending == pendingRequirement && nextTarget == target) return;
        envelope = nextEnvelope;
        accumulatedSafety = nextAccumulatedSafety;
        pendingRequirement = nextPending;
        target = nextTarget;
        presentedTicks = 0;
        if (cameraReleased) {
            if (phase == Phase.HEALING) carriedHealSections = union(carriedHealSections,
                    retirementSections);
            target = envelope;
            retirementSections = LongSets.EMPTY_SET;
            requiresReprepare = false;
            phase = Phase.CONVERGING;
        } else if (phase == Phase.CONVERGING || phase == Phase.HEALING) {
            requiresReprepare = true;
        }
    }

    public LongSet output() {
        // Throws while IDLE, so callers check active() first.
        if (phase == Phase.IDLE) throw new IllegalStateException("camera transition is idle");
        return envelope;
    }

    public LongSet pendingRequirement() { return pendingRequirement; }

    public LongSet accumulatedSafety() { return accumulatedSafety; }

    public LongSet grantedSections() { return grantedSections; }

    public LongSet target() { return target; }

    public LongSet retirementSections() { return retirementSections; }

    public LongSet carriedHealSections() { return carriedHealSections; }

    public boolean requiresReprepare() { return requiresReprepare; }

    public boolean cameraReleased() { return cameraReleased; }

    public Phase phase() { return phase; }

    public long revision() { return revision; }

    public int finalStage() { return finalStage; }

    public int grantedStage() { return grantedStage; }

    public int pendingStage() { return pendingStage; }

    public boolean active() { return phase != Phase.IDLE; }

    /**
     * Returns every field to its initial value, including carriedHealSections, which begin itself
     * leaves alone.
     */
    public void clear() {
        phase = Phase.IDLE;
        revision = 0L;
        finalStage = 0;
        grantedStage = 0;
        pendingStage = 0;
        presentedTicks = 0;
        envelope = LongSets.EMPTY_SET;
        accumulatedSafety = LongSets.EMPTY_SET;
        pendingRequirement = LongSets.EMPTY_SET;
        grantedSections = LongSets.EMPTY_SET;
        target = LongSets.EMPTY_SET;
        retirementSections = LongSets.EMPTY_SET;
        carriedHealSections = LongSets.EMPTY_SET;
        requiresReprepare = false;
        cameraReleased = false;
    }

    /**
     * Returns first when second adds nothing, otherwise an unmodifiable merged copy; callers rely
     * on that identity to mean no change.
     */
    private static LongSet union(LongSet first, LongSet second) {
        if (second.isEmpty() || first.containsAll(second)) return first;
        LongOpenHashSet union = new LongOpenHashSet(first);
        union.addAll(second);
        return LongSets.unmodifiable(union);
    }

    /**
     * A copy that becomes empty is replaced by the shared empty set.
     */
    private static LongSet without(LongSet source, long packedPos) {
        if (!source.contains(packedPos)) return source;
        LongOpenHashSet copy = new LongOpenHashSet(source);
        copy.remove(packedPos);
        return copy.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(copy);
    }

    /**
     * The copy is made lazily on the first hit, so when no position is present the source object
     * itself comes back.
     */
    private static LongSet without(LongSet source, LongSet packedPositions) {
        if (source.isEmpty() || packedPositions.isEmpty()) return source;
        LongOpenHashSet copy = null;
        LongIterator iterator = packedPositions.iterator();
        while (iterator.hasNext()) {
            long packed = iterator.nextLong();
            if (!source.contains(packed)) continue;
            if (copy == null) copy = new LongOpenHashSet(source);
            copy.remove(packed);
        }
        if (copy == null) return source;
        return copy.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(copy);
    }

    private static void requireSet(LongSet value, final String name) {
        if (value == null) throw new IllegalArgumentException(name);
    }
}
