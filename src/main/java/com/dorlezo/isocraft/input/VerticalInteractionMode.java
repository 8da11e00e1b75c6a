package com.dorlezo.isocraft.input;

/**
 * Vertical reach state from the vertical-reach key and Shift: up, down (with Shift), or none.
 */
public enum VerticalInteractionMode {
	NONE(0),
	UP(1),
	DOWN(-1);

	private final int verticalSign;

	VerticalInteractionMode(int verticalSign) {
		this.verticalSign = verticalSign;
	}

	public static VerticalInteractionMode fromChord(boolean verticalReachHeld, boolean shiftHeld) {
		if (!verticalReachHeld) return NONE;
		// Shift only picks the direction and has no effect unless the reach key is held.
		return shiftHeld ? DOWN : UP;
	}

	public boolean active() {
		return this != NONE;
	}

	/** Down is chorded with Shift, so it takes over the sneak input. */
	public boolean consumesSneakInput() {
		return this == DOWN;
	}

	public int verticalSign() {
		return verticalSign;
	}
}
