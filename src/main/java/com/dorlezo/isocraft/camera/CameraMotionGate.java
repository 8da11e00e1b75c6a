package com.dorlezo.isocraft.camera;

/**
 * Tracks one camera trajectory revision through preparation, staged movement and arrival. Stage grants
 * are monotonic, so duplicate, skipped, stale, or non-advancing callbacks cannot manufacture completion.
 */
public final class CameraMotionGate {
    public enum Phase {
        IDLE,
        PREPARING,
        MOVING,
        TARGET_REACHED
    }

    private long revision;
    private Phase phase = Phase.IDLE;
    private int grantedStage;
    private double grantedFraction;

    /**
     * Starts a new trajectory and returns the only revision whose callbacks may advance it. The counter
     * wraps back to 1 instead of overflowing.
     */
    public long request() {
        // Wraps to 1 rather than 0, so a wrapped counter never returns to the initial value the
        // gate holds before any request.
        revision = revision == Long.MAX_VALUE ? 1L : revision + 1L;
        phase = Phase.PREPARING;
        grantedStage = 0;
        grantedFraction = 0.0;
        return revision;
    }

    /** Commits exactly the next stage; any jump, repeat, or non-advancing fraction is rejected. */
    public boolean authorizeThrough(long expectedRevision, int stage, double fraction) {
        // Every rejection leaves the gate untouched, so a stale revision or a repeated stage
        // cannot undo a stage that was already granted.
        if ((phase != Phase.PREPARING && phase != Phase.MOVING)
                || revision != expectedRevision
                || stage != grantedStage + 1
                || !Double.isFinite(fraction)
                || fraction <= grantedFraction
                || fraction > 1.0) return false;
        grantedStage = stage;
        grantedFraction = fraction;
        // The first accepted stage moves the gate out of PREPARING, and later stages keep it in
        // MOVING.
        phase = Phase.MOVING;
        return true;
    }

    /** Certifies arrival only after a stage with fraction 1 has been authorized. */
    public boolean markTargetReached(long expectedRevision) {
        // Because each fraction must be at most 1, a fraction of at least 1 here means a stage
        // with exactly 1.0 was granted.
        if (phase != Phase.MOVING || revision != expectedRevision || grantedFraction < 1.0) return false;
        phase = Phase.TARGET_REACHED;
        return true;
    }

    /** Returns the gate to idle once the target has been reached for the given revision. */
    public boolean finish(long expectedRevision) {
        if (phase != Phase.TARGET_REACHED || revision != expectedRevision) return false;
        phase = Phase.IDLE;
        return true;
    }

    /**
     * Bumping the revision makes callbacks still in flight for the abandoned trajectory fail their
     * revision check.
     */
    public void cancel() {
        revision = revision == Long.MAX_VALUE ? 1L : revision + 1L;
        phase = Phase.IDLE;
        grantedStage = 0;
        grantedFraction = 0.0;
    }

    public long revision() { return revision; }

    public Phase phase() { return phase; }

    public int grantedStage() { return grantedStage; }

    public double grantedFraction() { return grantedFraction; }

    public boolean awaitingPreparation() { return phase == Phase.PREPARING; }

    public boolean moving() { return phase == Phase.MOVING; }

    /** A trajectory that has reached its target still occupies the gate until it is finished. */
    public boolean targetReached() { return phase == Phase.TARGET_REACHED; }

    public boolean active() { return phase != Phase.IDLE; }
}
