/*
 * Starts a client in a freshly emptied run directory and plays six scripted stages in order, each
 * building on the world and state left by the one before. The stages are the welcome screen, iso
 * on with mobs and loot, hits, a heal, the HUD hidden, and the HUD shown again. Each stage's
 * printed output is kept as a string, and the tests only search those strings with plain text or
 * regex matches.
 */
package com.dorlezo.isocraft.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HUD overlays in a stone house, read from the last frame's HUD draws of the started client. */
class HudOverlaysJobTest {
    private static final Path RUN = Path.of("hud-overlays");
    /**
     * Shared by every stage; stage resets it first, so each kept string holds only the output of
     * its own lines.
     */
    private static final ByteArrayOutputStream BYTES = new ByteArrayOutputStream();
    private static Main main;
    private static String welcome, iso, hurt, healed, hidden, shown;

    @BeforeAll
    static void play() throws Exception {
        // Walked deepest-first so each file is deleted before its directory; a hints file left
        // from an earlier run would otherwise hide the welcome and controls cards.
        if (Files.exists(RUN)) try (var files = Files.walk(RUN)) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        main = new Main(class_310.start(RUN), new PrintStream(BYTES, true, StandardCharsets.UTF_8));
        welcome = stage("fill -12 -1 -12 12 -1 12 stone", "fill -3 0 -3 3 3 3 stone", "fill -2 0 -2 2 3 2 air",
                "fill -3 4 -3 3 4 3 stone", "player 0.5 0 0.5 0", "tick 2", "print hud");
        iso = stage("key F8", "tick 30", "spawn zombie 8 0 -8", "spawn pig 1.5 0 -1.5",
                "item -1.5 0 1.5 enchanted_golden_apple", "item 1.5 0 1.5 golden_apple", "tick 3", "print camera", "print hud");
        hurt = stage("hurt pig 3", "hurt player 9", "tick 1", "print camera", "print hud");
        healed = stage("heal pig 2", "tick 1", "print hud");
        hidden = stage("key F1", "tick 1", "print hud");
        // F1 again brings the HUD back, and a zombie spawned inside the walls can have its bar
        // drawn.
        shown = stage("key F1", "spawn zombie -1.5 0 -1.5", "tick 1", "print hud");
    }

    private static String stage(String... lines) {
        BYTES.reset();
        main.play(List.of(lines));
        return BYTES.toString(StandardCharsets.UTF_8);
    }

    private static boolean drawn(String out, String kind, String argb) {
        // Matches an indented draw line of the given kind, one position token, then the colour.
        // The lookahead stops the colour from matching the start of a longer hex run, and for text
        // the colour is followed by the quoted string.
        return Pattern.compile("  " + kind + " \\S+ #" + argb + "(?![0-9A-F])").matcher(out).find();
    }

    @Test
    void restyledHudSwapsTheVanillaBarsForOrbsInIso() {
        assertTrue(drawn(welcome, "fill", "FFFF1313"), welcome);
        assertFalse(welcome.contains("health_orb"), welcome);
        assertTrue(iso.contains("isocraft:textures/gui/health_orb.png uv 0.0,0.0 of 32x320"), iso);
        assertTrue(iso.contains("isocraft:textures/gui/hunger_orb.png"), iso);
        assertFalse(drawn(iso, "fill", "FFFF1313"), iso);
        // 11 health of 20 shows the orb's fifth frame (32 pixels a frame) and the number.
        assertTrue(hurt.contains("health_orb.png uv 0.0,128.0") && hurt.contains("\"11\""), hurt);
    }

    @Test
    void nameplatesShowOverHostilesAndWoundedOnesButNotThroughTheCutAway() {
        // The zombie outside the walls is hidden; the unhurt pig gets no bar.
        assertFalse(drawn(iso, "fill", "FFE04040"), iso);
        assertFalse(drawn(iso, "fill", "FFA9C25A"), iso);
        assertTrue(drawn(hurt, "fill", "FFA9C25A"), hurt);
        assertTrue(drawn(shown, "fill", "FFE04040"), shown);
    }

    @Test
    void damageNumbersRiseForHitsAndHealsAndTheHurtPlayerShakesAndPings() {
        assertTrue(drawn(hurt, "text", "FFF2F2F2 \"3\""), hurt);
        Matcher big = Pattern.compile("text \\d+,(\\d+)\\.\\.\\d+,(\\d+) #FFFFB020 \"9\"").matcher(hurt);
        assertTrue(big.find(), hurt);
        // The two captured numbers are the vertical ends of the "9" text box, which must span more
        // than 9.
        assertTrue(Integer.parseInt(big.group(2)) - Integer.parseInt(big.group(1)) > 9, hurt);
        assertTrue(drawn(healed, "text", "FF6EE06E \"\\+2\""), healed);
        // The camera printed after the hit differs from the earlier one, which is how the shake is
        // checked.
        assertNotEquals(camera(iso), camera(hurt));
        // The only hostile near is behind the walls, so red dots point toward it.
        assertTrue(Pattern.compile("fill \\S+ #..FF4040").matcher(hurt).results().count() >= 5, hurt);
    }

    @Test
    void lootBeamsAreTintedByRarityGoldWhenEnchanted() {
        assertTrue(Pattern.compile("fill \\S+ #..FFD760").matcher(iso).find(), iso);
        assertTrue(Pattern.compile("fill \\S+ #..5AE0FF").matcher(iso).find(), iso);
        assertFalse(Pattern.compile("fill \\S+ #..D478FF").matcher(iso).find(), iso);
    }

    @Test
    void hintsWelcomeThenTheControlsCardOncePerInstall() throws Exception {
        assertTrue(welcome.contains("\"Press F8 to switch the isometric camera on or off\""), welcome);
        assertTrue(iso.contains("\"Camera controls\""), iso);
        String seen = Files.readString(RUN.resolve("config/isocraft-hints.json"));
        assertTrue(seen.contains("\"welcome\"") && seen.contains("\"controls\""), seen);
    }

    @Test
    void hidingTheHudHidesEveryOverlay() {
        // With the HUD hidden, print hud adds nothing, so only the three echoed commands remain.
        assertEquals("> key F1\n> tick 1\n> print hud\n", hidden);
        assertTrue(shown.contains("health_orb"), shown);
    }

    private static String camera(String out) {
        Matcher m = Pattern.compile("camera \\(.*?\\)").matcher(out);
        assertTrue(m.find(), out);
        return m.group();
    }
}
