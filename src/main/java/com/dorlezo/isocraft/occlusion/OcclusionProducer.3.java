package com.dorlezo.isocraft.occlusion;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.CameraProjectionLease;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.compat.IrisShaderState;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.config.RevealConfig;
import com.dorlezo.isocraft.mixin.client.InteractionManagerAccessor;
import com.dorlezo.isocraft.render.GhostVeilPolicy;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_746;

/**
 * Client-only driver that, once per tick, decides which block cells to hide so the isometric
 * camera can see the player. It keeps a room mask, sightline targets, a cut height and a carve
 * set, and publishes the result through advanceAndPublish.
 */
@Environment(EnvType.CLIENT)
public final class OcclusionProducer {

    /** Result of one room-mask scan. */
    @Environment(EnvType.CLIENT)
    private record ComputedMask(VisMask mask, boolean localCave, boolean fullScanAttempted, boolean scanSeeded,
                                int nearestOpenSkySteps, FloorSnapshot floor) {
    }

    /**
     * Mutable state here is touched only from tick() and its helpers. The two dirty epochs are
     * atomic and the snapshot and lastMaskScanPlayerBlock are volatile because they may be read or
     * bumped from outside the tick.
     */
    private final Map<Long, Tracked> tracked = new HashMap<>();
    /**
     * Long.MIN_VALUE marks "never observed" for the packed block positions and epochs below. Every
     * comparison against them treats that value as uninitialized, not as a real position.
     */
    private long lastPlayerBlock = Long.MIN_VALUE;
    private class_243 lastCamPos;
    private long observedSightlineTopologyDirtyEpoch = Long.MIN_VALUE;
    private long observedSightlineMaskFingerprint = Long.MIN_VALUE;
    private boolean indoors;
    private LongSet hidden = LongSets.EMPTY_SET;
    private VisMask mask = VisMask.NONE;
    private FloorSnapshot floorSnapshot = FloorSnapshot.NONE;
    private final StoryBandLatch storyBandLatch = new StoryBandLatch();
    private boolean observedFloorAwareness;
    private boolean observedStableStorySupport;
    private int flipVotes;
    private boolean localCaveMask;
    private boolean pendingLocalCaveVote;
    private boolean pendingFullScanVote;
    private long lastFullMaskScanPlayerBlock = Long.MIN_VALUE;
    private final Long2IntOpenHashMap maskWatchedStates = new Long2IntOpenHashMap();
    private final AtomicLong sightlineTopologyDirtyEpoch = new AtomicLong();
    private final AtomicLong maskTopologyDirtyEpoch = new AtomicLong();
    private long observedMaskTopologyDirtyEpoch;
    private long maskTick;
    private long lastMaskScanTick = Long.MIN_VALUE;
    private volatile long lastMaskScanPlayerBlock = Long.MIN_VALUE;
    private boolean maskWatchDirtyPending;
    private final Long2IntOpenHashMap lingerMisses = new Long2IntOpenHashMap();
    private double cutFeetY = Double.NaN;
    private double cutEyeY = Double.NaN;
    private int sweepAge;
    private class_243 supportedApertureCam;
    private class_243 supportedApertureNearCam;
    private final CaveWindowBootstrap caveWindowBootstrap = new CaveWindowBootstrap();
    private LongSet caveWindowBootstrapRequirement = LongSets.EMPTY_SET;
    private final CameraTransitionHandoff roomCameraHandoff = new CameraTransitionHandoff();
    private final PreparedFinalCameraCarve preparedFinalCameraCarve = new PreparedFinalCameraCarve();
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
    private LongSet lastPublishedCameraCorridor = LongSets.EMPTY_SET;
    private HeldOrbitCarvePolicy.Strategy heldOrbitStrategy = HeldOrbitCarvePolicy.Strategy.INACTIVE;

    /**
     * Published result. It is reset to EMPTY when the world changes or the controller is disabled,
     * so a stale carve never shows in a new world.
     */
    private volatile RevealSnapshot snapshot = RevealSnapshot.EMPTY;
    private class_1937 lastWorld;

    /**
     * Runs one occlusion step. The order matters: the mask is settled first, then sightlines, then
     * the cut height, then camera transitions, then the carve. Each later stage reads state the
     * earlier ones wrote this tick.
     */
    public void tick() {
        class_310 mc = class_310.method_1551();
        CameraController controller = IsoCamera.controller();
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null || controller == null || !controller.isEnabled()) {
            // Reset only when something is actually held, so disabled ticks don't redo the clear
            // every frame.
            if (lastWorld != null || !tracked.isEmpty() || snapshot != RevealSnapshot.EMPTY) isocraftResetWorldState();
            lastWorld = null;
            return;
        }
        // A new world object invalidates every packed position and cached set, so all state is
        // dropped before anything reads it.
        if (lastWorld != mc.field_1687) { isocraftResetWorldState(); lastWorld = mc.field_1687; }

        class_746 player = mc.field_1724;
        int navigationTopY = isocraftNavigationTopY(player);
        class_4184 cam = mc.field_1773.method_19418();
        if (cam == null) return;

        long playerBlock = player.method_24515().method_10063();
        maskTick++;
        class_243 camPos = cam.method_71156();
        class_243 eye = player.method_33571();
        CameraController.MotionRequest cameraMotion = controller.motionRequest();
        CameraController.DollyAxis dollyAxis = controller.dollyAxis(player);
        // During a scripted camera motion, the live camera position stands in for both dolly
        // endpoints.
        class_243 desiredFarCam = cameraMotion != null ? camPos : dollyAxis.farEye();
        class_243 desiredNearCam = cameraMotion != null ? camPos : dollyAxis.nearEye();
        boolean fullTopCut = IsoCompat.fullTopCut();
        HeldOrbitCarvePolicy.Strategy requestedHeldOrbitStrategy = HeldOrbitCarvePolicy.strategy(
                controller.directRotationActive(), fullTopCut);
        if (requestedHeldOrbitStrategy == HeldOrbitCarvePolicy.Strategy.INACTIVE && heldOrbitStrategy != HeldOrbitCarvePolicy.Strategy.INACTIVE) {
            isocraftClearHeldOrbit();
        }
        // A previously supported aperture camera pins the occlusion origin while no motion is
        // active. This keeps the carve from following small dolly jitter.
        class_243 occlusionCam = cameraMotion == null && supportedApertureCam != null ? supportedApertureCam : desiredFarCam;
        class_243 occlusionNearCam = cameraMotion == null && supportedApertureNearCam != null ? supportedApertureNearCam : desiredNearCam;
        CameraProjectionLease.Basis liveProjection = isocraftCurrentProjectionBasis(mc, controller);
        float liveFov = controller.effectiveProjectionFov(liveProjection.vanillaFov());
        CaveAperture.Profile liveApertureProfile = isocraftOpenApertureProfile(
                desiredFarCam, eye, liveFov, liveProjection.aspect(), controller);
        int playerTopY = mc.field_1687.method_8624(class_2902.class_2903.field_13203, player.method_31477(), player.method_31479());
        // Indoors means the heightmap top at the player's column is more than one block above eye
        // height. For example, eye 64.6 and top 66 count as indoors, but top 65 does not.
        indoors = playerTopY > eye.field_1351 + 1.0;

        // Authoritative room mask, anchored at the player's current feet cell.
        // Self-stabilize: count consecutive ticks where the fresh scan disagrees with the live mask.
        boolean cameraAtTarget = (cameraMotion == null || controller.motionTargetReached(cameraMotion.revision()))
                && requestedHeldOrbitStrategy == HeldOrbitCarvePolicy.Strategy.INACTIVE;
        FloorSnapshot freshFloor = floorSnapshot;
        boolean freshLocalCave = localCaveMask;
        boolean freshFullScanAttempted = false;
        RevealConfig revealConfig = IsoConfigs.get().reveal();
        boolean revealEnabled = revealConfig.enabled();
        boolean floorAware = revealEnabled && revealConfig.floorAwarenessOn();
        boolean floorAwarenessChanged = floorAware != observedFloorAwareness;
        // Story support is stable when not climbing or in water and either grounded or hovering
        // in creative flight with almost no vertical velocity.
        boolean stableStorySupport = !player.method_6101()
                && !player.method_5799()
                && (player.method_24828() || player.method_31549().field_7479
                && Math.abs(player.method_18798().field_1351) <= 0.01);
        boolean storySupportBecameStable = stableStorySupport && !observedStableStorySupport;
        VisMask fresh;
        // With reveal off, every mask, latch and watch baseline is dropped. The topology epoch is
        // marked as seen, so turning reveal back on doesn't count stale dirties as new.
        if (!revealEnabled) {
            fresh = VisMask.NONE;
            freshFloor = FloorSnapshot.NONE;
            freshLocalCave = false;
            storyBandLatch.clear();
            observedFloorAwareness = false;
            maskWatchedStates.clear();
            maskWatchDirtyPending = false;
            lastMaskScanTick = Long.MIN_VALUE;
            lastMaskScanPlayerBlock = Long.MIN_VALUE;
            lastFullMaskScanPlayerBlock = Long.MIN_VALUE;
            pendingFullScanVote = false;
            observedMaskTopologyDirtyEpoch = maskTopologyDirtyEpoch.get();
        } else {
            maskWatchDirtyPending |= isocraftMaskWatchDirty(mc.field_1687, mc, player);
            // The epoch is captured before scanning. A topology change that lands during the scan
            // then leaves the observed epoch behind, which forces a rescan next tick.
            long dirtyEpochAtScanStart = maskTopologyDirtyEpoch.get();
            // MAX_VALUE means "never scanned", so the periodic-rescan check always fires on the
            // first pass.
            long ticksSinceScan = lastMaskScanTick == Long.MIN_VALUE
                    ? Long.MAX_VALUE : maskTick - lastMaskScanTick;
            int playerFeetY = class_3532.method_15357(player.method_23318());
            boolean playerCellChanged = playerBlock != lastMaskScanPlayerBlock;
            // A zero delta is used when there is no previous anchor, so that case reads as "not
            // moved".
            int scanDeltaX = lastMaskScanPlayerBlock == Long.MIN_VALUE
                    ? 0 : player.method_31477() - class_2338.method_10061(lastMaskScanPlayerBlock);
            int scanDeltaY = lastMaskScanPlayerBlock == Long.MIN_VALUE
                    ? 0 : playerFeetY - class_2338.method_10071(lastMaskScanPlayerBlock);
            int scanDeltaZ = lastMaskScanPlayerBlock == Long.MIN_VALUE
                    ? 0 : player.method_31479() - class_2338.method_10083(lastMaskScanPlayerBlock);
            boolean planningLocalCave = localCaveMask || pendingLocalCaveVote;
            // A bounded local cave scan is re-centered once the player moves far enough from
            // the cell it was taken from.
            boolean localRecenter = RoomMaskScanPolicy.localMaskRequiresRecentering(planningLocalCave,
                    playerCellChanged, scanDeltaX, scanDeltaY, scanDeltaZ, 4, 2);
            boolean playerCellRequiresScan = localRecenter || RoomMaskScanPolicy.playerCellRequiresScan(
                    playerCellChanged, mask.enclosed(),
                    mask.interiorTest(player.method_31477(), playerFeetY, player.method_31479()),
                    mask.interiorTest(player.method_31477(), playerFeetY + 1, player.method_31479()),
                    indoors);
            // Moving far from the last full-scan anchor while on a local cave mask retries a full
            // scan; the fixed anchor keeps adjacent-cell oscillation from triggering repeated full scans.
            boolean hasFullAnchor = lastFullMaskScanPlayerBlock != Long.MIN_VALUE;
            int fullDeltaX = hasFullAnchor ? player.method_31477() - class_2338.method_10061(lastFullMaskScanPlayerBlock) : 0;
            int fullDeltaY = hasFullAnchor ? playerFeetY - class_2338.method_10071(lastFullMaskScanPlayerBlock) : 0;
            int fullDeltaZ = hasFullAnchor ? player.method_31479() - class_2338.method_10083(lastFullMaskScanPlayerBlock) : 0;
            boolean retryFull = RoomMaskScanPolicy.localMaskRequiresFullRetry(planningLocalCave,
                    hasFullAnchor, fullDeltaX, fullDeltaY, fullDeltaZ, 12, 8);
            boolean shouldScan = RoomMaskScanPolicy.shouldScan(lastMaskScanTick != Long.MIN_VALUE,
                    playerCellRequiresScan, dirtyEpochAtScanStart != observedMaskTopologyDirtyEpoch,
                    maskWatchDirtyPending, flipVotes > 0,
                    floorAwarenessChanged || storyBandLatch.pending()
                            || (storyBandLatch.reacquiring() && (playerCellChanged || storySupportBecameStable)),
                    ticksSinceScan, planningLocalCave ? 200 : 200);
            if (!shouldScan) {
                fresh = mask;
            } else {
                boolean useLocalCaveScan = RoomMaskScanPolicy.useLocalCaveScan(planningLocalCave,
                        retryFull, pendingFullScanVote);
                ComputedMask computed = computeMask(mc.field_1687, player.method_31477(),
                        playerFeetY, player.method_31479(), useLocalCaveScan,
                        floorAware, stableStorySupport);
                // A bounded local scan that comes out enclosed is thrown away when open sky is too
                // near. It is still flagged as seeded so later retention rules can see that a seed
                // existed.
                if (computed.mask().enclosed() && computed.localCave()
                        && !LocalCavePolicy.boundedResultRemainsEnclosed(computed.nearestOpenSkySteps())) {
                    computed = new ComputedMask(VisMask.NONE, false, computed.fullScanAttempted(),
                            true, computed.nearestOpenSkySteps(), FloorSnapshot.NONE);
                }
                // A full scan that found open space while a local cave was planned may still keep
                // the cave. This happens when the player is covered or embedded, in which case the
                // bounded scan is re-run and kept only if it stays enclosed.
                if (planningLocalCave && computed.fullScanAttempted() && !computed.mask().enclosed()) {
                    boolean playerLocallyCovered = isocraftPlayerLocallyCovered(
                            mc.field_1687, player.method_31477(), playerFeetY, player.method_31479());
                    boolean stronglyEmbedded = isocraftStronglyEmbedded(
                            mc.field_1687, player.method_31477(), eye.field_1351, player.method_31479());
                    if (LocalCavePolicy.retainAfterOpenFullScan(planningLocalCave, computed.fullScanAttempted(),
                            computed.mask().enclosed(), computed.scanSeeded(), playerLocallyCovered, stronglyEmbedded,
                            computed.nearestOpenSkySteps())) {
                        ComputedMask local = computeMask(mc.field_1687, player.method_31477(),
                                playerFeetY, player.method_31479(), true,
                                floorAware, stableStorySupport);
                        if (local.mask().enclosed()
                                && LocalCavePolicy.boundedResultRemainsEnclosed(local.nearestOpenSkySteps())) {
                            computed = new ComputedMask(local.mask(), true, true,
                                    true, local.nearestOpenSkySteps(), local.floor());
                        }
                    }
                }
                fresh = computed.mask();
                freshFloor = computed.floor();
                freshLocalCave = computed.localCave();
                freshFullScanAttempted = computed.fullScanAttempted();
                observedFloorAwareness = floorAware;
                // The full-scan anchor moves only on a real full scan, or is seeded once when a
                // local cave first appears without one.
                if (computed.fullScanAttempted() || (freshLocalCave && lastFullMaskScanPlayerBlock == Long.MIN_VALUE)) {
                    lastFullMaskScanPlayerBlock = playerBlock;
                }
                lastMaskScanTick = maskTick;
                lastMaskScanPlayerBlock = playerBlock;
                observedMaskTopologyDirtyEpoch = dirtyEpochAtScanStart;
                maskWatchDirtyPending = false;
                // The watched block states are re-baselined after each scan, so only later edits
                // mark the mask dirty.
                isocraftResetMaskWatchBaseline(mc.field_1687, mc, player);
            }
        }
        // Hysteresis: an enclosed/open flip must appear on two ticks in a row before it applies. A
        // matching result applies at once and clears the votes.
        if (fresh.enclosed() == mask.enclosed()) {
            mask = fresh;
            floorSnapshot = freshFloor;
            flipVotes = 0;
            pendingFullScanVote = false;
        } else if (++flipVotes >= 2) {
            mask = fresh;
            floorSnapshot = freshFloor;
            flipVotes = 0;
            pendingFullScanVote = false;
        } else {
            // The full-scan flag is kept while a flip is pending, so the next scan can decide
            // whether to stay local.
            pendingFullScanVote = freshFullScanAttempted;
        }
        observedStableStorySupport = stableStorySupport;
        // Local-cave status is committed only once the votes have settled. Losing local-cave
        // status also clears the full-scan anchor.
        if (flipVotes == 0) {
            localCaveMask = mask.enclosed() && freshLocalCave;
            pendingLocalCaveVote = false;
            if (!localCaveMask) lastFullMaskScanPlayerBlock = Long.MIN_VALUE;
        } else {
            pendingLocalCaveVote = fresh.enclosed() && freshLocalCave;
        }
        caveWindowBootstrap.setRequired(LocalCaveCutawayPolicy.usesMeshWindow(
                IsoCompat.revealBackend().usesSodiumMeshPipeline(), localCaveMask));
        // The bootstrap requirement set is released once the cave window no longer needs
        // bootstrapping.
        if (!caveWindowBootstrap.pending()) caveWindowBootstrapRequirement = LongSets.EMPTY_SET;

        // Recompute sightline targets only after player/camera motion, a sightline topology change
        // or a mask change.
        long sightlineTopologyEpoch = sightlineTopologyDirtyEpoch.get();
        long sightlineMaskFingerprint = isocraftMaskFingerprint();
        boolean sightlineUninitialized = lastPlayerBlock == Long.MIN_VALUE || lastCamPos == null;
        double sightlineCameraDeltaSquared = lastCamPos == null ? 0.0 : occlusionCam.method_1025(lastCamPos);
        if (SightlineRefreshPolicy.shouldRefresh(cameraAtTarget, sightlineUninitialized,
                playerBlock != lastPlayerBlock, sightlineCameraDeltaSquared,
                sightlineTopologyEpoch, observedSightlineTopologyDirtyEpoch,
                sightlineMaskFingerprint, observedSightlineMaskFingerprint)) {
            recomputeTargets(mc.field_1687, player, occlusionCam);
            lastPlayerBlock = playerBlock;
            lastCamPos = occlusionCam;
            observedSightlineTopologyDirtyEpoch = sightlineTopologyEpoch;
            observedSightlineMaskFingerprint = sightlineMaskFingerprint;
        }

        IrisShaderState irisShaderState = IsoCompat.irisShaderState();
        boolean ghostVeil = GhostVeilPolicy.operational(irisShaderState);
        boolean meshOnlyTree = GhostVeilPolicy.meshOnlyTreeAperture(irisShaderState);
        // The cut plane follows the player's feet and eye while grounded, climbing or in water,
        // or after a large vertical jump; otherwise it holds its last height.
        if (Double.isNaN(cutFeetY) || player.method_24828() || player.method_6101() || player.method_5799()
                || Math.abs(player.method_23318() - cutFeetY) > 4.0) {
            cutFeetY = player.method_23318();
            cutEyeY = eye.field_1351;
        }
        // With reveal off, a pending camera motion is never carved for. It is authorized in one
        // full stage and finished on arrival, so the controller can't stall waiting for
        // preparation.
        if (!revealEnabled && cameraMotion != null) {
            roomCameraHandoff.clear();
            preparedFinalCameraCarve.clear();
            cameraHandoffSafetyEye = null;
            cameraHandoffSafetyCam = null;
            cameraHandoffCutFeet = Double.NaN;
            cameraHandoffCutEye = Double.NaN;
            cameraHandoffNavigationTopY = Integer.MIN_VALUE;
            cameraHandoffObservedTopologyEpoch = Long.MIN_VALUE;
            if (controller.motionAwaitingPreparation(cameraMotion.revision())) {
                controller.authorizeMotionStage(cameraMotion.revision(), 1, 1.0D);
            } else if (controller.motionTargetReached(cameraMotion.revision())) {
                controller.finishMotion(cameraMotion.revision());
            }
        }

        boolean roomCandidate = mask.enclosed() || fresh.enclosed();
        // A handled room camera transition publishes its own result, and the rest of the carve is
        // skipped this tick.
        if (revealEnabled && isocraftRoomCameraTransition(mc.field_1687, mc, player, controller,
                cameraMotion, camPos, eye, roomCandidate, fullTopCut,
                requestedHeldOrbitStrategy != HeldOrbitCarvePolicy.Strategy.INACTIVE)) {
            advanceAndPublish(player);
            return;
        }
        if (revealEnabled && requestedHeldOrbitStrategy != HeldOrbitCarvePolicy.Strategy.INACTIVE) {
            hidden = isocraftHeldOrbitOutput(mc.field_1687, mc, player, camPos, dollyAxis.farEye(),
                    eye, requestedHeldOrbitStrategy);
            advanceAndPublish(player);
            return;
        }
        LongSet cameraCorridor = revealEnabled ? isocraftSafetyCorridor(mc.field_1687, mc, player, camPos, desiredFarCam,
                desiredNearCam, eye, cameraAtTarget, liveApertureProfile)
                : LongSets.EMPTY_SET;
        if (!revealEnabled) {
            isocraftClearCorridorLatch();
            isocraftClearSupportedAperture();
        }
        // The corridor counts as retired when it lost any cell that was published last tick. That
        // forces a rebuild, so those cells are no longer held hidden.
        boolean cameraCorridorRetired = !isocraftContainsAll(cameraCorridor, lastPublishedCameraCorridor);
        if (!revealEnabled) {
            hidden = LongSets.EMPTY_SET;
            lingerMisses.clear();
        } else if (mask.enclosed()) {
            // While the camera is moving, reuse the last settled carve and add the current camera
            // corridor (and the lens pocket under a full top cut).
            if (!cameraAtTarget && !hidden.isEmpty()) {
                // This repeats the outer non-empty check and has no effect of its own.
                if (!hidden.isEmpty()) {
                    LongOpenHashSet aug = new LongOpenHashSet(hidden);
                    if (fullTopCut) {
                        isocraftLensPocket(mc.field_1687, camPos, aug);
                    }
                    aug.addAll(cameraCorridor);
                    // A new set is published only when the union actually grew, which keeps the
                    // same instance when nothing was added.
                    if (aug.size() != hidden.size()) hidden = LongSets.unmodifiable(aug);
                }
            } else {
                long fp = isocraftMaskFingerprint();
                // Never idle-skip while a block is being broken; rebuild each tick until the break ends.
                boolean breaking = mc.field_1761 != null
                        && ((InteractionManagerAccessor) mc.field_1761).isocraft$isBreaking();
                // Skip rebuilding while nothing relevant changed, forcing a rebuild every 40 ticks.
                boolean idle = !breaking && !hidden.isEmpty() && lingerMisses.isEmpty() && fp == lastBuildFp
                        && lastBuildCam != null && occlusionCam.method_1025(lastBuildCam) < 1.0e-6
                        && cutFeetY == lastBuildCutFeet && navigationTopY == lastBuildNavigationTopY
                        && !cameraCorridorRetired && isocraftWeightsSettled();
                // An idle carve is reused for at most 39 ticks. The 40th forces a rebuild, and
                // sweepAge is pushed high so that rebuild sweeps fully.
                if (idle && ++idleSkipTicks < 40) {
                    hidden = isocraftUnion(hidden, cameraCorridor);
                } else {
                    if (idle) sweepAge = 1073741823;
                    idleSkipTicks = 0;
                    lastBuildFp = fp; lastBuildCam = occlusionCam; lastBuildCutFeet = cutFeetY;
                    lastBuildNavigationTopY = navigationTopY;
                    LongSet carve = buildHidden(mc.field_1687, mc, eye, occlusionCam, cutFeetY, cutEyeY,
                            cameraAtTarget);
                    carve = isocraftUnion(carve, cameraCorridor);
                    if (DollhouseWallTopology.usesExactSightlineCarve(fullTopCut, localCaveMask)) {
                        LongOpenHashSet union = new LongOpenHashSet(carve);
                        // Under an exact-sightline topology, sightline cells are merged on top of
                        // the regular carve.
                        union.addAll(buildSightlineCarve(mc.field_1687, mc));
                        carve = union;
                    }
                    // Let recently carved cells linger briefly instead of popping back.
                    hidden = isocraftLinger(mc.field_1687, carve);
                }
            }
        } else {
            if (ghostVeil) {
                // With the ghost veil active, carve the ghost window directly.
                hidden = isocraftUnion(buildGhostCarve(mc.field_1687, mc), cameraCorridor);
            } else if (meshOnlyTree) {
                hidden = isocraftUnion(buildMeshOnlyTreeCarve(mc.field_1687, mc), cameraCorridor);
            } else {
                hidden = cameraCorridor;
                lingerMisses.clear();   // nothing lingers
            }
        }
        lastPublishedCameraCorridor = cameraCorridor;
        class_2338 breaking = isocraftBreakingBlock(mc);
        // The block being broken is always removed from hidden, so the player can see the block
        // they are mining.
        if (breaking != null) {
            hidden = isocraftWithout(hidden, breaking.method_10063());
        }
        advanceAndPublish(player);
    }

}
