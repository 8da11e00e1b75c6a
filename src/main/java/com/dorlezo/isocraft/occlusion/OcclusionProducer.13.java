package com.dorlezo.isocraft.occlusion;
import com.dorlezo.isocraft.compat.IrisShaderState;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.render.GhostVeilPolicy;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

@net.fabricmc.api.Environment(net.fabricmc.api.EnvType.CLIENT)
public final class OcclusionProducer {

    @net.fabricmc.api.Environment(net.fabricmc.api.EnvType.CLIENT)
    private static final class Tracked {
        OccluderCategory category;
        float current;
        float target;
    }

    private static final int LENS_POCKET_RADIUS = 2;

    /**
     * Tracked blocks keyed by packed position; current and target feed the carve policy.
     */
    private final java.util.Map<Long, Tracked> tracked = new java.util.HashMap<>();
    private final net.minecraft.class_2338.class_2339 scratch = new net.minecraft.class_2338.class_2339();
    private LongSet hidden = it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET;
    private VisMask mask = VisMask.NONE;
    private FloorSnapshot floorSnapshot = FloorSnapshot.NONE;

    private boolean localCaveMask;

    // Cached shadow sweep, reused while the camera and the mask stay put and refreshed every
    // few frames.
    private net.minecraft.class_243 sweepCam;
    /**
     * Long.MIN_VALUE marks no cached sweep yet, alongside a null sweepCam.
     */
    private long sweepMaskOrigin = Long.MIN_VALUE;
    private long sweepMaskTopology = Long.MIN_VALUE;
    private int sweepAge;
    private LongSet cachedShadow = it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET;

    private LongSet buildHidden(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc,
            final net.minecraft.class_243 eye, final net.minecraft.class_243 cam, final double feetYd,
            final double eyeY, final boolean camAtRest,
            final double viewYaw, final boolean requestLocalShadow,
            final StageViewFrustum.Pose requestLocalView,
            final boolean excludeBreakingBlock) {
        final LongOpenHashSet h = new LongOpenHashSet();

        double vx;
        double vz;
        // A finite yaw gives the facing direction; otherwise the horizontal camera-to-eye vector
        // is used, clamped to length 0.001 so a camera straight above the eye does not divide by
        // zero.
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
            // A cell is skipped when its centre is under feetYd + 0.2; at feet 64.0, y = 63
            // (centre 63.5) is skipped and y = 64 (64.5) kept.
            if (by + 0.5 < feetYd + 0.2) {
                continue; // below the feet
            }
            final int bx = net.minecraft.class_2338.method_10061(key);
            final int bz = net.minecraft.class_2338.method_10083(key);
            final boolean roomEast = isocraftRoomCell(bx + 1, by, bz);
            final boolean roomWest = isocraftRoomCell(bx - 1, by, bz);
            final boolean roomSouth = isocraftRoomCell(bx, by, bz + 1);
            final boolean roomNorth = isocraftRoomCell(bx, by, bz - 1);
            // bestDot is the best alignment of the view with any side that opens into the room; -1
            // when no side does.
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

            // A ceiling cell sits above the eye with a room cell directly below it.
            final boolean ceiling = by + 0.5 > eyeY && isocraftRoomCell(bx, by - 1, bz);
            final boolean nearWall = DollhouseWallTopology.cutsCameraFacingWall(
                    localCaveMask, roomEast, roomWest, roomSouth, roomNorth, bestDot);
            if (!ceiling && !nearWall) {
                continue;
            }
            // Wall columns are remembered for the column carve below.
            if (nearWall) {
                nearColumns.add(net.minecraft.class_2338.method_10064(bx, 0, bz));
            }
            this.scratch.method_10103(bx, by, bz);
            final net.minecraft.class_2680 st = world.method_8320(this.scratch);
            // These two block classes are treated as solid in addition to full-cube states.
            final boolean partialSolid = (Object) st.method_26204() instanceof net.minecraft.class_2510
                    || (Object) st.method_26204() instanceof net.minecraft.class_2482;
            // Stairs and slabs count as solid here.
            if (isocraftCanEverCarve(st) && (st.method_26216() || partialSolid)) {
                h.add(key);
            }
        }

        if (fullTopCut && DollhouseWallTopology.usesBroadRoomShadow(localCaveMask)) {
            final int eyeBlock = net.minecraft.class_3532.method_15357(eyeY);
            // The carve band tops out at the mask's last layer (24 layers from originY), lowered
            // to the floor band's upper separator when one is known.
            int topY = this.mask.originY() + 24 - 1;
            if (this.floorSnapshot.active()
                    && this.floorSnapshot.band().upperSeparatorY() != Integer.MIN_VALUE) {
                topY = Math.min(topY, this.floorSnapshot.band().upperSeparatorY());
            }

            final LongOpenHashSet carveCols = new LongOpenHashSet(nearColumns);
            final LongOpenHashSet cornerCols = new LongOpenHashSet();
            // A diagonal corner column is added when both of its orthogonal neighbours toward a
            // mask column are wall columns, so a carved wall corner does not leave a single post
            // standing.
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
                final int cxx = net.minecraft.class_2338.method_10061(ck);
                final int czz = net.minecraft.class_2338.method_10083(ck);
                // Carving starts one block above the eye block, so nothing at or below eye height
                // is removed here.
                for (int yy = eyeBlock + 1; yy <= topY; yy++) {
                    this.scratch.method_10103(cxx, yy, czz);
                    final net.minecraft.class_2680 st = world.method_8320(this.scratch);
                    if (isocraftCanEverCarve(st)) {
                        h.add(net.minecraft.class_2338.method_10064(cxx, yy, czz));
                    }
                }
            }

            // Two passes spread the carve above the eye onto neighbouring cells that stand over
            // air or an already carved cell, then carry each such cell up its column.
            for (int pass = 0; pass < 2; pass++) {
                // Each pass iterates a snapshot of h, so the second pass can extend from cells
                // added by the first but not from its own additions.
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

                            // Columns already carved to the band top need no spreading.
                            if (carveCols.contains(net.minecraft.class_2338.method_10064(gx, 0, gz))) {
                                continue;
                            }
                            final long gk = net.minecraft.class_2338.method_10064(gx, hy, gz);
                            if (h.contains(gk)) {
                                continue;
                            }

                            this.scratch.method_10103(gx, hy, gz);
                            final net.minecraft.class_2680 st = world.method_8320(this.scratch);
                            // Blocks with this tag stop the spread, and also end the upward carry
                            // below.
                            if (!isocraftCanEverCarve(st) || st.method_26164(net.minecraft.class_3481.field_15503)) {
                                continue;
                            }

                            this.scratch.method_10103(gx, hy - 1, gz);
                            // A cell is spread into only when it stands over air or over a cell
                            // already carved, so the carve never leaves a floating block above an
                            // opening.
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
            if (requestLocalShadow) {
                // A request-local sweep uses no tail and an optional view frustum, and bypasses
                // and leaves untouched the frame cache.
                activeShadow = isocraftShadowSweep(world, cam, 0.0, requestLocalView);
            } else {
                final long maskKey = net.minecraft.class_2338.method_10064(
                        this.mask.originX(), this.mask.originY(), this.mask.originZ());
                final long maskTopology = this.mask.topologyHash();
                // The cached sweep is reused while origin and topology match and the camera has
                // moved at most 1 block (squared distance 1.0); at rest the allowance tightens to
                // 0.25 blocks (0.0625 squared).
                if (this.sweepCam != null && maskKey == this.sweepMaskOrigin
                        && maskTopology == this.sweepMaskTopology
                        && !(cam.method_1025(this.sweepCam) > 1.0)
                        && (!camAtRest || !(cam.method_1025(this.sweepCam) > 0.0625))) {
                    // Even when reused, the sweep is rebuilt every 8th frame from the stored
                    // camera, not the current one, so small drift stays within the tolerance
                    // above.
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
            // Shadow cells inside the mask are left alone; only outside cells still carvable now
            // are added.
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

            // The lens pocket runs last so camera-safety obstacles are cut even where nothing else
            // carved.
            isocraftLensPocket(world, cam, h);
        }

        if (excludeBreakingBlock) {
            removeBreakingBlock(mc, h);
        }

        // Returns an unmodifiable view over the working set, or the shared empty set, before
        // removing player navigation cells.
        final it.unimi.dsi.fastutil.longs.LongSet result = h.isEmpty()
                ? it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET
                : it.unimi.dsi.fastutil.longs.LongSets.unmodifiable(h);
        return isocraftWithoutPlayerNavigation(mc.field_1724, result);
    }

    // Carves camera-safety obstacles outside the mask in a small ball around the camera.
    private void isocraftLensPocket(final net.minecraft.class_1937 world, final net.minecraft.class_243 cam,
            final LongOpenHashSet out) {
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
                    // Squared radius 6 with a range of 2 keeps offsets like (2,1,1) (sum 6) and
                    // drops (2,2,0) (sum 8), giving a rough ball.
                    if (dx * dx + dy * dy + dz * dz > 6) {
                        continue;
                    }
                    final int bx = pcx + dx;
                    final int by = pcy + dy;
                    final int bz = pcz + dz;
                    // Cells inside the mask are never touched here.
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
        // A negative or non-finite tail would make the march end condition meaningless, so it is
        // rejected instead of clamped.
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
                // Bit index for local cell (lx, ly, lz) in a 48 x 48 x 24 grid is lx + 48*lz +
                // 48*48*ly, so x is fastest and y slowest; for (1, 2, 3) it is 1 + 96 + 6912 =
                // 7009, word 219, bit 1. Incrementing i in the x loop relies on that order.
                int i = lz * 48 + (ly * 48) * 48;
                for (int lx = 0; lx < 48; lx++, i++) {
                    // i >> 5 picks the 32-bit word and i & 31 the bit within it; the words array
                    // must hold at least 48*48*24/32 = 1728 ints.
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
                    // Cells within 1.5 blocks of the camera are skipped; this also keeps the
                    // division below away from a near-zero length.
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
                    int bx = net.minecraft.class_3532.method_15357(wx);
                    int by = net.minecraft.class_3532.method_15357(wy);
                    int bz = net.minecraft.class_3532.method_15357(wz);
                    final int stepX = dx > 0 ? 1 : -1;
                    final int stepY = dy > 0 ? 1 : -1;
                    final int stepZ = dz > 0 ? 1 : -1;
                    final double tDeltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
                    final double tDeltaY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
                    final double tDeltaZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);
                    // Distance to the first cell boundary along each axis; with wx = 5.5 and dx >
                    // 0 the first crossing is 0.5 * tDeltaX. Zero components use infinity so that
                    // axis never wins the step choice.
                    double tMaxX = dx == 0 ? Double.POSITIVE_INFINITY : (dx > 0 ? (bx + 1 - wx) : (wx - bx)) * tDeltaX;
                    double tMaxY = dy == 0 ? Double.POSITIVE_INFINITY : (dy > 0 ? (by + 1 - wy) : (wy - by)) * tDeltaY;
                    double tMaxZ = dz == 0 ? Double.POSITIVE_INFINITY : (dz > 0 ? (bz + 1 - wz) : (wz - bz)) * tDeltaZ;
                    double t = 0.0;
                    while (t <= tEnd) {
                        final net.minecraft.class_2680 st;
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
                        // Ties prefer X then Y, so a ray through an edge or corner steps one axis
                        // at a time and never skips a cell.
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
        // A non-empty result is the mutable working set itself; callers reuse it as the cached
        // shadow.
        return shadow.isEmpty() ? it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET : shadow;
    }

    private LongSet buildSightlineCarve(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc) {
        return buildSightlineCarve(world, mc, false);
    }

    private LongSet buildSightlineCarve(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc,
            final boolean includePendingHandoffTargets) {
        final LongOpenHashSet h = new LongOpenHashSet();
        for (final java.util.Map.Entry<Long, Tracked> e : this.tracked.entrySet()) {
            final Tracked trackedBlock = e.getValue();
            // Only entries the policy says to carve are kept, and only while the block there can
            // still be carved.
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
        // The block being broken is removed so the player still sees it.
        removeBreakingBlock(mc, h);
        final LongSet result = h.isEmpty()
                ? it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET
                : it.unimi.dsi.fastutil.longs.LongSets.unmodifiable(h);
        return isocraftWithoutPlayerNavigation(mc.field_1724, result);
    }

    private LongSet buildGhostCarve(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc) {
        return buildGhostCarve(world, mc, false);
    }

    private LongSet buildGhostCarve(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc,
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
            // A block is kept when it holds no fluid or is the listed block that may contain
            // fluid.
            if (isocraftCanEverCarve(state)
                    && (state.method_26227().method_15769()
                            || state.method_27852(net.minecraft.class_2246.field_10382))) {
                h.add(packed);
            }
        }

        removeBreakingBlock(mc, h);
        LongSet result = h.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(h);
        result = isocraftWithoutPlayerNavigation(mc.field_1724, result);
        // Returning the existing hidden instance when contents match lets callers detect no change
        // by identity.
        return result.equals(this.hidden) ? this.hidden : result;
    }

    // Carves tracked blocks that are still tree material.
    private LongSet buildMeshOnlyTreeCarve(final net.minecraft.class_1937 world, final net.minecraft.class_310 mc) {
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
        // Snow on a tracked leaves block counts as tree material only when the block below carries
        // the leaves-type tag.
        final boolean snow = (Object) current.method_26204() instanceof net.minecraft.class_2488;
        boolean supportedByLeaves = false;
        if (snow && trackedBlock.category == OccluderCategory.LEAVES) {
            this.scratch.method_10103(x, y - 1, z);
            supportedByLeaves = world.method_8320(this.scratch).method_26164(net.minecraft.class_3481.field_15503);
            // The scratch position is reset because the caller's position was moved to the block
            // below.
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
        // The ghost carve is used when the shader state is operational, the tree-only carve as the
        // fallback; otherwise nothing is carved.
        final IrisShaderState shaderState = IsoCompat.irisShaderState();
        if (GhostVeilPolicy.operational(shaderState)) {
            return buildGhostCarve(world, mc, includePendingHandoffTargets);
        }
        if (GhostVeilPolicy.meshOnlyTreeAperture(shaderState)) {
            return buildMeshOnlyTreeCarve(world, mc, includePendingHandoffTargets);
        }
        return LongSets.EMPTY_SET;
    }

}
