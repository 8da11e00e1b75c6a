/*
 * Checks a one-time keybinding move: with the migration marker removed and options.txt binding the
 * toggle to O and debug occlusion to G, starting the client moves the toggle to F8 and keeps G. It
 * then expects the marker file to exist and options.txt to hold the new F8 binding, and deletes
 * options.txt afterwards.
 */
package com.dorlezo.isocraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** The old default O on the toggle moves to F8 once; a key the player chose stays. */
class KeybindMigrationTest {
    @Test
    void legacyToggleMovesToF8AndPlayerChoiceIsKept() throws Exception {
        Path marker = FabricLoader.getInstance().getConfigDir().resolve("isocraft-keybinds-v1.migrated");
        Files.deleteIfExists(marker);
        Files.writeString(Path.of("options.txt"), "key_key.isocraft.toggle:key.keyboard.o\n"
                + "key_key.isocraft.debug_occlusion:key.keyboard.g\n");

        class_310.start(Path.of(""));
        assertEquals("key.keyboard.f8", bound("key.isocraft.toggle"));
        assertEquals("key.keyboard.g", bound("key.isocraft.debug_occlusion"));
        assertTrue(Files.exists(marker));
        assertTrue(Files.readString(Path.of("options.txt")).contains("key_key.isocraft.toggle:key.keyboard.f8"));
        Files.delete(Path.of("options.txt"));
    }

    private static String bound(String name) {
        // Finds the registered binding by its name and throws if none is registered, so a renamed
        // binding fails the test.
        class_304 binding = KeyBindingHelper.registered().stream().filter(b -> b.name().equals(name)).findFirst().orElseThrow();
        return KeyBindingHelper.getBoundKeyOf(binding).name();
    }
}
