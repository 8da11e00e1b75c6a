package com.dorlezo.isocraft.occlusion;

/** Pure identity and epoch checks applied after asynchronous mesh generation. */
public final class MeshGenerationFence {

    /** The recovery a rejected output may receive. */
    public enum RejectedOutputRecovery {
        NONE,
        INITIAL_BUILD,
        REBUILD
    }

    private MeshGenerationFence() {
    }

    public static boolean isCurrent(final Object capturedGeneration,
                                    final Object currentGeneration) {
        // Generations are compared by identity, not equals, and a null captured generation is
        // never current.
        return capturedGeneration != null && capturedGeneration == currentGeneration;
    }

    /**
     * True when the epoch is unchanged, both revisions lie within
     * {@code [0, currentRevision]}, and the section has not changed after the
     * captured revision.
     */
    public static boolean sectionCompatible(final Object capturedEpoch,
                                            final Object currentEpoch,
                                            final long capturedRevision,
                                            final long currentRevision,
                                            final long sectionLastChangedRevision) {
        // A missing or replaced epoch, or a revision that is negative or ahead of the current one,
        // makes the output incompatible.
        if (capturedEpoch == null
                || capturedEpoch != currentEpoch
                || capturedRevision < 0L
                || capturedRevision > currentRevision
                || sectionLastChangedRevision < 0L
                || sectionLastChangedRevision > currentRevision) {
            return false;
        }
        // The output is still valid only if the section last changed at or before the revision it
        // was built from.
        return sectionLastChangedRevision <= capturedRevision;
    }

    /**
     * A rejected job is retired only while one is running and its output frame
     * has reached the last submitted frame.
     */
    public static boolean shouldRetireRejectedJob(final boolean hasRunningJob,
                                                  final int outputSubmitFrame,
                                                  final int lastSubmittedFrame) {
        // Frames are compared as plain ints, so a newer submission makes the output stale.
        return hasRunningJob && outputSubmitFrame >= lastSubmittedFrame;
    }

    /**
     * Chooses the recovery for a rejected output: none if disposed or if the
     * output frame is older than the last submitted frame, otherwise a rebuild
     * or an initial build depending on whether the section was built.
     */
    public static RejectedOutputRecovery rejectedOutputRecovery(final boolean disposed,
                                                                final boolean built,
                                                                final int outputSubmitFrame,
                                                                final int lastSubmittedFrame) {
        // A disposed section gets no recovery, and neither does output superseded by a later
        // submission.
        if (disposed || outputSubmitFrame < lastSubmittedFrame) {
            return RejectedOutputRecovery.NONE;
        }
        return built ? RejectedOutputRecovery.REBUILD
                : RejectedOutputRecovery.INITIAL_BUILD;
    }

    /** A graph update is needed if the original call asked for one or work was re-armed. */
    public static boolean requiresGraphUpdate(final boolean originalResult,
                                              final boolean rearmedWork) {
        return originalResult || rearmedWork;
    }
}
