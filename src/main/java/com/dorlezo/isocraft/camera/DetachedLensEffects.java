package com.dorlezo.isocraft.camera;

/**
 * Pure ownership policy for first-person lens effects while the detached camera
 * owns the lens.
 */
public final class DetachedLensEffects {
	static final float MIN_OVERRIDE_TRANSITION = 0.002f;

	private DetachedLensEffects() {
	}

	/**
	 * Once either the enabled mode or a sufficiently advanced transition owns the lens,
	 * first-person submersion yields when the focused entity would be rendered.
	 */
	public static boolean suppressSubmersion(
			boolean thirdPersonRequested,
			float disabledTransition,
			boolean detachedPerspective,
			double detachedEyeDistanceSquared
	) {
		// A transition that is NaN or infinite never grants ownership. Below 0.002 the
		// first-person effects are handed back.
		boolean detachedOwnsLens = thirdPersonRequested
				|| (Float.isFinite(disabledTransition) && disabledTransition >= MIN_OVERRIDE_TRANSITION);
		return detachedOwnsLens
				&& FocusedEntityVisibility.shouldRender(detachedPerspective, detachedEyeDistanceSquared);
	}
}
