package com.dorlezo.isocraft.occlusion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The corridor walk steps one face at a time and always ends in the end point's cell. */
class CameraCorridorTest {
    /**
     * Each case must end in the cell holding the end point and move to a face-sharing neighbour at
     * every step, even when two crossings fall at the same t.
     */
    @Test
    void endsInTheEndCellWhenTheLastCrossingsTie() {
        // From a whole-number x and z the last x and z crossings both fall at t = 1; and an x that
        // starts in its end cell meets the last z crossing at t = 1.
        double[][] cases = {{0, 1.62, 0, -3, 5.5, 3}, {0.7, 0.5, 0.5, 0, 0.5, 3}};
        for (double[] c : cases) {
            List<int[]> cells = new ArrayList<>();
            CameraCorridor.visit(c[0], c[1], c[2], c[3], c[4], c[5], 0, (x, y, z) -> cells.add(new int[]{x, y, z}));
            // Floor, not a bare cast, so that a negative end maps to the cell below it: -0.5
            // becomes -1, where a cast would give 0.
            int[] end = {(int) Math.floor(c[3]), (int) Math.floor(c[4]), (int) Math.floor(c[5])};
            assertArrayEquals(end, cells.getLast());
            for (int i = 1; i < cells.size(); i++) {
                int[] a = cells.get(i - 1), b = cells.get(i);
                // A Manhattan distance of exactly 1 between consecutive cells rules out diagonal
                // jumps, skipped cells and repeated cells.
                assertEquals(1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) + Math.abs(a[2] - b[2]));
            }
        }
    }

    @Test
    void theBaseRequirementAloneRequiresTheCorridor() {
        // The first flag alone, with the other two false, is enough.
        assertTrue(CameraCorridor.required(true, false, false));
    }
}
