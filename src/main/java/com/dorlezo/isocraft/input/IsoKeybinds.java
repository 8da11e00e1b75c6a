package com.dorlezo.isocraft.input;

import com.dorlezo.isocraft.Isocraft;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Isocraft's key bindings, registered under one "isocraft" category with "key.isocraft.*" names so
 * they appear as a single group in the vanilla Controls screen.
 */
@Environment(EnvType.CLIENT)
public final class IsoKeybinds {
	private static final class_304.class_11900 CATEGORY = class_304.class_11900.method_74698(class_2960.method_60655("isocraft", "isocraft"));

	// --- Camera ---
	public final class_304 toggle = register("toggle", GLFW.GLFW_KEY_F8);
	public final class_304 zoomIn = register("zoom_in", GLFW.GLFW_KEY_EQUAL);
	public final class_304 zoomOut = register("zoom_out", GLFW.GLFW_KEY_MINUS);
	public final class_304 rotateCw = register("rotate_cw", GLFW.GLFW_KEY_PERIOD);
	public final class_304 rotateCcw = register("rotate_ccw", GLFW.GLFW_KEY_COMMA);
	public final class_304 pitchUp = register("pitch_up", GLFW.GLFW_KEY_PAGE_UP);
	public final class_304 pitchDown = register("pitch_down", GLFW.GLFW_KEY_PAGE_DOWN);

	// --- Interact / place ---
	public final class_304 interactAbove = register("interact_above", GLFW.GLFW_KEY_LEFT_ALT);

	// --- Tools ---
	// The occlusion debug key is unbound by default.
	public final class_304 debugOcclusion = register("debug_occlusion", -1);
	public final class_304 aimIndicator = register("aim_indicator", GLFW.GLFW_KEY_J);
	public final class_304 settings = register("settings", GLFW.GLFW_KEY_N);

	// --- Diorama capture ---
	public final class_304 diorama = register("diorama", GLFW.GLFW_KEY_F6);
	public final class_304 dioramaGif = register("diorama_gif", GLFW.GLFW_KEY_F7);
	/**
	 * The marker name is versioned so a later migration can use a fresh marker and run once more.
	 */
	private static final String LEGACY_MIGRATION_MARKER = "isocraft-keybinds-v1.migrated";

	private static class_304 register(String name, int defaultKey) {
		return KeyBindingHelper.registerKeyBinding(new class_304(
				"key.isocraft." + name, class_3675.class_307.field_1668, defaultKey, CATEGORY));
	}

	/**
	 * One-time replacement of legacy default bindings the player still has. A marker file in the config
	 * directory prevents it from running again and overwriting later explicit player bindings.
	 */
	public void migrateLegacyDefaults(class_310 client) {
		Path marker = FabricLoader.getInstance().getConfigDir().resolve(LEGACY_MIGRATION_MARKER);
		// If the marker exists, the migration never runs again, even after the player rebinds back
		// to an old default.
		if (Files.exists(marker)) return;

		// A binding moves only while it still equals the old default, so keys the player chose are
		// kept. Here toggle moves O to F8, and debugOcclusion moves K to unbound.
		boolean changed = migrate(toggle, class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_O),
				class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_F8));
		changed |= migrate(debugOcclusion, class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_K),
				class_3675.field_16237);
		if (changed) {
			// After a change, the key lookup is rebuilt and the options are saved, so the new
			// bindings take effect and persist.
			class_304.method_1426();
			client.field_1690.method_1640();
		}
		// The marker is written even when nothing changed, so the check runs only once. If writing
		// fails, the warning is logged and the check runs again next launch.
		try {
			Files.createDirectories(marker.getParent());
			Files.createFile(marker);
		} catch (FileAlreadyExistsException ignored) {
			// Another run already created the marker.
		} catch (IOException e) {
			Isocraft.LOGGER.warn("Could not persist the one-time keybind migration marker", e);
		}
	}

	private static boolean migrate(class_304 binding, class_3675.class_306 oldKey, class_3675.class_306 newKey) {
		if (!KeyBindingHelper.getBoundKeyOf(binding).equals(oldKey)) return false;
		binding.method_1422(newKey);
		return true;
	}
}
