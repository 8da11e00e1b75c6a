/*
 * Checks the renderer-family precedence rule and that the RevealBackendPolicy constructor refuses
 * mesh or mask pipelines that do not belong with the family it is given.
 */
package com.dorlezo.isocraft.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorlezo.isocraft.compat.RevealBackendPolicy.MaskPipeline;
import com.dorlezo.isocraft.compat.RevealBackendPolicy.MeshPipeline;

import org.junit.jupiter.api.Test;

/** Iris over Sodium over vanilla, and only the mesh and mask pipelines each family pairs. */
class RendererCompatRulesTest {
    @Test
    void irisWinsOverSodiumWhichWinsOverVanilla() {
        // When the second flag is true it decides alone: Iris comes out whether or not the first
        // flag is also set.
        assertEquals(RendererFamily.IRIS, RendererFamily.fromPresence(true, true));
        assertEquals(RendererFamily.IRIS, RendererFamily.fromPresence(false, true));
        // Only the first flag set yields Sodium, and neither flag set falls through to vanilla.
        assertEquals(RendererFamily.SODIUM, RendererFamily.fromPresence(true, false));
        assertEquals(RendererFamily.VANILLA, RendererFamily.fromPresence(false, false));
    }

    @Test
    void mismatchedMeshAndMaskPipelinesAreRejected() {
        // Each case gives the constructor a family and at least one pipeline of another family.
        // Vanilla with the Sodium mesh, Sodium with the vanilla terrain-shader mask and Iris with
        // the vanilla mesh must each throw.
        assertThrows(IllegalArgumentException.class,
                () -> new RevealBackendPolicy(RendererFamily.VANILLA, MeshPipeline.SODIUM, MaskPipeline.POST_PROCESS));
        assertThrows(IllegalArgumentException.class,
                () -> new RevealBackendPolicy(RendererFamily.SODIUM, MeshPipeline.SODIUM, MaskPipeline.VANILLA_TERRAIN_SHADER));
        assertThrows(IllegalArgumentException.class,
                () -> new RevealBackendPolicy(RendererFamily.IRIS, MeshPipeline.VANILLA, MaskPipeline.POST_PROCESS));
    }
}
