/*
 * Shows one-time hints on the client: init loads the ids already shown, render is called each
 * frame to draw either the welcome line or a single timed hint card, and trigger with markSeen
 * records each id and rewrites the file at once. init must run before render, which stays silent
 * until loaded is set. Cards other than the welcome fire only while the camera controller's
 * transition is at least 0.5.
 */
package com.dorlezo.isocraft.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.input.IsoBridgeAssist;
import com.dorlezo.isocraft.input.IsoContextCursor;
import com.dorlezo.isocraft.input.IsoKeybinds;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_465;

/**
 * Client-local one-time hints: a welcome line and short hint cards.
 *
 * <p>Ids of hints already shown are kept as a JSON set at
 * {@code config/isocraft-hints.json} so each hint fires only once per install.
 */
@Environment(EnvType.CLIENT)
public final class IsoHints {
    private static final Gson GSON = new Gson();
    private static final double CARD_SECONDS = 8.0;

    /**
     * Set by init; render reads its key bindings into the text of the welcome and of several
     * cards.
     */
    private static IsoKeybinds keys;
    private static Set<String> seen = new HashSet<>();
    private static Path file;
    private static boolean loaded;

    /**
     * Non-null while a card is on screen; trigger refuses new cards until render clears it after
     * CARD_SECONDS.
     */
    private static class_2561 cardTitle;
    private static class_2561 cardBody;
    private static long cardShownNanos;

    private IsoHints() {
    }

    /**
     * A missing file keeps the empty default set; unreadable JSON or a null parse result also
     * start from an empty set, so every hint may show again.
     */
    public static void init(IsoKeybinds keybinds) {
        keys = keybinds;
        file = FabricLoader.getInstance().getConfigDir().resolve("isocraft-hints.json");
        try {
            if (Files.exists(file)) {
                seen = GSON.fromJson(Files.readString(file), new TypeToken<HashSet<String>>() {
                }.getType());
                if (seen == null) {
                    seen = new HashSet<>();
                }
            }
        } catch (Exception ignored) {
            seen = new HashSet<>();
        }
        loaded = true;
    }

    /** Draws the welcome line or the current hint card. */
    public static void render(class_332 ctx, class_310 mc) {
        if (!loaded || mc.field_1724 == null || mc.field_1690.field_1842) {
            return;
        }

        CameraController controller = IsoCamera.controller();
        boolean iso = controller != null && controller.transition() >= 0.5F;

        // The welcome only shows outside iso; being in iso counts as having seen it.
        if (!seen.contains("welcome")) {
            if (!iso) {
                class_2561 line = class_2561.method_43469("isocraft.hint.welcome", keys.toggle.method_16007());
                int w = mc.field_1772.method_27525(line);
                int x = ctx.method_51421() / 2 - w / 2;
                int y = ctx.method_51443() - 70;
                ctx.method_25294(x - 4, y - 3, x + w + 4, y + 11, 0x90000000);
                ctx.method_27535(mc.field_1772, line, x, y, 0xFFF2CE4B);
                return;
            } else {
                markSeen("welcome");
            }
        }

        // Checked in this order each frame; only one card shows at a time, and a hint blocked by
        // an active card is not marked seen, so it can still fire on a later frame while its
        // condition holds.
        if (iso) {
            trigger("controls", "isocraft.hint.controls.title", class_2561.method_43469(
                    "isocraft.hint.controls.body",
                    keys.rotateCcw.method_16007(),
                    keys.rotateCw.method_16007(),
                    keys.settings.method_16007()));
            if (IsoOcclusion.producer().snapshot().mask().enclosed()) {
                trigger("indoors", "isocraft.hint.indoors.title", class_2561.method_43471("isocraft.hint.indoors.body"));
            }
            if (mc.field_1755 instanceof class_465) {
                trigger("bubble", "isocraft.hint.bubble.title", class_2561.method_43471("isocraft.hint.bubble.body"));
            }
            if (IsoContextCursor.hoveredEntity() != null) {
                trigger("aim", "isocraft.hint.aim.title",
                        class_2561.method_43469("isocraft.hint.aim.body", keys.aimIndicator.method_16007()));
            }
            if (IsoBridgeAssist.placementHit() != null) {
                trigger("bridge", "isocraft.hint.bridge.title", class_2561.method_43471("isocraft.hint.bridge.body"));
            }
        }

        // The active card stays for CARD_SECONDS, then is dismissed.
        if (cardTitle == null) {
            return;
        }
        // Age in seconds; the card is cleared once it passes 8.0.
        double age = (System.nanoTime() - cardShownNanos) / 1_000_000_000.0;
        if (age > CARD_SECONDS) {
            cardTitle = null;
            cardBody = null;
            return;
        }

        // Fade: 0.3s fade-in, 0.6s fade-out.
        float alpha = (float) Math.min(1.0, Math.min(age / 0.3, (CARD_SECONDS - age) / 0.6));
        // Text with an alpha byte under 4 is drawn opaque, so the fade bottoms out at 4.
        int alphaByte = Math.max(4, Math.round(alpha * 255.0f));
        // At age 0.15 s alpha is min(1, 0.5, 7.85 / 0.6) = 0.5, giving alphaByte 128; the same 0.5
        // returns at 7.7 s on the way out.
        int wTitle = mc.field_1772.method_27525(cardTitle);
        int wBody = mc.field_1772.method_27525(cardBody);
        // The card is sized to the wider text plus 16 px and anchored 8 px from the right edge.
        int w = Math.max(wTitle, wBody) + 16;
        int x = ctx.method_51421() - w - 8;
        int y = ctx.method_51443() - 64;
        // The background alpha follows the fade but never exceeds 0xB0, while the accent bar and
        // text reach the full alphaByte.
        ctx.method_25294(x, y, x + w, y + 30, (Math.min(alphaByte, 0xB0) << 24));
        ctx.method_25294(x, y, x + 2, y + 30, (alphaByte << 24) | 0xF2CE4B);
        ctx.method_27535(mc.field_1772, cardTitle, x + 8, y + 5, (alphaByte << 24) | 0xF2CE4B);
        ctx.method_27535(mc.field_1772, cardBody, x + 8, y + 17, (alphaByte << 24) | 0xE8E8E8);
    }

    /**
     * The id is marked seen as soon as its card appears, so it is not shown again even if the card
     * is cut short.
     */
    private static void trigger(String id, String titleKey, class_2561 body) {
        if (seen.contains(id) || cardTitle != null) {
            return;
        }
        markSeen(id);
        cardTitle = class_2561.method_43471(titleKey);
        cardBody = body;
        cardShownNanos = System.nanoTime();
    }

    /**
     * Rewrites the whole set on every call; a failed write is ignored, leaving the id recorded
     * only in memory.
     */
    private static void markSeen(String id) {
        seen.add(id);
        try {
            Files.writeString(file, GSON.toJson(seen));
        } catch (Exception ignored) {
        }
    }
}
