/*
 * Derives the config page's row spacing and footer positions from the window height. Below 300
 * pixels the presets and Done share one footer row, and below 260 the top margin shrinks and the
 * hint is hidden.
 */
package com.dorlezo.isocraft.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Responsive geometry for the configuration page, with a compact form for short windows. */
@Environment(EnvType.CLIENT)
final class IsoConfigLayout {
	static final int TOP = 40;
	static final int MINIMUM_TOP = 16;
	static final int OPTION_ROWS = 10;
	static final int WIDGET_HEIGHT = 20;
	static final int COMPACT_HEIGHT = 300;

	private IsoConfigLayout() {
	}

	static Layout forHeight(int height) {
		if (height < COMPACT_HEIGHT) {
			int top = height < 260 ? MINIMUM_TOP : TOP;
			// The footer hugs the bottom but never rises into the ten rows; at height 250, top 16
			// gives footerY max(216, 226) = 226 and pitch 21.
			int footerY = Math.max(top + OPTION_ROWS * WIDGET_HEIGHT, height - WIDGET_HEIGHT - 4);
			int available = footerY - top;
			int rowPitch = Math.max(20, Math.min(24, available / OPTION_ROWS));
			return new Layout(top, rowPitch, footerY, footerY, true, top == TOP);
		}
		int rowPitch = Math.max(21, Math.min(24, (height - TOP - 60) / OPTION_ROWS));
		int presetY = Math.max(TOP + OPTION_ROWS * rowPitch, height - 52);
		// At height 400 the pitch is 24, the presets sit at 348 and Done at min(378, 374) = 374.
		int doneY = Math.min(presetY + rowPitch + 6, height - 26);
		return new Layout(TOP, rowPitch, presetY, doneY, false, true);
	}

	@Environment(EnvType.CLIENT)
	record Layout(int top, int rowPitch, int presetY, int doneY, boolean sharedFooter, boolean showHint) {
	}
}
