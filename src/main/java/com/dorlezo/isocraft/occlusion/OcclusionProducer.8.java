package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class OcclusionProducer {

    private final class_2338.class_2339 scratch = new class_2338.class_2339();

    /** Current visibility mask; starts as NONE. */
    private VisMask mask = VisMask.NONE;

    /** Camera and eye positions the fall corridor latch was built for. */
    private class_243 corridorLatchCam;
    private class_243 corridorLatchEye;

    /** Fall lookahead span covered by the latch. */
    private int corridorLatchSpan;
    private boolean corridorLatchFloorBounded;
    private boolean corridorLatchApertureMode;
    /** Navigation top Y captured with the latch. */
    private int corridorLatchNavigationTopY = Integer.MIN_VALUE;
    /** Topology captured with the latch. */
    private long corridorLatchTopology = Long.MIN_VALUE;
    /** The latched fall corridor. */
    private LongSet corridorLatchBand = LongSets.EMPTY_SET;
    private class_243 corridorPendingCam;
    private class_243 corridorPendingEye;
    private int corridorPendingSpan;
    private boolean corridorPendingFloorBounded;
    private boolean corridorPendingApertureMode;
    private int corridorPendingNavigationTopY = Integer.MIN_VALUE;
    private long corridorPendingTopology = Long.MIN_VALUE;
    private LongSet corridorPendingBand = LongSets.EMPTY_SET;
    /** Dolly-range corridor for the current fall. */
    private LongSet corridorFallDollyRange = LongSets.EMPTY_SET;
    /** Inputs of the cached cave viewport geometry. */
    private class_243 caveApertureCacheCam;
    private class_243 caveApertureCacheEye;
    private LocalCaveViewport.Profile caveApertureCacheProfile;
    private volatile LongSet caveApertureGeometry = LongSets.EMPTY_SET;

    /** Inputs the cached supported aperture band was built from. */
    private class_243 supportedApertureCam;
    private class_243 supportedApertureNearCam;
    private class_243 supportedApertureEye;
    private CaveAperture.Profile supportedApertureProfile;
    private boolean supportedApertureEnclosed;
    private boolean supportedApertureCaveWindow;
    private long supportedApertureTopology = Long.MIN_VALUE;
    private long supportedApertureMaskFingerprint = Long.MIN_VALUE;
    private long supportedApertureSupportBlock = Long.MIN_VALUE;
    private int supportedApertureNavigationTopY = Integer.MIN_VALUE;

    private LongSet supportedApertureBand = LongSets.EMPTY_SET;
    private long supportedLiveCorePlayerBlock = Long.MIN_VALUE;
    private long supportedLiveCoreCameraBlock = Long.MIN_VALUE;
    private long supportedLiveCoreTopology = Long.MIN_VALUE;
    private int supportedLiveCoreNavigationTopY = Integer.MIN_VALUE;
    private class_243 supportedLiveCoreAxis;
    private LongSet supportedLiveCore = LongSets.EMPTY_SET;
    private final DollyLensLeaseState supportedDollyLease = new DollyLensLeaseState();
    private class_243 supportedAperturePendingCam;
    private class_243 supportedAperturePendingNearCam;
    private class_243 supportedAperturePendingEye;
    private CaveAperture.Profile supportedAperturePendingProfile;
    private boolean supportedAperturePendingEnclosed;
    private boolean supportedAperturePendingCaveWindow;
    private long supportedAperturePendingTopology = Long.MIN_VALUE;
    private long supportedAperturePendingMaskFingerprint = Long.MIN_VALUE;
    private long supportedAperturePendingSupportBlock = Long.MIN_VALUE;
    private int supportedAperturePendingNavigationTopY = Integer.MIN_VALUE;
    private LongSet supportedAperturePendingBand = LongSets.EMPTY_SET;
    private final CorridorRelatchHandoff supportedApertureHandoff = new CorridorRelatchHandoff();
    private final CaveWindowBootstrap caveWindowBootstrap = new CaveWindowBootstrap();
    private LongSet caveWindowBootstrapRequirement = LongSets.EMPTY_SET;
    private final CorridorRelatchHandoff corridorRelatchHandoff = new CorridorRelatchHandoff();
    private LongSet corridorLandingBuffer = LongSets.EMPTY_SET;
    private final CorridorLandingHold corridorLandingHold = new CorridorLandingHold(8);

    /** Supported output, also fed to a pending cave-window bootstrap. */
    private LongSet isocraftFinalizeSupportedOutput(class_1937 world, class_310 mc, class_746 player,
                                                    class_243 cam, class_243 eye, long topology,
                                                    class_243 anchorCam, class_243 anchorEye, LongSet broad) {
        LongSet output = isocraftSupportedOutput(world, mc, player, cam, eye, topology, anchorCam, anchorEye, broad);
        // The bootstrap only observes output built while the supported aperture is in cave-window
        // mode.
        if (caveWindowBootstrap.pending() && supportedApertureCaveWindow) {
            caveWindowBootstrapRequirement = output;
            caveWindowBootstrap.observe(IsoOcclusion.hiddenPresented(output));
        }
        return output;
    }

    /** Live corridor core, rebuilt only when blocks, topology or the view axis change. */
    private LongSet isocraftSupportedLiveCore(class_1937 world, class_310 mc, class_746 player,
                                              class_243 cam, class_243 eye, long topology) {
        long playerBlock = player.method_24515().method_10063();
        long cameraBlock = class_2338.method_10064(
                class_3532.method_15357(cam.field_1352),
                class_3532.method_15357(cam.field_1351),
                class_3532.method_15357(cam.field_1350)
        );
        int navigationTopY = isocraftNavigationTopY(player);
        class_243 axis = cam.method_1020(eye);
        // All inputs must match and the view axis may drift by at most 0.25 blocks (0.0625 is the
        // squared distance) before the cached core is reused.
        if (playerBlock == supportedLiveCorePlayerBlock
                && cameraBlock == supportedLiveCoreCameraBlock
                && topology == supportedLiveCoreTopology
                && navigationTopY == supportedLiveCoreNavigationTopY
                && supportedLiveCoreAxis != null
                && axis.method_1025(supportedLiveCoreAxis) <= 0.0625) {
            return supportedLiveCore;
        }
        supportedLiveCorePlayerBlock = playerBlock;
        supportedLiveCoreCameraBlock = cameraBlock;
        supportedLiveCoreTopology = topology;
        supportedLiveCoreNavigationTopY = navigationTopY;
        supportedLiveCoreAxis = axis;
        // The core has no fall lookahead and no cave aperture, and it keeps the block being
        // broken.
        supportedLiveCore = buildCachedCameraCorridor(world, mc, player, cam, eye, 0, false);
        return supportedLiveCore;
    }

    private void isocraftClearSupportedLiveCore() {
        supportedLiveCorePlayerBlock = Long.MIN_VALUE;
        supportedLiveCoreCameraBlock = Long.MIN_VALUE;
        supportedLiveCoreTopology = Long.MIN_VALUE;
        supportedLiveCoreNavigationTopY = Integer.MIN_VALUE;
        supportedLiveCoreAxis = null;
        supportedLiveCore = LongSets.EMPTY_SET;
    }

    private void isocraftClearSupportedAperture() {
        supportedApertureCam = null;
        supportedApertureNearCam = null;
        supportedApertureEye = null;
        supportedApertureProfile = null;
        supportedApertureEnclosed = false;
        supportedApertureCaveWindow = false;
        supportedApertureTopology = Long.MIN_VALUE;
        supportedApertureMaskFingerprint = Long.MIN_VALUE;
        supportedApertureSupportBlock = Long.MIN_VALUE;
        supportedApertureNavigationTopY = Integer.MIN_VALUE;
        supportedApertureBand = LongSets.EMPTY_SET;
        // Clearing the supported aperture also drops the live core, the dolly lease, the pending
        // band and the handoff.
        isocraftClearSupportedLiveCore();
        supportedDollyLease.clear();
        supportedAperturePendingCam = null;
        supportedAperturePendingNearCam = null;
        supportedAperturePendingEye = null;
        supportedAperturePendingProfile = null;
        supportedAperturePendingEnclosed = false;
        supportedAperturePendingCaveWindow = false;
        supportedAperturePendingTopology = Long.MIN_VALUE;
        supportedAperturePendingMaskFingerprint = Long.MIN_VALUE;
        supportedAperturePendingSupportBlock = Long.MIN_VALUE;
        supportedAperturePendingNavigationTopY = Integer.MIN_VALUE;
        supportedAperturePendingBand = LongSets.EMPTY_SET;
        supportedApertureHandoff.clear();
    }

    /** Builds a corridor with the default aperture profile. */
    private LongSet buildCameraCorridor(class_1937 world, class_310 mc, class_746 player,
                                        class_243 cam, class_243 eye, int fallLookahead, boolean caveAperture) {
        return buildCameraCorridor(world, mc, player, cam, eye, fallLookahead, caveAperture,
                CaveAperture.DEFAULT_PROFILE);
    }

    /** Builds a corridor with the default profile that keeps the block being broken. */
    private LongSet buildCachedCameraCorridor(class_1937 world, class_310 mc, class_746 player,
                                              class_243 cam, class_243 eye, int fallLookahead,
                                              boolean caveAperture) {
        return buildCameraCorridor(
                world,
                mc,
                player,
                cam,
                eye,
                fallLookahead,
                caveAperture,
                CaveAperture.DEFAULT_PROFILE,
                false
        );
    }

    /** Builds a corridor with the given profile that keeps the block being broken. */
    private LongSet buildCachedCameraCorridor(class_1937 world, class_310 mc, class_746 player,
                                              class_243 cam, class_243 eye, int fallLookahead,
                                              boolean caveAperture, CaveAperture.Profile apertureProfile) {
        return buildCameraCorridor(
                world,
                mc,
                player,
                cam,
                eye,
                fallLookahead,
                caveAperture,
                apertureProfile,
                false
        );
    }

    /** Builds the corridor for the far end of the dolly range. */
    private LongSet isocraftBuildDollyRangeCorridor(class_1937 world, class_310 mc,
                                                    class_746 player,
                                                    class_243 nearCam,
                                                    class_243 farCam,
                                                    class_243 eye,
                                                    CaveAperture.Profile apertureProfile,
                                                    boolean caveWindow) {
        // Only the far camera is used to build this corridor; nearCam plays no part in it.
        return buildCachedCameraCorridor(
                world,
                mc,
                player,
                farCam,
                eye,
                0,
                caveWindow,
                apertureProfile
        );
    }

    /** Builds a corridor that leaves out the block being broken. */
    private LongSet buildCameraCorridor(class_1937 world, class_310 mc, class_746 player,
                                        class_243 cam, class_243 eye, int fallLookahead, boolean caveAperture,
                                        CaveAperture.Profile apertureProfile) {
        return buildCameraCorridor(
                world,
                mc,
                player,
                cam,
                eye,
                fallLookahead,
                caveAperture,
                apertureProfile,
                true
        );
    }

    /**
     * Collects the obstacles on the camera-to-eye segment, optionally widened by the local cave
     * window, while leaving the player's footing and headroom untouched.
     */
    private LongSet buildCameraCorridor(class_1937 world, class_310 mc, class_746 player,
                                        class_243 cam, class_243 eye, int fallLookahead, boolean caveAperture,
                                        CaveAperture.Profile apertureProfile,
                                        boolean excludeBreakingBlock) {
        // A null profile is rejected up front rather than failing later inside the aperture pass.
        if (apertureProfile == null) {
            throw new IllegalArgumentException("aperture profile");
        }
        LongOpenHashSet corridor = new LongOpenHashSet();
        // Support is the block under the feet: a player at y = 64.2 floors to 64, so supportY is
        // 63.
        int supportY = class_3532.method_15357(player.method_23318()) - 1;
        int supportX = player.method_31477();
        int supportZ = player.method_31479();
        int navigationTopY = isocraftNavigationTopY(player);
        // With fallLookahead 0 the segment is walked once; with 3 it is walked four times, at
        // drops 0 to 3.
        for (int drop = 0; drop <= fallLookahead; drop++) {
            // The segment is walked again one block lower for each block of fall lookahead.
            CameraCorridor.visit(cam.field_1352, cam.field_1351 - drop, cam.field_1350,
                    eye.field_1352, eye.field_1351 - drop, eye.field_1350, 0, (x, y, z) -> {
                        // Navigation cells are skipped before any block state is read.
                        if (CameraSafetyCarvePolicy.preservesPlayerNavigation(
                                x, y, z, supportX, supportY, supportZ, navigationTopY)) {
                            return;
                        }
                        scratch.method_10103(x, y, z);
                        if (isocraftCameraSafetyObstacle(world, world.method_8320(scratch))) {
                            corridor.add(class_2338.method_10064(x, y, z));
                        }
                    });
        }
        if (caveAperture) {
            isocraftCaveAperture(
                    world,
                    cam,
                    eye,
                    supportX,
                    supportY,
                    supportZ,
                    navigationTopY,
                    apertureProfile,
                    corridor
            );
        }
        // The blocks around the player's footing and headroom are never part of the corridor.
        int radius = 2;
        for (int dx = -radius; dx <= radius; dx++) {
            // The band runs from one block under the support up to navigationTopY, over a 5 by 5
            // column square centred on the player, so the corridor never carves the floor being
            // stood on or the space the player moves through.
            for (int y = supportY - 1; y <= navigationTopY; y++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    corridor.remove(class_2338.method_10064(
                            supportX + dx, y, supportZ + dz));
                }
            }
        }
        // Cached builders pass false so the cached set does not depend on which block is being
        // broken; callers that need it removed filter it afterwards.
        if (excludeBreakingBlock) {
            removeBreakingBlock(mc, corridor);
        }
        // An empty result is always the shared LongSets.EMPTY_SET and a non-empty one is an
        // unmodifiable view, so callers can compare against EMPTY_SET and must not mutate the
        // returned set.
        return corridor.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(corridor);
    }

    /**
     * Adds the solid blocks inside the local cave viewport that have cave space behind them,
     * skipping navigation blocks, fluids and low walkable surfaces.
     */
    private void isocraftCaveAperture(class_1937 world, class_243 cam, class_243 eye,
                                      int supportX, int supportY, int supportZ,
                                      int navigationTopY, CaveAperture.Profile apertureProfile,
                                      LongOpenHashSet corridor) {
        LocalCaveViewport.Profile windowProfile = apertureProfile.projectionAware()
                ? LocalCaveViewport.fromProjection(
                cam.method_1022(eye),
                apertureProfile.horizontalProjectionScale(),
                apertureProfile.verticalProjectionScale()
        )
                : LocalCaveViewport.DEFAULT_PROFILE;
        LongSet candidates;
        // The geometry cache is reused only when camera and eye each moved less than 1e-4 blocks
        // (squared distance under 1e-08) and the viewport profile is equal.
        if (caveApertureCacheCam != null
                && caveApertureCacheEye != null
                && cam.method_1025(caveApertureCacheCam) < 1e-08
                && eye.method_1025(caveApertureCacheEye) < 1e-08
                && windowProfile.equals(caveApertureCacheProfile)) {
            candidates = caveApertureGeometry;
        } else {
            LongOpenHashSet rebuilt = new LongOpenHashSet();
            LocalCaveViewport.visit(
                    cam.field_1352,
                    cam.field_1351,
                    cam.field_1350,
                    eye.field_1352,
                    eye.field_1351,
                    eye.field_1350,
                    windowProfile,
                    (x, y, z) -> rebuilt.add(class_2338.method_10064(x, y, z))
            );
            candidates = rebuilt.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(rebuilt);
            // The cache keys and the geometry are written together, so the stored geometry always
            // belongs to the stored keys.
            caveApertureCacheCam = cam;
            caveApertureCacheEye = eye;
            caveApertureCacheProfile = windowProfile;
            caveApertureGeometry = candidates;
        }

        LongIterator iterator = candidates.iterator();
        while (iterator.hasNext()) {
            long packed = iterator.nextLong();
            int x = class_2338.method_10061(packed);
            int y = class_2338.method_10071(packed);
            int z = class_2338.method_10083(packed);
            // A candidate is rejected when the exterior transition rule refuses it or when it
            // belongs to the player's navigation space.
            if (!CaveAperture.transitionExteriorEligible(mask.enclosed() && mask.test(x, y, z))
                    || CameraSafetyCarvePolicy.preservesPlayerNavigation(
                    x,
                    y,
                    z,
                    supportX,
                    supportY,
                    supportZ,
                    navigationTopY
            )) {
                continue;
            }
            scratch.method_10103(x, y, z);
            class_2680 state = world.method_8320(scratch);
            // Only collision obstacles that are full-faced, pass the fluid rule and are not a low
            // walkable surface near the support level remain candidates.
            if (!isocraftCameraSafetyObstacle(world, state)
                    || !state.method_26216()
                    || !CaveAperture.broadFluidEligible(state.method_26227().method_15769())
                    || CameraSafetyCarvePolicy.preservesLowWalkableSurface(y, supportY, isocraftNavigableSupport(world, x, y, z))) {
                continue;
            }
            // The last and most costly test is whether cave space is proven behind the block.
            if (!isocraftLocalCaveTargetBehindApertureCandidate(cam, eye, windowProfile, x, y, z)) {
                continue;
            }
            corridor.add(packed);
        }
    }

    /**
     * Checks whether the mask shows local cave evidence along the ray from the camera through
     * the block, around where that ray crosses the eye's plane.
     */
    private boolean isocraftLocalCaveTargetBehindApertureCandidate(
            class_243 cam,
            class_243 eye,
            LocalCaveViewport.Profile windowProfile,
            int blockX,
            int blockY,
            int blockZ
    ) {
        class_243 axis = eye.method_1020(cam);
        double eyeDistance = axis.method_1033();
        // A camera sitting on the eye has no usable axis, and without an enclosed mask there is no
        // cave evidence to find.
        if (eyeDistance <= 1.0e-6 || !mask.enclosed()) {
            return false;
        }
        class_243 ray = new class_243(
                blockX + 0.5 - cam.field_1352,
                blockY + 0.5 - cam.field_1351,
                blockZ + 0.5 - cam.field_1350
        );
        double fragmentDistance = ray.method_1033();
        if (fragmentDistance <= 1.0e-6) {
            return false;
        }
        class_243 axisDirection = axis.method_1021(1.0 / eyeDistance);
        class_243 rayDirection = ray.method_1021(1.0 / fragmentDistance);
        double planeDenominator = rayDirection.method_1026(axisDirection);
        // Rays nearly perpendicular to the view axis, or pointing away from it, never reach the
        // eye plane in a usable distance, so they are rejected.
        if (planeDenominator <= 1.0e-4) {
            return false;
        }
        // Sample in half-block steps from just behind the block up to slightly past the eye plane.
        double eyePlaneDistance = eyeDistance / planeDenominator;
        double stop = eyePlaneDistance + 0.75;
        // Sampling starts 0.3 past the block centre, so the block itself is never its own
        // evidence, and no earlier than the proof reach before the eye plane.
        double start = Math.max(
                fragmentDistance + 0.3,
                eyePlaneDistance - LocalCaveViewport.proofReach(windowProfile)
        );
        for (double distance = start; distance <= stop; distance += 0.5) {
            class_243 point = cam.method_1019(rayDirection.method_1021(distance));
            if (mask.localCaveProofTest(
                    class_3532.method_15357(point.field_1352),
                    class_3532.method_15357(point.field_1351),
                    class_3532.method_15357(point.field_1350)
            )) {
                return true;
            }
        }
        return false;
    }

    /** Whether the block is a collidable floor, judged together with the two cells above it. */
    private boolean isocraftNavigableSupport(
            class_1937 world,
            int x,
            int y,
            int z
    ) {
        scratch.method_10103(x, y, z);
        boolean hasCollision = !world.method_8320(scratch)
                .method_26220(world, scratch)
                .method_1110();
        // A block without a collision shape can never count as navigable support.
        if (!hasCollision) {
            return false;
        }
        scratch.method_10103(x, y + 1, z);
        boolean firstHeadCellClear = world.method_8320(scratch)
                .method_26220(world, scratch)
                .method_1110();
        scratch.method_10103(x, y + 2, z);
        boolean secondHeadCellClear = world.method_8320(scratch)
                .method_26220(world, scratch)
                .method_1110();
        // The two cells above are passed as clear or not; the policy decides how they combine.
        return CaveAperture.protectsNavigableSupport(
                hasCollision,
                firstHeadCellClear,
                secondHeadCellClear
        );
    }

    private boolean isocraftFallLatchReusable(
            class_243 cam,
            class_243 eye,
            int navigationTopY,
            long topology,
            class_243 latchCam,
            class_243 latchEye,
            int latchSpan,
            int latchNavigationTopY,
            long latchTopology,
            boolean floorBounded,
            boolean latchApertureMode,
            boolean apertureMode,
            int presentationLead
    ) {
        // A missing latch or a span of zero means no latch exists to reuse.
        if (latchCam == null || latchEye == null || latchSpan <= 0) {
            return false;
        }
        if (!CameraCorridor.sameApertureMode(latchApertureMode, apertureMode)
                || navigationTopY != latchNavigationTopY
                || topology != latchTopology) {
            return false;
        }
        // Drop is positive while the eye falls below where the latch was built.
        double drop = latchEye.field_1351 - eye.field_1351;
        boolean verticalCovered = floorBounded
                ? CameraCorridor.floorBoundedLatchCovers(drop, latchSpan)
                : CameraCorridor.fallLatchCovers(drop, latchSpan, presentationLead);
        if (!verticalCovered) {
            return false;
        }
        double cameraPlanarMoveSq = (cam.field_1352 - latchCam.field_1352) * (cam.field_1352 - latchCam.field_1352)
                + (cam.field_1350 - latchCam.field_1350) * (cam.field_1350 - latchCam.field_1350);
        double eyePlanarMoveSq = (eye.field_1352 - latchEye.field_1352) * (eye.field_1352 - latchEye.field_1352)
                + (eye.field_1350 - latchEye.field_1350) * (eye.field_1350 - latchEye.field_1350);
        // Camera and eye may each move at most 0.5 blocks horizontally (0.25 squared) from the
        // latched positions.
        if (cameraPlanarMoveSq > 0.25
                || eyePlanarMoveSq > 0.25) {
            return false;
        }
        // The camera-to-eye vector must stay close to the latched one.
        return cam.method_1020(eye).method_1025(latchCam.method_1020(latchEye))
                <= 0.0625;
    }

    /**
     * A fall band is active only when the latch has both positions and a positive span.
     */
    private boolean isocraftHasActiveFallBand() {
        return corridorLatchCam != null && corridorLatchEye != null && corridorLatchSpan > 0;
    }

    private void isocraftClearPendingFallBand() {
        corridorPendingCam = null;
        corridorPendingEye = null;
        corridorPendingSpan = 0;
        corridorPendingFloorBounded = false;
        corridorPendingApertureMode = false;
        corridorPendingNavigationTopY = Integer.MIN_VALUE;
        corridorPendingTopology = Long.MIN_VALUE;
        corridorPendingBand = LongSets.EMPTY_SET;
    }

    /** Removes the player's navigation blocks and the block being broken. */
    private LongSet isocraftWithoutBreaking(class_310 mc, LongSet corridor) {
        corridor = isocraftWithoutPlayerNavigation(mc.field_1724, corridor);
        class_2338 breaking = isocraftBreakingBlock(mc);
        return breaking == null ? corridor : isocraftWithout(corridor, breaking.method_10063());
    }

    /** Removes the blocks around the player's footing and headroom. */
    private LongSet isocraftWithoutPlayerNavigation(class_746 player, LongSet corridor) {
        // A missing player or empty corridor is returned unchanged.
        if (player == null || corridor.isEmpty()) {
            return corridor;
        }
        int playerX = player.method_31477();
        int supportY = class_3532.method_15357(player.method_23318()) - 1;
        int playerZ = player.method_31479();
        int navigationTopY = isocraftNavigationTopY(player);
        LongOpenHashSet filtered = null;
        int radius = 2;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int y = supportY - 1; y <= navigationTopY; y++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    long packed = class_2338.method_10064(playerX + dx, y, playerZ + dz);
                    if (!corridor.contains(packed)) {
                        continue;
                    }
                    // The corridor is copied only once, at the first cell that must be removed;
                    // when nothing matches, the same instance is returned.
                    if (filtered == null) {
                        filtered = new LongOpenHashSet(corridor);
                    }
                    filtered.remove(packed);
                }
            }
        }
        if (filtered == null) {
            return corridor;
        }
        return filtered.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(filtered);
    }

    private long isocraftSupportBlock(class_746 player) {
        return class_2338.method_10064(
                player.method_31477(),
                class_3532.method_15357(player.method_23318()) - 1,
                player.method_31479()
        );
    }

    private int isocraftNavigationTopY(class_746 player) {
        int supportY = class_3532.method_15357(player.method_23318()) - 1;
        // The navigation top is never below the support block, even if the policy derives a lower
        // value from the box top.
        return Math.max(supportY, CameraSafetyCarvePolicy.navigationTopY(
                player.method_5829().field_1325
        ));
    }

    private LongSet isocraftWithout(LongSet corridor, long packed) {
        // The input set is never mutated; a copy is made only when the block is actually present.
        if (!corridor.contains(packed)) {
            return corridor;
        }
        LongOpenHashSet filtered = new LongOpenHashSet(corridor);
        filtered.remove(packed);
        return filtered.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(filtered);
    }

    private void isocraftClearCorridorLatch() {
        corridorLatchCam = null;
        corridorLatchEye = null;
        corridorLatchSpan = 0;
        corridorLatchFloorBounded = false;
        corridorLatchApertureMode = false;
        corridorLatchNavigationTopY = Integer.MIN_VALUE;
        corridorLatchTopology = Long.MIN_VALUE;
        corridorLatchBand = LongSets.EMPTY_SET;
        corridorFallDollyRange = LongSets.EMPTY_SET;
        // Clearing the latch also drops the pending band, the relatch handoff, the landing buffer
        // and the landing hold, so no fall state outlives it.
        isocraftClearPendingFallBand();
        corridorRelatchHandoff.clear();
        corridorLandingBuffer = LongSets.EMPTY_SET;
        corridorLandingHold.clear();
    }

    private int isocraftSafeFallLookahead(class_1937 world, class_746 player) {
        // Only a free-falling player gets a lookahead.
        if (player.method_24828()
                || player.method_6101()
                || player.method_5799()
                || player.method_31549().field_7479) {
            return 0;
        }
        int predicted = CameraCorridor.fallingLookaheadBlocks(
                player.method_18798().field_1351,
                4,
                20);
        // A zero prediction skips the floor scan entirely.
        if (predicted == 0) {
            return 0;
        }
        int requested = 20;
        // Stop at the first collidable block below the player's footprint.
        class_238 box = player.method_5829();
        // Bounds are shrunk by 1e-4 so a box edge lying exactly on a block boundary does not take
        // in the neighbouring column.
        int minX = class_3532.method_15357(box.field_1323 + 1.0e-4);
        int maxX = class_3532.method_15357(box.field_1320 - 1.0e-4);
        int minZ = class_3532.method_15357(box.field_1321 + 1.0e-4);
        int maxZ = class_3532.method_15357(box.field_1324 - 1.0e-4);
        int feetY = class_3532.method_15357(player.method_23318());
        // The scan covers at most 20 layers times the columns under the box.
        for (int drop = 1; drop <= requested; drop++) {
            int y = feetY - drop;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    scratch.method_10103(x, y, z);
                    class_2680 state = world.method_8320(scratch);
                    if (state.method_26220(world, scratch).method_1110()) {
                        continue;
                    }
                    // The result counts the clear blocks above the floor: a floor two blocks below
                    // the feet gives 1, and a floor directly below gives 0.
                    return drop - 1;
                }
            }
        }
        // With no floor found within 20 blocks, the full request is returned regardless of the
        // velocity-based prediction.
        return requested;
    }

}
