package com.dorlezo.isocraft.camera;

/** Pure player-root lifecycle policy for detached lens composition. */
public final class CameraVisibilityPolicy {
	private CameraVisibilityPolicy() {
	}

	/**
	 * The player root is managed while the mode is enabled or while the visual
	 * transition is above absolute zero.
	 */
	public static boolean playerRootRequired(boolean requested, float transition) {
		// The root stays managed after the mode is disabled until the transition reaches exactly
		// zero, so the fade-out still has a root to draw.
		return requested || transition > 0.0f;
	}
}
