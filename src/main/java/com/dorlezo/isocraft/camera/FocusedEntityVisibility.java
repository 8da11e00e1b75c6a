/*
 * Decides whether the focused entity is drawn: the mode must be requested and the eye must be at
 * least 2 blocks away, compared in squared form to avoid a square root.
 */
package com.dorlezo.isocraft.camera;

/** Focus-exception policy for detached visible exploration. Exactly 2.0 blocks away is visible. */
public final class FocusedEntityVisibility {
	static final double MIN_DISTANCE_SQUARED = 2.0 * 2.0;

	private FocusedEntityVisibility() {
	}

	public static boolean shouldRender(boolean thirdPersonRequested, double squaredDistanceToEye) {
		return thirdPersonRequested && shouldRenderDetached(squaredDistanceToEye);
	}

	public static boolean shouldRenderDetached(double squaredDistanceToEye) {
		// NaN or infinite distances count as too close, so the entity is hidden.
		return Double.isFinite(squaredDistanceToEye) && squaredDistanceToEye >= MIN_DISTANCE_SQUARED;
	}
}
