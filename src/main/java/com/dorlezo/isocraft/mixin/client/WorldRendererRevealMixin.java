/*
 * Runs at the head of method_22710 each frame. It refreshes the cutaway hidden set, schedules
 * section rebuilds through method_8571, and then writes reveal strength, cone, halo, eye offset
 * and viewport values into IsoRevealUbo. Rebuild scheduling keeps state across frames in the
 * fields below and drives a SectionRetryTracker from presented sections, game ticks,
 * render-generation changes and camera presentation roots. It follows one of two paths depending
 * on whether the reveal backend uses the Sodium or the vanilla mesh pipeline. A renderer reset
 * clears all of that state before anything else in the pass, so planning restarts from empty.
 */
package com.dorlezo.isocraft.mixin.client;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.occlusion.CameraProofSectionPlanner;
import com.dorlezo.isocraft.occlusion.CompactPocketPolicy;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;
import com.dorlezo.isocraft.occlusion.LocalCaveViewport;
import com.dorlezo.isocraft.occlusion.RevealSnapshot;
import com.dorlezo.isocraft.occlusion.SectionMeshDependencies;
import com.dorlezo.isocraft.occlusion.SectionRetryTracker;
import com.dorlezo.isocraft.render.CaveVisibilityPolicy;
import com.dorlezo.isocraft.render.IsoRenderPipelines;
import com.dorlezo.isocraft.render.IsoRevealUbo;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4076;
import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_9779;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Updates the reveal uniforms every frame and schedules section rebuilds when the
 * cutaway's hidden set, the render generation or the presentation state changes.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public class WorldRendererRevealMixin {

    /**
     * Compared by reference, not content: a new set instance returned by refreshRenderHidden
     * counts as a change even if it holds the same positions.
     */
    @Unique
    private LongSet isocraft$lastHidden = LongSets.EMPTY_SET;

    /**
     * Per-section retry state shared by both pipelines: sections are refreshed to request work and
     * completed once presented.
     */
    @Unique
    private final SectionRetryTracker isocraft$retries =
            new SectionRetryTracker();

    /**
     * Used only on the vanilla path, where it turns the render generation, changed sections and
     * presentation roots into sections due for a retry.
     */
    @Unique
    private final CameraProofSectionPlanner isocraft$vanillaProofSections =
            new CameraProofSectionPlanner();

    /** Desired hidden set last used to seed retries while Sodium mesh presentation is not operational. */
    @Unique
    private LongSet isocraft$bootstrapDesired = LongSets.EMPTY_SET;

    /**
     * Long.MIN_VALUE is the sentinel for no tick seen yet, so the first frame with a world always
     * produces a retry pulse.
     */
    @Unique private long isocraft$lastRetryTick = Long.MIN_VALUE;

    /**
     * Set after a Sodium renderer reset; keeps the local cave reveal faint until the
     * cave window is ready and the hidden set has been presented again.
     */
    @Unique private boolean isocraft$forceCaveBootstrapPreview;

    /** Render generation and root revision last checked for camera presentation roots (Sodium path). */
    @Unique private Object isocraft$lastReplacementProofGeneration;
    /**
     * Starting at Long.MIN_VALUE makes the first Sodium frame scan the roots, unless the current
     * revision is also Long.MIN_VALUE and the generation is null.
     */
    @Unique private long isocraft$lastReplacementProofRevision = Long.MIN_VALUE;

    @Inject(method = "method_22710", at = @At("HEAD"))
    private void isocraft$updateReveal(class_9922 allocator, class_9779 tickCounter,
                                       boolean renderBlockOutline, class_4184 camera,
                                       Matrix4f positionMatrix, Matrix4f modelMatrix, Matrix4f projectionMatrix,
                                       GpuBufferSlice fog, Vector4f fogColor, boolean capturedFrustum,
                                       CallbackInfo ci) {
        IsoRenderPipelines.ensureInit();
        CameraController iso = IsoCamera.controller();
        float isoT = iso != null ? iso.revealTransition() : 0f;
        RevealSnapshot snap = IsoOcclusion.producer().snapshot();
        // Rebuild scheduling receives both the effective set from refreshRenderHidden and the
        // snapshot's desired set. The first drives change detection and the second drives the
        // Sodium bootstrap.
        if (IsoOcclusion.cutawayEnabled()) {
            LongSet effectiveHidden = IsoOcclusion.refreshRenderHidden();
            isocraft$scheduleCutawayRebuilds((class_761) (Object) this, effectiveHidden,
                    snap.hidden());
        }

        // Drop the forced preview once the cave is gone, or once the cave window is ready
        // and its hidden set has been presented.
        if (isocraft$forceCaveBootstrapPreview) {
            if (!snap.localCave()) {
                isocraft$forceCaveBootstrapPreview = false;
            } else if (snap.caveWindowReady()
                    && IsoOcclusion.hiddenPresented(snap.hidden())) {
                isocraft$forceCaveBootstrapPreview = false;
            }
        }

        class_243 camPos = camera.method_71156();
        // Without working replacement mask hooks the reveal stays off.
        boolean maskHooksReady = IsoCompat.replacementMaskHooksOperational();
        // The reveal is on only when the snapshot is enclosed, the transition exceeds 0.01 and the
        // mask hooks work. For example, enclosed with isoT = 0.6 gives active = 0.6, and any
        // failed condition gives 0.
        float active = snap.enclosed() && isoT > 0.01f && maskHooksReady ? isoT : 0f;
        // The cap keeps the value nonzero but faint: with isoT = 0.6 and the cave window not
        // ready, active becomes min(0.6, 0.01) = 0.01.
        if (snap.localCave()
                && IsoCompat.revealBackend().usesSodiumMeshPipeline()
                && (!snap.caveWindowReady() || isocraft$forceCaveBootstrapPreview)) {
            // Keep the Sodium cave reveal faint until its window is ready.
            active = Math.min(active, 0.01f);
        }
        class_310 mc = class_310.method_1551();
        // Without a player the eye falls back to the camera position, which makes the eye offset
        // passed below zero.
        class_243 eye = mc.field_1724 != null ? mc.field_1724.method_33571() : camPos;

        // Unlike active, the cone target also follows an occluded snapshot and does not depend on
        // the mask hooks.
        float coneTarget = (snap.occluded() || snap.enclosed()) && isoT > 0.01f
                ? isoT : 0f;
        // Halo strength from the sky and block light at the player's position.
        float haloTarget = 0f;
        // Halo stays 0 when the transition is at most 0.01, either client field is null, or reveal
        // is disabled in the config.
        if (isoT > 0.01f && mc.field_1724 != null && mc.field_1687 != null
                && IsoConfigs.get().reveal().enabled()) {
            class_2338 playerPos = mc.field_1724.method_24515();
            int skyLight = mc.field_1687.method_8314(class_1944.field_9284, playerPos);
            int blockLight = mc.field_1687.method_8314(class_1944.field_9282, playerPos);
            haloTarget = CaveVisibilityPolicy.haloStrength(
                    isoT, mc.field_1687.method_8594(), skyLight, blockLight);
        }
        // Copying modelMatrix first keeps the caller's matrix intact, since JOML's mul and invert
        // change the receiver in place. The result is the inverse of modelMatrix × positionMatrix.
        Matrix4f invProjView = new Matrix4f(modelMatrix).mul(positionMatrix).invert();
        // The profile is derived from eye.method_1022(camPos) together with the m00 and m11
        // entries of modelMatrix.
        LocalCaveViewport.Profile localCaveViewport =
                LocalCaveViewport.fromProjection(
                        eye.method_1022(camPos), modelMatrix.m00(), modelMatrix.m11());
        boolean compactPocket = CompactPocketPolicy.active(
                IsoCompat.revealBackend().usesSodiumMeshPipeline(), snap.localCave(),
                snap.mask().enclosed(), snap.mask().interiorCellCount(),
                snap.mask().columns().size());
        // The eye is passed as a float offset from the camera position rather than as an absolute
        // position.
        IsoRevealUbo.update(snap.mask(), camPos.field_1352, camPos.field_1351, camPos.field_1350,
                active, snap.localCave(), compactPocket,
                (float) (eye.field_1352 - camPos.field_1352),
                (float) (eye.field_1351 - camPos.field_1351),
                (float) (eye.field_1350 - camPos.field_1350), coneTarget, haloTarget,
                localCaveViewport, invProjView);
    }

    /**
     * Only the reset flag of the active pipeline is read: the Sodium one on the replacement path,
     * the vanilla one otherwise.
     */
    @Unique private void isocraft$scheduleCutawayRebuilds(class_761 wr, LongSet current, LongSet desired) {
        boolean replacement = IsoCompat
                .revealBackend().usesSodiumMeshPipeline();
        boolean rendererReset = replacement
                ? IsoCompat.consumeSodiumRendererReset()
                : IsoOcclusion.consumeVanillaRendererReset();
        // A reset puts every field used for scheduling back to its initial value, so retry, proof
        // and bootstrap state from before the reset does not carry over. On the Sodium path it
        // also forces the faint cave preview until the window is presented again.
        if (rendererReset) {
            IsoOcclusion.invalidateAppliedGeneration();
            if (replacement) {
                IsoOcclusion.producer().invalidateCaveWindowPresentation();
                isocraft$forceCaveBootstrapPreview = true;
            }
            isocraft$lastHidden = LongSets.EMPTY_SET;
            isocraft$retries.clear();
            isocraft$vanillaProofSections.reset();
            isocraft$bootstrapDesired = LongSets.EMPTY_SET;
            isocraft$lastRetryTick = Long.MIN_VALUE;
            isocraft$lastReplacementProofGeneration = null;
            isocraft$lastReplacementProofRevision = Long.MIN_VALUE;
        }

        // Mark sections presented since the last frame as complete before planning.
        if (replacement) {
            // Completing presented sections before planning keeps them out of the due set computed
            // later in this same frame.
            IsoOcclusion.drainPresentedSodiumSections(isocraft$retries::complete);
        } else {
            IsoOcclusion.drainPresentedVanillaSections(isocraft$retries::complete);
        }
        class_310 mc = class_310.method_1551();
        // Without a world the tick is Long.MIN_VALUE, which matches the reset sentinel, so no
        // pulse fires until a world appears.
        long tick = mc.field_1687 != null ? mc.field_1687.method_75260() : Long.MIN_VALUE;
        // A pulse fires once per distinct tick value, however many frames render within that tick,
        // and it is the only place advanceTick is called.
        boolean retryPulse = tick != isocraft$lastRetryTick;
        if (retryPulse) {
            isocraft$lastRetryTick = tick;
            isocraft$retries.advanceTick();
        }

        boolean changed = false;
        LongSet changedSections = LongSets.EMPTY_SET;
        // Identity comparison with the last set seen. When it differs, the sections whose render
        // generation changed are fetched once and reused by both paths.
        if (current != isocraft$lastHidden) {
            isocraft$lastHidden = current;
            changedSections = IsoOcclusion.renderGenerationChangedSections();
            // On Sodium the changed sections are refreshed directly; on vanilla they are handed to
            // the proof planner instead.
            if (!changedSections.isEmpty() && replacement) {
                LongIterator it = changedSections.iterator();
                while (it.hasNext()) isocraft$retries.refresh(it.nextLong());
                changed = true;
            }
        }
        // The vanilla path clears the Sodium proof fields, so a later switch to Sodium rechecks
        // the roots on its first frame. It then returns before the Sodium-only steps.
        if (!replacement) {
            isocraft$lastReplacementProofGeneration = null;
            isocraft$lastReplacementProofRevision = Long.MIN_VALUE;
            var due = isocraft$vanillaProofSections.update(
                    IsoOcclusion.renderGeneration(), changedSections,
                    IsoOcclusion.cameraPresentationRoots(),
                    IsoOcclusion.cameraPresentationRootsRevision());
            if (!due.isEmpty()) {
                LongIterator it = due.iterator();
                while (it.hasNext()) isocraft$retries.refresh(it.nextLong());
                changed = true;
            }
            // Recovery is planned only when something changed or a new tick arrived, with
            // currentGenerationSectionPresented passed to forEachVanillaRecoveryDue as its
            // predicate.
            if (changed || retryPulse) {
                LongOpenHashSet recoveryDue = new LongOpenHashSet();
                isocraft$retries.forEachVanillaRecoveryDue(
                        IsoOcclusion::currentGenerationSectionPresented, recoveryDue::add);
                isocraft$scheduleSections(wr, recoveryDue);
            }
            return;
        }
        // When the render generation or the root revision changes, complete the roots already
        // presented for the current generation and retry the rest.
        Object proofGeneration = IsoOcclusion.renderGeneration();
        long proofRevision = IsoOcclusion.cameraPresentationRootsRevision();
        // When both generation and revision are unchanged the root scan is skipped, so presented
        // roots are not re-examined every frame.
        if (proofGeneration != isocraft$lastReplacementProofGeneration
                || proofRevision != isocraft$lastReplacementProofRevision) {
            isocraft$lastReplacementProofGeneration = proofGeneration;
            isocraft$lastReplacementProofRevision = proofRevision;
            LongIterator it = IsoOcclusion.cameraPresentationRoots().iterator();
            while (it.hasNext()) {
                long root = it.nextLong();
                // Each root is either completed, when presented in the current generation, or
                // refreshed, which also marks the frame as changed. For example, three roots with
                // one presented yield two refreshes.
                if (IsoOcclusion.currentGenerationSectionPresented(root)) {
                    isocraft$retries.complete(root);
                } else {
                    isocraft$retries.refresh(root);
                    changed = true;
                }
            }
        }
        // While Sodium mesh presentation is not operational, retry every section the desired
        // hidden blocks depend on whenever the desired set changes.
        if (replacement && !IsoCompat.sodiumMeshPresentationOperational()) {
            // An empty desired set, or one equal to the last seeded set, does nothing, so the same
            // desired set seeds retries only once. This equals test compares contents, unlike the
            // identity test on the hidden set.
            if (!desired.isEmpty() && !desired.equals(isocraft$bootstrapDesired)) {
                isocraft$bootstrapDesired = desired;
                LongOpenHashSet bootstrapSections = new LongOpenHashSet();
                LongIterator blocks = desired.iterator();
                while (blocks.hasNext()) {
                    // Each hidden block can add several dependent sections, and the set removes
                    // duplicates across blocks.
                    SectionMeshDependencies.forEach(blocks.nextLong(), bootstrapSections::add);
                }
                LongIterator it = bootstrapSections.iterator();
                while (it.hasNext()) isocraft$retries.refresh(it.nextLong());
                // Changed is set only when at least one section was collected, so a frame with no
                // other change and no tick pulse schedules nothing.
                changed |= !bootstrapSections.isEmpty();
            }
        } else if (replacement) {
            // Clearing the seed once presentation works means a later outage seeds retries again,
            // even for the same desired set.
            isocraft$bootstrapDesired = LongSets.EMPTY_SET;
        }
        // Due sections are gathered into a fresh set each time, so here a section is passed to
        // method_8571 at most once per frame.
        if (changed || retryPulse) {
            LongOpenHashSet due = new LongOpenHashSet();
            isocraft$retries.forEachDue(due::add);
            isocraft$scheduleSections(wr, due);
        }
    }

    /**
     * Each long is split into three ints by class_4076.method_18686, method_18689 and method_18690
     * and passed to wr.method_8571. An empty set returns before any iteration.
     */
    @Unique private static void isocraft$scheduleSections(class_761 wr, LongSet sections) {
        if (sections.isEmpty()) return;
        LongIterator it = sections.iterator();
        while (it.hasNext()) {
            long s = it.nextLong();
            wr.method_8571(
                    class_4076.method_18686(s),
                    class_4076.method_18689(s),
                    class_4076.method_18690(s));
        }
    }
}
