/*
 * Plays the example script from the examples folder with the game output captured into a byte
 * stream, then checks that text with regexes. It expects a printed camera pose at yaw 45 and pitch
 * 30 whose second coordinate is above 15, a hidden-block count above 20, and the reload message in
 * chat.
 */
package com.dorlezo.isocraft.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** The README's example, played through the game stand-in's main. */
class PlayExampleTest {
    @Test
    void houseExampleSwitchesToIsoCutsWallsAndReloads() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The PrintStream autoflushes and uses UTF-8, matching how the bytes are decoded below.
        new Main(class_310.start(Path.of("")), new PrintStream(bytes, true, StandardCharsets.UTF_8))
                .play(Files.readAllLines(Path.of("../../examples/house.play")));
        String out = bytes.toString(StandardCharsets.UTF_8);

        // Group 2 is the camera's second coordinate, the one asserted above 15.
        Matcher iso = Pattern.compile("> print camera\ncamera \\((\\S+), (\\S+), (\\S+)\\) yaw 45.00 pitch 30.00 player").matcher(out);
        assertTrue(iso.find(), out);
        assertTrue(Double.parseDouble(iso.group(2)) > 15, out);
        Matcher hidden = Pattern.compile("hidden (\\d+) blocks").matcher(out);
        assertTrue(hidden.find() && Integer.parseInt(hidden.group(1)) > 20, out);
        assertTrue(out.contains("chat Isocraft config reloaded."), out);
    }
}
