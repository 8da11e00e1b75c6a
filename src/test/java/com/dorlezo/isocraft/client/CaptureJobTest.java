/*
 * Checks the F6 still and the F7 animated capture on one shared client, started with F8 and a
 * 40-tick settle. The chat list is read once and, since the assertions read later messages through
 * it, the tests treat it as the live message history; each test looks at its last entry for the
 * saved file name. Test order is not fixed, so each test leaves field_1842 cleared, the flag these
 * tests treat as the HUD being hidden, and the world-less test restores the world in a finally
 * block.
 */
package com.dorlezo.isocraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** F6 saves a diorama screenshot, F7 records a GIF; both hide the HUD only while they capture. */
class CaptureJobTest {
    private static class_310 client;
    private static Main game;
    private static List<class_2561> chat;

    @BeforeAll
    static void start() {
        client = class_310.start(Path.of(""));
        game = new Main(client, System.out);
        chat = client.field_1705.method_1743().messages();
        game.play(List.of("fill -8 -1 -8 8 -1 8 stone", "player 0.5 0 0.5 0", "tick 2", "key F8", "tick 40"));
    }

    @Test
    void screenshotIsWrittenAndTheHudComesBack() throws Exception {
        // Two ticks in, the capture is still running and field_1842 must be set; ten more and it
        // must be cleared.
        game.play(List.of("key F6", "tick 2"));
        assertTrue(client.field_1690.field_1842);
        game.play(List.of("tick 10"));
        assertFalse(client.field_1690.field_1842);
        String saved = chat.getLast().getString();
        assertTrue(saved.startsWith("Saved screenshot as "), saved);
        // The file name is the message text after its fixed prefix, resolved under the client's
        // screenshots folder.
        File png = new File(client.field_1697, "screenshots/" + saved.substring("Saved screenshot as ".length()));
        assertEquals(1280, ImageIO.read(png).getWidth());
    }

    @Test
    void gifIsAReadableAnimationAndItsSavedMessageArrives() throws Exception {
        game.play(List.of("key F7", "tick 2"));
        assertEquals("Recording Isocraft GIF...", chat.getLast().getString());
        assertTrue(client.field_1690.field_1842);
        // Ten seconds of recording, then the encoder thread reports through the client's task queue.
        for (int i = 0; i < 2400 && !chat.getLast().getString().startsWith("Isocraft GIF saved: "); i++) game.play(List.of("tick 1"));
        String saved = chat.getLast().getString();
        assertTrue(saved.startsWith("Isocraft GIF saved: "), saved);
        assertFalse(client.field_1690.field_1842);
        File gif = new File(client.field_1697, "screenshots/" + saved.substring("Isocraft GIF saved: ".length()));
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // Passing true makes the reader scan every frame; more than one frame shows the file
            // is animated.
            assertTrue(reader.getNumImages(true) > 1);
            assertEquals(960, reader.getWidth(0));
        }
    }

    @Test
    void captureWithoutAWorldDoesNothing() {
        class_638 world = client.field_1687;
        int messages = chat.size();
        // With no world set, the triggers and ticks must neither set field_1842 nor add any chat
        // message; the finally block puts the world back for the other tests.
        client.field_1687 = null;
        try {
            IsoDioramaShot.trigger(client);
            IsoGifRecorder.trigger(client);
            IsoDioramaShot.tick(client);
            IsoGifRecorder.tick(client);
            assertFalse(client.field_1690.field_1842);
            assertEquals(messages, chat.size());
        } finally {
            client.field_1687 = world;
        }
    }
}
