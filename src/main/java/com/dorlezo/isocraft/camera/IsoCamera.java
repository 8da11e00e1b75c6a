/*
 * Holds the shared controller set by init; the volatile field makes a reference written on one
 * thread visible to readers on others, and controller() returns null until init runs.
 */
package com.dorlezo.isocraft.camera;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Static holder for the single {@link CameraController}. */
@Environment(EnvType.CLIENT)
public final class IsoCamera {
	private static volatile CameraController controller;

	private IsoCamera() {}

	public static void init(CameraController c) { controller = c; }

	public static CameraController controller() { return controller; }
}
