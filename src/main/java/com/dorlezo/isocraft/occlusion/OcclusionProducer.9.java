package com.dorlezo.isocraft.occlusion;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.input.IsoTargeting;
import com.dorlezo.isocraft.render.GhostVeilPolicy;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_243;
import net.minecraft.class_2533;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2902;
import net.minecraft.class_3532;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class OcclusionProducer {

    // ── Persistent per-block fade state ─────────────────────────────────────
    @Environment(EnvType.CLIENT)
    private static final class Tracked {
        OccluderCategory category; float current; float target;
    }

    @Environment(EnvType.CLIENT)
    private record ComputedMask(VisMask mask, boolean localCave, boolean fullScanAttempted, boolean scanSeeded,
        int nearestOpenSkySteps, FloorSnapshot floor) {}

    @Environment(EnvType.CLIENT)
    private record StoryScopedMask(VisMask mask, FloorSnapshot floor) {}

    @Environment(EnvType.CLIENT)
    private record StorySeparators(int[] ys, LongSet connectorApertures) {
        private static final StorySeparators NONE = new StorySeparators(new int[0], LongSets.EMPTY_SET);
    }

    private final Map<Long, Tracked> tracked = new HashMap<>();
    private final class_2338.class_2339 scratch = new class_2338.class_2339();
    private final class_2338.class_2339 portalScratch = new class_2338.class_2339();
    /** Columns already scanned for fence-gate curtains, and the curtain cells they produced. */
    private final LongOpenHashSet portalCurtainColumns = new LongOpenHashSet();
    private final LongOpenHashSet portalCurtainCells = new LongOpenHashSet();
    private int portalCurtainMinY;
    private int portalCurtainMaxY = -1;
    private boolean occluded;
    private boolean thickSightlineBlocked;
    private LongSet hidden = LongSets.EMPTY_SET;
    private VisMask mask = VisMask.NONE;
    private final StoryBandLatch storyBandLatch = new StoryBandLatch();
    private boolean localCaveMask;
    private final Long2IntOpenHashMap lingerMisses = new Long2IntOpenHashMap();

    /** Topology hash of the current mask, salted when it is a local cave mask. */
    private long isocraftMaskFingerprint() {
        // The salt makes a local cave mask and a room mask with the same topology produce
        // different fingerprints, so switching between the two modes registers as a change.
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
        // Works on a copy so raw stays untouched; the raw.contains checks below still see the
        // unfiltered input.
        LongOpenHashSet out = new LongOpenHashSet(raw);
        LongIterator candidate = out.iterator();
        while (candidate.hasNext()) {
            long key = candidate.nextLong();
            scratch.method_10103(class_2338.method_10061(key), class_2338.method_10071(key),
                class_2338.method_10083(key));
            // Blocks that became air or interactive are dropped at once and their miss counters
            // cleared, so they never linger.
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
            // A previously hidden block that can no longer carve is neither re-added nor counted,
            // which ends its linger immediately.
            if (!isocraftCanEverCarve(world.method_8320(scratch))) {
                lingerMisses.remove(b);
                continue;
            }
            if (raw.contains(b)) continue;
            // addTo returns the count before the increment, so adding one gives the miss count
            // including this update. A block that is absent from raw stays hidden while misses is
            // 1 or 2 and drops out on the third consecutive miss.
            int misses = lingerMisses.addTo(b, 1) + 1;
            if (misses < 3) {
                out.add(b);
                continue;
            }
            lingerMisses.remove(b);
        }
        // Any block present in raw this update starts its miss count over, including blocks that
        // were never hidden before.
        LongIterator cur = raw.iterator();
        while (cur.hasNext()) lingerMisses.remove(cur.nextLong());
        // Returning the same instance when nothing changed lets callers detect "no change" by
        // reference and keeps the previous set in use.
        if (out.equals(hidden)) return hidden;
        // Empty results share the constant empty set, and non-empty results are wrapped so callers
        // cannot change the hidden set.
        return out.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(out);
    }

    /** Collects occluding blocks between camera and player (plus canopy and water surface) and
     *  sets the fade targets of all tracked blocks. */
    private void recomputeTargets(class_1937 world, class_746 player, class_243 origin) {
        thickSightlineBlocked = false;
        Map<Long, OccluderCategory> hits = new HashMap<>();
        class_243 eye = player.method_33571();
        double eyeY = player.method_23320();
        double bundle = IsoConfigs.get().reveal().fadeRadiusClamped();
        for (double[] o : OFFSETS) {
            sampleSegment(world, origin, eye.method_1031(o[0] * bundle, o[1], o[2] * bundle), eyeY, hits);
        }
        // The sightline result is taken before canopy and water hits are added, so leaves or a
        // water surface alone never mark the view as occluded.
        boolean sightOccluded = !hits.isEmpty();
        if (GhostVeilPolicy.treeApertureOperational(IsoCompat.irisShaderState())
            && IsoConfigs.get().reveal().canopyFade()) {
            double scale = IsoConfigs.get().reveal().fadeRadiusClamped();
            int ex = class_3532.method_15357(eye.field_1352);
            int ey = class_3532.method_15357(eye.field_1351);
            int ez = class_3532.method_15357(eye.field_1350);
            // Example: a fade radius of 1.0 gives a bubble radius of 2 and a column top of 6.
            // Above the bubble the scan narrows to radius 1.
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
            // The length is clamped so a camera at the eye does not divide by zero.
            double clen = Math.max(0.001, Math.sqrt(cdx * cdx + cdy * cdy + cdz * cdz));
            cdx /= clen;
            cdy /= clen;
            cdz /= clen;
            // The march along the eye-to-camera line stops 1.5 blocks past the camera and never
            // goes beyond 32 blocks.
            double tMax = Math.min(clen + 1.5, 32.0);
            for (double t = 1.0; t <= tMax; t += 1.0) {
                // Within 5 blocks of the eye the probe cube has radius 1 × scale, and farther out
                // 2 × scale, each at least 1.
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
        if (submerged && IsoCompat.fullTopCut() && IsoCompat.irisShaderState().allowsVanillaMaterialEffects()) {
            int ex = class_3532.method_15357(eye.field_1352);
            int ez = class_3532.method_15357(eye.field_1350);
            int sy = class_3532.method_15357(eyeY);
            // Highest fluid block in the eye column, at most 8 blocks up.
            int surface = Integer.MIN_VALUE;
            // The scan stops at the first cell without fluid, so surface is the top of the
            // contiguous fluid run from the eye. It stays unset when the eye cell itself is dry.
            for (int yy = sy; yy <= sy + 8; yy++) {
                scratch.method_10103(ex, yy, ez);
                if (world.method_8320(scratch).method_26227().method_15769()) break;
                surface = yy;
            }
            if (RoomScanTopology.worldYFound(surface)) {
                double rad = 2.0 * IsoConfigs.get().reveal().fadeRadiusClamped();
                int r = (int) Math.ceil(rad);
                // The extra 0.4 rounds the disc outward, so edge cells just outside the radius are
                // still included.
                double r2 = (rad + 0.4) * (rad + 0.4);
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++) {
                        if (dx * dx + dz * dz > r2) continue;
                        scratch.method_10103(ex + dx, surface, ez + dz);
                        class_2680 st = world.method_8320(scratch);
                        scratch.method_10103(ex + dx, surface + 1, ez + dz);
                        // Only water cells with air directly above, which are the visible surface,
                        // are added. putIfAbsent leaves an existing category on that cell
                        // unchanged.
                        if (st.method_27852(class_2246.field_10382) && world.method_8320(scratch).method_26215()) {
                            hits.putIfAbsent(class_2338.method_10064(ex + dx, surface, ez + dz),
                                OccluderCategory.ROOF);
                        }
                    }
            }
        }
        for (Map.Entry<Long, OccluderCategory> e : hits.entrySet()) {
            Tracked tr = tracked.computeIfAbsent(e.getKey(), k -> new Tracked());
            tr.category = e.getValue();
            tr.target = 1.0f;
        }
        // Blocks not hit this update fade toward 0 but stay tracked. Fade progress lives in
        // current, which this method never resets.
        for (Map.Entry<Long, Tracked> e : tracked.entrySet()) {
            if (!hits.containsKey(e.getKey())) e.getValue().target = 0.0f;
        }
        // Being submerged counts as occluded even when no sightline hit exists.
        occluded = sightOccluded || submerged;
    }

    /** Classifies the cell at {@code scratch} for the flood fill. */
    private PortalTopology.CellKind isocraftCellKind(class_1937 world, class_2680 st) {
        int x = scratch.method_10263();
        int y = scratch.method_10264();
        int z = scratch.method_10260();
        // Air, or any block with an empty collision shape, counts as passable.
        boolean physicallyPassable = st.method_26215() || st.method_26220(world, scratch).method_1110();
        PortalTopology.OpenPortalType portalType = isocraftOpenPortalType(st);
        // The curtain check runs only on passable non-portal cells, so a real portal never also
        // counts as a virtual one.
        boolean virtualPortalCurtain = portalType == PortalTopology.OpenPortalType.NONE && physicallyPassable
            && isocraftOpenFenceGateCurtain(world, x, y, z);
        return PortalTopology.classify(physicallyPassable, portalType != PortalTopology.OpenPortalType.NONE,
            virtualPortalCurtain);
    }

    private boolean isocraftFloodInterior(class_1937 world, class_2680 st) {
        return PortalTopology.expandsFlood(isocraftCellKind(world, st));
    }

    private boolean isocraftOpenPortal(class_2680 st) {
        return isocraftOpenPortalType(st) != PortalTopology.OpenPortalType.NONE;
    }

    private PortalTopology.OpenPortalType isocraftOpenPortalType(class_2680 st) {
        class_2248 block = st.method_26204();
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
        // The curtain range is empty until portalCurtainMaxY is at least portalCurtainMinY; with
        // the starting value of -1 this holds whenever the min Y is still above -1.
        if (portalCurtainMaxY < portalCurtainMinY) return false;
        long column = class_2338.method_10064(x, 0, z);
        // add returns false for a column scanned before, so each column is walked over the Y range
        // only once while the cache holds it. Later queries are answered from portalCurtainCells.
        if (portalCurtainColumns.add(column)) {
            boolean projecting = false;
            int distance = 0;
            for (int yy = portalCurtainMinY; yy <= portalCurtainMaxY; yy++) {
                // A separate scratch position is used because the caller's classification reads
                // scratch after this call returns.
                portalScratch.method_10103(x, yy, z);
                class_2680 state = world.method_8320(portalScratch);
                PortalTopology.OpenPortalType type = isocraftOpenPortalType(state);
                if (type != PortalTopology.OpenPortalType.NONE) {
                    // Only an open fence gate starts a curtain. An open door or trapdoor resets
                    // the run without starting one.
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
        return portalCurtainCells.contains(class_2338.method_10064(x, y, z));
    }

    private boolean isocraftCanEverCarve(class_2680 st) {
        return !st.method_26215() && !IsoTargeting.isInteractive(st);
    }

    /** Convenience adapter for the shared carve policy. */
    private boolean isocraftCameraSafetyObstacle(class_1937 world, class_2680 state) {
        return CameraSafetyCarvePolicy.obstacle(isocraftCanEverCarve(state),
            !state.method_26220(world, scratch).method_1110(), state.method_27852(class_2246.field_10382));
    }

    /** Structural ceiling test for a player cell. */
    private RoomScanTopology.RoofStatus isocraftRoofStatus(class_1937 world, int x, int y,
        int z, int ceilingMaxY) {
        // The heightmap top is the first cell above the highest motion-blocking block. A player at
        // or above it stands under open sky.
        int topY = world.method_8624(class_2902.class_2903.field_13203, x, z);
        if (y >= topY) return RoomScanTopology.RoofStatus.OPEN_SKY;
        // The ceiling scan is capped by ceilingMaxY. The final flag records whether that cap let
        // the scan reach just below the heightmap top.
        int scanTopY = Math.min(topY - 1, ceilingMaxY);
        for (int yy = y + 1; yy <= scanTopY; yy++)
            if (isocraftStructuralAt(world, x, yy, z)) return RoomScanTopology.RoofStatus.ROOFED;
        return RoomScanTopology.roofStatus(false, false, scanTopY >= topY - 1);
    }

    /** Whether the cells directly below and above let the flood expand through this cell. */
    private boolean isocraftHasVerticalFloodPartner(class_1937 world, int x, int y, int z) {
        scratch.method_10103(x, y - 1, z);
        boolean below = isocraftFloodInterior(world, world.method_8320(scratch));
        scratch.method_10103(x, y + 1, z);
        boolean above = isocraftFloodInterior(world, world.method_8320(scratch));
        return RoomScanTopology.expandsPassableCell(true, below, above);
    }

    /** Whether a structural block lies within three blocks below the feet. */
    private boolean isocraftLocalFloorSupported(class_1937 world, int x, int feetY, int z) {
        for (int y = feetY - 1; y >= feetY - 3; y--)
            if (isocraftStructuralAt(world, x, y, z)) return true;
        return false;
    }

    /** Count full body-height wall faces in the thin local radius. */
    private int isocraftLocalBodyWallNeighbours(class_1937 world, int x, int feetY, int z) {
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
                // The scan starts two blocks above the feet, clear of the body, and stops early
                // once two structural blocks are found.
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
        if (!feetPassable || !feetVerticalPartner || !isocraftLocalFloorSupported(world, x, feetY, z))
            return false;
        // 1.62 is the standing eye height above the feet.
        boolean deeplyEmbedded = isocraftDeeplyEmbedded(world, x, feetY + 1.62D, z);
        if (!deeplyEmbedded) return false;
        int bodyWallNeighbours = isocraftLocalBodyWallNeighbours(world, x, feetY, z);
        boolean stronglyEmbedded = false;
        int thickCoverNeighbours = 0;
        // The strong-embedment and thick-cover checks run only with fewer than four walled
        // neighbours; otherwise both are passed as false/0.
        if (bodyWallNeighbours < 4) {
            stronglyEmbedded = isocraftStronglyEmbedded(world, x, feetY + 1.62D, z);
            if (stronglyEmbedded) thickCoverNeighbours = isocraftLocalThickCoverNeighbours(world, x, feetY, z);
        }
        return LocalCavePolicy.localSeedEligible(feetPassable, feetVerticalPartner, true, true,
            stronglyEmbedded, bodyWallNeighbours, thickCoverNeighbours);
    }

    private boolean isocraftStrongLocalSeedEligible(class_1937 world, int x, int feetY, int z,
        boolean feetPassable, boolean feetVerticalPartner) {
        boolean floorSupported = feetPassable && feetVerticalPartner
            && isocraftLocalFloorSupported(world, x, feetY, z);
        if (!floorSupported) return false;
        return LocalCavePolicy.strongLocalSeedEligible(true, feetPassable, feetVerticalPartner, true,
            isocraftPlayerLocallyCovered(world, x, feetY, z),
            isocraftStronglyEmbedded(world, x, feetY + 1.62D, z));
    }

    /** Whether enough neighbouring columns have their surface deep above the eye. */
    private boolean isocraftDeeplyEmbedded(class_1937 world, int x, double eyeY, int z) {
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
        int ceilingMaxY = PortalTopology.maxSupportedCeilingY(feetY, 15);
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
                // Counting stops at four overburden blocks, so the policy sees a value from 0 to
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
        // Only an enclosed previous mask can be touched. The feet and head cells and their four
        // horizontal neighbours are tested.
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
        if (preferLocalCave) {
            // The local cave scan uses a fixed horizontal radius of 11. The room scan reads the
            // configured radius, clamped to 8..22.
            legacy = isocraftScanMask(world, fx, fy, fz, 11, 15, 6, true, false);
        } else {
            int radiusXz = class_3532.method_15340(
                IsoConfigs.get().reveal().radiusXz(), 8, 22);
            legacy = isocraftScanMask(world, fx, fy, fz, radiusXz, 15, 6, false, true);
        }
        // The story latch is cleared whenever scoping does not apply, so it starts fresh when
        // scoping resumes.
        if (!floorAware || !legacy.mask().enclosed()) {
            storyBandLatch.clear();
            return legacy;
        }
        StoryScopedMask scoped = isocraftScopeCurrentStory(world, legacy.mask(), fx, fy, fz,
            stableStorySupport);
        return new ComputedMask(scoped.mask(), legacy.localCave(), legacy.fullScanAttempted(),
            legacy.scanSeeded(), legacy.nearestOpenSkySteps(), scoped.floor());
    }

    /** Narrow the mask to the player's current story when the latch applies and the interior shrinks. */
    private StoryScopedMask isocraftScopeCurrentStory(class_1937 world, VisMask legacy,
        int fx, int fy, int fz, boolean stableStorySupport) {
        StorySeparators separators = isocraftDetectStorySeparators(world, legacy);
        int storyProbeY = isocraftStoryProbeY(world, legacy, fx, fy, fz);
        StoryBandSelector.Selection selection = StoryBandSelector.select(legacy.airMinY(),
            legacy.airMaxY(), storyProbeY, separators.ys());
        StoryBandLatch.Decision decision = storyBandLatch.observe(selection, stableStorySupport);
        if (decision != StoryBandLatch.Decision.APPLY) return new StoryScopedMask(legacy, FloorSnapshot.NONE);
        StoryScopedMask scoped = isocraftBuildStoryMask(legacy, selection.band(),
            separators.connectorApertures(), FloorLevel.resolve(selection.band(), separators.ys()),
            fx, storyProbeY, fz);
        // A story mask is used only when it has an active floor and strictly fewer interior cells
        // than the full mask; otherwise the full mask is kept with no floor.
        if (!scoped.floor().active() || scoped.mask().interiorCellCount()
            >= legacy.interiorCellCount()) {
            return new StoryScopedMask(legacy, FloorSnapshot.NONE);
        }
        return scoped;
    }
}
