/*
 * Drives one handoff through begin, two stage confirmations, convergence toward a final section,
 * camera release and more convergence steps until it is healing. It then checks that adding a
 * safety set, or excluding the final section, leaves the retirement set exactly as it was captured
 * before.
 */
package com.dorlezo.isocraft.occlusion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

/** A released camera that is healing keeps its pending retirement when the envelope changes. */
class CameraTransitionHandoffTest {
    private static final long SOURCE = class_2338.method_10064(0, 0, 0);
    private static final long FINAL = class_2338.method_10064(40, 0, 0);
    private static final long SAFETY = class_2338.method_10064(1, 0, 0);

    @Test
    void retirementPendingWhileHealingSurvivesSafetyAndExclusion() {
        // Each change runs on its own fresh handoff, so neither run sees the other's state.
        for (Consumer<CameraTransitionHandoff> change : List.<Consumer<CameraTransitionHandoff>>of(
                h -> h.accumulateSafety(LongSets.singleton(SAFETY)), h -> h.exclude(FINAL))) {
            CameraTransitionHandoff h = new CameraTransitionHandoff();
            h.begin(1L, LongSets.EMPTY_SET, 1, LongSets.singleton(SOURCE));
            h.confirmStage(1L, 1, true);
            h.confirmStage(1L, 1, true);
            h.beginConvergence(1L, LongSets.singleton(FINAL));
            // Captured once convergence begins, holding a single section; the later checks compare
            // against this same set after the release and again after the change.
            LongSet retiring = h.retirementSections();
            assertEquals(1, retiring.size());
            h.converge(true);
            h.converge(true);
            h.releaseCameraAfterTargetPresentation(1L);
            h.converge(true);
            h.converge(true);
            // Released and healing, with the source's section still to retire.
            assertEquals(CameraTransitionHandoff.Phase.HEALING, h.phase());
            assertEquals(retiring, h.retirementSections());
            change.accept(h);
            h.converge(true);
            h.converge(true);
            assertEquals(retiring, h.retirementSections());
        }
    }
}
