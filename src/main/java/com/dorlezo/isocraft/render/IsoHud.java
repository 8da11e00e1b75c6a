package com.dorlezo.isocraft.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_1294;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Health and hunger orbs at the bottom of the screen, drawn from spritesheets by fill level.
 * Health shifts tint under poison/wither, pulses when low and gets a ring while absorption
 * is active; armor and air show as thin strips above the orbs.
 */
@Environment(EnvType.CLIENT)
public final class IsoHud {

    private IsoHud() {
    }

    /** Orb spritesheets: 10 stacked frames, full -> empty. */
    private static final class_2960 HEALTH_ORB = class_2960.method_60655("isocraft", "textures/gui/health_orb.png");
    private static final class_2960 HUNGER_ORB = class_2960.method_60655("isocraft", "textures/gui/hunger_orb.png");
    private static final int FRAME = 32, FRAMES = 10;

    public static void renderOrbs(class_332 ctx, class_310 mc) {
        class_1657 p = mc.field_1724;
        if (p == null) return;
        int sw = ctx.method_51421(), sh = ctx.method_51443();
        int cy = sh - 24; // orb center just off the bottom edge
        int healthX = sw / 2 - 120, hungerX = sw / 2 + 120;
        double time = System.nanoTime() / 1.0e9;

        // ---- HEALTH: tint (status) + pulse when low ----
        float hp = class_3532.method_15363(p.method_6032() / p.method_6063(), 0f, 1f);
        int tint = 0xFFFFFFFF; // white = unmodified sprite
        if (p.method_6059(class_1294.field_5899)) tint = 0xFF9ADB6A;       // poison -> greenish
        else if (p.method_6059(class_1294.field_5920)) tint = 0xFF6E6E6E;   // wither -> grey
        boolean low = hp <= 0.25f;
        if (low) { // pulse the alpha as it nears death
            // Alpha swings between 0.4 and 1.0 at 8 rad/s, about 1.3 pulses per second.
            float pulse = 0.7f + 0.3f * (float) Math.sin(time * 8.0);
            tint = scaleAlpha(tint, pulse);
        }
        drawOrbSprite(ctx, HEALTH_ORB, healthX, cy, hp, tint);
        drawCenteredNumber(ctx, mc, healthX, cy, Integer.toString(class_3532.method_15386(p.method_6032())));
        if (p.method_6067() > 0f) drawRing(ctx, healthX, cy, 18, 0xFFF2CE4B); // absorption ring (amber)
        // Armor: a thin strip above the health orb
        int armor = p.method_6096();
        if (armor > 0) {
            int w = FRAME, ax = healthX - FRAME / 2, ay = cy - FRAME / 2 - 8;
            ctx.method_25294(ax - 1, ay - 1, ax + w + 1, ay + 3, 0xB0000000);
            // The strip assumes 20 armor points is full; higher values overflow past the
            // background.
            ctx.method_25294(ax, ay, ax + Math.round(w * (armor / 20f)), ay + 2, 0xFFB8C0C8);
        }

        // ---- HUNGER ----
        float food = class_3532.method_15363(p.method_7344().method_7586() / 20f, 0f, 1f);
        int hunTint = 0xFFFFFFFF;
        if (food <= 0.25f) hunTint = scaleAlpha(hunTint, 0.7f + 0.3f * (float) Math.sin(time * 8.0));
        drawOrbSprite(ctx, HUNGER_ORB, hungerX, cy, food, hunTint);
        drawCenteredNumber(ctx, mc, hungerX, cy, Integer.toString(p.method_7344().method_7586()));
        // Air: a thin strip above the hunger orb, only shown while below max.
        if (p.method_5669() < p.method_5748()) {
            float o2 = class_3532.method_15363((float) p.method_5669() / p.method_5748(), 0f, 1f);
            int w = FRAME, ox = hungerX - FRAME / 2, oy = cy - FRAME / 2 - 8;
            ctx.method_25294(ox - 1, oy - 1, ox + w + 1, oy + 3, 0xB0000000);
            ctx.method_25294(ox, oy, ox + Math.round(w * o2), oy + 2, 0xFF58C8E8);
        }
    }

    /** Blits the spritesheet frame matching `fill` (0..1), tinted. */
    private static void drawOrbSprite(class_332 ctx, class_2960 sheet, int cx, int cy, float fill, int tint) {
        // Frame 0 is full; fill 1.0 gives frame 0, fill 0.55 gives 10 - 6 = 4, and fill 0 is
        // clamped to the last frame, 9.
        int frame = class_3532.method_15340(FRAMES - class_3532.method_15386(class_3532.method_15363(fill, 0f, 1f) * FRAMES), 0, FRAMES - 1);
        // The sheet is FRAME wide and FRAME * FRAMES tall, so the v offset picks one 32-pixel row.
        ctx.method_25291(class_10799.field_56883, sheet, cx - FRAME / 2, cy - FRAME / 2, 0f, frame * (float) FRAME,
                FRAME, FRAME, FRAME, FRAME * FRAMES, tint);
    }

    private static void drawRing(class_332 ctx, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.floor(Math.sqrt(r * r - dy * dy));
            // The inner radius is 1.2 pixels smaller, which leaves a ring about one pixel thick;
            // max(0, ...) keeps sqrt off negatives at the top and bottom rows.
            int inner = (int) Math.floor(Math.sqrt(Math.max(0, (r - 1.2) * (r - 1.2) - dy * dy)));
            ctx.method_25294(cx - half, cy + dy, cx - inner, cy + dy + 1, color);
            // The +1 on the right edge makes the span include the pixel at cx + half, mirroring
            // the left side.
            ctx.method_25294(cx + inner, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    private static void drawCenteredNumber(class_332 ctx, class_310 mc, int cx, int cy, String s) {
        int tw = mc.field_1772.method_1727(s);
        ctx.method_25303(mc.field_1772, s, cx - tw / 2, cy - 4, 0xFFFFFFFF);
    }

    /** Multiply a packed ARGB's alpha channel by k (status tint + pulse modulate alpha). */
    private static int scaleAlpha(int argb, float k) {
        // Only the alpha byte is scaled, e.g. 0xFF at k = 0.7 gives 179; RGB is kept.
        int a = Math.round(((argb >>> 24) & 0xFF) * class_3532.method_15363(k, 0f, 1f));
        return (a << 24) | (argb & 0xFFFFFF);
    }
}
