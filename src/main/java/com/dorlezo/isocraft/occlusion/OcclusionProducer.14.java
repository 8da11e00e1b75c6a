package com.dorlezo.isocraft.occlusion;
import com.dorlezo.isocraft.mixin.client.InteractionManagerAccessor;
import com.dorlezo.isocraft.util.Easing;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2488;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_746;

/**
 * Samples the camera-player sightline, classifies occluders, eases them, and publishes an
 * immutable {@link RevealSnapshot}.
 */
@Environment(EnvType.CLIENT)
public final class OcclusionProducer {

    private static final double STEP = 0.3;
    private static final int[][] NEIGHBORS = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

    @Environment(EnvType.CLIENT)
    private static final class Tracked { OccluderCategory category; float current; float target; }

    private final Map<Long, Tracked> tracked = new HashMap<>();
    private final class_2338.class_2339 scratch = new class_2338.class_2339();
    private final LongArrayList runBuffer = new LongArrayList();

    private boolean indoors, occluded, thickSightlineBlocked;
    private LongSet hidden = LongSets.EMPTY_SET;

    private VisMask mask = VisMask.NONE;
    private FloorSnapshot floorSnapshot = FloorSnapshot.NONE;
    private boolean localCaveMask;
    private final Long2IntOpenHashMap maskWatchedStates = new Long2IntOpenHashMap();
    private LongSet corridorFallDollyRange = LongSets.EMPTY_SET;
    private boolean supportedApertureCaveWindow;
    private final DollyLensLeaseState supportedDollyLease = new DollyLensLeaseState();
    private final CorridorRelatchHandoff supportedApertureHandoff = new CorridorRelatchHandoff();
    private final CaveWindowBootstrap caveWindowBootstrap = new CaveWindowBootstrap();
    private LongSet caveWindowBootstrapRequirement = LongSets.EMPTY_SET;
    private final ExactSectionHealFence exactSectionHealFence = new ExactSectionHealFence();
    private final CameraTransitionHandoff roomCameraHandoff = new CameraTransitionHandoff();
    private HeldOrbitCarvePolicy.Strategy heldOrbitStrategy = HeldOrbitCarvePolicy.Strategy.INACTIVE;
    private LongSet heldOrbitPublishedLensSafety = LongSets.EMPTY_SET;

    private volatile RevealSnapshot snapshot = RevealSnapshot.EMPTY;

    /**
     * Runs a trial sightline pass toward a camera position that is not current yet, without
     * changing any tracked state. It snapshots the tracked map and the two blocked flags, then
     * restores them afterward.
     */
    private LongSet isocraftBuildProspectiveGhostCarve(class_1937 world, class_310 mc,
            class_746 player, class_243 prospectiveCamera) {
        // Each entry is copied field by field because Tracked is mutable. A shallow copy of the
        // map would share the same objects, and recomputeTargets could change them in place.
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
            runBuffer.clear();
        }
    }

    private boolean isocraftMaskWatchDirty(class_1937 world, class_310 mc, class_746 player) {
        boolean dirty = false;
        int px = player.method_31477(), py = class_3532.method_15357(player.method_23318()), pz = player.method_31479();
        // The watched cells form a 3 by 4 by 3 box around the player. It spans one block below the
        // feet up to two above, so the blocks at head height and just overhead are included.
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
            // The cell next to the hit face is where a placed block would appear, so a placement
            // marks the watch dirty as well as a break.
            class_2338 placementPos = hitPos.method_10093(hit.method_17780());
            dirty |= isocraftObserveMaskWatch(world, placementPos.method_10263(), placementPos.method_10264(), placementPos.method_10260());
        }
        return dirty;
    }

    private boolean isocraftObserveMaskWatch(class_1937 world, int x, int y, int z) {
        long packed = class_2338.method_10064(x, y, z);
        scratch.method_10103(x, y, z);
        int stateId = class_2248.method_9507(world.method_8320(scratch));
        if (!maskWatchedStates.containsKey(packed)) {
            maskWatchedStates.put(packed, stateId);
            return false;
        }
        // Returns true only when a cell seen before now holds a different state id. The first
        // sighting of a cell just records a baseline and reports clean.
        return maskWatchedStates.put(packed, stateId) != stateId;
    }

    /**
     * Clearing the map first makes the scan below record fresh baselines for every watched cell,
     * and it ignores the scan's dirty result. Cells that were watched before but are not scanned
     * now are dropped from the map.
     */
    private void isocraftResetMaskWatchBaseline(class_1937 world, class_310 mc, class_746 player) {
        maskWatchedStates.clear();
        isocraftMaskWatchDirty(world, mc, player);
    }

    private class_2338 isocraftBreakingBlock(class_310 mc) {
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
        return mask.interiorTest(x, y, z);
    }

    private void sampleSegment(class_1937 world, class_243 origin, class_243 target, double eyeY, Map<Long, OccluderCategory> hits) {
        double dx = target.field_1352 - origin.field_1352, dy = target.field_1351 - origin.field_1351, dz = target.field_1350 - origin.field_1350;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.01) return;
        // Samples are taken every 0.3 blocks along the segment. For example, a 6-block segment
        // gives 20 steps, which is 21 sample points including both ends.
        int steps = (int) Math.ceil(len / STEP);
        long lastKey = Long.MIN_VALUE;
        runBuffer.clear();
        // Sampling stops once less than 1.4 blocks of the segment remain before the target.
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            // This leaves out the last 1.4 blocks before the target, so blocks right next to the
            // target are never classified as occluders.
            if (len - len * t < 1.4) break;
            scratch.method_10103(class_3532.method_15357(origin.field_1352 + dx * t), class_3532.method_15357(origin.field_1351 + dy * t), class_3532.method_15357(origin.field_1350 + dz * t));
            long key = scratch.method_10063();
            // Several samples in a row can fall in the same block, so only the first one is
            // processed. A block can still be visited again if the line leaves it and later comes
            // back.
            if (key == lastKey) continue;
            lastKey = key;
            class_2680 state = world.method_8320(scratch);
            // An air block ends the current solid run, so solid blocks separated by a gap are
            // judged as separate runs.
            if (state.method_26215()) { isocraftFlushRun(world, hits, eyeY); continue; }
            boolean leaf = state.method_26164(class_3481.field_15503);
            boolean solid = !state.method_26220(world, scratch).method_1110();
            if ((leaf || solid) && isocraftCanEverCarve(state)) {
                // A leaf block also ends the current solid run before being recorded. This way
                // leaves never join a solid run, and they keep the LEAVES category.
                if (leaf) { isocraftFlushRun(world, hits, eyeY); hits.putIfAbsent(key, OccluderCategory.LEAVES); }
                else runBuffer.add(key);
            }
        }
        // Flushes a solid run that lasts to the end of the sampling, whether it stopped at the
        // last step or at the 1.4-block cutoff.
        isocraftFlushRun(world, hits, eyeY);
    }

    /** Commits a contiguous solid run as roof or wall: runs of up to 3 always, runs of up to 24 only
     *  when every block touches open air or leaves; otherwise the sightline is marked thickly blocked. */
    private void isocraftFlushRun(class_1937 world, Map<Long, OccluderCategory> hits, double eyeY) {
        int n = runBuffer.size();
        if (n == 0) return;
        // Runs of up to 3 blocks are always committed. Longer runs must pass the open-air test on
        // every block, and runs over 24 are never committed.
        boolean commit = n <= 3;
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
                // Blocks whose centre is above the eye are classed as ROOF, and the rest as WALL.
                // For example, with eyeY at 65.6, a block at y 65 (centre 65.5) is WALL and one at
                // y 66 is ROOF. putIfAbsent keeps any category a block already has, such as
                // LEAVES.
                hits.putIfAbsent(k, class_2338.method_10071(k) + 0.5 > eyeY ? OccluderCategory.ROOF : OccluderCategory.WALL);
            }
        } else thickSightlineBlocked = true;
        runBuffer.clear();
    }

    private boolean isocraftTouchesOpenAir(class_1937 world, int x, int y, int z) {
        for (int[] d : NEIGHBORS) {
            scratch.method_10103(x + d[0], y + d[1], z + d[2]);
            class_2680 st = world.method_8320(scratch);
            // Leaves count as open here as well as air, so a solid shell behind foliage can still
            // be committed.
            if (st.method_26215() || st.method_26164(class_3481.field_15503)) return true;
        }
        return false;
    }

    private void leafHit(class_1937 world, Map<Long, OccluderCategory> hits, int x, int y, int z) {
        scratch.method_10103(x, y, z);
        if (!world.method_8320(scratch).method_26164(class_3481.field_15503)) return;
        hits.putIfAbsent(class_2338.method_10064(x, y, z), OccluderCategory.LEAVES);
        scratch.method_10103(x, y + 1, z);
        // Snow on top of a leaf block is revealed together with it, so the layer does not float
        // over the gap.
        if (world.method_8320(scratch).method_26204() instanceof class_2488)
            hits.putIfAbsent(class_2338.method_10064(x, y + 1, z), OccluderCategory.LEAVES);
    }

    private void advanceAndPublish(class_746 player) {
        // The player's navigation cells are removed from the hidden set before it is compared or
        // published.
        hidden = isocraftWithoutPlayerNavigation(player, hidden);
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
        // While the room camera handoff is active, the pending requirement takes priority.
        // Otherwise the blocks or sections come from the handoff phase.
        if (roomCameraHandoff.active()) {
            if (roomCameraHandoff.pendingStage() != 0)
                presentationBlocks = roomCameraHandoff.pendingRequirement();
            else if (roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.CONVERGING)
                presentationBlocks = roomCameraHandoff.target();
            else if (roomCameraHandoff.phase() == CameraTransitionHandoff.Phase.HEALING)
                presentationSections = roomCameraHandoff.retirementSections();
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
        if (supportedApertureHandoff.active())
            presentationBlocks = isocraftUnion(presentationBlocks, supportedApertureHandoff.target());
        LongSet standingDollyLease = isocraftWithoutPlayerNavigation(
                player,
                isocraftWithoutBreaking(class_310.method_1551(), supportedDollyLease.output()));
        // The dolly lease blocks are added only while they have not yet been presented as hidden.
        if (!standingDollyLease.isEmpty() && !IsoOcclusion.hiddenPresented(standingDollyLease))
            presentationBlocks = isocraftUnion(presentationBlocks, standingDollyLease);
        if (heldOrbitStrategy == HeldOrbitCarvePolicy.Strategy.BOUNDED_LENS
                && !heldOrbitPublishedLensSafety.isEmpty())
            presentationBlocks = isocraftUnion(presentationBlocks, heldOrbitPublishedLensSafety);
        if (caveWindowBootstrap.pending() && supportedApertureCaveWindow)
            presentationBlocks = isocraftUnion(presentationBlocks, caveWindowBootstrapRequirement);
        if (!corridorFallDollyRange.isEmpty())
            presentationBlocks = isocraftUnion(presentationBlocks, corridorFallDollyRange);
        if (exactSectionHealFence.active())
            presentationSections = isocraftUnion(presentationSections, exactSectionHealFence.sections());
        // This filter is applied again after all the unions, because several of the added sets
        // were never filtered for the player's navigation cells.
        presentationBlocks = isocraftWithoutPlayerNavigation(player, presentationBlocks);
        IsoOcclusion.setCameraPresentationRequirement(presentationBlocks, presentationSections);

        List<Occluder> list = new ArrayList<>(tracked.size());
        for (Iterator<Map.Entry<Long, Tracked>> it = tracked.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Tracked> e = it.next();
            Tracked tr = e.getValue();
            // Each tracked occluder eases toward its target once per publish.
            tr.current = Easing.expDecay(tr.current, tr.target, 0.18f, 0.05f);
            // An entry is dropped only after it has faded out toward a target of zero, so blocks
            // being revealed still ease in.
            if (tr.target == 0f && tr.current < 0.01f) { it.remove(); continue; }
            long key = e.getKey();
            // Occluder positions are block centres, with 0.5 added on each axis.
            list.add(new Occluder(class_2338.method_10061(key) + 0.5, class_2338.method_10071(key) + 0.5, class_2338.method_10083(key) + 0.5, tr.category, tr.current));
        }
        // The snapshot is published through a volatile field as one new object, so readers on
        // other threads see a complete snapshot and never a half-updated one.
        snapshot = new RevealSnapshot(list, hidden, mask, indoors, occluded,
                localCaveMask, caveWindowBootstrap.ready(), floorSnapshot);
    }
}
