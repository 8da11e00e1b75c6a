package com.dorlezo.isocraft.occlusion;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class OcclusionProducer {

    /**
     * Keyed by boxed Long, unlike the fastutil long collections beside it.
     */
    private final Map<Long, Tracked> tracked = new HashMap<>();
    private final LongOpenHashSet portalCurtainColumns = new LongOpenHashSet();
    private final LongOpenHashSet portalCurtainCells = new LongOpenHashSet();
    private int portalCurtainMinY;
    /**
     * With portalCurtainMinY at 0, a max of -1 sits below the min and marks an empty curtain span;
     * reset restores this same pair.
     */
    private int portalCurtainMaxY = -1;
    private final LongArrayList runBuffer = new LongArrayList();
    /**
     * Long.MIN_VALUE means no player block has been recorded; the sightline tests check for it
     * before unpacking.
     */
    private long lastPlayerBlock = Long.MIN_VALUE;
    /** Camera position of the last sightline build; {@code null} until the first one. */
    private class_243 lastCamPos;
    private long observedSightlineTopologyDirtyEpoch = Long.MIN_VALUE;
    private long observedSightlineMaskFingerprint = Long.MIN_VALUE;
    private boolean indoors;
    private boolean occluded;
    private boolean thickSightlineBlocked;
    /**
     * Shared empty sets are assigned rather than cleared, so these fields must be replaced, never
     * mutated in place.
     */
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
    /**
     * The dirty counters are atomic so they can be bumped from other threads; a world reset
     * acknowledges the current value instead of zeroing it.
     */
    private final AtomicLong topologyDirtyEpoch = new AtomicLong();
    private final AtomicLong maskTopologyDirtyEpoch = new AtomicLong();
    private long observedMaskTopologyDirtyEpoch;
    private long maskTick;
    private long lastMaskScanTick = Long.MIN_VALUE;
    /**
     * Volatile so a write from one thread is seen by readers on another; it is also reset to
     * Long.MIN_VALUE with the world.
     */
    private volatile long lastMaskScanPlayerBlock = Long.MIN_VALUE;
    private boolean maskWatchDirtyPending;
    private final Long2IntOpenHashMap lingerMisses = new Long2IntOpenHashMap();
    private double cutFeetY = Double.NaN;
    private double cutEyeY = Double.NaN;
    private class_243 sweepCam;
    private long sweepMaskOrigin = Long.MIN_VALUE;
    private long sweepMaskTopology = Long.MIN_VALUE;
    private int sweepAge;
    private LongSet cachedShadow = LongSets.EMPTY_SET;
    private class_243 corridorLatchCam;
    private class_243 corridorLatchEye;
    private int corridorLatchSpan;
    private boolean corridorLatchFloorBounded;
    private boolean corridorLatchApertureMode;
    private int corridorLatchNavigationTopY = Integer.MIN_VALUE;
    private long corridorLatchTopology = Long.MIN_VALUE;
    private LongSet corridorLatchBand = LongSets.EMPTY_SET;
    private class_243 corridorPendingCam;
    private class_243 corridorPendingEye;
    private int corridorPendingSpan;
    private boolean corridorPendingFloorBounded;
    private boolean corridorPendingApertureMode;
    private int corridorPendingNavigationTopY = Integer.MIN_VALUE;
    private long corridorPendingTopology = Long.MIN_VALUE;
    private LongSet corridorPendingBand = LongSets.EMPTY_SET;
    private LongSet corridorFallDollyRange = LongSets.EMPTY_SET;
    private class_243 caveApertureCacheCam;
    private class_243 caveApertureCacheEye;
    private LocalCaveViewport.Profile caveApertureCacheProfile;
    /**
     * Volatile reference; a reset publishes a new empty set instead of emptying the old one.
     */
    private volatile LongSet caveApertureGeometry = LongSets.EMPTY_SET;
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
    private List<CameraController.MotionSample> cameraMotionPlan = List.of();

    /** Whether a block (or a whole chunk) touches the pending supported aperture's camera-to-eye segment. */
    private boolean isocraftPendingSupportedAxisAffected(int blockX, int blockZ, boolean chunk, int chunkX, int chunkZ) {
        if (supportedAperturePendingCam != null && supportedAperturePendingEye != null) {
            // The 13.0 margin is far wider than the 4.0 used for the sightline, so edits well off
            // the pending camera-to-eye segment still count as touching it.
            return chunk
                    ? ChunkTopologyPolicy.chunkIntersectsSegmentBounds(chunkX, chunkZ,
                    supportedAperturePendingCam.field_1352, supportedAperturePendingCam.field_1350,
                    class_3532.method_15357(supportedAperturePendingEye.field_1352),
                    class_3532.method_15357(supportedAperturePendingEye.field_1350), 13.0)
                    : ChunkTopologyPolicy.blockIntersectsSegmentBounds(blockX, blockZ,
                    supportedAperturePendingCam.field_1352, supportedAperturePendingCam.field_1350,
                    class_3532.method_15357(supportedAperturePendingEye.field_1352),
                    class_3532.method_15357(supportedAperturePendingEye.field_1350), 13.0);
        }
        // No pending segment means no block or chunk can disturb it.
        return false;
    }

    /** Block-level test against the last camera-to-player sightline; a null position counts as affected. */
    private boolean isocraftSightlineGeometryAffected(class_2338 pos) {
        if (pos != null && lastCamPos != null && lastPlayerBlock != Long.MIN_VALUE) {
            // The last player block is stored packed in a long and unpacked here; Long.MIN_VALUE
            // is excluded above because it marks "no player block yet".
            int playerX = class_2338.method_10061(lastPlayerBlock);
            int playerZ = class_2338.method_10083(lastPlayerBlock);
            return ChunkTopologyPolicy.blockIntersectsSegmentBounds(pos.method_10263(), pos.method_10260(),
                    lastCamPos.field_1352, lastCamPos.field_1350, playerX, playerZ, 4.0);
        }
        // Reached when the position or the sightline is missing; only a null position is reported
        // as affected.
        return pos == null;
    }

    /** Chunk-level form of the sightline test; without a sightline every chunk counts as affected. */
    private boolean isocraftSightlineChunkAffected(int chunkX, int chunkZ) {
        // Both the camera position and the packed player block must be present before a segment
        // exists to test against.
        if (lastCamPos != null && lastPlayerBlock != Long.MIN_VALUE) {
            int playerX = class_2338.method_10061(lastPlayerBlock);
            int playerZ = class_2338.method_10083(lastPlayerBlock);
            return ChunkTopologyPolicy.chunkIntersectsSegmentBounds(chunkX, chunkZ, lastCamPos.field_1352,
                    lastCamPos.field_1350, playerX, playerZ, 4.0);
        }
        // Without a sightline every chunk counts as affected, unlike the block form, so
        // chunk-level changes are never dropped before the first build.
        return true;
    }

    /** Current topology dirty epoch. */
    public long topologyDirtyEpoch() {
        return topologyDirtyEpoch.get();
    }

    /** Resets all per-world occlusion and camera handoff state. */
    private void isocraftResetWorldState() {
        // The published camera presentation requirement is emptied before local state is torn
        // down.
        IsoOcclusion.setCameraPresentationRequirement(LongSets.EMPTY_SET);
        tracked.clear();
        runBuffer.clear();
        lingerMisses.clear();
        portalCurtainColumns.clear();
        portalCurtainCells.clear();
        // Both ends are reset together so the curtain span becomes empty again (max below min).
        portalCurtainMinY = 0;
        portalCurtainMaxY = -1;
        hidden = LongSets.EMPTY_SET;
        mask = VisMask.NONE;
        floorSnapshot = FloorSnapshot.NONE;
        storyBandLatch.clear();
        observedFloorAwareness = false;
        observedStableStorySupport = false;
        indoors = false;
        occluded = false;
        thickSightlineBlocked = false;
        flipVotes = 0;
        localCaveMask = false;
        pendingLocalCaveVote = false;
        pendingFullScanVote = false;
        lastFullMaskScanPlayerBlock = Long.MIN_VALUE;
        maskWatchedStates.clear();
        // Acknowledge mutations counted so far; only later ones dirty the next tick.
        observedMaskTopologyDirtyEpoch = maskTopologyDirtyEpoch.get();
        maskTick = 0L;
        lastMaskScanTick = Long.MIN_VALUE;
        lastMaskScanPlayerBlock = Long.MIN_VALUE;
        maskWatchDirtyPending = false;
        lastPlayerBlock = Long.MIN_VALUE;
        lastCamPos = null;
        // Long.MIN_VALUE marks no observation yet for both the epoch and the fingerprint.
        observedSightlineTopologyDirtyEpoch = Long.MIN_VALUE;
        observedSightlineMaskFingerprint = Long.MIN_VALUE;
        cutFeetY = Double.NaN;
        cutEyeY = Double.NaN;
        sweepCam = null;
        sweepMaskOrigin = Long.MIN_VALUE;
        sweepMaskTopology = Long.MIN_VALUE;
        sweepAge = 0;
        cachedShadow = LongSets.EMPTY_SET;
        corridorLatchCam = null;
        corridorLatchEye = null;
        corridorLatchSpan = 0;
        corridorLatchFloorBounded = false;
        corridorLatchApertureMode = false;
        corridorLatchNavigationTopY = Integer.MIN_VALUE;
        corridorLatchTopology = Long.MIN_VALUE;
        corridorLatchBand = LongSets.EMPTY_SET;
        corridorPendingCam = null;
        corridorPendingEye = null;
        corridorPendingSpan = 0;
        corridorPendingFloorBounded = false;
        corridorPendingApertureMode = false;
        corridorPendingNavigationTopY = Integer.MIN_VALUE;
        corridorPendingTopology = Long.MIN_VALUE;
        corridorPendingBand = LongSets.EMPTY_SET;
        corridorFallDollyRange = LongSets.EMPTY_SET;
        caveApertureCacheCam = null;
        caveApertureCacheEye = null;
        caveApertureCacheProfile = null;
        // The empty set is assigned through the volatile field, so other threads see the new
        // reference.
        caveApertureGeometry = LongSets.EMPTY_SET;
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
        // The live core is cleared through its own helper before the dolly lease and the pending
        // aperture fields are reset.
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
        caveWindowBootstrap.clear();
        caveWindowBootstrapRequirement = LongSets.EMPTY_SET;
        exactSectionHealFence.clear();
        corridorRelatchHandoff.clear();
        roomCameraHandoff.clear();
        preparedFinalCameraCarve.clear();
        cameraMotionPlan = List.of();
        cameraMotionPlanRevision = 0L;
        cameraProjectionRevision = 0L;
        cameraProjectionBasis = null;
        isocraftClearStageEndpointCarve();
        cameraHandoffEnclosed = false;
        cameraHandoffLocalCave = false;
        cameraHandoffNavigationTopY = Integer.MIN_VALUE;
        cameraHandoffObservedTopologyEpoch = Long.MIN_VALUE;
        cameraHandoffSafetyEye = null;
        cameraHandoffSafetyCam = null;
        cameraHandoffCutFeet = Double.NaN;
        cameraHandoffCutEye = Double.NaN;
        corridorLandingBuffer = LongSets.EMPTY_SET;
        corridorLandingHold.clear();
        // 0L and null mark that no build has been recorded.
        lastBuildFp = 0L;
        lastBuildCam = null;
        lastBuildCutFeet = Double.NaN;
        lastBuildNavigationTopY = Integer.MIN_VALUE;
        idleSkipTicks = 0;
        lastPublishedCameraCorridor = LongSets.EMPTY_SET;
        isocraftClearHeldOrbit();
        snapshot = RevealSnapshot.EMPTY;
        // The controller can be null, so its motion projection lease is reset only when one
        // exists; this is the last step, after every local field is cleared.
        CameraController stoppedController = IsoCamera.controller();
        if (stoppedController != null) stoppedController.resetMotionProjectionLease();
    }
}
