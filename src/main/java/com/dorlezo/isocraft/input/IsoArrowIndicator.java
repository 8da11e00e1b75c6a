package com.dorlezo.isocraft.input;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_1297;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1781;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_746;
import net.minecraft.class_9278;
import net.minecraft.class_9334;
import net.minecraft.class_9463;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * Projectile trajectory overlay for iso mode.
 *
 * <p>While a bow is drawn, a crossbow is in use or held loaded, or another
 * ranged weapon is held, the projectile's flight is simulated tick by tick
 * ({@code move → drag → gravity}) and drawn as a thin line, with an {@code X}
 * where it hits a block or the locked target. The launch point sits 0.1 below
 * the eye.</p>
 */
@Environment(EnvType.CLIENT)
public final class IsoArrowIndicator {

    private IsoArrowIndicator() {}

    private static boolean enabled = true;

    public static boolean isEnabled() { return enabled; }

    public static void toggle() { enabled = !enabled; }

    /** Ticks simulated ahead (~7 s of flight). */
    private static final int MAX_TICKS = 140;
    /** Drag multiplier applied to velocity every tick. */
    private static final float ARROW_DRAG = 0.99f;
    /** Give up once the projectile is this far from the launch point (~300 blocks). */
    private static final double MAX_RANGE_SQ = 300.0 * 300.0;

    /**
     * Draws the ground marker, the trajectory of the ranged weapon in use, the
     * landing marker, and the locked target's outline while in iso mode.
     */
    public static void render(class_332 ctx) {
        if (!enabled) return;
        CameraController c = IsoCamera.controller();
        if (c == null || !c.isEnabled()) return;

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null || mc.field_1773 == null) return;
        class_4184 cam = mc.field_1773.method_19418();
        if (cam == null) return;

        class_1041 w = mc.method_22683();
        int sw = w.method_4486(), sh = w.method_4502();
        float aspect = (float) w.method_4489() / w.method_4506();
        float fov = c.effectiveProjectionFov(mc.field_1690.method_41808().method_41753().floatValue());
        // camera-relative clip matrix: points are fed relative to the camera position
        Matrix4f vp = new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05f, 2048f);
        // The camera rotation is conjugated (inverted) so world-space offsets are turned into view
        // space; without it the arc would rotate the wrong way as the camera turns.
        vp.mul(new Matrix4f().rotation(cam.method_23767().conjugate(new Quaternionf())));
        class_243 camPos = cam.method_71156();

        renderGroundMarker(ctx, mc, vp, camPos, sw, sh);

        Trajectory traj = simulate(mc.field_1724);
        if (traj == null || traj.points().size() < 2) return;

        float[] prev = null;
        for (int i = 0; i < traj.points().size(); i++) {
            float[] cur = project(vp, traj.points().get(i), camPos, sw, sh);
            // A segment is skipped when either end failed projection, so the line breaks instead
            // of joining across a gap.
            if (prev != null && cur != null) drawThinLine(ctx, prev[0], prev[1], cur[0], cur[1], 0xE6FFF2B0);
            prev = cur;
        }
        if (traj.landing() != null) {
            float[] mark = project(vp, traj.landing(), camPos, sw, sh);
            if (mark != null) drawX(ctx, mark[0], mark[1], 4, 0xFFFF4848);
        }

        // mark the locked target
        class_1297 locked = IsoTargeting.bowLockedEntity();
        if (locked != null) drawLockMarker(ctx, vp, locked, camPos, sw, sh);
    }

    /**
     * Outline of the block cell the player will land on: drawn only while
     * airborne (not in water or climbing) and at least 1.6 blocks above the
     * ground found straight below the feet.
     */
    private static void renderGroundMarker(class_332 ctx, class_310 mc, Matrix4f vp, class_243 camPos,
                                           int sw, int sh) {
        class_746 p = mc.field_1724;
        if (p == null || p.method_24828() || p.method_5799() || p.method_6101()) return;
        // cast straight down from the feet
        class_243 feet = new class_243(p.method_23317(), p.method_23318(), p.method_23321());
        class_3965 hit = p.method_73183().method_17742(
                new class_3959(feet, feet.method_1023(0, 256, 0),
                        class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
        if (hit.method_17783() == class_239.class_240.field_1333) return;
        // Below 1.6 blocks of drop the marker is left out, so it only shows for a real fall.
        if (feet.field_1351 - hit.method_17784().field_1351 < 1.6) return; // too close to the ground
        double gy = hit.method_17784().field_1351;
        int bx = class_3532.method_15357(hit.method_17784().field_1352);
        int bz = class_3532.method_15357(hit.method_17784().field_1350);
        final int col = 0xCC66E0FF; // cyan, ~80% alpha
        // The four corners of the landed block's top outline are projected one by one; a corner
        // that fails projection drops only its two edges.
        float[] c00 = project(vp, new class_243(bx, gy, bz), camPos, sw, sh);
        float[] c10 = project(vp, new class_243(bx + 1, gy, bz), camPos, sw, sh);
        float[] c11 = project(vp, new class_243(bx + 1, gy, bz + 1), camPos, sw, sh);
        float[] c01 = project(vp, new class_243(bx, gy, bz + 1), camPos, sw, sh);
        if (c00 != null && c10 != null) drawThinLine(ctx, c00[0], c00[1], c10[0], c10[1], col);
        if (c10 != null && c11 != null) drawThinLine(ctx, c10[0], c10[1], c11[0], c11[1], col);
        if (c11 != null && c01 != null) drawThinLine(ctx, c11[0], c11[1], c01[0], c01[1], col);
        if (c01 != null && c00 != null) drawThinLine(ctx, c01[0], c01[1], c00[0], c00[1], col);
    }

    /**
     * Corner brackets around the entity's screen-projected hit-box.
     */
    private static void drawLockMarker(class_332 ctx, Matrix4f vp, class_1297 e, class_243 camPos,
                                       int sw, int sh) {
        class_238 bb = e.method_5829();
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        boolean any = false;
        // Bits 0, 1 and 2 of c choose min or max on x, y and z, which walks all 8 corners of the
        // box.
        for (int c = 0; c < 8; c++) {
            double x = (c & 1) == 0 ? bb.field_1323 : bb.field_1320;
            double y = (c & 2) == 0 ? bb.field_1322 : bb.field_1325;
            double z = (c & 4) == 0 ? bb.field_1321 : bb.field_1324;
            float[] p = project(vp, new class_243(x, y, z), camPos, sw, sh);
            if (p == null) continue;
            any = true;
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        // When no corner projects there is no box to bracket.
        if (!any) return;
        int x0 = Math.round(minX) - 2, y0 = Math.round(minY) - 2;
        int x1 = Math.round(maxX) + 2, y1 = Math.round(maxY) + 2;
        // The bracket arm is a quarter of the box width, clamped to 3..8 px; for example a 40 px
        // wide box gives 8, a 10 px box gives 3.
        int arm = Math.max(3, Math.min(8, (x1 - x0) / 4));
        int col = 0xFFFF4848;
        hLine(ctx, x0, y0, x0 + arm, col); vLine(ctx, x0, y0, y0 + arm, col); // top-left
        hLine(ctx, x1 - arm, y0, x1, col); vLine(ctx, x1, y0, y0 + arm, col); // top-right
        hLine(ctx, x0, y1, x0 + arm, col); vLine(ctx, x0, y1 - arm, y1, col); // bottom-left
        hLine(ctx, x1 - arm, y1, x1, col); vLine(ctx, x1, y1 - arm, y1, col); // bottom-right
    }

    // ---- simulation --------------------------------------------------------

    /** Per-projectile physics: launch speed, gravity, drag. */
    @Environment(EnvType.CLIENT)
    private record Spec(float speed, float gravity, float drag) {}

    private static Spec activeSpec(class_746 player) {
        // bow being drawn: the charge decides the speed
        if (player.method_6115() && player.method_6030().method_7909() instanceof class_1753) {
            float charge = class_1753.method_7722(player.method_6048());
            // The charge has a floor of 0.1 so a fresh draw still gives a visible arc; a full
            // charge of 1.0 gives speed 3.0.
            if (charge < 0.1f) charge = 0.1f;
            return new Spec(charge * 3.0f, 0.05f, ARROW_DRAG);
        }
        // A crossbow in use takes precedence over the held-loaded checks below, and the main hand
        // is checked before the off hand.
        if (player.method_6115() && player.method_6030().method_7909() instanceof class_1764) {
            return crossbowSpec(player.method_6030());
        }
        // loaded crossbow in either hand
        class_1799 mainStack = player.method_6047();
        if (mainStack.method_7909() instanceof class_1764 && class_1764.method_7781(mainStack)) {
            return crossbowSpec(mainStack);
        }
        class_1799 offStack = player.method_6079();
        if (offStack.method_7909() instanceof class_1764 && class_1764.method_7781(offStack)) {
            return crossbowSpec(offStack);
        }
        // any other class_9463 item in the main hand (class_1781 excluded) gets a generic arc
        class_1792 main = mainStack.method_7909();
        if (main instanceof class_9463 && !(main instanceof class_1781)) return new Spec(1.5f, 0.03f, ARROW_DRAG);
        return null;
    }

    private static Spec crossbowSpec(class_1799 stack) {
        // fireworks are the one crossbow load that ignores gravity
        class_9278 projectiles = stack.method_58695(class_9334.field_49649, class_9278.field_49298);
        // Speed 1.6 with zero gravity and drag 1 gives a straight line at constant speed.
        if (projectiles.method_57438(class_1802.field_8639)) return new Spec(1.6f, 0f, 1f);
        return new Spec(3.15f, 0.05f, ARROW_DRAG);
    }

    /** The arc: sampled points (launch -> end of flight) and the landing point. */
    @Environment(EnvType.CLIENT)
    private record Trajectory(List<class_243> points, class_243 landing) {}

    private static Trajectory simulate(class_746 player) {
        Spec spec = activeSpec(player);
        if (spec == null) return null;

        class_1937 world = player.method_73183();
        // launch point: a touch below the eye
        class_243 origin = player.method_33571().method_1023(0.0, 0.1, 0.0);
        class_243 velocity = player.method_5720().method_1021(spec.speed());

        // a locked entity ends the flight when the path crosses its box
        class_1297 locked = IsoTargeting.bowLockedEntity();
        class_238 lockBox = locked != null ? locked.method_5829() : null;

        List<class_243> points = new ArrayList<>(MAX_TICKS + 1);
        points.add(origin);
        class_243 pos = origin;
        class_243 landing = null;

        // The floor sits 4 below the world's minimum height, so a shot into the void ends once it
        // has clearly left the world.
        int minY = world.method_31607() - 4;
        for (int i = 0; i < MAX_TICKS; i++) {
            class_243 next = pos.method_1019(velocity);

            // entity first, then blocks
            if (lockBox != null) {
                // The locked box is tested before blocks, so a target standing in front of a wall
                // ends the flight at the target.
                Optional<class_243> ehit = lockBox.method_992(pos, next);
                if (ehit.isPresent()) { points.add(ehit.get()); landing = ehit.get(); break; }
            }
            class_3965 hit = world.method_17742(new class_3959(pos, next,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
            if (hit.method_17783() != class_239.class_240.field_1333) {
                points.add(hit.method_17784()); landing = hit.method_17784(); break;
            }

            pos = next;
            points.add(pos);
            // Velocity changes after the move, so the first step uses the full launch speed; for
            // example a 3.0 arrow moves 3.0, then has (3.0·0.99) horizontally with 0.05 taken off
            // y.
            velocity = velocity.method_1021(spec.drag()).method_1023(0, spec.gravity(), 0);
            // The range check uses squared distance to avoid a square root every tick.
            if (pos.field_1351 < minY || pos.method_1025(origin) > MAX_RANGE_SQ) break;
        }
        return new Trajectory(points, landing);
    }

    // ---- projection --------------------------------------------------------

    /** Camera-relative projection; null when behind the camera or off-frame. */
    private static float[] project(Matrix4f vp, class_243 point, class_243 camPos, int sw, int sh) {
        // Points are translated by the camera position in double precision before the float cast,
        // so far-away world coordinates keep sub-block accuracy.
        Vector4f clip = vp.transform(new Vector4f((float) (point.field_1352 - camPos.field_1352),
                (float) (point.field_1351 - camPos.field_1351), (float) (point.field_1350 - camPos.field_1350), 1f));
        // A w at or below the near-plane distance means the point is behind or on the camera;
        // dividing by it would flip or blow up the screen position.
        if (clip.w <= 0.05f) return null;
        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;
        // The 1.3 margin keeps points slightly off-screen so line segments reaching the edge are
        // still drawn instead of stopping short of it.
        if (ndcX < -1.3f || ndcX > 1.3f || ndcY < -1.3f || ndcY > 1.3f) return null;
        // Screen y is flipped because clip-space y points up; for example ndcY = 1 maps to 0
        // (top), and ndcY = -1 maps to sh.
        return new float[] { (ndcX * 0.5f + 0.5f) * sw, (1f - (ndcY * 0.5f + 0.5f)) * sh };
    }

    private static void drawThinLine(class_332 ctx, float x1, float y1, float x2, float y2, int color) {
        float dx = x2 - x1, dy = y2 - y1;
        // There is one pixel per screen unit of length, at least one, so short segments still draw
        // both ends.
        int steps = Math.max(1, Math.round(class_3532.method_15355(dx * dx + dy * dy)));
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            int px = Math.round(x1 + dx * t);
            int py = Math.round(y1 + dy * t);
            ctx.method_25294(px, py, px + 1, py + 1, color);
        }
    }

    private static void drawX(class_332 ctx, float cx, float cy, int r, int color) {
        drawThinLine(ctx, cx - r, cy - r, cx + r, cy + r, color);
        drawThinLine(ctx, cx - r, cy + r, cx + r, cy - r, color);
    }

    private static void hLine(class_332 ctx, int x0, int y, int x1, int color) {
        // Either argument order works; the +1 makes both end pixels part of the line.
        ctx.method_25294(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, color);
    }

    private static void vLine(class_332 ctx, int x, int y0, int y1, int color) {
        ctx.method_25294(x, Math.min(y0, y1), x + 1, Math.max(y0, y1) + 1, color);
    }
}
