package com.dorlezo.isocraft.input;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.config.RevealConfig;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;
import com.dorlezo.isocraft.occlusion.VisMask;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Iso-cursor ray-cast target selection.
 * Picks an entity when it is no farther than the block under the cursor,
 * otherwise the block hit.
 */
@Environment(EnvType.CLIENT)
public final class IsoTargeting {
    private static final double BLOCK_EDGE_APERTURE_PIXELS = 3.0;
    private static final double ENTITY_EDGE_APERTURE_PIXELS = 3.5;
    /**
     * Offsets are in scaled GUI pixels, 3 to each side and above and below.
     */
    private static final double[][] BLOCK_APERTURE_OFFSETS = {{-3.0, 0.0}, {3.0, 0.0}, {0.0, -3.0}, {0.0, 3.0}};
    private static VerticalInteractionMode verticalInteractionMode = VerticalInteractionMode.NONE;
    /** The entity currently under the cursor; receives a slightly larger margin so it doesn't flicker. */
    private static net.minecraft.class_1297 stickyEntity;

    @Environment(EnvType.CLIENT)
    private record MiningLatch(net.minecraft.class_3965 hit, boolean protectSupportWhenBroken) {}

    private static MiningLatch miningLatch;
    /** Set when a latched partial-shape block breaks; targets nothing until attack is released. */
    private static boolean suppressSupportUntilAttackRelease;

    private IsoTargeting() {}

    public static void setVerticalInteractionMode(VerticalInteractionMode mode) {
        // Null is treated as NONE. Changing mode drops the latch, suppression and sticky entity,
        // which belong to the old ray geometry.
        final VerticalInteractionMode next = mode == null ? VerticalInteractionMode.NONE : mode;
        if (next != verticalInteractionMode) {
            miningLatch = null;
            suppressSupportUntilAttackRelease = false;
            stickyEntity = null;
        }
        verticalInteractionMode = next;
        // The active mode has no ranged lock or bridge assist, so both are cleared at once.
        if (next.active()) {
            bowLock = null;
            IsoBridgeAssist.clear();
        }
    }

    public static VerticalInteractionMode verticalInteractionMode() {
        return verticalInteractionMode;
    }

    /**
     * Returns the world-space origin and direction of the ray through the cursor.
     */
    private static net.minecraft.class_243[] cursorRay() {
        return cursorRay(0.0, 0.0);
    }

    /**
     * Cursor ray shifted by the given offset in screen pixels.
     */
    private static net.minecraft.class_243[] cursorRay(double offsetX, double offsetY) {
        final var mc = net.minecraft.class_310.method_1551();
        if (mc == null) return null;
        final CameraController controller = IsoCamera.controller();
        if (controller == null) return null;
        final net.minecraft.class_4184 cam = mc.field_1773.method_19418();
        if (cam == null) return null;
        // Scaled window size, the space the cursor coordinates live in.
        final var win = mc.method_22683();
        final double sw = win.method_4486();
        final double sh = win.method_4502();
        if (sw <= 0 || sh <= 0) return null;

        // Fall back to the screen centre while the cursor is not initialized.
        final IsoCursor cursor = controller.cursor();
        final double guiX = (cursor.isInitialized() ? cursor.x() : sw / 2.0) + offsetX;
        final double guiY = (cursor.isInitialized() ? cursor.y() : sh / 2.0) + offsetY;
        // Maps the scaled cursor onto -1..1, with y flipped because screen y grows downward.
        // Example: on a 480-wide window, x 240 gives 0 and x 0 gives -1.
        final double ndcX = (2.0 * guiX / sw) - 1.0;
        final double ndcY = 1.0 - (2.0 * guiY / sh);

        // Perspective unprojection: y up = ndcY, -Z forward.
        final double fov = Math.toRadians(
                controller.effectiveProjectionFov(mc.field_1690.method_41808().method_41753().floatValue()));
        final double aspect = (double) win.method_4489() / win.method_4506();
        // The FOV is vertical: ndcY scales by tan(fov/2) alone, while x also takes the aspect.
        // Example: at 90° tanHalf is 1, so the right edge at 16:9 points 1.78 across per 1
        // forward.
        final double tanHalf = Math.tan(fov / 2.0);
        final org.joml.Vector3f dirView = new org.joml.Vector3f(
                (float)(ndcX * tanHalf * aspect),
                (float)(ndcY * tanHalf),
                -1f);
        dirView.normalize();

        // Transform through camera rotation.
        final org.joml.Vector3f dirWorld = new org.joml.Vector3f(dirView);
        cam.method_23767().transform(dirWorld, dirWorld);

        final net.minecraft.class_243 origin = cam.method_71156();
        final net.minecraft.class_243 dir = new net.minecraft.class_243(dirWorld.x, dirWorld.y, dirWorld.z);
        // Renormalized after the float-to-double copy so callers can treat lengths along dir as
        // world distances.
        return new net.minecraft.class_243[]{ origin, dir.method_1029() };
    }

    /**
     * Get the block / entity the iso cursor is hovering, within reach.
     * An entity wins when it is no farther along the ray than the block hit.
     */
    private static net.minecraft.class_239 cursorHit(net.minecraft.class_1657 player, double maxDist) {
        return cursorHit(player, maxDist, false);
    }

    private static net.minecraft.class_239 cursorHit(net.minecraft.class_1657 player, double maxDist,
                                                     boolean interactionReachOnly) {
        final var mc = net.minecraft.class_310.method_1551();
        // Vertical mode skips the cursor ray, block aperture and cave skipping entirely.
        if (verticalInteractionMode.active()) return verticalCursorHit(mc, player);
        final net.minecraft.class_243[] ray = cursorRay();
        if (mc == null || mc.field_1687 == null || ray == null) return null;
        final net.minecraft.class_243 origin = ray[0];
        final net.minecraft.class_243 dir = ray[1];

        final net.minecraft.class_243 end = origin.method_1019(dir.method_1021(maxDist));
        net.minecraft.class_3965 blockHit = validatedVisibleBlockHit(raycastSkippingDissolved(
                mc.field_1687, origin, dir, maxDist, player, interactionReachOnly));
        blockHit = assistedBlockHit(mc.field_1687, player, origin, maxDist, blockHit, interactionReachOnly);
        // On a block miss, the ray end stands in as the block point, so entities out to maxDist
        // still qualify.
        final net.minecraft.class_243 blockPoint = blockHit.method_17783() != net.minecraft.class_239.class_240.field_1333
                ? blockHit.method_17784() : end;
        final double blockDistSq = origin.method_1025(blockPoint);

        final var win = mc.method_22683();
        // Non-null here because cursorRay only returns a ray after the same controller lookup
        // succeeded.
        final double cursorFovDeg = IsoCamera.controller()
                .effectiveProjectionFov(mc.field_1690.method_41808().method_41753().floatValue());
        final net.minecraft.class_3966 entityHit = raycastEntitiesWithAperture(
                mc.field_1687, player, origin, blockPoint, blockDistSq,
                cursorFovDeg, win.method_4502(), interactionReachOnly,
                player.method_33571(), player.method_55755());

        if (entityHit != null) {
            // Ties go to the entity: <= lets an entity touching the block point win.
            if (origin.method_1025(entityHit.method_17784()) <= blockDistSq) {
                return entityHit;
            }
        }
        return blockHit;
    }

    /**
     * Samples rays a few pixels around the cursor so a block just beside the
     * cursor can win over a miss or a farther primary hit.
     */
    private static net.minecraft.class_3965 assistedBlockHit(net.minecraft.class_1937 world,
                                                             net.minecraft.class_1657 player,
                                                             net.minecraft.class_243 origin,
                                                             double maxDist,
                                                             net.minecraft.class_3965 primary,
                                                             boolean interactionReachOnly) {
        final boolean primaryMiss = primary.method_17783() == net.minecraft.class_239.class_240.field_1333;
        final double primaryDistance = primaryMiss
                ? Double.POSITIVE_INFINITY : origin.method_1022(primary.method_17784());
        net.minecraft.class_3965 best = primary;
        double bestDistance = primaryDistance;
        // Samples stop at the camera-to-eye distance plus block reach plus 2. Example: camera 20
        // from the eye with reach 4.5 gives 26.5, or maxDist if that is smaller.
        final double apertureMaxDist = Math.min(maxDist,
                origin.method_1022(player.method_33571()) + player.method_55754() + 2.0);

        for (final double[] offset : BLOCK_APERTURE_OFFSETS) {
            final net.minecraft.class_243[] sample = cursorRay(offset[0], offset[1]);
            if (sample == null) continue;
            final net.minecraft.class_3965 candidate =
                    validatedVisibleBlockHit(raycastSkippingDissolved(
                        world, sample[0], sample[1], apertureMaxDist, player, interactionReachOnly));
            if (candidate.method_17783() != net.minecraft.class_239.class_240.field_1332) continue;
            // A sample landing on the primary's own block can't improve on it.
            if (!primaryMiss && candidate.method_17777().equals(primary.method_17777())) continue;
            final double candidateDistance = origin.method_1022(candidate.method_17784());
            if (!CursorAperture.assistedBlockWins(primaryMiss, primaryDistance, candidateDistance)) continue;
            // The first candidate that beats the primary replaces it even when the primary is
            // nearer. After that, only a strictly nearer candidate wins, so on ties the earlier
            // offset keeps the spot.
            if (best == primary || candidateDistance < bestDistance) {
                best = candidate;
                bestDistance = candidateDistance;
            }
        }
        return best;
    }

    /**
     * Turns a block hit on a face that is not visible into a miss at the same point.
     */
    private static net.minecraft.class_3965 validatedVisibleBlockHit(net.minecraft.class_3965 hit) {
        if (hit.method_17783() == net.minecraft.class_239.class_240.field_1332
                && !IsoOcclusion.blockFaceVisible(hit.method_17777(), hit.method_17780())) {
            // The miss keeps the same point, side and position, so distance comparisons downstream
            // still see where the ray stopped.
            return net.minecraft.class_3965.method_17778(
                    hit.method_17784(), hit.method_17780(), hit.method_17777());
        }
        return hit;
    }

    /**
     * Give each entity a small screen-space target zone (its bounding box inflated
     * by a world radius solved from its distance and the vertical FOV) and return
     * the NEAREST intersection along the ray within 'maxDistSq' — not the first
     * box hit in iteration order.
     */
    private static net.minecraft.class_3966 raycastEntitiesWithAperture(
            net.minecraft.class_1937 world, net.minecraft.class_1657 player,
            net.minecraft.class_243 origin, net.minecraft.class_243 end,
            double maxDistSq, double verticalFovDegrees, double screenHeight,
            boolean interactionReachOnly, net.minecraft.class_243 playerEye,
            double interactionReach) {
        final net.minecraft.class_238 searchBox =
                EntityRaySearchBounds.around(origin, end);
        net.minecraft.class_1297 best = null;
        net.minecraft.class_243 bestPoint = null;
        // Starting at maxDistSq rejects anything beyond the block point. With <=, a later entity
        // at an equal distance replaces an earlier one.
        double bestDistanceSq = maxDistSq;
        for (final var entity : world.method_8333(player, searchBox, IsoTargeting::isCursorTargetable)) {
            final net.minecraft.class_238 targetBox = entity.method_5829().method_1014(entity.method_5871());
            final double cameraDistance = origin.method_1022(targetBox.method_1005());
            double padding = CursorAperture.worldRadius(
                    cameraDistance, verticalFovDegrees, screenHeight, ENTITY_EDGE_APERTURE_PIXELS);
            // The held entity gets 0.06 more padding, capped at 0.36. Examples: 0.2 becomes 0.26,
            // and 0.33 becomes 0.36.
            if (entity == stickyEntity) padding = Math.min(0.36, padding + 0.06);
            final net.minecraft.class_238 aperture = targetBox.method_1014(padding);
            // An origin already inside the aperture counts as a hit at the origin itself, distance
            // zero, before any box clip is tried.
            final java.util.Optional<net.minecraft.class_243> assisted =
                    aperture.method_1006(origin) ? java.util.Optional.of(origin) : aperture.method_992(origin, end);
            if (assisted.isEmpty()) continue;
            // The hit point is moved from the padded halo onto the real box, so the reach and
            // distance checks measure to the entity.
            final net.minecraft.class_243 actualPoint = clampToBox(targetBox, assisted.get());
            if (CursorTargetPolicy.skipsUnreachableForeground(interactionReachOnly,
                    playerEye.method_1025(actualPoint), interactionReach)) continue;
            final double distanceSq = origin.method_1025(actualPoint);
            if (distanceSq <= bestDistanceSq) {
                best = entity;
                bestPoint = actualPoint;
                bestDistanceSq = distanceSq;
            }
        }
        // Runs on every entity ray-cast, including the vertical path, so the sticky entity always
        // follows the most recent pick.
        stickyEntity = best;
        return best == null ? null : new net.minecraft.class_3966(best, bestPoint);
    }

    /** Visible, hittable non-spectators, except armor stands the policy ignores. */
    private static boolean isCursorTargetable(net.minecraft.class_1297 entity) {
        if (entity.method_7325() || !entity.method_5863() || !IsoOcclusion.entityVisible(entity)) return false;
        return !(entity instanceof net.minecraft.class_1531 stand)
                || !CursorTargetPolicy.ignoresArmorStand(stand.method_5767(), stand.method_6912());
    }

    /**
     * Moves the aperture hit point onto the entity's real bounding box.
     */
    private static net.minecraft.class_243 clampToBox(net.minecraft.class_238 box, net.minecraft.class_243 point) {
        return new net.minecraft.class_243(
                Math.max(box.field_1323, Math.min(box.field_1320, point.field_1352)),
                Math.max(box.field_1322, Math.min(box.field_1325, point.field_1351)),
                Math.max(box.field_1321, Math.min(box.field_1324, point.field_1350)));
    }

    /**
     * While attack is held, keep returning the first block hit until it breaks
     * or leaves reach. After a latched partial-shape block breaks, target
     * nothing until attack is released.
     */
    private static net.minecraft.class_239 applyMiningLatch(net.minecraft.class_310 mc,
                                                           net.minecraft.class_1657 player,
                                                           net.minecraft.class_239 result,
                                                           double blockReach) {
        if (!mc.field_1690.field_1886.method_1434()) {
            miningLatch = null;
            suppressSupportUntilAttackRelease = false;
            return result;
        }
        // While suppressed, the hit is replaced by a miss at its current point on every call until
        // attack is released.
        if (suppressSupportUntilAttackRelease) return missedAt(result.method_17784());
        if (miningLatch != null) {
            final var pos = miningLatch.hit().method_17777();
            final var state = mc.field_1687.method_8320(pos);
            // The latched block is gone. A full-shape block hands over to the fresh result so
            // mining moves on. A partial-shape one suppresses targeting so the block behind or
            // under it isn't hit next.
            if (state.method_26215()) {
                if (miningLatch.protectSupportWhenBroken()) suppressSupportUntilAttackRelease = true;
                final net.minecraft.class_243 oldHit = miningLatch.hit().method_17784();
                miningLatch = null;
                return suppressSupportUntilAttackRelease ? missedAt(oldHit) : result;
            }
            // The latch holds while the eye stays within block reach of the original hit point.
            // Otherwise it is dropped and the current result can re-latch.
            if (player.method_33571().method_1025(miningLatch.hit().method_17784()) <= blockReach * blockReach) {
                return miningLatch.hit();
            }
            miningLatch = null;
        }
        // Only block hits latch. A result already turned into a miss for being out of reach never
        // latches.
        if (result instanceof net.minecraft.class_3965 block
                && block.method_17783() == net.minecraft.class_239.class_240.field_1332) {
            final var state = mc.field_1687.method_8320(block.method_17777());
            final boolean partialShape = !net.minecraft.class_2248.method_9614(
                    state.method_26218(mc.field_1687, block.method_17777()));
            miningLatch = new MiningLatch(block, partialShape);
        }
        return result;
    }

    /**
     * Latch the block targeted at the moment an attack begins.
     */
    public static void beginAttack(net.minecraft.class_310 mc, net.minecraft.class_239 target) {
        final CameraController controller = IsoCamera.controller();
        if (mc == null || mc.field_1687 == null || controller == null || !controller.inputActive()) return;
        // The latch and suppression are reset on every accepted attack start, even when the target
        // is not a block.
        miningLatch = null;
        suppressSupportUntilAttackRelease = false;
        if (target instanceof net.minecraft.class_3965 block
                && block.method_17783() == net.minecraft.class_239.class_240.field_1332) {
            final var state = mc.field_1687.method_8320(block.method_17777());
            final boolean partialShape = !net.minecraft.class_2248.method_9614(
                    state.method_26218(mc.field_1687, block.method_17777()));
            miningLatch = new MiningLatch(block, partialShape);
        }
    }

    private static net.minecraft.class_3965 missedAt(net.minecraft.class_243 point) {
        return net.minecraft.class_3965.method_17778(
                point, net.minecraft.class_2350.field_11036, net.minecraft.class_2338.method_49638(point));
    }

    private static net.minecraft.class_239 verticalCursorHit(net.minecraft.class_310 mc, net.minecraft.class_1657 player) {
        final net.minecraft.class_243[] ray = verticalRay(mc, player);
        if (mc == null || mc.field_1687 == null || ray == null) return null;
        // The vertical ray extends to the larger of the two reaches.
        final double reach = Math.max(player.method_55754(), player.method_55755());
        final net.minecraft.class_243 origin = ray[0];
        final net.minecraft.class_243 end = origin.method_1019(ray[1].method_1021(reach));
        final net.minecraft.class_3965 blockHit = mc.field_1687.method_17742(new net.minecraft.class_3959(
                origin, end, net.minecraft.class_3959.class_3960.field_17559,
                net.minecraft.class_3959.class_242.field_1348, player));
        final net.minecraft.class_243 blockPoint =
                blockHit.method_17783() == net.minecraft.class_239.class_240.field_1332
                        ? blockHit.method_17784() : end;
        final double blockDistanceSq = origin.method_1025(blockPoint);
        final CameraController controller = IsoCamera.controller();
        // Without a controller, the raw FOV option is used as the cursor FOV.
        final double cursorFovDeg = controller != null
                ? controller.effectiveProjectionFov(
                        mc.field_1690.method_41808().method_41753().floatValue())
                : mc.field_1690.method_41808().method_41753().intValue();
        final net.minecraft.class_3966 entityHit = raycastEntitiesWithAperture(
                mc.field_1687, player, origin, blockPoint, blockDistanceSq,
                cursorFovDeg, mc.method_22683().method_4502(), false,
                player.method_33571(), player.method_55755());
        // The entity search is bounded by blockDistanceSq, so any entity found is already no
        // farther than the block.
        return entityHit != null ? entityHit : blockHit;
    }

    private static net.minecraft.class_243[] verticalRay(net.minecraft.class_310 mc,
                                                        net.minecraft.class_1657 player) {
        final CameraController controller = IsoCamera.controller();
        final VerticalInteractionMode mode = verticalInteractionMode;
        if (mc == null || player == null || controller == null
                || mc.field_1773 == null || !mode.active()) return null;
        final var window = mc.method_22683();
        final double width = window.method_4486();
        final double height = window.method_4502();
        if (width <= 0 || height <= 0) return null;
        final IsoCursor cursor = controller.cursor();
        final double x = cursor.isInitialized() ? cursor.x() : width * 0.5;
        final double y = cursor.isInitialized() ? cursor.y() : height * 0.5;
        final double nx = 2.0 * x / width - 1.0;
        final double ny = 1.0 - 2.0 * y / height;
        final var camera = mc.field_1773.method_19418();
        final org.joml.Vector3f right = camera.method_23767()
                .transform(new org.joml.Vector3f(1f, 0f, 0f), new org.joml.Vector3f());
        final org.joml.Vector3f up = camera.method_23767()
                .transform(new org.joml.Vector3f(0f, 1f, 0f), new org.joml.Vector3f());
        final double[] direction = OverheadInteractionDirection.fromCursor(
                nx, ny, right.x, right.z, up.x, up.z, mode);
        // The vertical ray starts at the player's eye, not the camera.
        return new net.minecraft.class_243[]{player.method_33571(),
                new net.minecraft.class_243(direction[0], direction[1], direction[2])};
    }

    /** Blocks the player uses by interacting with them; never dissolved as cave shell. */
    public static boolean isInteractive(net.minecraft.class_2680 st) {
        final var b = st.method_26204();
        return  b instanceof net.minecraft.class_2323
             || b instanceof net.minecraft.class_2533
             || b instanceof net.minecraft.class_2349
             || b instanceof net.minecraft.class_2269
             || b instanceof net.minecraft.class_2401
             || b instanceof net.minecraft.class_2343
             || b instanceof net.minecraft.class_2304
             || b instanceof net.minecraft.class_2406
             || b instanceof net.minecraft.class_3717
             || b instanceof net.minecraft.class_3711
             || b instanceof net.minecraft.class_3718
             || b instanceof net.minecraft.class_3713
             || b instanceof net.minecraft.class_2199
             || b instanceof net.minecraft.class_2428
             || b instanceof net.minecraft.class_3962;
    }

    /**
     * Like a world raycast, but steps past blocks that are dissolved by the reveal,
     * hidden, facing away, or (on interaction paths) out of the player's reach.
     * Stops after at most 160 steps.
     */
    private static net.minecraft.class_3965 raycastSkippingDissolved(
            net.minecraft.class_1937 level, net.minecraft.class_243 start,
            net.minecraft.class_243 dir, double maxDist,
            net.minecraft.class_1657 player, boolean interactionReachOnly) {
        final boolean replacement = IsoCompat.revealBackend().usesSodiumMeshPipeline();
        final boolean vanillaCone = !replacement && IsoOcclusion.revealActive();
        final boolean active = IsoOcclusion.cutawayEnabled()
                && (!IsoOcclusion.renderHidden().isEmpty() || IsoOcclusion.shownMask() != null || vanillaCone);
        // The stepping loop runs only when a cutaway is active or on an interaction path.
        // Otherwise cur stays at start and the plain raycast at the end handles it.
        final boolean skipAware = active || interactionReachOnly;
        final net.minecraft.class_243 eye = player.method_33571();
        final net.minecraft.class_243 end = start.method_1019(dir.method_1021(maxDist));

        net.minecraft.class_243 cur = start;
        // At most 160 steps. Each step moves at least 0.01 past the block it skipped.
        for (int i = 0; i < 160 && skipAware; i++) {
            final net.minecraft.class_3965 hit = level.method_17742(new net.minecraft.class_3959(
                    cur, end, net.minecraft.class_3959.class_3960.field_17559,
                    net.minecraft.class_3959.class_242.field_1348, player));
            if (hit.method_17783() == net.minecraft.class_239.class_240.field_1333) return hit;
            final var bp = hit.method_17777();
            final boolean coneDissolved = vanillaCone && isocraftInCanopyCone(level, bp, eye, start);
            final boolean localShellDissolved = isocraftLocalCaveShellDissolved(
                    level, bp, hit, start, dir, eye);
            final boolean unreachableCameraForeground = CursorTargetPolicy.skipsUnreachableForeground(
                    interactionReachOnly, eye.method_1025(hit.method_17784()), player.method_55754());
            // Stop at the first block that is not dissolved, hidden, facing away,
            // or (on interaction paths) beyond the player's block reach.
            if (!coneDissolved && !localShellDissolved
                    && !IsoOcclusion.isHidden(bp.method_10063())
                    && IsoOcclusion.blockFaceVisible(bp, hit.method_17780())
                    && !unreachableCameraForeground) return hit;
            cur = isocraftExitBlock(hit.method_17784(), dir, bp); // just past it → advance
            // Stepping past maxDist ends in a miss at the ray end, not at the last skipped block.
            if (start.method_1025(cur) > maxDist * maxDist) {
                return net.minecraft.class_3965.method_17778(end, net.minecraft.class_2350.field_11036,
                        net.minecraft.class_2338.method_49638(end));
            }
        }
        // Running out of steps also yields a miss at the ray end.
        if (skipAware) {
            return net.minecraft.class_3965.method_17778(end, net.minecraft.class_2350.field_11036,
                    net.minecraft.class_2338.method_49638(end));
        }
        return level.method_17742(new net.minecraft.class_3959(cur, end,
                net.minecraft.class_3959.class_3960.field_17559,
                net.minecraft.class_3959.class_242.field_1348, player));
    }

    /**
     * Targeting parity with the reveal cone: true when the block sits in the
     * overhead-clearance cone or, with canopy fade, is a tagged canopy block
     * inside the fade cone between the eye and the camera.
     */
    private static boolean isocraftInCanopyCone(net.minecraft.class_1937 level,
                                                net.minecraft.class_2338 bp,
                                                net.minecraft.class_243 eye,
                                                net.minecraft.class_243 cam) {
        final RevealConfig cfg = IsoConfigs.get().reveal();
        if (!cfg.canopyFade() && !cfg.overheadClearance()) return false;
        net.minecraft.class_243 axis = cam.method_1020(eye);
        final double apexDist = axis.method_1033();
        // Eye and camera within 1e-3 give no cone axis, so nothing is dissolved.
        if (apexDist < 1.0e-3) return false;
        axis = axis.method_1021(1.0 / apexDist);
        final net.minecraft.class_243 toB = new net.minecraft.class_243(
                bp.method_10263() + 0.5, bp.method_10264() + 0.5, bp.method_10260() + 0.5).method_1020(eye);
        final double s = toB.method_1026(axis);
        // Cone length is the eye-to-camera distance capped at 24. Blocks up to 2 beyond it still
        // count.
        final double len = Math.min(apexDist, 24.0);
        if (s >= len + 2.0) return false; // beyond the cone
        // Squared perpendicular distance from the block centre to the cone axis.
        final double d2 = toB.method_1020(axis.method_1021(s)).method_1027();

        final double radiusScale = cfg.fadeRadiusClamped();

        // Only blocks whose centre is more than 0.5 above the eye and more than 0.4 along the axis
        // get overhead clearance.
        if (cfg.overheadClearance() && toB.field_1351 > 0.5 && s > 0.4 && s < len + 2.0) {
            final double radT = overheadClearanceRadius(s, len, radiusScale);
            if (d2 < radT * radT) return true;
        }

        if (!cfg.canopyFade() || !(s > 1.0)
                || !level.method_8320(bp).method_26164(net.minecraft.class_3481.field_15503)) return false;
        // Canopy radius grows from 2 at the eye to 5 at the cone length. Example: s = 12 and len =
        // 24 give 3.5 times the radius scale.
        final double rad = (2.0 + 3.0 * (s / len)) * radiusScale;
        return d2 < rad * rad;
    }

    static double overheadClearanceRadius(double alongAxis, double reach, double radiusScale) {
        if (!Double.isFinite(alongAxis) || !Double.isFinite(reach)
                || reach <= 0.0 || !Double.isFinite(radiusScale) || radiusScale < 0.0) return 0.0;
        // Radius grows from 0.75 at the eye to 1.25 at the reach. Example: 12 along a 24 reach at
        // scale 1 gives 1.0. Non-finite input, a non-positive reach or a negative scale give 0.
        return (0.75 + 0.5 * (alongAxis / reach)) * radiusScale;
    }

    private static boolean isocraftLocalCaveShellDissolved(net.minecraft.class_1937 level,
                                                           net.minecraft.class_2338 blockPos,
                                                           net.minecraft.class_3965 hit,
                                                           net.minecraft.class_243 camera,
                                                           net.minecraft.class_243 ray,
                                                           net.minecraft.class_243 eye) {
        if (IsoCompat.revealBackend().usesSodiumMeshPipeline()) return false;
        final VisMask mask = IsoOcclusion.shownLocalCaveMask();
        if (mask == null) return false;
        final net.minecraft.class_2680 state = level.method_8320(blockPos);
        // Only non-interactive blocks with field_60923 from method_23679, an empty fluid state per
        // method_15769, and a set bit in the shown mask can be dissolved.
        if (net.minecraft.class_4696.method_23679(state) != net.minecraft.class_11515.field_60923
                || isInteractive(state)
                || !state.method_26227().method_15769()
                || !mask.test(blockPos.method_10263(), blockPos.method_10264(), blockPos.method_10260())) {
            return false;
        }

        // Hits far below the eye never count, and neither do top/bottom faces
        // hit somewhat below the eye.
        final net.minecraft.class_243 hitPoint = hit.method_17784();
        // With the eye at y = 65, hits at or below y = 63.1 never count. Top and bottom faces hit
        // below y = 64.7 also don't count.
        boolean coverVisible = !(hitPoint.field_1351 <= eye.field_1351 - 1.9)
                && (hit.method_17780().method_10166() != net.minecraft.class_2350.class_2351.field_11052
                || !(hitPoint.field_1351 < eye.field_1351 - 0.3));
        if (!coverVisible) return false;

        final net.minecraft.class_243 playerRelative = eye.method_1020(camera);
        final net.minecraft.class_243 fragmentRelative = hitPoint.method_1020(camera);
        final double fragmentDistance = fragmentRelative.method_1033();
        // A hit within 1e-4 of the camera has no usable direction, so it is never treated as
        // dissolved.
        if (fragmentDistance < 1.0e-4) return false;
        final boolean characterOverlap = com.dorlezo.isocraft.occlusion.LocalCaveShellOcclusionPolicy.covers(
                playerRelative.field_1352, playerRelative.field_1351, playerRelative.field_1350,
                ray.field_1352, ray.field_1351, ray.field_1350, fragmentDistance);

        final double eyeDistance = playerRelative.method_1033();
        final net.minecraft.class_243 axis = eyeDistance > 1.0e-4
                ? playerRelative.method_1021(1.0 / eyeDistance) : net.minecraft.class_243.field_1353;
        final double rayLength = ray.method_1033();
        // Cosine between the ray and the camera-to-eye axis. It is -1 when either length is
        // degenerate, which rules out the camera side.
        final double rayAxisDot = eyeDistance > 1.0e-4 && rayLength > 1.0e-4
                ? ray.method_1026(axis) / rayLength : -1.0;
        // Distance along the ray to the plane through the eye that faces the camera, minus the hit
        // distance. Example: eyeDistance 20 and rayAxisDot 0.8 put that plane 25 along the ray, so
        // a hit at 22 gives a gap of 3, which is camera side. The -1 sentinels always make
        // cameraSide false.
        final double playerPlaneGap = rayAxisDot > 1.0e-4
                ? eyeDistance / rayAxisDot - fragmentDistance : -1.0;
        final boolean cameraSide = eyeDistance > 1.0e-4 && rayAxisDot > 1.0e-4
                && playerPlaneGap > 0.1;

        // On the camera side of the player, a shell block that opens into the
        // cave interior counts as dissolved inside the entry viewport, or when the
        // broad viewport fully dissolves it at the uploaded strength.
        boolean entryShell = false;
        boolean broadEntry = false;
        if (cameraSide) {
            final boolean opensToInterior =
                    com.dorlezo.isocraft.occlusion.LocalCaveShellOcclusionPolicy.opensToInterior(
                        camera.field_1352, camera.field_1351, camera.field_1350,
                        ray.field_1352, ray.field_1351, ray.field_1350, fragmentDistance,
                        blockPos.method_10263(), blockPos.method_10264(), blockPos.method_10260(),
                        new com.dorlezo.isocraft.occlusion.LocalCaveShellOcclusionPolicy.MaskProbe() {
                            @Override public boolean visible(double x, double y, double z) {
                                // Math.floor keeps negative coordinates in the right cell: -0.5
                                // floors to -1, while an (int) cast would give 0.
                                return mask.test((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
                            }
                            @Override public boolean interior(double x, double y, double z) {
                                return mask.interiorTest((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
                            }
                        });
            final boolean inEntryViewport =
                    com.dorlezo.isocraft.occlusion.LocalCaveShellOcclusionPolicy.insideEntryViewport(
                        playerRelative.field_1352, playerRelative.field_1351, playerRelative.field_1350,
                        fragmentRelative.field_1352, fragmentRelative.field_1351, fragmentRelative.field_1350);
            entryShell = inEntryViewport && opensToInterior;
            final com.dorlezo.isocraft.render.IsoRevealUbo.UploadedLocalCaveViewport uploaded =
                    com.dorlezo.isocraft.render.IsoRevealUbo.uploadedLocalCaveViewport(mask);
            if (opensToInterior && uploaded != null) {
                final com.dorlezo.isocraft.occlusion.LocalCaveViewport.Profile profile = uploaded.profile();
                final boolean inBroadViewport = com.dorlezo.isocraft.occlusion.LocalCaveViewport.containsPoint(
                        profile, camera.field_1352, camera.field_1351, camera.field_1350,
                        eye.field_1352, eye.field_1351, eye.field_1350,
                        hitPoint.field_1352, hitPoint.field_1351, hitPoint.field_1350);
                final double broadStrength = com.dorlezo.isocraft.occlusion.LocalCaveShellOcclusionPolicy
                        .broadEntryStrength(playerRelative.field_1352, playerRelative.field_1351,
                                playerRelative.field_1350, ray.field_1352, ray.field_1351, ray.field_1350,
                                fragmentDistance, inBroadViewport, true);
                broadEntry = com.dorlezo.isocraft.occlusion.LocalCaveShellOcclusionPolicy
                        .fullyDissolved(broadStrength, uploaded.strength());
            }
        }
        return characterOverlap || entryShell || broadEntry;
    }

    /** Point just past the far face of the box the ray is exiting (parametric XYZ AABB exit). */
    private static net.minecraft.class_243 isocraftExitBlock(net.minecraft.class_243 p,
                                                             net.minecraft.class_243 d,
                                                             net.minecraft.class_2338 b) {
        final double bx0 = b.method_10263(), bx1 = bx0 + 1.0;
        final double by0 = b.method_10264(), by1 = by0 + 1.0;
        final double bz0 = b.method_10260(), bz1 = bz0 + 1.0;
        double tx = d.field_1352 > 1e-9 ? (bx1 - p.field_1352) / d.field_1352
                : d.field_1352 < -1e-9 ? (bx0 - p.field_1352) / d.field_1352 : Double.MAX_VALUE;
        double ty = d.field_1351 > 1e-9 ? (by1 - p.field_1351) / d.field_1351
                : d.field_1351 < -1e-9 ? (by0 - p.field_1351) / d.field_1351 : Double.MAX_VALUE;
        double tz = d.field_1350 > 1e-9 ? (bz1 - p.field_1350) / d.field_1350
                : d.field_1350 < -1e-9 ? (bz0 - p.field_1350) / d.field_1350 : Double.MAX_VALUE;
        // Each axis gives the ray time to that axis's far face, and the smallest is where the ray
        // leaves the block. Axes with a direction component within 1e-9 of zero get MAX_VALUE so
        // they never win. A negative time is clamped to zero, and the 0.01 nudge puts the point
        // just past the face. Example: p.x = 3.2, d = (1,0,0), block x = 3 gives t = 0.8 and an
        // exit x of 4.01.
        final double t = Math.max(0.0, Math.min(tx, Math.min(ty, tz)));
        return p.method_1019(d.method_1021(t + 0.01));
    }

    // ---- entity-lock ranged aiming ----------------------------------------------
    //
    // While a bow is drawn (or a crossbow is being used or is loaded) the entity under the cursor
    // is locked, and the aim point is steered at the centre of its bounding box, solving the arrow
    // arc for ballistic projectiles.

    // Lock halo (blocks beyond the hitbox) used to acquire a new lock.
    private static final double LOCK_MARGIN = 0.5;
    @Environment(EnvType.CLIENT)
    private record RangedAimProfile(float speed, boolean ballisticArrow) {}
    // Wider halo that keeps an existing lock while the cursor ray stays near it.
    private static final double LOCK_STICKY = 1.3;
    private static net.minecraft.class_1297 bowLock;

    /** The entity the ranged aim is currently locked on, or null. */
    public static net.minecraft.class_1297 bowLockedEntity() { return bowLock; }

    /**
     * While a ranged weapon is drawn or loaded, lock the entity under the cursor and return a
     * point along the launch direction toward it. Returns null when there is no lock.
     */
    private static net.minecraft.class_243 bowLockAim(net.minecraft.class_1657 player) {
        final RangedAimProfile profile = activeRangedAim(player);
        // Any non-class_746 player, no ranged profile, or vertical mode clears the lock.
        if (!(player instanceof net.minecraft.class_746) || profile == null
                || verticalInteractionMode.active()) {
            bowLock = null;
            return null;
        }
        final net.minecraft.class_243[] ray = cursorRay();
        // A missing cursor ray returns no aim but keeps bowLock, so a one-frame failure doesn't
        // drop the lock.
        if (ray == null) return null;
        final net.minecraft.class_243 o = ray[0];
        final net.minecraft.class_243 dir = ray[1];
        // Range is the camera-to-eye distance plus 64. Example: a camera 20 from the eye searches
        // 84 blocks along the ray.
        final double range = o.method_1022(player.method_33571()) + 64.0;
        final net.minecraft.class_243 end = o.method_1019(dir.method_1021(range));
        final var world = player.method_73183();
        net.minecraft.class_1297 best = null;
        // Inflate the search box so a mob the ray only nicks is still a candidate; distance is
        // measured to the entry point of the ray into the margin-inflated hitbox.
        double bestDistSq = Double.MAX_VALUE;
        for (final var e : world.method_8333(player, new net.minecraft.class_238(o, end).method_1014(1.5),
                c -> c.method_5805() && isCursorTargetable(c))) {
            final var hit = e.method_5829().method_1014(LOCK_MARGIN).method_992(o, end);
            if (hit.isEmpty()) continue;
            // Nearest entry into the 0.5-inflated hitbox wins, not list order. Ties keep the
            // earlier entity because the comparison is strict.
            final double dsq = o.method_1025(hit.get()); // distance to the hitbox the ray ENTERS
            if (dsq < bestDistSq) { bestDistSq = dsq; best = e; }
        }

        // A fresh ray hit always replaces the lock. Without one, the old lock survives only while
        // it is alive and targetable, its position is within range, and the ray passes through its
        // 1.3-block halo. The negated < also drops the lock on a NaN distance.
        if (best != null) {
            bowLock = best;
        } else if (bowLock == null || !bowLock.method_5805() || !isCursorTargetable(bowLock)
                || !(o.method_1025(bowLock.method_73189()) < range * range)
                || bowLock.method_5829().method_1014(LOCK_STICKY).method_992(o, end).isEmpty()) {
            bowLock = null; // cursor on nothing and no retained lock nearby.
        }
        if (bowLock == null) return null;
        // Launch point is 0.1 below the eye. The returned point lies 8 blocks along the solved
        // direction, so only its direction matters.
        final net.minecraft.class_243 launch = player.method_33571().method_1023(0.0, 0.1, 0.0);
        final net.minecraft.class_243 target = bowLock.method_5829().method_1005();
        net.minecraft.class_243 aimDir = profile.ballisticArrow()
                ? solveBallisticDir(launch, target, profile.speed())
                : target.method_1020(launch).method_1029();
        // Out of ballistic reach: aim straight at the target.
        if (aimDir == null) aimDir = target.method_1020(launch).method_1029();
        return launch.method_1019(aimDir.method_1021(8.0));
    }

    private static RangedAimProfile activeRangedAim(net.minecraft.class_1657 player) {
        // An in-use bow or crossbow wins. Otherwise a loaded crossbow in the main hand, then the
        // off hand.
        if (player.method_6115()) {
            final var active = player.method_6030();
            if (active.method_7909() instanceof net.minecraft.class_1753)
                return new RangedAimProfile(
                        Math.max(net.minecraft.class_1753.method_7722(player.method_6048()), 0.1F) * 3.0F, true);
            if (active.method_7909() instanceof net.minecraft.class_1764) return crossbowProfile(active);
        }
        final var main = player.method_6047();
        if (main.method_7909() instanceof net.minecraft.class_1764 && net.minecraft.class_1764.method_7781(main))
            return crossbowProfile(main);
        final var off = player.method_6079();
        if (off.method_7909() instanceof net.minecraft.class_1764 && net.minecraft.class_1764.method_7781(off))
            return crossbowProfile(off);
        return null;
    }

    private static RangedAimProfile crossbowProfile(net.minecraft.class_1799 stack) {
        final var projectiles = stack.method_58695(net.minecraft.class_9334.field_49649,
            net.minecraft.class_9278.field_49298);
        final boolean rocket = projectiles.method_57438(net.minecraft.class_1802.field_8639);
        // A crossbow whose charged projectiles contain field_8639 uses speed 1.6 and a
        // straight-line aim. Any other load uses 3.15 with the arrow arc.
        return new RangedAimProfile(rocket ? 1.6F : 3.15F, !rocket);
    }

    /**
     * Find the launch direction that carries an arrow from {@code origin} to {@code target}.
     * Arrows are stepped per tick with drag 0.99 and gravity 0.05 (see {@link #arcHeightAt}),
     * so from launch speed {@code power} they follow a family of arcs indexed by elevation angle.
     * Binary-searches the lowest elevation in [-1.35, 0.8] rad whose arc is at or above the target
     * at its horizontal range. Returns null when even the highest elevation falls short.
     */
    private static net.minecraft.class_243 solveBallisticDir(net.minecraft.class_243 origin,
                                                             net.minecraft.class_243 target, float power) {
        final double dx0 = target.field_1352 - origin.field_1352;
        final double dz0 = target.field_1350 - origin.field_1350;
        final double horiz = Math.sqrt(dx0 * dx0 + dz0 * dz0);
        final double targetH = target.field_1351 - origin.field_1351;
        // Under 0.05 blocks of horizontal offset the arc search has no range to solve for, so the
        // aim goes straight up or down.
        if (horiz < 0.05) {
            // straight up / down
            return new net.minecraft.class_243(0.0, targetH >= 0 ? 1.0 : -1.0, 0.0);
        }
        final double hx = dx0 / horiz, hz = dz0 / horiz;
        double lo = -1.35, hi = 0.80; // elevation bracket in radians
        // If even the highest elevation can't reach the altitude, bail.
        final double hiHeight = arcHeightAt(power, hi, horiz);
        // If the highest elevation can't reach the target height, no lower one is tried and the
        // caller falls back to aiming straight.
        if (Double.isNaN(hiHeight) || hiHeight < targetH) return null;
        // Binary-search the SMALLEST elevation (flattest arc) that still passes at/above targetH.
        for (int i = 0; i < 26; i++) {
            final double mid = (lo + hi) * 0.5;
            final double h = arcHeightAt(power, mid, horiz);
            if (Double.isNaN(h) || h < targetH) lo = mid; else hi = mid;
        }
        final double angle = (lo + hi) * 0.5;
        final double ce = Math.cos(angle), se = Math.sin(angle);
        return new net.minecraft.class_243(hx * ce, se, hz * ce);
    }

    /**
     * Altitude at which an arrow launched at {@code elev} reaches the target's horizontal range,
     * stepping in 1-tick units (vx *= 0.99, vy = vy * 0.99 - 0.05). Returns NaN if the arc never
     * reaches that range within 200 ticks.
     */
    private static double arcHeightAt(float power, double elev, double targetX) {
        double vx = power * Math.cos(elev), vy = power * Math.sin(elev);
        double x = 0, y = 0;
        for (int t = 0; t < 200; t++) {
            final double nx = x + vx, ny = y + vy;
            if (nx >= targetX) {
                // interpolate within this tick to the exact horizontal range
                final double f = (targetX - x) / (nx - x);
                // Linear interpolation inside the tick. Example: power 3, elevation 0, target 5.
                // Tick one ends at x 3, y 0, then vx becomes 2.97 and vy -0.05. Tick two would
                // reach x 5.97, so f = 2/2.97 ≈ 0.673 and the height is ≈ -0.034.
                return y + (ny - y) * f;
            }
            x = nx; y = ny;
            vx *= 0.99; vy = vy * 0.99 - 0.05;
            // Drag alone can't stall the arc within 200 ticks across the search bracket. The check
            // guards against a tiny horizontal speed.
            if (vx < 1.0e-4) return Double.NaN; // stalled before reaching the range
        }
        return Double.NaN;
    }

    /**
     * Resolve where the cursor is aiming: the locked ranged-aim point if any, else the first
     * block or entity hit, else the end of the vertical ray at block reach (vertical mode) or the
     * point where the cursor ray crosses the player's feet height.
     */
    public static net.minecraft.class_243 cursorAimPoint(net.minecraft.class_1657 player) {
        final net.minecraft.class_243 lockAim = bowLockAim(player);
        if (lockAim != null) return lockAim;

        final net.minecraft.class_239 hit = cursorHit(player, 192.0);
        if (hit != null && hit.method_17783() != net.minecraft.class_239.class_240.field_1333) {
            return hit.method_17784();
        }
        if (verticalInteractionMode.active()) {
            final net.minecraft.class_243[] vertical =
                    verticalRay(net.minecraft.class_310.method_1551(), player);
            if (vertical != null) {
                return vertical[0].method_1019(
                        vertical[1].method_1021(player.method_55754()));
            }
            return hit == null ? null : hit.method_17784();
        }
        final net.minecraft.class_243[] ray = cursorRay();
        // A nearly level ray never reaches the feet plane.
        if (ray == null || Math.abs(ray[1].field_1351) <= 1.0e-4) {
            return hit == null ? null : hit.method_17784();
        }
        final double t = (player.method_23318() - ray[0].field_1351) / ray[1].field_1351;
        // Only a crossing in front of the camera counts. Otherwise the miss point, or null, is
        // used.
        return t > 0.0 ? ray[0].method_1019(ray[1].method_1021(t)) : (hit == null ? null : hit.method_17784());
    }

    public static Double cursorHeadingYaw(net.minecraft.class_1657 player) {
        final net.minecraft.class_243[] ray = cursorRay();
        if (ray == null) return null;
        final net.minecraft.class_243 o = ray[0], d = ray[1];
        if (Math.abs(d.field_1351) < 1.0e-4) return null;
        // The ray is intersected with the eye-height plane. A crossing behind the camera gives no
        // heading.
        final double t = (player.method_33571().field_1351 - o.field_1351) / d.field_1351;
        if (t <= 0.0) return null;
        final net.minecraft.class_243 p = o.method_1019(d.method_1021(t));
        final double dx = p.field_1352 - player.method_23317();
        final double dz = p.field_1350 - player.method_23321();
        if (dx * dx + dz * dz < 1.0e-4) return null;
        // Example: a point straight toward +z gives 0°, and one toward +x gives -90°.
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Refresh {@code mc.crosshairTarget} + {@code targetedEntity} from the iso cursor ray.
     * Out-of-reach hits become misses, and the mining latch holds the block being broken.
     */
    public static boolean updateCursorTarget(float tickProgress) {
        final var mc = net.minecraft.class_310.method_1551();
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null) return false;
        final var player = mc.field_1724;

        final net.minecraft.class_243[] ray = cursorRay();
        if (ray == null) return false;
        final double blockReach = player.method_55754();
        final double entityReach = player.method_55755();
        final net.minecraft.class_243 playerEye = player.method_33571();
        final double camDist = ray[0].method_1022(playerEye);
        // Example: camera 20 from the eye with reaches 4.5 and 3 casts to 26.5.
        final double maxDist = camDist + Math.max(blockReach, entityReach) + 2.0;
        net.minecraft.class_239 result = cursorHit(player, maxDist, true);
        if (result == null) return false;
        // Entity hits use entity reach, block hits use block reach, and misses are never in reach.
        final boolean inReach = switch (result.method_17783()) {
            case field_1331 -> playerEye.method_1025(
                    result.method_17784()) <= entityReach * entityReach;
            case field_1332 -> playerEye.method_1025(
                    result.method_17784()) <= blockReach * blockReach;
            case field_1333 -> false;
        };
        // An out-of-reach hit of either kind becomes a miss at the same point.
        if (!inReach && result.method_17783() != net.minecraft.class_239.class_240.field_1333) {
            result = net.minecraft.class_3965.method_17778(
                    result.method_17784(), net.minecraft.class_2350.field_11036,
                    net.minecraft.class_2338.method_49638(result.method_17784()));
        }
        // The latch runs after the reach check, so it can restore a latched block over a miss.
        result = applyMiningLatch(mc, player, result, blockReach);

        // Bridge assist updates only on a miss outside vertical mode. Every other case clears it.
        if (!verticalInteractionMode.active()
                && result.method_17783() == net.minecraft.class_239.class_240.field_1333) {
            IsoBridgeAssist.update(mc, player, ray[0], ray[1]);
        } else {
            IsoBridgeAssist.clear();
        }
        mc.field_1765 = result;
        // Only an entity result sets the targeted entity. Everything else clears it.
        mc.field_1692 = result instanceof net.minecraft.class_3966 entityResult
                ? entityResult.method_17782() : null;
        return true;
    }
}
