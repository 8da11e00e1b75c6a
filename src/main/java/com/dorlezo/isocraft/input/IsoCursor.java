package com.dorlezo.isocraft.input;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The persistent absolute mouse-cursor model: screen position in GUI scaled pixels plus the
 * clamp-to-window behavior. Pure on purpose, so the invariants (centered default, clamped motion,
 * reset) are testable without a running game.
 */
@Environment(EnvType.CLIENT)
public final class IsoCursor {
	/** -1 = uninitialized; the next move centres the cursor first. */
	private double x = -1;
	private double y = -1;

	public boolean isInitialized() {
		return x >= 0;
	}

	public double x() {
		return x;
	}

	public double y() {
		return y;
	}

	/** Park the cursor at the window centre. */
	public void center(double scaledWidth, double scaledHeight) {
		x = scaledWidth / 2;
		y = scaledHeight / 2;
	}

	/** Mark the cursor uninitialized so the next move starts from the centre again. */
	public void reset() {
		x = -1;
		y = -1;
	}

	/** Apply a relative motion (dx, dy arrive in GUI scaled pixels) and clamp inside the window. */
	public void moveClamped(double dx, double dy, double scaledWidth, double scaledHeight) {
		// A move that arrives first starts from the centre, not from (-1, -1).
		if (!isInitialized()) center(scaledWidth, scaledHeight);
		// The clamp is inclusive, so x can equal scaledWidth, one pixel past the last column.
		x = clamp(x + dx, 0, scaledWidth);
		y = clamp(y + dy, 0, scaledHeight);
	}

	private static double clamp(double v, double lo, double hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}
}
