/*
 * Decides whether a small enclosed local-cave pocket gets compact-pocket handling and, per
 * fragment, whether the solid pass may cut it. active() gates everything, and shaderFlag() turns
 * its result into a bit for the shader. directShaderCut() and authoredShellDiscardThreshold()
 * share one guard: solid pipeline, inside the fixed viewport, not a playable floor face, not below
 * the player floor band, and nearer the camera than the player plane by a clearance. Any failed
 * condition yields false or 0.
 */
package com.dorlezo.isocraft.occlusion;

/**
 * Decides whether a small enclosed local-cave pocket is active and which
 * fragments of it the solid shader may cut.
 */
public final class CompactPocketPolicy {
    /**
     * Bit value 4, returned by shaderFlag only while the pocket is active.
     */
    public static final int SHADER_FLAG = 0b100;
    /**
     * Both limits are inclusive, so a pocket of exactly 48 cells over 6 columns still qualifies;
     * anything larger is treated as not compact.
     */
    public static final int MAX_INTERIOR_CELLS = 48;
    public static final int MAX_INTERIOR_COLUMNS = 6;
    public static final double AUTHORED_SHELL_DISCARD_FRACTION = 0.75;
    /** Minimum depth margin on the camera side of the player plane. */
    public static final double PLAYER_PLANE_CLEARANCE = 0.1;
    /**
     * The player depth must exceed this, so a zero or near-zero player depth turns culling off
     * entirely.
     */
    private static final double AXIS_EPSILON = 1.0e-3;

    private CompactPocketPolicy() {}

    public static boolean active(boolean replacementRenderer, boolean localCave, boolean enclosed,
                                 int interiorCells, int interiorColumns) {
        // Negative counts are invalid input and throw; zero counts are valid but mean no interior,
        // so active returns false.
        if (interiorCells < 0 || interiorColumns < 0) {
            throw new IllegalArgumentException("compact pocket topology counts");
        }
        return !replacementRenderer && localCave && enclosed
                && interiorCells > 0 && interiorCells <= MAX_INTERIOR_CELLS
                && interiorColumns > 0 && interiorColumns <= MAX_INTERIOR_COLUMNS;
    }

    public static int shaderFlag(boolean active) {
        return active ? SHADER_FLAG : 0;
    }

    /** Only cull when clearly in front of the player plane. */
    public static boolean cameraSideOfPlayerPlane(double fragmentDepth, double playerDepth) {
        // With player depth 5.0 a fragment needs depth below 4.9 to count; 4.95 falls inside the
        // clearance and is kept. NaN or infinite depths always give false.
        return Double.isFinite(fragmentDepth) && Double.isFinite(playerDepth)
                && playerDepth > AXIS_EPSILON
                && fragmentDepth < playerDepth - PLAYER_PLANE_CLEARANCE;
    }

    public static boolean directShaderCut(boolean compactPocket, boolean candidateOutsideMask,
                                          boolean solidPipeline, boolean insideFixedViewport,
                                          boolean playableFloorFace, boolean belowPlayerFloorBand,
                                          double fragmentDepth, double playerDepth) {
        // Short-circuits, so the geometry guard is evaluated only for candidates outside the mask
        // in an active pocket.
        return compactPocket && candidateOutsideMask
                && guardedGeometry(solidPipeline, insideFixedViewport, playableFloorFace,
                belowPlayerFloorBand, fragmentDepth, playerDepth);
    }

    /**
     * Returns 0.75 scaled by the reveal strength (capped at 1) for guarded
     * authored-shell faces; everything else gets 0.
     */
    public static double authoredShellDiscardThreshold(boolean compactPocket,
                                                       boolean authoredShellFace,
                                                       boolean solidPipeline,
                                                       boolean insideFixedViewport,
                                                       boolean playableFloorFace,
                                                       boolean belowPlayerFloorBand,
                                                       double fragmentDepth,
                                                       double playerDepth,
                                                       double revealStrength) {
        // A non-positive or non-finite strength returns 0 before any geometry check runs.
        if (!Double.isFinite(revealStrength) || revealStrength <= 0.0) return 0.0;
        if (!compactPocket || !authoredShellFace
                || !guardedGeometry(solidPipeline, insideFixedViewport, playableFloorFace,
                belowPlayerFloorBand, fragmentDepth, playerDepth)) {
            return 0.0;
        }
        // Strength is capped at 1, so the threshold never exceeds 0.75; for example, strength 0.4
        // gives 0.4 * 0.75 = 0.3.
        return Math.min(revealStrength, 1.0) * AUTHORED_SHELL_DISCARD_FRACTION;
    }

    private static boolean guardedGeometry(boolean solidPipeline, boolean insideFixedViewport,
                                           boolean playableFloorFace, boolean belowPlayerFloorBand,
                                           double fragmentDepth, double playerDepth) {
        return solidPipeline && insideFixedViewport
                && !playableFloorFace && !belowPlayerFloorBand
                && cameraSideOfPlayerPlane(fragmentDepth, playerDepth);
    }
}
