/*
 * Linearly blends vanilla toward iso FOV by a transition clamped to [0, 1]; 70, 30 and 0.5 give
 * 50.
 */
package com.dorlezo.isocraft.camera;

/**
 * Blends vanilla and isometric projection FOV.
 */
public final class ProjectionFov {
	private ProjectionFov() {
	}

	public static float blend(float vanillaFov, float isoFov, float transition) {
		float t = Math.max(0.0f, Math.min(1.0f, transition));
		return vanillaFov + t * (isoFov - vanillaFov);
	}
}
