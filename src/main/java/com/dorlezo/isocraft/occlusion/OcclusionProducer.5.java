package com.dorlezo.isocraft.occlusion;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.CameraProjectionLease;
import com.dorlezo.isocraft.camera.CameraTurnPresentation;
import com.dorlezo.isocraft.compat.IsoCompat;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class OcclusionProducer {
    private final class_2338.class_2339 scratch = new class_2338.class_2339();
    private VisMask mask = VisMask.NONE;
    private boolean localCaveMask;
    private final AtomicLong finalCarveTopologyDirtyEpoch = new AtomicLong();
    private final CameraTransitionHandoff roomCameraHandoff = new CameraTransitionHandoff();
    private final PreparedFinalCameraCarve preparedFinalCameraCarve = new PreparedFinalCameraCarve();
    private List<CameraController.MotionSample> cameraMotionPlan = List.of();
    private long cameraMotionPlanRevision;
    private CameraProjectionLease.Basis cameraProjectionBasis;
    private final PreparedStageCameraCarve preparedStageCameraCarve = new PreparedStageCameraCarve();
    private boolean cameraHandoffEnclosed;
    private boolean cameraHandoffLocalCave;

    /**
     * Checks that the prepared projection covers the desired one at the live transition and at
     * quarter samples across the remaining motion stages.
     */
    private boolean isocraftProjectionCovers(CameraController cameraController,
            CameraController.MotionRequest motionRequest,
            CameraProjectionLease.Basis preparedProjection,
            CameraProjectionLease.Basis desiredProjection) {
        if (!CameraProjectionLease.coversAt(preparedProjection, desiredProjection,
                cameraController.transition())) {
            return false;
        }
        // Without a motion plan for this request revision (stale revision, or fewer than two
        // samples), coverage is checked at the five quarter fractions 0, 0.25, 0.5, 0.75 and 1 of
        // the whole motion.
        if (cameraMotionPlanRevision != motionRequest.revision() || cameraMotionPlan.size() < 2) {
            for (int quarter = 0; quarter <= 4; quarter++) {
                double transition = cameraController.motionSampleAt(
                        motionRequest, quarter * 0.25D).transition();
                if (!CameraProjectionLease.coversAt(preparedProjection, desiredProjection,
                        transition)) {
                    return false;
                }
            }
            return true;
        }
        // Stages up to the granted one are already handed off, so only the granted stage's
        // endpoint and the later spans need checking; the granted stage counts only when the
        // handoff belongs to this revision.
        int grantedIndex = roomCameraHandoff.active()
                && roomCameraHandoff.revision() == motionRequest.revision()
                ? roomCameraHandoff.grantedStage()
                : 0;
        if (grantedIndex > 0 && grantedIndex < cameraMotionPlan.size()
                && !CameraProjectionLease.coversAt(preparedProjection, desiredProjection,
                cameraMotionPlan.get(grantedIndex).transition())) {
            return false;
        }
        // Each remaining span is sampled at five points, so a span from fraction 0.4 to 0.8 is
        // checked at 0.4, 0.5, 0.6, 0.7 and 0.8. Starting at index 1 keeps index - 1 valid.
        for (int index = Math.max(1, grantedIndex + 1); index < cameraMotionPlan.size(); index++) {
            CameraController.MotionSample before = cameraMotionPlan.get(index - 1);
            CameraController.MotionSample after = cameraMotionPlan.get(index);
            double span = after.fraction() - before.fraction();
            for (int quarter = 0; quarter <= 4; quarter++) {
                double fraction = before.fraction() + span * quarter * 0.25D;
                double transition = cameraController.motionSampleAt(
                        motionRequest, fraction).transition();
                if (!CameraProjectionLease.coversAt(preparedProjection, desiredProjection,
                        transition)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Queues the requirement for the stage after the granted one, if no stage is pending.
     */
    private void isocraftQueueNextCameraStage(class_1937 world, class_310 client,
            class_746 player, CameraController cameraController,
            CameraController.MotionRequest motionRequest, boolean playerScopeFullTopCut) {
        // At most one stage is queued at a time, and only while moving under the current plan
        // revision, so a requirement is never built from a plan that belongs to another request.
        if (roomCameraHandoff.phase() != CameraTransitionHandoff.Phase.MOVING
                || roomCameraHandoff.pendingStage() != 0
                || cameraMotionPlanRevision != motionRequest.revision()) {
            return;
        }
        int stageIndex = roomCameraHandoff.grantedStage() + 1;
        // The next stage must exist both in the handoff's range and in the plan, since the plan
        // provides both its start and end samples.
        if (stageIndex > roomCameraHandoff.finalStage() || stageIndex >= cameraMotionPlan.size()) {
            return;
        }
        CameraController.MotionSample before = cameraMotionPlan.get(stageIndex - 1);
        CameraController.MotionSample after = cameraMotionPlan.get(stageIndex);
        LongSet requirement = isocraftBuildRoomCameraStageRequirement(
                world, client, player, cameraController, motionRequest, before, after,
                motionRequest.focusEye(), cameraHandoffEnclosed, playerScopeFullTopCut,
                cameraProjectionBasis);
        // The queued requirement is tagged with the request revision so the handoff can reject it
        // if the motion has been replaced.
        roomCameraHandoff.queueStage(motionRequest.revision(), stageIndex, requirement);
    }


    /**
     * Prepares the final endpoint carve for exact reuse. A topology change during construction
     * discards the result instead of remembering it.
     */
    private void isocraftPrepareFinalCameraCarve(class_1937 world, class_310 client,
            class_746 player, List<CameraController.MotionSample> motionPlan,
            class_243 enclosureFocus, boolean hasEnclosureFocus,
            boolean playerScopeFullTopCut, CameraProjectionLease.Basis projectionBasis,
            CameraController cameraController, CameraController.MotionRequest motionRequest) {
        // The old entry is cleared first, so an early return or a discarded build leaves no
        // prepared carve rather than one for a previous request.
        preparedFinalCameraCarve.clear();
        if (!PreparedFinalCameraCarve.exactReuseSupported(
                playerScopeFullTopCut, localCaveMask)) {
            return;
        }
        // The epoch is captured before any world reads so the key and the discard check both refer
        // to the state the build started from.
        long topologyRevision = finalCarveTopologyDirtyEpoch.get();
        CameraController.MotionSample finalSample = motionPlan.get(motionPlan.size() - 1);
        CameraController.DollyAxis axis = cameraController.dollyAxis(motionRequest);
        class_243 finalEye = axis.farEye();
        CaveAperture.Profile apertureProfile = isocraftOpenApertureProfile(
                finalEye, enclosureFocus,
                CameraProjectionLease.effectiveFov(
                        projectionBasis, finalSample.transition()),
                projectionBasis.aspect(), cameraController);
        LongSet rangeCorridor = isocraftBuildDollyRangeCorridor(
                world, client, player, axis.nearEye(), axis.farEye(), enclosureFocus,
                apertureProfile, false);
        LongSet carve = hasEnclosureFocus
                ? isocraftBuildPreparedFinalRoomCameraCarve(
                world, client, player, finalEye, enclosureFocus)
                : isocraftBuildPreparedFinalOpenCameraCarve(
                world, client, player, finalEye, enclosureFocus, apertureProfile);
        // The remembered set joins the endpoint carve with the corridor swept along the dolly axis
        // from near to far eye, so reuse also covers the path to the endpoint.
        LongSet preparedCarve = isocraftUnion(carve, rangeCorridor);
        // Reading the epoch before the build and comparing after it drops a carve whose
        // construction overlapped a topology change, so a stale set is never remembered under the
        // new revision.
        if (topologyRevision != finalCarveTopologyDirtyEpoch.get()) {
            return;
        }
        preparedFinalCameraCarve.remember(
                isocraftPreparedFinalCarveKey(motionRequest, projectionBasis, hasEnclosureFocus,
                        playerScopeFullTopCut, enclosureFocus, axis, player, topologyRevision),
                preparedCarve, rangeCorridor, apertureProfile, carve);
    }

    /**
     * Builds the blocks that must be hidden for one motion stage, selected by the view frusta
     * sampled between the previous and the current stage.
     */
    private LongSet isocraftBuildRoomCameraStageRequirement(class_1937 world, class_310 client,
            class_746 player, CameraController cameraController,
            CameraController.MotionRequest motionRequest, CameraController.MotionSample previous,
            CameraController.MotionSample current, class_243 enclosureFocus,
            boolean hasEnclosureFocus, boolean playerScopeFullTopCut,
            CameraProjectionLease.Basis projectionBasis) {
        LongSet ordinaryCorridor = isocraftBuildStageCameraCorridor(
                world, client, player, current, enclosureFocus, projectionBasis,
                hasEnclosureFocus);
        StageViewFrustum.Pose previousFrustum = isocraftStageViewPose(
                previous, projectionBasis, enclosureFocus);
        StageViewFrustum.Pose currentFrustum = isocraftStageViewPose(
                current, projectionBasis, enclosureFocus);
        if (CameraTurnPresentation.isBatchedDetachedTurn(motionRequest)) {
            LongSet currentRoomCarve = LongSets.EMPTY_SET;
            if (hasEnclosureFocus) {
                PreparedFinalCameraCarve.Entry preparedFinal = null;
                // The prepared final carve describes only the motion's endpoint, so it is
                // consulted only when this stage ends at fraction 1, with a small tolerance for
                // rounding.
                if (current.fraction() >= 0.999999999
                        && PreparedFinalCameraCarve.exactReuseSupported(
                        playerScopeFullTopCut, localCaveMask)) {
                    long topologyRevision = finalCarveTopologyDirtyEpoch.get();
                    CameraController.DollyAxis endpoint = cameraController.dollyAxis(motionRequest);
                    preparedFinal = preparedFinalCameraCarve.peek(
                            isocraftPreparedFinalCarveKey(
                                    motionRequest, projectionBasis, true,
                                    playerScopeFullTopCut, enclosureFocus, endpoint, player,
                                    topologyRevision));
                    // The key already embeds the revision read just before peek; the second read
                    // catches an epoch bump between reading it and using the entry, in which case
                    // the carve is rebuilt.
                    if (preparedFinal != null
                            && topologyRevision != finalCarveTopologyDirtyEpoch.get()) {
                        preparedFinal = null;
                    }
                }
                // A reused endpoint carve still has the block being broken taken out, because that
                // can change after the carve was prepared.
                currentRoomCarve = preparedFinal != null
                        ? isocraftWithoutBreaking(client, preparedFinal.endpointCarve())
                        : isocraftBuildStageRoomCameraCarve(
                        world, client, player, current, currentFrustum, enclosureFocus,
                        playerScopeFullTopCut);
                isocraftRememberStageEndpointCarve(motionRequest, current, currentFrustum,
                        enclosureFocus, player, playerScopeFullTopCut, currentRoomCarve);
            }
            // A batched turn is judged by the end pose alone; the same frustum is passed twice so
            // selection uses only the current view.
            return StageViewFrustum.selectWithRequired(
                    ordinaryCorridor, currentRoomCarve, currentFrustum, currentFrustum);
        }
        // A compact zoom is sampled at the motion midpoint only, and selection runs over the two
        // half-spans previous to middle and middle to current.
        if (CameraController.compactDetachedZoom(motionRequest)) {
            CameraController.MotionSample middle = cameraController.motionSampleAt(motionRequest, 0.5);
            LongSet candidates = isocraftUnion(ordinaryCorridor,
                    isocraftBuildStageCameraCorridor(world, client, player, middle, enclosureFocus,
                            projectionBasis, hasEnclosureFocus));
            if (hasEnclosureFocus) {
                // In a pure zoom the middle room carve is skipped; other compact motions also add
                // it to the candidates.
                if (!CameraController.pureDetachedZoom(motionRequest)) {
                    StageViewFrustum.Pose middleFrustum = isocraftStageViewPose(
                            middle, projectionBasis, enclosureFocus);
                    candidates = isocraftUnion(candidates,
                            isocraftBuildStageRoomCameraCarve(world, client, player, middle,
                                    middleFrustum, enclosureFocus, playerScopeFullTopCut));
                }
                PreparedFinalCameraCarve.Entry preparedFinal = null;
                if (PreparedFinalCameraCarve.exactReuseSupported(
                        playerScopeFullTopCut, localCaveMask)) {
                    long topologyRevision = finalCarveTopologyDirtyEpoch.get();
                    CameraController.DollyAxis endpoint = cameraController.dollyAxis(motionRequest);
                    preparedFinal = preparedFinalCameraCarve.peek(
                            isocraftPreparedFinalCarveKey(
                                    motionRequest, projectionBasis, true,
                                    playerScopeFullTopCut, enclosureFocus, endpoint, player,
                                    topologyRevision));
                    if (preparedFinal != null
                            && topologyRevision != finalCarveTopologyDirtyEpoch.get()) {
                        preparedFinal = null;
                    }
                }
                LongSet currentRoomCarve = preparedFinal != null
                        ? isocraftWithoutBreaking(client, preparedFinal.endpointCarve())
                        : isocraftBuildFinalRoomCameraCarve(
                        world, client, player, current.eye(), enclosureFocus,
                        playerScopeFullTopCut);
                candidates = isocraftUnion(candidates, currentRoomCarve);
                isocraftRememberStageEndpointCarve(motionRequest, current, currentFrustum,
                        enclosureFocus, player, playerScopeFullTopCut, currentRoomCarve);
            }
            StageViewFrustum.Pose middleFrustum = isocraftStageViewPose(
                    middle, projectionBasis, enclosureFocus);
            return isocraftUnion(StageViewFrustum.select(candidates, previousFrustum, middleFrustum),
                    StageViewFrustum.select(candidates, middleFrustum, currentFrustum));
        }
        // General stages are split at quarter points of the stage span, e.g. previous 0.2 and
        // current 0.6 give samples at 0.3, 0.4 and 0.5.
        double span = current.fraction() - previous.fraction();
        CameraController.MotionSample firstMiddle = cameraController.motionSampleAt(
                motionRequest, previous.fraction() + span * 0.25D);
        CameraController.MotionSample middle = cameraController.motionSampleAt(
                motionRequest, previous.fraction() + span * 0.5D);
        CameraController.MotionSample secondMiddle = cameraController.motionSampleAt(
                motionRequest, previous.fraction() + span * 0.75D);
        StageViewFrustum.Pose firstFrustum = isocraftStageViewPose(
                firstMiddle, projectionBasis, enclosureFocus);
        StageViewFrustum.Pose middleFrustum = isocraftStageViewPose(
                middle, projectionBasis, enclosureFocus);
        StageViewFrustum.Pose secondFrustum = isocraftStageViewPose(
                secondMiddle, projectionBasis, enclosureFocus);
        // Enclosed motions also add the corridors of the three intermediate samples.
        LongSet candidates = ordinaryCorridor;
        if (hasEnclosureFocus) {
            candidates = isocraftUnion(candidates, isocraftBuildStageCameraCorridor(
                    world, client, player, firstMiddle, enclosureFocus, projectionBasis,
                    true));
            candidates = isocraftUnion(candidates, isocraftBuildStageCameraCorridor(
                    world, client, player, middle, enclosureFocus, projectionBasis, true));
            candidates = isocraftUnion(candidates, isocraftBuildStageCameraCorridor(
                    world, client, player, secondMiddle, enclosureFocus, projectionBasis,
                    true));
        }
        // On the shader-backed path only the current endpoint shell is built, without the previous
        // endpoint and intermediate room carves, and the sightline-cut flag is forced off for it.
        if (hasEnclosureFocus
                && CameraTurnPresentation.canReuseShaderBackedStageEndpointShells(
                motionRequest, previous, current,
                IsoCompat.revealBackend().usesSodiumMeshPipeline(), playerScopeFullTopCut)) {
            PreparedFinalCameraCarve.Entry preparedFinal = null;
            // Endpoint reuse requires the stage to end the motion and the turn presentation to
            // permit the prepared shell.
            if (current.fraction() >= 0.999999999
                    && CameraTurnPresentation.canReusePreparedEndpointShell(motionRequest)) {
                long topologyRevision = finalCarveTopologyDirtyEpoch.get();
                CameraController.DollyAxis endpoint = cameraController.dollyAxis(motionRequest);
                // The key is built with the top-cut flag false to match the false used for the
                // fallback carve on this path.
                preparedFinal = preparedFinalCameraCarve.peek(
                        isocraftPreparedFinalCarveKey(
                                motionRequest, projectionBasis, true, false,
                                enclosureFocus, endpoint, player, topologyRevision));
                if (preparedFinal != null
                        && topologyRevision != finalCarveTopologyDirtyEpoch.get()) {
                    preparedFinal = null;
                }
            }
            LongSet currentRoomCarve = preparedFinal != null
                    ? isocraftWithoutBreaking(client, preparedFinal.endpointCarve())
                    : isocraftBuildStageRoomCameraCarve(
                    world, client, player, current, currentFrustum, enclosureFocus, false);
            candidates = isocraftUnion(candidates, currentRoomCarve);
            isocraftRememberStageEndpointCarve(motionRequest, current, currentFrustum,
                    enclosureFocus, player, playerScopeFullTopCut, currentRoomCarve);
        } else if (hasEnclosureFocus) {
            // The previous endpoint carve is usually the one remembered as the current endpoint of
            // the previous stage, so it is looked up before rebuilding.
            candidates = isocraftUnion(candidates, isocraftStageEndpointCarve(world, client, player,
                    motionRequest, previous, previousFrustum, enclosureFocus, playerScopeFullTopCut));
            candidates = isocraftUnion(candidates, isocraftBuildStageRoomCameraCarve(
                    world, client, player, firstMiddle, firstFrustum, enclosureFocus,
                    playerScopeFullTopCut));
            candidates = isocraftUnion(candidates, isocraftBuildStageRoomCameraCarve(
                    world, client, player, middle, middleFrustum, enclosureFocus, playerScopeFullTopCut));
            candidates = isocraftUnion(candidates, isocraftBuildStageRoomCameraCarve(
                    world, client, player, secondMiddle, secondFrustum, enclosureFocus,
                    playerScopeFullTopCut));
            LongSet currentRoofCarve = isocraftBuildStageRoomCameraCarve(
                    world, client, player, current, currentFrustum, enclosureFocus,
                    playerScopeFullTopCut);
            candidates = isocraftUnion(candidates, currentRoofCarve);
            // The current endpoint carve is remembered so the next stage can reuse it as its
            // previous endpoint.
            isocraftRememberStageEndpointCarve(motionRequest, current, currentFrustum,
                    enclosureFocus, player, playerScopeFullTopCut, currentRoofCarve);
        } else if (CameraTurnPresentation.isBatchedDetachedTurn(motionRequest)) {
            candidates = isocraftUnion(candidates, isocraftBuildOpenTurnCorridor(
                    world, client, player, cameraController, firstMiddle, enclosureFocus,
                    projectionBasis));
            candidates = isocraftUnion(candidates, isocraftBuildOpenTurnCorridor(
                    world, client, player, cameraController, middle, enclosureFocus,
                    projectionBasis));
            candidates = isocraftUnion(candidates, isocraftBuildOpenTurnCorridor(
                    world, client, player, cameraController, secondMiddle, enclosureFocus,
                    projectionBasis));
        }
        // Candidates are selected per quarter span between adjacent frusta, and the four results
        // are joined into the stage requirement.
        LongSet guarded = StageViewFrustum.select(candidates, previousFrustum, firstFrustum);
        guarded = isocraftUnion(guarded, StageViewFrustum.select(candidates, firstFrustum, middleFrustum));
        guarded = isocraftUnion(guarded, StageViewFrustum.select(candidates, middleFrustum, secondFrustum));
        guarded = isocraftUnion(guarded, StageViewFrustum.select(candidates, secondFrustum, currentFrustum));
        return guarded;
    }

    private LongSet isocraftBuildOpenTurnCorridor(class_1937 world, class_310 client,
            class_746 player, CameraController cameraController,
            CameraController.MotionSample sample, class_243 focusEye,
            CameraProjectionLease.Basis projectionBasis) {
        return buildCameraCorridor(world, client, player,
                sample.eye(), focusEye, 0, false);
    }

    private LongSet isocraftBuildStageCameraCorridor(class_1937 world, class_310 client,
            class_746 player, CameraController.MotionSample sample,
            class_243 focusEye, CameraProjectionLease.Basis projectionBasis,
            boolean hasEnclosureFocus) {
        // The cutaway corridor is used only with an enclosure focus and when the local cave policy
        // selects the mesh window for the active reveal backend.
        boolean useCutawayCorridor = hasEnclosureFocus && LocalCaveCutawayPolicy.usesMeshWindow(
                IsoCompat.revealBackend().usesSodiumMeshPipeline(), cameraHandoffLocalCave);
        return buildCameraCorridor(world, client, player, sample.eye(), focusEye, 0,
                useCutawayCorridor,
                isocraftStageApertureProfile(sample, focusEye, projectionBasis));
    }

    /**
     * Builds the cave aperture profile with the field of view the projection basis gives at
     * the sample's transition.
     */
    private CaveAperture.Profile isocraftStageApertureProfile(
            CameraController.MotionSample sample, class_243 focusEye,
            CameraProjectionLease.Basis projectionBasis) {
        return isocraftCaveApertureProfile(sample.eye(), focusEye,
                CameraProjectionLease.effectiveFov(
                        projectionBasis, sample.transition()),
                projectionBasis.aspect());
    }

    private StageViewFrustum.Pose isocraftStageViewPose(CameraController.MotionSample sample,
            CameraProjectionLease.Basis projectionBasis, class_243 focusEye) {
        float fov = CameraProjectionLease.effectiveFov(
                projectionBasis, sample.transition());
        // Depth limits the frustum to the room or focus distance rather than the full render
        // distance.
        return new StageViewFrustum.Pose(sample.eye().field_1352, sample.eye().field_1351, sample.eye().field_1350,
                sample.cameraYaw(), sample.cameraPitch(), fov, projectionBasis.aspect(),
                isocraftStageRoomDepth(sample.eye(), focusEye));
    }

    /**
     * Depth to the farthest corner of the enclosed air bounds plus a margin; outside an
     * enclosure, the distance to the focus plus a margin.
     */
    private double isocraftStageRoomDepth(class_243 cameraEye, class_243 focusEye) {
        // Outside an enclosure the depth is the eye-to-focus distance plus 2, at least 1; e.g. a
        // focus 5 away gives depth 7.
        if (!mask.enclosed()) {
            return Math.max(1.0D, cameraEye.method_1022(focusEye) + 2.0D);
        }
        double farDistanceSquared = 0.0D;
        double minX = mask.airMinX();
        double minY = mask.airMinY();
        double minZ = mask.airMinZ();
        // Air bounds are block coordinates, so 1 is added to the maxima to reach the far faces of
        // the last blocks.
        double maxX = mask.airMaxX() + 1.0D;
        double maxY = mask.airMaxY() + 1.0D;
        double maxZ = mask.airMaxZ() + 1.0D;
        // All eight corners are tested because the farthest one depends on where the eye sits
        // relative to the box.
        for (int xSlot = 0; xSlot < 2; xSlot++) {
            double x = xSlot == 0 ? minX : maxX;
            for (int ySlot = 0; ySlot < 2; ySlot++) {
                double y = ySlot == 0 ? minY : maxY;
                for (int zSlot = 0; zSlot < 2; zSlot++) {
                    double z = zSlot == 0 ? minZ : maxZ;
                    double dx = x - cameraEye.field_1352;
                    double dy = y - cameraEye.field_1351;
                    double dz = z - cameraEye.field_1350;
                    farDistanceSquared = Math.max(farDistanceSquared,
                            dx * dx + dy * dy + dz * dz);
                }
            }
        }
        // E.g. the farthest corner at squared distance 100 gives depth 10 + 2 = 12; the floor of 1
        // keeps depth positive.
        return Math.max(1.0D, Math.sqrt(farDistanceSquared) + 2.0D);
    }

    /**
     * Keeps only camera safety obstacles that do not preserve player navigation or a low walkable
     * surface, minus the block being broken.
     */
    private LongSet isocraftFilterRetainedCameraCarve(
            class_1937 world, class_310 client, class_746 player, LongSet source) {
        // An empty source is returned as is, without allocating.
        if (source.isEmpty()) return source;
        int playerX = player.method_31477();
        // supportY is the block row just below the player's feet, the block being stood on.
        int supportY = class_3532.method_15357(player.method_23318()) - 1;
        int playerZ = player.method_31479();
        int navigationTopY = isocraftNavigationTopY(player);
        LongOpenHashSet survivors = new LongOpenHashSet(source.size());
        for (long packed : source) {
            int x = class_2338.method_10061(packed), y = class_2338.method_10071(packed), z = class_2338.method_10083(packed);
            // Blocks that keep the player's navigation path or a low walkable surface are always
            // kept visible, whatever the obstacle test would say.
            if (CameraSafetyCarvePolicy.preservesPlayerNavigation(
                    x, y, z, playerX, supportY, playerZ, navigationTopY)
                    || CameraSafetyCarvePolicy.preservesLowWalkableSurface(
                            y, supportY, isocraftNavigableSupport(world, x, y, z))) continue;
            scratch.method_10103(x, y, z);
            if (isocraftCameraSafetyObstacle(world, world.method_8320(scratch))) survivors.add(packed);
        }
        removeBreakingBlock(client, survivors);
        // When nothing was removed the original set is returned, keeping its identity for callers
        // that compare by reference.
        if (survivors.equals(source)) return source;
        return survivors.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(survivors);
    }

    /** Hidden blocks for the final camera position, plus the sightline carve where used, minus the breaking block. */
    private LongSet isocraftBuildFinalRoomCameraCarve(class_1937 world, class_310 client,
            class_746 player, class_243 cameraEye, class_243 focusEye,
            boolean playerScopeFullTopCut) {
        LongSet carve = buildHidden(world, client, focusEye, cameraEye,
                isocraftHandoffCutFeet(), isocraftHandoffCutEye(), true);
        // The exact sightline carve is added only in modes where the wall topology selects it.
        if (DollhouseWallTopology.usesExactSightlineCarve(
                playerScopeFullTopCut, localCaveMask)) {
            carve = isocraftUnion(carve, buildSightlineCarve(world, client, true));
        }
        class_2338 breaking = isocraftBreakingBlock(client);
        return breaking == null ? carve : isocraftWithout(carve, breaking.method_10063());
    }

    /**
     * Hidden blocks for the prepared final camera position joined with the cached camera corridor.
     */
    private LongSet isocraftBuildPreparedFinalRoomCameraCarve(class_1937 world,
            class_310 client, class_746 player, class_243 cameraEye, class_243 focusEye) {
        // This overload passes NaN and null extras for the variant with no further limits on the
        // hidden set.
        LongSet carve = buildHidden(world, client, focusEye, cameraEye,
                isocraftHandoffCutFeet(), isocraftHandoffCutEye(), true,
                Double.NaN, false, null, false);
        return isocraftUnion(carve, buildCachedCameraCorridor(
                world, client, player, cameraEye, focusEye, 0, false));
    }

    /** Returns the remembered endpoint carve for the sample if still current, otherwise builds it. */
    private LongSet isocraftStageEndpointCarve(class_1937 world, class_310 client,
            class_746 player, CameraController.MotionRequest motionRequest,
            CameraController.MotionSample previous,
            StageViewFrustum.Pose previousFrustum, class_243 focusEye,
            boolean playerScopeFullTopCut) {
        long topologyRevision = finalCarveTopologyDirtyEpoch.get();
        LongSet cached = preparedStageCameraCarve.peek(
                isocraftStageEndpointCarveKey(
                        motionRequest, previous, previousFrustum, focusEye,
                        player, playerScopeFullTopCut, topologyRevision));
        // A hit is used only if the epoch is unchanged since the key was built; otherwise the
        // endpoint is rebuilt from the world.
        if (cached != null && topologyRevision == finalCarveTopologyDirtyEpoch.get()) {
            return cached;
        }
        return isocraftBuildStageRoomCameraCarve(
                world, client, player, previous, previousFrustum, focusEye,
                playerScopeFullTopCut);
    }

    private void isocraftRememberStageEndpointCarve(
            CameraController.MotionRequest motionRequest,
            CameraController.MotionSample sample, StageViewFrustum.Pose frustum,
            class_243 focusEye, class_746 player,
            boolean playerScopeFullTopCut, LongSet carve) {
        long topologyRevision = finalCarveTopologyDirtyEpoch.get();
        PreparedStageCameraCarve.Key key = isocraftStageEndpointCarveKey(
                        motionRequest, sample, frustum, focusEye,
                        player, playerScopeFullTopCut, topologyRevision);
        // A carve is only stored if the epoch did not move while the key was made; otherwise the
        // whole cache is cleared, since any stored entry may predate the change.
        if (topologyRevision == finalCarveTopologyDirtyEpoch.get()) {
            preparedStageCameraCarve.remember(key, carve);
        } else {
            preparedStageCameraCarve.clear();
        }
    }

}
