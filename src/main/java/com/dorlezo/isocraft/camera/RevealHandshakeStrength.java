package com.dorlezo.isocraft.camera;

/** Holds the reveal strength at a floor while enabled and projection motion is active. */
public final class RevealHandshakeStrength {
	private RevealHandshakeStrength() {
	}

	/**
	 * The floor only raises the value; with enabled or motion false the transition passes through
	 * unchanged.
	 */
	public static float resolve(boolean enabled, boolean motionActive, float transition, float floor) {
		return enabled && motionActive ? Math.max(transition, floor) : transition;
	}
}
