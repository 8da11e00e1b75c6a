package com.dorlezo.isocraft.occlusion;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.CameraProjectionLease;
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
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class OcclusionProducer {
    /**
     * Ray-march step length in blocks for sightline sampling.
     */
    private static final double STEP = 0.3;
    private static final double EXCLUDE_NEAR_PLAYER = 1.4;
    private static final int MAX_COVER_RUN = 3;
    /**
     * Half-life in seconds for easing each tracked occluder's fade; with TICK_DT = 0.05 that is
     * 3.6 ticks, so a 20-tick second passes about 5.6 half-lives.
     */
    private static final float SMOOTH_HALF_LIFE = 0.18F;
    private static final float TICK_DT = 0.05F;
    /**
     * Room scan box is 45 blocks wide (±22) and spans 22 block levels (15 up, 6 down, plus the
     * player's own).
     */
    private static final int ROOM_R_XZ = 22;
    private static final int ROOM_R_UP = 15;
    private static final int ROOM_R_DOWN = 6;
    private static final int MASK_STATIC_RESCAN_TICKS = 200;
    private static final int LOCAL_MASK_STATIC_RESCAN_TICKS = 200;
    private static final int LINGER_TICKS = 3;
    private static final int CAMERA_CORRIDOR_RADIUS = 0;
    private static final int CAMERA_CORRIDOR_FALL_LOOKAHEAD_TICKS = 4;
    private static final int CAMERA_CORRIDOR_MAX_FALL_LOOKAHEAD = 20;
    private static final int CAMERA_CORRIDOR_LANDING_HOLD_TICKS = 8;
    private static final double SUPPORTED_APERTURE_TRANSLATION_STRIDE = 3.0;
    private static final double SIGHTLINE_TOPOLOGY_PADDING = 4.0;
    private static final double SUPPORTED_TOPOLOGY_PADDING = 13.0;
    private static final double CAMERA_TRANSITION_MAX_LINEAR_STEP = 3.0;
    /**
     * Six face-adjacent steps for 3D flood fills; STORY_DECK_NEIGHBORS is the same for XZ only.
     */
    private static final int[][] NEIGHBORS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    private static final int[][] STORY_DECK_NEIGHBORS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int MAX_FLOOR_ACCESS_CANDIDATES_PER_DIRECTION = 16;
    private static final int STORY_CONNECTOR_RADIUS_XZ = 4;
    private static final int STORY_CONNECTOR_RADIUS_Y = 4;
    private static final int MIN_STORY_LANDING_CELLS_PER_SIDE = 6;
    /**
     * Cell classes for the local flood fill; the values are stored codes, so they must stay
     * distinct.
     */
    private static final int LOCAL_CELL_SOLID = 0;
    private static final int LOCAL_CELL_PORTAL = 1;
    private static final int LOCAL_CELL_PASSABLE_STOP = 2;
    private static final int LOCAL_CELL_SKY_STOP = 3;
    private static final int LOCAL_CELL_INTERIOR = 4;
    /**
     * Sample origins around the player: centre, eight horizontal offsets at ±0.9 and two raised
     * points at 0.7 and 1.4, the latter matching EXCLUDE_NEAR_PLAYER.
     */
    private static final double[][] OFFSETS = {{0.0, 0.0, 0.0}, {0.9, 0.0, 0.9}, {-0.9, 0.0, -0.9}, {0.9, 0.0, -0.9},
            {-0.9, 0.0, 0.9}, {0.9, 0.0, 0.0}, {-0.9, 0.0, 0.0}, {0.0, 0.0, 0.9}, {0.0, 0.0, -0.9}, {0.0, 0.7, 0.0},
            {0.0, 1.4, 0.0}};

    @Environment(EnvType.CLIENT)
    private static final class Tracked {
        OccluderCategory category;
        float current;
        float target;
    }

    @Environment(EnvType.CLIENT)
    private record ComputedMask(VisMask mask, boolean localCave, boolean fullScanAttempted, boolean scanSeeded,
            int nearestOpenSkySteps, FloorSnapshot floor) {}

    @Environment(EnvType.CLIENT)
    private record StoryScopedMask(VisMask mask, FloorSnapshot floor) {}

    @Environment(EnvType.CLIENT)
    private record StorySeparators(int[] ys, LongSet connectorApertures) {
        /**
         * Shared empty value: no separator heights and no connector apertures.
         */
        private static final StorySeparators NONE = new StorySeparators(new int[0], LongSets.EMPTY_SET);
    }

    @Environment(EnvType.CLIENT)
    private record StoryDeckCandidate(int y, StoryDeckAccumulator deck) {}

    @Environment(EnvType.CLIENT)
    private record StoryRouteState(long cell, int authoredCells, long firstAuthoredCell, boolean structuralBelow,
            boolean structuralAtOrAbove, boolean touchedAperture) {}

    /** Collects the solid and aperture columns of one candidate story deck and their XZ bounds. */
    @Environment(EnvType.CLIENT)
    private static final class StoryDeckAccumulator {
        int solidCells;
        int apertureCells;
        final LongOpenHashSet solidColumns = new LongOpenHashSet();
        final LongOpenHashSet apertureColumns = new LongOpenHashSet();
        /**
         * Bounds start inverted so the first included column sets both min and max; while the deck
         * is empty, min is greater than max.
         */
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;

        void addSolid(int x, int z) {
            // Only a newly added column updates the count and bounds, so duplicate adds never
            // inflate solidCells or apertureCells.
            if (solidColumns.add(StoryDeckComponents.pack(x, z))) {
                solidCells++;
                include(x, z);
            }
        }

        void addAperture(int x, int z) {
            if (apertureColumns.add(StoryDeckComponents.pack(x, z))) {
                apertureCells++;
                include(x, z);
            }
        }

        private void include(int x, int z) {
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }

        StoryDeckPolicy.Assessment assess(StoryConnectorRoutePolicy.Assessment connector) {
            // solidCells is passed twice, as the solid count and as the supporting-cell count the
            // policy also takes.
            return StoryDeckPolicy.assess(solidCells, apertureCells, solidCells, minX, maxX, minZ, maxZ, connector);
        }

        boolean couldQualifyWithConnector() {
            return StoryDeckPolicy.couldQualifyWithConnector(solidCells, apertureCells, solidCells, minX, maxX, minZ,
                    maxZ);
        }

        boolean solidAt(int x, int z) {
            return solidColumns.contains(StoryDeckComponents.pack(x, z));
        }

        /**
         * Tests only the four XZ neighbours, never the column itself.
         */
        boolean touchesSolid(int x, int z) {
            for (int[] direction : OcclusionProducer.STORY_DECK_NEIGHBORS) {
                if (solidAt(x + direction[0], z + direction[1])) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Map<Long, Tracked> tracked = new HashMap<>();
    private final class_2338.class_2339 scratch = new class_2338.class_2339();
    private final class_2338.class_2339 portalScratch = new class_2338.class_2339();
    private final LongOpenHashSet portalCurtainColumns = new LongOpenHashSet();
    private final LongOpenHashSet portalCurtainCells = new LongOpenHashSet();
    private int portalCurtainMinY;
    /**
     * maxY below minY marks the curtain bounds as empty until cells are added.
     */
    private int portalCurtainMaxY = -1;
    private final LongArrayList runBuffer = new LongArrayList();
    /**
     * Long.MIN_VALUE is the "never recorded" sentinel here and in the other packed-position
     * fields, so the first tick always counts as a change.
     */
    private long lastPlayerBlock = Long.MIN_VALUE;
    private class_243 lastCamPos;
    private long observedSightlineTopologyDirtyEpoch = Long.MIN_VALUE;
    private long observedSightlineMaskFingerprint = Long.MIN_VALUE;
    private boolean indoors;
    private boolean occluded;
    private boolean thickSightlineBlocked;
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
     * Epochs are atomic because topology marks may arrive from other threads than the tick that
     * reads them; readers compare them with their observed copies to detect changes.
     */
    private final AtomicLong topologyDirtyEpoch = new AtomicLong();
    private final AtomicLong supportedTopologyDirtyEpoch = new AtomicLong();
    private final AtomicLong sightlineTopologyDirtyEpoch = new AtomicLong();
    private final AtomicLong cameraHandoffTopologyDirtyEpoch = new AtomicLong();
    private final AtomicLong maskTopologyDirtyEpoch = new AtomicLong();
    private final AtomicLong finalCarveTopologyDirtyEpoch = new AtomicLong();
    private long observedMaskTopologyDirtyEpoch;
    private long maskTick;
    private long lastMaskScanTick = Long.MIN_VALUE;
    /**
     * Volatile because markTopologyDirty reads it as the scan centre, possibly off the tick
     * thread.
     */
    private volatile long lastMaskScanPlayerBlock = Long.MIN_VALUE;
    private boolean maskWatchDirtyPending;
    private final Long2IntOpenHashMap lingerMisses = new Long2IntOpenHashMap();
    private double cutFeetY = Double.NaN;
    private double cutEyeY = Double.NaN;

    private class_243 sweepCam; private long sweepMaskOrigin = Long.MIN_VALUE, sweepMaskTopology = Long.MIN_VALUE; private int sweepAge; private LongSet cachedShadow = LongSets.EMPTY_SET;

    private class_243 corridorLatchCam, corridorLatchEye, corridorPendingCam, corridorPendingEye;
    private int corridorLatchSpan, corridorPendingSpan;
    private boolean corridorLatchFloorBounded, corridorPendingFloorBounded;
    private boolean corridorLatchApertureMode, corridorPendingApertureMode;
    private int corridorLatchNavigationTopY = Integer.MIN_VALUE, corridorPendingNavigationTopY = Integer.MIN_VALUE;
    private long corridorLatchTopology = Long.MIN_VALUE, corridorPendingTopology = Long.MIN_VALUE;
    private LongSet corridorLatchBand = LongSets.EMPTY_SET, corridorPendingBand = LongSets.EMPTY_SET;
    private LongSet corridorFallDollyRange = LongSets.EMPTY_SET;

    private class_243 caveApertureCacheCam, caveApertureCacheEye; private LocalCaveViewport.Profile caveApertureCacheProfile; private volatile LongSet caveApertureGeometry = LongSets.EMPTY_SET;

    private class_243 supportedApertureCam, supportedApertureNearCam, supportedApertureEye; private CaveAperture.Profile supportedApertureProfile; private boolean supportedApertureEnclosed, supportedApertureCaveWindow;
    private long supportedApertureTopology = Long.MIN_VALUE, supportedApertureMaskFingerprint = Long.MIN_VALUE, supportedApertureSupportBlock = Long.MIN_VALUE;
    private int supportedApertureNavigationTopY = Integer.MIN_VALUE;
    private LongSet supportedApertureBand = LongSets.EMPTY_SET;

    private long supportedLiveCorePlayerBlock = Long.MIN_VALUE; private long supportedLiveCoreCameraBlock = Long.MIN_VALUE; private long supportedLiveCoreTopology = Long.MIN_VALUE; private int supportedLiveCoreNavigationTopY = Integer.MIN_VALUE;
    private class_243 supportedLiveCoreAxis; private LongSet supportedLiveCore = LongSets.EMPTY_SET;
    private final DollyLensLeaseState supportedDollyLease = new DollyLensLeaseState();

    private class_243 supportedAperturePendingCam, supportedAperturePendingNearCam, supportedAperturePendingEye; private CaveAperture.Profile supportedAperturePendingProfile; private boolean supportedAperturePendingEnclosed, supportedAperturePendingCaveWindow;
    private long supportedAperturePendingTopology = Long.MIN_VALUE, supportedAperturePendingMaskFingerprint = Long.MIN_VALUE, supportedAperturePendingSupportBlock = Long.MIN_VALUE;
    private int supportedAperturePendingNavigationTopY = Integer.MIN_VALUE;
    private LongSet supportedAperturePendingBand = LongSets.EMPTY_SET;
    /** Handoff state for releasing the supported aperture. */
    private final CorridorRelatchHandoff supportedApertureHandoff = new CorridorRelatchHandoff();

    /** Bootstrap state for the cave-window presentation. */
    private final CaveWindowBootstrap caveWindowBootstrap = new CaveWindowBootstrap();
    private LongSet caveWindowBootstrapRequirement = LongSets.EMPTY_SET;

    /** Exact-section heal fence; cleared together with the cave-window presentation. */
    private final ExactSectionHealFence exactSectionHealFence = new ExactSectionHealFence();

    /** Handoff state for re-latching the corridor. */
    private final CorridorRelatchHandoff corridorRelatchHandoff = new CorridorRelatchHandoff();

    /** Camera-transition handoff; while active, topology changes along the motion plan dirty its epoch. */
    private final CameraTransitionHandoff roomCameraHandoff = new CameraTransitionHandoff();
    private final PreparedFinalCameraCarve preparedFinalCameraCarve =
            new PreparedFinalCameraCarve();
    private List<CameraController.MotionSample> cameraMotionPlan = List.of();
    private long cameraMotionPlanRevision;
    private long cameraProjectionRevision;
    private CameraProjectionLease.Basis cameraProjectionBasis;
    private final PreparedStageCameraCarve preparedStageCameraCarve =
            new PreparedStageCameraCarve();
    private boolean cameraHandoffEnclosed;
    private boolean cameraHandoffLocalCave;
    private int cameraHandoffNavigationTopY = Integer.MIN_VALUE;
    private long cameraHandoffObservedTopologyEpoch = Long.MIN_VALUE;
    private class_243 cameraHandoffSafetyEye;
    private class_243 cameraHandoffSafetyCam;
    private double cameraHandoffCutFeet = Double.NaN;
    private double cameraHandoffCutEye = Double.NaN;
    private LongSet corridorLandingBuffer = LongSets.EMPTY_SET;

    /**
     * Hold length 8 matches CAMERA_CORRIDOR_LANDING_HOLD_TICKS.
     */
    private final CorridorLandingHold corridorLandingHold =
            new CorridorLandingHold(8);

    private long lastBuildFp; private class_243 lastBuildCam; private double lastBuildCutFeet = Double.NaN; private int lastBuildNavigationTopY = Integer.MIN_VALUE;

    private int idleSkipTicks;

    private LongSet lastPublishedCameraCorridor = LongSets.EMPTY_SET; private HeldOrbitCarvePolicy.Strategy heldOrbitStrategy = HeldOrbitCarvePolicy.Strategy.INACTIVE; private LongSet heldOrbitBaseHidden = LongSets.EMPTY_SET, heldOrbitPublishedHidden = LongSets.EMPTY_SET, heldOrbitLensPocket = LongSets.EMPTY_SET, heldOrbitPendingLensPocket = LongSets.EMPTY_SET, heldOrbitPublishedLensSafety = LongSets.EMPTY_SET;
    private boolean heldOrbitLensAnchorValid; private int heldOrbitLensAnchorX, heldOrbitLensAnchorY, heldOrbitLensAnchorZ; private int heldOrbitFarAnchorX, heldOrbitFarAnchorY, heldOrbitFarAnchorZ; private int heldOrbitPendingLensAnchorX, heldOrbitPendingLensAnchorY, heldOrbitPendingLensAnchorZ; private int heldOrbitPendingFarAnchorX, heldOrbitPendingFarAnchorY, heldOrbitPendingFarAnchorZ; private final CorridorRelatchHandoff heldOrbitLensHandoff = new CorridorRelatchHandoff();
    /**
     * Volatile so readers of snapshot() see a fully published snapshot without locking.
     */
    private volatile RevealSnapshot snapshot = RevealSnapshot.EMPTY;
    private class_1937 lastWorld;

    public RevealSnapshot snapshot() {
        return this.snapshot;
    }

    /** Invalidates the cave-window presentation and clears the exact-section heal fence. */
    public void invalidateCaveWindowPresentation() {
        caveWindowBootstrap.invalidatePresentation();
        exactSectionHealFence.clear();
    }

    /**
     * Each change always bumps the final-carve epoch; the other epochs are bumped only when the
     * block falls in the area that consumer depends on, so unrelated edits do not force their
     * rebuilds.
     */
    public void markTopologyDirty(class_2338 pos) {
        finalCarveTopologyDirtyEpoch.incrementAndGet();
        long center = this.lastMaskScanPlayerBlock;
        // A null position, or no mask scan yet (center still Long.MIN_VALUE), counts as relevant
        // because the affected area cannot be bounded.
        boolean maskRelevant = pos == null || center == Long.MIN_VALUE
                || RoomMaskScanPolicy.affectsBoundedScan(class_2338.method_10061(center),
                class_2338.method_10083(center), pos.method_10263(), pos.method_10260(),
                23);
        if (maskRelevant) maskTopologyDirtyEpoch.incrementAndGet();
        boolean supportedRelevant = isocraftSupportedGeometryAffected(pos);
        boolean sightlineRelevant = isocraftSightlineGeometryAffected(pos);
        // The camera-handoff epoch only moves while a handoff is active, and any mask-relevant
        // change also counts for it.
        boolean cameraHandoffRelevant = roomCameraHandoff.active()
                && (maskRelevant || isocraftCameraHandoffGeometryAffected(pos));
        if (supportedRelevant) supportedTopologyDirtyEpoch.incrementAndGet();
        if (sightlineRelevant) sightlineTopologyDirtyEpoch.incrementAndGet();
        if (cameraHandoffRelevant) cameraHandoffTopologyDirtyEpoch.incrementAndGet();
        // The shared topology epoch tracks the union of the supported and sightline epochs; a
        // mask-only or handoff-only change leaves it unchanged.
        if (supportedRelevant || sightlineRelevant) topologyDirtyEpoch.incrementAndGet();
    }

    /** Resolves a whole chunk as one topology event; returns early when nothing tracked is near it. */
    public void markChunkTopologyDirty(int chunkX, int chunkZ) {
        finalCarveTopologyDirtyEpoch.incrementAndGet();
        long center = this.lastMaskScanPlayerBlock;
        boolean maskRelevant = center == Long.MIN_VALUE
                || ChunkTopologyPolicy.chunkNearPoint(chunkX, chunkZ,
                        class_2338.method_10061(center), class_2338.method_10083(center),
                        23);
        boolean supportedRelevant = isocraftSupportedChunkAffected(chunkX, chunkZ);
        boolean sightlineRelevant = isocraftSightlineChunkAffected(chunkX, chunkZ);
        boolean cameraHandoffRelevant = roomCameraHandoff.active()
                && (maskRelevant || isocraftCameraHandoffChunkAffected(chunkX, chunkZ));
        // Unlike the single-block path, the final-carve epoch has already been bumped above this
        // early return, so a distant chunk still invalidates the final carve.
        if (!maskRelevant && !supportedRelevant && !sightlineRelevant
                && !cameraHandoffRelevant) return;
        if (maskRelevant) maskTopologyDirtyEpoch.incrementAndGet();
        if (supportedRelevant) supportedTopologyDirtyEpoch.incrementAndGet();
        if (sightlineRelevant) sightlineTopologyDirtyEpoch.incrementAndGet();
        if (cameraHandoffRelevant) cameraHandoffTopologyDirtyEpoch.incrementAndGet();
        if (supportedRelevant || sightlineRelevant) {
            topologyDirtyEpoch.incrementAndGet();
        }
    }

    /**
     * Used when the whole chunk map changes; no position is known, so every epoch is advanced
     * unconditionally.
     */
    public void markChunkMapTopologyDirty() {
        finalCarveTopologyDirtyEpoch.incrementAndGet();
        maskTopologyDirtyEpoch.incrementAndGet();
        supportedTopologyDirtyEpoch.incrementAndGet();
        sightlineTopologyDirtyEpoch.incrementAndGet();
        cameraHandoffTopologyDirtyEpoch.incrementAndGet();
        topologyDirtyEpoch.incrementAndGet();
    }

    /** A changed block matters to the camera handoff if it lies near any segment from a
     *  motion-plan eye to the handoff safety eye. An unknown position always matters. */
    private boolean isocraftCameraHandoffGeometryAffected(class_2338 pos) {
        // Without a safety eye or a motion plan there is no corridor to protect, so only a null
        // position reports a change.
        if (pos == null) return true;
        class_243 focus = cameraHandoffSafetyEye;
        if (focus == null || cameraMotionPlan.isEmpty()) return false;
        // The safety eye is floored to its block column; each plan sample's eye stays fractional
        // and the segment between them is tested with a 13-block margin, matching
        // SUPPORTED_TOPOLOGY_PADDING.
        int focusX = class_3532.method_15357(focus.field_1352);
        int focusZ = class_3532.method_15357(focus.field_1350);
        for (CameraController.MotionSample sample : cameraMotionPlan) {
            if (ChunkTopologyPolicy.blockIntersectsSegmentBounds(
                    pos.method_10263(), pos.method_10260(),
                    sample.eye().field_1352, sample.eye().field_1350,
                    focusX, focusZ, 13.0)) {
                return true;
            }
        }
        return false;
    }

    private boolean isocraftCameraHandoffChunkAffected(int chunkX, int chunkZ) {
        class_243 focus = cameraHandoffSafetyEye;
        if (focus == null || cameraMotionPlan.isEmpty()) return false;
        int focusX = class_3532.method_15357(focus.field_1352);
        int focusZ = class_3532.method_15357(focus.field_1350);
        for (CameraController.MotionSample sample : cameraMotionPlan) {
            if (ChunkTopologyPolicy.chunkIntersectsSegmentBounds(
                    chunkX, chunkZ, sample.eye().field_1352, sample.eye().field_1350,
                    focusX, focusZ, 13.0)) {
                return true;
            }
        }
        return false;
    }

    private boolean isocraftSupportedGeometryAffected(class_2338 pos) {
        // A null position is never counted here, unlike the mask and handoff checks; the active
        // and pending aperture axes are both tested, so a change near either one is caught.
        return pos != null && (isocraftSupportedAxisAffected(
                pos.method_10263(), pos.method_10260(), false, 0, 0)
                || isocraftPendingSupportedAxisAffected(
                pos.method_10263(), pos.method_10260(), false, 0, 0));
    }

    private boolean isocraftSupportedChunkAffected(int chunkX, int chunkZ) {
        // Block coordinates are passed as 0 because the chunk flag selects the chunk test and
        // those values are ignored.
        return isocraftSupportedAxisAffected(0, 0, true, chunkX, chunkZ)
                || isocraftPendingSupportedAxisAffected(0, 0, true, chunkX, chunkZ);
    }

    /** Tests a block (or, when {@code chunk} is set, a chunk) against the segment from the
     *  supported-aperture camera to its eye. */
    private boolean isocraftSupportedAxisAffected(int blockX, int blockZ,
            boolean chunk, int chunkX, int chunkZ) {
        // With no latched aperture camera or eye there is no axis, so nothing counts as affected.
        if (this.supportedApertureCam == null || this.supportedApertureEye == null) {
            return false;
        }
        return chunk
                ? ChunkTopologyPolicy.chunkIntersectsSegmentBounds(
                        chunkX, chunkZ, this.supportedApertureCam.field_1352,
                        this.supportedApertureCam.field_1350,
                        class_3532.method_15357(this.supportedApertureEye.field_1352),
                        class_3532.method_15357(this.supportedApertureEye.field_1350),
                        13.0)
                : ChunkTopologyPolicy.blockIntersectsSegmentBounds(
                        blockX, blockZ, this.supportedApertureCam.field_1352,
                        this.supportedApertureCam.field_1350,
                        class_3532.method_15357(this.supportedApertureEye.field_1352),
                        class_3532.method_15357(this.supportedApertureEye.field_1350),
                        13.0);
    }

}
