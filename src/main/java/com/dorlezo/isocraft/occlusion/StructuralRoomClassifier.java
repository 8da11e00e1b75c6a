package com.dorlezo.isocraft.occlusion;

/**
 * Deterministic confidence policy for local structural interiors.
 * Roof is weighted most, but the wall and floor gates keep a roofed
 * perimeter around open ground from becoming an interior.
 */
public final class StructuralRoomClassifier {
    /** Entry threshold is higher than the retain threshold. */
    public static final double ENTER_THRESHOLD = 0.68;
    public static final double RETAIN_THRESHOLD = 0.38;
    private static final double MIN_STRUCTURAL_WALL_COVERAGE = 0.1875;
    private static final double MIN_OPEN_FRONT_ROOF_COVERAGE = 0.8;
    private static final double MIN_RETAIN_ROOF_COVERAGE = 0.45;
    private static final double MIN_STRUCTURAL_FLOOR_COVERAGE = 0.55;
    public static final int MAX_HOLD_ORIGIN_DRIFT = 4;

    private static final double ROOF_WEIGHT = 0.50;
    private static final double WALL_WEIGHT = 0.35;
    private static final double FLOOR_WEIGHT = 0.10;
    private static final double OVERBURDEN_WEIGHT = 0.05;

    private StructuralRoomClassifier() {}

    public record Metrics(double roofCoverage, double wallCoverage,
                          double floorCoverage, double overburdenCoverage) {}

    public record Result(double confidence, boolean interior) {}

    public static Result classify(Metrics metrics, boolean retainEligible) {
        // Confidence is computed first so a null metrics still yields 0.0 in the result.
        double confidence = confidence(metrics);
        if (metrics == null) return new Result(confidence, false);

        // Each coverage is clamped to 0..1 and non-finite values count as 0.
        double roof = unit(metrics.roofCoverage());
        double walls = unit(metrics.wallCoverage());
        double floor = unit(metrics.floorCoverage());
        double overburden = unit(metrics.overburdenCoverage());
        boolean broadWall = walls >= MIN_STRUCTURAL_WALL_COVERAGE;
        boolean supported = floor >= MIN_STRUCTURAL_FLOOR_COVERAGE;
        boolean openFrontRoom = roof >= MIN_OPEN_FRONT_ROOF_COVERAGE
                && broadWall && supported;
        // Cave structures need at least half overburden, some roof and floor support, but are only
        // used on the retain path.
        boolean caveStructure = overburden >= 0.50
                && roof >= MIN_RETAIN_ROOF_COVERAGE && supported;
        // Strong weighted agreement is decisive, but still needs broad wall coverage.
        boolean strongWeightedStructure = confidence >= ENTER_THRESHOLD && broadWall;
        boolean interior = openFrontRoom || strongWeightedStructure;
        // Hysteresis: the lower retain threshold only applies when the caller marks the cell
        // eligible to keep its interior state.
        if (!interior && retainEligible) {
            boolean stableEdge = roof >= MIN_RETAIN_ROOF_COVERAGE
                    && broadWall && supported
                    && confidence >= RETAIN_THRESHOLD;
            interior = stableEdge || (caveStructure && broadWall && confidence >= RETAIN_THRESHOLD);
        }
        return new Result(confidence, interior);
    }

    /** A seed needs two roofed directions when the feet cell is passable, otherwise one. */
    public static boolean seedEligible(boolean feetPassable, int roofedDirections) {
        return roofedDirections >= (feetPassable ? 2 : 1);
    }

    /**
     * Holds an indeterminate result while feet or eye is interior and the origin
     * has drifted by at most {@link #MAX_HOLD_ORIGIN_DRIFT} on every axis.
     */
    public static boolean indeterminateHoldEligible(boolean feetInterior,
            boolean eyeInterior, int originDeltaX, int originDeltaY, int originDeltaZ) {
        return (feetInterior || eyeInterior)
                && withinHoldDrift(originDeltaX)
                && withinHoldDrift(originDeltaY)
                && withinHoldDrift(originDeltaZ);
    }

    public static double confidence(Metrics metrics) {
        if (metrics == null) return 0.0;
        // Weights total 1.0, so confidence stays in 0..1; e.g. roof 1, walls 0.5, floor 1,
        // overburden 0 gives 0.775.
        return ROOF_WEIGHT * unit(metrics.roofCoverage())
                + WALL_WEIGHT * unit(metrics.wallCoverage())
                + FLOOR_WEIGHT * unit(metrics.floorCoverage())
                + OVERBURDEN_WEIGHT * unit(metrics.overburdenCoverage());
    }

    private static double unit(double value) {
        if (!Double.isFinite(value)) return 0.0;
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static boolean withinHoldDrift(int delta) {
        // Widened to long because Math.abs(Integer.MIN_VALUE) stays negative in int and would pass
        // the check.
        return Math.abs((long) delta) <= MAX_HOLD_ORIGIN_DRIFT;
    }
}
