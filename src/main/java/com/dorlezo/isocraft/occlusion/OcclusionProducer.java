/*
 * Decides, once per client tick, which blocks the isometric view hides or fades and publishes the
 * result as an immutable RevealSnapshot. tick() runs the steps in a fixed order. It scans and
 * debounces a bounded room mask around the player's feet. It refreshes per-block fade targets from
 * camera-to-player sightlines. It then builds one carve set for walls, ceilings and
 * camera-blocking obstacles, and advanceAndPublish eases the fade weights and swaps the snapshot.
 * Camera moves, falls, held orbits and dolly changes pass one carve set to the next through
 * handoff objects, which wait until IsoOcclusion reports the new cells as presented. The
 * markTopologyDirty methods bump AtomicLong epochs, and each cached carve, latch and band
 * remembers the epoch it was built against, so a world edit near it forces a rebuild.
 */
package com.dorlezo.isocraft.occlusion;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.CameraProjectionLease;
import com.dorlezo.isocraft.camera.CameraTurnPresentation;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.compat.IrisShaderState;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.config.RevealConfig;
import com.dorlezo.isocraft.input.IsoTargeting;
import com.dorlezo.isocraft.mixin.client.InteractionManagerAccessor;
import com.dorlezo.isocraft.render.GhostVeilPolicy;
import com.dorlezo.isocraft.util.Easing;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2399;
import net.minecraft.class_243;
import net.minecraft.class_2482;
import net.minecraft.class_2488;
import net.minecraft.class_2510;
import net.minecraft.class_2533;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2760;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3736;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class OcclusionProducer {
    /**
     * Spacing in blocks between samples on one sightline segment. sampleSegment takes ceil(length
     * / 0.3) steps, so a 6-block segment is sampled at 21 fractions, from 0 through 20 steps.
     */
    private static final double STEP = 0.3;
    /**
     * Sightline sampling stops once less than this distance is left to the segment's end point
     * near the eye, so cells right around the player are not sampled as occluders.
     */
    private static final double EXCLUDE_NEAR_PLAYER = 1.4;
    /**
     * A solid run on one sightline this short commits as roof or wall with no further checks. Runs
     * of 4 to 24 cells commit only if every cell touches air or leaves, and longer runs mark the
     * sightline as thickly blocked.
     */
    private static final int MAX_COVER_RUN = 3;
    /**
     * Half-life in seconds for easing each tracked block's fade weight toward its target in
     * advanceAndPublish.
     */
    private static final float SMOOTH_HALF_LIFE = 0.18F;
    /**
     * Time step in seconds for one easing call; 0.05 seconds is one tick at 20 ticks per second.
     */
    private static final float TICK_DT = 0.05F;
    /**
     * Cap on the full-scan radius: computeMask clamps the configured radius into 8..22. The
     * relevance radius 23 in markTopologyDirty is this cap plus the ring of cells the flood reads
     * just outside it.
     */
    private static final int ROOM_R_XZ = 22;
    /**
     * The scan reaches 15 cells above and 6 cells below the feet. The flood also reads one more
     * layer beyond each limit as an edge ring.
     */
    private static final int ROOM_R_UP = 15;
    private static final int ROOM_R_DOWN = 6;
    /**
     * Ticks after which an unchanged mask is scanned again anyway. 200 ticks is 10 seconds. Local
     * cave masks use the next constant, which has the same value.
     */
    private static final int MASK_STATIC_RESCAN_TICKS = 200;
    private static final int LOCAL_MASK_STATIC_RESCAN_TICKS = 200;
    /**
     * A cell that dropped out of a fresh carve stays hidden while its count of consecutive misses
     * is below this value. With 3, the cell is kept for two rebuilds and dropped on the third.
     */
    private static final int LINGER_TICKS = 3;
    /**
     * Radius passed to every CameraCorridor.visit walk in buildCameraCorridor.
     */
    private static final int CAMERA_CORRIDOR_RADIUS = 0;
    /**
     * Fall lookahead: the vertical speed is projected this many ticks ahead, capped at 20 blocks.
     * A safe span below the cap means a floor was found, and the latch records it as
     * floor-bounded.
     */
    private static final int CAMERA_CORRIDOR_FALL_LOOKAHEAD_TICKS = 4;
    private static final int CAMERA_CORRIDOR_MAX_FALL_LOOKAHEAD = 20;
    /**
     * Ticks the landing hold is built with; the constant is passed once, to the
     * CorridorLandingHold constructor.
     */
    private static final int CAMERA_CORRIDOR_LANDING_HOLD_TICKS = 8;
    /**
     * Eye-translation stride handed to CameraCorridor.supportedTranslationReusable when deciding
     * whether the supported band built for an earlier pose still fits.
     */
    private static final double SUPPORTED_APERTURE_TRANSLATION_STRIDE = 3.0;
    /**
     * Padding in blocks around the camera-to-player sightline segment when testing whether a
     * changed block or chunk touches it.
     */
    private static final double SIGHTLINE_TOPOLOGY_PADDING = 4.0;
    /**
     * Padding around the supported-aperture camera-to-eye segments and the handoff motion path
     * when testing block and chunk changes. It is wider than the sightline padding.
     */
    private static final double SUPPORTED_TOPOLOGY_PADDING = 13.0;
    /**
     * Largest linear step between the presentation motion samples requested from the controller
     * when a camera move is planned.
     */
    private static final double CAMERA_TRANSITION_MAX_LINEAR_STEP = 3.0;
    /**
     * The six face neighbours as {dx, dy, dz}. Every flood fill and face-neighbour test in this
     * file uses this table.
     */
    private static final int[][] NEIGHBORS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    /**
     * The four horizontal neighbours as {dx, dz}, used for deck adjacency, stair chains and route
     * search.
     */
    private static final int[][] STORY_DECK_NEIGHBORS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * At most this many connector entry cells per direction are recorded as floor accesses in a
     * story mask; further entries are dropped.
     */
    private static final int MAX_FLOOR_ACCESS_CANDIDATES_PER_DIRECTION = 16;
    /**
     * A connector search looks at a 9 × 9 × 9 box, four cells each way from the aperture.
     */
    private static final int STORY_CONNECTOR_RADIUS_XZ = 4;
    private static final int STORY_CONNECTOR_RADIUS_Y = 4;
    /**
     * Minimum landing cells needed both below and above an aperture before any connector route is
     * considered.
     */
    private static final int MIN_STORY_LANDING_CELLS_PER_SIDE = 6;
    /**
     * Cell kinds cached by isocraftCachedLocalCellKind. The cache map returns -1 by default, so
     * any value of 0 or more means already classified.
     */
    private static final int LOCAL_CELL_SOLID = 0;
    private static final int LOCAL_CELL_PORTAL = 1;
    private static final int LOCAL_CELL_PASSABLE_STOP = 2;
    private static final int LOCAL_CELL_SKY_STOP = 3;
    private static final int LOCAL_CELL_INTERIOR = 4;
    /**
     * Eleven sightline end points around the eye. Nine lie in the horizontal plane (the centre,
     * four diagonals and four axis points), and their X and Z are scaled by the fade radius. Two
     * lie 0.7 and 1.4 above the eye, and their heights are not scaled.
     */
    private static final double[][] OFFSETS = {{0.0, 0.0, 0.0}, {0.9, 0.0, 0.9}, {-0.9, 0.0, -0.9}, {0.9, 0.0, -0.9},
            {-0.9, 0.0, 0.9}, {0.9, 0.0, 0.0}, {-0.9, 0.0, 0.0}, {0.0, 0.0, 0.9}, {0.0, 0.0, -0.9}, {0.0, 0.7, 0.0},
            {0.0, 1.4, 0.0}};

    // ── Persistent per-block fade state ─────────────────────────────────────
    @Environment(EnvType.CLIENT)
    private static final class Tracked {
        /**
         * Category the latest sightline pass gave this cell. It is left unchanged while the weight
         * fades out after the block stops being hit.
         */
        OccluderCategory category;
        /**
         * Eased fade weight published with each Occluder. advanceAndPublish moves it toward target
         * once per tick.
         */
        float current;
        /**
         * 1 while the latest recomputeTargets pass hits the block, 0 once it does not. A weight
         * that fades below 0.01 with target 0 drops the entry.
         */
        float target;
    }

    /** Result of one room-mask scan. */
    @Environment(EnvType.CLIENT)
    private record ComputedMask(VisMask mask, boolean localCave, boolean fullScanAttempted, boolean scanSeeded,
            int nearestOpenSkySteps, FloorSnapshot floor) {}

    /**
     * Story-narrowed mask with the floor snapshot of the chosen band. The snapshot is NONE
     * whenever the unnarrowed mask is kept instead.
     */
    @Environment(EnvType.CLIENT)
    private record StoryScopedMask(VisMask mask, FloorSnapshot floor) {}

    /**
     * Deck heights accepted as story separators, and the aperture cells whose connectors passed.
     * isocraftBuildStoryMask shows those cells but does not flood through them.
     */
    @Environment(EnvType.CLIENT)
    private record StorySeparators(int[] ys, LongSet connectorApertures) {
        /**
         * Shared empty result for masks where no deck qualifies.
         */
        private static final StorySeparators NONE = new StorySeparators(new int[0], LongSets.EMPTY_SET);
    }

    /**
     * One connected deck component at height y, collected before the connector checks decide
     * whether it separates stories.
     */
    @Environment(EnvType.CLIENT)
    private record StoryDeckCandidate(int y, StoryDeckAccumulator deck) {}

    /**
     * Route-search state: the cell plus what the path so far has proved. Two states at the same
     * cell with different flags are distinct keys, so a cell can be reached again with stronger
     * evidence.
     */
    @Environment(EnvType.CLIENT)
    private record StoryRouteState(long cell, int authoredCells, long firstAuthoredCell, boolean structuralBelow,
            boolean structuralAtOrAbove, boolean touchedAperture) {}

    /** Collects the solid and aperture columns of one candidate story deck and their XZ bounds. */
    @Environment(EnvType.CLIENT)
    private static final class StoryDeckAccumulator {
        /**
         * Counts of distinct columns. The add methods bump them only when the column set grows, so
         * a column given twice is counted once.
         */
        int solidCells;
        int apertureCells;
        final LongOpenHashSet solidColumns = new LongOpenHashSet();
        final LongOpenHashSet apertureColumns = new LongOpenHashSet();
        /**
         * Bounds start inverted, so the first include sets all four to that column.
         */
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;

        /**
         * Adds a solid deck column. A repeated column changes neither the count nor the bounds.
         */
        void addSolid(int x, int z) {
            if (solidColumns.add(StoryDeckComponents.pack(x, z))) {
                solidCells++;
                include(x, z);
            }
        }

        /**
         * Adds an aperture column and widens the bounds to include it. Callers copy the solid-only
         * bounds before adding apertures.
         */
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

        /**
         * Scores the deck with the chosen connector route. The solid count is passed for two of
         * the policy's parameters.
         */
        StoryDeckPolicy.Assessment assess(StoryConnectorRoutePolicy.Assessment connector) {
            return StoryDeckPolicy.assess(solidCells, apertureCells, solidCells, minX, maxX, minZ, maxZ, connector);
        }

        /**
         * Cheap pre-check before any connector search. A deck that fails here is skipped without
         * route work.
         */
        boolean couldQualifyWithConnector() {
            return StoryDeckPolicy.couldQualifyWithConnector(solidCells, apertureCells, solidCells, minX, maxX, minZ,
                    maxZ);
        }

        /**
         * Tests the packed (x, z) column against the solid columns only; aperture columns do not
         * count.
         */
        boolean solidAt(int x, int z) {
            return solidColumns.contains(StoryDeckComponents.pack(x, z));
        }

        /**
         * A ring cell outside the deck bounds only counts as an aperture when one of its four
         * horizontal neighbours is a solid deck column.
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

    /**
     * Fade state per packed block position. recomputeTargets creates entries, and
     * advanceAndPublish removes them once they have faded out.
     */
    private final Map<Long, Tracked> tracked = new HashMap<>();
    /**
     * Shared mutable position reused by most world reads. Helpers overwrite it freely, so a caller
     * must set it again after calling any helper before reading a state at it.
     */
    private final class_2338.class_2339 scratch = new class_2338.class_2339();
    /**
     * Separate cursor for the fence-gate curtain scan, so walking a column does not move scratch
     * while a cell classification is using it.
     */
    private final class_2338.class_2339 portalScratch = new class_2338.class_2339();
    /** Columns already scanned for fence-gate curtains, and the curtain cells they produced. */
    private final LongOpenHashSet portalCurtainColumns = new LongOpenHashSet();
    private final LongOpenHashSet portalCurtainCells = new LongOpenHashSet();
    /**
     * Y range of the curtain scan. A max below the min (the initial -1 against 0) disables curtain
     * detection until a scan sets the range.
     */
    private int portalCurtainMinY;
    private int portalCurtainMaxY = -1;
    /**
     * Contiguous solid cells along the current sightline segment, committed or rejected as one run
     * by isocraftFlushRun.
     */
    private final LongArrayList runBuffer = new LongArrayList();
    /**
     * Packed feet cell at the last sightline refresh. MIN_VALUE means no refresh has happened yet,
     * which forces one.
     */
    private long lastPlayerBlock = Long.MIN_VALUE;
    /** Camera position of the last sightline build; {@code null} until the first one. */
    private class_243 lastCamPos;
    /**
     * Sightline epoch and mask fingerprint seen at the last sightline refresh. A change in either
     * asks SightlineRefreshPolicy to refresh.
     */
    private long observedSightlineTopologyDirtyEpoch = Long.MIN_VALUE;
    private long observedSightlineMaskFingerprint = Long.MIN_VALUE;
    /**
     * True when the heightmap top of the player's column lies more than one block above the eye.
     */
    private boolean indoors;
    /**
     * Set by recomputeTargets when any segment sample hit a block or the player is submerged.
     */
    private boolean occluded;
    /**
     * Set when a sightline crossed a solid run too thick to fade. It feeds the decision whether a
     * safety carve is required.
     */
    private boolean thickSightlineBlocked;
    /**
     * Carve published this tick as packed cells. It is replaced as a whole and never edited in
     * place, so reference checks against the last snapshot can detect changes.
     */
    private LongSet hidden = LongSets.EMPTY_SET;
    /** Current visibility mask; starts as NONE. */
    private VisMask mask = VisMask.NONE;
    private FloorSnapshot floorSnapshot = FloorSnapshot.NONE;
    /**
     * Debounces the story band choice; only an APPLY decision lets the mask be narrowed to one
     * story.
     */
    private final StoryBandLatch storyBandLatch = new StoryBandLatch();
    /**
     * Floor-awareness value at the last scan; a toggle forces a rescan.
     */
    private boolean observedFloorAwareness;
    /**
     * Support stability seen on the previous tick, used to detect the tick on which support
     * becomes stable.
     */
    private boolean observedStableStorySupport;
    /**
     * Consecutive ticks on which the fresh scan disagreed with the live mask about enclosure. Two
     * in a row adopt the fresh mask.
     */
    private int flipVotes;
    /**
     * True while the live mask came from a bounded local cave scan.
     */
    private boolean localCaveMask;
    /**
     * Local-cave result of a fresh scan while an enclosure flip is still being voted on.
     */
    private boolean pendingLocalCaveVote;
    /**
     * Records that the disagreeing scan was a full one, so the next scan skips the local-cave
     * shortcut.
     */
    private boolean pendingFullScanVote;
    /**
     * Feet cell of the last full scan while on a local cave mask. Moving far from it retries a
     * full scan.
     */
    private long lastFullMaskScanPlayerBlock = Long.MIN_VALUE;
    /**
     * Last seen state id of each watched cell around the player, the breaking block and the
     * targeted block. A changed id marks the mask dirty.
     */
    private final Long2IntOpenHashMap maskWatchedStates = new Long2IntOpenHashMap();
    /**
     * Topology epochs. The markTopologyDirty methods increment them, and each consumer keeps the
     * value it built against and compares it on the next use; a difference means geometry near it
     * may have changed.
     */
    private final AtomicLong topologyDirtyEpoch = new AtomicLong();
    private final AtomicLong supportedTopologyDirtyEpoch = new AtomicLong();
    private final AtomicLong sightlineTopologyDirtyEpoch = new AtomicLong();
    private final AtomicLong cameraHandoffTopologyDirtyEpoch = new AtomicLong();
    private final AtomicLong maskTopologyDirtyEpoch = new AtomicLong();
    private final AtomicLong finalCarveTopologyDirtyEpoch = new AtomicLong();
    /**
     * Mask epoch value the current mask was scanned against.
     */
    private long observedMaskTopologyDirtyEpoch;
    /**
     * Tick counter for mask timing; it advances once per produced tick.
     */
    private long maskTick;
    /**
     * Tick of the last scan. MIN_VALUE means never scanned, which makes ticksSinceScan
     * Long.MAX_VALUE.
     */
    private long lastMaskScanTick = Long.MIN_VALUE;
    /**
     * Centre of the last scan. markTopologyDirty reads it to test relevance, and it is volatile so
     * that read sees the newest value written.
     */
    private volatile long lastMaskScanPlayerBlock = Long.MIN_VALUE;
    /**
     * Watch dirt seen on ticks that did not scan, kept until a scan consumes it.
     */
    private boolean maskWatchDirtyPending;
    /**
     * Consecutive carve rebuilds each lingering cell has been missing from; isocraftLinger reads
     * and updates it.
     */
    private final Long2IntOpenHashMap lingerMisses = new Long2IntOpenHashMap();
    /**
     * Feet height of the cut plane; NaN until the first tick sets it.
     */
    private double cutFeetY = Double.NaN;
    /**
     * Eye height paired with cutFeetY and updated together with it.
     */
    private double cutEyeY = Double.NaN;

    // Cached shadow sweep, reused while the camera and the mask stay put and refreshed every
    // few frames.
    private class_243 sweepCam; private long sweepMaskOrigin = Long.MIN_VALUE, sweepMaskTopology = Long.MIN_VALUE; private int sweepAge; private LongSet cachedShadow = LongSets.EMPTY_SET;

    // Camera corridor latched while the player falls, plus the pending successor during a relatch.
    private class_243 corridorLatchCam, corridorLatchEye, corridorPendingCam, corridorPendingEye;
    /**
     * Fall span in blocks of the latched and the pending band; zero means no band.
     */
    private int corridorLatchSpan, corridorPendingSpan;
    /**
     * Whether each band's span was limited by a floor found below, rather than by the 20-block
     * cap.
     */
    private boolean corridorLatchFloorBounded, corridorPendingFloorBounded;
    /**
     * Aperture mode recorded with each band; bands only get reused in the same mode.
     */
    private boolean corridorLatchApertureMode, corridorPendingApertureMode;
    /**
     * Navigation top recorded with each band; a different top stops reuse.
     */
    private int corridorLatchNavigationTopY = Integer.MIN_VALUE, corridorPendingNavigationTopY = Integer.MIN_VALUE;
    /**
     * Sightline epoch recorded with each band; any later epoch stops reuse.
     */
    private long corridorLatchTopology = Long.MIN_VALUE, corridorPendingTopology = Long.MIN_VALUE;
    /**
     * Cells of the latched band and of the successor being faded in during a relatch.
     */
    private LongSet corridorLatchBand = LongSets.EMPTY_SET, corridorPendingBand = LongSets.EMPTY_SET;
    /** Dolly-range corridor for the current fall. */
    private LongSet corridorFallDollyRange = LongSets.EMPTY_SET;

    /** Inputs of the cached cave viewport geometry. */
    private class_243 caveApertureCacheCam, caveApertureCacheEye; private LocalCaveViewport.Profile caveApertureCacheProfile; private volatile LongSet caveApertureGeometry = LongSets.EMPTY_SET;

    /** Inputs the cached supported aperture band was built from. */
    private class_243 supportedApertureCam, supportedApertureNearCam, supportedApertureEye; private CaveAperture.Profile supportedApertureProfile; private boolean supportedApertureEnclosed, supportedApertureCaveWindow;
    /**
     * Supported-topology epoch, mask fingerprint and support cell the installed supported band was
     * built against.
     */
    private long supportedApertureTopology = Long.MIN_VALUE, supportedApertureMaskFingerprint = Long.MIN_VALUE, supportedApertureSupportBlock = Long.MIN_VALUE;
    /**
     * Navigation top at the time the supported band was built.
     */
    private int supportedApertureNavigationTopY = Integer.MIN_VALUE;
    /**
     * Installed supported band of cells.
     */
    private LongSet supportedApertureBand = LongSets.EMPTY_SET;

    /**
     * Cache keys of the live core corridor. It is rebuilt when the player cell, camera cell,
     * supported epoch or navigation top changes.
     */
    private long supportedLiveCorePlayerBlock = Long.MIN_VALUE; private long supportedLiveCoreCameraBlock = Long.MIN_VALUE; private long supportedLiveCoreTopology = Long.MIN_VALUE; private int supportedLiveCoreNavigationTopY = Integer.MIN_VALUE;
    /**
     * View axis of the cached live core. An axis change above 0.25 blocks (squared 0.0625)
     * rebuilds the core.
     */
    private class_243 supportedLiveCoreAxis; private LongSet supportedLiveCore = LongSets.EMPTY_SET;
    /**
     * Carries the published supported corridor across ticks. When the player starts falling, its
     * cells are handed to the fall band.
     */
    private final DollyLensLeaseState supportedDollyLease = new DollyLensLeaseState();

    /**
     * Pose of the successor supported band while supportedApertureHandoff fades it in. It is
     * promoted into the installed fields when the handoff completes.
     */
    private class_243 supportedAperturePendingCam, supportedAperturePendingNearCam, supportedAperturePendingEye; private CaveAperture.Profile supportedAperturePendingProfile; private boolean supportedAperturePendingEnclosed, supportedAperturePendingCaveWindow;
    /**
     * Epoch, mask fingerprint and support cell of the successor band.
     */
    private long supportedAperturePendingTopology = Long.MIN_VALUE, supportedAperturePendingMaskFingerprint = Long.MIN_VALUE, supportedAperturePendingSupportBlock = Long.MIN_VALUE;
    /**
     * Navigation top of the successor band.
     */
    private int supportedAperturePendingNavigationTopY = Integer.MIN_VALUE;
    /**
     * Successor band of cells waiting to be presented.
     */
    private LongSet supportedAperturePendingBand = LongSets.EMPTY_SET;
    /** Handoff state for releasing the supported aperture. */
    private final CorridorRelatchHandoff supportedApertureHandoff = new CorridorRelatchHandoff();

    /** Bootstrap state for the cave-window presentation. */
    private final CaveWindowBootstrap caveWindowBootstrap = new CaveWindowBootstrap();
    /**
     * Cells the cave-window bootstrap waits on being presented; emptied once the bootstrap is no
     * longer pending.
     */
    private LongSet caveWindowBootstrapRequirement = LongSets.EMPTY_SET;

    /** Exact-section heal fence; cleared together with the cave-window presentation. */
    private final ExactSectionHealFence exactSectionHealFence = new ExactSectionHealFence();

    /** Handoff state for re-latching the corridor. */
    private final CorridorRelatchHandoff corridorRelatchHandoff = new CorridorRelatchHandoff();

    /** Camera-transition handoff; while active, topology changes along the motion plan dirty its epoch. */
    private final CameraTransitionHandoff roomCameraHandoff = new CameraTransitionHandoff();
    /**
     * Final endpoint carve built while a move is prepared. Its key covers every input, so it is
     * reused only if nothing relevant changed.
     */
    private final PreparedFinalCameraCarve preparedFinalCameraCarve =
            new PreparedFinalCameraCarve();
    /**
     * Sampled poses of the current camera move; index 0 is the start, and each later index is a
     * stage endpoint.
     */
    private List<CameraController.MotionSample> cameraMotionPlan = List.of();
    /**
     * Request revision the motion plan belongs to; a mismatch means the plan is stale.
     */
    private long cameraMotionPlanRevision;
    /**
     * Revision the projection basis was set for.
     */
    private long cameraProjectionRevision;
    /**
     * Projection basis the move's carves were built against. It is widened with
     * CameraProjectionLease.union whenever the live projection falls outside it.
     */
    private CameraProjectionLease.Basis cameraProjectionBasis;
    /**
     * Cache of stage endpoint carves, so a stage can reuse the endpoint its predecessor built.
     */
    private final PreparedStageCameraCarve preparedStageCameraCarve =
            new PreparedStageCameraCarve();
    /**
     * Enclosure and cave mode at handoff preparation. A change in either forces a re-prepare.
     */
    private boolean cameraHandoffEnclosed;
    private boolean cameraHandoffLocalCave;
    /**
     * Navigation top at preparation; a change forces a re-prepare.
     */
    private int cameraHandoffNavigationTopY = Integer.MIN_VALUE;
    /**
     * Camera-handoff epoch read before the handoff carves were built.
     */
    private long cameraHandoffObservedTopologyEpoch = Long.MIN_VALUE;
    /**
     * Eye position the accumulated handoff safety was last extended from.
     */
    private class_243 cameraHandoffSafetyEye;
    /**
     * Camera position the accumulated handoff safety was last extended from.
     */
    private class_243 cameraHandoffSafetyCam;
    /**
     * Feet cut height frozen at preparation, so carves built during the move share one cut plane.
     */
    private double cameraHandoffCutFeet = Double.NaN;
    /**
     * Eye cut height frozen at preparation together with the feet height.
     */
    private double cameraHandoffCutEye = Double.NaN;
    /**
     * Camera corridors collected while landing, published together with the fall band.
     */
    private LongSet corridorLandingBuffer = LongSets.EMPTY_SET;

    /**
     * Holds the fall band for up to 8 ticks after landing, until the landing cells are presented.
     */
    private final CorridorLandingHold corridorLandingHold =
            new CorridorLandingHold(CAMERA_CORRIDOR_LANDING_HOLD_TICKS);

    /**
     * Inputs of the last full carve build: mask fingerprint, camera, cut height and navigation
     * top. Idle ticks compare against them to skip rebuilding.
     */
    private long lastBuildFp; private class_243 lastBuildCam; private double lastBuildCutFeet = Double.NaN; private int lastBuildNavigationTopY = Integer.MIN_VALUE;

    /**
     * Consecutive idle ticks that reused the carve; the 40th idle tick rebuilds.
     */
    private int idleSkipTicks;

    /**
     * Corridor published last tick, and held-orbit state: the frozen base carve, its union with
     * lens safety, and the current and pending lens pockets.
     */
    private LongSet lastPublishedCameraCorridor = LongSets.EMPTY_SET; private HeldOrbitCarvePolicy.Strategy heldOrbitStrategy = HeldOrbitCarvePolicy.Strategy.INACTIVE; private LongSet heldOrbitBaseHidden = LongSets.EMPTY_SET, heldOrbitPublishedHidden = LongSets.EMPTY_SET, heldOrbitLensPocket = LongSets.EMPTY_SET, heldOrbitPendingLensPocket = LongSets.EMPTY_SET, heldOrbitPublishedLensSafety = LongSets.EMPTY_SET;
    /**
     * Near- and far-camera anchor cells of the current and pending lens pockets. A pocket is
     * rebuilt once HeldOrbitCarvePolicy says the live anchors no longer fit.
     */
    private boolean heldOrbitLensAnchorValid; private int heldOrbitLensAnchorX, heldOrbitLensAnchorY, heldOrbitLensAnchorZ; private int heldOrbitFarAnchorX, heldOrbitFarAnchorY, heldOrbitFarAnchorZ; private int heldOrbitPendingLensAnchorX, heldOrbitPendingLensAnchorY, heldOrbitPendingLensAnchorZ; private int heldOrbitPendingFarAnchorX, heldOrbitPendingFarAnchorY, heldOrbitPendingFarAnchorZ; private final CorridorRelatchHandoff heldOrbitLensHandoff = new CorridorRelatchHandoff();
    /**
     * Published state. volatile lets readers on other threads see the newest snapshot reference.
     */
    private volatile RevealSnapshot snapshot = RevealSnapshot.EMPTY;
    /**
     * World of the previous tick; a different world resets all state.
     */
    private class_1937 lastWorld;

    public RevealSnapshot snapshot() {
        // Only the reference is read, so this is cheap at any time; callers get whole snapshots,
        // never a half-built one.
        return this.snapshot;
    }

    /** Invalidates the cave-window presentation and clears the exact-section heal fence. */
    public void invalidateCaveWindowPresentation() {
        caveWindowBootstrap.invalidatePresentation();
        exactSectionHealFence.clear();
    }

    /**
     * Bumps the final-carve epoch every time, then only the epochs whose cached geometry the
     * position could touch. A null position means unknown: it counts as mask- and
     * sightline-relevant, but not as supported-relevant.
     */
    public void markTopologyDirty(class_2338 pos) {
        finalCarveTopologyDirtyEpoch.incrementAndGet();
        long center = this.lastMaskScanPlayerBlock;
        // Before the first scan every change is mask-relevant. Afterwards, a change counts only
        // within 23 blocks of the last scan centre, which is the 22-block scan cap plus the edge
        // ring.
        boolean maskRelevant = pos == null || center == Long.MIN_VALUE
                || RoomMaskScanPolicy.affectsBoundedScan(class_2338.method_10061(center),
                class_2338.method_10083(center), pos.method_10263(), pos.method_10260(),
                23);
        if (maskRelevant) maskTopologyDirtyEpoch.incrementAndGet();
        boolean supportedRelevant = isocraftSupportedGeometryAffected(pos);
        boolean sightlineRelevant = isocraftSightlineGeometryAffected(pos);
        // The handoff epoch matters only while a handoff runs. Any mask-relevant change also
        // counts for the handoff.
        boolean cameraHandoffRelevant = roomCameraHandoff.active()
                && (maskRelevant || isocraftCameraHandoffGeometryAffected(pos));
        if (supportedRelevant) supportedTopologyDirtyEpoch.incrementAndGet();
        if (sightlineRelevant) sightlineTopologyDirtyEpoch.incrementAndGet();
        if (cameraHandoffRelevant) cameraHandoffTopologyDirtyEpoch.incrementAndGet();
        // The shared epoch moves when supported or sightline geometry is touched, so
        // topologyDirtyEpoch() readers see both kinds.
        if (supportedRelevant || sightlineRelevant) topologyDirtyEpoch.incrementAndGet();
    }

    /** Resolves a whole chunk as one topology event; returns early when nothing tracked is near it. */
    public void markChunkTopologyDirty(int chunkX, int chunkZ) {
        // Same relevance rules as the block form, with chunk-distance tests.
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
        // Returns before bumping any epoch except the final-carve one when no cache or latch is
        // near the chunk.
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
     * Invalidates every cache at once, for map-wide changes without a position.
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
        if (pos == null) return true;
        class_243 focus = cameraHandoffSafetyEye;
        // Without a recorded safety eye or motion plan there is no handoff path to test.
        if (focus == null || cameraMotionPlan.isEmpty()) return false;
        int focusX = class_3532.method_15357(focus.field_1352);
        int focusZ = class_3532.method_15357(focus.field_1350);
        // Tests the segment from each planned eye to the focus, so a change near any point of the
        // planned path counts.
        for (CameraController.MotionSample sample : cameraMotionPlan) {
            if (ChunkTopologyPolicy.blockIntersectsSegmentBounds(
                    pos.method_10263(), pos.method_10260(),
                    sample.eye().field_1352, sample.eye().field_1350,
                    focusX, focusZ, SUPPORTED_TOPOLOGY_PADDING)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chunk form of the handoff test; unlike the block form there is no null case.
     */
    private boolean isocraftCameraHandoffChunkAffected(int chunkX, int chunkZ) {
        class_243 focus = cameraHandoffSafetyEye;
        if (focus == null || cameraMotionPlan.isEmpty()) return false;
        int focusX = class_3532.method_15357(focus.field_1352);
        int focusZ = class_3532.method_15357(focus.field_1350);
        for (CameraController.MotionSample sample : cameraMotionPlan) {
            if (ChunkTopologyPolicy.chunkIntersectsSegmentBounds(
                    chunkX, chunkZ, sample.eye().field_1352, sample.eye().field_1350,
                    focusX, focusZ, SUPPORTED_TOPOLOGY_PADDING)) {
                return true;
            }
        }
        return false;
    }

    private boolean isocraftSupportedGeometryAffected(class_2338 pos) {
        // A null position is not supported-relevant. Both the installed band and any pending
        // successor are tested, since either can still be published.
        return pos != null && (isocraftSupportedAxisAffected(
                pos.method_10263(), pos.method_10260(), false, 0, 0)
                || isocraftPendingSupportedAxisAffected(
                pos.method_10263(), pos.method_10260(), false, 0, 0));
    }

    private boolean isocraftSupportedChunkAffected(int chunkX, int chunkZ) {
        // Tests the chunk against both the installed and the pending supported segment.
        return isocraftSupportedAxisAffected(0, 0, true, chunkX, chunkZ)
                || isocraftPendingSupportedAxisAffected(0, 0, true, chunkX, chunkZ);
    }

    /** Tests a block (or, when {@code chunk} is set, a chunk) against the segment from the
     *  supported-aperture camera to its eye. */
    private boolean isocraftSupportedAxisAffected(int blockX, int blockZ,
            boolean chunk, int chunkX, int chunkZ) {
        if (this.supportedApertureCam == null || this.supportedApertureEye == null) {
            return false;
        }
        // The camera end uses exact coordinates and the eye end uses its block cell, padded by 13
        // blocks.
        return chunk
                ? ChunkTopologyPolicy.chunkIntersectsSegmentBounds(
                        chunkX, chunkZ, this.supportedApertureCam.field_1352,
                        this.supportedApertureCam.field_1350,
                        class_3532.method_15357(this.supportedApertureEye.field_1352),
                        class_3532.method_15357(this.supportedApertureEye.field_1350),
                        SUPPORTED_TOPOLOGY_PADDING)
                : ChunkTopologyPolicy.blockIntersectsSegmentBounds(
                        blockX, blockZ, this.supportedApertureCam.field_1352,
                        this.supportedApertureCam.field_1350,
                        class_3532.method_15357(this.supportedApertureEye.field_1352),
                        class_3532.method_15357(this.supportedApertureEye.field_1350),
                        SUPPORTED_TOPOLOGY_PADDING);
    }

    /** Whether a block (or a whole chunk) touches the pending supported aperture's camera-to-eye segment. */
    private boolean isocraftPendingSupportedAxisAffected(int blockX, int blockZ, boolean chunk, int chunkX, int chunkZ) {
        // Without a pending successor there is no segment, so nothing is affected.
        if (supportedAperturePendingCam != null && supportedAperturePendingEye != null) {
            return chunk
                    ? ChunkTopologyPolicy.chunkIntersectsSegmentBounds(chunkX, chunkZ,
                    supportedAperturePendingCam.field_1352, supportedAperturePendingCam.field_1350,
                    class_3532.method_15357(supportedAperturePendingEye.field_1352),
                    class_3532.method_15357(supportedAperturePendingEye.field_1350), SUPPORTED_TOPOLOGY_PADDING)
                    : ChunkTopologyPolicy.blockIntersectsSegmentBounds(blockX, blockZ,
                    supportedAperturePendingCam.field_1352, supportedAperturePendingCam.field_1350,
                    class_3532.method_15357(supportedAperturePendingEye.field_1352),
                    class_3532.method_15357(supportedAperturePendingEye.field_1350), SUPPORTED_TOPOLOGY_PADDING);
        }
        return false;
    }

    /** Block-level test against the last camera-to-player sightline; a null position counts as affected. */
    private boolean isocraftSightlineGeometryAffected(class_2338 pos) {
        // Needs both endpoints. Before the first sightline refresh, only a null position counts as
        // affected.
        if (pos != null && lastCamPos != null && lastPlayerBlock != Long.MIN_VALUE) {
            int playerX = class_2338.method_10061(lastPlayerBlock);
            int playerZ = class_2338.method_10083(lastPlayerBlock);
            return ChunkTopologyPolicy.blockIntersectsSegmentBounds(pos.method_10263(), pos.method_10260(),
                    lastCamPos.field_1352, lastCamPos.field_1350, playerX, playerZ, SIGHTLINE_TOPOLOGY_PADDING);
        }
        return pos == null;
    }

    /** Chunk-level form of the sightline test; without a sightline every chunk counts as affected. */
    private boolean isocraftSightlineChunkAffected(int chunkX, int chunkZ) {
        // Unlike the block form, a missing sightline makes every chunk relevant.
        if (lastCamPos != null && lastPlayerBlock != Long.MIN_VALUE) {
            int playerX = class_2338.method_10061(lastPlayerBlock);
            int playerZ = class_2338.method_10083(lastPlayerBlock);
            return ChunkTopologyPolicy.chunkIntersectsSegmentBounds(chunkX, chunkZ, lastCamPos.field_1352,
                    lastCamPos.field_1350, playerX, playerZ, SIGHTLINE_TOPOLOGY_PADDING);
        }
        return true;
    }

    /** Current topology dirty epoch. */
    public long topologyDirtyEpoch() {
        return topologyDirtyEpoch.get();
    }

    /** Resets all per-world occlusion and camera handoff state. */
    private void isocraftResetWorldState() {
        // Clears the presentation requirement published to IsoOcclusion before any other state
        // goes.
        IsoOcclusion.setCameraPresentationRequirement(LongSets.EMPTY_SET);
        tracked.clear();
        runBuffer.clear();
        lingerMisses.clear();
        portalCurtainColumns.clear();
        portalCurtainCells.clear();
        // Min 0 and max -1 put the curtain range back in its disabled state.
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
        // The live core and dolly lease belong to the supported aperture and are cleared with it.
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
        lastBuildFp = 0L;
        lastBuildCam = null;
        lastBuildCutFeet = Double.NaN;
        lastBuildNavigationTopY = Integer.MIN_VALUE;
        idleSkipTicks = 0;
        lastPublishedCameraCorridor = LongSets.EMPTY_SET;
        isocraftClearHeldOrbit();
        // Resetting to EMPTY lets tick() see that nothing is left to reset on later disabled
        // ticks.
        snapshot = RevealSnapshot.EMPTY;
        // The controller's projection lease came from this producer's handoff, so it is released
        // too.
        CameraController stoppedController = IsoCamera.controller();
        if (stoppedController != null) stoppedController.resetMotionProjectionLease();
    }

    /**
     * Per-tick driver, in fixed order: scan and debounce the mask, refresh sightline targets,
     * update the cut plane, then run one carve path. The room camera transition and held orbit
     * paths return early after publishing. Otherwise the ordinary enclosed or open path runs, and
     * advanceAndPublish ends the tick.
     */
    public void tick() {
        class_310 mc = class_310.method_1551();
        CameraController controller = IsoCamera.controller();
        // Without a client, player, world or enabled controller nothing is produced. State is
        // reset once, and the checks keep later disabled ticks from resetting again.
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null || controller == null || !controller.isEnabled()) {
            if (lastWorld != null || !tracked.isEmpty() || snapshot != RevealSnapshot.EMPTY) isocraftResetWorldState();
            lastWorld = null;
            return;
        }
        // Changing worlds drops every cached cell, since packed positions from the old world mean
        // nothing in the new one.
        if (lastWorld != mc.field_1687) { isocraftResetWorldState(); lastWorld = mc.field_1687; }

        class_746 player = mc.field_1724;
        int navigationTopY = isocraftNavigationTopY(player);
        class_4184 cam = mc.field_1773.method_19418();
        // A missing camera skips the tick with no state changes; maskTick is not advanced.
        if (cam == null) return;

        long playerBlock = player.method_24515().method_10063();
        // Advances once per produced tick; rescan intervals are measured in these ticks.
        maskTick++;
        class_243 camPos = cam.method_71156();
        class_243 eye = player.method_33571();
        CameraController.MotionRequest cameraMotion = controller.motionRequest();
        CameraController.DollyAxis dollyAxis = controller.dollyAxis(player);
        // During a camera move both dolly ends collapse onto the live camera. Otherwise the far
        // and near dolly eyes are used.
        class_243 desiredFarCam = cameraMotion != null ? camPos : dollyAxis.farEye();
        class_243 desiredNearCam = cameraMotion != null ? camPos : dollyAxis.nearEye();
        boolean fullTopCut = IsoCompat.fullTopCut();
        // Held-orbit strategy depends on whether direct rotation is active and whether a full top
        // cut is in use.
        HeldOrbitCarvePolicy.Strategy requestedHeldOrbitStrategy = HeldOrbitCarvePolicy.strategy(
                controller.directRotationActive(), fullTopCut);
        // Leaving held orbit drops its frozen carve so it cannot leak into the next path.
        if (requestedHeldOrbitStrategy == HeldOrbitCarvePolicy.Strategy.INACTIVE && heldOrbitStrategy != HeldOrbitCarvePolicy.Strategy.INACTIVE) {
            isocraftClearHeldOrbit();
        }
        // When no move runs and a supported aperture exists, occlusion is measured from the
        // aperture's camera, so sightlines match the corridor being published.
        class_243 occlusionCam = cameraMotion == null && supportedApertureCam != null ? supportedApertureCam : desiredFarCam;
        class_243 occlusionNearCam = cameraMotion == null && supportedApertureNearCam != null ? supportedApertureNearCam : desiredNearCam;
        CameraProjectionLease.Basis liveProjection = isocraftCurrentProjectionBasis(mc, controller);
        float liveFov = controller.effectiveProjectionFov(liveProjection.vanillaFov());
        // Aperture profile for the live far camera, from the live field of view and aspect.
        CaveAperture.Profile liveApertureProfile = isocraftOpenApertureProfile(
                desiredFarCam, eye, liveFov, liveProjection.aspect(), controller);
        int playerTopY = mc.field_1687.method_8624(class_2902.class_2903.field_13203, player.method_31477(), player.method_31479());
        // Indoors when the heightmap top is more than a block above the eye; e.g. eye 64.6 and top
        // 66 counts.
        indoors = playerTopY > eye.field_1351 + 1.0;

        // Authoritative room mask, anchored at the player's current feet cell.
        // Self-stabilize: count consecutive ticks where the fresh scan disagrees with the live mask.
        boolean cameraAtTarget = (cameraMotion == null || controller.motionTargetReached(cameraMotion.revision()))
                && requestedHeldOrbitStrategy == HeldOrbitCarvePolicy.Strategy.INACTIVE;
        // Fresh values default to the live ones. A tick without a scan therefore compares the mask
        // with itself and clears any open flip vote.
        FloorSnapshot freshFloor = floorSnapshot;
        boolean freshLocalCave = localCaveMask;
        boolean freshFullScanAttempted = false;
        RevealConfig revealConfig = IsoConfigs.get().reveal();
        boolean revealEnabled = revealConfig.enabled();
        boolean floorAware = revealEnabled && revealConfig.floorAwarenessOn();
        // A toggled floor-awareness setting forces a rescan through shouldScan.
        boolean floorAwarenessChanged = floorAware != observedFloorAwareness;
        // Story support is stable when not climbing or in water and either grounded or hovering
        // in creative flight with almost no vertical velocity.
        boolean stableStorySupport = !player.method_6101()
                && !player.method_5799()
                && (player.method_24828() || player.method_31549().field_7479
                && Math.abs(player.method_18798().field_1351) <= 0.01);
        // True only on the first tick of stable support; the story latch may use it to retry a
        // band choice.
        boolean storySupportBecameStable = stableStorySupport && !observedStableStorySupport;
        VisMask fresh;
        // With reveal off, the mask and all scan bookkeeping are cleared. Storing the current mask
        // epoch means edits counted while off do not force a scan once reveal is back on.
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
            // Watch dirt is ORed in, so a change seen on a tick without a scan stays pending until
            // a scan consumes it.
            maskWatchDirtyPending |= isocraftMaskWatchDirty(mc.field_1687, mc, player);
            // Epoch read before scanning and stored after, so a change made during the scan
            // differs next tick and causes another scan.
            long dirtyEpochAtScanStart = maskTopologyDirtyEpoch.get();
            long ticksSinceScan = lastMaskScanTick == Long.MIN_VALUE
                    ? Long.MAX_VALUE : maskTick - lastMaskScanTick;
            int playerFeetY = class_3532.method_15357(player.method_23318());
            boolean playerCellChanged = playerBlock != lastMaskScanPlayerBlock;
            // Offsets of the feet from the last scan centre; all zero before the first scan.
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
            // Besides re-centering, a new feet cell needs a scan when the policy judges it against
            // the live mask's enclosure, the interior at feet and head height, and indoors.
            boolean playerCellRequiresScan = localRecenter || RoomMaskScanPolicy.playerCellRequiresScan(
                    playerCellChanged, mask.enclosed(),
                    mask.interiorTest(player.method_31477(), playerFeetY, player.method_31479()),
                    mask.interiorTest(player.method_31477(), playerFeetY + 1, player.method_31479()),
                    indoors);
            // Moving far from the last full-scan anchor while on a local cave mask retries a full
            // scan; the fixed anchor keeps adjacent-cell oscillation from triggering repeated full scans.
            boolean hasFullAnchor = lastFullMaskScanPlayerBlock != Long.MIN_VALUE;
            // Offsets from the full-scan anchor. The thresholds 12 horizontal and 8 vertical are
            // passed to the retry policy.
            int fullDeltaX = hasFullAnchor ? player.method_31477() - class_2338.method_10061(lastFullMaskScanPlayerBlock) : 0;
            int fullDeltaY = hasFullAnchor ? playerFeetY - class_2338.method_10071(lastFullMaskScanPlayerBlock) : 0;
            int fullDeltaZ = hasFullAnchor ? player.method_31479() - class_2338.method_10083(lastFullMaskScanPlayerBlock) : 0;
            boolean retryFull = RoomMaskScanPolicy.localMaskRequiresFullRetry(planningLocalCave,
                    hasFullAnchor, fullDeltaX, fullDeltaY, fullDeltaZ, 12, 8);
            // shouldScan weighs every trigger: first scan, cell change, epoch change, watch dirt,
            // an open flip vote, story-latch state, and the 200-tick static interval.
            boolean shouldScan = RoomMaskScanPolicy.shouldScan(lastMaskScanTick != Long.MIN_VALUE,
                    playerCellRequiresScan, dirtyEpochAtScanStart != observedMaskTopologyDirtyEpoch,
                    maskWatchDirtyPending, flipVotes > 0,
                    floorAwarenessChanged || storyBandLatch.pending()
                            || (storyBandLatch.reacquiring() && (playerCellChanged || storySupportBecameStable)),
                    ticksSinceScan, planningLocalCave ? LOCAL_MASK_STATIC_RESCAN_TICKS : MASK_STATIC_RESCAN_TICKS);
            if (!shouldScan) {
                fresh = mask;
            } else {
                // A local cave scan is chosen unless a full retry is due or a full scan is still
                // being voted on.
                boolean useLocalCaveScan = RoomMaskScanPolicy.useLocalCaveScan(planningLocalCave,
                        retryFull, pendingFullScanVote);
                ComputedMask computed = computeMask(mc.field_1687, player.method_31477(),
                        playerFeetY, player.method_31479(), useLocalCaveScan,
                        floorAware, stableStorySupport);
                // An enclosed local result that the policy says lies too close to open sky is
                // replaced by open field, keeping the scan's other flags.
                if (computed.mask().enclosed() && computed.localCave()
                        && !LocalCavePolicy.boundedResultRemainsEnclosed(computed.nearestOpenSkySteps())) {
                    computed = new ComputedMask(VisMask.NONE, false, computed.fullScanAttempted(),
                            true, computed.nearestOpenSkySteps(), FloorSnapshot.NONE);
                }
                // A full scan that found open field while on a local cave can still keep the cave.
                // If the player is covered and buried enough, a local scan runs again, and its
                // result is used only when it is enclosed and far enough from sky.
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
                // The scan result becomes the fresh candidate; it replaces the live mask only
                // after the enclosure vote below.
                fresh = computed.mask();
                freshFloor = computed.floor();
                freshLocalCave = computed.localCave();
                freshFullScanAttempted = computed.fullScanAttempted();
                observedFloorAwareness = floorAware;
                // The full-scan anchor moves on every full attempt, or is set once when a local
                // cave mask first appears.
                if (computed.fullScanAttempted() || (freshLocalCave && lastFullMaskScanPlayerBlock == Long.MIN_VALUE)) {
                    lastFullMaskScanPlayerBlock = playerBlock;
                }
                lastMaskScanTick = maskTick;
                lastMaskScanPlayerBlock = playerBlock;
                // Marks the epoch read before the scan as handled.
                observedMaskTopologyDirtyEpoch = dirtyEpochAtScanStart;
                maskWatchDirtyPending = false;
                // The watch baseline is retaken at the scan, so only later edits count as dirt.
                isocraftResetMaskWatchBaseline(mc.field_1687, mc, player);
            }
        }
        // Same enclosure: the fresh mask is adopted at once. A different enclosure must be seen on
        // two consecutive ticks; on the first, only the vote and the pending full-scan flag are
        // recorded.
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
            pendingFullScanVote = freshFullScanAttempted;
        }
        observedStableStorySupport = stableStorySupport;
        // Local cave state follows the adopted mask once no vote is open. While a vote is open,
        // the fresh result is kept as pending instead.
        if (flipVotes == 0) {
            localCaveMask = mask.enclosed() && freshLocalCave;
            pendingLocalCaveVote = false;
            // Leaving local cave mode drops the full-scan anchor, so a later cave starts fresh.
            if (!localCaveMask) lastFullMaskScanPlayerBlock = Long.MIN_VALUE;
        } else {
            pendingLocalCaveVote = fresh.enclosed() && freshLocalCave;
        }
        // The cave-window bootstrap is only needed on the mesh-window path, which depends on the
        // reveal backend and on local cave mode.
        caveWindowBootstrap.setRequired(LocalCaveCutawayPolicy.usesMeshWindow(
                IsoCompat.revealBackend().usesSodiumMeshPipeline(), localCaveMask));
        if (!caveWindowBootstrap.pending()) caveWindowBootstrapRequirement = LongSets.EMPTY_SET;

        // Recompute sightline targets only after player/camera motion, a sightline topology change
        // or a mask change.
        long sightlineTopologyEpoch = sightlineTopologyDirtyEpoch.get();
        // The fingerprint includes the local-cave salt, so switching between local and full masks
        // of equal topology still refreshes sightlines.
        long sightlineMaskFingerprint = isocraftMaskFingerprint();
        boolean sightlineUninitialized = lastPlayerBlock == Long.MIN_VALUE || lastCamPos == null;
        // Squared camera move since the last refresh; zero before the first one.
        double sightlineCameraDeltaSquared = lastCamPos == null ? 0.0 : occlusionCam.method_1025(lastCamPos);
        if (SightlineRefreshPolicy.shouldRefresh(cameraAtTarget, sightlineUninitialized,
                playerBlock != lastPlayerBlock, sightlineCameraDeltaSquared,
                sightlineTopologyEpoch, observedSightlineTopologyDirtyEpoch,
                sightlineMaskFingerprint, observedSightlineMaskFingerprint)) {
            // Targets are measured from occlusionCam, which may be the supported aperture camera
            // rather than the live one.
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
            // The cut plane follows while grounded, climbing or in water, and when the feet drift
            // more than 4 blocks from it. Jumps and short falls leave it fixed, so the carve does
            // not jump with them.
            cutFeetY = player.method_23318();
            cutEyeY = eye.field_1351;
        }
        // With reveal off, camera moves are not gated. Pending preparation is authorized in one
        // stage at fraction 1, and a move at its target is finished.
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

        // Room-like if either the live or the fresh mask is enclosed, so a flip still being voted
        // on is treated as a room.
        boolean roomCandidate = mask.enclosed() || fresh.enclosed();
        // While this returns true, the transition path has set hidden, or kept the previous one,
        // for this tick.
        if (revealEnabled && isocraftRoomCameraTransition(mc.field_1687, mc, player, controller,
                cameraMotion, camPos, eye, roomCandidate, fullTopCut,
                requestedHeldOrbitStrategy != HeldOrbitCarvePolicy.Strategy.INACTIVE)) {
            advanceAndPublish(player);
            return;
        }
        // Held orbit replaces the carve with the frozen set (plus lens safety) and publishes.
        if (revealEnabled && requestedHeldOrbitStrategy != HeldOrbitCarvePolicy.Strategy.INACTIVE) {
            hidden = isocraftHeldOrbitOutput(mc.field_1687, mc, player, camPos, dollyAxis.farEye(),
                    eye, requestedHeldOrbitStrategy);
            advanceAndPublish(player);
            return;
        }
        // The safety corridor is built before the carve branches, and every branch below unions it
        // in.
        LongSet cameraCorridor = revealEnabled ? isocraftSafetyCorridor(mc.field_1687, mc, player, camPos, desiredFarCam,
                desiredNearCam, eye, cameraAtTarget, liveApertureProfile)
                : LongSets.EMPTY_SET;
        if (!revealEnabled) {
            // With reveal off no latch or supported band may survive, so re-enabling starts clean.
            isocraftClearCorridorLatch();
            isocraftClearSupportedAperture();
        }
        // True when a cell of last tick's corridor is missing now. That blocks idle skipping, so
        // retired corridor cells leave the carve.
        boolean cameraCorridorRetired = !isocraftContainsAll(cameraCorridor, lastPublishedCameraCorridor);
        if (!revealEnabled) {
            hidden = LongSets.EMPTY_SET;
            lingerMisses.clear();
        } else if (mask.enclosed()) {
            // While the camera is moving, reuse the last settled carve and add the current camera
            // corridor (and the lens pocket under a full top cut).
            if (!cameraAtTarget && !hidden.isEmpty()) {
                if (!hidden.isEmpty()) {
                    // Copy of the last settled carve; the live corridor and, under a full top cut,
                    // the lens pocket are added to it.
                    LongOpenHashSet aug = new LongOpenHashSet(hidden);
                    if (fullTopCut) {
                        isocraftLensPocket(mc.field_1687, camPos, aug);
                    }
                    aug.addAll(cameraCorridor);
                    // Replaced only when the union grew, so an unchanged carve keeps its
                    // reference.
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
                // Idle ticks reuse the last carve plus the live corridor. On the 40th consecutive
                // idle tick the counter reaches 40, and the branch below rebuilds.
                if (idle && ++idleSkipTicks < 40) {
                    hidden = isocraftUnion(hidden, cameraCorridor);
                } else {
                    // After an idle stretch, sweepAge is set so high that the next shadow-cache
                    // reuse in buildHidden refreshes at once: the increment gives 2^30, past the
                    // limit of 8.
                    if (idle) sweepAge = 1073741823;
                    idleSkipTicks = 0;
                    // Inputs recorded now are the ones the next idle test compares against.
                    lastBuildFp = fp; lastBuildCam = occlusionCam; lastBuildCutFeet = cutFeetY;
                    lastBuildNavigationTopY = navigationTopY;
                    // Built from occlusionCam with the held cut heights; camAtRest tightens the
                    // shadow-cache reuse limit.
                    LongSet carve = buildHidden(mc.field_1687, mc, eye, occlusionCam, cutFeetY, cutEyeY,
                            cameraAtTarget);
                    carve = isocraftUnion(carve, cameraCorridor);
                    // Exact sightline cells join only where DollhouseWallTopology chooses them for
                    // this top-cut and cave mode.
                    if (DollhouseWallTopology.usesExactSightlineCarve(fullTopCut, localCaveMask)) {
                        LongOpenHashSet union = new LongOpenHashSet(carve);
                        union.addAll(buildSightlineCarve(mc.field_1687, mc));
                        carve = union;
                    }
                    // Let recently carved cells linger briefly instead of popping back.
                    hidden = isocraftLinger(mc.field_1687, carve);
                }
            }
        } else {
            // Open field: the carve is the tracked sightline blocks through whichever veil path
            // the shader state supports, or else just the corridor.
            if (ghostVeil) {
                // With the ghost veil active, carve the ghost window directly.
                hidden = isocraftUnion(buildGhostCarve(mc.field_1687, mc), cameraCorridor);
            } else if (meshOnlyTree) {
                // Mesh-only tree aperture: only tracked blocks that are still tree material are
                // carved.
                hidden = isocraftUnion(buildMeshOnlyTreeCarve(mc.field_1687, mc), cameraCorridor);
            } else {
                hidden = cameraCorridor;
                lingerMisses.clear();   // nothing lingers
            }
        }
        // Kept so next tick can detect corridor cells that have been retired.
        lastPublishedCameraCorridor = cameraCorridor;
        // The block being broken is removed from the final carve, so it stays visible while it is
        // mined.
        class_2338 breaking = isocraftBreakingBlock(mc);
        if (breaking != null) {
            hidden = isocraftWithout(hidden, breaking.method_10063());
        }
        advanceAndPublish(player);
    }

    /**
     * Gates camera moves on carve presentation. Returns true when it has decided hidden for this
     * tick, false when the ordinary path should run. It prepares a handoff, grants each motion
     * stage only after IsoOcclusion reports that stage's cells presented, and at the target builds
     * the final carve and converges to it.
     */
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
        // No move request: an unreleased handoff is abandoned, a released one keeps converging,
        // and otherwise every move cache is cleared before the ordinary path runs.
        if (request == null) {
            if (roomCameraHandoff.active() && !roomCameraHandoff.cameraReleased()) {
                roomCameraHandoff.abandonCamera();
            }
            if (roomCameraHandoff.active() && roomCameraHandoff.cameraReleased()) {
                // A released camera still has a retained carve; keep it expanded
                // against the current position until it has converged.
                if (!heldOrbit) {
                    // A released camera can still move (orbit, dolly), so safety is extended from
                    // its current pose unless held orbit owns it.
                    isocraftExtendTranslatedCameraSafety(world, mc, player, cam, eye);
                }
                isocraftExcludePlayerNavigationFromRoomCameraHandoff(player);
                isocraftExcludeBreakingFromRoomCameraHandoff(mc);
                // While converging, presentation is judged on the target cells. In the other phase
                // it is judged on the retirement sections.
                boolean presented = roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.CONVERGING
                        ? IsoOcclusion.hiddenPresented(roomCameraHandoff.target())
                        : IsoOcclusion.hiddenGenerationSectionsPresented(roomCameraHandoff.target(),
                        roomCameraHandoff.retirementSections());
                hidden = roomCameraHandoff.converge(presented);
                // Once converged, all move state is cleared and the controller's projection lease
                // is released.
                if (!roomCameraHandoff.active()) {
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
                }
                return true;
            }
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

        // Open-field mask with a room candidate (an enclosure flip still being voted on):
        // returning true holds the previous hidden, and the request is not prepared until the mask
        // settles.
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
            // Carves built against stale inputs cannot be reused. reprepareMotion returns the
            // request to continue with, or null, in which case the ordinary path runs.
            preparedFinalCameraCarve.clear();
            CameraController.MotionRequest replacement = controller.reprepareMotion(request.revision());
            if (replacement == null) return false;
            request = replacement;
        }
        // With no handoff, a request already past preparation is reprepared, so its stages can be
        // gated from the start.
        if (!roomCameraHandoff.active()
                && !controller.motionAwaitingPreparation(request.revision())) {
            preparedFinalCameraCarve.clear();
            request = controller.reprepareMotion(request.revision());
            if (request == null) return false;
        }
        // If the live projection (field of view, aspect) is no longer covered by the basis the
        // carves used, the basis is widened to include it.
        CameraProjectionLease.Basis desiredProjection = isocraftCurrentProjectionBasis(mc, controller);
        if (cameraProjectionRevision == request.revision() && cameraProjectionBasis != null
                && !isocraftProjectionCovers(controller, request, cameraProjectionBasis, desiredProjection)) {
            CameraProjectionLease.Basis expanded = CameraProjectionLease.union(cameraProjectionBasis,
                    desiredProjection);
            // Only before the first stage is granted can the preparation envelope be extended in
            // place with a requirement rebuilt for the wider basis. Later, the move is reprepared.
            boolean awaitingFirstProof = controller.motionAwaitingPreparation(request.revision())
                    && roomCameraHandoff.active()
                    && roomCameraHandoff.revision() == request.revision()
                    && roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.PREPARING
                    && roomCameraHandoff.grantedStage() == 0
                    && cameraMotionPlanRevision == request.revision()
                    && cameraMotionPlan.size() >= 2;
            CameraProjectionLease.ExpansionAction action = CameraProjectionLease.expansionAction(true,
                    awaitingFirstProof);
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
        // A new revision or a missing basis starts from the union of the previous basis, the
        // controller's authorized one and the live one.
        if (cameraProjectionRevision != request.revision() || cameraProjectionBasis == null) {
            preparedFinalCameraCarve.clear();
            cameraProjectionRevision = request.revision();
            cameraProjectionBasis = CameraProjectionLease.union(CameraProjectionLease.union(cameraProjectionBasis,
                    controller.authorizedProjectionBasis()), desiredProjection);
            isocraftClearStageEndpointCarve();
        }

        // Preparation phase: nothing moves until stage 1 is presented.
        if (controller.motionAwaitingPreparation(request.revision())) {
            if (!roomCameraHandoff.active() || roomCameraHandoff.revision() != request.revision()
                    || roomCameraHandoff.phase()
                    != CameraTransitionHandoff.Phase.PREPARING) {
                // A plan needs a start and at least one stage sample; anything shorter falls back
                // to the ordinary path.
                cameraMotionPlan = CameraTurnPresentation.plan(request,
                        controller.presentationMotionSamples(request, CAMERA_TRANSITION_MAX_LINEAR_STEP));
                cameraMotionPlanRevision = request.revision();
                if (cameraMotionPlan.size() < 2) return false;
                // Cut heights, enclosure, cave mode and navigation top are frozen here. A later
                // change to the last three forces a re-prepare.
                cameraHandoffCutFeet = cutFeetY;
                cameraHandoffCutEye = cutEyeY;
                cameraHandoffEnclosed = mask.enclosed();
                cameraHandoffLocalCave = localCaveMask;
                cameraHandoffNavigationTopY = isocraftNavigationTopY(player);
                long observedTopologyEpoch = cameraHandoffTopologyDirtyEpoch.get();
                class_243 proofEye = request.focusEye();
                // The final endpoint carve is built now, so convergence can take it instead of
                // rebuilding.
                isocraftPrepareFinalCameraCarve(world, mc, player, cameraMotionPlan,
                        proofEye, mask.enclosed(), fullTopCut,
                        cameraProjectionBasis, controller, request);
                // Current hidden cells that still obstruct the camera stay carved during the move.
                LongSet retained = isocraftFilterRetainedCameraCarve(world, mc, player, hidden);
                LongSet firstRequirement = isocraftBuildRoomCameraStageRequirement(world, mc,
                        player, controller, request, cameraMotionPlan.get(0),
                        cameraMotionPlan.get(1), proofEye, mask.enclosed(), fullTopCut,
                        cameraProjectionBasis);
                // Stage count is plan size minus one, and the first requirement covers the segment
                // from sample 0 to sample 1.
                roomCameraHandoff.begin(request.revision(), retained,
                        cameraMotionPlan.size() - 1, firstRequirement);
                // The topology epoch was read before the carves were built. A topology change
                // made during the build therefore differs from it on the next tick and forces a
                // re-prepare.
                cameraHandoffObservedTopologyEpoch = observedTopologyEpoch;
                cameraHandoffSafetyEye = proofEye;
                cameraHandoffSafetyCam = cam;
            }
            // Each tick the safety grows from the live camera, then the player's space and the
            // breaking block are excluded from the handoff.
            isocraftExtendTranslatedCameraSafety(world, mc, player, cam, eye);
            isocraftExcludePlayerNavigationFromRoomCameraHandoff(player);
            isocraftExcludeBreakingFromRoomCameraHandoff(mc);
            hidden = roomCameraHandoff.output();
            int pendingStage = roomCameraHandoff.pendingStage();
            // Once the pending stage's cells are presented, the controller may move to that
            // sample's fraction, and the next stage is queued.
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

        // Moving phase: the handoff belongs to this request and the plan is current.
        if (roomCameraHandoff.active() && roomCameraHandoff.revision() == request.revision()
                && cameraMotionPlanRevision == request.revision()
                && cameraMotionPlan.size() >= 2) {
            isocraftExtendTranslatedCameraSafety(world, mc, player, cam, eye);
            isocraftExcludePlayerNavigationFromRoomCameraHandoff(player);
            isocraftExcludeBreakingFromRoomCameraHandoff(mc);
            // On a re-prepare request: at the target, the camera is released at the retained
            // envelope; otherwise the move is prepared again.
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
            // A granted stage authorizes motion to that sample's fraction and queues the next
            // stage.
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

            // Final stage granted and camera arrived. A pending turn burst waits, a queued
            // successor turn takes over, and otherwise the final carve is built and convergence
            // begins.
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
                // Final profile uses the basis field of view at the last sample's transition.
                CaveAperture.Profile finalApertureProfile =
                        isocraftOpenApertureProfile(finalFarCam, request.focusEye(),
                                CameraProjectionLease.effectiveFov(cameraProjectionBasis,
                                        finalSample.transition()),
                                cameraProjectionBasis.aspect(), controller);
                // Epoch read before taking the prepared entry; a change while taking discards it.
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
                if (preparedFinal != null) {
                    finalRange = preparedFinal.aperture();
                    finalApertureProfile = preparedFinal.apertureProfile();
                    // A prepared open-field entry still needs the final sightline targets adopted.
                    if (!cameraHandoffEnclosed) {
                        isocraftAdoptFinalOpenCameraTargets(world, player, finalFarCam, false);
                    }
                    finalCarve = preparedFinal.target();
                } else {
                    // Fallback build: the dolly-range corridor, then the room or open final carve,
                    // joined together.
                    finalRange = isocraftBuildDollyRangeCorridor(world, mc, player,
                            finalNearCam, finalFarCam, request.focusEye(), finalApertureProfile,
                            finalCaveWindow);
                    finalCarve = cameraHandoffEnclosed
                            ? isocraftBuildFinalRoomCameraCarve(world, mc, player, finalFarCam,
                            request.focusEye(), fullTopCut)
                            : isocraftBuildAdoptedFinalOpenCameraCarve(world, mc, player,
                            finalFarCam, request.focusEye(), fullTopCut,
                            finalApertureProfile);
                    finalCarve = isocraftUnion(finalCarve, finalRange);
                }
                // Blocks being broken and the player's navigation space stay out of the final carve.
                finalCarve = isocraftWithoutBreaking(mc, finalCarve);
                finalCarve = isocraftWithoutPlayerNavigation(player, finalCarve);
                // The final range becomes the installed supported aperture, so the ordinary path
                // continues from it after the handoff.
                isocraftAdoptSupportedAperture(player, finalNearCam, finalFarCam,
                        request.focusEye(), finalApertureProfile, finalRange,
                        cameraHandoffEnclosed, finalCaveWindow);
                roomCameraHandoff.beginConvergence(request.revision(), finalCarve);
            }
            // Before convergence, the handoff output is published as is.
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
            // Convergence step, with the same presentation test as in the released-camera case
            // above.
            boolean presented = roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.CONVERGING
                    ? IsoOcclusion.hiddenPresented(roomCameraHandoff.target())
                    : IsoOcclusion.hiddenGenerationSectionsPresented(roomCameraHandoff.target(),
                    roomCameraHandoff.retirementSections());
            hidden = roomCameraHandoff.converge(presented);
            // While healing, the camera is finished as soon as the handoff allows, once the target
            // has been presented.
            if (roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.HEALING
                    && !roomCameraHandoff.cameraReleased()
                    && roomCameraHandoff.releaseCameraAfterTargetPresentation(request.revision())) {
                // The target carve has been presented; let the camera finish its motion.
                controller.finishMotion(request.revision());
            }
            // Converged: the settled state is recorded as the last build, so the next ordinary
            // tick can idle-skip instead of rebuilding.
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

        // Fallthrough when the request does not match the active handoff. It is reprepared and a
        // fresh handoff starts, using the same steps as the preparation branch.
        preparedFinalCameraCarve.clear();
        CameraController.MotionRequest replacement = controller.reprepareMotion(request.revision());
        if (replacement == null) return false;
        cameraProjectionRevision = replacement.revision();
        cameraProjectionBasis = CameraProjectionLease.union(CameraProjectionLease.union(cameraProjectionBasis,
                controller.authorizedProjectionBasis()),
                isocraftCurrentProjectionBasis(mc, controller));
        isocraftClearStageEndpointCarve();
        cameraMotionPlan = CameraTurnPresentation.plan(replacement,
                controller.presentationMotionSamples(replacement, CAMERA_TRANSITION_MAX_LINEAR_STEP));
        cameraMotionPlanRevision = replacement.revision();
        if (cameraMotionPlan.size() < 2) return false;
        cameraHandoffCutFeet = cutFeetY;
        cameraHandoffCutEye = cutEyeY;
        cameraHandoffEnclosed = mask.enclosed();
        cameraHandoffLocalCave = localCaveMask;
        cameraHandoffNavigationTopY = isocraftNavigationTopY(player);
        long observedTopologyEpoch = cameraHandoffTopologyDirtyEpoch.get();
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
        cameraHandoffObservedTopologyEpoch = observedTopologyEpoch;
        cameraHandoffSafetyEye = proofEye;
        cameraHandoffSafetyCam = cam;
        // A new handoff excludes the player's space and breaking block before its first output.
        isocraftExcludePlayerNavigationFromRoomCameraHandoff(player);
        isocraftExcludeBreakingFromRoomCameraHandoff(mc);
        hidden = roomCameraHandoff.output();
        return true;
    }

    /**
     * Projection basis from the configured field of view and the window aspect.
     */
    private CameraProjectionLease.Basis isocraftCurrentProjectionBasis(class_310 mc, CameraController controller) {
        float fallbackFov = mc.field_1690.method_41808().method_41753().floatValue();
        // Falls back to 16:9 when the window size is unknown or zero; e.g. 1920 × 1080 gives about
        // 1.78.
        double aspect = 16.0 / 9.0;
        if (mc.method_22683() != null && mc.method_22683().method_4489() > 0
                && mc.method_22683().method_4506() > 0) {
            aspect = mc.method_22683().method_4489() / (double) mc.method_22683().method_4506();
        }
        return controller.projectionBasis(fallbackFov, aspect);
    }

    /**
     * Key over every input of the final carve. A prepared carve is reused only if revision, epoch,
     * mask fingerprint, mode, projection, eye, dolly ends, support cell, cut heights, navigation
     * top and cave mode all match.
     */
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
        // A camera on the eye (1e-6 or closer) gets the default profile instead of a zero-distance
        // projection.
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

    /**
     * Checks that the prepared projection covers the desired one at the live transition and at
     * quarter samples across the remaining motion stages.
     */
    private boolean isocraftProjectionCovers(CameraController cameraController,
            CameraController.MotionRequest motionRequest,
            CameraProjectionLease.Basis preparedProjection,
            CameraProjectionLease.Basis desiredProjection) {
        // Checks the live transition first. Then it checks quarter samples across the whole move
        // when there is no plan, or across each plan segment after the granted stage.
        if (!CameraProjectionLease.coversAt(preparedProjection, desiredProjection,
                cameraController.transition())) {
            return false;
        }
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
        // Segments before the granted stage are not rechecked, but the granted sample itself is.
        int grantedIndex = roomCameraHandoff.active()
                && roomCameraHandoff.revision() == motionRequest.revision()
                ? roomCameraHandoff.grantedStage()
                : 0;
        if (grantedIndex > 0 && grantedIndex < cameraMotionPlan.size()
                && !CameraProjectionLease.coversAt(preparedProjection, desiredProjection,
                cameraMotionPlan.get(grantedIndex).transition())) {
            return false;
        }
        // Each remaining segment is tested at 0, 0.25, 0.5, 0.75 and 1 of its span; e.g. span
        // 0.4..0.8 samples 0.4, 0.5, 0.6, 0.7 and 0.8.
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
        // One stage is queued at a time, only while moving, and only for the current plan.
        if (roomCameraHandoff.phase() != CameraTransitionHandoff.Phase.MOVING
                || roomCameraHandoff.pendingStage() != 0
                || cameraMotionPlanRevision != motionRequest.revision()) {
            return;
        }
        // Stage k covers the plan segment from sample k - 1 to sample k.
        int stageIndex = roomCameraHandoff.grantedStage() + 1;
        if (stageIndex > roomCameraHandoff.finalStage() || stageIndex >= cameraMotionPlan.size()) {
            return;
        }
        CameraController.MotionSample before = cameraMotionPlan.get(stageIndex - 1);
        CameraController.MotionSample after = cameraMotionPlan.get(stageIndex);
        LongSet requirement = isocraftBuildRoomCameraStageRequirement(
                world, client, player, cameraController, motionRequest, before, after,
                motionRequest.focusEye(), cameraHandoffEnclosed, playerScopeFullTopCut,
                cameraProjectionBasis);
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
        // Cleared first, so a skipped or discarded preparation never leaves an older carve to be
        // taken.
        preparedFinalCameraCarve.clear();
        if (!PreparedFinalCameraCarve.exactReuseSupported(
                playerScopeFullTopCut, localCaveMask)) {
            return;
        }
        // Epoch read before building and compared after; a change during the build drops the
        // result.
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
        // Room or open-field carve, chosen by whether the mask was enclosed at preparation.
        LongSet carve = hasEnclosureFocus
                ? isocraftBuildPreparedFinalRoomCameraCarve(
                world, client, player, finalEye, enclosureFocus)
                : isocraftBuildPreparedFinalOpenCameraCarve(
                world, client, player, finalEye, enclosureFocus, apertureProfile);
        LongSet preparedCarve = isocraftUnion(carve, rangeCorridor);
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
        // Each path starts from the camera corridor at the stage's end sample.
        LongSet ordinaryCorridor = isocraftBuildStageCameraCorridor(
                world, client, player, current, enclosureFocus, projectionBasis,
                hasEnclosureFocus);
        StageViewFrustum.Pose previousFrustum = isocraftStageViewPose(
                previous, projectionBasis, enclosureFocus);
        StageViewFrustum.Pose currentFrustum = isocraftStageViewPose(
                current, projectionBasis, enclosureFocus);
        // Batched detached turns: only the corridor and the endpoint room carve, selected within
        // the end frustum.
        if (CameraTurnPresentation.isBatchedDetachedTurn(motionRequest)) {
            LongSet currentRoomCarve = LongSets.EMPTY_SET;
            if (hasEnclosureFocus) {
                PreparedFinalCameraCarve.Entry preparedFinal = null;
                // At the last sample (fraction 0.999999999 or more) the prepared final carve is
                // reused if its key still matches.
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
                    if (preparedFinal != null
                            && topologyRevision != finalCarveTopologyDirtyEpoch.get()) {
                        preparedFinal = null;
                    }
                }
                currentRoomCarve = preparedFinal != null
                        ? isocraftWithoutBreaking(client, preparedFinal.endpointCarve())
                        : isocraftBuildStageRoomCameraCarve(
                        world, client, player, current, currentFrustum, enclosureFocus,
                        playerScopeFullTopCut);
                // The endpoint carve is remembered so the next stage can reuse it as its start.
                isocraftRememberStageEndpointCarve(motionRequest, current, currentFrustum,
                        enclosureFocus, player, playerScopeFullTopCut, currentRoomCarve);
            }
            return StageViewFrustum.selectWithRequired(
                    ordinaryCorridor, currentRoomCarve, currentFrustum, currentFrustum);
        }
        // Compact zooms sample only the midpoint. A room carve is added for the midpoint unless
        // the zoom is pure, and for the endpoint always.
        if (CameraController.compactDetachedZoom(motionRequest)) {
            CameraController.MotionSample middle = cameraController.motionSampleAt(motionRequest, 0.5);
            LongSet candidates = isocraftUnion(ordinaryCorridor,
                    isocraftBuildStageCameraCorridor(world, client, player, middle, enclosureFocus,
                            projectionBasis, hasEnclosureFocus));
            if (hasEnclosureFocus) {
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
            // Two frustum selections, start to middle and middle to end, cover the view swept by
            // the zoom.
            return isocraftUnion(StageViewFrustum.select(candidates, previousFrustum, middleFrustum),
                    StageViewFrustum.select(candidates, middleFrustum, currentFrustum));
        }
        // Ordinary stages sample at a quarter, half and three quarters of the span; e.g. 0.4..0.8
        // samples 0.5, 0.6 and 0.7.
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
        // Shader-backed reuse: only the end sample's room carve is built, or taken from the
        // prepared final, instead of five.
        if (hasEnclosureFocus
                && CameraTurnPresentation.canReuseShaderBackedStageEndpointShells(
                motionRequest, previous, current,
                IsoCompat.revealBackend().usesSodiumMeshPipeline(), playerScopeFullTopCut)) {
            PreparedFinalCameraCarve.Entry preparedFinal = null;
            if (current.fraction() >= 0.999999999
                    && CameraTurnPresentation.canReusePreparedEndpointShell(motionRequest)) {
                long topologyRevision = finalCarveTopologyDirtyEpoch.get();
                CameraController.DollyAxis endpoint = cameraController.dollyAxis(motionRequest);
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
            // Otherwise enclosed stages add room carves at the start (cached from the previous
            // stage when possible), at the three midpoints and at the end.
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
            LongSet currentRoomCarve = isocraftBuildStageRoomCameraCarve(
                    world, client, player, current, currentFrustum, enclosureFocus,
                    playerScopeFullTopCut);
            candidates = isocraftUnion(candidates, currentRoomCarve);
            isocraftRememberStageEndpointCarve(motionRequest, current, currentFrustum,
                    enclosureFocus, player, playerScopeFullTopCut, currentRoomCarve);
        } else if (CameraTurnPresentation.isBatchedDetachedTurn(motionRequest)) {
            // Open-field batched turns add plain corridors at the three midpoints.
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
        // Candidates are kept only where they fall in the view swept between consecutive frusta,
        // over four sub-spans.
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
        // Corridor from the sample eye, with no fall lookahead and no cave window.
        return buildCameraCorridor(world, client, player,
                sample.eye(), focusEye, 0, false);
    }

    private LongSet isocraftBuildStageCameraCorridor(class_1937 world, class_310 client,
            class_746 player, CameraController.MotionSample sample,
            class_243 focusEye, CameraProjectionLease.Basis projectionBasis,
            boolean hasEnclosureFocus) {
        // Stage corridors widen into the cave window only for enclosed moves in the mesh-window
        // cave mode recorded at preparation.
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
        // Same profile rule as live carving, but at the sample's pose and projection.
        return isocraftCaveApertureProfile(sample.eye(), focusEye,
                CameraProjectionLease.effectiveFov(
                        projectionBasis, sample.transition()),
                projectionBasis.aspect());
    }

    private StageViewFrustum.Pose isocraftStageViewPose(CameraController.MotionSample sample,
            CameraProjectionLease.Basis projectionBasis, class_243 focusEye) {
        // Frustum pose at the sample, with the room depth as its far distance.
        float fov = CameraProjectionLease.effectiveFov(
                projectionBasis, sample.transition());
        return new StageViewFrustum.Pose(sample.eye().field_1352, sample.eye().field_1351, sample.eye().field_1350,
                sample.cameraYaw(), sample.cameraPitch(), fov, projectionBasis.aspect(),
                isocraftStageRoomDepth(sample.eye(), focusEye));
    }

    /**
     * Depth to the farthest corner of the enclosed air bounds plus a margin; outside an
     * enclosure, the distance to the focus plus a margin.
     */
    private double isocraftStageRoomDepth(class_243 cameraEye, class_243 focusEye) {
        // Outside an enclosure the depth is the camera-to-focus distance plus 2, at least 1.
        if (!mask.enclosed()) {
            return Math.max(1.0D, cameraEye.method_1022(focusEye) + 2.0D);
        }
        double farDistanceSquared = 0.0D;
        double minX = mask.airMinX();
        double minY = mask.airMinY();
        double minZ = mask.airMinZ();
        // Max bounds get +1 so the far faces of the last air cells count; e.g. air x 10..14 tests
        // corners at 10 and 15.
        double maxX = mask.airMaxX() + 1.0D;
        double maxY = mask.airMaxY() + 1.0D;
        double maxZ = mask.airMaxZ() + 1.0D;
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
        return Math.max(1.0D, Math.sqrt(farDistanceSquared) + 2.0D);
    }

    /**
     * Keeps only camera safety obstacles that do not preserve player navigation or a low walkable
     * surface, minus the block being broken.
     */
    private LongSet isocraftFilterRetainedCameraCarve(
            class_1937 world, class_310 client, class_746 player, LongSet source) {
        // Returns the same set when it is empty or nothing was filtered, so reference checks can
        // skip work.
        if (source.isEmpty()) return source;
        int playerX = player.method_31477();
        int supportY = class_3532.method_15357(player.method_23318()) - 1;
        int playerZ = player.method_31479();
        int navigationTopY = isocraftNavigationTopY(player);
        LongOpenHashSet survivors = new LongOpenHashSet(source.size());
        for (long packed : source) {
            int x = class_2338.method_10061(packed), y = class_2338.method_10071(packed), z = class_2338.method_10083(packed);
            // Skips cells in the player's navigation space and low walkable surfaces near the
            // support height.
            if (CameraSafetyCarvePolicy.preservesPlayerNavigation(
                    x, y, z, playerX, supportY, playerZ, navigationTopY)
                    || CameraSafetyCarvePolicy.preservesLowWalkableSurface(
                            y, supportY, isocraftNavigableSupport(world, x, y, z))) continue;
            scratch.method_10103(x, y, z);
            // scratch is set first because the obstacle test reads the shape at scratch.
            if (isocraftCameraSafetyObstacle(world, world.method_8320(scratch))) survivors.add(packed);
        }
        removeBreakingBlock(client, survivors);
        if (survivors.equals(source)) return source;
        return survivors.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(survivors);
    }

    /** Hidden blocks for the final camera position, plus the sightline carve where used, minus the breaking block. */
    private LongSet isocraftBuildFinalRoomCameraCarve(class_1937 world, class_310 client,
            class_746 player, class_243 cameraEye, class_243 focusEye,
            boolean playerScopeFullTopCut) {
        // Built with camAtRest true, so the shadow cache uses the tighter at-rest reuse limit.
        LongSet carve = buildHidden(world, client, focusEye, cameraEye,
                isocraftHandoffCutFeet(), isocraftHandoffCutEye(), true);
        if (DollhouseWallTopology.usesExactSightlineCarve(
                playerScopeFullTopCut, localCaveMask)) {
            carve = isocraftUnion(carve, buildSightlineCarve(world, client, true));
        }
        class_2338 breaking = isocraftBreakingBlock(client);
        // The breaking block is removed last, after the sightline carve is joined.
        return breaking == null ? carve : isocraftWithout(carve, breaking.method_10063());
    }

    /**
     * Hidden blocks for the prepared final camera position joined with the cached camera corridor.
     */
    private LongSet isocraftBuildPreparedFinalRoomCameraCarve(class_1937 world,
            class_310 client, class_746 player, class_243 cameraEye, class_243 focusEye) {
        // Leaves the breaking block in; it is removed when the prepared entry is read through
        // isocraftWithoutBreaking.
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
        // Uses the cached carve only if no topology change happened while the key was computed.
        long topologyRevision = finalCarveTopologyDirtyEpoch.get();
        LongSet cached = preparedStageCameraCarve.peek(
                isocraftStageEndpointCarveKey(
                        motionRequest, previous, previousFrustum, focusEye,
                        player, playerScopeFullTopCut, topologyRevision));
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
        // Remembers only when no topology change happened during the build; otherwise the whole
        // stage cache is dropped.
        long topologyRevision = finalCarveTopologyDirtyEpoch.get();
        PreparedStageCameraCarve.Key key = isocraftStageEndpointCarveKey(
                        motionRequest, sample, frustum, focusEye,
                        player, playerScopeFullTopCut, topologyRevision);
        if (topologyRevision == finalCarveTopologyDirtyEpoch.get()) {
            preparedStageCameraCarve.remember(key, carve);
        } else {
            preparedStageCameraCarve.clear();
        }
    }

    private PreparedStageCameraCarve.Key isocraftStageEndpointCarveKey(CameraController.MotionRequest request,
                                                                       CameraController.MotionSample sample,
                                                                       StageViewFrustum.Pose stageView,
                                                                       class_243 eye, class_746 player,
                                                                       boolean exact, long topology) {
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
        // Stage carves use the sample's yaw instead of the eye direction, and the stage frustum
        // for the shadow sweep.
        LongSet target = buildStageHidden(world, client, eye, sample.eye(),
            isocraftHandoffCutFeet(), isocraftHandoffCutEye(),
            sample.cameraYaw(), stageView);
        target = isocraftUnion(target, buildCameraCorridor(
            world, client, player, sample.eye(), eye, 0, false));
        if (DollhouseWallTopology.usesExactSightlineCarve(exact, localCaveMask)) {
            target = isocraftUnion(target, buildSightlineCarve(world, client));
        }
        var breaking = isocraftBreakingBlock(client);
        return breaking == null ? target : isocraftWithout(target, breaking.method_10063());
    }

    private double isocraftHandoffCutFeet() {
        // Frozen handoff cut heights when set, else the live ones.
        return Double.isFinite(cameraHandoffCutFeet) ? cameraHandoffCutFeet : cutFeetY;
    }
    private double isocraftHandoffCutEye() {
        return Double.isFinite(cameraHandoffCutEye) ? cameraHandoffCutEye : cutEyeY;
    }

    private LongSet isocraftBuildFinalOpenCameraCarve(class_1937 world, class_310 client,
                                                      class_746 player, class_243 liveCamera,
                                                      class_243 liveEye, boolean exact,
                                                      CaveAperture.Profile apertureProfile) {
        LongSet target = buildCameraCorridor(
            world, client, player, liveCamera, liveEye, 0, false);
        if (exact && GhostVeilPolicy.treeApertureOperational(IsoCompat.irisShaderState())) {
            target = isocraftUnion(isocraftBuildProspectiveGhostCarve(
                world, client, player, liveCamera), target);
        }
        var breaking = isocraftBreakingBlock(client);
        return breaking == null ? target : isocraftWithout(target, breaking.method_10063());
    }

    private LongSet isocraftBuildPreparedFinalOpenCameraCarve(class_1937 world, class_310 client,
                                                              class_746 player, class_243 liveCamera,
                                                              class_243 liveEye,
                                                              CaveAperture.Profile apertureProfile) {
        // Reuses the cached corridor instead of building a new one.
        return buildCachedCameraCorridor(
            world, client, player, liveCamera, liveEye, 0, false);
    }

    private LongSet isocraftBuildAdoptedFinalOpenCameraCarve(class_1937 world, class_310 client,
                                                             class_746 player, class_243 liveCamera,
                                                             class_243 liveEye, boolean exact,
                                                             CaveAperture.Profile apertureProfile) {
        // Adopts the final sightline targets before building, so the veil carve reads the endpoint
        // weights.
        isocraftAdoptFinalOpenCameraTargets(world, player, liveCamera, exact);
        LongSet target = buildCameraCorridor(
            world, client, player, liveCamera, liveEye, 0, false);
        if (exact && GhostVeilPolicy.treeApertureOperational(IsoCompat.irisShaderState())) {
            // With exact tree-veil carving, the outdoor veil carve from the adopted targets is
            // joined.
            target = isocraftUnion(buildOutdoorVeilCarve(world, client), target);
        }
        var breaking = isocraftBreakingBlock(client);
        return breaking == null ? target : isocraftWithout(target, breaking.method_10063());
    }

    private void isocraftAdoptFinalOpenCameraTargets(class_1937 world, class_746 player,
                                                     class_243 liveCamera, boolean exact) {
        // Recomputes targets from the final camera. With exact tree-veil carving, tree-material
        // weights jump to the endpoint value SightlineCarvePolicy gives.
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

    private void isocraftAdoptSupportedAperture(class_746 player, class_243 nearCamera,
                                                class_243 farCamera, class_243 eye,
                                                CaveAperture.Profile apertureProfile,
                                                LongSet aperture, boolean closed, boolean caveWindow) {
        // Installs the final dolly range as the supported aperture, so the next ordinary tick
        // reuses it instead of starting a successor handoff.
        isocraftClearSupportedAperture();
        supportedApertureCam = farCamera;
        supportedApertureNearCam = nearCamera;
        supportedApertureEye = eye;
        supportedApertureProfile = apertureProfile;
        supportedApertureEnclosed = closed;
        supportedApertureCaveWindow = caveWindow;
        supportedApertureTopology = supportedTopologyDirtyEpoch.get();
        supportedApertureMaskFingerprint = isocraftMaskFingerprint();
        supportedApertureSupportBlock = isocraftSupportBlock(player);
        supportedApertureNavigationTopY = isocraftNavigationTopY(player);
        supportedApertureBand = aperture;
        // The dolly lease adopts the band, so a fall right after can carry it.
        supportedDollyLease.adopt(aperture);
        caveWindowBootstrap.adoptPresented();
        caveWindowBootstrapRequirement = LongSets.EMPTY_SET;
    }

    private void isocraftExtendTranslatedCameraSafety(class_1937 world, class_310 client,
                                                      class_746 player, class_243 accepted,
                                                      class_243 eye) {
        // Safety is refreshed only when the policy sees enough eye or camera motion. The new
        // corridor includes the fall lookahead and is added to the safety, never replacing it.
        if (!roomCameraHandoff.active()) return;
        double eyeMoved = cameraHandoffSafetyEye == null ? Double.POSITIVE_INFINITY
            : eye.method_1025(cameraHandoffSafetyEye);
        double acceptedMoved = cameraHandoffSafetyCam == null ? Double.POSITIVE_INFINITY
            : accepted.method_1025(cameraHandoffSafetyCam);
        if (!DollyLensLeasePolicy.safetyRefreshRequired(roomCameraHandoff.cameraReleased(), eyeMoved, acceptedMoved)) return;
        int lookahead = isocraftSafeFallLookahead(world, player);
        roomCameraHandoff.accumulateSafety(buildCameraCorridor(
            world, client, player, accepted, eye, lookahead, false));
        cameraHandoffSafetyEye = eye;
        cameraHandoffSafetyCam = accepted;
    }

    private void isocraftExcludeBreakingFromRoomCameraHandoff(class_310 client) {
        var breaking = isocraftBreakingBlock(client);
        if (breaking != null) roomCameraHandoff.exclude(breaking.method_10063());
    }

    private void isocraftExcludePlayerNavigationFromRoomCameraHandoff(class_746 player) {
        // Removes current target cells in the 5 × 5 columns around the player, from one below the
        // support cell up to the navigation top.
        if (player == null || !roomCameraHandoff.active()) return;
        int cx = player.method_31477();
        int floor = class_3532.method_15357(player.method_23318()) - 1;
        int cz = player.method_31479();
        int top = isocraftNavigationTopY(player);
        int radius = 2;
        LongSet currentTarget = roomCameraHandoff.output();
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

    /**
     * Returns a itself when b adds nothing, else a new immutable union; copying starts only at the
     * first missing element. Reference-preserving returns matter because advanceAndPublish
     * compares hidden sets by reference.
     */
    private LongSet isocraftUnion(LongSet a, LongSet b) {
        if (b.isEmpty()) return a;
        var iterator = b.iterator();
        while (iterator.hasNext()) if (!a.contains(iterator.nextLong())) {
            LongOpenHashSet u = new LongOpenHashSet(a); u.addAll(b);
            return LongSets.unmodifiable(u);
        }
        return a;
    }

    private boolean isocraftContainsAll(LongSet superset, LongSet subset) {
        // A shared reference or an empty subset succeeds at once; a smaller superset cannot hold
        // the subset.
        if (superset == subset || subset.isEmpty()) return true;
        if (superset.size() < subset.size()) return false;
        var iterator = subset.iterator();
        while (iterator.hasNext()) if (!superset.contains(iterator.nextLong())) return false;
        return true;
    }

    /**
     * During held orbit, the carve at entry is frozen as the base. BOUNDED_LENS adds lens safety
     * around the camera and swaps it through a handoff when the anchor cells move;
     * FREEZE_PUBLISHED only publishes the frozen set.
     */
    private LongSet isocraftHeldOrbitOutput(class_1937 world, class_310 client,
                                            class_746 player, class_243 liveCamera,
                                            class_243 farCamera, class_243 eye,
                                            HeldOrbitCarvePolicy.Strategy strategy) {
        // Entering a strategy captures the current hidden as base and published carve.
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
        // The breaking block and player space are dropped from the frozen base as they change.
        var filteredBase = isocraftWithoutBreaking(client, heldOrbitBaseHidden);
        if (filteredBase != heldOrbitBaseHidden) {
            heldOrbitBaseHidden = filteredBase;
            heldOrbitPublishedHidden = isocraftUnion(heldOrbitBaseHidden,
                heldOrbitPublishedLensSafety);
        }
        isocraftAdvanceHeldSupportedHandoff(client);
        // The bootstrap keeps being observed in held orbit, so a pending cave window can still
        // complete.
        if (caveWindowBootstrap.pending() && supportedApertureCaveWindow
            && !caveWindowBootstrapRequirement.isEmpty()) {
            caveWindowBootstrap.observe(
                IsoOcclusion.hiddenPresented(caveWindowBootstrapRequirement));
        }
        if (strategy == HeldOrbitCarvePolicy.Strategy.FREEZE_PUBLISHED) {
            return heldOrbitPublishedHidden;
        }

        // A completed lens handoff promotes the pending pocket and its anchors.
        if (heldOrbitLensHandoff.active()) {
            var safetyTarget = isocraftWithoutBreaking(client, heldOrbitLensHandoff.target());
            var presented = IsoOcclusion.hiddenPresented(safetyTarget);
            var retained = heldOrbitLensHandoff.output(presented);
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
        // A new pocket is built when none is valid or HeldOrbitCarvePolicy says the anchors moved
        // too far.
        if (!heldOrbitLensHandoff.active() && (!heldOrbitLensAnchorValid
            || !HeldOrbitCarvePolicy.safetyAnchorsReusable(
            heldOrbitLensAnchorX, heldOrbitLensAnchorY, heldOrbitLensAnchorZ,
            heldOrbitFarAnchorX, heldOrbitFarAnchorY, heldOrbitFarAnchorZ,
            lensX, lensY, lensZ, farX, farY, farZ))) {
            LongSet nextProtection = isocraftBuildHeldOrbitLensSafety(
                world, client, player, liveCamera, farCamera, eye);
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
        heldOrbitLensAnchorX = class_3532.method_15357(liveCamera.field_1352);
        heldOrbitLensAnchorY = class_3532.method_15357(liveCamera.field_1351);
        heldOrbitLensAnchorZ = class_3532.method_15357(liveCamera.field_1350);
        heldOrbitFarAnchorX = class_3532.method_15357(farCamera.field_1352);
        heldOrbitFarAnchorY = class_3532.method_15357(farCamera.field_1351);
        heldOrbitFarAnchorZ = class_3532.method_15357(farCamera.field_1350);
        heldOrbitLensAnchorValid = true;
        heldOrbitLensPocket = isocraftBuildHeldOrbitLensSafety(
            world, client, player, liveCamera, farCamera, eye);
        isocraftPublishHeldOrbitLensSafety(client, heldOrbitLensPocket);
    }

    // Lens pocket around the near camera plus the corridor to the far camera,
    // minus the breaking block and the player's navigation cells.
    private LongSet isocraftBuildHeldOrbitLensSafety(class_1937 world, class_310 client, class_746 player,
                                                     class_243 liveCamera, class_243 farCamera, class_243 eye) {
        // Lens pocket around the live camera plus the corridor from the far camera, with the fall
        // lookahead.
        LongOpenHashSet safety = new LongOpenHashSet();
        isocraftLensPocket(world, liveCamera, safety);
        safety.addAll(buildCameraCorridor(world, client, player, farCamera, eye,
            isocraftSafeFallLookahead(world, player), false));
        LongSet output = safety.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(safety);
        output = isocraftWithoutBreaking(client, output);
        return isocraftWithoutPlayerNavigation(player, output);
    }

    private void isocraftPublishHeldOrbitLensSafety(class_310 client, LongSet safety) {
        safety = isocraftWithoutBreaking(client, safety);
        // The published union is rebuilt only when the filtered safety is a new object.
        if (safety == heldOrbitPublishedLensSafety) return;
        heldOrbitPublishedLensSafety = safety;
        heldOrbitPublishedHidden = isocraftUnion(heldOrbitBaseHidden, safety);
    }

    private void isocraftAdvanceHeldSupportedHandoff(class_310 client) {
        // Keeps the supported handoff advancing in held orbit; on completion the pending band is
        // promoted.
        if (!supportedApertureHandoff.active()) return;
        var target = isocraftWithoutBreaking(client, supportedApertureHandoff.target());
        var presented = IsoOcclusion.hiddenPresented(target);
        supportedApertureHandoff.output(presented);
        if (!supportedApertureHandoff.active()) isocraftPromoteSupportedAperturePending();
    }

    private void isocraftClearHeldOrbit() {
        // Back to the inactive strategy with every held set empty.
        heldOrbitStrategy = HeldOrbitCarvePolicy.Strategy.INACTIVE;
        heldOrbitBaseHidden = LongSets.EMPTY_SET;
        heldOrbitPublishedHidden = LongSets.EMPTY_SET;
        heldOrbitLensPocket = LongSets.EMPTY_SET;
        heldOrbitPendingLensPocket = LongSets.EMPTY_SET;
        heldOrbitPublishedLensSafety = LongSets.EMPTY_SET;
        heldOrbitLensAnchorValid = false;
        heldOrbitLensHandoff.clear();
    }

    /**
     * Picks the camera safety corridor. While landing it is the fall band plus a landing buffer;
     * with no carve required it is empty. While airborne it is a latched fall band, and while
     * standing it is the supported dolly corridor.
     */
    private LongSet isocraftSafetyCorridor(class_1937 world, class_310 mc, class_746 p,
                                          net.minecraft.class_243 liveCam,
                                          net.minecraft.class_243 cam, net.minecraft.class_243 nearCam,
                                          net.minecraft.class_243 eye, boolean cameraSettled,
                                          CaveAperture.Profile apertureProfile) {
        scratch.method_10103(net.minecraft.class_3532.method_15357(liveCam.field_1352),
                net.minecraft.class_3532.method_15357(liveCam.field_1351),
                net.minecraft.class_3532.method_15357(liveCam.field_1350));
        // The camera counts as embedded when its own cell has collision.
        boolean cameraEmbedded = !world.method_8320(scratch).method_26220(world, scratch).method_1110();
        boolean apertureMode = LocalCaveCutawayPolicy.usesMeshWindow(IsoCompat.revealBackend().usesSodiumMeshPipeline(), localCaveMask);
        int safeFallSpan = isocraftSafeFallLookahead(world, p);
        int navigationTopY = isocraftNavigationTopY(p);
        long fallTopology = sightlineTopologyDirtyEpoch.get();
        // Projected fall lead this tick; an unbounded latch may be reused while the drop stays
        // within it.
        int presentationLead = CameraCorridor.fallingLookaheadBlocks(p.method_18798().field_1351,
                CAMERA_CORRIDOR_FALL_LOOKAHEAD_TICKS, CAMERA_CORRIDOR_MAX_FALL_LOOKAHEAD);
        boolean supported = CameraCorridor.stableSupport(p.method_24828(), p.method_6101(),
                p.method_5799(), p.method_31549().field_7479);
        boolean descending = CameraCorridor.realDescent(p.method_18798().field_1351);
        boolean landingHandoff = CameraCorridor.landingHandoffRequired(
                isocraftHasActiveFallBand(), supported, descending, safeFallSpan);
        // Landing: the fall band and the collected pose corridors are published together until the
        // hold lets go. That needs support, a settled camera and the landing cells presented.
        if (landingHandoff) {
            LongSet fallingBand = isocraftRetainedFallOutput(mc);
            LongSet currentPose = buildCachedCameraCorridor(world, mc, p, cam, eye, 0,
                    apertureMode, apertureProfile);
            corridorLandingBuffer = isocraftAccumulateLandingBuffer(currentPose);
            LongSet doubleBuffer = isocraftUnion(fallingBand, corridorLandingBuffer);
            LongSet presentedLanding = isocraftWithoutBreaking(mc, corridorLandingBuffer);
            if (!supported || corridorLandingHold.retain(true, true, cameraSettled,
                    IsoOcclusion.hiddenPresented(presentedLanding))) {
                return isocraftWithoutBreaking(mc, doubleBuffer);
            }
        }
        boolean normallyRequired = LocalCaveCutawayPolicy.requiresSafetyCarve(
                apertureMode, mask.enclosed(), cameraEmbedded, thickSightlineBlocked);
        boolean activeFallingEpoch = DollyLensLeasePolicy.beginsFallEpoch(
                mask.enclosed(), supported, descending, safeFallSpan);
        activeFallingEpoch = activeFallingEpoch || CameraCorridor.retainArmedFallEpoch(false,
                isocraftHasActiveFallBand(), supported, descending);
        // When the policy keeps nothing, all latches and the supported aperture are dropped.
        if (!DollyLensLeasePolicy.retain(normallyRequired, mask.enclosed(), supported,
                activeFallingEpoch)) {
            isocraftClearCorridorLatch();
            isocraftClearSupportedAperture();
            return LongSets.EMPTY_SET;
        }
        // Airborne with a predicted fall: use the latched fall band or relatch it.
        if (safeFallSpan > 0) {
            boolean floorBounded = safeFallSpan < CAMERA_CORRIDOR_MAX_FALL_LOOKAHEAD;
            // Fall bands are always built without cave aperture mode.
            boolean fallApertureMode = false;
            // A running relatch is stepped first. If it completes now, the promoted band is tested
            // for reuse; otherwise the pending band is.
            if (corridorRelatchHandoff.active()) {
                LongSet pendingOutput = isocraftFallRelatchOutput(mc);
                if (!corridorRelatchHandoff.active()) {
                    if (corridorLatchFloorBounded == floorBounded && isocraftFallLatchReusable(cam, eye,
                            navigationTopY, fallTopology,
                            corridorLatchCam, corridorLatchEye, corridorLatchSpan,
                            corridorLatchNavigationTopY, corridorLatchTopology,
                            corridorLatchFloorBounded, corridorLatchApertureMode,
                            fallApertureMode, presentationLead)) {
                        return pendingOutput;
                    }
                    return isocraftBeginPendingFallBand(world, mc, p, cam, eye,
                            safeFallSpan, fallApertureMode);
                }
                if (corridorPendingFloorBounded == floorBounded && isocraftFallLatchReusable(cam, eye,
                        navigationTopY, fallTopology,
                        corridorPendingCam, corridorPendingEye, corridorPendingSpan,
                        corridorPendingNavigationTopY, corridorPendingTopology,
                        corridorPendingFloorBounded, corridorPendingApertureMode,
                        fallApertureMode, 0)) {
                    return pendingOutput;
                }
                return isocraftBeginPendingFallBand(world, mc, p, cam, eye,
                        safeFallSpan, fallApertureMode);
            }
            // First airborne frame: latch the fall band, carrying over the supported dolly range.
            if (!isocraftHasActiveFallBand()) {
                // First airborne tick: latch the band for this pose.
                corridorRelatchHandoff.clear();
                corridorLatchCam = cam;
                corridorLatchEye = eye;
                corridorLatchSpan = safeFallSpan;
                corridorLatchFloorBounded = floorBounded;
                corridorLatchApertureMode = fallApertureMode;
                corridorLatchNavigationTopY = navigationTopY;
                corridorLatchTopology = fallTopology;
                LongSet firstFallBand = buildCachedCameraCorridor(world, mc, p, cam, eye,
                        safeFallSpan, fallApertureMode);
                // The supported dolly lease moves into the fall band, so cells published while
                // standing stay carved during the fall.
                corridorFallDollyRange = supportedDollyLease.transfer();
                corridorLatchBand = isocraftUnion(corridorFallDollyRange, firstFallBand);
                isocraftClearSupportedAperture();
                corridorLandingBuffer = LongSets.EMPTY_SET;
                // Arming the hold now lets a later touchdown keep the band for the hold period.
                corridorLandingHold.arm();
                return isocraftWithoutBreaking(mc, corridorLatchBand);
            }
            if (corridorLatchFloorBounded == floorBounded && isocraftFallLatchReusable(cam, eye,
                    navigationTopY, fallTopology,
                    corridorLatchCam, corridorLatchEye, corridorLatchSpan,
                    corridorLatchNavigationTopY, corridorLatchTopology,
                    corridorLatchFloorBounded, corridorLatchApertureMode,
                    fallApertureMode, presentationLead)) {
                return isocraftWithoutBreaking(mc, corridorLatchBand);
            }
            return isocraftBeginPendingFallBand(world, mc, p, cam, eye,
                    safeFallSpan, fallApertureMode);
        }
        // Standing: fall latch state is cleared before the supported corridor runs.
        isocraftClearCorridorLatch();
        return isocraftSupportedSafetyCorridor(world, mc, p, cam, nearCam, eye,
                apertureMode, cameraSettled, apertureProfile);
    }

    private LongSet isocraftBeginPendingFallBand(class_1937 world, class_310 mc,
                                                 class_746 player,
                                                 net.minecraft.class_243 cam,
                                                 net.minecraft.class_243 eye, int span,
                                                 boolean fallApertureMode) {
        // Starts or restarts a relatch from the current band, or from the pending band if one
        // runs, to a new band for this pose.
        LongSet predecessor = corridorRelatchHandoff.active()
                ? corridorPendingBand : corridorLatchBand;
        LongSet successorCore = buildCachedCameraCorridor(world, mc, player,
                cam, eye, span, fallApertureMode);
        // The carried dolly range stays part of every successor band during the fall.
        LongSet successor = isocraftUnion(corridorFallDollyRange, successorCore);
        corridorRelatchHandoff.begin(predecessor, successor);
        corridorPendingCam = cam;
        corridorPendingEye = eye;
        corridorPendingSpan = span;
        corridorPendingFloorBounded = span < CAMERA_CORRIDOR_MAX_FALL_LOOKAHEAD;
        corridorPendingApertureMode = fallApertureMode;
        corridorPendingNavigationTopY = isocraftNavigationTopY(player);
        corridorPendingTopology = sightlineTopologyDirtyEpoch.get();
        corridorPendingBand = successor;
        corridorLandingBuffer = LongSets.EMPTY_SET;
        corridorLandingHold.arm();
        return isocraftFallRelatchOutput(mc);
    }

    private LongSet isocraftFallRelatchOutput(class_310 mc) {
        // Without a relatch, the latched band is published directly.
        if (!corridorRelatchHandoff.active()) {
            return isocraftWithoutBreaking(mc, corridorLatchBand);
        }
        // Publishes the handoff's blend of the old and new band. Once the new band is presented,
        // the handoff ends and the pending band becomes the latch.
        corridorRelatchHandoff.accumulate(corridorPendingBand);
        LongSet presentedTarget = isocraftWithoutBreaking(mc, corridorRelatchHandoff.target());
        LongSet output = corridorRelatchHandoff.output(
                IsoOcclusion.hiddenPresented(presentedTarget));
        if (!corridorRelatchHandoff.active()) isocraftPromotePendingFallBand();
        return isocraftWithoutBreaking(mc, output);
    }

    private LongSet isocraftRetainedFallOutput(class_310 mc) {
        // Unlike the relatch output, this reads the retained set without stepping the handoff
        // toward completion.
        if (!corridorRelatchHandoff.active()) {
            return isocraftWithoutBreaking(mc, corridorLatchBand);
        }
        corridorRelatchHandoff.accumulate(corridorPendingBand);
        return isocraftWithoutBreaking(mc, corridorRelatchHandoff.retained());
    }

    private void isocraftPromotePendingFallBand() {
        corridorLatchCam = corridorPendingCam;
        corridorLatchEye = corridorPendingEye;
        corridorLatchSpan = corridorPendingSpan;
        corridorLatchFloorBounded = corridorPendingFloorBounded;
        corridorLatchApertureMode = corridorPendingApertureMode;
        corridorLatchNavigationTopY = corridorPendingNavigationTopY;
        corridorLatchTopology = corridorPendingTopology;
        corridorLatchBand = corridorPendingBand;
        isocraftClearPendingFallBand();
    }

    private LongSet isocraftAccumulateLandingBuffer(LongSet currentPose) {
        LongOpenHashSet next = new LongOpenHashSet(corridorLandingBuffer);
        next.addAll(currentPose);
        // Same reference when nothing new was added.
        if (next.equals(corridorLandingBuffer)) return corridorLandingBuffer;
        return next.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(next);
    }

    private LongSet isocraftSupportedSafetyCorridor(class_1937 world, class_310 mc,
                                                    class_746 player,
                                                    net.minecraft.class_243 cam,
                                                    net.minecraft.class_243 nearCam,
                                                    net.minecraft.class_243 eye,
                                                    boolean apertureMode, boolean cameraSettled,
                                                    CaveAperture.Profile apertureProfile) {
        // On the first call the band is built and installed directly. Later, a settled camera away
        // from the reusable pose starts a handoff to a new band, which replaces the old one only
        // after it is presented. While the camera moves, the retained set is published without
        // stepping.
        long topology = supportedTopologyDirtyEpoch.get();
        long maskFingerprint = isocraftMaskFingerprint();
        long supportBlock = isocraftSupportBlock(player);
        int navigationTopY = isocraftNavigationTopY(player);
        if (supportedApertureCam == null || supportedApertureNearCam == null
                || supportedApertureEye == null) {
            supportedApertureCam = cam;
            supportedApertureNearCam = nearCam;
            supportedApertureEye = eye;
            supportedApertureProfile = apertureProfile;
            supportedApertureEnclosed = mask.enclosed();
            supportedApertureCaveWindow = apertureMode;
            supportedApertureTopology = topology;
            supportedApertureMaskFingerprint = maskFingerprint;
            supportedApertureSupportBlock = supportBlock;
            supportedApertureNavigationTopY = navigationTopY;
            supportedApertureBand = isocraftBuildDollyRangeCorridor(world, mc, player,
                    nearCam, cam, eye, apertureProfile, apertureMode);
            return isocraftFinalizeSupportedOutput(world, mc, player, cam, eye, topology,
                    supportedApertureCam, supportedApertureEye, supportedApertureBand);
        }

        // While a successor is pending, reuse is judged against it rather than the installed band,
        // so a second move replaces the successor.
        net.minecraft.class_243 comparisonCam = supportedApertureHandoff.active()
                ? supportedAperturePendingCam : supportedApertureCam;
        net.minecraft.class_243 comparisonNearCam = supportedApertureHandoff.active()
                ? supportedAperturePendingNearCam : supportedApertureNearCam;
        net.minecraft.class_243 comparisonEye = supportedApertureHandoff.active()
                ? supportedAperturePendingEye : supportedApertureEye;
        CaveAperture.Profile comparisonProfile = supportedApertureHandoff.active()
                ? supportedAperturePendingProfile : supportedApertureProfile;
        boolean comparisonEnclosed = supportedApertureHandoff.active()
                ? supportedAperturePendingEnclosed : supportedApertureEnclosed;
        boolean comparisonCaveWindow = supportedApertureHandoff.active()
                ? supportedAperturePendingCaveWindow : supportedApertureCaveWindow;
        long comparisonTopology = supportedApertureHandoff.active()
                ? supportedAperturePendingTopology : supportedApertureTopology;
        long comparisonMaskFingerprint = supportedApertureHandoff.active()
                ? supportedAperturePendingMaskFingerprint : supportedApertureMaskFingerprint;
        long comparisonSupportBlock = supportedApertureHandoff.active()
                ? supportedAperturePendingSupportBlock : supportedApertureSupportBlock;
        int comparisonNavigationTopY = supportedApertureHandoff.active()
                ? supportedAperturePendingNavigationTopY : supportedApertureNavigationTopY;
        // Structural changes (enclosure, cave window, epoch, mask) make an in-flight successor
        // invalid. BroadWindowHandoffPolicy decides whether a new successor may start.
        boolean structuralSuccessorInvalid = mask.enclosed() != comparisonEnclosed
                || apertureMode != comparisonCaveWindow
                || topology != comparisonTopology
                || maskFingerprint != comparisonMaskFingerprint;
        if (cameraSettled && BroadWindowHandoffPolicy.mayStartSuccessor(
                supportedApertureHandoff.active(), structuralSuccessorInvalid)
                && !isocraftSupportedPoseReusable(cam, nearCam, eye, apertureProfile,
                mask.enclosed(), apertureMode, topology, supportBlock, navigationTopY,
                comparisonCam, comparisonNearCam, comparisonEye,
                comparisonProfile, comparisonEnclosed, comparisonCaveWindow,
                comparisonTopology, comparisonMaskFingerprint,
                comparisonSupportBlock, comparisonNavigationTopY)) {
            LongSet predecessor = supportedApertureHandoff.active()
                    ? supportedAperturePendingBand : supportedApertureBand;
            LongSet successor = isocraftBuildDollyRangeCorridor(world, mc, player,
                    nearCam, cam, eye, apertureProfile, apertureMode);
            supportedApertureHandoff.begin(predecessor, successor);
            supportedAperturePendingCam = cam;
            supportedAperturePendingNearCam = nearCam;
            supportedAperturePendingEye = eye;
            supportedAperturePendingProfile = apertureProfile;
            supportedAperturePendingEnclosed = mask.enclosed();
            supportedAperturePendingCaveWindow = apertureMode;
            supportedAperturePendingTopology = topology;
            supportedAperturePendingMaskFingerprint = maskFingerprint;
            supportedAperturePendingSupportBlock = supportBlock;
            supportedAperturePendingNavigationTopY = navigationTopY;
            supportedAperturePendingBand = successor;
        }
        if (!supportedApertureHandoff.active()) {
            return isocraftFinalizeSupportedOutput(world, mc, player, cam, eye, topology,
                    comparisonCam, comparisonEye, supportedApertureBand);
        }
        // While the camera moves, the retained set is published without stepping the handoff.
        if (!cameraSettled) {
            return isocraftFinalizeSupportedOutput(world, mc, player, cam, eye, topology,
                    comparisonCam, comparisonEye, supportedApertureHandoff.retained());
        }
        // The settled path steps the handoff; presentation is judged on the successor band without
        // the breaking block.
        supportedApertureHandoff.accumulate(supportedAperturePendingBand);
        LongSet presentedTarget = isocraftWithoutBreaking(mc, supportedAperturePendingBand);
        LongSet output = supportedApertureHandoff.output(
                IsoOcclusion.hiddenPresented(presentedTarget));
        if (!supportedApertureHandoff.active()) isocraftPromoteSupportedAperturePending();
        return isocraftFinalizeSupportedOutput(world, mc, player, cam, eye, topology,
                comparisonCam, comparisonEye, output);
    }

    private void isocraftPromoteSupportedAperturePending() {
        // Installs the successor band and its pose, then resets the pending fields.
        supportedApertureCam = supportedAperturePendingCam;
        supportedApertureNearCam = supportedAperturePendingNearCam;
        supportedApertureEye = supportedAperturePendingEye;
        supportedApertureProfile = supportedAperturePendingProfile;
        supportedApertureEnclosed = supportedAperturePendingEnclosed;
        supportedApertureCaveWindow = supportedAperturePendingCaveWindow;
        supportedApertureTopology = supportedAperturePendingTopology;
        supportedApertureMaskFingerprint = supportedAperturePendingMaskFingerprint;
        supportedApertureSupportBlock = supportedAperturePendingSupportBlock;
        supportedApertureNavigationTopY = supportedAperturePendingNavigationTopY;
        supportedApertureBand = supportedAperturePendingBand;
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
    }

    /**
     * Whether the supported corridor built for the previous pose can still be used: the structural
     * state, support column and navigation top must match, and the eye translation and camera axes
     * must stay within the reuse limits.
     */
    private boolean isocraftSupportedPoseReusable(
            net.minecraft.class_243 cam, net.minecraft.class_243 nearCam,
            net.minecraft.class_243 eye, CaveAperture.Profile apertureProfile,
            boolean enclosed, boolean caveWindow, long topology, long supportBlock,
            int navigationTopY, net.minecraft.class_243 previousCam,
            net.minecraft.class_243 previousNearCam, net.minecraft.class_243 previousEye,
            CaveAperture.Profile previousProfile, boolean previousEnclosed,
            boolean previousCaveWindow, long previousTopology, long previousMaskFingerprint,
            long previousSupportBlock, int previousNavigationTopY) {
        // Any missing previous pose or profile means the band cannot be reused.
        if (previousCam == null || previousNearCam == null || previousEye == null
                || previousProfile == null) return false;
        if (enclosed != previousEnclosed || caveWindow != previousCaveWindow
                || topology != previousTopology
                || isocraftMaskFingerprint() != previousMaskFingerprint) return false;
        // Only the Y of the support cell matters, so walking along one floor keeps the band.
        if (class_2338.method_10071(supportBlock) != class_2338.method_10071(previousSupportBlock)
                || navigationTopY != previousNavigationTopY) return false;
        // Eye translation is checked by squared length and vertical offset against the 3-block
        // stride.
        if (!CameraCorridor.supportedTranslationReusable(
                        eye.method_1020(previousEye).method_37268(),
                        Math.abs(eye.field_1351 - previousEye.field_1351), SUPPORTED_APERTURE_TRANSLATION_STRIDE)) return false;
        // Near and far axes are taken relative to the eye, so moving eye and camera together does
        // not count as an axis change.
        net.minecraft.class_243 nearAxis = nearCam.method_1020(eye);
        net.minecraft.class_243 farAxis = cam.method_1020(eye);
        net.minecraft.class_243 previousNear = previousNearCam.method_1020(previousEye);
        net.minecraft.class_243 previousFar = previousCam.method_1020(previousEye);
        return CameraCorridor.supportedAxisReusable(
                nearAxis.method_1025(previousNear), farAxis.method_1025(previousFar),
                previousProfile, apertureProfile);
    }

    private LongSet isocraftSupportedApertureRetained() {
        return supportedApertureHandoff.active()
                ? supportedApertureHandoff.retained() : supportedApertureBand;
    }

    private LongSet isocraftSupportedOutput(class_1937 world, class_310 mc,
                                            class_746 player,
                                            net.minecraft.class_243 cam,
                                            net.minecraft.class_243 eye, long topology,
                                            net.minecraft.class_243 anchorCam,
                                            net.minecraft.class_243 anchorEye, LongSet broad) {
        LongSet liveCore = LongSets.EMPTY_SET;
        // Infinite deltas when there is no anchor, which the policy treats as needing a live core.
        double eyeTranslationSquared = anchorEye == null
                ? Double.POSITIVE_INFINITY : eye.method_1025(anchorEye);
        double axisDeltaSquared = anchorCam != null && anchorEye != null
                ? cam.method_1020(eye).method_1025(
                anchorCam.method_1020(anchorEye)) : Double.POSITIVE_INFINITY;
        // A live core corridor from the live camera is added when the eye moved or the axis
        // changed beyond 0.0625 squared (0.25 blocks) from the anchor.
        if (SupportedLiveCorePolicy.requiresLiveCore(eyeTranslationSquared,
                axisDeltaSquared, 0.0625)) {
            liveCore = isocraftSupportedLiveCore(world, mc, player, cam, eye, topology);
        }
        // The dolly lease merges broad and core, then adopts the filtered output, so it carries
        // what was actually published.
        LongSet output = supportedDollyLease.publish(broad, liveCore);
        output = isocraftWithoutBreaking(mc, output);
        output = isocraftWithoutPlayerNavigation(player, output);
        supportedDollyLease.adopt(output);
        return output;
    }

    /** Supported output, also fed to a pending cave-window bootstrap. */
    private LongSet isocraftFinalizeSupportedOutput(class_1937 world, class_310 mc, class_746 player,
                                                    class_243 cam, class_243 eye, long topology,
                                                    class_243 anchorCam, class_243 anchorEye, LongSet broad) {
        LongSet output = isocraftSupportedOutput(world, mc, player, cam, eye, topology, anchorCam, anchorEye, broad);
        // While the bootstrap is pending in cave-window mode, this output is what it waits to see
        // presented.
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
        // Reuses the core while the player cell, camera cell, epoch and navigation top match and
        // the axis moved at most 0.25 blocks.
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
        // Clears the installed band, its live core, the dolly lease and any pending successor
        // together.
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
        // Default profile; excludes the breaking block.
        return buildCameraCorridor(world, mc, player, cam, eye, fallLookahead, caveAperture,
                CaveAperture.DEFAULT_PROFILE);
    }

    /** Builds a corridor with the default profile that keeps the block being broken. */
    private LongSet buildCachedCameraCorridor(class_1937 world, class_310 mc, class_746 player,
                                              class_243 cam, class_243 eye, int fallLookahead,
                                              boolean caveAperture) {
        // Default profile; keeps the breaking block, which callers remove later.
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
        // Corridor from the far dolly camera to the eye, with no fall lookahead, keeping the
        // breaking block.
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
        // A null profile is rejected; the default-profile overloads cover callers without one.
        if (apertureProfile == null) {
            throw new IllegalArgumentException("aperture profile");
        }
        LongOpenHashSet corridor = new LongOpenHashSet();
        // Support cell is the one under the feet; e.g. feet at 64.0 give supportY 63.
        int supportY = class_3532.method_15357(player.method_23318()) - 1;
        int supportX = player.method_31477();
        int supportZ = player.method_31479();
        int navigationTopY = isocraftNavigationTopY(player);
        // With lookahead n the segment is walked n + 1 times, shifted down 0..n blocks; e.g. n = 4
        // covers five heights under every point.
        for (int drop = 0; drop <= fallLookahead; drop++) {
            // The segment is walked again one block lower for each block of fall lookahead.
            CameraCorridor.visit(cam.field_1352, cam.field_1351 - drop, cam.field_1350,
                    eye.field_1352, eye.field_1351 - drop, eye.field_1350, CAMERA_CORRIDOR_RADIUS, (x, y, z) -> {
                        // Player navigation cells are skipped before any world read.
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
        // Clears 5 × 5 columns from supportY - 1 up to navigationTopY; e.g. supportY 63 and top 65
        // remove up to 5 × 5 × 4 = 100 cells.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int y = supportY - 1; y <= navigationTopY; y++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    corridor.remove(class_2338.method_10064(
                            supportX + dx, y, supportZ + dz));
                }
            }
        }
        if (excludeBreakingBlock) {
            removeBreakingBlock(mc, corridor);
        }
        // Empty results share the EMPTY_SET constant.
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
        // Window size follows the projection when the profile supports it, else the default
        // viewport.
        LocalCaveViewport.Profile windowProfile = apertureProfile.projectionAware()
                ? LocalCaveViewport.fromProjection(
                cam.method_1022(eye),
                apertureProfile.horizontalProjectionScale(),
                apertureProfile.verticalProjectionScale()
        )
                : LocalCaveViewport.DEFAULT_PROFILE;
        LongSet candidates;
        // Viewport cells are cached by camera, eye and window profile; moves under 1e-4 blocks
        // (squared 1e-8) reuse them.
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
            // The policy is told whether the cell lies inside an enclosed mask. Player navigation
            // cells are skipped as well.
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
            // Only full-block obstacles whose fluid passes the broad check, and which are not a
            // low walkable surface, qualify.
            if (!isocraftCameraSafetyObstacle(world, state)
                    || !state.method_26216()
                    || !CaveAperture.broadFluidEligible(state.method_26227().method_15769())
                    || CameraSafetyCarvePolicy.preservesLowWalkableSurface(y, supportY, isocraftNavigableSupport(world, x, y, z))) {
                continue;
            }
            // Final proof: cave interior must lie behind the block as seen from the camera.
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
        // The ray from the camera through the block centre meets the plane through the eye,
        // perpendicular to the view axis, at eyeDistance / cos(angle); e.g. eye 10 away and a
        // block 30° off axis gives about 11.55.
        class_243 axis = eye.method_1020(cam);
        double eyeDistance = axis.method_1033();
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
        // Rays nearly parallel to that plane (cosine 1e-4 or less) never reach it and are
        // rejected.
        if (planeDenominator <= 1.0e-4) {
            return false;
        }
        // Sample in half-block steps from just behind the block up to slightly past the eye plane.
        double eyePlaneDistance = eyeDistance / planeDenominator;
        // Sampling starts 0.3 past the block, but no earlier than the viewport's proof reach
        // before the eye plane, and ends 0.75 past the plane.
        double stop = eyePlaneDistance + 0.75;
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
        // A cell without collision is never a navigable support.
        scratch.method_10103(x, y, z);
        boolean hasCollision = !world.method_8320(scratch)
                .method_26220(world, scratch)
                .method_1110();
        if (!hasCollision) {
            return false;
        }
        // The two head cells above are checked for collision; the policy combines all three.
        scratch.method_10103(x, y + 1, z);
        boolean firstHeadCellClear = world.method_8320(scratch)
                .method_26220(world, scratch)
                .method_1110();
        scratch.method_10103(x, y + 2, z);
        boolean secondHeadCellClear = world.method_8320(scratch)
                .method_26220(world, scratch)
                .method_1110();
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
        // A band with no camera, eye or span cannot be reused.
        if (latchCam == null || latchEye == null || latchSpan <= 0) {
            return false;
        }
        // Aperture mode, navigation top and sightline epoch must match the latch.
        if (!CameraCorridor.sameApertureMode(latchApertureMode, apertureMode)
                || navigationTopY != latchNavigationTopY
                || topology != latchTopology) {
            return false;
        }
        // drop is positive while falling. Floor-bounded latches use the floor rule; unbounded ones
        // allow the presentation lead.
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
        // Horizontal drift over 0.5 blocks (squared 0.25) of camera or eye ends reuse.
        if (cameraPlanarMoveSq > 0.25
                || eyePlanarMoveSq > 0.25) {
            return false;
        }
        // The camera-to-eye vector must stay close to the latched one.
        return cam.method_1020(eye).method_1025(latchCam.method_1020(latchEye))
                <= 0.0625;
    }

    private boolean isocraftHasActiveFallBand() {
        // A band exists only with both endpoints and a positive span.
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
        // Player space first, then the breaking block; each step keeps the reference when nothing
        // is removed.
        corridor = isocraftWithoutPlayerNavigation(mc.field_1724, corridor);
        class_2338 breaking = isocraftBreakingBlock(mc);
        return breaking == null ? corridor : isocraftWithout(corridor, breaking.method_10063());
    }

    /** Removes the blocks around the player's footing and headroom. */
    private LongSet isocraftWithoutPlayerNavigation(class_746 player, LongSet corridor) {
        // Copies the set only at the first cell found, and returns the original reference when no
        // cell matched.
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
            // Same 5 × 5 box from one below the support cell to the navigation top as in
            // buildCameraCorridor.
            for (int y = supportY - 1; y <= navigationTopY; y++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    long packed = class_2338.method_10064(playerX + dx, y, playerZ + dz);
                    if (!corridor.contains(packed)) {
                        continue;
                    }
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
        // Packed cell directly under the feet.
        return class_2338.method_10064(
                player.method_31477(),
                class_3532.method_15357(player.method_23318()) - 1,
                player.method_31479()
        );
    }

    private int isocraftNavigationTopY(class_746 player) {
        // Never below the support cell; the policy otherwise derives it from the top of the
        // player's box.
        int supportY = class_3532.method_15357(player.method_23318()) - 1;
        return Math.max(supportY, CameraSafetyCarvePolicy.navigationTopY(
                player.method_5829().field_1325
        ));
    }

    private LongSet isocraftWithout(LongSet corridor, long packed) {
        // Same reference when the cell is absent.
        if (!corridor.contains(packed)) {
            return corridor;
        }
        LongOpenHashSet filtered = new LongOpenHashSet(corridor);
        filtered.remove(packed);
        return filtered.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(filtered);
    }

    private void isocraftClearCorridorLatch() {
        // Clears the latch, the pending band, the relatch handoff and the landing state together.
        corridorLatchCam = null;
        corridorLatchEye = null;
        corridorLatchSpan = 0;
        corridorLatchFloorBounded = false;
        corridorLatchApertureMode = false;
        corridorLatchNavigationTopY = Integer.MIN_VALUE;
        corridorLatchTopology = Long.MIN_VALUE;
        corridorLatchBand = LongSets.EMPTY_SET;
        corridorFallDollyRange = LongSets.EMPTY_SET;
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
        // A speed too slow to project a lead gives no lookahead.
        int predicted = CameraCorridor.fallingLookaheadBlocks(
                player.method_18798().field_1351,
                CAMERA_CORRIDOR_FALL_LOOKAHEAD_TICKS,
                CAMERA_CORRIDOR_MAX_FALL_LOOKAHEAD);
        if (predicted == 0) {
            return 0;
        }
        // Searches down to the 20-block cap even when the projected lead is smaller.
        int requested = CAMERA_CORRIDOR_MAX_FALL_LOOKAHEAD;
        // Stop at the first collidable block below the player's footprint.
        class_238 box = player.method_5829();
        // Shrinks the box by 1e-4 so a side exactly on a block edge does not add the next column;
        // e.g. x 10.0..11.0 scans only column 10.
        int minX = class_3532.method_15357(box.field_1323 + 1.0e-4);
        int maxX = class_3532.method_15357(box.field_1320 - 1.0e-4);
        int minZ = class_3532.method_15357(box.field_1321 + 1.0e-4);
        int maxZ = class_3532.method_15357(box.field_1324 - 1.0e-4);
        int feetY = class_3532.method_15357(player.method_23318());
        for (int drop = 1; drop <= requested; drop++) {
            int y = feetY - drop;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    scratch.method_10103(x, y, z);
                    class_2680 state = world.method_8320(scratch);
                    if (state.method_26220(world, scratch).method_1110()) {
                        continue;
                    }
                    // Returns the clear drop above the first layer with collision; e.g. feet at 70
                    // and a solid cell at 65 (drop 5) give 4.
                    return drop - 1;
                }
            }
        }
        return requested;
    }

    /** Topology hash of the current mask, salted when it is a local cave mask. */
    private long isocraftMaskFingerprint() {
        // The XOR with a fixed constant keeps local and full masks of equal topology hash apart.
        return localCaveMask ? mask.topologyHash() ^ 0x4C4F43414C434156L : mask.topologyHash();
    }

    /** Whether every tracked block's fade weight is within 0.005 of its target. */
    private boolean isocraftWeightsSettled() {
        for (Tracked t : tracked.values())
            if (Math.abs(t.current - t.target) > 0.005f) return false;
        return true;
    }

    /** Drop from {@code raw} keys whose block can no longer carve, and keep previously hidden
     *  blocks for up to two missed updates. Returns the previous set when nothing changed. */
    private LongSet isocraftLinger(class_1937 world, LongSet raw) {
        // First drops raw cells that can no longer be carved, then keeps earlier hidden cells for
        // their grace period, and finally clears the misses of every raw cell.
        LongOpenHashSet out = new LongOpenHashSet(raw);
        LongIterator candidate = out.iterator();
        while (candidate.hasNext()) {
            long key = candidate.nextLong();
            scratch.method_10103(class_2338.method_10061(key), class_2338.method_10071(key),
                class_2338.method_10083(key));
            if (!isocraftCanEverCarve(world.method_8320(scratch))) {
                candidate.remove();
                lingerMisses.remove(key);
            }
        }
        LongIterator prev = hidden.iterator();
        while (prev.hasNext()) {
            long b = prev.nextLong();
            scratch.method_10103(class_2338.method_10061(b), class_2338.method_10071(b),
                class_2338.method_10083(b));
            if (!isocraftCanEverCarve(world.method_8320(scratch))) {
                lingerMisses.remove(b);
                continue;
            }
            // Cells still in raw do not count as misses.
            if (raw.contains(b)) continue;
            // addTo returns the old count, so misses is the new one: 1 and 2 keep the cell, 3
            // drops it.
            int misses = lingerMisses.addTo(b, 1) + 1;
            if (misses < LINGER_TICKS) {
                out.add(b);
                continue;
            }
            lingerMisses.remove(b);
        }
        LongIterator cur = raw.iterator();
        while (cur.hasNext()) lingerMisses.remove(cur.nextLong());
        // Same reference when nothing changed, so advanceAndPublish sees no change.
        if (out.equals(hidden)) return hidden;
        return out.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(out);
    }

    /** Collects occluding blocks between camera and player (plus canopy and water surface) and
     *  sets the fade targets of all tracked blocks. */
    private void recomputeTargets(class_1937 world, class_746 player, class_243 origin) {
        // Reset here; any flush that rejects a run sets it again.
        thickSightlineBlocked = false;
        Map<Long, OccluderCategory> hits = new HashMap<>();
        class_243 eye = player.method_33571();
        double eyeY = player.method_23320();
        double fadeRadius = IsoConfigs.get().reveal().fadeRadiusClamped();
        // Eleven segments from the origin to offset points around the eye. Each hit cell keeps the
        // first category it received.
        for (double[] o : OFFSETS) {
            sampleSegment(world, origin, eye.method_1031(o[0] * fadeRadius, o[1], o[2] * fadeRadius), eyeY, hits);
        }
        // Only segment hits count as sight occlusion; the canopy and water cells added below do
        // not.
        boolean sightOccluded = !hits.isEmpty();
        // With tree veil and canopy fade on, leaves around the eye and along the camera direction
        // are faded too. At scale 1 the bubble has radius 2 from 2 below to 6 above, narrowing to
        // radius 1 above 2. The camera ray uses radius 1 up to 5 blocks, then 2, for at most 32
        // blocks.
        if (GhostVeilPolicy.treeApertureOperational(IsoCompat.irisShaderState())
            && IsoConfigs.get().reveal().canopyFade()) {
            double scale = IsoConfigs.get().reveal().fadeRadiusClamped();
            int ex = class_3532.method_15357(eye.field_1352);
            int ey = class_3532.method_15357(eye.field_1351);
            int ez = class_3532.method_15357(eye.field_1350);
            int bubbleR = Math.max(1, (int) Math.round(2.0 * scale));
            int columnTop = Math.max(3, (int) Math.round(6.0 * scale));
            for (int dy = -bubbleR; dy <= columnTop; dy++) {
                int r = dy <= bubbleR ? bubbleR : Math.max(1, bubbleR - 1);
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++)
                        leafHit(world, hits, ex + dx, ey + dy, ez + dz);
            }
            double cdx = origin.field_1352 - eye.field_1352;
            double cdy = origin.field_1351 - eye.field_1351;
            double cdz = origin.field_1350 - eye.field_1350;
            // Length floored at 0.001 so a camera on the eye does not divide by zero.
            double clen = Math.max(0.001, Math.sqrt(cdx * cdx + cdy * cdy + cdz * cdz));
            cdx /= clen;
            cdy /= clen;
            cdz /= clen;
            double tMax = Math.min(clen + 1.5, 32.0);
            for (double t = 1.0; t <= tMax; t += 1.0) {
                int r = Math.max(1, (int) Math.round((t < 5.0 ? 1.0 : 2.0) * scale));
                int cx = class_3532.method_15357(eye.field_1352 + cdx * t);
                int cy = class_3532.method_15357(eye.field_1351 + cdy * t);
                int cz = class_3532.method_15357(eye.field_1350 + cdz * t);
                for (int ox = -r; ox <= r; ox++)
                    for (int oy = -r; oy <= r; oy++)
                        for (int oz = -r; oz <= r; oz++)
                            leafHit(world, hits, cx + ox, cy + oy, cz + oz);
            }
        }
        boolean submerged = player.method_5869();
        // Submerged under a full top cut with vanilla material effects: the water surface near the
        // eye is faded as roof.
        if (submerged && IsoCompat.fullTopCut() && IsoCompat.irisShaderState().allowsVanillaMaterialEffects()) {
            int ex = class_3532.method_15357(eye.field_1352);
            int ez = class_3532.method_15357(eye.field_1350);
            int sy = class_3532.method_15357(eyeY);
            // Highest fluid block in the eye column, at most 8 blocks up.
            int surface = Integer.MIN_VALUE;
            // If the eye cell has no fluid, the loop breaks at once, surface stays unset and
            // nothing is added.
            for (int yy = sy; yy <= sy + 8; yy++) {
                scratch.method_10103(ex, yy, ez);
                if (world.method_8320(scratch).method_26227().method_15769()) break;
                surface = yy;
            }
            // A disc of radius 2 × fade radius, with 0.4 slack in the squared test; e.g. fade 1
            // gives r 2 and r2 5.76, so offset (2, 2) at 8 is skipped and (2, 1) at 5 kept.
            if (RoomScanTopology.worldYFound(surface)) {
                double rad = 2.0 * IsoConfigs.get().reveal().fadeRadiusClamped();
                int r = (int) Math.ceil(rad);
                double r2 = (rad + 0.4) * (rad + 0.4);
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++) {
                        if (dx * dx + dz * dz > r2) continue;
                        scratch.method_10103(ex + dx, surface, ez + dz);
                        class_2680 st = world.method_8320(scratch);
                        scratch.method_10103(ex + dx, surface + 1, ez + dz);
                        // Only field_10382 cells with air directly above are added, and
                        // putIfAbsent keeps an earlier category.
                        if (st.method_27852(class_2246.field_10382) && world.method_8320(scratch).method_26215()) {
                            hits.putIfAbsent(class_2338.method_10064(ex + dx, surface, ez + dz),
                                OccluderCategory.ROOF);
                        }
                    }
            }
        }
        // Every hit gets target 1 and its latest category; tracked cells not hit this pass get
        // target 0 and fade out.
        for (Map.Entry<Long, OccluderCategory> e : hits.entrySet()) {
            Tracked tr = tracked.computeIfAbsent(e.getKey(), k -> new Tracked());
            tr.category = e.getValue();
            tr.target = 1.0f;
        }
        for (Map.Entry<Long, Tracked> e : tracked.entrySet()) {
            if (!hits.containsKey(e.getKey())) e.getValue().target = 0.0f;
        }
        // Being submerged counts as occluded even without hits.
        occluded = sightOccluded || submerged;
    }

    /** Classifies the cell at {@code scratch} for the flood fill. */
    private PortalTopology.CellKind isocraftCellKind(class_1937 world, class_2680 st) {
        // Coordinates are read from scratch, so the caller must set scratch to the cell of st
        // first.
        int x = scratch.method_10263();
        int y = scratch.method_10264();
        int z = scratch.method_10260();
        boolean physicallyPassable = st.method_26215() || st.method_26220(world, scratch).method_1110();
        PortalTopology.OpenPortalType portalType = isocraftOpenPortalType(st);
        // A passable cell that is not a portal may still be a virtual curtain above an open fence
        // gate.
        boolean virtualPortalCurtain = portalType == PortalTopology.OpenPortalType.NONE && physicallyPassable
            && isocraftOpenFenceGateCurtain(world, x, y, z);
        return PortalTopology.classify(physicallyPassable, portalType != PortalTopology.OpenPortalType.NONE,
            virtualPortalCurtain);
    }

    private boolean isocraftFloodInterior(class_1937 world, class_2680 st) {
        // Whether the flood may pass through this cell.
        return PortalTopology.expandsFlood(isocraftCellKind(world, st));
    }

    private boolean isocraftOpenPortal(class_2680 st) {
        return isocraftOpenPortalType(st) != PortalTopology.OpenPortalType.NONE;
    }

    private PortalTopology.OpenPortalType isocraftOpenPortalType(class_2680 st) {
        class_2248 block = st.method_26204();
        // Only blocks whose open property is set are portals, and only door, fence gate and
        // trapdoor kinds.
        if (st.method_28498(class_2741.field_12537) && st.method_11654(class_2741.field_12537)) {
            if (block instanceof class_2323) return PortalTopology.OpenPortalType.DOOR;
            if (block instanceof class_2349) return PortalTopology.OpenPortalType.FENCE_GATE;
            if (block instanceof class_2533) return PortalTopology.OpenPortalType.TRAPDOOR;
            return PortalTopology.OpenPortalType.NONE;
        }
        return PortalTopology.OpenPortalType.NONE;
    }

    /** Passable cells stacked above an open fence gate count as a portal curtain. Each column is
     *  scanned once over the curtain Y range and its curtain cells are cached. */
    private boolean isocraftOpenFenceGateCurtain(class_1937 world, int x, int y, int z) {
        // Each column is walked upward once. Passable cells above an open fence gate extend the
        // curtain while the policy allows the distance, and a solid cell or another portal resets
        // it.
        if (portalCurtainMaxY < portalCurtainMinY) return false;
        long column = class_2338.method_10064(x, 0, z);
        // add is true only the first time, so each column is scanned once per mask scan.
        if (portalCurtainColumns.add(column)) {
            boolean projecting = false;
            int distance = 0;
            for (int yy = portalCurtainMinY; yy <= portalCurtainMaxY; yy++) {
                portalScratch.method_10103(x, yy, z);
                class_2680 state = world.method_8320(portalScratch);
                PortalTopology.OpenPortalType type = isocraftOpenPortalType(state);
                if (type != PortalTopology.OpenPortalType.NONE) {
                    projecting = type == PortalTopology.OpenPortalType.FENCE_GATE;
                    distance = 0;
                } else if (!state.method_26215() && !state.method_26220(world, portalScratch).method_1110()) {
                    projecting = false;
                    distance = 0;
                } else if (projecting
                    && PortalTopology.extendsVerticalCurtain(PortalTopology.OpenPortalType.FENCE_GATE, ++distance)) {
                    portalCurtainCells.add(class_2338.method_10064(x, yy, z));
                } else if (projecting) {
                    projecting = false;
                }
            }
        }
        // The curtain result is read from the cache for every cell.
        return portalCurtainCells.contains(class_2338.method_10064(x, y, z));
    }

    private boolean isocraftCanEverCarve(class_2680 st) {
        // Air and interactive blocks are never carved.
        return !st.method_26215() && !IsoTargeting.isInteractive(st);
    }

    /** Convenience adapter for the shared carve policy. */
    private boolean isocraftCameraSafetyObstacle(class_1937 world, class_2680 state) {
        // The shape is tested at scratch, so callers must point scratch at the state's cell first.
        return CameraSafetyCarvePolicy.obstacle(isocraftCanEverCarve(state),
            !state.method_26220(world, scratch).method_1110(), state.method_27852(class_2246.field_10382));
    }

    /** Structural ceiling test for a player cell. */
    private RoomScanTopology.RoofStatus isocraftRoofStatus(class_1937 world, int x, int y,
        int z, int ceilingMaxY) {
        // At or above the heightmap top the cell is open sky.
        int topY = world.method_8624(class_2902.class_2903.field_13203, x, z);
        if (y >= topY) return RoomScanTopology.RoofStatus.OPEN_SKY;
        int scanTopY = Math.min(topY - 1, ceilingMaxY);
        for (int yy = y + 1; yy <= scanTopY; yy++)
            if (isocraftStructuralAt(world, x, yy, z)) return RoomScanTopology.RoofStatus.ROOFED;
        // No structural block up to scanTopY. The policy is told whether the scan reached the cell
        // under the top, meaning the ceiling cap did not cut it short.
        return RoomScanTopology.roofStatus(false, false, scanTopY >= topY - 1);
    }

    /** Whether the cells directly below and above let the flood expand through this cell. */
    private boolean isocraftHasVerticalFloodPartner(class_1937 world, int x, int y, int z) {
        // Both face-vertical neighbours are classified and the policy decides.
        scratch.method_10103(x, y - 1, z);
        boolean below = isocraftFloodInterior(world, world.method_8320(scratch));
        scratch.method_10103(x, y + 1, z);
        boolean above = isocraftFloodInterior(world, world.method_8320(scratch));
        return RoomScanTopology.expandsPassableCell(true, below, above);
    }

    /** Whether a structural block lies within three blocks below the feet. */
    private boolean isocraftLocalFloorSupported(class_1937 world, int x, int feetY, int z) {
        // Checks the three cells from feet - 1 down to feet - 3.
        for (int y = feetY - 1; y >= feetY - 3; y--)
            if (isocraftStructuralAt(world, x, y, z)) return true;
        return false;
    }

    /** Count full body-height wall faces in the thin local radius. */
    private int isocraftLocalBodyWallNeighbours(class_1937 world, int x, int feetY, int z) {
        // Counts the eight surrounding columns with structural cells at both feet and head height,
        // 0 to 8.
        int walls = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                if (isocraftStructuralAt(world, x + dx, feetY, z + dz)
                    && isocraftStructuralAt(world, x + dx, feetY + 1, z + dz)) {
                    walls++;
                }
            }
        return walls;
    }

    /** Count neighbouring columns with at least two structural blocks overhead. */
    private int isocraftLocalThickCoverNeighbours(class_1937 world, int x, int feetY, int z) {
        int covered = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                int structuralBlocks = 0;
                // Scans from feet + 2 up to feet + 15 and stops at two hits.
                for (int y = feetY + 2; y <= feetY + 15 && structuralBlocks < 2; y++) {
                    if (isocraftStructuralAt(world, x + dx, y, z + dz)) structuralBlocks++;
                }
                if (structuralBlocks >= 2) covered++;
            }
        return covered;
    }

    /** Local seed — supported body + deep embedment, plus enough walled or covered neighbours. */
    private boolean isocraftLocalSeedEligible(class_1937 world, int x, int feetY, int z,
        boolean feetPassable, boolean feetVerticalPartner) {
        // Cheap floor and passability tests run first; the embedment scans run only when they
        // pass.
        if (!feetPassable || !feetVerticalPartner || !isocraftLocalFloorSupported(world, x, feetY, z))
            return false;
        // 1.62 above the feet stands for the eye height.
        boolean deeplyEmbedded = isocraftDeeplyEmbedded(world, x, feetY + 1.62D, z);
        if (!deeplyEmbedded) return false;
        int bodyWallNeighbours = isocraftLocalBodyWallNeighbours(world, x, feetY, z);
        boolean stronglyEmbedded = false;
        int thickCoverNeighbours = 0;
        // Strong embedment and thick cover are measured only when fewer than four body walls
        // surround the cell.
        if (bodyWallNeighbours < 4) {
            stronglyEmbedded = isocraftStronglyEmbedded(world, x, feetY + 1.62D, z);
            if (stronglyEmbedded) thickCoverNeighbours = isocraftLocalThickCoverNeighbours(world, x, feetY, z);
        }
        return LocalCavePolicy.localSeedEligible(feetPassable, feetVerticalPartner, true, true,
            stronglyEmbedded, bodyWallNeighbours, thickCoverNeighbours);
    }

    private boolean isocraftStrongLocalSeedEligible(class_1937 world, int x, int feetY, int z,
        boolean feetPassable, boolean feetVerticalPartner) {
        // Strong seed: passable, supported feet that are covered overhead and strongly embedded.
        boolean floorSupported = feetPassable && feetVerticalPartner
            && isocraftLocalFloorSupported(world, x, feetY, z);
        if (!floorSupported) return false;
        return LocalCavePolicy.strongLocalSeedEligible(true, feetPassable, feetVerticalPartner, true,
            isocraftPlayerLocallyCovered(world, x, feetY, z),
            isocraftStronglyEmbedded(world, x, feetY + 1.62D, z));
    }

    /** Whether enough neighbouring columns have their surface deep above the eye. */
    private boolean isocraftDeeplyEmbedded(class_1937 world, int x, double eyeY, int z) {
        // Samples the eight neighbouring columns; the policy judges each top against the eye and
        // then the count.
        int covered = 0;
        int sampled = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                sampled++;
                int topY = world.method_8624(class_2902.class_2903.field_13203, x + dx, z + dz);
                if (LocalCavePolicy.deeplyCoveredColumn(topY, eyeY)) covered++;
            }
        return LocalCavePolicy.deeplyEmbedded(covered, sampled);
    }

    /** Whether the player column has a roof within the supported ceiling height. */
    private boolean isocraftPlayerLocallyCovered(class_1937 world, int x, int feetY, int z) {
        // The ceiling cap comes from the feet height and the 15-block upward radius.
        int ceilingMaxY = PortalTopology.maxSupportedCeilingY(feetY, ROOM_R_UP);
        return isocraftRoofStatus(world, x, feetY, z, ceilingMaxY) != RoomScanTopology.RoofStatus.OPEN_SKY;
    }

    /** Whether enough neighbouring columns are buried under structural blocks above the eye. */
    private boolean isocraftStronglyEmbedded(class_1937 world, int x, double eyeY, int z) {
        int covered = 0;
        int sampled = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                sampled++;
                int topY = world.method_8624(class_2902.class_2903.field_13203, x + dx, z + dz);
                if (!LocalCavePolicy.stronglyCoveredColumn(topY, eyeY)) continue;
                int structuralOverburdenBlocks = 0;
                // Counts structural cells from above the eye to below the column top, stopping at
                // 4.
                for (int y = class_3532.method_15357(eyeY) + 1; y < topY
                    && structuralOverburdenBlocks < 4; y++) {
                    if (isocraftStructuralAt(world, x + dx, y, z + dz)) structuralOverburdenBlocks++;
                }
                if (!LocalCavePolicy.stronglyBuriedColumn(topY, eyeY, structuralOverburdenBlocks)) continue;
                covered++;
            }
        return LocalCavePolicy.stronglyEmbedded(covered, sampled);
    }

    private boolean isocraftTouchesPreviousInterior(int x, int feetY, int z) {
        // Retain eligibility: the feet or head cell, or one of its horizontal neighbours, lay
        // inside the previous interior.
        if (!mask.enclosed()) return false;
        for (int dy = 0; dy <= 1; dy++) {
            int y = feetY + dy;
            if (mask.interiorTest(x, y, z) || mask.interiorTest(x + 1, y, z)
                || mask.interiorTest(x - 1, y, z) || mask.interiorTest(x, y, z + 1)
                || mask.interiorTest(x, y, z - 1)) {
                return true;
            }
        }
        return false;
    }

    private ComputedMask computeMask(class_1937 world, int fx, int fy, int fz,
        boolean preferLocalCave, boolean floorAware, boolean stableStorySupport) {
        ComputedMask legacy;
        // Local cave scans use radius 11; full scans clamp the configured radius to 8..22, e.g. 30
        // becomes 22.
        if (preferLocalCave) {
            legacy = isocraftScanMask(world, fx, fy, fz, 11, ROOM_R_UP, ROOM_R_DOWN, true, false);
        } else {
            int radiusXz = class_3532.method_15340(
                IsoConfigs.get().reveal().radiusXz(), 8, ROOM_R_XZ);
            legacy = isocraftScanMask(world, fx, fy, fz, radiusXz, ROOM_R_UP, ROOM_R_DOWN, false, true);
        }
        // Without floor awareness or an enclosure there is no story to pick, and clearing the
        // latch keeps an old band from applying later.
        if (!floorAware || !legacy.mask().enclosed()) {
            storyBandLatch.clear();
            return legacy;
        }
        StoryScopedMask scoped = isocraftScopeCurrentStory(world, legacy.mask(), fx, fy, fz,
            stableStorySupport);
        // Scan flags come from the unnarrowed scan; only the mask and floor may change.
        return new ComputedMask(scoped.mask(), legacy.localCave(), legacy.fullScanAttempted(),
            legacy.scanSeeded(), legacy.nearestOpenSkySteps(), scoped.floor());
    }

    /** Narrow the mask to the player's current story when the latch applies and the interior shrinks. */
    private StoryScopedMask isocraftScopeCurrentStory(class_1937 world, VisMask legacy,
        int fx, int fy, int fz, boolean stableStorySupport) {
        // Detect separators, choose a band around the probe height, and narrow only on an APPLY
        // decision.
        StorySeparators separators = isocraftDetectStorySeparators(world, legacy);
        int storyProbeY = isocraftStoryProbeY(world, legacy, fx, fy, fz);
        StoryBandSelector.Selection selection = StoryBandSelector.select(legacy.airMinY(),
            legacy.airMaxY(), storyProbeY, separators.ys());
        StoryBandLatch.Decision decision = storyBandLatch.observe(selection, stableStorySupport);
        if (decision != StoryBandLatch.Decision.APPLY) return new StoryScopedMask(legacy, FloorSnapshot.NONE);
        StoryScopedMask scoped = isocraftBuildStoryMask(legacy, selection.band(),
            separators.connectorApertures(), FloorLevel.resolve(selection.band(), separators.ys()),
            fx, storyProbeY, fz);
        // Narrowing is kept only with an active floor and strictly fewer interior cells.
        if (!scoped.floor().active() || scoped.mask().interiorCellCount()
            >= legacy.interiorCellCount()) {
            return new StoryScopedMask(legacy, FloorSnapshot.NONE);
        }
        return scoped;
    }

    private StorySeparators isocraftDetectStorySeparators(class_1937 world, VisMask legacy) {
        // Boundary cells, and the cells just below them, are tested as deck surfaces at their own
        // heights. Each height's columns are split into connected components, and each component
        // collects aperture columns. A component becomes a separator only if some aperture has a
        // traversable connector and the deck passes the policy with it.
        Map<Integer, LongOpenHashSet> structuralColumnsByY = new HashMap<>();

        LongIterator boundary = legacy.boundary().iterator();
        while (boundary.hasNext()) {
            long key = boundary.nextLong();
            int x = class_2338.method_10061(key);
            int y = class_2338.method_10071(key);
            int z = class_2338.method_10083(key);

            if (isocraftStoryDeckSurface(world, legacy, x, y, z)) {
                structuralColumnsByY
                    .computeIfAbsent(y, ignored -> new LongOpenHashSet())
                    .add(StoryDeckComponents.pack(x, z));
            }

            if (isocraftStoryDeckSurface(world, legacy, x, y - 1, z)) {
                structuralColumnsByY
                    .computeIfAbsent(y - 1, ignored -> new LongOpenHashSet())
                    .add(StoryDeckComponents.pack(x, z));
            }
        }

        if (structuralColumnsByY.isEmpty()) {
            return StorySeparators.NONE;
        }

        List<StoryDeckCandidate> decks = new ArrayList<>();
        for (Map.Entry<Integer, LongOpenHashSet> entry : structuralColumnsByY.entrySet()) {
            int y = entry.getKey();
            // Components are assessed separately, so two unconnected floors at one height do not
            // merge.
            for (LongSet component : StoryDeckComponents.partition(entry.getValue())) {
                StoryDeckAccumulator deck = new StoryDeckAccumulator();
                LongIterator solids = component.iterator();
                while (solids.hasNext()) {
                    long column = solids.nextLong();
                    deck.addSolid(StoryDeckComponents.unpackX(column), StoryDeckComponents.unpackZ(column));
                }

                // Bounds are copied before apertures are added, because addAperture widens the
                // accumulator's bounds.
                int componentMinX = deck.minX;
                int componentMaxX = deck.maxX;
                int componentMinZ = deck.minZ;
                int componentMaxZ = deck.maxZ;

                // Scan the structural bounds plus one ring around them; ring cells only count
                // as apertures when they touch a solid deck column.
                for (int x = componentMinX - 1; x <= componentMaxX + 1; x++) {
                    // Scans the solid bounds plus one ring; ring cells must touch a solid column.
                    for (int z = componentMinZ - 1; z <= componentMaxZ + 1; z++) {
                        boolean insideBounds = x >= componentMinX
                                               && x <= componentMaxX
                                               && z >= componentMinZ
                                               && z <= componentMaxZ;

                        // An aperture needs open interior at the deck level and directly above and
                        // below (or a stair or ladder below, as in a stairwell), so a hole must pass
                        // through the deck, not merely sit on it.
                        if ((insideBounds || deck.touchesSolid(x, z))
                            && legacy.interiorTest(x, y, z)
                            && (legacy.interiorTest(x, y - 1, z) || isocraftConnectorBelow(world, x, y, z))
                            && legacy.interiorTest(x, y + 1, z)) {
                            // An aperture column needs interior at deck level, above, and below or
                            // a connector below.
                            deck.addAperture(x, z);
                        }
                    }
                }

                decks.add(new StoryDeckCandidate(y, deck));
            }
        }

        IntArrayList separators = new IntArrayList();
        LongOpenHashSet connectorApertures = new LongOpenHashSet();
        for (StoryDeckCandidate candidate : decks) {
            StoryDeckAccumulator deck = candidate.deck();
            if (!deck.couldQualifyWithConnector()) {
                continue;
            }

            int y = candidate.y();
            LongOpenHashSet acceptedForDeck = new LongOpenHashSet();
            StoryConnectorRoutePolicy.Assessment connector =
                StoryConnectorRoutePolicy.Assessment.NONE;
            
            LongIterator apertures = deck.apertureColumns.iterator();
            while (apertures.hasNext()) {
                long column = apertures.nextLong();
                int x = StoryDeckComponents.unpackX(column);
                int z = StoryDeckComponents.unpackZ(column);
                // Every traversable aperture is accepted; the last traversable route found is the
                // one the deck is assessed with.
                StoryConnectorRoutePolicy.Assessment route =
                    isocraftFloorConnectorNear(world, legacy, x, y, z);
                if (route.traversable()) {
                    acceptedForDeck.add(class_2338.method_10064(x, y, z));
                    connector = route;
                }
            }

            // Accepted apertures count only if the deck qualifies with that route.
            if (deck.assess(connector).active() && !acceptedForDeck.isEmpty()) {
                connectorApertures.addAll(acceptedForDeck);
                separators.add(y);
            }
        }

        if (separators.isEmpty()) {
            return StorySeparators.NONE;
        }

        return new StorySeparators(separators.toIntArray(), LongSets.unmodifiable(connectorApertures));
    }


    private int isocraftStoryProbeY(class_1937 world, VisMask legacy, int x, int feetY, int z) {
        // Feet cell interior, or head cell not interior: probe the feet height.
        if (legacy.interiorTest(x, feetY, z) || !legacy.interiorTest(x, feetY + 1, z)) {
            return feetY;
        }

        // Non-deck feet cells are probed where they are.
        if (!isocraftStructuralDeckBlock(world, x, feetY, z)) {
            return feetY;
        }

        scratch.method_10103(x, feetY, z);
        class_2680 support = world.method_8320(scratch);
        class_265 shape = support.method_26220(world, scratch);
        // A deck block at the feet whose top is below 0.9999 (a partial-height deck) moves the
        // probe up one, where the interior starts.
        return !shape.method_1110()
               && shape.method_1105(class_2350.class_2351.field_11052) < 0.9999
               ? feetY + 1
               : feetY;
    }


    private boolean isocraftStoryDeckSurface(
        class_1937 world,
        VisMask legacy,
        int x,
        int y,
        int z
    ) {
        // A deck surface is a structural deck block with air above it.
        if (!isocraftStructuralDeckBlock(world, x, y, z)
            || !isocraftStoryAirAbove(world, legacy, x, y, z)) {
            return false;
        }

        // Either interior directly under, or a second deck block under with interior below it (a
        // two-thick floor).
        if (legacy.interiorTest(x, y - 1, z)) {
            return true;
        }

        return isocraftStructuralDeckBlock(world, x, y - 1, z)
               && legacy.interiorTest(x, y - 2, z);
    }


    private boolean isocraftStoryAirAbove(class_1937 world, VisMask legacy, int x, int y, int z) {
        // Air above, or a thin dressing at most about a quarter block tall (0.2501) with interior
        // two cells up.
        if (legacy.interiorTest(x, y + 1, z)) {
            return true;
        }

        if (!legacy.interiorTest(x, y + 2, z)) {
            return false;
        }

        scratch.method_10103(x, y + 1, z);
        class_2680 dressing = world.method_8320(scratch);
        class_265 shape = dressing.method_26220(world, scratch);
        return !shape.method_1110()
               && shape.method_1105(class_2350.class_2351.field_11052) <= 0.2501;
    }


    private boolean isocraftStructuralDeckBlock(class_1937 world, int x, int y, int z) {
        scratch.method_10103(x, y, z);
        class_2680 state = world.method_8320(scratch);
        // Leaves, the field_22414 tag, stairs, scaffolding and open portals are never decks.
        if (state.method_26164(class_3481.field_15503)
            || state.method_26164(class_3481.field_22414)
            || state.method_26204() instanceof class_2510
            || state.method_26204() instanceof class_3736
            || isocraftOpenPortal(state)) {
            return false;
        }

        class_265 shape = state.method_26220(world, scratch);
        if (shape.method_1110()) {
            return false;
        }

        double epsilon = 0.0001;
        // The rest must span the full cell in X and Z and be at least half a block tall, within
        // 1e-4.
        return shape.method_1091(class_2350.class_2351.field_11048) <= epsilon
               && shape.method_1105(class_2350.class_2351.field_11048) >= 1.0 - epsilon
               && shape.method_1091(class_2350.class_2351.field_11051) <= epsilon
               && shape.method_1105(class_2350.class_2351.field_11051) >= 1.0 - epsilon
               && shape.method_1105(class_2350.class_2351.field_11052)
                  - shape.method_1091(class_2350.class_2351.field_11052) >= 0.5 - epsilon;
    }


    private StoryScopedMask isocraftBuildStoryMask(
        VisMask legacy,
        StoryBand band,
        LongSet connectorApertures,
        FloorLevel level,
        int fx,
        int fy,
        int fz
    ) {
        // Without an interior cell in the band near the feet the unnarrowed mask is kept.
        long seed = isocraftFindStorySeed(legacy, band, fx, fy, fz);
        if (seed == Long.MIN_VALUE) {
            return new StoryScopedMask(legacy, FloorSnapshot.NONE);
        }

        int ox = legacy.originX();
        int oy = legacy.originY();
        int oz = legacy.originZ();

        // 6 × 6 × 6 × 8 = 1728 words, the same 48 × 24 × 48 bit layout as the scan masks (55296
        // bits / 32).
        int[] words = new int[6 * 6 * 6 * 8];
        int[] interiorWords = new int[6 * 6 * 6 * 8];
        LongOpenHashSet scopedBoundary = new LongOpenHashSet();
        LongOpenHashSet scopedColumns = new LongOpenHashSet();
        LongOpenHashSet visited = new LongOpenHashSet();
        LongArrayList queue = new LongArrayList();

        visited.add(seed);
        queue.add(seed);

        int airMinX = class_2338.method_10061(seed);
        int airMinY = class_2338.method_10071(seed);
        int airMinZ = class_2338.method_10083(seed);
        int airMaxX = airMinX;
        int airMaxY = airMinY;
        int airMaxZ = airMinZ;

        LongOpenHashSet upAccessEntries = new LongOpenHashSet();
        LongOpenHashSet downAccessEntries = new LongOpenHashSet();

        int cursor = 0;
        while (cursor < queue.size()) {
            long current = queue.getLong(cursor++);
            int cx = class_2338.method_10061(current);
            int cy = class_2338.method_10071(current);
            int cz = class_2338.method_10083(current);

            // Each reached cell is visible and interior, and its column is recorded.
            VisMask.set(words, ox, oy, oz, cx, cy, cz);
            VisMask.set(interiorWords, ox, oy, oz, cx, cy, cz);
            scopedColumns.add(class_2338.method_10064(cx, 0, cz));

            airMinX = Math.min(airMinX, cx);
            airMinY = Math.min(airMinY, cy);
            airMinZ = Math.min(airMinZ, cz);
            airMaxX = Math.max(airMaxX, cx);
            airMaxY = Math.max(airMaxY, cy);
            airMaxZ = Math.max(airMaxZ, cz);

            for (int[] direction : NEIGHBORS) {
                int nx = cx + direction[0];
                int ny = cy + direction[1];
                int nz = cz + direction[2];
                long next = class_2338.method_10064(nx, ny, nz);

                // Interior neighbours flood unless they are accepted connector apertures. Those
                // are only shown, and their entry cells are recorded as UP or DOWN access by the
                // separator height.
                if (legacy.interiorTest(nx, ny, nz)) {
                    if (connectorApertures.contains(next)) {
                        VisMask.set(words, ox, oy, oz, nx, ny, nz);

                        FloorAccessDirection accessDirection =
                            ny == band.upperSeparatorY()
                            ? FloorAccessDirection.UP
                            : ny == band.lowerSeparatorY()
                            ? FloorAccessDirection.DOWN
                            : null;

                        if (accessDirection != null) {
                            LongOpenHashSet entries =
                                accessDirection == FloorAccessDirection.UP
                                ? upAccessEntries
                                : downAccessEntries;
                            // Extra entries past 16 per direction are dropped.
                            if (entries.size() < MAX_FLOOR_ACCESS_CANDIDATES_PER_DIRECTION) {
                                entries.add(current);
                            }
                        }
                    } else if (visited.add(next)) {
                        queue.add(next);
                    }
                } else if (legacy.test(nx, ny, nz)) {
                    VisMask.set(words, ox, oy, oz, nx, ny, nz);
                    if (legacy.boundary().contains(next)) {
                        scopedBoundary.add(next);
                    } else {
                        long below = class_2338.method_10064(nx, ny - 1, nz);
                        if (legacy.boundary().contains(below)) {
                            VisMask.set(words, ox, oy, oz, nx, ny - 1, nz);
                            scopedBoundary.add(below);
                        }
                    }
                }
            }
        }

        // The flood must stay inside the band; leaking past it keeps the unnarrowed mask.
        if (airMinY < band.minInteriorY() || airMaxY > band.maxInteriorY()) {
            return new StoryScopedMask(legacy, FloorSnapshot.NONE);
        }

        VisMask scoped = new VisMask(
            true,
            ox,
            oy,
            oz,
            words,
            interiorWords,
            LongSets.unmodifiable(scopedBoundary),
            LongSets.unmodifiable(scopedColumns),
            airMinX,
            airMinY,
            airMinZ,
            airMaxX,
            airMaxY,
            airMaxZ
        );

        List<FloorAccess> accesses = new ArrayList<>(
            upAccessEntries.size() + downAccessEntries.size()
        );
        LongIterator up = upAccessEntries.iterator();
        while (up.hasNext()) {
            accesses.add(new FloorAccess(up.nextLong(), FloorAccessDirection.UP));
        }
        LongIterator down = downAccessEntries.iterator();
        while (down.hasNext()) {
            accesses.add(new FloorAccess(down.nextLong(), FloorAccessDirection.DOWN));
        }

        return new StoryScopedMask(
            scoped,
            new FloorSnapshot(band, accesses, level)
        );
    }


    private long isocraftFindStorySeed(
        VisMask legacy,
        StoryBand band,
        int fx,
        int fy,
        int fz
    ) {
        // Rings of Chebyshev radius 0..2, trying heights 0, +1, -1, +2, -2 inside each ring. The
        // first interior cell in the band wins; e.g. feet + 1 in ring 0 beats feet level in ring
        // 1.
        int[] verticalOffsets = { 0, 1, -1, 2, -2 };
        for (int radius = 0; radius <= 2; radius++) {
            for (int dy : verticalOffsets) {
                int y = fy + dy;
                if (!band.contains(y)) {
                    continue;
                }

                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // For ring radius above 0, only cells on the ring's edge are tried.
                        if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        int x = fx + dx;
                        int z = fz + dz;
                        if (legacy.interiorTest(x, y, z)) {
                            return class_2338.method_10064(x, y, z);
                        }
                    }
                }
            }
        }

        return Long.MIN_VALUE;
    }


    private StoryConnectorRoutePolicy.Assessment isocraftFloorConnectorNear(
        class_1937 world,
        VisMask legacy,
        int apertureX,
        int apertureY,
        int apertureZ
    ) {
        // Exact nearby connector first, kept only when landing coverage exists on both sides;
        // otherwise the full route search decides.
        StoryConnectorRoutePolicy.Assessment exact =
            isocraftExactFloorConnectorNear(world, legacy, apertureX, apertureY, apertureZ);
        // The exact match is only used when landings exist both below and above the
        // aperture; otherwise a full route search decides.
        return exact.traversable()
               && isocraftHasStoryLandingCoverage(
            world,
            legacy,
            apertureX,
            apertureY,
            apertureZ
        )
               ? exact
               : isocraftFindStoryConnectorRoute(
            world,
            legacy,
            apertureX,
            apertureY,
            apertureZ
        );
    }


    private boolean isocraftHasStoryLandingCoverage(
        class_1937 world,
        VisMask legacy,
        int apertureX,
        int apertureY,
        int apertureZ
    ) {
        // Scans the 9 × 9 box on the 8 layers other than the aperture's and stops once both sides
        // reach 6.
        int lower = 0;
        int upper = 0;

        for (
            int x = apertureX - STORY_CONNECTOR_RADIUS_XZ;
            x <= apertureX + STORY_CONNECTOR_RADIUS_XZ;
            x++
        ) {
            for (
                int y = apertureY - STORY_CONNECTOR_RADIUS_Y;
                y <= apertureY + STORY_CONNECTOR_RADIUS_Y;
                y++
            ) {
                if (y == apertureY) {
                    continue;
                }
                for (
                    int z = apertureZ - STORY_CONNECTOR_RADIUS_XZ;
                    z <= apertureZ + STORY_CONNECTOR_RADIUS_XZ;
                    z++
                ) {
                    if (isocraftStoryLanding(world, legacy, x, y, z)) {
                        if (y < apertureY) {
                            lower++;
                        } else {
                            upper++;
                        }
                        if (lower >= MIN_STORY_LANDING_CELLS_PER_SIDE && upper >= MIN_STORY_LANDING_CELLS_PER_SIDE) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }


    private StoryConnectorRoutePolicy.Assessment isocraftExactFloorConnectorNear(
        class_1937 world,
        VisMask legacy,
        int apertureX,
        int apertureY,
        int apertureZ
    ) {
        // Collects the mask's ladder, scaffolding and stair cells within 2 of the aperture.
        int minY = apertureY - 2;
        int maxY = apertureY + 2;
        LongOpenHashSet stairs = new LongOpenHashSet();
        LongOpenHashSet verticalRoutes = new LongOpenHashSet();
        for (int x = apertureX - 2; x <= apertureX + 2; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = apertureZ - 2; z <= apertureZ + 2; z++) {
                    scratch.method_10103(x, y, z);
                    class_2680 state = world.method_8320(scratch);
                    if (!legacy.test(x, y, z)) {
                        continue;
                    }
                    if (state.method_26204() instanceof class_2399
                        || state.method_26204() instanceof class_3736) {
                        verticalRoutes.add(class_2338.method_10064(x, y, z));
                    }
                    if (state.method_26204() instanceof class_2510) {
                        stairs.add(class_2338.method_10064(x, y, z));
                    }
                }
            }
        }

        LongIterator vertical = verticalRoutes.iterator();
        while (vertical.hasNext()) {
            long route = vertical.nextLong();
            int x = class_2338.method_10061(route);
            int y = class_2338.method_10071(route);
            int z = class_2338.method_10083(route);
            // A three-high ladder or scaffolding column next to the aperture (Chebyshev 1), with
            // its base at most 2 below it, counts.
            boolean adjacent = Math.max(Math.abs(x - apertureX), Math.abs(z - apertureZ)) <= 1;
            if (adjacent
                && y <= apertureY
                && y + 2 >= apertureY
                && verticalRoutes.contains(class_2338.method_10064(x, y + 1, z))
                && verticalRoutes.contains(class_2338.method_10064(x, y + 2, z))) {
                return new StoryConnectorRoutePolicy.Assessment(
                    true,
                    StoryConnectorRoutePolicy.Reason.ACTIVE_TRAVERSABLE_ROUTE,
                    3,
                    2
                );
            }
        }

        // Three stairs rising one cell per step in one horizontal direction count when any of them
        // is within 1 of the aperture and they are coherent.
        LongIterator iterator = stairs.iterator();
        while (iterator.hasNext()) {
            long stair = iterator.nextLong();
            int x = class_2338.method_10061(stair);
            int y = class_2338.method_10071(stair);
            int z = class_2338.method_10083(stair);
            if (y > apertureY || y + 2 < apertureY) {
                continue;
            }

            for (int[] direction : STORY_DECK_NEIGHBORS) {
                int middleX = x + direction[0];
                int middleZ = z + direction[1];
                int topX = x + direction[0] * 2;
                int topZ = z + direction[1] * 2;
                long middle = class_2338.method_10064(middleX, y + 1, middleZ);
                long top = class_2338.method_10064(topX, y + 2, topZ);
                boolean touchesAperture = isocraftNearStoryAperture(x, z, apertureX, apertureZ)
                    || isocraftNearStoryAperture(middleX, middleZ, apertureX, apertureZ)
                    || isocraftNearStoryAperture(topX, topZ, apertureX, apertureZ);
                if (!touchesAperture
                    || !stairs.contains(middle)
                    || !stairs.contains(top)
                    || !isocraftCoherentStoryStairs(world, stair, middle, top, direction[0], direction[1])) {
                    continue;
                }
                return new StoryConnectorRoutePolicy.Assessment(
                    true,
                    StoryConnectorRoutePolicy.Reason.ACTIVE_TRAVERSABLE_ROUTE,
                    3,
                    2
                );
            }
        }
        
        return StoryConnectorRoutePolicy.Assessment.NONE;
    }


    private StoryConnectorRoutePolicy.Assessment isocraftFindStoryConnectorRoute(
        class_1937 world,
        VisMask legacy,
        int apertureX,
        int apertureY,
        int apertureZ
    ) {
        // Builds a node map of connector and landing cells in the 9 × 9 × 9 box, then searches
        // breadth-first from lower to upper landings.
        Map<Long, StoryConnectorRoutePolicy.StepKind> nodes = new HashMap<>();
        LongArrayList lowerLandings = new LongArrayList();
        LongOpenHashSet upperLandings = new LongOpenHashSet();

        for (
            int x = apertureX - STORY_CONNECTOR_RADIUS_XZ;
            x <= apertureX + STORY_CONNECTOR_RADIUS_XZ;
            x++
        ) {
            for (
                int y = apertureY - STORY_CONNECTOR_RADIUS_Y;
                y <= apertureY + STORY_CONNECTOR_RADIUS_Y;
                y++
            ) {
                for (
                    int z = apertureZ - STORY_CONNECTOR_RADIUS_XZ;
                    z <= apertureZ + STORY_CONNECTOR_RADIUS_XZ;
                    z++
                ) {
                    if (!legacy.test(x, y, z)) {
                        continue;
                    }

                    scratch.method_10103(x, y, z);
                    class_2680 state = world.method_8320(scratch);
                    StoryConnectorRoutePolicy.StepKind kind =
                        isocraftStoryConnectorKind(state, y, apertureY);
                    long key = class_2338.method_10064(x, y, z);

                    // Connector kinds take priority. Other cells become landings when off the
                    // aperture level, interior with headroom, and resting on a non-leaf support
                    // with collision.
                    if (kind != null) {
                        nodes.put(key, kind);
                    } else if (y != apertureY
                               && isocraftStoryLanding(world, legacy, x, y, z)) {
                        nodes.put(key, StoryConnectorRoutePolicy.StepKind.LANDING);
                        if (y < apertureY) {
                            lowerLandings.add(key);
                        } else {
                            upperLandings.add(key);
                        }
                    }
                }
            }
        }

        // Needs 6 landings per side; e.g. 5 below and 20 above fails with no search.
        if (lowerLandings.size() < MIN_STORY_LANDING_CELLS_PER_SIDE || upperLandings.size() < MIN_STORY_LANDING_CELLS_PER_SIDE) {
            return StoryConnectorRoutePolicy.Assessment.NONE;
        }

        List<StoryRouteState> queue = new ArrayList<>();
        Map<StoryRouteState, StoryRouteState> parents = new HashMap<>();
        Map<StoryRouteState, Integer> depths = new HashMap<>();

        // Every lower landing is a root at depth 1 and is its own parent.
        for (int i = 0; i < lowerLandings.size(); i++) {
            long seed = lowerLandings.getLong(i);
            StoryRouteState root =
                new StoryRouteState(seed, 0, Long.MIN_VALUE, false, false, false);
            queue.add(root);
            parents.put(root, root);
            depths.put(root, 1);
        }

        int cursor = 0;
        while (cursor < queue.size()) {
            StoryRouteState current = queue.get(cursor++);
            int depth = depths.get(current);
            // Goal: an upper landing reached with two distinct authored cells, structural
            // connectors both below and at or above the aperture height, and a structural
            // connector near the aperture.
            if (upperLandings.contains(current.cell())
                && current.authoredCells() >= 2
                && current.structuralBelow()
                && current.structuralAtOrAbove()
                && current.touchedAperture()) {
                StoryConnectorRoutePolicy.Assessment assessment =
                    isocraftAssessStoryConnectorRoute(
                    nodes,
                    parents,
                    current,
                    apertureY,
                    apertureX,
                    apertureZ
                );
                if (assessment.traversable()) {
                    return assessment;
                }
            }

            // Paths are capped at depth 32.
            if (depth >= 32) {
                continue;
            }

            int cx = class_2338.method_10061(current.cell());
            int cy = class_2338.method_10071(current.cell());
            int cz = class_2338.method_10083(current.cell());
            StoryConnectorRoutePolicy.StepKind currentKind = nodes.get(current.cell());

            // Moves: four horizontal neighbours at dy -1, 0 and +1, plus straight up and down; 14
            // in all.
            for (int dy = -1; dy <= 1; dy++) {
                for (int[] horizontal : STORY_DECK_NEIGHBORS) {
                    isocraftEnqueueStoryRouteNeighbor(
                        nodes,
                        parents,
                        depths,
                        queue,
                        current,
                        currentKind,
                        depth,
                        apertureX,
                        apertureY,
                        apertureZ,
                        cx + horizontal[0],
                        cy + dy,
                        cz + horizontal[1]
                    );
                }
                if (dy != 0) {
                    isocraftEnqueueStoryRouteNeighbor(
                        nodes,
                        parents,
                        depths,
                        queue,
                        current,
                        currentKind,
                        depth,
                        apertureX,
                        apertureY,
                        apertureZ,
                        cx,
                        cy + dy,
                        cz
                    );
                }
            }
        }

        return StoryConnectorRoutePolicy.Assessment.NONE;
    }

    private void isocraftEnqueueStoryRouteNeighbor(Map<Long, StoryConnectorRoutePolicy.StepKind> nodes,
            Map<StoryRouteState, StoryRouteState> parents,
            Map<StoryRouteState, Integer> depths, List<StoryRouteState> queue, StoryRouteState current,
            StoryConnectorRoutePolicy.StepKind currentKind, int depth, int apertureX, int apertureY, int apertureZ,
            int x, int y, int z) {
        long next = class_2338.method_10064(x, y, z);
        StoryConnectorRoutePolicy.StepKind nextKind = nodes.get(next);
        // Only mapped cells can be stepped on.
        if (nextKind == null) {
            return;
        }
        // Landing-to-landing moves must stay at one height, so floors alone cannot form a
        // staircase.
        if (currentKind == StoryConnectorRoutePolicy.StepKind.LANDING
                && nextKind == StoryConnectorRoutePolicy.StepKind.LANDING
                && class_2338.method_10071(current.cell()) != y) {
            return;
        }
        StoryRouteState nextState = isocraftAdvanceStoryRouteState(current, next, nextKind, x, y, z,
                apertureX, apertureY, apertureZ);
        // Each distinct state is queued once; its first parent is kept.
        if (parents.containsKey(nextState)) {
            return;
        }
        parents.put(nextState, current);
        depths.put(nextState, depth + 1);
        queue.add(nextState);
    }

    private StoryRouteState isocraftAdvanceStoryRouteState(StoryRouteState current, long next,
            StoryConnectorRoutePolicy.StepKind nextKind,
            int nextX, int nextY, int nextZ, int apertureX, int apertureY, int apertureZ) {
        int authoredCells = current.authoredCells();
        long firstAuthoredCell = current.firstAuthoredCell();
        boolean structuralBelow = current.structuralBelow();
        boolean structuralAtOrAbove = current.structuralAtOrAbove();
        // A structural connector within one cell of the aperture, in all three axes, marks the
        // aperture as touched.
        boolean touchedAperture = current.touchedAperture()
                || (nextKind.structuralConnector()
                        && isocraftNearStoryRouteAperture(nextX, nextY, nextZ, apertureX, apertureY, apertureZ));
        // Counts distinct authored cells up to 2: the first is remembered, and a different second
        // one sets 2 and forgets the first.
        if (nextKind.authoredConnector()) {
            if (authoredCells == 0) {
                authoredCells = 1;
                firstAuthoredCell = next;
            } else if (authoredCells == 1 && next != firstAuthoredCell) {
                authoredCells = 2;
                firstAuthoredCell = Long.MIN_VALUE;
            }
        }
        if (nextKind.structuralConnector()) {
            structuralBelow |= nextY < apertureY;
            structuralAtOrAbove |= nextY >= apertureY;
        }
        return new StoryRouteState(
                next,
                authoredCells,
                firstAuthoredCell,
                structuralBelow,
                structuralAtOrAbove,
                touchedAperture);
    }

    private boolean isocraftNearStoryRouteAperture(int x, int y, int z, int apertureX, int apertureY, int apertureZ) {
        return Math.max(Math.abs(x - apertureX), Math.abs(z - apertureZ)) <= 1
                && Math.abs(y - apertureY) <= 1;
    }

    private StoryConnectorRoutePolicy.Assessment isocraftAssessStoryConnectorRoute(
            Map<Long, StoryConnectorRoutePolicy.StepKind> nodes,
            Map<StoryRouteState, StoryRouteState> parents, StoryRouteState destination,
            int apertureY, int apertureX, int apertureZ) {
        // Walks parents back to the self-parented root, then reverses to get the route from lower
        // landing to goal.
        List<StoryConnectorRoutePolicy.RouteStep> route = new ArrayList<>();
        StoryRouteState current = destination;
        while (true) {
            StoryConnectorRoutePolicy.StepKind kind = nodes.get(current.cell());
            if (kind == null) {
                return StoryConnectorRoutePolicy.Assessment.NONE;
            }
            route.add(new StoryConnectorRoutePolicy.RouteStep(
                    class_2338.method_10061(current.cell()),
                    class_2338.method_10071(current.cell()),
                    class_2338.method_10083(current.cell()),
                    kind));
            StoryRouteState parent = parents.get(current);
            if (parent == null) {
                return StoryConnectorRoutePolicy.Assessment.NONE;
            }
            // The route root is its own parent.
            if (parent.equals(current)) {
                break;
            }
            current = parent;
        }
        Collections.reverse(route);
        return StoryConnectorRoutePolicy.assess(route, apertureY, apertureX, apertureZ);
    }

    private StoryConnectorRoutePolicy.StepKind isocraftStoryConnectorKind(class_2680 state, int y, int apertureY) {
        // Stairs count only in their bottom half, slabs only off the aperture level, and trapdoors
        // only when open.
        if (state.method_26204() instanceof class_2510) {
            return state.method_28498(class_2741.field_12518)
                    && state.method_11654(class_2741.field_12518) == class_2760.field_12617
                    ? StoryConnectorRoutePolicy.StepKind.STAIR : null;
        }
        if (state.method_26204() instanceof class_2399) {
            return StoryConnectorRoutePolicy.StepKind.LADDER;
        }
        if (state.method_26204() instanceof class_3736) {
            return StoryConnectorRoutePolicy.StepKind.SCAFFOLDING;
        }
        if (state.method_26204() instanceof class_2482 && y != apertureY) {
            return StoryConnectorRoutePolicy.StepKind.WALKABLE_STEP;
        }
        if (state.method_26204() instanceof class_2533 && isocraftOpenPortal(state)) {
            return StoryConnectorRoutePolicy.StepKind.HATCH;
        }
        return null;
    }

    /** Whether a stair, ladder, scaffolding or open hatch fills the cell under a deck-level hole. */
    private boolean isocraftConnectorBelow(class_1937 world, int x, int y, int z) {
        // Reads the cell below and classifies it as if the aperture were one level up.
        StoryConnectorRoutePolicy.StepKind kind =
            isocraftStoryConnectorKind(world.method_8320(scratch.method_10103(x, y - 1, z)), y - 1, y);
        return kind != null && kind.structuralConnector();
    }

    private boolean isocraftStoryLanding(class_1937 world, VisMask legacy, int x, int y, int z) {
        // Needs interior at the cell and above, and a non-leaf, non-open-portal support with
        // collision.
        if (!legacy.interiorTest(x, y, z) || !legacy.interiorTest(x, y + 1, z)) {
            return false;
        }
        scratch.method_10103(x, y - 1, z);
        class_2680 support = world.method_8320(scratch);
        return !support.method_26164(class_3481.field_15503)
                && !isocraftOpenPortal(support)
                && !support.method_26220(world, scratch).method_1110();
    }

    private boolean isocraftNearStoryAperture(int x, int z, int apertureX, int apertureZ) {
        // Horizontal Chebyshev distance of at most 1.
        return Math.max(Math.abs(x - apertureX), Math.abs(z - apertureZ)) <= 1;
    }

    private boolean isocraftCoherentStoryStairs(class_1937 world, long first, long middle, long top, int stepX, int stepZ) {
        // All three must be stairs with facing and half properties, all bottom half, facing the
        // same way, on the axis of the step.
        scratch.method_10103(class_2338.method_10061(first), class_2338.method_10071(first), class_2338.method_10083(first));
        class_2680 firstState = world.method_8320(scratch);
        scratch.method_10103(class_2338.method_10061(middle), class_2338.method_10071(middle), class_2338.method_10083(middle));
        class_2680 middleState = world.method_8320(scratch);
        scratch.method_10103(class_2338.method_10061(top), class_2338.method_10071(top), class_2338.method_10083(top));
        class_2680 topState = world.method_8320(scratch);
        if (!(firstState.method_26204() instanceof class_2510) || !(middleState.method_26204() instanceof class_2510)
                || !(topState.method_26204() instanceof class_2510)
                || !firstState.method_28498(class_2741.field_12481)
                || !middleState.method_28498(class_2741.field_12481)
                || !topState.method_28498(class_2741.field_12481)
                || !firstState.method_28498(class_2741.field_12518)
                || !middleState.method_28498(class_2741.field_12518)
                || !topState.method_28498(class_2741.field_12518)) {
            return false;
        }
        class_2350 facing = firstState.method_11654(class_2741.field_12481);
        boolean bottom = firstState.method_11654(class_2741.field_12518) == class_2760.field_12617
                && middleState.method_11654(class_2741.field_12518) == class_2760.field_12617
                && topState.method_11654(class_2741.field_12518) == class_2760.field_12617;
        boolean sameFacing = facing == middleState.method_11654(class_2741.field_12481)
                && facing == topState.method_11654(class_2741.field_12481);
        boolean parallel = stepX != 0
                ? facing.method_10166() == class_2350.class_2351.field_11048
                : stepZ != 0 && facing.method_10166() == class_2350.class_2351.field_11051;
        return bottom && sameFacing && parallel;
    }

    /**
     * Finds a seed near the feet and floods the room. Cells with open sky, failed structure tests
     * or a blown budget fall back to a bounded local scan, or yield open field.
     */
    private ComputedMask isocraftScanMask(class_1937 world, int fx, int fy, int fz,
            int radiusXz, int radiusUp, int radiusDown, boolean localAttempt, boolean fullScanAttempted) {
        // Curtain caches are reset per scan, and the curtain range spans from one below the floor
        // limit to the ceiling cap.
        int ceilingMaxY = PortalTopology.maxSupportedCeilingY(fy, radiusUp);
        portalCurtainColumns.clear();
        portalCurtainCells.clear();
        portalCurtainMinY = fy - radiusDown - 1;
        portalCurtainMaxY = ceilingMaxY;
        int sx = fx;
        int sy = fy;
        int sz = fz;
        boolean seeded = false;
        scratch.method_10103(fx, fy, fz);
        class_2680 feetState = world.method_8320(scratch);
        boolean feetPortal = isocraftOpenPortal(feetState);
        boolean feetPassable = isocraftFloodInterior(world, feetState);
        boolean feetVerticalPartner = feetPassable && isocraftHasVerticalFloodPartner(world, fx, fy, fz);

        // Feet in an open portal: PortalTopology picks a neighbour from floodability, roof and
        // previous interior; with none the result is open field.
        if (feetPortal) {
            boolean[] floodable = new boolean[NEIGHBORS.length];
            boolean[] roofed = new boolean[NEIGHBORS.length];
            boolean[] previousInterior = new boolean[NEIGHBORS.length];
            for (int i = 0; i < NEIGHBORS.length; i++) {
                int nx = fx + NEIGHBORS[i][0];
                int ny = fy + NEIGHBORS[i][1];
                int nz = fz + NEIGHBORS[i][2];
                scratch.method_10103(nx, ny, nz);
                floodable[i] = isocraftFloodInterior(world, world.method_8320(scratch))
                        && isocraftHasVerticalFloodPartner(world, nx, ny, nz);
                roofed[i] = floodable[i] && isocraftRoofStatus(world, nx, ny, nz, ceilingMaxY)
                        == RoomScanTopology.RoofStatus.ROOFED;
                previousInterior[i] = mask.interiorTest(nx, ny, nz);
            }
            int seedDirection = PortalTopology.selectPortalSeed(floodable, roofed, previousInterior);
            if (seedDirection >= 0) {
                sx = fx + NEIGHBORS[seedDirection][0];
                sy = fy + NEIGHBORS[seedDirection][1];
                sz = fz + NEIGHBORS[seedDirection][2];
                seeded = true;
            }
        }
        if (feetPortal && !seeded) {
            return new ComputedMask(VisMask.NONE, false, fullScanAttempted, false, Integer.MAX_VALUE, FloorSnapshot.NONE);
        }

        // Seed order: feet cell if roofed, then head cell, then a roofed horizontal neighbour at
        // feet or head height. Local and strong local seeds come last and force a bounded local
        // scan.
        if (feetVerticalPartner && isocraftRoofStatus(world, fx, fy, fz, ceilingMaxY)
                == RoomScanTopology.RoofStatus.ROOFED) {
            seeded = true;
        }
        if (!seeded) {
            scratch.method_10103(fx, fy + 1, fz);
            if (isocraftFloodInterior(world, world.method_8320(scratch))
                    && isocraftHasVerticalFloodPartner(world, fx, fy + 1, fz)
                    && isocraftRoofStatus(world, fx, fy + 1, fz, ceilingMaxY) == RoomScanTopology.RoofStatus.ROOFED) {
                sy = fy + 1;
                seeded = true;
            }
        }
        if (!seeded) {
            // Counts roofed directions; the first roofed one found becomes the candidate seed.
            int roofedDirections = 0;
            int candidateX = fx, candidateY = fy, candidateZ = fz;
            int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] direction : directions) {
                boolean directionRoofed = false;
                for (int dy = 0; dy <= 1; dy++) {
                    int px = fx + direction[0];
                    int py = fy + dy;
                    int pz = fz + direction[1];
                    scratch.method_10103(px, py, pz);
                    if (!isocraftFloodInterior(world, world.method_8320(scratch))
                            || !isocraftHasVerticalFloodPartner(world, px, py, pz)
                            || isocraftRoofStatus(world, px, py, pz, ceilingMaxY)
                                    != RoomScanTopology.RoofStatus.ROOFED) {
                        continue;
                    }
                    if (roofedDirections == 0) {
                        candidateX = px;
                        candidateY = py;
                        candidateZ = pz;
                    }
                    directionRoofed = true;
                    break;
                }
                if (directionRoofed) {
                    roofedDirections++;
                }
            }
            if (StructuralRoomClassifier.seedEligible(feetPassable, roofedDirections)) {
                sx = candidateX;
                sy = candidateY;
                sz = candidateZ;
                seeded = true;
            }
        }
        boolean forcedLocalSeed = false;
        if (!seeded && !feetPortal && isocraftLocalSeedEligible(
                world, fx, fy, fz, feetPassable, feetVerticalPartner)) {
            seeded = true;
            forcedLocalSeed = true;
        }
        if (!seeded && !feetPortal && isocraftStrongLocalSeedEligible(
                world, fx, fy, fz, feetPassable, feetVerticalPartner)) {
            seeded = true;
            forcedLocalSeed = true;
        }
        if (!seeded) {
            return new ComputedMask(VisMask.NONE, false, fullScanAttempted, false, Integer.MAX_VALUE, FloorSnapshot.NONE);
        }
        // Fall back to a bounded local scan around the feet.
        if (forcedLocalSeed && !localAttempt) {
            // The full scan becomes a bounded local one with radius 11.
            return isocraftScanMask(world, fx, fy, fz, 11, ROOM_R_UP, ROOM_R_DOWN, true, true);
        }
        if (localAttempt) {
            return isocraftScanLocalMask(
                    world, fx, fy, fz, sx, sy, sz, radiusXz, radiusUp, radiusDown, fullScanAttempted);
        }

        // Origin places the feet 24 cells from the low X and Z edges of the 48-wide box; Y uses a
        // biased origin.
        int ox = fx - 24;
        int oy = RoomScanTopology.biasedMaskOriginY(fy, radiusDown);
        int oz = fz - 24;
        int[] words = new int[1728];
        int[] interiorWords = new int[1728];
        LongOpenHashSet boundary = new LongOpenHashSet();
        LongOpenHashSet columns = new LongOpenHashSet();
        columns.add(class_2338.method_10064(sx, 0, sz));
        LongOpenHashSet visited = new LongOpenHashSet();
        LongArrayList queue = new LongArrayList();
        IntArrayList queueDistances = new IntArrayList();
        visited.add(class_2338.method_10064(sx, sy, sz));
        queue.add(class_2338.method_10064(sx, sy, sz));
        queueDistances.add(0);
        VisMask.set(words, ox, oy, oz, sx, sy, sz);
        VisMask.set(interiorWords, ox, oy, oz, sx, sy, sz);
        int airMinX = sx, airMinY = sy, airMinZ = sz, airMaxX = sx, airMaxY = sy, airMaxZ = sz;
        // Counts dequeued cells toward the flood budget.
        int cells = 0;
        int queueCursor = 0;
        int nearestOpenSkySteps = Integer.MAX_VALUE;
        while (queueCursor < queue.size()) {
            cells++;
            // Over budget, the scan falls back to a bounded local scan.
            if (RoomScanTopology.floodBudgetExceeded(cells)) {
                if (localAttempt) {
                    return new ComputedMask(
                            VisMask.NONE, false, fullScanAttempted, true, nearestOpenSkySteps, FloorSnapshot.NONE);
                }
                return isocraftScanMask(world, fx, fy, fz, 11, ROOM_R_UP, ROOM_R_DOWN, true, true);
            }
            long cur = queue.getLong(queueCursor);
            int currentDistance = queueDistances.getInt(queueCursor++);
            int cx = class_2338.method_10061(cur);
            int cy = class_2338.method_10071(cur);
            int cz = class_2338.method_10083(cur);
            for (int[] d : NEIGHBORS) {
                int nx = cx + d[0];
                int ny = cy + d[1];
                int nz = cz + d[2];
                // Cells up to radius + 1 are read, but only those inside the radius expand; the
                // outer ring only feeds the edge tests.
                boolean outsideInterior = Math.abs(nx - fx) > radiusXz || Math.abs(nz - fz) > radiusXz
                        || ny > fy + radiusUp || ny < fy - radiusDown;
                if (Math.abs(nx - fx) > radiusXz + 1 || Math.abs(nz - fz) > radiusXz + 1
                        || ny > fy + radiusUp + 1 || ny < fy - radiusDown - 1) {
                    continue;
                }
                long nk = class_2338.method_10064(nx, ny, nz);
                if (!visited.add(nk)) {
                    continue;
                }
                scratch.method_10103(nx, ny, nz);
                class_2680 st = world.method_8320(scratch);
                PortalTopology.CellKind cellKind = isocraftCellKind(world, st);
                // Open portals are shown and bounded but never crossed.
                if (cellKind == PortalTopology.CellKind.OPEN_PORTAL) {
                    VisMask.set(words, ox, oy, oz, nx, ny, nz);
                    boundary.add(nk);
                } else if (PortalTopology.expandsFlood(cellKind)) {
                    // A passable edge cell beyond the radius with a vertical partner and open sky
                    // records its distance; when the policy flags it, the full scan restarts as a
                    // local one.
                    if (outsideInterior) {
                        if (!localAttempt) {
                            boolean verticalPartner = isocraftHasVerticalFloodPartner(world, nx, ny, nz);
                            RoomScanTopology.RoofStatus edgeRoofStatus = verticalPartner
                                    ? isocraftRoofStatus(world, nx, ny, nz, ceilingMaxY)
                                    : RoomScanTopology.RoofStatus.OPEN_SKY;
                            if (verticalPartner && edgeRoofStatus == RoomScanTopology.RoofStatus.OPEN_SKY) {
                                nearestOpenSkySteps = Math.min(nearestOpenSkySteps, currentDistance + 1);
                            }
                            if (RoomScanTopology.requiresLocalFallbackAtSyntheticEdge(
                                    false, verticalPartner, edgeRoofStatus)) {
                                return isocraftScanMask(world, fx, fy, fz, 11, ROOM_R_UP, ROOM_R_DOWN, true, true);
                            }
                        } else if (RoomScanTopology.revealsSyntheticEdgeAperture(
                                localAttempt, PortalTopology.expandsFlood(cellKind))) {
                            isocraftRevealLocalEdgeApron(world, nx, ny, nz, ox, oy, oz, words);
                        }
                        continue;
                    }
                    // No vertical partner: shown but not expanded.
                    if (!isocraftHasVerticalFloodPartner(world, nx, ny, nz)) {
                        VisMask.set(words, ox, oy, oz, nx, ny, nz);
                        continue;
                    }
                    RoomScanTopology.RoofStatus roofStatus =
                            isocraftRoofStatus(world, nx, ny, nz, ceilingMaxY);
                    // Open sky stops the flood. The cell and a non-floodable cell under it are
                    // shown, the latter as boundary, and the step count updates
                    // nearestOpenSkySteps.
                    if (!RoomScanTopology.expandsBoundedFlood(roofStatus)) {
                        nearestOpenSkySteps = Math.min(nearestOpenSkySteps, currentDistance + 1);
                        VisMask.set(words, ox, oy, oz, nx, ny, nz);
                        if (ny - 1 >= fy - radiusDown - 1) {
                            scratch.method_10103(nx, ny - 1, nz);
                            class_2680 below = world.method_8320(scratch);
                            if (!isocraftFloodInterior(world, below)) {
                                VisMask.set(words, ox, oy, oz, nx, ny - 1, nz);
                                boundary.add(class_2338.method_10064(nx, ny - 1, nz));
                            }
                        }
                        continue;
                    }
                    // Roofed interior cell: marked, queued one step further, and added to the air
                    // bounds.
                    VisMask.set(words, ox, oy, oz, nx, ny, nz);
                    VisMask.set(interiorWords, ox, oy, oz, nx, ny, nz);
                    queueDistances.add(currentDistance + 1);
                    queue.add(nk);
                    columns.add(class_2338.method_10064(nx, 0, nz));
                    // else-if is enough, since bounds start at the seed and a value below the min
                    // cannot also exceed the max.
                    if (nx < airMinX) airMinX = nx; else if (nx > airMaxX) airMaxX = nx;
                    if (ny < airMinY) airMinY = ny; else if (ny > airMaxY) airMaxY = ny;
                    if (nz < airMinZ) airMinZ = nz; else if (nz > airMaxZ) airMaxZ = nz;
                } else {
                    // Solid: shown and added to the boundary.
                    VisMask.set(words, ox, oy, oz, nx, ny, nz);
                    boundary.add(nk);
                }
            }
        }

        // A full scan must also pass the structural classifier. Failing it falls back to a local
        // scan when a local seed is eligible, else returns open field.
        if (!localAttempt) {
            StructuralRoomClassifier.Metrics metrics = isocraftStructuralMetrics(
                    world, fx, fy, fz, radiusXz, radiusUp, ox, oy, oz, interiorWords, boundary);
            boolean retainEligible = isocraftTouchesPreviousInterior(fx, fy, fz);
            StructuralRoomClassifier.Result classification = StructuralRoomClassifier.classify(metrics, retainEligible);
            if (!classification.interior()) {
                if (isocraftLocalSeedEligible(
                        world, fx, fy, fz, feetPassable, feetVerticalPartner)) {
                    return isocraftScanMask(world, fx, fy, fz, 11, ROOM_R_UP, ROOM_R_DOWN, true, true);
                }
                return new ComputedMask(VisMask.NONE, false, fullScanAttempted, true, nearestOpenSkySteps, FloorSnapshot.NONE);
            }
        }
        VisMask completed = new VisMask(true, ox, oy, oz, words, interiorWords,
                LongSets.unmodifiable(boundary), LongSets.unmodifiable(columns),
                airMinX, airMinY, airMinZ, airMaxX, airMaxY, airMaxZ);
        return new ComputedMask(completed, localAttempt, fullScanAttempted, true, nearestOpenSkySteps, FloorSnapshot.NONE);
    }

	private ComputedMask isocraftScanLocalMask(class_1937 world, int fx, int fy, int fz, int sx, int sy, int sz,
			int radiusXz, int radiusUp, int radiusDown, boolean fullScanAttempted) {
		// Bounded cave flood driven by LocalCaveGeodesic, which hands out settled cells with their
		// horizontal step counts. Cells past the horizontal reveal range are not expanded, and an
		// apron is drawn around frontier cells never brought into range.
		final int ceilingMaxY = PortalTopology.maxSupportedCeilingY(fy, radiusUp);
		final int ox = fx - 24, oy = RoomScanTopology.biasedMaskOriginY(fy, radiusDown), oz = fz - 24;
		final int[] words = new int[1728], interior = new int[1728];
		final LongOpenHashSet boundary = new LongOpenHashSet();
		final LongOpenHashSet columns = new LongOpenHashSet();
		// Kinds are cached for this scan and shared with the open-sky probe.
		final Long2IntOpenHashMap cellKinds = new Long2IntOpenHashMap();
		cellKinds.defaultReturnValue(-1);
		int minX = sx, minY = sy, minZ = sz, maxX = sx, maxY = sy, maxZ = sz, visited = 0;
		// Open-sky distance is probed first, up to 4 steps.
		final int nearestOpenSkySteps = isocraftNearestLocalOpenSkySteps(world, sx, sy, sz, fx, fy, fz,
				radiusXz, radiusUp, radiusDown, ceilingMaxY, cellKinds);
		final LocalCaveGeodesic caveGeodesic = new LocalCaveGeodesic(class_2338.method_10064(sx, sy, sz));
		// Cheapest horizontal step count seen for each passable neighbour inside the interior.
		final Long2IntOpenHashMap revealSeeds = new Long2IntOpenHashMap();
		revealSeeds.defaultReturnValue(Integer.MAX_VALUE);
		for (LocalCaveGeodesic.Cell cell; (cell = caveGeodesic.pollSettled()) != null;) {
			visited++;
			if (RoomScanTopology.floodBudgetExceeded(visited)) {
				// Over budget: give up with an empty mask.
				return new ComputedMask(VisMask.NONE, false, fullScanAttempted, true, nearestOpenSkySteps, FloorSnapshot.NONE);
			}
			final long packed = cell.position();
			final int x = class_2338.method_10061(packed);
			final int y = class_2338.method_10071(packed);
			final int z = class_2338.method_10083(packed);
			VisMask.set(words, ox, oy, oz, x, y, z);
			VisMask.set(interior, ox, oy, oz, x, y, z);
			columns.add(class_2338.method_10064(x, 0, z));
			if (x < minX) minX = x; else if (x > maxX) maxX = x;
			if (y < minY) minY = y; else if (y > maxY) maxY = y;
			if (z < minZ) minZ = z; else if (z > maxZ) maxZ = z;

			for (final int[] d : NEIGHBORS) {
				final int nx = x + d[0], ny = y + d[1], nz = z + d[2];
				// Same interior radius and one-cell read ring as the full scan.
				final boolean outsideInterior = Math.abs(nx - fx) > radiusXz
						|| Math.abs(nz - fz) > radiusXz
						|| ny > fy + radiusUp || ny < fy - radiusDown;
				if (Math.abs(nx - fx) > radiusXz + 1 || Math.abs(nz - fz) > radiusXz + 1
						|| ny > fy + radiusUp + 1 || ny < fy - radiusDown - 1) continue;
				final long nk = class_2338.method_10064(nx, ny, nz);
				final int kind = isocraftCachedLocalCellKind(world, nx, ny, nz, nk, ceilingMaxY, cellKinds);

				// Solids and portals bound the interior.
				if (kind == LOCAL_CELL_SOLID) {
					VisMask.set(words, ox, oy, oz, nx, ny, nz);
					boundary.add(nk);
				} else if (kind == LOCAL_CELL_PORTAL) {
					VisMask.set(words, ox, oy, oz, nx, ny, nz);
					boundary.add(nk);
				} else if (outsideInterior) {
					// Draw a one-ring visual apron outside the interior, but never seed from it.
					isocraftRevealLocalEdgeApron(world, nx, ny, nz, ox, oy, oz, words);
				} else {
					// Vertical and horizontal moves may cost differently; LocalCavePolicy gives
					// the count after the edge.
					final int nextSteps = LocalCavePolicy.horizontalStepsAfterEdge(cell.horizontalSteps(), d[1] != 0);
					// Keeps the cheapest count seen per neighbour for the apron pass.
					if (nextSteps < revealSeeds.get(nk)) revealSeeds.put(nk, nextSteps);
					// Beyond the horizontal reveal range the neighbour is neither revealed nor expanded.
					if (!LocalCavePolicy.withinHorizontalReveal(nextSteps)) continue;
					if (kind == LOCAL_CELL_PASSABLE_STOP) {
						// No vertical flood partner: reveal the cell but do not expand from it.
						VisMask.set(words, ox, oy, oz, nx, ny, nz);
					} else if (kind == LOCAL_CELL_SKY_STOP) {
						// Sky stops are handled as in the full scan: shown, with a non-floodable
						// cell under them as boundary.
						VisMask.set(words, ox, oy, oz, nx, ny, nz);
						if (ny - 1 >= fy - radiusDown - 1) {
							scratch.method_10103(nx, ny - 1, nz);
							final class_2680 below = world.method_8320(scratch);
							if (!isocraftFloodInterior(world, below)) {
								VisMask.set(words, ox, oy, oz, nx, ny - 1, nz);
								boundary.add(class_2338.method_10064(nx, ny - 1, nz));
							}
						}
					} else {
						// Interior cells are relaxed into the geodesic instead of queued directly.
						caveGeodesic.relaxFrom(nk, cell.horizontalSteps(), d[1] != 0);
					}
				}
			}
		}
		// Reveal an apron around frontier cells that the geodesic never brought within the
		// horizontal reveal range.
		for (final var seed : revealSeeds.long2IntEntrySet()) {
			// Only frontier cells the policy marks for an apron are considered.
			if (!LocalCavePolicy.horizontalApron(seed.getIntValue())) continue;
			final long packed = seed.getLongKey();
			// Cells the geodesic reached within range were already revealed.
			if (LocalCavePolicy.withinHorizontalReveal(caveGeodesic.bestHorizontalSteps(packed))) continue;
			isocraftRevealLocalEdgeApron(world, class_2338.method_10061(packed),
					class_2338.method_10071(packed), class_2338.method_10083(packed), ox, oy, oz, words);
		}

		final VisMask mask = new VisMask(true, ox, oy, oz, words, interior, LongSets.unmodifiable(boundary),
				LongSets.unmodifiable(columns), minX, minY, minZ, maxX, maxY, maxZ);
		return new ComputedMask(mask, true, fullScanAttempted, true, nearestOpenSkySteps, FloorSnapshot.NONE);
	}

	private int isocraftNearestLocalOpenSkySteps(class_1937 world, int sx, int sy, int sz, int fx, int fy, int fz,
			int radiusXz, int radiusUp, int radiusDown, int ceilingMaxY, Long2IntOpenHashMap cellKinds) {
		// Breadth-first over interior cells, up to 4 steps. Returns the step at which a sky-stop
		// cell is first met (at most 4), else Integer.MAX_VALUE.
		final LongOpenHashSet visited = new LongOpenHashSet();
		final LongArrayList work = new LongArrayList();
		final IntArrayList distance = new IntArrayList();
		final long seedKey = class_2338.method_10064(sx, sy, sz);
		visited.add(seedKey); work.add(seedKey); distance.add(0);
		for (int index = 0; index < work.size(); index++) {
			final long key = work.getLong(index);
			final int steps = distance.getInt(index);
			if (steps >= 4) continue;
			final int x = class_2338.method_10061(key);
			final int y = class_2338.method_10071(key);
			final int z = class_2338.method_10083(key);
			for (final int[] d : NEIGHBORS) {
				final int nx = x + d[0], ny = y + d[1], nz = z + d[2];
				// Stays inside the interior radius, without the outer ring.
				if (Math.abs(nx - fx) > radiusXz
						|| Math.abs(nz - fz) > radiusXz
						|| ny > fy + radiusUp
						|| ny < fy - radiusDown) continue;
				final long nextKey = class_2338.method_10064(nx, ny, nz);
				if (!visited.add(nextKey)) continue;
				final int kind = isocraftCachedLocalCellKind(world, nx, ny, nz, nextKey, ceilingMaxY, cellKinds);
				if (kind == LOCAL_CELL_SKY_STOP) return steps + 1;
				if (kind == LOCAL_CELL_INTERIOR) {
					work.add(nextKey); distance.add(steps + 1);
				}
			}
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Cached cell category: 0 blocks the flood, 1 open portal, 2 passable without a vertical
	 * flood partner, 3 passable but not expanding the bounded flood, 4 passable and expanding.
	 */
	private int isocraftCachedLocalCellKind(class_1937 world, int x, int y, int z, long packed,
			int ceilingMaxY, Long2IntOpenHashMap cellKinds) {
		// -1 is the map default and marks unclassified cells.
		final int cached = cellKinds.get(packed);
		if (cached >= 0) return cached;
		scratch.method_10103(x, y, z);
		final class_2680 st = world.method_8320(scratch);
		final PortalTopology.CellKind dynamicKind = isocraftCellKind(world, st);
		final int kind;
		if (dynamicKind == PortalTopology.CellKind.OPEN_PORTAL) kind = LOCAL_CELL_PORTAL;
		else if (!PortalTopology.expandsFlood(dynamicKind)) kind = LOCAL_CELL_SOLID;
		else if (!isocraftHasVerticalFloodPartner(world, x, y, z)) kind = LOCAL_CELL_PASSABLE_STOP;
		else if (!RoomScanTopology.expandsBoundedFlood(isocraftRoofStatus(world, x, y, z, ceilingMaxY))) {
			kind = LOCAL_CELL_SKY_STOP;
		} else {
			kind = LOCAL_CELL_INTERIOR;
		}
		cellKinds.put(packed, kind);
		return kind;
	}

	private void isocraftRevealLocalEdgeApron(class_1937 world, int x, int y, int z, int ox, int oy, int oz, int[] words) {
		// Shows the cell and its non-floodable neighbours, staying inside the mask box.
		if (!isocraftMaskContains(ox, oy, oz, x, y, z)) return;
		VisMask.set(words, ox, oy, oz, x, y, z);
		for (final int[] d : NEIGHBORS) {
			final int nx = x + d[0], ny = y + d[1], nz = z + d[2];
			if (!isocraftMaskContains(ox, oy, oz, nx, ny, nz)) continue;
			scratch.method_10103(nx, ny, nz);
			final PortalTopology.CellKind kind = isocraftCellKind(world, world.method_8320(scratch));
			if (!PortalTopology.expandsFlood(kind)) VisMask.set(words, ox, oy, oz, nx, ny, nz);
		}
	}

	private boolean isocraftMaskContains(int ox, int oy, int oz, int x, int y, int z) {
		// Mask box is 48 × 24 × 48 cells from the origin.
		return x >= ox && x < ox + 48 && y >= oy && y < oy + 24 && z >= oz && z < oz + 48;
	}

	private StructuralRoomClassifier.Metrics isocraftStructuralMetrics(class_1937 world,
			int fx, int fy, int fz, int radius, int radiusUp, int ox, int oy, int oz, int[] interior, LongSet boundary) {
		// Roof coverage over 5 × 5 columns and the inner 3 × 3 separately, floor over 3 × 3, walls
		// in 16 sectors, and overhead thickness above the feet column.
		final int ceilingMaxY = PortalTopology.maxSupportedCeilingY(fy, radiusUp);
		int roofHits = 0, innerRoofHits = 0, roofSamples = 0, innerRoofSamples = 0;
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 2; z++) {
				// Columns count by their two-block head space at the feet, not by the viewer's eye.
				if (!isocraftInteriorColumn(interior, ox, oy, oz, fx + x, fy, fz + z)) continue;
				// The larger coverage counts, so e.g. an inner 9 of 9 beats an outer 15 of 25.
				roofSamples++;
				if (Math.abs(x) <= 1 && Math.abs(z) <= 1) innerRoofSamples++;
				if (RoomScanTopology.worldYFound(isocraftFirstStructuralY(world, fx + x, fy + 1, ceilingMaxY, fz + z))) {
					roofHits++;
					if (Math.abs(x) <= 1 && Math.abs(z) <= 1) innerRoofHits++;
				}
			}
		}

		int floorHits = 0, floorSamples = 0;
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				// Floor: structural cell within three below the feet in each interior column of
				// the 3 × 3.
				if (!isocraftInteriorColumn(interior, ox, oy, oz, fx + x, fy, fz + z)) continue;
				floorSamples++;
				boolean supported = false;
				for (int y = fy - 1; y >= fy - 3; y--) {
					if (isocraftStructuralAt(world, fx + x, y, fz + z)) { supported = true; break; }
				}
				if (supported) floorHits++;
			}
		}

		// Boundary walls from feet to feet + 4 within the radius, next to the interior and at
		// least two high, are binned into 16 angle sectors; e.g. (1, 0) lands in sector 8 and (-1,
		// 0) in sector 15.
		final boolean[] wallSectors = new boolean[16];
		final int radiusSq = radius * radius;
		for (final LongIterator it = boundary.iterator(); it.hasNext();) {
			final long packed = it.nextLong();
			final int x = class_2338.method_10061(packed), y = class_2338.method_10071(packed), z = class_2338.method_10083(packed);
			if (y < fy || y > fy + 4) continue;
			final int dx = x - fx, dz = z - fz;
			if (dx == 0 && dz == 0 || dx*dx + dz*dz > radiusSq) continue;
			final boolean interiorSide = VisMask.test(interior, ox, oy, oz, x + 1, y, z)
					|| VisMask.test(interior, ox, oy, oz, x - 1, y, z)
					|| VisMask.test(interior, ox, oy, oz, x, y, z + 1)
					|| VisMask.test(interior, ox, oy, oz, x, y, z - 1);
			// Needs a structural cell above, or, above feet level, one below.
			if (!interiorSide || !isocraftStructuralAt(world, x, y, z)
					|| !isocraftStructuralAt(world, x, y + 1, z) && !(y > fy && isocraftStructuralAt(world, x, y - 1, z))) continue;
			final double angle = Math.atan2(dz, dx);
			final int sector = Math.min(wallSectors.length - 1,
					(int)Math.floor(((angle + Math.PI) / (2.0 * Math.PI)) * wallSectors.length));
			wallSectors[sector] = true;
		}
		int wallSectorCount = 0;
		for (final boolean present : wallSectors) if (present) wallSectorCount++;

		// Counts structural cells in the three above the first ceiling block; 3 of 3 gives 1.0.
		int overhead = 0;
		final int ceilY = isocraftInteriorColumn(interior, ox, oy, oz, fx, fy, fz)
				? isocraftFirstStructuralY(world, fx, fy + 1, ceilingMaxY, fz) : Integer.MIN_VALUE;
		if (RoomScanTopology.worldYFound(ceilY)) {
			for (int y = ceilY + 1; y <= ceilY + 3; y++) {
				if (isocraftStructuralAt(world, fx, y, fz)) overhead++;
			}
		}
		final double roofCoverage = Math.max(isocraftCoverage(roofHits, roofSamples),
				isocraftCoverage(innerRoofHits, innerRoofSamples));
		return new StructuralRoomClassifier.Metrics(roofCoverage,
				(double)wallSectorCount / wallSectors.length, isocraftCoverage(floorHits, floorSamples),
				overhead / 3.0);
	}

	private boolean isocraftInteriorColumn(int[] interior, int ox, int oy, int oz, int x, int feetY, int z) {
		// Interior at feet or head height counts the column.
		return VisMask.test(interior, ox, oy, oz, x, feetY, z)
				|| VisMask.test(interior, ox, oy, oz, x, feetY + 1, z);
	}

	private double isocraftCoverage(int hits, int samples) {
		// Zero samples give zero coverage instead of dividing by zero.
		return samples == 0 ? 0.0 : (double)hits / samples;
	}

	/** The first structural block from {@code fromY} up to {@code toY} in one column, or
	 *  {@link Integer#MIN_VALUE} if there is none. */
	private int isocraftFirstStructuralY(class_1937 world, int x, int fromY, int toY, int z) {
		for (int y = fromY; y <= toY; y++) if (isocraftStructuralAt(world, x, y, z)) return y;
		return Integer.MIN_VALUE;
	}

	private boolean isocraftStructuralAt(class_1937 world, int x, int y, int z) {
		scratch.method_10103(x, y, z);
		class_2680 state = world.method_8320(scratch);
		// Air, leaves and open portals are never structural.
		if (state.method_26215() || state.method_26164(class_3481.field_15503) || isocraftOpenPortal(state)) return false;
		// Snow on leaves is not structural either.
		if (state.method_26204() instanceof class_2488) {
			scratch.method_10103(x, y - 1, z);
			if (world.method_8320(scratch).method_26164(class_3481.field_15503)) return false;
			scratch.method_10103(x, y, z);
		}
		// Otherwise any cell with collision is structural.
		return !state.method_26220(world, scratch).method_1110();
	}

	private LongSet buildHidden(
			class_1937 world, class_310 mc, class_243 eye, class_243 cam, double feetYd, double eyeY, boolean camAtRest) {
		// Camera-facing walls and ceilings with the cached shadow sweep, excluding the breaking
		// block.
		return buildHidden(world, mc, eye, cam, feetYd, eyeY, camAtRest, Double.NaN, false, null, true);
	}

	private LongSet buildStageHidden(class_1937 world, class_310 mc, class_243 eye, class_243 cam,
			double feetYd, double eyeY, double cameraYaw, StageViewFrustum.Pose stageView) {
		// Stage form: explicit yaw and a frustum-limited sweep with no tail.
		return buildHidden(world, mc, eye, cam, feetYd, eyeY, false, cameraYaw, true, stageView, true);
	}

    /**
     * Lens pocket offsets run -2..2 on each axis, kept where squared distance is at most 6: 81 of
     * 125 cells.
     */
    private static final int LENS_POCKET_RADIUS = 2;

    private LongSet buildHidden(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc,
            final net.minecraft.class_243 eye, final net.minecraft.class_243 cam, final double feetYd,
            final double eyeY, final boolean camAtRest,
            final double viewYaw, final boolean requestLocalShadow,
            final StageViewFrustum.Pose requestLocalView,
            final boolean excludeBreakingBlock) {
        // Collects boundary walls facing the camera and ceilings above the eye. Under a full top
        // cut with a broad shadow it adds column carves, corner and spread fills, the shadow sweep
        // and the lens pocket.
        final LongOpenHashSet h = new LongOpenHashSet();

        double vx;
        double vz;
        // Stage carves pass yaw: vx = -sin(yaw), vz = cos(yaw), so yaw 0 faces +Z and yaw 90 faces
        // -X. Otherwise the horizontal camera-to-eye direction is used.
        if (Double.isFinite(viewYaw)) {
            final double yaw = Math.toRadians(viewYaw);
            vx = -Math.sin(yaw);
            vz = Math.cos(yaw);
        } else {
            vx = eye.field_1352 - cam.field_1352;
            vz = eye.field_1350 - cam.field_1350;
            final double vlen = Math.max(0.001, Math.sqrt(vx * vx + vz * vz));
            vx /= vlen;
            vz /= vlen;
        }
        final boolean fullTopCut = IsoCompat.fullTopCut();

        final LongOpenHashSet nearColumns = new LongOpenHashSet();
        for (final long key : mask.boundary()) {
            final int by = net.minecraft.class_2338.method_10071(key);
            // Cell centres must sit 0.2 above the feet; e.g. feet 64.0 skips y 63 (63.5 < 64.2)
            // and keeps y 64.
            if (by + 0.5 < feetYd + 0.2) {
                continue; // below the feet
            }
            final int bx = net.minecraft.class_2338.method_10061(key);
            final int bz = net.minecraft.class_2338.method_10083(key);
            final boolean roomEast = isocraftRoomCell(bx + 1, by, bz);
            final boolean roomWest = isocraftRoomCell(bx - 1, by, bz);
            final boolean roomSouth = isocraftRoomCell(bx, by, bz + 1);
            final boolean roomNorth = isocraftRoomCell(bx, by, bz - 1);
            // Largest alignment between the view direction and a side with interior; -1 when no
            // side has interior.
            double bestDot = -1.0;
            if (roomEast) {
                bestDot = Math.max(bestDot, vx);
            }
            if (roomWest) {
                bestDot = Math.max(bestDot, -vx);
            }
            if (roomSouth) {
                bestDot = Math.max(bestDot, vz);
            }
            if (roomNorth) {
                bestDot = Math.max(bestDot, -vz);
            }

            // Ceiling: above the eye with interior directly below.
            final boolean ceiling = by + 0.5 > eyeY && isocraftRoomCell(bx, by - 1, bz);
            final boolean nearWall = DollhouseWallTopology.cutsCameraFacingWall(
                    localCaveMask, roomEast, roomWest, roomSouth, roomNorth, bestDot);
            if (!ceiling && !nearWall) {
                continue;
            }
            // Wall columns are remembered for the column carve below.
            if (nearWall) {
                // Wall columns feed the column carve below.
                nearColumns.add(net.minecraft.class_2338.method_10064(bx, 0, bz));
            }
            this.scratch.method_10103(bx, by, bz);
            final net.minecraft.class_2680 st = world.method_8320(this.scratch);
            final boolean partialSolid = st.method_26204() instanceof net.minecraft.class_2510
                    || st.method_26204() instanceof net.minecraft.class_2482;
            // Stairs and slabs count as solid here.
            if (isocraftCanEverCarve(st) && (st.method_26216() || partialSolid)) {
                // Only full-block cells, or stairs and slabs, are carved.
                h.add(key);
            }
        }

        if (fullTopCut && DollhouseWallTopology.usesBroadRoomShadow(localCaveMask)) {
            final int eyeBlock = net.minecraft.class_3532.method_15357(eyeY);
            // Column carves top out at the mask's highest row (origin + 23), lowered to the upper
            // separator when a story band is active.
            int topY = this.mask.originY() + 24 - 1;
            if (this.floorSnapshot.active()
                    && this.floorSnapshot.band().upperSeparatorY() != Integer.MIN_VALUE) {
                topY = Math.min(topY, this.floorSnapshot.band().upperSeparatorY());
            }

            // A diagonal column becomes a corner when both orthogonal neighbours toward it are
            // wall columns.
            final LongOpenHashSet carveCols = new LongOpenHashSet(nearColumns);
            final LongOpenHashSet cornerCols = new LongOpenHashSet();
            for (final long ik : this.mask.columns()) {
                final int ix = net.minecraft.class_2338.method_10061(ik);
                final int iz = net.minecraft.class_2338.method_10083(ik);
                for (int dx = -1; dx <= 1; dx += 2) {
                    for (int dz = -1; dz <= 1; dz += 2) {
                        final long corner = net.minecraft.class_2338.method_10064(ix + dx, 0, iz + dz);
                        if (!carveCols.contains(corner)
                                && nearColumns.contains(net.minecraft.class_2338.method_10064(ix + dx, 0, iz))
                                && nearColumns.contains(net.minecraft.class_2338.method_10064(ix, 0, iz + dz))) {
                            cornerCols.add(corner);
                        }
                    }
                }
            }
            carveCols.addAll(cornerCols);
            for (final long ck : carveCols) {
                final int cx = net.minecraft.class_2338.method_10061(ck);
                final int cz = net.minecraft.class_2338.method_10083(ck);
                // Each carve column is cleared from one above the eye to the top.
                for (int yy = eyeBlock + 1; yy <= topY; yy++) {
                    this.scratch.method_10103(cx, yy, cz);
                    final net.minecraft.class_2680 st = world.method_8320(this.scratch);
                    if (isocraftCanEverCarve(st)) {
                        h.add(net.minecraft.class_2338.method_10064(cx, yy, cz));
                    }
                }
            }

            // Two passes spread the carve above the eye onto neighbouring cells that stand over
            // air or an already carved cell, then carry each such cell up its column.
            for (int pass = 0; pass < 2; pass++) {
                // Iterates an array copy, so cells added in a pass spread only in the next pass.
                for (final long hk : h.toLongArray()) {
                    final int hy = net.minecraft.class_2338.method_10071(hk);
                    if (hy <= eyeBlock) {
                        continue; // at or below the eye
                    }
                    final int hx = net.minecraft.class_2338.method_10061(hk);
                    final int hz = net.minecraft.class_2338.method_10083(hk);
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            if (dx == 0 && dz == 0) {
                                continue;
                            }
                            final int gx = hx + dx;
                            final int gz = hz + dz;

                            if (carveCols.contains(net.minecraft.class_2338.method_10064(gx, 0, gz))) {
                                continue;
                            }
                            final long gk = net.minecraft.class_2338.method_10064(gx, hy, gz);
                            if (h.contains(gk)) {
                                continue;
                            }

                            this.scratch.method_10103(gx, hy, gz);
                            final net.minecraft.class_2680 st = world.method_8320(this.scratch);
                            // Never spreads onto leaves.
                            if (!isocraftCanEverCarve(st) || st.method_26164(net.minecraft.class_3481.field_15503)) {
                                continue;
                            }

                            this.scratch.method_10103(gx, hy - 1, gz);
                            if (world.method_8320(this.scratch).method_26215()
                                    || h.contains(net.minecraft.class_2338.method_10064(gx, hy - 1, gz))) {
                                h.add(gk);
                                // Carry the column up to the band top.
                                for (int uy = hy + 1; uy <= topY; uy++) {
                                    this.scratch.method_10103(gx, uy, gz);
                                    final net.minecraft.class_2680 up = world.method_8320(this.scratch);
                                    if (!isocraftCanEverCarve(up)
                                            || up.method_26164(net.minecraft.class_3481.field_15503)) {
                                        break;
                                    }
                                    h.add(net.minecraft.class_2338.method_10064(gx, uy, gz));
                                }
                            }
                        }
                    }
                }
            }

            final LongSet activeShadow;
            // Stage builds sweep with no tail inside the stage frustum; other builds reuse a
            // cache.
            if (requestLocalShadow) {
                activeShadow = isocraftShadowSweep(world, cam, 0.0, requestLocalView);
            } else {
                final long maskKey = net.minecraft.class_2338.method_10064(
                        this.mask.originX(), this.mask.originY(), this.mask.originZ());
                final long maskTopology = this.mask.topologyHash();
                // Cache kept while mask origin and topology match and the camera moved at most 1
                // block (0.25 at rest). Every 8th reuse refreshes from the cached camera.
                if (this.sweepCam != null && maskKey == this.sweepMaskOrigin
                        && maskTopology == this.sweepMaskTopology
                        && !(cam.method_1025(this.sweepCam) > 1.0)
                        && (!camAtRest || !(cam.method_1025(this.sweepCam) > 0.0625))) {
                    if (++this.sweepAge >= 8) {
                        this.sweepAge = 0;
                        this.cachedShadow = isocraftShadowSweep(world, this.sweepCam, 12.0, null);
                    }
                } else {
                    this.sweepCam = cam;
                    this.sweepMaskOrigin = maskKey;
                    this.sweepMaskTopology = maskTopology;
                    this.sweepAge = 0;
                    this.cachedShadow = isocraftShadowSweep(world, cam, 12.0, null);
                }
                activeShadow = this.cachedShadow;
            }
            // Only carvable cells outside the mask join.
            for (final long sk : activeShadow) {
                if (!this.mask.test(net.minecraft.class_2338.method_10061(sk),
                        net.minecraft.class_2338.method_10071(sk),
                        net.minecraft.class_2338.method_10083(sk))) {
                    this.scratch.method_10103(net.minecraft.class_2338.method_10061(sk),
                            net.minecraft.class_2338.method_10071(sk),
                            net.minecraft.class_2338.method_10083(sk));
                    if (isocraftCanEverCarve(world.method_8320(this.scratch))) {
                        h.add(sk);
                    }
                }
            }

            // Keeps the camera clear of obstacles outside the mask.
            isocraftLensPocket(world, cam, h);
        }

        if (excludeBreakingBlock) {
            removeBreakingBlock(mc, h);
        }

        // Empty results share the EMPTY_SET constant; non-empty ones are wrapped immutable.
        final it.unimi.dsi.fastutil.longs.LongSet result = h.isEmpty()
                ? it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET
                : it.unimi.dsi.fastutil.longs.LongSets.unmodifiable(h);
        return isocraftWithoutPlayerNavigation(mc.field_1724, result);
    }

    // Carves camera-safety obstacles outside the mask in a small ball around the camera.
    private void isocraftLensPocket(final net.minecraft.class_1937 world, final net.minecraft.class_243 cam,
            final LongOpenHashSet out) {
        // The camera's cell is the pocket centre.
        final int pcx = net.minecraft.class_3532.method_15357(cam.field_1352);
        final int pcy = net.minecraft.class_3532.method_15357(cam.field_1351);
        final int pcz = net.minecraft.class_3532.method_15357(cam.field_1350);
        isocraftLensPocket(world, pcx, pcy, pcz, out);
    }

    private void isocraftLensPocket(final net.minecraft.class_1937 world, final int pcx, final int pcy, final int pcz,
            final LongOpenHashSet out) {
        for (int dx = -LENS_POCKET_RADIUS; dx <= LENS_POCKET_RADIUS; dx++) {
            for (int dy = -LENS_POCKET_RADIUS; dy <= LENS_POCKET_RADIUS; dy++) {
                for (int dz = -LENS_POCKET_RADIUS; dz <= LENS_POCKET_RADIUS; dz++) {
                    // Skips offsets with squared distance above 6, such as (2, 2, 0) at 8.
                    if (dx * dx + dy * dy + dz * dz > 6) {
                        continue;
                    }
                    final int bx = pcx + dx;
                    final int by = pcy + dy;
                    final int bz = pcz + dz;
                    if (this.mask.test(bx, by, bz)) {
                        continue;
                    }
                    this.scratch.method_10103(bx, by, bz);
                    final net.minecraft.class_2680 st = world.method_8320(this.scratch);
                    if (isocraftCameraSafetyObstacle(world, st)) {
                        out.add(net.minecraft.class_2338.method_10064(bx, by, bz));
                    }
                }
            }
        }
    }

    // Marks carvable blocks outside the mask on rays from visible mask cells toward the camera,
    // continuing behindLensTail blocks past it.
    private LongSet isocraftShadowSweep(final net.minecraft.class_1937 world, final net.minecraft.class_243 cam,
            final double behindLensTail,
            final StageViewFrustum.Pose stageView) {
        // Tail must be finite and non-negative.
        if (!Double.isFinite(behindLensTail) || behindLensTail < 0.0) {
            throw new IllegalArgumentException("shadow sweep tail");
        }
        final LongOpenHashSet shadow = new LongOpenHashSet(16384);
        final LongOpenHashSet visited = new LongOpenHashSet(65536);
        final int mox = this.mask.originX();
        final int moy = this.mask.originY();
        final int moz = this.mask.originZ();
        final int[] words = this.mask.words();
        for (int ly = 0; ly < 24; ly++) {
            for (int lz = 0; lz < 48; lz++) {
                // Bit layout is x fastest, then z, then y: i = lx + 48·lz + 2304·ly, read as word
                // i >> 5, bit i & 31.
                int i = lz * 48 + (ly * 48) * 48;
                for (int lx = 0; lx < 48; lx++, i++) {
                    if ((words[i >> 5] & (1 << (i & 31))) == 0) {
                        continue;
                    }
                    final double wx = mox + lx + 0.5;
                    final double wy = moy + ly + 0.5;
                    final double wz = moz + lz + 0.5;
                    if (stageView != null && !StageViewFrustum.intersects(stageView, wx, wy, wz)) {
                        continue;
                    }
                    double dx = cam.field_1352 - wx;
                    double dy = cam.field_1351 - wy;
                    double dz = cam.field_1350 - wz;
                    final double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Cells within 1.5 blocks of the camera cast no ray.
                    if (len < 1.5) {
                        continue;
                    }
                    dx /= len;
                    dy /= len;
                    dz /= len;
                    // Only cells whose neighbour toward the camera lies outside the mask seed a ray.
                    final int nxs = dx > 0.35 ? 1 : dx < -0.35 ? -1 : 0;
                    final int nys = dy > 0.35 ? 1 : dy < -0.35 ? -1 : 0;
                    final int nzs = dz > 0.35 ? 1 : dz < -0.35 ? -1 : 0;
                    if ((nxs != 0 || nys != 0 || nzs != 0)
                            && this.mask.test(mox + lx + nxs, moy + ly + nys, moz + lz + nzs)) {
                        continue;
                    }

                    // March past the camera by the tail distance.
                    final double tEnd = len + behindLensTail;
                    // Marches cell by cell along the ray toward the camera, ending len + tail from
                    // the start.
                    int bx = net.minecraft.class_3532.method_15357(wx);
                    int by = net.minecraft.class_3532.method_15357(wy);
                    int bz = net.minecraft.class_3532.method_15357(wz);
                    final int stepX = dx > 0 ? 1 : -1;
                    final int stepY = dy > 0 ? 1 : -1;
                    final int stepZ = dz > 0 ? 1 : -1;
                    final double tDeltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
                    final double tDeltaY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
                    final double tDeltaZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);
                    // Distance along the ray to the first cell boundary on each axis; each step
                    // takes the nearest one.
                    double tMaxX = dx == 0 ? Double.POSITIVE_INFINITY : (dx > 0 ? (bx + 1 - wx) : (wx - bx)) * tDeltaX;
                    double tMaxY = dy == 0 ? Double.POSITIVE_INFINITY : (dy > 0 ? (by + 1 - wy) : (wy - by)) * tDeltaY;
                    double tMaxZ = dz == 0 ? Double.POSITIVE_INFINITY : (dz > 0 ? (bz + 1 - wz) : (wz - bz)) * tDeltaZ;
                    double t = 0.0;
                    while (t <= tEnd) {
                        final net.minecraft.class_2680 st;
                        // visited is shared by all rays, so each outside cell is read once per
                        // sweep.
                        final long sample = net.minecraft.class_2338.method_10064(bx, by, bz);
                        // Rays share many cells; each cell is looked up once.
                        if (visited.add(sample)
                                && !this.mask.test(bx, by, bz)) {
                            this.scratch.method_10103(bx, by, bz);
                            st = world.method_8320(this.scratch);
                            if (isocraftCanEverCarve(st)) {
                                shadow.add(sample);
                            }
                        }
                        if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                            bx += stepX; t = tMaxX; tMaxX += tDeltaX;
                        } else if (tMaxY <= tMaxZ) {
                            by += stepY; t = tMaxY; tMaxY += tDeltaY;
                        } else {
                            bz += stepZ; t = tMaxZ; tMaxZ += tDeltaZ;
                        }
                    }
                }
            }
        }
        // Grow the shadow by one cell in every direction.
        for (final long k : shadow.toLongArray()) {
            final int cx = net.minecraft.class_2338.method_10061(k);
            final int cy = net.minecraft.class_2338.method_10071(k);
            final int cz = net.minecraft.class_2338.method_10083(k);
            for (int ddx = -1; ddx <= 1; ddx++) {
                for (int ddy = -1; ddy <= 1; ddy++) {
                    for (int ddz = -1; ddz <= 1; ddz++) {
                        if (ddx == 0 && ddy == 0 && ddz == 0) {
                            continue;
                        }
                        final int nx = cx + ddx;
                        final int ny = cy + ddy;
                        final int nz = cz + ddz;
                        final long nk = net.minecraft.class_2338.method_10064(nx, ny, nz);
                        if (shadow.contains(nk) || this.mask.test(nx, ny, nz)) {
                            continue;
                        }
                        this.scratch.method_10103(nx, ny, nz);
                        final net.minecraft.class_2680 st = world.method_8320(this.scratch);
                        if (isocraftCanEverCarve(st)) {
                            shadow.add(nk);
                        }
                    }
                }
            }
        }
        return shadow.isEmpty() ? it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET : shadow;
    }

    private LongSet buildSightlineCarve(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc) {
        // Excludes pending handoff targets.
        return buildSightlineCarve(world, mc, false);
    }

    private LongSet buildSightlineCarve(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc,
            final boolean includePendingHandoffTargets) {
        // Carves tracked blocks the policy selects from their current and target weights, if still
        // carvable.
        final LongOpenHashSet h = new LongOpenHashSet();
        for (final java.util.Map.Entry<Long, Tracked> e : this.tracked.entrySet()) {
            final Tracked trackedBlock = e.getValue();
            if (!SightlineCarvePolicy.shouldCarve(
                    trackedBlock.current, trackedBlock.target, includePendingHandoffTargets)) {
                continue;
            }
            final long k = e.getKey().longValue();
            this.scratch.method_10103(
                    net.minecraft.class_2338.method_10061(k),
                    net.minecraft.class_2338.method_10071(k),
                    net.minecraft.class_2338.method_10083(k));
            if (!isocraftCanEverCarve(world.method_8320(this.scratch))) {
                continue;
            }
            h.add(k);
        }
        removeBreakingBlock(mc, h);
        final LongSet result = h.isEmpty()
                ? it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET
                : it.unimi.dsi.fastutil.longs.LongSets.unmodifiable(h);
        return isocraftWithoutPlayerNavigation(mc.field_1724, result);
    }

    private LongSet buildGhostCarve(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc) {
        // Excludes pending handoff targets.
        return buildGhostCarve(world, mc, false);
    }

    private LongSet buildGhostCarve(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc,
            final boolean includePendingHandoffTargets) {
        // No tracked blocks or no player: nothing to carve.
        if (this.tracked.isEmpty() || mc.field_1724 == null) {
            return LongSets.EMPTY_SET;
        }

        final LongOpenHashSet h = new LongOpenHashSet();
        for (final var entry : this.tracked.entrySet()) {
            final var trackedBlock = entry.getValue();
            if (!SightlineCarvePolicy.shouldCarve(
                    trackedBlock.current, trackedBlock.target, includePendingHandoffTargets)) {
                continue;
            }
            final long packed = entry.getKey();
            this.scratch.method_10103(
                    net.minecraft.class_2338.method_10061(packed),
                    net.minecraft.class_2338.method_10071(packed),
                    net.minecraft.class_2338.method_10083(packed));
            final net.minecraft.class_2680 state = world.method_8320(this.scratch);
            // Only cells without fluid by this test, or field_10382 cells, are carved.
            if (isocraftCanEverCarve(state)
                    && (state.method_26227().method_15769()
                            || state.method_27852(net.minecraft.class_2246.field_10382))) {
                h.add(packed);
            }
        }

        removeBreakingBlock(mc, h);
        LongSet result = h.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(h);
        result = isocraftWithoutPlayerNavigation(mc.field_1724, result);
        // Returns hidden itself when equal, so reference checks see no change.
        return result.equals(this.hidden) ? this.hidden : result;
    }

    // Carves tracked blocks that are still tree material.
    private LongSet buildMeshOnlyTreeCarve(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc) {
        // Excludes pending handoff targets.
        return buildMeshOnlyTreeCarve(world, mc, false);
    }

    private LongSet buildMeshOnlyTreeCarve(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc,
            final boolean includePendingHandoffTargets) {
        if (this.tracked.isEmpty() || mc.field_1724 == null) {
            return LongSets.EMPTY_SET;
        }

        final LongOpenHashSet h = new LongOpenHashSet();
        for (final var entry : this.tracked.entrySet()) {
            final var trackedBlock = entry.getValue();
            if (!SightlineCarvePolicy.shouldCarve(
                    trackedBlock.current, trackedBlock.target, includePendingHandoffTargets)) {
                continue;
            }
            final long packed = entry.getKey();
            this.scratch.method_10103(
                    net.minecraft.class_2338.method_10061(packed),
                    net.minecraft.class_2338.method_10071(packed),
                    net.minecraft.class_2338.method_10083(packed));
            final net.minecraft.class_2680 state = world.method_8320(this.scratch);
            final boolean treeMaterial = isocraftCurrentTrackedTreeMaterial(world, packed, trackedBlock);

            // Only cells that are still tree material and have no fluid.
            if (treeMaterial
                    && isocraftCanEverCarve(state)
                    && state.method_26227().method_15769()) {
                h.add(packed);
            }
        }

        removeBreakingBlock(mc, h);
        LongSet result = h.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(h);
        result = isocraftWithoutPlayerNavigation(mc.field_1724, result);
        return result.equals(this.hidden) ? this.hidden : result;
    }

    private boolean isocraftCurrentTrackedTreeMaterial(
            final net.minecraft.class_1937 world, final long packed, final Tracked trackedBlock) {
        final int x = net.minecraft.class_2338.method_10061(packed);
        final int y = net.minecraft.class_2338.method_10071(packed);
        final int z = net.minecraft.class_2338.method_10083(packed);
        this.scratch.method_10103(x, y, z);
        final net.minecraft.class_2680 current = world.method_8320(this.scratch);
        // Snow resting on leaves counts as part of a tracked leaf occluder.
        final boolean snow = current.method_26204() instanceof net.minecraft.class_2488;
        boolean supportedByLeaves = false;
        if (snow && trackedBlock.category == OccluderCategory.LEAVES) {
            this.scratch.method_10103(x, y - 1, z);
            supportedByLeaves = world.method_8320(this.scratch).method_26164(net.minecraft.class_3481.field_15503);
            this.scratch.method_10103(x, y, z);
        }
        return GhostVeilPolicy.isCurrentTreeMaterial(
                current.method_26164(net.minecraft.class_3481.field_15503),
                current.method_26164(net.minecraft.class_3481.field_15475),
                trackedBlock.category == OccluderCategory.LEAVES,
                snow,
                supportedByLeaves);
    }

    private LongSet buildOutdoorVeilCarve(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc) {
        return buildOutdoorVeilCarve(world, mc, false);
    }

    private LongSet buildOutdoorVeilCarve(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc,
            final boolean includePendingHandoffTargets) {
        // Dispatches on the shader state; neither veil path gives an empty carve.
        final IrisShaderState shaderState = IsoCompat.irisShaderState();
        if (GhostVeilPolicy.operational(shaderState)) {
            return buildGhostCarve(world, mc, includePendingHandoffTargets);
        }
        if (GhostVeilPolicy.meshOnlyTreeAperture(shaderState)) {
            return buildMeshOnlyTreeCarve(world, mc, includePendingHandoffTargets);
        }
        return LongSets.EMPTY_SET;
    }

    private LongSet isocraftBuildProspectiveGhostCarve(class_1937 world, class_310 mc,
            class_746 player, class_243 prospectiveCamera) {
        // Saves tracked weights and flags, recomputes targets from the prospective camera, builds
        // the veil carve with pending targets, then restores everything.
        Map<Long, Tracked> savedTracked = new HashMap<>(tracked.size());
        for (Map.Entry<Long, Tracked> entry : tracked.entrySet()) {
            Tracked copy = new Tracked();
            copy.category = entry.getValue().category;
            copy.current = entry.getValue().current;
            copy.target = entry.getValue().target;
            savedTracked.put(entry.getKey(), copy);
        }
        boolean savedOccluded = occluded;
        boolean savedThickSightlineBlocked = thickSightlineBlocked;
        try {
            tracked.clear();
            recomputeTargets(world, player, prospectiveCamera);
            return buildOutdoorVeilCarve(world, mc, true);
        } finally {
            tracked.clear();
            tracked.putAll(savedTracked);
            occluded = savedOccluded;
            thickSightlineBlocked = savedThickSightlineBlocked;
            // runBuffer may hold cells from the interrupted pass.
            runBuffer.clear();
        }
    }

    private boolean isocraftMaskWatchDirty(class_1937 world, class_310 mc, class_746 player) {
        // Watches a 3 × 4 × 3 box around the feet (y -1..+2), the breaking block, and the targeted
        // block with its placement cell.
        boolean dirty = false;
        int px = player.method_31477(), py = class_3532.method_15357(player.method_23318()), pz = player.method_31479();
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 2; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    dirty |= isocraftObserveMaskWatch(world, px + dx, py + dy, pz + dz);

        class_2338 breaking = isocraftBreakingBlock(mc);
        if (breaking != null)
            dirty |= isocraftObserveMaskWatch(world, breaking.method_10263(), breaking.method_10264(), breaking.method_10260());
        if (mc.field_1765 instanceof class_3965 hit
                && hit.method_17783() == class_239.class_240.field_1332) {
            class_2338 hitPos = hit.method_17777();
            dirty |= isocraftObserveMaskWatch(world, hitPos.method_10263(), hitPos.method_10264(), hitPos.method_10260());
            class_2338 placementPos = hitPos.method_10093(hit.method_17780());
            dirty |= isocraftObserveMaskWatch(world, placementPos.method_10263(), placementPos.method_10264(), placementPos.method_10260());
        }
        return dirty;
    }

    private boolean isocraftObserveMaskWatch(class_1937 world, int x, int y, int z) {
        long packed = class_2338.method_10064(x, y, z);
        scratch.method_10103(x, y, z);
        // State ids compare whole states, so property changes such as opening a door count.
        int stateId = class_2248.method_9507(world.method_8320(scratch));
        // First sight records a baseline and is not dirt.
        if (!maskWatchedStates.containsKey(packed)) {
            maskWatchedStates.put(packed, stateId);
            return false;
        }
        return maskWatchedStates.put(packed, stateId) != stateId;
    }

    private void isocraftResetMaskWatchBaseline(class_1937 world, class_310 mc, class_746 player) {
        // Clears and re-records every watched cell, so the current states become the baseline.
        maskWatchedStates.clear();
        isocraftMaskWatchDirty(world, mc, player);
    }

    private class_2338 isocraftBreakingBlock(class_310 mc) {
        // Position being broken, or null when nothing is being broken.
        if (mc.field_1761 != null
                && ((InteractionManagerAccessor) mc.field_1761).isocraft$isBreaking())
            return ((InteractionManagerAccessor) mc.field_1761).isocraft$breakingPos();
        return null;
    }

    private void removeBreakingBlock(class_310 mc, LongOpenHashSet h) {
        class_2338 breaking = isocraftBreakingBlock(mc);
        if (breaking != null) h.remove(breaking.method_10063());
    }

    private boolean isocraftRoomCell(int x, int y, int z) {
        // Room cells are interior cells of the live mask.
        return mask.interiorTest(x, y, z);
    }

    private void sampleSegment(class_1937 world, class_243 origin, class_243 target, double eyeY, Map<Long, OccluderCategory> hits) {
        // Samples ceil(len / 0.3) fractions and skips repeated cells. Air ends the solid run,
        // leaves end it and are recorded alone, and carvable solids extend it.
        double dx = target.field_1352 - origin.field_1352, dy = target.field_1351 - origin.field_1351, dz = target.field_1350 - origin.field_1350;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 0.01 are ignored.
        if (len < 0.01) return;
        int steps = (int) Math.ceil(len / STEP);
        long lastKey = Long.MIN_VALUE;
        runBuffer.clear();
        // Sampling stops once less than 1.4 blocks of the segment remain before the target.
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            if (len - len * t < EXCLUDE_NEAR_PLAYER) break;
            scratch.method_10103(class_3532.method_15357(origin.field_1352 + dx * t), class_3532.method_15357(origin.field_1351 + dy * t), class_3532.method_15357(origin.field_1350 + dz * t));
            long key = scratch.method_10063();
            if (key == lastKey) continue;
            lastKey = key;
            class_2680 state = world.method_8320(scratch);
            if (state.method_26215()) { isocraftFlushRun(world, hits, eyeY); continue; }
            boolean leaf = state.method_26164(class_3481.field_15503);
            boolean solid = !state.method_26220(world, scratch).method_1110();
            if ((leaf || solid) && isocraftCanEverCarve(state)) {
                if (leaf) { isocraftFlushRun(world, hits, eyeY); hits.putIfAbsent(key, OccluderCategory.LEAVES); }
                else runBuffer.add(key);
            }
        }
        // Flushes any run still open at the segment's end.
        isocraftFlushRun(world, hits, eyeY);
    }

    /** Commits a contiguous solid run as roof or wall: runs of up to 3 always, runs of up to 24 only
     *  when every block touches open air or leaves; otherwise the sightline is marked thickly blocked. */
    private void isocraftFlushRun(class_1937 world, Map<Long, OccluderCategory> hits, double eyeY) {
        // A cell centre above the eye is roof, otherwise wall; putIfAbsent keeps earlier
        // categories.
        int n = runBuffer.size();
        if (n == 0) return;
        boolean commit = n <= MAX_COVER_RUN;
        if (!commit && n <= 24) {
            commit = true;
            for (int i = 0; i < n && commit; i++) {
                long k = runBuffer.getLong(i);
                commit = isocraftTouchesOpenAir(world, class_2338.method_10061(k), class_2338.method_10071(k), class_2338.method_10083(k));
            }
        }
        if (commit) {
            for (int i = 0; i < n; i++) {
                long k = runBuffer.getLong(i);
                hits.putIfAbsent(k, class_2338.method_10071(k) + 0.5 > eyeY ? OccluderCategory.ROOF : OccluderCategory.WALL);
            }
        } else thickSightlineBlocked = true;
        runBuffer.clear();
    }

    private boolean isocraftTouchesOpenAir(class_1937 world, int x, int y, int z) {
        // Air or leaves on any face counts as open.
        for (int[] d : NEIGHBORS) {
            scratch.method_10103(x + d[0], y + d[1], z + d[2]);
            class_2680 st = world.method_8320(scratch);
            if (st.method_26215() || st.method_26164(class_3481.field_15503)) return true;
        }
        return false;
    }

    private void leafHit(class_1937 world, Map<Long, OccluderCategory> hits, int x, int y, int z) {
        // Marks leaves and a snow layer on top of them.
        scratch.method_10103(x, y, z);
        if (!world.method_8320(scratch).method_26164(class_3481.field_15503)) return;
        hits.putIfAbsent(class_2338.method_10064(x, y, z), OccluderCategory.LEAVES);
        scratch.method_10103(x, y + 1, z);
        if (world.method_8320(scratch).method_26204() instanceof class_2488)
            hits.putIfAbsent(class_2338.method_10064(x, y + 1, z), OccluderCategory.LEAVES);
    }

    private void advanceAndPublish(class_746 player) {
        // Publishes the carve: removes player space, requires section healing for changes outside
        // a handoff, gathers the cells and sections IsoOcclusion must present, eases weights and
        // swaps the snapshot.
        hidden = isocraftWithoutPlayerNavigation(player, hidden);
        // A changed carve outside a camera handoff requires the owner sections of the old and new
        // sets to heal; the test is by reference.
        if (!roomCameraHandoff.active()
                && snapshot.hidden() != hidden) {
            exactSectionHealFence.require(
                    SectionRetirementRequirement.ownerSections(snapshot.hidden(), hidden));
        }
        if (exactSectionHealFence.active()) {
            Object generation = IsoOcclusion.renderGeneration();
            boolean presented = IsoOcclusion.hiddenGenerationSectionsPresented(
                    hidden, exactSectionHealFence.sections());
            exactSectionHealFence.observe(generation, presented);
        }
        LongSet presentationBlocks = LongSets.EMPTY_SET;
        LongSet presentationSections = LongSets.EMPTY_SET;
        // Handoff cells required: the pending stage, the target while converging, or retirement
        // sections while healing.
        if (roomCameraHandoff.active()) {
            if (roomCameraHandoff.pendingStage() != 0)
                presentationBlocks = roomCameraHandoff.pendingRequirement();
            else if (roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.CONVERGING)
                presentationBlocks = roomCameraHandoff.target();
            else if (roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.HEALING)
                presentationSections = roomCameraHandoff.retirementSections();
            // Accumulated safety stays required while preparing and moving.
            if (roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.PREPARING
                    || roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.MOVING) {
                presentationBlocks = isocraftUnion(presentationBlocks,
                        roomCameraHandoff.accumulatedSafety());
            }
            if (roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.MOVING) {
                presentationSections = isocraftUnion(presentationSections,
                        roomCameraHandoff.grantedSections());
            }
            presentationSections = isocraftUnion(presentationSections,
                    roomCameraHandoff.carriedHealSections());
        }
        // The successor supported band must be presented during its handoff.
        if (supportedApertureHandoff.active())
            presentationBlocks = isocraftUnion(presentationBlocks, supportedApertureHandoff.target());
        // The standing dolly lease is required only until it is presented.
        LongSet standingDollyLease = isocraftWithoutPlayerNavigation(
                player,
                isocraftWithoutBreaking(class_310.method_1551(), supportedDollyLease.output()));
        if (!standingDollyLease.isEmpty() && !IsoOcclusion.hiddenPresented(standingDollyLease))
            presentationBlocks = isocraftUnion(presentationBlocks, standingDollyLease);
        if (heldOrbitStrategy == HeldOrbitCarvePolicy.Strategy.BOUNDED_LENS
                && !heldOrbitPublishedLensSafety.isEmpty())
            presentationBlocks = isocraftUnion(presentationBlocks, heldOrbitPublishedLensSafety);
        // Bootstrap cells are required while the cave window is pending.
        if (caveWindowBootstrap.pending() && supportedApertureCaveWindow)
            presentationBlocks = isocraftUnion(presentationBlocks, caveWindowBootstrapRequirement);
        // The carried dolly range stays required during a fall.
        if (!corridorFallDollyRange.isEmpty())
            presentationBlocks = isocraftUnion(presentationBlocks, corridorFallDollyRange);
        if (exactSectionHealFence.active())
            presentationSections = isocraftUnion(presentationSections, exactSectionHealFence.sections());
        // Player space is never part of the requirement.
        presentationBlocks = isocraftWithoutPlayerNavigation(player, presentationBlocks);
        IsoOcclusion.setCameraPresentationRequirement(presentationBlocks, presentationSections);

        List<Occluder> list = new ArrayList<>(tracked.size());
        for (Iterator<Map.Entry<Long, Tracked>> it = tracked.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Tracked> e = it.next();
            Tracked tr = e.getValue();
            // Eased each tick; entries with target 0 below 0.01 are dropped.
            tr.current = Easing.expDecay(tr.current, tr.target, SMOOTH_HALF_LIFE, TICK_DT);
            if (tr.target == 0f && tr.current < 0.01f) { it.remove(); continue; }
            long key = e.getKey();
            list.add(new Occluder(class_2338.method_10061(key) + 0.5, class_2338.method_10071(key) + 0.5, class_2338.method_10083(key) + 0.5, tr.category, tr.current));
        }
        // The new snapshot replaces the old in one volatile write.
        snapshot = new RevealSnapshot(list, hidden, mask, indoors, occluded,
                localCaveMask, caveWindowBootstrap.ready(), floorSnapshot);
    }

}
