/*
 * Checks the angle, decay and interpolation helpers with fixed values, then the target convergence
 * check on yaw wrap and non-finite input.
 */
package com.dorlezo.isocraft.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlezo.isocraft.camera.CameraTargetConvergence;

import org.junit.jupiter.api.Test;

/** The easing rules the camera's motion and its end check rest on. */
class EasingTest {
    @Test
    void wrapHalfLifeAndShortestTurn() {
        // The range is half-open: 180 wraps to -180, and 630 less 720 gives -90.
        assertEquals(-180.0, Easing.wrapDegrees(180.0));
        assertEquals(-90.0, Easing.wrapDegrees(630.0));
        assertEquals(10.0, Easing.expDecay(10.0, 0.0, 0.5, 0.0));
        // Elapsed time equal to the half-life halves the gap: 10 to 5.
        assertEquals(5.0, Easing.expDecay(10.0, 0.0, 0.5, 0.5), 1e-9);
        // -12 plus half of the -23 gap gives -23.5.
        assertEquals(-23.5, Easing.lerp(0.5, -12, -35));
        // From 170 toward -170 the short way passes 180, not 0.
        assertEquals(180.0, Easing.expDecayAngle(170.0, -170.0, 1.0, 1.0), 1e-9);
    }

    @Test
    void convergenceWrapsYawAndRejectsNonFiniteValues() {
        assertTrue(CameraTargetConvergence.reached(359.99, -0.01, 30, 30, 45, 45, 1, 1));
        assertFalse(CameraTargetConvergence.reached(45, 45, 30, 30, 45, 46, 1, 1));
        assertFalse(CameraTargetConvergence.reached(Double.NaN, 45, 30, 30, 45, 45, 1, 1));
    }
}
