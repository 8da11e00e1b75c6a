package com.dorlezo.isocraft.input;

/**
 * Decides whether the player faces the cursor: always when movement facing is disabled, otherwise
 * while attacking, using, using an item, or reaching vertically.
 */
public final class PlayerFacingPolicy {
	private PlayerFacingPolicy() {
	}

	public static boolean cursorFacing(
			boolean movementFacingEnabled,
			boolean attackHeld,
			boolean useHeld,
			boolean usingItem,
			boolean verticalInteractionActive
	) {
		// Any single true flag turns cursor facing on; with movement facing disabled, it is always
		// on.
		return !movementFacingEnabled || attackHeld || useHeld || usingItem || verticalInteractionActive;
	}
}
