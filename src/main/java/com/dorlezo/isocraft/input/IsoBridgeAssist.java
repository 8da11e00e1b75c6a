package com.dorlezo.isocraft.input;

import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.mixin.client.BlockItemInvoker;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3965;

/**
 * Bridge assist: marches the cursor ray cell by cell and, for the first
 * replaceable cell near the player's feet level that can be built against a
 * visible side face of a neighbouring block within reach, prepares a
 * placement hit and a ghost of the block that would be placed there.
 */
@Environment(EnvType.CLIENT)
public final class IsoBridgeAssist {

    private IsoBridgeAssist() {}

    /** Minimum horizontal alignment between the supporting face and the ray direction. */
    private static final double HIDDEN_FACE_DOT = 0.15;

    private static class_3965 placementHit;
    private static class_2338 ghostPos;
    private static class_2680 ghostState;

    /** The assisted hit for this tick, or {@code null}. */
    public static class_3965 placementHit() { return placementHit; }

    /** The cell the ghost is drawn in, or {@code null}. */
    public static class_2338 ghostPos() { return ghostPos; }

    /** Ghost silhouette - the item's state on the assisted hit. */
    public static class_2680 ghostState() { return ghostState; }

    public static void clear() {
        placementHit = null;
        ghostPos = null;
        ghostState = null;
    }

    /**
     * Recomputes the assist for a ray starting at {@code rayOrigin} along {@code dir}
     * (voxel traversal), using the block item in the main hand, or in the off
     * hand when the main hand is empty.
     */
    static void update(class_310 mc, class_1657 p, class_243 rayOrigin, class_243 dir) {
        clear();
        if (mc.field_1687 == null || p.method_7325()
                || !IsoConfigs.get().ui().bridgeAssistOn()) return;

        class_1268 hand = class_1268.field_5808;
        class_1799 stack = p.method_6047();
        if (!(stack.method_7909() instanceof class_1747)) {
            // The off hand is used only when the main hand is empty; any other item in the main
            // hand turns the assist off.
            if (!stack.method_7960()) return; // a non-block item in the main hand: no assist
            hand = class_1268.field_5810;
            stack = p.method_6079();
            if (!(stack.method_7909() instanceof class_1747)) return;
        }
        class_1747 blockItem = (class_1747) stack.method_7909();
        class_1937 world = mc.field_1687;

        class_243 eye = p.method_33571();
        double reach = p.method_55754();
        double reachSq = reach * reach;
        // only cells from two below to one above the feet level are considered
        int feetY = class_3532.method_15357(p.method_23318());
        class_238 playerBox = p.method_5829();
        // The ray parameter counts from rayOrigin, so the distance from rayOrigin to the real eye is added
        // before the reach.
        double tEnd = rayOrigin.method_1022(eye) + reach + 2.0; // march a little past the reach

        int vx = class_3532.method_15357(rayOrigin.field_1352);
        int vy = class_3532.method_15357(rayOrigin.field_1351);
        int vz = class_3532.method_15357(rayOrigin.field_1350);
        int stepX = dir.field_1352 > 0 ? 1 : -1;
        int stepY = dir.field_1351 > 0 ? 1 : -1;
        int stepZ = dir.field_1350 > 0 ? 1 : -1;
        double tDeltaX = dir.field_1352 == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dir.field_1352);
        double tDeltaY = dir.field_1351 == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dir.field_1351);
        double tDeltaZ = dir.field_1350 == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dir.field_1350);
        // tMax is the ray distance to the first cell boundary on each axis; a zero component is
        // infinite so that axis never steps.
        double tMaxX = dir.field_1352 == 0 ? Double.POSITIVE_INFINITY
                : (dir.field_1352 > 0 ? (vx + 1) - rayOrigin.field_1352 : rayOrigin.field_1352 - vx) * tDeltaX;
        double tMaxY = dir.field_1351 == 0 ? Double.POSITIVE_INFINITY
                : (dir.field_1351 > 0 ? (vy + 1) - rayOrigin.field_1351 : rayOrigin.field_1351 - vy) * tDeltaY;
        double tMaxZ = dir.field_1350 == 0 ? Double.POSITIVE_INFINITY
                : (dir.field_1350 > 0 ? (vz + 1) - rayOrigin.field_1350 : rayOrigin.field_1350 - vz) * tDeltaZ;

        double t = 0.0;
        while (t <= tEnd) {
            // The cell test uses (reach+1)² = reachSq + 2·reach + 1 so cells whose centre is just
            // past reach still count; the exact reach check is done later on the hit point.
            if (vy - feetY >= -2 && vy - feetY <= 1
                    && eye.method_1028(vx + 0.5, vy + 0.5, vz + 0.5) <= reachSq + reach * 2 + 1) {
                class_2338 cell = new class_2338(vx, vy, vz);
                if (isocraftTryCell(world, p, blockItem, hand, stack, eye, reachSq, dir, playerBox, cell)) break;
            }
            // Stepping along the axis with the nearest boundary visits every cell the ray crosses
            // in order; ties go to x, then y.
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) { vx += stepX; t = tMaxX; tMaxX += tDeltaX; }
            else if (tMaxY <= tMaxZ) { vy += stepY; t = tMaxY; tMaxY += tDeltaY; }
            else { vz += stepZ; t = tMaxZ; tMaxZ += tDeltaZ; }
        }
    }

    /**
     * One cell of the march: if the cell is replaceable, outside the player and
     * visible, and a neighbouring block offers a visible side face within reach,
     * builds the placement hit. Returns true when {@code placementHit} was assigned.
     */
    private static boolean isocraftTryCell(
            class_1937 world, class_1657 p, class_1747 blockItem, class_1268 hand, class_1799 stack,
            class_243 eye, double reachSq, class_243 dir, class_238 playerBox, class_2338 cell) {
        class_2680 cellState = world.method_8320(cell);
        if (!cellState.method_45474()
                || playerBox.method_994(new class_238(cell))) return false;

        if (!IsoOcclusion.blockVisible(cell)) return false;

        // pick the supporting side face best aligned with the ray's horizontal direction
        class_2350 bestSide = null;
        class_2338 bestSupport = null;
        // Starting at the threshold means a face must beat 0.15 of alignment to be picked at all.
        double bestDot = HIDDEN_FACE_DOT;
        for (class_2350 d : class_2350.values()) {
            // d points from the cell to the support; its opposite is the face of the support that
            // touches the cell.
            class_2350 side = d.method_10153(); // the supporting block's face we would press on
            if (side.method_10166() == class_2350.class_2351.field_11052) {
                // only side faces are used
                continue;
            }
            double dot = side.method_10148() * dir.field_1352 + side.method_10165() * dir.field_1350; // xz alignment
            if (dot <= bestDot) continue;
            class_2338 support = cell.method_10093(d);
            class_2680 supportState = world.method_8320(support);
            if (supportState.method_45474()) continue; // nothing to build against
            // Supports with an empty collision shape cannot be built against.
            if (supportState.method_26220(world, support).method_1110()) continue;
            if (IsoTargeting.isInteractive(supportState)) continue;
            if (IsoOcclusion.isHidden(support.method_10063())) continue;
            if (!IsoOcclusion.blockFaceVisible(support, side)) continue;

            bestDot = dot;
            bestSide = side;
            bestSupport = support;
        }
        if (bestSupport == null) return false;

        // centre of the supporting block's chosen face
        class_243 hitVec = new class_243(
                bestSupport.method_10263() + 0.5 + 0.5 * bestSide.method_10148(),
                bestSupport.method_10264() + 0.5 + 0.5 * bestSide.method_10164(),
                bestSupport.method_10260() + 0.5 + 0.5 * bestSide.method_10165());

        // the hit point itself must be within reach
        if (eye.method_1025(hitVec) > reachSq) return false;

        class_3965 hit = new class_3965(hitVec, bestSide, bestSupport, false);

        // the same placement decision the real click will make
        class_2680 placed = ((BlockItemInvoker) blockItem)
                .isocraft$getPlacementState(new class_1750(p, hand, stack, hit));
        if (placed == null) return false;

        placementHit = hit;
        // The cell position is copied before it is stored in the static field.
        ghostPos = cell.method_10062();
        ghostState = placed;
        return true;
    }
}
