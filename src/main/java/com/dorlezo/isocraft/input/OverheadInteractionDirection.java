package com.dorlezo.isocraft.input;

/**
 * Returns the unit interaction vector for an active vertical mode: straight up or down, tilted
 * horizontally by the normalized cursor offset along the given right/up ground axes.
 */
public final class OverheadInteractionDirection {
	/** Horizontal tilt per unit of cursor offset, relative to the unit vertical component. */
	private static final double HORIZONTAL_SPREAD = 0.45;

	private OverheadInteractionDirection() {
	}

	public static double[] fromCursor(
			double cursorX,
			double cursorY,
			double rightX,
			double rightZ,
			double upX,
			double upZ,
			VerticalInteractionMode mode
	) {
		// NONE has sign 0, so it would produce a horizontal vector; it is rejected here.
		if (mode == null || !mode.active()) throw new IllegalArgumentException("active vertical interaction mode required");
		double nx = clamp(cursorX);
		double ny = clamp(cursorY);
		double x = (rightX * nx + upX * ny) * HORIZONTAL_SPREAD;
		double z = (rightZ * nx + upZ * ny) * HORIZONTAL_SPREAD;
		// Normalize (x, sign, z) to a unit vector.
		double length = Math.sqrt(x * x + 1 + z * z);
		return new double[]{x / length, mode.verticalSign() / length, z / length};
	}

	private static double clamp(double value) {
		// NaN and infinity are rejected rather than clamped, since Math.min/max would pass NaN
		// through.
		if (!Double.isFinite(value)) throw new IllegalArgumentException("vertical cursor direction");
		return Math.max(-1, Math.min(1, value));
	}
}
