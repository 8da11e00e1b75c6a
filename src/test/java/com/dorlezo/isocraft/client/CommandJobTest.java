/*
 * Starts its own client and drives the command as typed chat: toggle switches the camera on, and
 * reload re-reads an edited bubbleScale from the config file and confirms it in chat. A bare
 * command must add exactly one chat message, saying it is incomplete, and must neither reload nor
 * toggle. The config file is deleted at the end so the edit does not reach other tests.
 */
package com.dorlezo.isocraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.config.IsoConfigs;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** /isocraft toggle and reload as a player types them; a bare /isocraft is refused. */
class CommandJobTest {
    @Test
    void toggleReloadAndIncompleteCommand() throws Exception {
        class_310 client = class_310.start(Path.of(""));
        Main game = new Main(client, System.out);
        List<class_2561> chat = client.field_1705.method_1743().messages();

        game.play(List.of("type /isocraft toggle"));
        assertTrue(IsoCamera.controller().isEnabled());

        Path file = FabricLoader.getInstance().getConfigDir().resolve("isocraft.json");
        // The regex matches only digits and dots, replacing the first bubbleScale value it finds.
        Files.writeString(file, Files.readString(file).replaceFirst("\"bubbleScale\": [0-9.]+", "\"bubbleScale\": 1.5"));
        game.play(List.of("type /isocraft reload"));
        assertEquals(1.5, IsoConfigs.get().ui().bubbleScale());
        assertEquals("Isocraft config reloaded.", chat.getLast().getString());

        int before = chat.size();
        game.play(List.of("type /isocraft"));
        assertTrue(IsoCamera.controller().isEnabled());
        // Exactly one new message, so the bare command prints its error without also running a
        // subcommand.
        assertEquals(before + 1, chat.size());
        assertTrue(chat.getLast().getString().contains("incomplete"));
        assertFalse(chat.getLast().getString().contains("reloaded"));
        Files.delete(file);
    }
}
