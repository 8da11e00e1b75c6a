/*
 * Draws a health bar, and sometimes a name, above living entities near the player. The search
 * range comes from the UI config, clamped to 8–32 blocks. Candidates must be living, alive,
 * visible to the player, pass the shared occlusion check and not be of the excluded class_1531
 * type. shouldShow then decides, per entity and hover state, whether a bar appears. Each shown bar
 * is faded by distance, anchored at a projected point above the entity's box, and colored by
 * color.
 */
package com.dorlezo.isocraft.render;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.config.UiConfig;
import com.dorlezo.isocraft.input.IsoContextCursor;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1531;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5354;

/**
 * Health bars over living entities in the iso zone: hostile mobs, players and angered mobs
 * always show one; others only when hovered, named or wounded. Fades with distance and
 * honors occlusion, like the loot beams. Colored by the kind of entity.
 */
@Environment(EnvType.CLIENT)
public final class IsoNameplates {

    private IsoNameplates() {
    }

    private static final int BAR_W = 24, BAR_H = 3;

    public static void render(class_332 ctx) {
        UiConfig ui = IsoConfigs.get().ui();
        if (!ui.nameplates()) return;
        // Fading starts at 65% of the range, e.g. a range of 20 fades from 13 blocks, so an entity
        // at 16.5 blocks gets alpha 1 − 3.5/7 = 0.5.
        double range = class_3532.method_15350(ui.nameplateRange(), 8, 32);
        double fadeStart = range * 0.65;
        CameraController c = IsoCamera.controller();
        class_310 mc = class_310.method_1551();
        if ((c == null || c.transition() < 0.5f) && !IsoConfigs.get().fx().outsideIso()) return;
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null) return;

        class_1297 hovered = IsoContextCursor.hoveredEntity();
        class_238 box = mc.field_1724.method_5829().method_1014(range);
        for (class_1297 e : mc.field_1687.method_8333(mc.field_1724, box, en ->
                en instanceof class_1309 && en.method_5805() && !en.method_7325()
                        && !(en instanceof class_1531)
                        && !en.method_5756(mc.field_1724)
                        && IsoOcclusion.entityVisible(en))) {
            class_1309 le = (class_1309) e;
            // Hovering is an identity match against the cursor's entity, so only that exact entity
            // counts as hovered.
            boolean isHovered = (e == hovered);
            if (!shouldShow(le, isHovered)) continue;

            double dist = e.method_73189().method_1022(mc.field_1724.method_73189());
            float alpha = dist <= fadeStart ? 1f
                    : 1f - (float) class_3532.method_15350((dist - fadeStart) / (range - fadeStart), 0, 1);
            if (alpha < 0.05f) continue;

            // The anchor sits 0.4 blocks above the top of the bounding box; an anchor that fails
            // to project is skipped.
            class_243 top = new class_243(e.method_23317(), e.method_5829().field_1325 + 0.4, e.method_23321());
            float[] s = IsoContextCursor.projectPoint(mc, c, top);
            if (s == null) continue;
            drawBar(ctx, mc, le, Math.round(s[0]), Math.round(s[1]), color(le), alpha, isHovered);
        }
    }

    private static boolean shouldShow(class_1309 e, boolean hovered) {
        // Hostile mobs and players always show a bar.
        if (e instanceof class_1569 || e instanceof class_1657) return true;
        // Hostile mobs and players return first, so the angered test only matters for other mobs;
        // the 0.01 margin in the wounded test keeps tiny float differences from counting as
        // damage.
        if (e instanceof class_5354 m && m.method_29511()) return true;         // angered mob
        // Others only on hover, when named, or when wounded.
        return hovered || e.method_16914() || e.method_6032() < e.method_6063() - 0.01f;
    }

    /**
     * The angered check runs first, so an angered mob that is also hostile shows orange rather
     * than red.
     */
    private static int color(class_1309 e) {
        if (e instanceof class_5354 m && m.method_29511()) return 0xFF8C00;     // angered: orange
        if (e instanceof class_1569) return 0xE04040;                            // hostile: red
        if (e instanceof class_1657) return 0x4C8DFF;                            // player: blue
        if (e instanceof class_1321 t && t.method_6181()) return 0x57C75B;       // tamed: green
        return 0xA9C25A;                                                         // others: olive
    }

    private static void drawBar(class_332 ctx, class_310 mc, class_1309 e, int cx, int cy,
                                int rgb, float alpha, boolean hovered) {
        int a = Math.round(alpha * 255);
        // The background carries only an alpha byte of up to 160 over black, a one-pixel frame
        // around the bar that fades along with it.
        int bg = (Math.round(alpha * 160) << 24);
        int fill = (a << 24) | rgb;
        float frac = class_3532.method_15363(e.method_6032() / e.method_6063(), 0f, 1f);
        int x0 = cx - BAR_W / 2, y0 = cy - BAR_H;
        ctx.method_25294(x0 - 1, y0 - 1, x0 + BAR_W + 1, y0 + BAR_H + 1, bg);
        // The fill width is the health fraction of BAR_W, e.g. 10 of 20 health gives 12 of 24
        // pixels.
        ctx.method_25294(x0, y0, x0 + Math.round(BAR_W * frac), y0 + BAR_H, fill);
        // Name tag above the bar: on hover, or for named mobs
        if (hovered || e.method_16914()) {
            // The name is centered 11 pixels above the bar's top and uses the bar's alpha.
            String name = e.method_5476().getString();
            int tw = mc.field_1772.method_1727(name);
            ctx.method_25303(mc.field_1772, name, cx - tw / 2, y0 - 11, (a << 24) | 0xFFFFFF);
        }
    }
}
