package com.dorlezo.isocraft.occlusion;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.CameraProjectionLease;
import com.dorlezo.isocraft.camera.CameraTurnPresentation;
import com.dorlezo.isocraft.compat.IsoCompat;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class OcclusionProducer {

    private LongSet hidden = LongSets.EMPTY_SET;
    private VisMask mask = VisMask.NONE;
    private boolean localCaveMask;
    private final AtomicLong cameraHandoffTopologyDirtyEpoch = new AtomicLong();
    private final AtomicLong finalCarveTopologyDirtyEpoch = new AtomicLong();
    private final Long2IntOpenHashMap lingerMisses = new Long2IntOpenHashMap();
    private double cutFeetY = Double.NaN;
    private double cutEyeY = Double.NaN;
    private final CameraTransitionHandoff roomCameraHandoff = new CameraTransitionHandoff();
    private final PreparedFinalCameraCarve preparedFinalCameraCarve = new PreparedFinalCameraCarve();
    private List<CameraController.MotionSample> cameraMotionPlan = List.of();
    private long cameraMotionPlanRevision;
    private long cameraProjectionRevision;
    private CameraProjectionLease.Basis cameraProjectionBasis;
    private boolean cameraHandoffEnclosed;
    private boolean cameraHandoffLocalCave;
    private int cameraHandoffNavigationTopY = Integer.MIN_VALUE;
    private long cameraHandoffObservedTopologyEpoch = Long.MIN_VALUE;
    private class_243 cameraHandoffSafetyEye;
    private class_243 cameraHandoffSafetyCam;
    private double cameraHandoffCutFeet = Double.NaN;
    private double cameraHandoffCutEye = Double.NaN;
    private long lastBuildFp;
    private class_243 lastBuildCam;
    private double lastBuildCutFeet = Double.NaN;
    private int lastBuildNavigationTopY = Integer.MIN_VALUE;
    private int idleSkipTicks;

    private boolean isocraftRoomCameraTransition(class_1937 world,
                                                 class_310 mc,
                                                 class_746 player,
                                                 CameraController controller,
                                                 CameraController.MotionRequest request,
                                                 class_243 cam,
                                                 class_243 eye,
                                                 boolean roomCandidate,
                                                 boolean fullTopCut,
                                                 boolean heldOrbit) {
        // A null request means no camera motion is in flight. An unreleased handoff is abandoned
        // first, so a released one that is still converging is the only case that keeps returning
        // true.
        if (request == null) {
            if (roomCameraHandoff.active() && !roomCameraHandoff.cameraReleased()) {
                roomCameraHandoff.abandonCamera();
            }
            if (roomCameraHandoff.active() && roomCameraHandoff.cameraReleased()) {
                // A released camera still has a retained carve; keep it expanded
                // against the current position until it has converged.
                if (!heldOrbit) {
                    isocraftExtendTranslatedCameraSafety(world, mc, player, cam, eye);
                }
                isocraftExcludePlayerNavigationFromRoomCameraHandoff(player);
                isocraftExcludeBreakingFromRoomCameraHandoff(mc);
                // While converging, the target carve itself must be presented; in any other phase
                // only the generation sections listed for retirement are checked.
                boolean presented = roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.CONVERGING
                        ? IsoOcclusion.hiddenPresented(roomCameraHandoff.target())
                        : IsoOcclusion.hiddenGenerationSectionsPresented(roomCameraHandoff.target(),
                        roomCameraHandoff.retirementSections());
                hidden = roomCameraHandoff.converge(presented);
                if (!roomCameraHandoff.active()) {
                    preparedFinalCameraCarve.clear();
                    cameraMotionPlan = List.of();
                    cameraMotionPlanRevision = 0L;
                    // Without an active handoff the plan, projection lease and handoff snapshot
                    // are dropped, so a later request starts from a fresh plan instead of an old
                    // revision's state.
                    cameraProjectionRevision = 0L;
                    cameraProjectionBasis = null;
                    isocraftClearStageEndpointCarve();
                    controller.resetMotionProjectionLease();
                    cameraHandoffSafetyEye = null;
                    cameraHandoffSafetyCam = null;
                    cameraHandoffCutFeet = Double.NaN;
                    cameraHandoffCutEye = Double.NaN;
                    cameraHandoffNavigationTopY = Integer.MIN_VALUE;
                    cameraHandoffObservedTopologyEpoch = Long.MIN_VALUE;
                }
                return true;
            }
            // With no handoff left to converge, all per-motion state is reset and false tells the
            // caller no room camera transition applies this tick.
            preparedFinalCameraCarve.clear();
            cameraMotionPlan = List.of();
            cameraMotionPlanRevision = 0L;
            cameraProjectionRevision = 0L;
            cameraProjectionBasis = null;
            isocraftClearStageEndpointCarve();
            controller.resetMotionProjectionLease();
            cameraHandoffSafetyEye = null;
            cameraHandoffSafetyCam = null;
            cameraHandoffCutFeet = Double.NaN;
            cameraHandoffCutEye = Double.NaN;
            cameraHandoffNavigationTopY = Integer.MIN_VALUE;
            cameraHandoffObservedTopologyEpoch = Long.MIN_VALUE;
            return false;
        }

        // An open-field room candidate whose motion is still waiting for preparation returns true
        // without building anything, which holds the camera until it is prepared.
        if (!mask.enclosed() && roomCandidate
                && controller.motionAwaitingPreparation(request.revision())
                && !roomCameraHandoff.active()) {
            // Hold the camera while an open-field room candidate awaits preparation.
            return true;
        }

        // Re-prepare the motion when the enclosure, cave mode, navigation top or
        // topology epoch differs from what the active handoff was built against.
        if (roomCameraHandoff.active() && (cameraHandoffEnclosed != mask.enclosed()
                || cameraHandoffLocalCave != localCaveMask
                || cameraHandoffNavigationTopY != isocraftNavigationTopY(player)
                || cameraHandoffObservedTopologyEpoch
                != cameraHandoffTopologyDirtyEpoch.get())) {
            // The prepared final carve was keyed to the old state, so it is dropped before
            // re-preparing. A null replacement ends the transition with false.
            preparedFinalCameraCarve.clear();
            CameraController.MotionRequest replacement = controller.reprepareMotion(request.revision());
            if (replacement == null) return false;
            request = replacement;
        }
        // With no active handoff, a request that is no longer awaiting preparation has no staged
        // carve behind it, so it is sent back to preparation first.
        if (!roomCameraHandoff.active()
                && !controller.motionAwaitingPreparation(request.revision())) {
            preparedFinalCameraCarve.clear();
            request = controller.reprepareMotion(request.revision());
            if (request == null) return false;
        }
        CameraProjectionLease.Basis desiredProjection = isocraftCurrentProjectionBasis(mc, controller);
        // A lease already recorded for this revision that does not cover the current projection,
        // for example after a FOV or window change, is widened to the union of both bases rather
        // than replaced, so earlier stage proofs stay valid.
        if (cameraProjectionRevision == request.revision() && cameraProjectionBasis != null
                && !isocraftProjectionCovers(controller, request, cameraProjectionBasis, desiredProjection)) {
            CameraProjectionLease.Basis expanded = CameraProjectionLease.union(cameraProjectionBasis,
                    desiredProjection);
            // Extending in place is only possible before any stage is granted, while the handoff
            // is still PREPARING this revision and a plan of at least two samples exists for its
            // first stage requirement.
            boolean awaitingFirstProof = controller.motionAwaitingPreparation(request.revision())
                    && roomCameraHandoff.active()
                    && roomCameraHandoff.revision() == request.revision()
                    && roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.PREPARING
                    && roomCameraHandoff.grantedStage() == 0
                    && cameraMotionPlanRevision == request.revision()
                    && cameraMotionPlan.size() >= 2;
            CameraProjectionLease.ExpansionAction action = CameraProjectionLease.expansionAction(true,
                    awaitingFirstProof);
            // The widened basis invalidates the prepared final carve and the stage endpoint carve
            // in both branches, so both are cleared before either branch runs.
            cameraProjectionBasis = expanded;
            preparedFinalCameraCarve.clear();
            isocraftClearStageEndpointCarve();
            if (action == CameraProjectionLease.ExpansionAction.EXTEND_PREPARATION) {
                LongSet expandedRequirement = isocraftBuildRoomCameraStageRequirement(world, mc,
                        player, controller, request, cameraMotionPlan.get(0), cameraMotionPlan.get(1),
                        request.focusEye(), cameraHandoffEnclosed, fullTopCut,
                        cameraProjectionBasis);
                roomCameraHandoff.extendPreparationEnvelope(request.revision(), expandedRequirement);
            } else {
                preparedFinalCameraCarve.clear();
                CameraController.MotionRequest replacement =
                        controller.reprepareMotion(request.revision());
                if (replacement == null) return false;
                request = replacement;
                cameraProjectionRevision = replacement.revision();
            }
        }
        // A new revision, or a lease that was never set, starts from the union of any previous
        // basis, the controller's authorized basis and the current projection. The basis only
        // grows while a transition is running.
        if (cameraProjectionRevision != request.revision() || cameraProjectionBasis == null) {
            preparedFinalCameraCarve.clear();
            cameraProjectionRevision = request.revision();
            cameraProjectionBasis = CameraProjectionLease.union(CameraProjectionLease.union(cameraProjectionBasis,
                    controller.authorizedProjectionBasis()), desiredProjection);
            isocraftClearStageEndpointCarve();
        }

        if (controller.motionAwaitingPreparation(request.revision())) {
            // A new plan and handoff are built only when no PREPARING handoff exists for this
            // revision. Later ticks of the same preparation go straight to stage confirmation.
            if (!roomCameraHandoff.active() || roomCameraHandoff.revision() != request.revision()
                    || roomCameraHandoff.phase()
                    != CameraTransitionHandoff.Phase.PREPARING) {
                cameraMotionPlan = CameraTurnPresentation.plan(request,
                        controller.presentationMotionSamples(request, 3.0));
                cameraMotionPlanRevision = request.revision();
                // A plan with fewer than two samples has no first stage, and the stage requirement
                // below reads samples 0 and 1, so the transition is refused.
                if (cameraMotionPlan.size() < 2) return false;
                // These values snapshot the cut heights, enclosure, cave mode and navigation top
                // the handoff is built against. The re-prepare check above compares the live
                // values with them.
                cameraHandoffCutFeet = cutFeetY;
                cameraHandoffCutEye = cutEyeY;
                cameraHandoffEnclosed = mask.enclosed();
                cameraHandoffLocalCave = localCaveMask;
                cameraHandoffNavigationTopY = isocraftNavigationTopY(player);
                class_243 proofEye = request.focusEye();
                isocraftPrepareFinalCameraCarve(world, mc, player, cameraMotionPlan,
                        proofEye, mask.enclosed(), fullTopCut,
                        cameraProjectionBasis, controller, request);
                // The carve already hidden is filtered and kept as the retained envelope, so
                // nothing reappears while the first stage is still unconfirmed.
                LongSet retained = isocraftFilterRetainedCameraCarve(world, mc, player, hidden);
                LongSet firstRequirement = isocraftBuildRoomCameraStageRequirement(world, mc,
                        player, controller, request, cameraMotionPlan.get(0),
                        cameraMotionPlan.get(1), proofEye, mask.enclosed(), fullTopCut,
                        cameraProjectionBasis);
                // The final stage index is size minus one. For example, a plan of 4 samples gives
                // stages 1 through 3 after the starting sample 0.
                roomCameraHandoff.begin(request.revision(), retained,
                        cameraMotionPlan.size() - 1, firstRequirement);
                // The topology epoch is recorded after the carves are built. A topology change
                // made during the build therefore differs from it on the next tick and forces a
                // re-prepare.
                cameraHandoffObservedTopologyEpoch =
                        cameraHandoffTopologyDirtyEpoch.get();
                cameraHandoffSafetyEye = proofEye;
                cameraHandoffSafetyCam = cam;
            }
            isocraftExtendTranslatedCameraSafety(world, mc, player, cam, eye);
            isocraftExcludePlayerNavigationFromRoomCameraHandoff(player);
            isocraftExcludeBreakingFromRoomCameraHandoff(mc);
            hidden = roomCameraHandoff.output();
            int pendingStage = roomCameraHandoff.pendingStage();
            // A stage is granted to the camera only after its required carve has been presented,
            // and the granted fraction comes from the matching plan sample.
            if (roomCameraHandoff.confirmStage(request.revision(), pendingStage,
                    IsoOcclusion.hiddenPresented(roomCameraHandoff.pendingRequirement()))) {
                CameraController.MotionSample granted = cameraMotionPlan.get(pendingStage);
                controller.authorizeMotionStage(request.revision(), pendingStage,
                        granted.fraction(), cameraProjectionBasis);
                isocraftQueueNextCameraStage(world, mc, player, controller, request,
                        fullTopCut);
            }
            return true;
        }

        // This branch handles a prepared motion whose handoff and plan both belong to the current
        // revision. Any mismatch falls through to the full rebuild at the end.
        if (roomCameraHandoff.active() && roomCameraHandoff.revision() == request.revision()
                && cameraMotionPlanRevision == request.revision()
                && cameraMotionPlan.size() >= 2) {
            isocraftExtendTranslatedCameraSafety(world, mc, player, cam, eye);
            isocraftExcludePlayerNavigationFromRoomCameraHandoff(player);
            isocraftExcludeBreakingFromRoomCameraHandoff(mc);
            // When the handoff needs re-preparation, a camera that has already reached its target
            // is released at the retained envelope and finished instead of being prepared again.
            if (roomCameraHandoff.requiresReprepare()) {
                hidden = roomCameraHandoff.output();
                preparedFinalCameraCarve.clear();
                if (controller.motionTargetReached(request.revision())
                        && roomCameraHandoff.releaseCameraAtRetainedEnvelope(request.revision())) {
                    controller.finishMotion(request.revision());
                } else {
                    // Prepare the motion again against the current state.
                    controller.reprepareMotion(request.revision());
                }
                return true;
            }
            int pendingStage = roomCameraHandoff.pendingStage();
            // Stage 0 is never confirmed. With nothing pending and stages still left, the next
            // stage is only queued.
            if (pendingStage != 0
                    && roomCameraHandoff.confirmStage(request.revision(), pendingStage,
                    IsoOcclusion.hiddenPresented(roomCameraHandoff.pendingRequirement()))) {
                CameraController.MotionSample granted = cameraMotionPlan.get(pendingStage);
                controller.authorizeMotionStage(request.revision(), pendingStage,
                        granted.fraction(), cameraProjectionBasis);
                isocraftQueueNextCameraStage(world, mc, player, controller, request,
                        fullTopCut);
            } else if (pendingStage == 0
                    && roomCameraHandoff.grantedStage() < roomCameraHandoff.finalStage()) {
                isocraftQueueNextCameraStage(world, mc, player, controller, request,
                        fullTopCut);
            }

            // Once every stage is granted and the camera has arrived, a pending turn burst or a
            // queued successor turn takes priority over building the final carve.
            if (roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.MOVING
                    && roomCameraHandoff.pendingStage() == 0
                    && roomCameraHandoff.grantedStage()
                    == roomCameraHandoff.finalStage()
                    && controller.motionTargetReached(request.revision())) {
                if (controller.turnBurstPending()) {
                    hidden = roomCameraHandoff.output();
                    return true;
                }
                if (controller.hasQueuedTurnSuccessor(request.revision())
                        && roomCameraHandoff.releaseCameraForQueuedSuccessor(request.revision())) {
                    boolean chained = controller.chainQueuedTurn(request.revision());
                    hidden = roomCameraHandoff.output();
                    // Cached carves are cleared only when the successor was actually chained.
                    // Otherwise they still describe the current motion.
                    if (chained) {
                        preparedFinalCameraCarve.clear();
                        isocraftClearStageEndpointCarve();
                    }
                    return true;
                }
                CameraController.MotionSample finalSample =
                        cameraMotionPlan.get(cameraMotionPlan.size() - 1);
                CameraController.DollyAxis finalAxis = controller.dollyAxis(request);
                class_243 finalNearCam = finalAxis.nearEye();
                class_243 finalFarCam = finalAxis.farEye();
                boolean finalCaveWindow = LocalCaveCutawayPolicy.usesMeshWindow(
                        IsoCompat.revealBackend().usesSodiumMeshPipeline(),
                        cameraHandoffLocalCave);
                CaveAperture.Profile finalApertureProfile =
                        isocraftOpenApertureProfile(finalFarCam, request.focusEye(),
                                CameraProjectionLease.effectiveFov(cameraProjectionBasis,
                                        finalSample.transition()),
                                cameraProjectionBasis.aspect(), controller);
                // The topology epoch is read before the prepared entry is taken. If it moves
                // before the check below, the entry may have been built against older topology and
                // is discarded.
                long finalTopologyRevision = finalCarveTopologyDirtyEpoch.get();
                PreparedFinalCameraCarve.Entry preparedFinal =
                        preparedFinalCameraCarve.take(isocraftPreparedFinalCarveKey(request,
                                cameraProjectionBasis, cameraHandoffEnclosed,
                                fullTopCut, request.focusEye(), finalAxis, player,
                                finalTopologyRevision));
                if (preparedFinal != null
                        && finalTopologyRevision
                        != finalCarveTopologyDirtyEpoch.get()) {
                    preparedFinal = null;
                }
                LongSet finalRange;
                LongSet finalCarve;
                // A prepared entry brings both its aperture and its aperture profile. It replaces
                // the profile computed above, so the supported aperture matches the cached carve.
                if (preparedFinal != null) {
                    finalRange = preparedFinal.aperture();
                    finalApertureProfile = preparedFinal.apertureProfile();
                    if (!cameraHandoffEnclosed) {
                        isocraftAdoptFinalOpenCameraTargets(world, player, finalFarCam, false);
                    }
                    finalCarve = preparedFinal.target();
                } else {
                    finalRange = isocraftBuildDollyRangeCorridor(world, mc, player,
                            finalNearCam, finalFarCam, request.focusEye(), finalApertureProfile,
                            finalCaveWindow);
                    finalCarve = cameraHandoffEnclosed
                            ? isocraftBuildFinalRoomCameraCarve(world, mc, player, finalFarCam,
                            request.focusEye(), fullTopCut)
                            : isocraftBuildAdoptedFinalOpenCameraCarve(world, mc, player,
                            finalFarCam, request.focusEye(), fullTopCut,
                            finalApertureProfile);
                    // The dolly range corridor is merged into the freshly built carve, so the
                    // space the camera travels through stays open as well as the endpoint view.
                    finalCarve = isocraftUnion(finalCarve, finalRange);
                }
                // Blocks being broken and the player's navigation space stay out of the final carve.
                finalCarve = isocraftWithoutBreaking(mc, finalCarve);
                finalCarve = isocraftWithoutPlayerNavigation(player, finalCarve);
                isocraftAdoptSupportedAperture(player, finalNearCam, finalFarCam,
                        request.focusEye(), finalApertureProfile, finalRange,
                        cameraHandoffEnclosed, finalCaveWindow);
                roomCameraHandoff.beginConvergence(request.revision(), finalCarve);
            }
            // Before CONVERGING or HEALING the handoff output is shown unchanged, and convergence
            // is not attempted.
            if (roomCameraHandoff.phase() != CameraTransitionHandoff.Phase.CONVERGING
                    && roomCameraHandoff.phase() != CameraTransitionHandoff.Phase.HEALING) {
                hidden = roomCameraHandoff.output();
                return true;
            }
            if (controller.turnBurstPending()) {
                // Keep the retained envelope while a turn burst is pending.
                hidden = roomCameraHandoff.output();
                return true;
            }
            if (controller.hasQueuedTurnSuccessor(request.revision())) {
                // Hand the camera over to a queued successor turn.
                if (roomCameraHandoff.releaseCameraForQueuedSuccessor(request.revision())) {
                    boolean chained = controller.chainQueuedTurn(request.revision());
                    hidden = roomCameraHandoff.output();
                    if (chained) {
                        preparedFinalCameraCarve.clear();
                        isocraftClearStageEndpointCarve();
                    }
                    return true;
                }
            }
            boolean presented = roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.CONVERGING
                    ? IsoOcclusion.hiddenPresented(roomCameraHandoff.target())
                    : IsoOcclusion.hiddenGenerationSectionsPresented(roomCameraHandoff.target(),
                    roomCameraHandoff.retirementSections());
            hidden = roomCameraHandoff.converge(presented);
            // In HEALING the camera is released only once the target has been presented, and only
            // one time, because of the cameraReleased check.
            if (roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.HEALING
                    && !roomCameraHandoff.cameraReleased()
                    && roomCameraHandoff.releaseCameraAfterTargetPresentation(request.revision())) {
                // The target carve has been presented; let the camera finish its motion.
                controller.finishMotion(request.revision());
            }
            // An inactive handoff means convergence has finished. The settled mask, camera and cut
            // are recorded as the last build, and the idle skip counter starts again from zero.
            if (!roomCameraHandoff.active()) {
                // The handoff has converged; record the settled state as the last build.
                controller.finishMotion(request.revision());
                lingerMisses.clear();
                lastBuildFp = isocraftMaskFingerprint();
                lastBuildCam = controller.dollyAxis(request).farEye();
                lastBuildCutFeet = cutFeetY;
                lastBuildNavigationTopY = isocraftNavigationTopY(player);
                idleSkipTicks = 0;
                cameraHandoffSafetyEye = null;
                cameraHandoffSafetyCam = null;
                cameraHandoffCutFeet = Double.NaN;
                cameraHandoffCutEye = Double.NaN;
                cameraHandoffNavigationTopY = Integer.MIN_VALUE;
                cameraHandoffObservedTopologyEpoch = Long.MIN_VALUE;
            }
            return true;
        }

        // This path rebuilds from scratch: the lease, plan, snapshot and handoff are all remade
        // for the replacement revision, the same way a first preparation does.
        preparedFinalCameraCarve.clear();
        CameraController.MotionRequest replacement = controller.reprepareMotion(request.revision());
        if (replacement == null) return false;
        cameraProjectionRevision = replacement.revision();
        cameraProjectionBasis = CameraProjectionLease.union(CameraProjectionLease.union(cameraProjectionBasis,
                controller.authorizedProjectionBasis()),
                isocraftCurrentProjectionBasis(mc, controller));
        isocraftClearStageEndpointCarve();
        cameraMotionPlan = CameraTurnPresentation.plan(replacement,
                controller.presentationMotionSamples(replacement, 3.0));
        cameraMotionPlanRevision = replacement.revision();
        if (cameraMotionPlan.size() < 2) return false;
        cameraHandoffCutFeet = cutFeetY;
        cameraHandoffCutEye = cutEyeY;
        cameraHandoffEnclosed = mask.enclosed();
        cameraHandoffLocalCave = localCaveMask;
        cameraHandoffNavigationTopY = isocraftNavigationTopY(player);
        class_243 proofEye = replacement.focusEye();
        isocraftPrepareFinalCameraCarve(world, mc, player, cameraMotionPlan,
                proofEye, mask.enclosed(), fullTopCut,
                cameraProjectionBasis, controller, replacement);
        LongSet retained = isocraftFilterRetainedCameraCarve(world, mc, player, hidden);
        LongSet firstRequirement = isocraftBuildRoomCameraStageRequirement(world, mc,
                player, controller, replacement, cameraMotionPlan.get(0),
                cameraMotionPlan.get(1), proofEye, mask.enclosed(), fullTopCut,
                cameraProjectionBasis);
        roomCameraHandoff.begin(replacement.revision(), retained, cameraMotionPlan.size() - 1,
                firstRequirement);
        cameraHandoffObservedTopologyEpoch =
                cameraHandoffTopologyDirtyEpoch.get();
        cameraHandoffSafetyEye = proofEye;
        cameraHandoffSafetyCam = cam;
        isocraftExcludePlayerNavigationFromRoomCameraHandoff(player);
        isocraftExcludeBreakingFromRoomCameraHandoff(mc);
        hidden = roomCameraHandoff.output();
        return true;
    }

    private CameraProjectionLease.Basis isocraftCurrentProjectionBasis(class_310 mc, CameraController controller) {
        // The vertical FOV option holds an Integer, which is used here as the fallback FOV.
        float fallbackFov = ((Integer) mc.field_1690.method_41808().method_41753()).floatValue();
        // 16:9 is used until the window reports positive width and height, which also avoids
        // dividing by zero. For example, 1920x1080 gives about 1.778.
        double aspect = 16.0 / 9.0;
        if (mc.method_22683() != null && mc.method_22683().method_4489() > 0
                && mc.method_22683().method_4506() > 0) {
            aspect = mc.method_22683().method_4489() / (double) mc.method_22683().method_4506();
        }
        return controller.projectionBasis(fallbackFov, aspect);
    }

    private PreparedFinalCameraCarve.Key isocraftPreparedFinalCarveKey(
            CameraController.MotionRequest request,
            CameraProjectionLease.Basis projectionBasis,
            boolean enclosedMode,
            boolean fullTopCut,
            class_243 eye,
            CameraController.DollyAxis finalAxis,
            class_746 player,
            long topologyRevision) {
        class_243 near = finalAxis.nearEye();
        class_243 far = finalAxis.farEye();
        // Every input that shapes the final carve is part of the key, so a prepared entry is only
        // reused when the request, topology, mask, projection, positions, support block, cut
        // heights and cave mode all match.
        return PreparedFinalCameraCarve.Key.of(request.revision(), topologyRevision,
                isocraftMaskFingerprint(), enclosedMode, fullTopCut, projectionBasis,
                eye.field_1352, eye.field_1351, eye.field_1350,
                near.field_1352, near.field_1351, near.field_1350,
                far.field_1352, far.field_1351, far.field_1350,
                isocraftSupportBlock(player), isocraftHandoffCutFeet(),
                isocraftHandoffCutEye(), isocraftNavigationTopY(player),
                localCaveMask);
    }

    private CaveAperture.Profile isocraftCaveApertureProfile(class_243 camera,
                                                             class_243 eye,
                                                             float verticalFov,
                                                             double aspect) {
        double distance = camera.method_1022(eye);
        // A camera at the eye, within 1e-6, has no projection distance, so the default profile is
        // used. A NaN or infinite distance is passed on to projectionProfile unchanged.
        if (Double.isFinite(distance) && distance <= 1e-6) {
            return CaveAperture.DEFAULT_PROFILE;
        }
        return CaveAperture.projectionProfile(distance, verticalFov, aspect);
    }

    private CaveAperture.Profile isocraftOpenApertureProfile(class_243 camera,
                                                             class_243 eye,
                                                             float verticalFov,
                                                             double aspect,
                                                             CameraController controller) {
        return isocraftCaveApertureProfile(camera, eye, verticalFov, aspect);
    }

}
