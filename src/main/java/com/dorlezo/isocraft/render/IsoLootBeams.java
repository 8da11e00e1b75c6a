/*
 * Draws a short vertical beam over nearby loot entities each frame. It runs only while beams are
 * enabled and the iso camera transition is at least halfway, or the outside-iso option is on.
 * Entities within RANGE of the player that pass the type check and the shared occlusion check each
 * get an alpha built from three factors: distance fade, rarity strength and a time-based pulse.
 * The beam's world column is then projected to screen in SEGMENTS steps, and filled rectangles
 * join each consecutive pair of projected points.
 */
package com.dorlezo.isocraft.render;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.input.IsoContextCursor;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Rarity beams over loot in the iso zone: a thin light column above each dropped item,
 * tinted by rarity (enchanted = gold, common = dull white). Entities pass the shared
 * occlusion filter like mobs, so a beam only appears for loot actually on screen.
 */
@Environment(EnvType.CLIENT)
public final class IsoLootBeams {

    private IsoLootBeams() {
    }

    /**
     * RANGE both sizes the search box and marks where the distance fade reaches zero; between
     * FADE_START and RANGE the fade falls linearly, e.g. 19.5 blocks gives 1 − (19.5 − 15)/(24 −
     * 15) = 0.5.
     */
    private static final double RANGE = 24.0;
    private static final double FADE_START = 15.0;
    private static final float BEAM_HEIGHT = 1.4f;
    private static final int SEGMENTS = 6;

    public static void render(class_332 ctx) {
        if (!IsoConfigs.get().fx().lootBeams()) return;
        CameraController c = IsoCamera.controller();
        class_310 mc = class_310.method_1551();
        // When the outside-iso option lets rendering continue, c can still be null here and is
        // passed to projectPoint that way.
        if ((c == null || c.transition() < 0.5f) && !IsoConfigs.get().fx().outsideIso()) return;
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null) return;

        double timeSec = System.nanoTime() / 1.0e9;
        class_238 box = mc.field_1724.method_5829().method_1014(RANGE);
        for (class_1297 e : mc.field_1687.method_8333(null, box,
                en -> en instanceof class_1542 && IsoOcclusion.entityVisible(en))) {
            class_1799 stack = ((class_1542) e).method_6983();
            if (stack.method_7960()) continue;

            double dist = e.method_73189().method_1022(mc.field_1724.method_73189());
            float distFade = dist <= FADE_START ? 1f
                    : 1f - (float) class_3532.method_15350((dist - FADE_START) / (RANGE - FADE_START), 0, 1);
            // Beams under 5% fade are dropped before any projection work is done.
            if (distFade < 0.05f) continue;

            int rgb;
            float strength;
            // The enchantment test runs before the rarity switch, so an enchanted item of any
            // rarity gets the gold beam at full strength.
            if (stack.method_7958()) { rgb = 0xFFD760; strength = 1.0f; }   // enchanted: gold beam
            else switch (stack.method_7932()) {
                case field_8904 -> { rgb = 0xD478FF; strength = 1.0f; }      // epic: violet
                case field_8903 -> { rgb = 0x5AE0FF; strength = 0.9f; }      // rare: cyan
                case field_8907 -> { rgb = 0xF2E25A; strength = 0.75f; }     // uncommon: soft yellow
                default -> { rgb = 0xE8E8E8; strength = 0.45f; }             // common: dull white
            }
            // Soft pulse so beams read as alive, not solid UI
            float pulse = 0.75f + 0.25f * (float) Math.sin(timeSec * 3.0 + (e.method_5628() % 32));
            // The pulse swings between 0.5 and 1, and the entity id modulo 32 shifts its phase per
            // entity; e.g. a rare item at half fade with the pulse at its peak gets 0.5 × 0.9 × 1
            // = 0.45.
            float alpha = distFade * strength * pulse;

            double bx = e.method_23317(), bz = e.method_23321();
            double byBottom = e.method_23318() + 0.25;
            float[] prev = IsoContextCursor.projectPoint(mc, c,
                    new class_243(bx, byBottom, bz));
            // A bottom point that cannot be projected skips the whole beam, and a failed upper
            // point cuts the beam off at that height.
            for (int i = 1; i <= SEGMENTS && prev != null; i++) {
                double frac = i / (double) SEGMENTS;
                float[] cur = IsoContextCursor.projectPoint(mc, c,
                        new class_243(bx, byBottom + BEAM_HEIGHT * frac, bz));
                if (cur == null) break;
                float segAlpha = alpha * (1f - 0.85f * (float) frac); // fade toward the top
                // The top segment keeps only 15% of the beam alpha, and the alpha byte is scaled
                // to at most 200, so a segAlpha of 0.45 gives 90; the rgb constants occupy only
                // the low 24 bits.
                int color = (Math.round(segAlpha * 200) << 24) | rgb;
                // 2px-wide column segment
                int x = Math.round((prev[0] + cur[0]) * 0.5f);
                int y1 = Math.round(Math.min(prev[1], cur[1]));
                int y2 = Math.round(Math.max(prev[1], cur[1]));
                // The max keeps each segment at least one pixel tall when both ends project to the
                // same row.
                ctx.method_25294(x - 1, y1, x + 1, Math.max(y2, y1 + 1), color);
                prev = cur;
            }
        }
    }
}
