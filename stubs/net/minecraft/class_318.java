// Stand-in for the game's screenshot recorder (class_318): images of the framebuffer, saved as PNG under screenshots/.
package net.minecraft;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

public class class_318 {
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    /** Hands an image of the framebuffer to the callback; nothing is rasterised, so it holds the clear color. */
    public static void method_1663(class_276 framebuffer, Consumer<class_1011> callback) {
        callback.accept(new class_1011(framebuffer.field_1482, framebuffer.field_1481));
    }

    /** Saves a screenshot to runDir/screenshots and reports the outcome as a chat message. */
    public static void method_1659(File runDir, class_276 framebuffer, Consumer<class_2561> messages) {
        method_1663(framebuffer, image -> {
            try (image) {
                Path dir = runDir.toPath().resolve("screenshots");
                Files.createDirectories(dir);
                String base = LocalDateTime.now().format(NAME);
                Path file = dir.resolve(base + ".png");
                // Numbering starts at _1 here; the game's second file in the same second is _2.
                for (int i = 1; Files.exists(file); i++) file = dir.resolve(base + "_" + i + ".png");
                image.method_4314(file);
                messages.accept(class_2561.method_43470("Saved screenshot as " + file.getFileName()));
            } catch (Exception e) {
                messages.accept(class_2561.method_43470("Couldn't save screenshot: " + e.getMessage()));
            }
        });
    }
}
