// Stand-in for the game's options (class_315): HUD flag, FOV, perspective and key bindings, saved to options.txt.
package net.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import org.lwjgl.glfw.GLFW;

public class class_315 {
    private static final class_304.class_11900 MOVEMENT = category("movement");
    private static final class_304.class_11900 GAMEPLAY = category("gameplay");
    private static final class_304.class_11900 INVENTORY = category("inventory");

    public boolean field_1842; // HUD hidden
    public final class_304 field_1894 = key("forward", GLFW.GLFW_KEY_W, MOVEMENT);
    public final class_304 field_1913 = key("left", GLFW.GLFW_KEY_A, MOVEMENT);
    public final class_304 field_1881 = key("back", GLFW.GLFW_KEY_S, MOVEMENT);
    public final class_304 field_1849 = key("right", GLFW.GLFW_KEY_D, MOVEMENT);
    public final class_304 field_1903 = key("jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final class_304 field_1832 = key("sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    public final class_304 field_1867 = key("sprint", GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT);
    public final class_304 field_1822 = key("inventory", GLFW.GLFW_KEY_E, INVENTORY);
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672,
            GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672,
            GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    /** Every binding: the game's, then the mods' registered ones. */
    public final class_304[] field_1839;
    private final class_7172<Integer> fov = new class_7172<>(70);
    private class_5498 perspective = class_5498.field_26664;
    private final Path file;

    public class_315(Path runDir) {
        // Only these ten game bindings exist in this stub; the game has many more, such as the
        // hotbar slots, chat and drop.
        List<class_304> keys = new ArrayList<>(List.of(field_1894, field_1913, field_1881, field_1849, field_1903,
                field_1832, field_1867, field_1822, field_1886, field_1904));
        keys.addAll(KeyBindingHelper.registered());
        field_1839 = keys.toArray(new class_304[0]);
        file = runDir.resolve("options.txt");
        load();
    }

    private static class_304.class_11900 category(String name) {
        return class_304.class_11900.method_74698(class_2960.method_60655("minecraft", name));
    }

    private static class_304 key(String name, int code, class_304.class_11900 category) {
        return new class_304("key." + name, class_3675.class_307.field_1668, code, category);
    }

    /** The FOV option, in degrees. */
    public class_7172<Integer> method_41808() {
        return fov;
    }

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }

    /** Saves the bindings as "key_NAME:KEY" lines. */
    public void method_1640() {
        StringBuilder out = new StringBuilder();
        for (class_304 b : field_1839) out.append("key_").append(b.name()).append(':').append(b.boundKey().name()).append('\n');
        // Only the key bindings are written here, and a failed write throws; the game writes every
        // option and logs a failure instead.
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private void load() {
        if (!Files.exists(file)) return;
        // A read failure throws in this stub; the game logs a failure to load the options.
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int colon = line.lastIndexOf(':');
                if (!line.startsWith("key_") || colon < 0) continue;
                String name = line.substring(4, colon);
                for (class_304 b : field_1839) {
                    if (b.name().equals(name)) b.method_1422(class_3675.byName(line.substring(colon + 1)));
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        class_304.method_1426();
    }
}
