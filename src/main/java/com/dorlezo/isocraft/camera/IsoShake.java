package com.dorlezo.isocraft.camera;

import com.dorlezo.isocraft.config.HudConfig;
import com.dorlezo.isocraft.config.IsoConfigs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Screen shake. Turns a triggered impulse into a small sideways and vertical offset of the camera
 * position, then decays it away.
 *
 * <p>The impulse is raised via {@link #trigger} and decayed by frame time here. Scaled by the
 * {@code hud.screenShake} toggle and the {@code hud.shakeStrength} slider, and gated by the
 * iso blend so vanilla first-person is never touched.
 */
@Environment(EnvType.CLIENT)
public final class IsoShake {

    /** Current shake impulse in [0, 1.5]; decays toward zero. */
    private static float impulse = 0.0f;
    /**
     * Nanotime of the last applied frame; zero means no frame yet, so the first dt falls back to
     * 16 ms.
     */
    private static long lastNanos = 0;

    private IsoShake() {}

    /** Trigger/extend a shake impulse by {@code strength} (total clamped to 1.5). */
    public static void trigger(float strength) {
        // Negative strengths add nothing, so a trigger can only grow the impulse; e.g. 1.2 + 0.5
        // caps at 1.5.
        impulse = Math.min(1.5f, impulse + Math.max(0.0f, strength));
    }

    /**
     * Apply the shake to a camera position. {@code forward} is the camera look direction; the
     * sideways offset is taken perpendicular to it in the horizontal plane.
     */
    public static class_243 apply(class_243 pos, class_243 forward, float isoBlend) {
        HudConfig cfg = IsoConfigs.get().hud();
        // Disabled, faint or mostly first-person shakes leave the position untouched and skip the
        // decay below, so an impulse is held, not lost, until shake resumes.
        if (!cfg.screenShake() || impulse < 0.005f || isoBlend < 0.5f) {
            // Snap a residue below the visibility threshold to zero so it cannot linger and
            // retrigger later.
            if (impulse > 0.0f && impulse < 0.005f) impulse = 0.0f;
            return pos;
        }

        long now = System.nanoTime();
        // lastNanos is not reset while shake is gated off, so the first frame after a pause sees a
        // long gap; the clamp below caps it.
        float dt = lastNanos == 0 ? 0.016f : (float) ((now - lastNanos) / 1_000_000_000.0);
        lastNanos = now;
        dt = class_3532.method_15363(dt, 0.0f, 0.1f); // a paused frame can't dump the whole decay at once

        // Exponential decay with a ~90 ms half-life.
        impulse *= (float) Math.pow(0.5, dt / 0.09);

        // Perpendicular offset in the horizontal plane: cross(forward, up).
        float strength = class_3532.method_15363((float) cfg.shakeStrength(), 0.0f, 2.0f);
        // Oscillation is driven by absolute time, so the shake pattern stays continuous across
        // frames without extra state.
        double t = now / 1_000_000_000.0;
        // Example: impulse 1.0 at strength 1.0 gives 0.1 blocks sideways and 0.06 vertically at
        // peak.
        float mag = impulse * 0.10f * strength; // 0.1 blocks per unit of impulse, scaled by setting
        double offR = Math.sin(t * 55.0) * mag;
        double offY = Math.cos(t * 47.0) * mag * 0.6;
        // Degenerate when looking straight up or down, since forward is then parallel to up.
        class_243 right = forward.method_1036(new class_243(0, 1, 0)).method_1029();
        return pos.method_1019(right.method_1021(offR)).method_1031(0, offY, 0);
    }
}
