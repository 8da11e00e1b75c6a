package com.dorlezo.isocraft.occlusion;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.render.GhostVeilPolicy;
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
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class OcclusionProducer {

    @Environment(EnvType.CLIENT)
    private static final class Tracked {
        OccluderCategory category;
        float current;
        float target;
    }

    private final Map<Long, Tracked> tracked = new HashMap<>();
    private LongSet hidden = LongSets.EMPTY_SET;
    private boolean localCaveMask;
    private double cutFeetY = Double.NaN, cutEyeY = Double.NaN;
    private final AtomicLong supportedTopologyDirtyEpoch = new AtomicLong();
    private class_243 supportedApertureCam, supportedApertureNearCam, supportedApertureEye;
    private CaveAperture.Profile supportedApertureProfile;
    private boolean supportedApertureEnclosed;
    private boolean supportedApertureCaveWindow;
    private long supportedApertureTopology = Long.MIN_VALUE;
    private long supportedApertureMaskFingerprint = Long.MIN_VALUE;
    private long supportedApertureSupportBlock = Long.MIN_VALUE;
    private int supportedApertureNavigationTopY = Integer.MIN_VALUE;
    private LongSet supportedApertureBand = LongSets.EMPTY_SET;
    private final DollyLensLeaseState supportedDollyLease = new DollyLensLeaseState();
    private final CorridorRelatchHandoff supportedApertureHandoff = new CorridorRelatchHandoff();
    private final CaveWindowBootstrap caveWindowBootstrap = new CaveWindowBootstrap();
    private LongSet caveWindowBootstrapRequirement = LongSets.EMPTY_SET;
    private final CameraTransitionHandoff roomCameraHandoff = new CameraTransitionHandoff();
    private final PreparedStageCameraCarve preparedStageCameraCarve = new PreparedStageCameraCarve();
    private class_243 cameraHandoffSafetyEye, cameraHandoffSafetyCam;
    private double cameraHandoffCutFeet = Double.NaN, cameraHandoffCutEye = Double.NaN;
    private HeldOrbitCarvePolicy.Strategy heldOrbitStrategy = HeldOrbitCarvePolicy.Strategy.INACTIVE;
    private LongSet heldOrbitBaseHidden = LongSets.EMPTY_SET;
    private LongSet heldOrbitPublishedHidden = LongSets.EMPTY_SET;
    private LongSet heldOrbitLensPocket = LongSets.EMPTY_SET;
    private LongSet heldOrbitPendingLensPocket = LongSets.EMPTY_SET;
    private LongSet heldOrbitPublishedLensSafety = LongSets.EMPTY_SET;
    private boolean heldOrbitLensAnchorValid;
    private int heldOrbitLensAnchorX;
    private int heldOrbitLensAnchorY;
    private int heldOrbitLensAnchorZ;
    private int heldOrbitFarAnchorX;
    private int heldOrbitFarAnchorY;
    private int heldOrbitFarAnchorZ;
    private int heldOrbitPendingLensAnchorX;
    private int heldOrbitPendingLensAnchorY;
    private int heldOrbitPendingLensAnchorZ;
    private int heldOrbitPendingFarAnchorX;
    private int heldOrbitPendingFarAnchorY;
    private int heldOrbitPendingFarAnchorZ;
    private final CorridorRelatchHandoff heldOrbitLensHandoff = new CorridorRelatchHandoff();

    private PreparedStageCameraCarve.Key isocraftStageEndpointCarveKey(CameraController.MotionRequest request,
                                                                       CameraController.MotionSample sample,
                                                                       StageViewFrustum.Pose stageView,
                                                                       class_243 eye, class_746 player,
                                                                       boolean exact, long topology) {
        // Every input that affects the carve goes into the key, including revision, topology,
        // mask, pipeline, fraction, eye, FOV and aspect, support block, navigation top and cave
        // mask, so a cached carve is reused only when all of them match.
        return PreparedStageCameraCarve.Key.of(
            request.revision(), topology, isocraftMaskFingerprint(), IsoCompat.revealBackend().usesSodiumMeshPipeline(),
            exact, sample.fraction(), eye.field_1352, eye.field_1351, eye.field_1350,
            stageView.verticalFov(), stageView.aspect(), isocraftSupportBlock(player),
            isocraftNavigationTopY(player), localCaveMask);
    }

    private void isocraftClearStageEndpointCarve() { preparedStageCameraCarve.clear(); }

    private LongSet isocraftBuildStageRoomCameraCarve(class_1937 world, class_310 client,
                                                      class_746 player,
                                                      CameraController.MotionSample sample,
                                                      StageViewFrustum.Pose stageView,
                                                      class_243 eye, boolean exact) {
        LongSet target = buildStageHidden(world, client, eye, sample.eye(),
            isocraftHandoffCutFeet(), isocraftHandoffCutEye(),
            sample.cameraYaw(), stageView);
        target = isocraftUnion(target, buildCameraCorridor(
            world, client, player, sample.eye(), eye, 0, false));
        // The exact sightline carve is added only when the topology policy allows it for this
        // exactness and cave-mask state.
        if (DollhouseWallTopology.usesExactSightlineCarve(exact, localCaveMask)) {
            target = isocraftUnion(target, buildSightlineCarve(world, client));
        }
        var exposed = isocraftBreakingBlock(client);
        // The block being broken is always removed from the carve so it stays visible.
        return exposed == null ? target : isocraftWithout(target, exposed.method_10063());
    }

    private double isocraftHandoffCutFeet() {
        // A finite handoff cut takes precedence; NaN means unset, so the live cut heights are used
        // instead.
        return Double.isFinite(cameraHandoffCutFeet) ? cameraHandoffCutFeet : cutFeetY;
    }
    private double isocraftHandoffCutEye() {
        return Double.isFinite(cameraHandoffCutEye) ? cameraHandoffCutEye : cutEyeY;
    }

    private LongSet isocraftBuildFinalOpenCameraCarve(class_1937 world, class_310 client,
                                                      class_746 player, class_243 liveCamera,
                                                      class_243 liveEye, boolean exact,
                                                      CaveAperture.Profile navigation) {
        LongSet target = buildCameraCorridor(
            world, client, player, liveCamera, liveEye, 0, false);
        // The ghost carve is added only for exact endpoints while the tree aperture is operational
        // under the current shader state.
        if (exact && GhostVeilPolicy.treeApertureOperational(IsoCompat.irisShaderState())) {
            target = isocraftUnion(isocraftBuildProspectiveGhostCarve(
                world, client, player, liveCamera), target);
        }
        var exposed = isocraftBreakingBlock(client);
        return exposed == null ? target : isocraftWithout(target, exposed.method_10063());
    }

    private LongSet isocraftBuildPreparedFinalOpenCameraCarve(class_1937 world, class_310 client,
                                                              class_746 player, class_243 liveCamera,
                                                              class_243 liveEye,
                                                              CaveAperture.Profile navigation) {
        // Reuses the cached corridor instead of building a new one.
        return buildCachedCameraCorridor(
            world, client, player, liveCamera, liveEye, 0, false);
    }

    private LongSet isocraftBuildAdoptedFinalOpenCameraCarve(class_1937 world, class_310 client,
                                                             class_746 player, class_243 liveCamera,
                                                             class_243 liveEye, boolean exact,
                                                             CaveAperture.Profile navigation) {
        // Targets are recomputed before the corridor is built, and under an exact operational tree
        // aperture, tracked weights for carvable materials jump to their presented endpoint
        // instead of easing toward it.
        isocraftAdoptFinalOpenCameraTargets(world, player, liveCamera, exact);
        LongSet target = buildCameraCorridor(
            world, client, player, liveCamera, liveEye, 0, false);
        if (exact && GhostVeilPolicy.treeApertureOperational(IsoCompat.irisShaderState())) {
            target = isocraftUnion(buildOutdoorVeilCarve(world, client), target);
        }
        var exposed = isocraftBreakingBlock(client);
        return exposed == null ? target : isocraftWithout(target, exposed.method_10063());
    }

    private void isocraftAdoptFinalOpenCameraTargets(class_1937 world, class_746 player,
                                                     class_243 liveCamera, boolean exact) {
        recomputeTargets(world, player, liveCamera);
        var shader = IsoCompat.irisShaderState();
        if (!exact || !GhostVeilPolicy.treeApertureOperational(shader)) return;
        for (var entry : tracked.entrySet()) {
            var trackedBlock = entry.getValue();
            long packed = entry.getKey();
            boolean treeMaterial = isocraftCurrentTrackedTreeMaterial(world, packed, trackedBlock);
            if (!GhostVeilPolicy.allowsTrackedMeshCarve(shader, treeMaterial)) continue;
            trackedBlock.current = SightlineCarvePolicy.presentedEndpointWeight(
                trackedBlock.current, trackedBlock.target);
        }
    }

    private void isocraftAdoptSupportedAperture(class_746 player, class_243 acceptedCamera,
                                                class_243 liveCamera, class_243 eye,
                                                CaveAperture.Profile navigation,
                                                LongSet aperture, boolean closed, boolean caveWindow) {
        // All previous supported-aperture state is cleared before the new snapshot is recorded.
        // The topology epoch, mask fingerprint, support block and navigation top Y are captured so
        // later frames can tell whether this aperture still matches the world.
        isocraftClearSupportedAperture();
        supportedApertureCam = liveCamera;
        supportedApertureNearCam = acceptedCamera;
        supportedApertureEye = eye;
        supportedApertureProfile = navigation;
        supportedApertureEnclosed = closed;
        supportedApertureCaveWindow = caveWindow;
        supportedApertureTopology = supportedTopologyDirtyEpoch.get();
        supportedApertureMaskFingerprint = isocraftMaskFingerprint();
        supportedApertureSupportBlock = isocraftSupportBlock(player);
        supportedApertureNavigationTopY = isocraftNavigationTopY(player);
        supportedApertureBand = aperture;
        supportedDollyLease.adopt(aperture);
        // Adopting a new aperture marks the bootstrap as presented and clears its requirement, so
        // a stale cave-window wait cannot carry over.
        caveWindowBootstrap.adoptPresented();
        caveWindowBootstrapRequirement = LongSets.EMPTY_SET;
    }

    private void isocraftExtendTranslatedCameraSafety(class_1937 world, class_310 client,
                                                      class_746 player, class_243 accepted,
                                                      class_243 eye) {
        // Safety accumulates only during an active room camera handoff. A null previous position
        // counts as infinite movement, which forces the first refresh.
        if (!roomCameraHandoff.active()) return;
        double eyeMoved = cameraHandoffSafetyEye == null ? Double.POSITIVE_INFINITY
            : eye.method_1025(cameraHandoffSafetyEye);
        double acceptedMoved = cameraHandoffSafetyCam == null ? Double.POSITIVE_INFINITY
            : accepted.method_1025(cameraHandoffSafetyCam);
        if (!DollyLensLeasePolicy.safetyRefreshRequired(roomCameraHandoff.cameraReleased(), eyeMoved, acceptedMoved)) return;
        int lookahead = isocraftSafeFallLookahead(world, player);
        // The corridor includes a fall lookahead so cells the player may drop into stay carved.
        // Safety is accumulated, never replaced, for the whole handoff.
        roomCameraHandoff.accumulateSafety(buildCameraCorridor(
            world, client, player, accepted, eye, lookahead, false));
        cameraHandoffSafetyEye = eye;
        cameraHandoffSafetyCam = accepted;
    }

    private void isocraftExcludeBreakingFromRoomCameraHandoff(class_310 client) {
        var exposed = isocraftBreakingBlock(client);
        if (exposed != null) roomCameraHandoff.exclude(exposed.method_10063());
    }

    private void isocraftExcludePlayerNavigationFromRoomCameraHandoff(class_746 player) {
        if (player == null || !roomCameraHandoff.active()) return;
        int cx = player.method_31477();
        // The floor is one block below the floored feet Y, and the scan starts one further down,
        // covering up to the navigation top in a 5x5 column around the player.
        int floor = class_3532.method_15357(player.method_23318()) - 1;
        int cz = player.method_31479();
        int top = isocraftNavigationTopY(player);
        int radius = 2;
        LongSet currentTarget = roomCameraHandoff.output();
        // The protect set is allocated only when a cell of the current handoff output actually
        // falls inside the column.
        LongOpenHashSet protect = null;
        for (int x = -radius; x <= radius; x++) {
            for (int y = floor - 1; y <= top; y++) {
                for (int z = -radius; z <= radius; z++) {
                    long packed = class_2338.method_10064(cx + x, y, cz + z);
                    if (currentTarget.contains(packed)) {
                        if (protect == null) protect = new LongOpenHashSet();
                        protect.add(packed);
                    }
                }
            }
        }
        if (protect != null) roomCameraHandoff.excludeAll(protect);
    }

    private LongSet isocraftUnion(LongSet a, LongSet b) {
        // An empty b returns a itself, so unions with empty safety sets never allocate.
        if (b.isEmpty()) return a;
        // Scans b for any element missing from a; if every element is already present, a is
        // returned as the same instance, so callers can detect "no change" by reference equality.
        var iterator = b.iterator();
        while (iterator.hasNext()) if (!a.contains(iterator.nextLong())) {
            // Allocation happens only once a new element is found; the result is a fresh
            // unmodifiable set containing a plus all of b, leaving both inputs untouched.
            LongOpenHashSet u = new LongOpenHashSet(a); u.addAll(b);
            return LongSets.unmodifiable(u);
        }
        return a;
    }

    private boolean isocraftContainsAll(LongSet superset, LongSet subset) {
        // Same instance or empty subset is trivially contained; the size check rejects early
        // before probing each element.
        if (superset == subset || subset.isEmpty()) return true;
        if (superset.size() < subset.size()) return false;
        var iterator = subset.iterator();
        while (iterator.hasNext()) if (!superset.contains(iterator.nextLong())) return false;
        return true;
    }

    private LongSet isocraftHeldOrbitOutput(class_1937 world, class_310 client,
                                            class_746 player, class_243 liveCamera,
                                            class_243 farCamera, class_243 eye,
                                            HeldOrbitCarvePolicy.Strategy strategy) {
        // Any strategy change resets the lens state and rebases both base and published hidden
        // sets on the current hidden set; BOUNDED_LENS then installs a pocket immediately so the
        // first frame already has lens safety.
        if (heldOrbitStrategy != strategy) {
            heldOrbitLensHandoff.clear();
            heldOrbitStrategy = strategy;
            heldOrbitBaseHidden = hidden;
            heldOrbitPublishedHidden = hidden;
            heldOrbitLensPocket = LongSets.EMPTY_SET;
            heldOrbitPendingLensPocket = LongSets.EMPTY_SET;
            heldOrbitPublishedLensSafety = LongSets.EMPTY_SET;
            heldOrbitLensAnchorValid = false;

            if (strategy == HeldOrbitCarvePolicy.Strategy.BOUNDED_LENS) {
                isocraftInstallInitialHeldOrbitLens(world, client, player, liveCamera,
                    farCamera, eye);
            }
        }
        // The breaking block is stripped from the frozen base every call; the published set is
        // rebuilt only when filtering actually returned a different instance.
        var filteredBase = isocraftWithoutBreaking(client, heldOrbitBaseHidden);
        if (filteredBase != heldOrbitBaseHidden) {
            heldOrbitBaseHidden = filteredBase;
            heldOrbitPublishedHidden = isocraftUnion(heldOrbitBaseHidden,
                heldOrbitPublishedLensSafety);
        }
        isocraftAdvanceHeldSupportedHandoff(client);
        // The bootstrap observes presentation only for cave-window apertures with a non-empty
        // requirement; an empty requirement would give it nothing to wait for.
        if (caveWindowBootstrap.pending() && supportedApertureCaveWindow
            && !caveWindowBootstrapRequirement.isEmpty()) {
            caveWindowBootstrap.observe(
                IsoOcclusion.hiddenPresented(caveWindowBootstrapRequirement));
        }
        // FREEZE_PUBLISHED returns after the supported-aperture handoff and cave-window bootstrap
        // have advanced, but skips all lens handoff work.
        if (strategy == HeldOrbitCarvePolicy.Strategy.FREEZE_PUBLISHED) {
            return heldOrbitPublishedHidden;
        }

        boolean running = heldOrbitLensHandoff.active();
        if (running) {
            var safetyTarget = isocraftWithoutBreaking(client, heldOrbitLensHandoff.target());
            // Progress is driven by which target cells are already hidden in the presented frame,
            // so retained safety shrinks only as the new target actually appears on screen.
            var unsafe = IsoOcclusion.hiddenPresented(safetyTarget);
            var retained = heldOrbitLensHandoff.output(unsafe);
            // Once the handoff reports inactive after this step, the pending pocket and anchors
            // are promoted to current and the anchor is marked valid; the pending pocket is reset
            // so it cannot be promoted twice.
            if (!heldOrbitLensHandoff.active()) {
                heldOrbitLensPocket = heldOrbitPendingLensPocket;
                heldOrbitLensAnchorX = heldOrbitPendingLensAnchorX;
                heldOrbitLensAnchorY = heldOrbitPendingLensAnchorY;
                heldOrbitLensAnchorZ = heldOrbitPendingLensAnchorZ;
                heldOrbitFarAnchorX = heldOrbitPendingFarAnchorX;
                heldOrbitFarAnchorY = heldOrbitPendingFarAnchorY;
                heldOrbitFarAnchorZ = heldOrbitPendingFarAnchorZ;
                heldOrbitLensAnchorValid = true;
                heldOrbitPendingLensPocket = LongSets.EMPTY_SET;
            }
            isocraftPublishHeldOrbitLensSafety(client, retained);
        }

        int lensX = class_3532.method_15357(liveCamera.field_1352);
        int lensY = class_3532.method_15357(liveCamera.field_1351);
        int lensZ = class_3532.method_15357(liveCamera.field_1350);
        int farX = class_3532.method_15357(farCamera.field_1352);
        int farY = class_3532.method_15357(farCamera.field_1351);
        int farZ = class_3532.method_15357(farCamera.field_1350);
        // A new lens safety target is built only when no handoff is running and the stored anchors
        // are absent or no longer reusable for the current block-floored lens and far positions;
        // while a handoff runs, anchors are not re-evaluated.
        if (!heldOrbitLensHandoff.active() && (!heldOrbitLensAnchorValid
            || !HeldOrbitCarvePolicy.safetyAnchorsReusable(
            heldOrbitLensAnchorX, heldOrbitLensAnchorY, heldOrbitLensAnchorZ,
            heldOrbitFarAnchorX, heldOrbitFarAnchorY, heldOrbitFarAnchorZ,
            lensX, lensY, lensZ, farX, farY, farZ))) {
            LongSet nextProtection = isocraftBuildHeldOrbitLensSafety(
                world, client, player, liveCamera, farCamera, eye);
            // The handoff starts from the current pocket toward the new protection; the new pocket
            // and anchors stay pending until the handoff finishes, so the committed anchors keep
            // describing what is actually protected.
            heldOrbitLensHandoff.begin(heldOrbitLensPocket, nextProtection);
            heldOrbitPendingLensPocket = nextProtection;
            heldOrbitPendingLensAnchorX = lensX;
            heldOrbitPendingLensAnchorY = lensY;
            heldOrbitPendingLensAnchorZ = lensZ;
            heldOrbitPendingFarAnchorX = farX;
            heldOrbitPendingFarAnchorY = farY;
            heldOrbitPendingFarAnchorZ = farZ;
            isocraftPublishHeldOrbitLensSafety(client, heldOrbitLensHandoff.retained());
        }
        return heldOrbitPublishedHidden;
    }

    private void isocraftInstallInitialHeldOrbitLens(class_1937 world, class_310 client,
                                                     class_746 player, class_243 liveCamera,
                                                     class_243 farCamera, class_243 eye) {
        // Anchors are the block cells containing the near (lens) and far cameras, floored per
        // axis; for example, x = -0.5 floors to -1, not 0.
        heldOrbitLensAnchorX = class_3532.method_15357(liveCamera.field_1352);
        heldOrbitLensAnchorY = class_3532.method_15357(liveCamera.field_1351);
        heldOrbitLensAnchorZ = class_3532.method_15357(liveCamera.field_1350);
        heldOrbitFarAnchorX = class_3532.method_15357(farCamera.field_1352);
        heldOrbitFarAnchorY = class_3532.method_15357(farCamera.field_1351);
        heldOrbitFarAnchorZ = class_3532.method_15357(farCamera.field_1350);
        // The initial pocket is committed directly, with no handoff, because there is no previous
        // pocket to transition from.
        heldOrbitLensAnchorValid = true;
        heldOrbitLensPocket = isocraftBuildHeldOrbitLensSafety(
            world, client, player, liveCamera, farCamera, eye);
        isocraftPublishHeldOrbitLensSafety(client, heldOrbitLensPocket);
    }

    // Lens pocket around the near camera plus the corridor to the far camera,
    // minus the breaking block and the player's navigation cells.
    private LongSet isocraftBuildHeldOrbitLensSafety(class_1937 world, class_310 client, class_746 player,
                                                     class_243 liveCamera, class_243 farCamera, class_243 eye) {
        LongOpenHashSet safety = new LongOpenHashSet();
        isocraftLensPocket(world, liveCamera, safety);
        safety.addAll(buildCameraCorridor(world, client, player, farCamera, eye,
            isocraftSafeFallLookahead(world, player), false));
        // The breaking block and the player's navigation cells are removed last, so neither the
        // lens pocket nor the corridor can ever carve them.
        LongSet output = safety.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(safety);
        output = isocraftWithoutBreaking(client, output);
        return isocraftWithoutPlayerNavigation(player, output);
    }

    private void isocraftPublishHeldOrbitLensSafety(class_310 client, LongSet safety) {
        safety = isocraftWithoutBreaking(client, safety);
        // Reference equality with the last published safety skips rebuilding the union; this
        // relies on the filter and union helpers returning the same instance when nothing changed.
        if (safety == heldOrbitPublishedLensSafety) return;
        heldOrbitPublishedLensSafety = safety;
        heldOrbitPublishedHidden = isocraftUnion(heldOrbitBaseHidden, safety);
    }

    private void isocraftAdvanceHeldSupportedHandoff(class_310 client) {
        if (!supportedApertureHandoff.active()) return;
        var target = isocraftWithoutBreaking(client, supportedApertureHandoff.target());
        var currentSource = IsoOcclusion.hiddenPresented(target);
        supportedApertureHandoff.output(currentSource);
        // When the supported-aperture handoff completes, its pending aperture is promoted; this
        // check runs every held frame, including FREEZE_PUBLISHED.
        if (!supportedApertureHandoff.active()) isocraftPromoteSupportedAperturePending();
    }

    private void isocraftClearHeldOrbit() {
        heldOrbitStrategy = HeldOrbitCarvePolicy.Strategy.INACTIVE;
        heldOrbitBaseHidden = LongSets.EMPTY_SET;
        heldOrbitPublishedHidden = LongSets.EMPTY_SET;
        heldOrbitLensPocket = LongSets.EMPTY_SET;
        heldOrbitPendingLensPocket = LongSets.EMPTY_SET;
        heldOrbitPublishedLensSafety = LongSets.EMPTY_SET;
        heldOrbitLensAnchorValid = false;
        heldOrbitLensHandoff.clear();
    }

}
