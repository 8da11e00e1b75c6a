/*
 * Splits a fraction-driven trajectory into evenly spaced samples. Both plan and allSamplesMatch
 * first call refinedSteps, which measures the longest straight chord between neighbouring samples.
 * It raises the step count, within maxSteps and for at most eight passes, until that chord fits
 * the block limit. Both then evaluate the trajectory again at every i / steps from 0 to 1, and a
 * null point throws.
 */
package com.dorlezo.isocraft.camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure helper for dividing a continuous trajectory into a bounded number of camera steps, refining the
 * step count until the longest segment fits the caller's limit. The planner does not query Minecraft.
 */
public final class CameraStagePlanner {
    @FunctionalInterface
    public interface Trajectory {
        CameraTransitionPath.Point at(double fraction);
    }

    @FunctionalInterface
    public interface SamplePredicate {
        boolean test(int index, double fraction, CameraTransitionPath.Point point);
    }

    public record Stage(int index, double fraction, CameraTransitionPath.Point point) {
    }

    private CameraStagePlanner() {
    }

    public static List<Stage> plan(Trajectory trajectory,
                                   int initialSteps,
                                   double maxSegmentBlocks,
                                   int maxSteps) {
        // Points are evaluated again after refinement rather than reused, so the trajectory is
        // called for both the measuring passes and these samples.
        final int steps = refinedSteps(trajectory, initialSteps, maxSegmentBlocks, maxSteps);
        final ArrayList<Stage> stages = new ArrayList<>(steps + 1);
        for (int i = 0; i <= steps; i++) {
            // The last index gives exactly 1.0, so both endpoints are included and the list holds
            // steps + 1 stages.
            final double fraction = (double) i / steps;
            stages.add(new Stage(i, fraction, requirePoint(trajectory.at(fraction))));
        }
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(stages);
    }

    /** Evaluates every final-plan sample without retaining intermediate stage records. */
    public static boolean allSamplesMatch(Trajectory trajectory,
                                          int initialSteps,
                                          double maxSegmentBlocks,
                                          int maxSteps,
                                          SamplePredicate predicate) {
        if (predicate == null) throw new IllegalArgumentException("camera sample predicate");
        final int steps = refinedSteps(trajectory, initialSteps, maxSegmentBlocks, maxSteps);
        for (int i = 0; i <= steps; i++) {
            final double fraction = (double) i / steps;
            final CameraTransitionPath.Point point = requirePoint(trajectory.at(fraction));
            // Stops at the first rejected sample; later points are not evaluated.
            if (!predicate.test(i, fraction, point)) return false;
        }
        return true;
    }

    private static int refinedSteps(Trajectory trajectory,
                                    int initialSteps,
                                    double maxSegmentBlocks,
                                    int maxSteps) {
        // A maxSteps below initialSteps or a non-positive limit is rejected before any sampling.
        if (trajectory == null
                || initialSteps < 1
                || maxSteps < initialSteps
                || !Double.isFinite(maxSegmentBlocks)
                || maxSegmentBlocks <= 0.0) {
            throw new IllegalArgumentException("camera stage bounds");
        }

        int steps = initialSteps;
        final double epsilon = 1.0e-6;
        // Because of the eight-pass cap, the returned count can still leave a segment longer than
        // the limit even when maxSteps is not reached.
        for (int pass = 0; pass < 8; pass++) {
            final double longest = longestSegment(trajectory, steps);
            if (longest <= maxSegmentBlocks + epsilon || steps >= maxSteps) break;
            // The ratio estimates the needed count: 4 steps with a longest chord of 10 and a limit
            // of 2 become ceil(4 * 10 / 2) = 20; steps + 1 forces growth when rounding would not,
            // and maxSteps caps it.
            steps = Math.min(maxSteps, Math.max(steps + 1,
                    (int) Math.ceil(steps * longest / maxSegmentBlocks)));
        }
        return steps;
    }

    /**
     * Makes steps + 1 trajectory calls; the distance is the straight chord, so a path curving
     * between samples can be longer than measured.
     */
    private static double longestSegment(Trajectory trajectory, int steps) {
        CameraTransitionPath.Point previous = requirePoint(trajectory.at(0.0));
        double longest = 0.0;
        for (int i = 1; i <= steps; i++) {
            final CameraTransitionPath.Point next = requirePoint(trajectory.at((double) i / steps));
            longest = Math.max(longest, previous.distanceTo(next));
            previous = next;
        }
        return longest;
    }

    private static CameraTransitionPath.Point requirePoint(CameraTransitionPath.Point point) {
        if (point == null) throw new IllegalArgumentException("trajectory point");
        return point;
    }
}
